/*
 * Declares how to store a string, and how to read or delete secure information by a guid, over a
 * database connection. Each operation can fail with HarvesterException.
 */
package oracle.sysman.ccr.gcharvester.util;

import java.sql.Connection;

import oracle.sysman.ccr.gcharvester.HarvesterException;

public interface ISecurityAdaptor 
{
    String insertSecureInfo(String str, Connection connection) throws HarvesterException;

    void deleteSecureInfo(String guid, Connection connection) throws HarvesterException;

    String getSecureInfo(String guid, Connection connection) throws HarvesterException;

}
