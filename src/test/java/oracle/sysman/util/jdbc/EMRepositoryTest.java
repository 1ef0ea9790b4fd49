package oracle.sysman.util.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.sql.CallableStatement;
import java.sql.Connection;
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

/** The repository stand-in logs PL/SQL blocks and runs none of them; other SQL goes to H2 as written. */
public class EMRepositoryTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Connection repository() throws Exception
    {
        File data = tmp.newFile("data.sql");
        Files.writeString(data.toPath(), "INSERT INTO mgmt_ocm_upl_props (name, str_value) VALUES ('harv_error', 'x');\n");
        return EMRepository.connect(EMRepository.create(data.getPath()));
    }

    @Test
    public void plsqlBlocksAreLoggedNotRunAndTheirOutParametersStayNull() throws Exception
    {
        final List logged = new ArrayList();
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
                return false;
            }
        });
        Connection conn = repository();

        CallableStatement call = conn.prepareCall("BEGIN DELETE FROM mgmt_ocm_upl_props; ? := 'y'; END;");
        call.registerOutParameter(1, Types.VARCHAR);
        call.execute();
        assertNull(call.getString(1));
        conn.prepareStatement("\n  declare n NUMBER; BEGIN DELETE FROM mgmt_ocm_upl_props; END;").executeUpdate();

        ResultSet rs = conn.prepareStatement("SELECT COUNT(*) FROM mgmt_ocm_upl_props").executeQuery();
        rs.next();
        assertEquals(1, rs.getInt(1));
        assertEquals(2, logged.size());
        assertTrue(((String) logged.get(0)).contains("BEGIN DELETE FROM mgmt_ocm_upl_props"));
    }

    @Test
    public void oracleOnlySqlFailsWithH2sOwnError() throws Exception
    {
        try
        {
            repository().prepareStatement(
                "SELECT p.name FROM mgmt_ocm_upl_props p, mgmt_ocm_upl_props q WHERE p.name = q.name (+)");
            fail("the (+) outer join was run");
        }
        catch (SQLException e)
        {
            assertTrue(e.getClass().getName().startsWith("org.h2."));
        }
    }
}
