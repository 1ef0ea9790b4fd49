package oracle.sysman.ccr.ocharvester;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import oracle.sysman.ccr.OcmHomeFixture;

import org.junit.rules.ExternalResource;

/**
 * Runs the Ops Center programs the way their users do, each in a JVM of its own (they end with
 * System.exit), against the stand-in controller; writes Ops Center's connection.properties and
 * puts back what was there after the test.
 */
public class OpsCenterFixture extends ExternalResource
{
    static final Path CONNECTION = Paths.get("/var/opt/sun/xvm/persistence/scn-satellite/connection.properties");
    static final String INVENTORY = "stubs/opscenter/inventory.properties";

    private byte[] mSaved;

    /** Runs the program's main with the stand-in controller's inventory file. */
    static OcmHomeFixture.Output run(String inventory, Class<?> program, String... args) throws Exception
    {
        return OcmHomeFixture.fork(Arrays.asList("-Dopscenter.inventory=" + inventory), program, args);
    }

    /** Writes Ops Center's connection.properties, with a client registration id when connected. */
    static void connection(boolean connected) throws Exception
    {
        // The directory tree may be missing on a test machine; createDirectories does nothing when
        // it already exists.
        Files.createDirectories(CONNECTION.getParent());
        // A connected file carries a client registration id; the other content is what the
        // harvester reports as "Ops Center is disconnected".
        Files.write(CONNECTION, (connected ? "client-reg-id=7c1e9a52-test\n" : "disconnected=true\n").getBytes());
    }

    @Override
    protected void before() throws Throwable
    {
        // A null snapshot means the file did not exist, so after() deletes whatever a test wrote
        // instead of restoring it as an empty file.
        mSaved = Files.exists(CONNECTION) ? Files.readAllBytes(CONNECTION) : null;
    }

    @Override
    protected void after()
    {
        try
        {
            // Runs even when a test fails, so the machine's real connection.properties is never
            // left in the test's state.
            if (mSaved == null)
            {
                Files.deleteIfExists(CONNECTION);
            }
            else
            {
                Files.write(CONNECTION, mSaved);
            }
        }
        catch (Exception e)
        {
            throw new IllegalStateException("Unable to restore " + CONNECTION, e);
        }
    }
}
