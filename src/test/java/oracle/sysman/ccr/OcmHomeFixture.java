package oracle.sysman.ccr;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/** Lays out the stand-in OCM home template (stubs/ocmhome) into a test's folder and binds it. */
public class OcmHomeFixture
{
    public static File layout(File dir) throws IOException
    {
        Path from = Paths.get("stubs", "ocmhome");
        try (Stream<Path> paths = Files.walk(from))
        {
            for (Path p : (Iterable<Path>) paths::iterator)
            {
                Path to = dir.toPath().resolve(from.relativize(p).toString());
                if (Files.isDirectory(p))
                {
                    Files.createDirectories(to);
                }
                else
                {
                    Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
        System.setProperty("ORACLE_HOME", dir.getPath());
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
            System.setOut(old);
        }
        return out.toString();
    }
}
