/*
 * Stand-in for the EM repository (an Oracle database) and for Oracle's JDBC driver that
 * reaches it: an H2 database in Oracle mode holding the tables of the schema
 * emrep/schema.sql (stubs/src/main/resources) and the rows of a data file that a user
 * writes (SQL statements), in memory or kept in a folder from one run to the next. Its
 * connections are dynamic proxies over H2's that implement oracle.jdbc.OracleConnection and
 * EMConnection; their statements implement
 * OraclePreparedStatement or OracleCallableStatement, their result sets OracleResultSet.
 * H2 runs no PL/SQL: a block (BEGIN or DECLARE) handed to a connection is logged when it
 * is executed and none of it is run, so its OUT parameters stay NULL. All other SQL goes
 * to H2 as it is written: what H2 refuses, such as the (+) outer join, fails with H2's
 * own error.
 */
package oracle.sysman.util.jdbc;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.regex.Pattern;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;

import org.apache.log4j.Category;
import org.h2.tools.RunScript;

public class EMRepository
{
    private static final Category s_log = Category.getInstance(EMRepository.class.getName());

    private static final Pattern PLSQL = Pattern.compile("^\\s*(BEGIN|DECLARE)\\b", Pattern.CASE_INSENSITIVE);

    private static final Class[] CONNECTION = { OracleConnection.class, EMConnection.class };
    private static final Class[] PREPARED = { OraclePreparedStatement.class };
    private static final Class[] CALLABLE = { OracleCallableStatement.class };
    private static final Class[] BLOCK = { OracleCallableStatement.class, OraclePreparedStatement.class };
    private static final Class[] RESULT_SET = { OracleResultSet.class };

    private static int s_count = 0;

    /** URL of the OMS's repository: the one created last. */
    private static String s_url = null;

    /**
     * Creates a repository in memory from the schema and the data file, and makes it the OMS's.
     * @return its URL, which is also its connect descriptor
     */
    public static synchronized String create(String dataFile) throws SQLException, IOException
    {
        return create(dataFile, null);
    }

    /**
     * Opens the repository of the data file that is kept in a folder (as the database dir/NAME,
     * NAME the data file's name without .sql), so that a job finds what its last run left;
     * creates it from the schema and the data file when it is not there yet, and makes it the
     * OMS's. A null folder keeps a new repository in memory.
     * @return its URL, which is also its connect descriptor
     */
    public static synchronized String create(String dataFile, String dir) throws SQLException, IOException
    {
        File db = dir == null ? null : new File(dir, new File(dataFile).getName().replaceFirst("\\.sql$", "")).getAbsoluteFile();
        String url = db == null ? "jdbc:h2:mem:emrep" + (++s_count) + ";MODE=Oracle;DB_CLOSE_DELAY=-1"
                                : "jdbc:h2:file:" + db + ";MODE=Oracle";
        if (db == null || !new File(db + ".mv.db").exists())
        {
            try (Connection conn = DriverManager.getConnection(url);
                 Reader schema = new InputStreamReader(
                     EMRepository.class.getResourceAsStream("/emrep/schema.sql"), StandardCharsets.UTF_8);
                 Reader data = new FileReader(dataFile, StandardCharsets.UTF_8))
            {
                RunScript.execute(conn, schema);
                RunScript.execute(conn, data);
            }
        }
        s_url = url;
        return url;
    }

    /** A new connection to the OMS's repository. */
    public static synchronized EMConnection connect() throws SQLException
    {
        if (s_url == null)
            throw new SQLException("No EM repository has been created");
        return connect(s_url);
    }

    public static EMConnection connect(String url) throws SQLException
    {
        return wrap(DriverManager.getConnection(url));
    }

    /** The connection as the harvester sees an Oracle one. */
    public static EMConnection wrap(Connection conn)
    {
        return (EMConnection) proxy(conn, CONNECTION, null);
    }

    /** Whether the SQL is a PL/SQL block, which the stand-in does not run. */
    public static boolean isPlsql(String sql)
    {
        return PLSQL.matcher(sql).find();
    }

    /** NLS_UPPER of the schema (an H2 alias). */
    public static String nlsUpper(String s)
    {
        return s == null ? null : s.toUpperCase();
    }

    /** NLS_LOWER of the schema (an H2 alias). */
    public static String nlsLower(String s)
    {
        return s == null ? null : s.toLowerCase();
    }

    private static Object proxy(Object target, Class[] types, String block)
    {
        return Proxy.newProxyInstance(EMRepository.class.getClassLoader(), types, new Handler(target, block));
    }

    /** Hands each call on to H2's object, or stands for a PL/SQL block that is not run. */
    private static class Handler implements InvocationHandler
    {
        private final Object m_target;
        private final String m_block;
        private boolean m_closed = false;

        Handler(Object target, String block)
        {
            m_target = target;
            m_block = block;
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
        {
            String name = method.getName();
            if (m_block != null)
                return block(proxy, method, args);
            if ((name.equals("prepareStatement") || name.equals("prepareCall")) && isPlsql((String) args[0]))
                return proxy(null, BLOCK, (String) args[0]);
            if (name.equals("setRowPrefetch"))
            {
                ((Statement) m_target).setFetchSize(((Integer) args[0]).intValue());
                return null;
            }
            if (!method.getDeclaringClass().isInstance(m_target))
                throw new SQLFeatureNotSupportedException(name + " is not supported by the EM repository stand-in");

            Object result;
            try
            {
                result = method.invoke(m_target, args);
            }
            catch (InvocationTargetException e)
            {
                throw e.getCause();
            }
            if (name.equals("prepareStatement"))
                return proxy(result, PREPARED, null);
            if (name.equals("prepareCall"))
                return proxy(result, CALLABLE, null);
            if (result instanceof ResultSet)
                return proxy(result, RESULT_SET, null);
            return result;
        }

        /** A PL/SQL block: executing logs it; binds are dropped, OUT values are NULL. */
        private Object block(Object proxy, Method method, Object[] args)
        {
            String name = method.getName();
            if (name.startsWith("execute"))
            {
                String text = m_block.trim().replaceAll("\\s+", " ");
                s_log.info("PL/SQL block not run by the EM repository stand-in: "
                    + (text.length() > 200 ? text.substring(0, 200) + " ..." : text));
                if (s_log.isDebugEnabled())
                    s_log.debug("PL/SQL block not run:\n" + m_block);
            }
            else if (name.equals("close"))
                m_closed = true;
            else if (name.equals("isClosed"))
                return Boolean.valueOf(m_closed);
            else if (name.equals("wasNull"))
                return Boolean.TRUE;
            else if (name.equals("equals"))
                return Boolean.valueOf(proxy == args[0]);
            else if (name.equals("hashCode"))
                return Integer.valueOf(System.identityHashCode(proxy));
            else if (name.equals("toString"))
                return m_block;

            Class type = method.getReturnType();
            return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
        }
    }
}
