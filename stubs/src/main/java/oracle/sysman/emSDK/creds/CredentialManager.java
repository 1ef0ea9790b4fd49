/*
 * Stand-in for CredentialManager of Enterprise Manager's (pre-12c) credentials SDK: the
 * credentials of a target's credential set, read from the repository stand-in's
 * credential store table stub_em_credentials.
 */
package oracle.sysman.emSDK.creds;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import oracle.sysman.util.jdbc.JDBCUtil;

public class CredentialManager
{
    private static final CredentialManager s_instance = new CredentialManager();

    public static CredentialManager getInstance()
    {
        return s_instance;
    }

    /**
     * @param emUser the EM user whose credentials are asked for; the stand-in keeps one
     *               set of credentials a target, so it is not used
     * @return the record, or null when the target has no such credentials
     */
    public TargetCredRecord getTargetCredentials(Connection conn, String targetName, String targetType,
        String credSet, String emUser) throws SQLException
    {
        ArrayList values = new ArrayList();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            stmt = conn.prepareStatement("SELECT attr_name, attr_value FROM stub_em_credentials"
                + " WHERE target_name = ? AND target_type = ? AND set_name = ?");
            stmt.setString(1, targetName);
            stmt.setString(2, targetType);
            stmt.setString(3, credSet);
            rs = stmt.executeQuery();
            while (rs.next())
            {
                TargetCredRecord.CredValue value = new TargetCredRecord.CredValue();
                value.m_credentialSetColumn = rs.getString(1);
                value.m_credentialValue = rs.getString(2);
                values.add(value);
            }
        }
        finally
        {
            JDBCUtil.close(stmt, rs);
        }
        if (values.isEmpty())
            return null;
        TargetCredRecord record = new TargetCredRecord();
        record.m_values = (TargetCredRecord.CredValue[]) values.toArray(new TargetCredRecord.CredValue[0]);
        return record;
    }
}
