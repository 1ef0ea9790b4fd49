/*
 * Stand-in for Util of Enterprise Manager's (pre-12c) repository administration: reads
 * the My Oracle Support proxy of a protocol ('https' or 'http') that EM keeps in its
 * repository; the repository stand-in keeps it in the table stub_em_mos_proxy.
 */
package oracle.sysman.eml.admin.rep.proxy;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sysman.util.jdbc.JDBCUtil;

public class Util
{
    /** @return the proxy, or null when none is set for the protocol */
    public static Proxy fetchMetalinkProxy(Connection conn, String protocol) throws SQLException
    {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            stmt = conn.prepareStatement("SELECT host, port, proxy_user, proxy_password"
                + " FROM stub_em_mos_proxy WHERE protocol = ?");
            stmt.setString(1, protocol);
            rs = stmt.executeQuery();
            return rs.next() ? new Proxy(rs.getString(1), rs.getInt(2), rs.getString(3), rs.getString(4)) : null;
        }
        finally
        {
            JDBCUtil.close(stmt, rs);
        }
    }
}
