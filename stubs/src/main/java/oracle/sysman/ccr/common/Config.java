/*
 * Stand-in for Config of Oracle Configuration Manager's collector library
 * (emCCR.jar): configuration properties read from the OCM home's properties files,
 * later files overriding earlier ones.
 */
package oracle.sysman.ccr.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Config
{
    private final Properties mProps = new Properties();

    public Config(String[] files)
    {
        for (int i = 0; i < files.length; i++)
        {
            File file = new File(files[i]);
            if (!file.isFile())
            {
                continue;
            }
            try (InputStream in = new FileInputStream(file))
            {
                mProps.load(in);
            }
            catch (IOException e)
            {
                throw new IllegalStateException("Unable to read " + file, e);
            }
        }
    }

    public String getProperty(String name)
    {
        return mProps.getProperty(name);
    }
}
