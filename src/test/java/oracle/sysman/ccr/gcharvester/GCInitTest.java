/*
 * Runs GCInit.main in this JVM with the subdir and gc_time commands and reads what it prints
 * through OcmHomeFixture.stdout. It also checks the HarvesterException messages raised when the
 * OCM home is unbound, not installed or not configured.
 */
package oracle.sysman.ccr.gcharvester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import oracle.sysman.ccr.OcmHomeFixture;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GCInitTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void unbind()
    {
        System.clearProperty("ORACLE_HOME");
        System.clearProperty("CCR_CONFIG_HOME");
    }

    @Test
    public void subdirIsStableAndSpreadOverTheElevenFolders() throws Exception
    {
        Set<String> seen = new HashSet<String>();
        // Each of 40 host names is mapped twice, and both outputs must match. The number after
        // "subdir: " must lie in 0 to 10, and more than five distinct folders must appear overall.
        for (int i = 0; i < 40; i++)
        {
            final String name = "host" + i + ".example.com";
            String out = OcmHomeFixture.stdout(() -> GCInit.main(new String[]{"subdir", name})).trim();
            assertEquals(out, OcmHomeFixture.stdout(() -> GCInit.main(new String[]{"subdir", name})).trim());
            int dir = Integer.parseInt(out.substring("subdir: ".length()));
            assertTrue(out, dir >= 0 && dir <= 10);
            seen.add(out);
        }
        assertTrue(seen.toString(), seen.size() > 5);
    }

    @Test
    public void gcTimePrintsTheMarkerOfTheBoundHome() throws Exception
    {
        File home = OcmHomeFixture.layout(tmp.getRoot());
        // Without a marker file the date prints as 'null'; the numbered folders checked next exist
        // after the call.
        assertEquals("Date: 'null'\n", OcmHomeFixture.stdout(() -> GCInit.main(new String[]{"gc_time"})));
        assertTrue(new File(home, "ccr/state/previous/external/10").isDirectory());
        assertTrue(new File(home, "ccr/state/upload/external/0").isDirectory());

        // Only the marker's first line is printed; the rest of the file is ignored.
        Files.write(new File(home, "ccr/state/previous/gc_upload_timestamp").toPath(), "2026-11-30 10:00:00\nrest\n".getBytes());
        assertEquals("Date: '2026-11-30 10:00:00'\n", OcmHomeFixture.stdout(() -> GCInit.main(new String[]{"gc_time"})));
    }

    @Test
    public void gcTimeFailsWithoutAnOCMHome() throws Exception
    {
        // Failures come in order: no ORACLE_HOME property, then a home with no OCM layout, then a
        // laid-out home whose ccr/log folder is gone.
        assertInitFails("ORACLE_HOME system property is null.");
        System.setProperty("ORACLE_HOME", tmp.getRoot().getPath());
        assertInitFails("Oracle Configuration Manager is not installed within the OMS home (" + tmp.getRoot() + ").");
        OcmHomeFixture.layout(tmp.getRoot());
        // The .keep file goes first because File.delete does not remove a non-empty directory.
        new File(tmp.getRoot(), "ccr/log/.keep").delete();
        new File(tmp.getRoot(), "ccr/log").delete();
        assertInitFails("Oracle Configuration Manager is not configured within the ORACLE_HOME (" + tmp.getRoot() + ").");
    }

    private static void assertInitFails(String message) throws Exception
    {
        try
        {
            GCInit.main(new String[]{"gc_time"});
            fail("gc_time ran without an OCM home");
        }
        catch (HarvesterException e)
        {
            assertEquals(message, e.getMessage());
        }
    }
}
