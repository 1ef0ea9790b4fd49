/*
 * Stand-in for JDBCUtil of Enterprise Manager's utilities: quiet closing of JDBC
 * objects and rollback, as the harvester calls them in its finally and error paths.
 */
package oracle.sysman.util.jdbc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Category;

public class JDBCUtil
{
    private static final Category s_log = Category.getInstance(JDBCUtil.class.getName());

    public static void close(Connection conn)
    {
        try
        {
            if (conn != null)
                conn.close();
        }
        catch (SQLException e)
        {
            s_log.debug("Failed to close connection: " + e.getMessage());
        }
    }

    public static void close(Statement stmt)
    {
        try
        {
            if (stmt != null)
                stmt.close();
        }
        catch (SQLException e)
        {
            s_log.debug("Failed to close statement: " + e.getMessage());
        }
    }

    public static void close(ResultSet rs)
    {
        try
        {
            if (rs != null)
                rs.close();
        }
        catch (SQLException e)
        {
            s_log.debug("Failed to close result set: " + e.getMessage());
        }
    }

    /** Closes the result set, then its statement. */
    public static void close(Statement stmt, ResultSet rs)
    {
        close(rs);
        close(stmt);
    }

    /** Rolls the connection's transaction back; a failure is only logged. */
    public static void forceTransactionRollback(Connection conn)
    {
        try
        {
            if (conn != null)
                conn.rollback();
        }
        catch (SQLException e)
        {
            s_log.debug("Failed to roll back: " + e.getMessage());
        }
    }
}
