/*
 * Stand-in for EMCredentialService of Enterprise Manager's credential store: files,
 * deletes and finds credentials in the repository stand-in's table stub_em_credentials
 * (one row an attribute, under a new GUID). Filing and deleting use the caller's
 * connection, and so its transaction.
 */
package oracle.sysman.emSDK.core.sec.credstore;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import oracle.sysman.util.jdbc.JDBCUtil;

public class EMCredentialService
{
    /** @return the GUID of the new credential */
    public String createCredential(Connection conn, EMCredentialInfo info, EMCredential credential)
        throws EMCredentialException
    {
        String guid = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        PreparedStatement stmt = null;
        try
        {
            stmt = conn.prepareStatement("INSERT INTO stub_em_credentials"
                + " (cred_guid, stripe_name, stripe_usage_name, attr_name, attr_value) VALUES (?, ?, ?, ?, ?)");
            for (Iterator i = credential.getAttributes().entrySet().iterator(); i.hasNext();)
            {
                Map.Entry attribute = (Map.Entry) i.next();
                stmt.setString(1, guid);
                stmt.setString(2, info.m_stripeName);
                stmt.setString(3, info.m_stripeUsageName);
                stmt.setString(4, (String) attribute.getKey());
                stmt.setString(5, (String) attribute.getValue());
                stmt.executeUpdate();
            }
        }
        catch (SQLException e)
        {
            throw new EMCredentialException("Failed to store a credential: " + e.getMessage(), e);
        }
        finally
        {
            JDBCUtil.close(stmt);
        }
        return guid;
    }

    public void deleteCredential(Connection conn, String guid) throws EMCredentialException
    {
        PreparedStatement stmt = null;
        try
        {
            stmt = conn.prepareStatement("DELETE FROM stub_em_credentials WHERE cred_guid = ?");
            stmt.setString(1, guid);
            stmt.executeUpdate();
        }
        catch (SQLException e)
        {
            throw new EMCredentialException("Failed to delete credential " + guid + ": " + e.getMessage(), e);
        }
        finally
        {
            JDBCUtil.close(stmt);
        }
    }

    public EMCredentialReference getCredentialReference(String guid)
    {
        return new EMCredentialReferenceForCredName(guid);
    }
}
