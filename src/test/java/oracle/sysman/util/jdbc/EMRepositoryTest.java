/*
 * Runs Oracle-style SQL through a repository that each test builds for itself. repository() writes
 * a script into a temporary folder, passes its path to EMRepository.create and opens a JDBC
 * connection with EMRepository.connect. Every script starts with one mgmt_ocm_upl_props row, which
 * the PL/SQL test counts to show that no DELETE ran. The other tests cover named binds, (+) outer
 * joins and Oracle string and time functions. They flatten results with rows() and compare the
 * list's text.
 */
package oracle.sysman.util.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The repository stand-in logs PL/SQL blocks and runs none of them; it turns Oracle's other SQL into H2's form. */
public class EMRepositoryTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes the seed row, then each given statement on a line of its own. TemporaryFolder.newFile
     * refuses a name that already exists, so a test may call this only once.
     */
    private Connection repository(String... data) throws Exception
    {
        File file = tmp.newFile("data.sql");
        Files.writeString(file.toPath(), "INSERT INTO mgmt_ocm_upl_props (name, str_value) VALUES ('harv_error', 'x');\n"
            + String.join("\n", data));
        return EMRepository.connect(EMRepository.create(file.getPath()));
    }

    @Test
    public void plsqlBlocksAreLoggedNotRunAndTheirOutParametersStayNull() throws Exception
    {
        final List logged = new ArrayList();
        // Attaches a log4j appender to the category named after EMRepository. It keeps the
        // rendered text of INFO events only, so the size asserted below counts that category's
        // INFO messages during the test.
        Category.getInstance(EMRepository.class.getName()).addAppender(new AppenderSkeleton()
        {
            protected void append(LoggingEvent event)
            {
                if (event.getLevel() == Level.INFO)
                    logged.add(event.getRenderedMessage());
            }

            public void close()
            {
            }

            public boolean requiresLayout()
            {
                // No layout is needed because append reads the already rendered message.
                return false;
            }
        });
        Connection conn = repository();

        // If it ran, this block would empty the table and set the out parameter.
        CallableStatement call = conn.prepareCall("BEGIN DELETE FROM mgmt_ocm_upl_props; ? := 'y'; END;");
        call.registerOutParameter(1, Types.VARCHAR);
        call.execute();
        // Null shows the block never ran, since running it would have bound 'y'.
        assertNull(call.getString(1));
        // A leading newline, a lowercase declare section and executeUpdate on a plain
        // PreparedStatement are expected to be handled like the BEGIN block above.
        conn.prepareStatement("\n  declare n NUMBER; BEGIN DELETE FROM mgmt_ocm_upl_props; END;").executeUpdate();

        ResultSet rs = conn.prepareStatement("SELECT COUNT(*) FROM mgmt_ocm_upl_props").executeQuery();
        rs.next();
        // Both DELETEs were skipped, so the seed row is still there.
        assertEquals(1, rs.getInt(1));
        // One INFO message per block, the call's first.
        assertEquals(2, logged.size());
        assertTrue(((String) logged.get(0)).contains("BEGIN DELETE FROM mgmt_ocm_upl_props"));
    }

    @Test
    public void namedBindsArePositionalAndColonsInLiteralsAndCommentsStay() throws Exception
    {
        // The query holds the named bind :n twice, plus colons that are not binds: ':x' after a --
        // comment and HH24:MI:SS inside a quoted mask. Only the two :n marks may become
        // parameters, numbered in order of appearance.
        PreparedStatement stmt = repository(
            "INSERT INTO mgmt_ocm_upl_props (name, ts_value) VALUES ('changes_ts', TIMESTAMP '2024-05-01 10:00:00');")
            .prepareStatement("SELECT (TO_CHAR(NVL(FROM_TZ(CAST(p.ts_value AS TIMESTAMP), dbtimezone) AT TIME ZONE 'GMT', "
                + "p.ts_value), 'YYYY-MM-DD HH24:MI:SS')) FROM mgmt_ocm_upl_props p -- :x\n WHERE p.name = :n OR p.str_value = :n");
        // The first :n matches the name of the row inserted above. The second, 'none', matches no
        // str_value, and the seed row matches neither, so one row comes back.
        stmt.setString(1, "changes_ts");
        stmt.setString(2, "none");
        assertEquals("[2024-05-01 10:00:00]", rows(stmt.executeQuery()).toString());
    }

    @Test
    public void outerJoinMarksBecomeLeftOuterJoinsAtEachLevel() throws Exception
    {
        Connection conn = repository("CREATE TABLE emp (name VARCHAR2(8), dept NUMBER);",
            "CREATE TABLE dept (id NUMBER, dname VARCHAR2(8));",
            "CREATE TABLE phone (name VARCHAR2(8), kind VARCHAR2(8), num VARCHAR2(8));",
            "INSERT INTO emp VALUES ('ann', 1), ('bob', 2), ('cid', 3);",
            "INSERT INTO dept VALUES (1, 'sales'), (2, 'ops');",
            "INSERT INTO phone VALUES ('ann', 'home', '111'), ('bob', 'work', '222');");
        ResultSet rs = conn.prepareStatement("SELECT e.name, e.dname, ph.num FROM phone ph, "
            + "(SELECT x.name, d.dname FROM emp x, dept d WHERE x.dept = d.id (+)) e "
            + "WHERE e.name = ph.name(+) AND 'home' = ph.kind (+) AND e.name <> 'dan' ORDER BY e.name").executeQuery();
        // ann has dept 1 and a home phone. bob keeps his row with a null number because the kind
        // test is part of the outer join; as a plain filter it would drop him. cid has neither a
        // department nor a phone.
        assertEquals("[ann sales 111, bob ops null, cid null null]", rows(rs).toString());
    }

    @Test
    public void oracleFunctionsThatH2LacksRun() throws Exception
    {
        // With x = 'a_b_uuid_9' the underscores are at 2, 4 and 9. The second from position 1 is
        // at 4, so SUBSTR starts at 5, giving 'uuid_9'. Searching from position 3 finds 4 first. A
        // start of -1 searches back from the end, where the second one found is at 4. Noon in New
        // York in winter (UTC−5) is 17:00 UTC.
        ResultSet rs = repository().createStatement().executeQuery("SELECT SUBSTR(x, INSTR(x, '_', 1, 2) + 1), "
            + "INSTR(x, '_'), INSTR(x, '_', 3), INSTR(x, '_', -1, 2), "
            + "SYS_EXTRACT_UTC(FROM_TZ(TIMESTAMP '2024-01-15 12:00:00', 'America/New_York')) "
            + "FROM (SELECT 'a_b_uuid_9' x FROM dual)");
        assertEquals("[uuid_9 2 4 4 2024-01-15 17:00:00]", rows(rs).toString());
    }

    /**
     * Renders each row as its columns' string values joined by single spaces. getString returns
     * null for SQL NULL, and StringBuilder appends that as the text null, as in 'bob ops null'.
     */
    private static List rows(ResultSet rs) throws SQLException
    {
        List rows = new ArrayList();
        while (rs.next())
        {
            StringBuilder row = new StringBuilder();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                row.append(i > 1 ? " " : "").append(rs.getString(i));
            rows.add(row.toString());
        }
        return rows;
    }
}
