/*
 * Stand-in for TargetsSql of Enterprise Manager's patching repository access: the
 * My Oracle Support (Metalink) credentials that EM keeps in its repository. The
 * repository stand-in keeps them in its credential store table, stub_em_credentials,
 * as the attributes 'username' and 'password' of the set 'MetalinkCreds'.
 */
package oracle.sysman.eml.ecm.patch.repaccess;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sysman.util.jdbc.JDBCUtil;

public class TargetsSql
{
    /** @return { user, password }, or null when EM holds no credentials */
    public static String[] getMetalinkCredentials(Connection conn) throws SQLException
    {
        String[] creds = new String[2];
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            stmt = conn.prepareStatement("SELECT attr_name, attr_value FROM stub_em_credentials"
                + " WHERE set_name = 'MetalinkCreds' AND attr_name IN ('username', 'password')");
            rs = stmt.executeQuery();
            while (rs.next())
                creds[rs.getString(1).equals("username") ? 0 : 1] = rs.getString(2);
        }
        finally
        {
            JDBCUtil.close(stmt, rs);
        }
        return creds[0] == null ? null : creds;
    }
}
