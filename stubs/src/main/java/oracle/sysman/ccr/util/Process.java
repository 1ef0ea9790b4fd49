/*
 * Stand-in for Process of Oracle Configuration Manager's collector library (emCCR.jar):
 * runs a command and gathers what it prints (standard output and error together).
 */
package oracle.sysman.ccr.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public class Process
{
    private final java.lang.Process mProcess;

    private Process(java.lang.Process process)
    {
        mProcess = process;
    }

    /** Starts a command with the given environment (null: this one's) in a folder (null: this one's). */
    public static Process exec(String[] cmd, String[] env, File dir) throws IOException
    {
        ProcessBuilder builder = new ProcessBuilder(cmd).redirectErrorStream(true);
        if (dir != null)
        {
            builder.directory(dir);
        }
        if (env != null)
        {
            builder.environment().clear();
            for (int i = 0; i < env.length; i++)
            {
                int eq = env[i].indexOf('=');
                if (eq > 0)
                {
                    builder.environment().put(env[i].substring(0, eq), env[i].substring(eq + 1));
                }
            }
        }
        return new Process(builder.start());
    }

    /** Waits for the command's end, appends what it printed to output, and returns its exit code. */
    public int waitFor(StringBuffer output) throws IOException, InterruptedException
    {
        try (InputStream in = mProcess.getInputStream())
        {
            output.append(new String(in.readAllBytes(), Charset.defaultCharset()));
        }
        return mProcess.waitFor();
    }
}
