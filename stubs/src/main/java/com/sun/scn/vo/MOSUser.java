/*
 * Stand-in for MOSUser of Ops Center's value objects (com.sun.scn.vo),
 * which can't be had: a My Oracle Support user that Ops Center holds.
 */
package com.sun.scn.vo;

public interface MOSUser extends User
{
    /** The password, encrypted by CipherAESUtility and base64-encoded. */
    String getPassword();
}
