/*
 * Stand-in for the EM repository (an Oracle database) and for Oracle's JDBC driver that
 * reaches it: an H2 database in Oracle mode holding the tables of the schema
 * emrep/schema.sql (stubs/src/main/resources) and the rows of a data file that a user
 * writes (SQL statements), in memory or kept in a folder from one run to the next. Its
 * connections are dynamic proxies over H2's that implement oracle.jdbc.OracleConnection and
 * EMConnection; their statements implement
 * OraclePreparedStatement or OracleCallableStatement, their result sets OracleResultSet.
 * H2 runs no PL/SQL: a block (BEGIN or DECLARE) handed to a connection is logged when it
 * is executed and none of it is run, so its OUT parameters stay NULL. All other SQL handed
 * to a connection or statement (prepareStatement, prepareCall, execute, executeQuery,
 * executeUpdate, addBatch) goes to H2 as toH2 turns it, by these general rules (string
 * literals, quoted identifiers and comments are not scanned for them; comments are dropped):
 * - a named bind :name becomes ?, one for each occurrence (Oracle's driver binds by position);
 * - a bare dbtimezone becomes DBTIMEZONE(), an alias that gives '+00:00';
 * - a bare sessiontimezone becomes SESSIONTIMEZONE(), an alias that gives the JVM's default zone id;
 * - at each SELECT level, the WHERE's top AND terms with alias.column(+) become LEFT OUTER JOIN item ON them;
 * - the other FROM items of that level are joined by CROSS JOIN, ahead of the outer joins;
 * - FROM_TZ, SYS_EXTRACT_UTC, TO_NUMBER and INSTR (Oracle's, with occurrence) are aliases of the schema.
 * A WHERE with a top-level OR, or a (+) column with no qualifier, is left as it is. The alias
 * INSTR overrides H2's own, hence BUILTIN_ALIAS_OVERRIDE=TRUE in the URLs; VALUE is a column
 * name as in Oracle, not a keyword (NON_KEYWORDS=VALUE). A number read as a string has Oracle's
 * plain form (40, where H2 may give 4E+1).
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
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
    private static final Class[] STATEMENT = { Statement.class };

    /** The methods whose first argument, a String, is SQL. */
    private static final Set<String> SQL_METHODS = Set.of("prepareStatement", "prepareCall", "execute", "executeQuery",
        "executeUpdate", "executeLargeUpdate", "addBatch");
    private static final Set<String> PSEUDO_COLUMNS = Set.of("DBTIMEZONE", "SESSIONTIMEZONE");
    private static final Set<String> SET_OPERATORS = Set.of("UNION", "INTERSECT", "MINUS", "EXCEPT");
    /** The clauses that may follow a WHERE. */
    private static final Set<String> AFTER_WHERE = Set.of("GROUP", "ORDER", "CONNECT", "START", "HAVING", "FOR",
        "OFFSET", "FETCH");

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
        String url = db == null ? "jdbc:h2:mem:emrep" + (++s_count) + ";MODE=Oracle;BUILTIN_ALIAS_OVERRIDE=TRUE;NON_KEYWORDS=VALUE;DB_CLOSE_DELAY=-1"
                                : "jdbc:h2:file:" + db + ";MODE=Oracle;BUILTIN_ALIAS_OVERRIDE=TRUE;NON_KEYWORDS=VALUE";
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

    /** FROM_TZ of the schema (an H2 alias): the timestamp in the zone (a name or an offset). */
    public static OffsetDateTime fromTz(LocalDateTime ts, String zone)
    {
        return ts == null || zone == null ? null
            : ts.atZone(ZoneId.of(zone.trim().replaceFirst("^([+-])(\\d:)", "$10$2"), ZoneId.SHORT_IDS)).toOffsetDateTime();
    }

    /** SYS_EXTRACT_UTC of the schema (an H2 alias). */
    public static LocalDateTime sysExtractUtc(OffsetDateTime ts)
    {
        return ts == null ? null : ts.withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime();
    }

    /** TO_NUMBER of the schema (an H2 alias). */
    public static BigDecimal toNumber(String s)
    {
        return s == null ? null : new BigDecimal(s.trim());
    }

    /** DBTIMEZONE of the schema (an H2 alias). */
    public static String dbTimezone()
    {
        return "+00:00";
    }

    /** SESSIONTIMEZONE of the schema (an H2 alias). */
    public static String sessionTimezone()
    {
        return ZoneId.systemDefault().getId();
    }

    /** INSTR of the schema (an H2 alias over H2's own). */
    public static Integer instr(String s, String sub)
    {
        return instr(s, sub, Integer.valueOf(1), Integer.valueOf(1));
    }

    public static Integer instr(String s, String sub, Integer position)
    {
        return instr(s, sub, position, Integer.valueOf(1));
    }

    /** Oracle's INSTR: the occurrence-th sub from position, searching backwards from a negative one. */
    public static Integer instr(String s, String sub, Integer position, Integer occurrence)
    {
        if (s == null || sub == null || sub.isEmpty() || position == null || occurrence == null)
            return null;
        if (occurrence.intValue() < 1)
            throw new IllegalArgumentException("INSTR occurrence out of range: " + occurrence);
        int p = position.intValue();
        int at = p > 0 ? p - 1 : s.length() + p;
        for (int n = occurrence.intValue(); p != 0; n--, at += p > 0 ? 1 : -1)
        {
            at = p > 0 ? s.indexOf(sub, at) : s.lastIndexOf(sub, at);
            if (at < 0)
                break;
            if (n == 1)
                return Integer.valueOf(at + 1);
        }
        return Integer.valueOf(0);
    }

    /** The SQL in H2's form, by the rules of the class comment. */
    public static String toH2(String sql)
    {
        List<String> tokens = tokens(sql);
        for (int i = 0; i < tokens.size(); i++)
            if (PSEUDO_COLUMNS.contains(tokens.get(i).toUpperCase())
                && !".".equals(next(tokens, i, -1)) && !"(".equals(next(tokens, i, 1)))
                tokens.set(i, tokens.get(i).toUpperCase() + "()");
        int[] at = { 0 };
        String h2 = level(tokens, at);
        while (at[0] < tokens.size())
            h2 += ")" + level(tokens, at);
        return h2;
    }

    /** Literals, quoted identifiers, blanks, words, binds (as ?) and single characters; comments become blanks. */
    private static List<String> tokens(String sql)
    {
        List<String> tokens = new ArrayList<>();
        int n = sql.length();
        for (int i = 0, j; i < n; i = j)
        {
            char c = sql.charAt(i);
            j = i + 1;
            if (c == '\'' || c == '"')
            {
                for (; j < n; j++)
                    if (sql.charAt(j) == c && (++j >= n || sql.charAt(j) != c))
                        break;
                tokens.add(sql.substring(i, Math.min(j, n)));
                continue;
            }
            if (sql.startsWith("--", i) || sql.startsWith("/*", i))
            {
                j = c == '-' ? sql.indexOf('\n', i) : sql.indexOf("*/", i + 2);
                j = j < 0 ? n : c == '-' ? j : j + 2;
                tokens.add(" ");
                continue;
            }
            boolean bind = c == ':' && j < n && isWordChar(sql.charAt(j));
            if (bind || isWordChar(c))
                while (j < n && isWordChar(sql.charAt(j)))
                    j++;
            else if (Character.isWhitespace(c))
                while (j < n && Character.isWhitespace(sql.charAt(j)))
                    j++;
            tokens.add(bind ? "?" : sql.substring(i, j));
        }
        return tokens;
    }

    private static boolean isWordChar(char c)
    {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#';
    }

    /** The nearest token before (step -1) or after (step 1) i that is not blank, or null. */
    private static String next(List<String> tokens, int i, int step)
    {
        for (i += step; i >= 0 && i < tokens.size(); i += step)
            if (!tokens.get(i).isBlank())
                return tokens.get(i);
        return null;
    }

    /**
     * The tokens from at[0] to the ) that closes the level (taken) or the end: each parenthesised
     * group is done first and becomes one item ("(+)" for the outer join mark), then each
     * query block of the level.
     */
    private static String level(List<String> tokens, int[] at)
    {
        List<String> items = new ArrayList<>();
        while (at[0] < tokens.size())
        {
            String token = tokens.get(at[0]++);
            if (token.equals(")"))
                break;
            if (token.equals("("))
            {
                String inner = level(tokens, at);
                token = inner.trim().equals("+") ? "(+)" : "(" + inner + ")";
            }
            items.add(token);
        }
        StringBuilder out = new StringBuilder();
        int start = 0;
        for (int i = 0; i <= items.size(); i++)
            if (i == items.size() || SET_OPERATORS.contains(items.get(i).toUpperCase()))
            {
                out.append(outerJoins(items.subList(start, i)));
                if (i < items.size())
                    out.append(items.get(i));
                start = i + 1;
            }
        return out.toString();
    }

    /** A query block with the WHERE terms that hold (+) turned into LEFT OUTER JOINs. */
    private static String outerJoins(List<String> items)
    {
        int from = find(items, find(items, 0, "SELECT"), "FROM");
        int where = find(items, from, "WHERE");
        if (where < 0)
            return text(items);
        int end = where + 1;
        while (end < items.size() && !AFTER_WHERE.contains(items.get(end).toUpperCase()))
            end++;
        if (find(items.subList(where, end), 0, "OR") >= 0)
            return text(items);

        Map<String, List<String>> on = new LinkedHashMap<>();
        Map<String, List<String>> refs = new LinkedHashMap<>();
        List<String> rest = new ArrayList<>();
        for (List<String> term : split(items.subList(where + 1, end), "AND"))
        {
            List<String> solid = new ArrayList<>(term);
            solid.removeIf(String::isBlank);
            int mark = solid.indexOf("(+)");
            if (mark < 0)
            {
                rest.add(text(term).trim());
                continue;
            }
            if (mark < 3 || !solid.get(mark - 2).equals("."))
                return text(items);
            String alias = solid.get(mark - 3).toLowerCase();
            List<String> condition = new ArrayList<>(term);
            condition.removeIf("(+)"::equals);
            on.computeIfAbsent(alias, a -> new ArrayList<>()).add(text(condition).trim());
            for (int i = 0; i + 1 < solid.size(); i++)
                if (solid.get(i + 1).equals("."))
                    refs.computeIfAbsent(alias, a -> new ArrayList<>()).add(solid.get(i).toLowerCase());
        }
        if (on.isEmpty())
            return text(items);

        StringBuilder join = new StringBuilder();
        Map<String, String> outer = new LinkedHashMap<>();
        for (List<String> item : split(items.subList(from + 1, where), ","))
        {
            String alias = String.valueOf(next(item, item.size(), -1)).toLowerCase();
            if (on.containsKey(alias))
                outer.put(alias, text(item).trim());
            else
                join.append(join.length() == 0 ? "" : " CROSS JOIN ").append(text(item).trim());
        }
        if (join.length() == 0 || outer.size() < on.size())
            return text(items);
        while (!outer.isEmpty())
        {
            // first an item whose ON terms name no item still to join
            String alias = outer.keySet().iterator().next();
            for (String a : outer.keySet())
                if (refs.get(a).stream().allMatch(r -> r.equals(a) || !outer.containsKey(r)))
                {
                    alias = a;
                    break;
                }
            join.append(" LEFT OUTER JOIN ").append(outer.remove(alias)).append(" ON ").append(String.join(" AND ", on.get(alias)));
        }
        return text(items.subList(0, from + 1)) + " " + join + (rest.isEmpty() ? "" : " WHERE " + String.join(" AND ", rest))
            + " " + text(items.subList(end, items.size()));
    }

    /** Index of the first item from start that is the keyword, or -1. */
    private static int find(List<String> items, int start, String keyword)
    {
        for (int i = Math.max(start, 0); start >= 0 && i < items.size(); i++)
            if (items.get(i).equalsIgnoreCase(keyword))
                return i;
        return -1;
    }

    /** The items split at the separator, but not at the AND of a BETWEEN nor inside a CASE. */
    private static List<List<String>> split(List<String> items, String separator)
    {
        List<List<String>> parts = new ArrayList<>();
        List<String> part = new ArrayList<>();
        boolean between = false;
        int cases = 0;
        for (String item : items)
        {
            String word = item.toUpperCase();
            if (word.equals(separator) && !between && cases == 0)
            {
                parts.add(part);
                part = new ArrayList<>();
                continue;
            }
            between = word.equals("BETWEEN") || between && !word.equals("AND");
            cases += word.equals("CASE") ? 1 : word.equals("END") ? -1 : 0;
            part.add(item);
        }
        parts.add(part);
        return parts;
    }

    private static String text(List<String> items)
    {
        return String.join("", items);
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
            if (SQL_METHODS.contains(name) && args != null && args.length > 0 && args[0] instanceof String)
            {
                if (name.startsWith("prepare") && isPlsql((String) args[0]))
                    return proxy(null, BLOCK, (String) args[0]);
                args[0] = toH2((String) args[0]);
            }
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
            if (name.equals("getString") && result != null && m_target instanceof ResultSet)
            {
                ResultSet rs = (ResultSet) m_target;
                Object value = args[0] instanceof String ? rs.getObject((String) args[0]) : rs.getObject(((Integer) args[0]).intValue());
                if (value instanceof BigDecimal)
                    return ((BigDecimal) value).stripTrailingZeros().toPlainString();
            }
            if (name.equals("prepareStatement"))
                return proxy(result, PREPARED, null);
            if (name.equals("prepareCall"))
                return proxy(result, CALLABLE, null);
            if (name.equals("createStatement"))
                return proxy(result, STATEMENT, null);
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
