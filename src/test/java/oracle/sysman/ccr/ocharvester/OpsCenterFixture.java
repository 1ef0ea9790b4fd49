package oracle.sysman.ccr.ocharvester;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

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

    public static class Run
    {
        int exit;
        String out;
        String err;
    }

    /** Runs the program's main with the stand-in controller's inventory file. */
    static Run run(String inventory, Class<?> program, String... args) throws Exception
    {
        List<String> command = new ArrayList<String>(Arrays.asList(
            Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), "-Dopscenter.inventory=" + inventory, program.getName()));
        command.addAll(Arrays.asList(args));
        File out = File.createTempFile("out", ".txt");
        File err = File.createTempFile("err", ".txt");
        Process process = new ProcessBuilder(command).redirectOutput(out).redirectError(err).start();
        if (!process.waitFor(60, TimeUnit.SECONDS))
        {
            process.destroyForcibly();
            throw new AssertionError(program.getSimpleName() + " did not end");
        }
        Run run = new Run();
        run.exit = process.exitValue();
        run.out = new String(Files.readAllBytes(out.toPath()));
        run.err = new String(Files.readAllBytes(err.toPath()));
        out.delete();
        err.delete();
        return run;
    }

    /** Writes Ops Center's connection.properties, with a client registration id when connected. */
    static void connection(boolean connected) throws Exception
    {
        Files.createDirectories(CONNECTION.getParent());
        Files.write(CONNECTION, (connected ? "client-reg-id=7c1e9a52-test\n" : "disconnected=true\n").getBytes());
    }

    @Override
    protected void before() throws Throwable
    {
        mSaved = Files.exists(CONNECTION) ? Files.readAllBytes(CONNECTION) : null;
    }

    @Override
    protected void after()
    {
        try
        {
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
