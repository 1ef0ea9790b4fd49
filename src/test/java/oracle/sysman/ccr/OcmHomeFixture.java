/*
 * Test helpers that prepare an OCM home and run code the way its users do: layout copies the
 * template tree under stubs/ocmhome into a test folder and points the ORACLE_HOME system property
 * at it, stdout captures what a piece of code prints, and fork runs a program's main in a separate
 * JVM and collects its exit code and both output streams. layout and stdout change JVM-wide state,
 * which is why tests clear ORACLE_HOME after each run.
 */
package oracle.sysman.ccr;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Lays out the stand-in OCM home template (stubs/ocmhome) into a test's folder and binds it;
 * runs a program in a JVM of its own, as its users do.
 */
public class OcmHomeFixture
{
    public static File layout(File dir) throws IOException
    {
        // A relative path, resolved against the working directory, so tests must run from the
        // project root.
        Path from = Paths.get("stubs", "ocmhome");
        try (Stream<Path> paths = Files.walk(from))
        {
            // Files.walk yields each directory before its contents, so a folder already exists
            // when its files are copied in.
            for (Path p : (Iterable<Path>) paths::iterator)
            {
                // Relativizing and resolving keeps the tree's shape:
                // stubs/ocmhome/ccr/config/collector.properties lands at
                // dir/ccr/config/collector.properties.
                Path to = dir.toPath().resolve(from.relativize(p).toString());
                if (Files.isDirectory(p))
                {
                    Files.createDirectories(to);
                }
                else
                {
                    // REPLACE_EXISTING lets a folder be laid out twice; COPY_ATTRIBUTES keeps file
                    // modes such as execute bits.
                    Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
        System.setProperty("ORACLE_HOME", dir.getPath());
        // Cleared so no config home left from an earlier test stays set beside the new
        // ORACLE_HOME.
        System.clearProperty("CCR_CONFIG_HOME");
        return dir;
    }

    public interface Run
    {
        void run() throws Exception;
    }

    /** What a run prints on standard output. */
    public static String stdout(Run run) throws Exception
    {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try
        {
            run.run();
        }
        finally
        {
            // Restored in finally so a run that throws does not leave System.out captured for
            // later tests.
            System.setOut(old);
        }
        // Decoded with the platform's default charset.
        return out.toString();
    }

    public static class Output
    {
        public int exit;
        public String out;
        public String err;
    }

    /** Runs the program's main in a new JVM on the test's class path with the system properties given. */
    public static Output fork(List<String> properties, Class<?> program, String... args) throws Exception
    {
        // The running JVM's own java binary and class path, so the child sees the same classes as
        // the test.
        List<String> command = new ArrayList<String>(Arrays.asList(
            Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path")));
        // The properties go before the class name, so they must be JVM options such as
        // -Dname=value; args follow it as program arguments.
        command.addAll(properties);
        command.add(program.getName());
        command.addAll(Arrays.asList(args));
        // Output goes to temporary files instead of pipes, so a child that prints a lot cannot
        // block on a full pipe while the parent waits.
        File out = File.createTempFile("out", ".txt");
        File err = File.createTempFile("err", ".txt");
        Process process = new ProcessBuilder(command).redirectOutput(out).redirectError(err).start();
        if (!process.waitFor(60, TimeUnit.SECONDS))
        {
            // A child still running after 60 seconds is killed and the test fails.
            process.destroyForcibly();
            throw new AssertionError(program.getSimpleName() + " did not end");
        }
        Output run = new Output();
        run.exit = process.exitValue();
        run.out = new String(Files.readAllBytes(out.toPath()));
        run.err = new String(Files.readAllBytes(err.toPath()));
        out.delete();
        err.delete();
        return run;
    }
}
