/*
 * Stand-in for FileSpec of Oracle Configuration Manager's collector library
 * (emCCR.jar), which can't be had: joins path parts with the platform's separator.
 */
package oracle.sysman.ccr.util;

import java.io.File;

public class FileSpec
{
    public static String catfile(String[] parts)
    {
        StringBuffer path = new StringBuffer();
        for (int i = 0; i < parts.length; i++)
        {
            if (i > 0 && !parts[i - 1].endsWith(File.separator))
            {
                path.append(File.separator);
            }
            path.append(parts[i]);
        }
        return path.toString();
    }
}
