/*
 * Stand-in for User of Ops Center's value objects (com.sun.scn.vo),
 * which can't be had: an Ops Center user.
 */
package com.sun.scn.vo;

public interface User
{
    String getUsername();
}
