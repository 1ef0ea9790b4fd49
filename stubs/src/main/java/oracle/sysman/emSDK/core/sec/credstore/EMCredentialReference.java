/*
 * Stand-in for the credential references of Enterprise Manager's credential store: a
 * reference to a credential set (such as DBCredsMonitoring), whose credential for a
 * target is read from the store. The store is the repository stand-in's table
 * stub_em_credentials (one row an attribute), read over a connection of its own to the
 * OMS's repository, as the OMS's credential service does.
 */
package oracle.sysman.emSDK.core.sec.credstore;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import oracle.sysman.util.jdbc.EMRepository;

public class EMCredentialReference
{
    private final String m_setName;

    EMCredentialReference(String setName)
    {
        m_setName = setName;
    }

    /** @return the target's credential of the set, or null when it has none */
    public EMCredential getCredential(String targetName, String targetType) throws EMCredentialException
    {
        Map attributes = read("target_name = ? AND target_type = ? AND set_name = ?",
            new String[] { targetName, targetType, m_setName });
        return attributes.isEmpty() ? null : new EMCredential(attributes);
    }

    /** The attributes of the store's rows that match the condition. */
    static Map read(String condition, String[] values) throws EMCredentialException
    {
        Map attributes = new HashMap();
        try (Connection conn = EMRepository.connect();
             PreparedStatement stmt = conn.prepareStatement(
                 "SELECT attr_name, attr_value FROM stub_em_credentials WHERE " + condition))
        {
            for (int i = 0; i < values.length; i++)
                stmt.setString(i + 1, values[i]);
            try (ResultSet rs = stmt.executeQuery())
            {
                while (rs.next())
                    attributes.put(rs.getString(1), rs.getString(2));
            }
        }
        catch (SQLException e)
        {
            throw new EMCredentialException("Failed to read the credential store: " + e.getMessage(), e);
        }
        return attributes;
    }
}
