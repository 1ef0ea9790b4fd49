/*
 * Stand-in for TargetMetadataManager of Oracle Configuration Manager's collector library
 * (emCCR.jar): the metadata of a target type, read from the plain file
 * ccr/sysman/admin/metadata/TYPE.properties of the OCM home (ORACLE_HOME) when it is first
 * asked for, and kept (by file) until reinitialize.
 */
package oracle.sysman.ccr.collector.targets.metadata;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import oracle.sysman.ccr.collector.Collector;
import oracle.sysman.ccr.util.FileSpec;

public class TargetMetadataManager
{
    private static final Map<String, TargetMetadata> sCache = new HashMap<String, TargetMetadata>();

    /** The metadata of the target type; null when the OCM home has none for it. */
    public static synchronized TargetMetadata getTargetMetadata(String targetType)
    {
        File file = metadataFile(targetType);
        TargetMetadata metadata = sCache.get(file.getPath());
        if (metadata == null)
        {
            try
            {
                metadata = new TargetMetadata(readMetadataFile(targetType));
            }
            catch (FileNotFoundException e)
            {
                return null;
            }
            catch (IOException e)
            {
                throw new IllegalStateException(e.getMessage(), e);
            }
            sCache.put(file.getPath(), metadata);
        }
        return metadata;
    }

    /** Forgets the metadata read so far: it is read again from the OCM home when asked for. */
    public static synchronized void reinitialize()
    {
        sCache.clear();
    }

    /**
     * The target type's metadata file.
     *
     * @throws FileNotFoundException when the OCM home holds none for the type
     */
    public static Properties readMetadataFile(String targetType) throws IOException
    {
        File file = metadataFile(targetType);
        if (!file.isFile())
        {
            throw new FileNotFoundException("No metadata of target type " + targetType + ": " + file);
        }
        Properties metadata = new Properties();
        try (InputStream in = new FileInputStream(file))
        {
            metadata.load(in);
        }
        catch (IOException e)
        {
            throw new IOException("Unable to read " + file + ": " + e.getMessage(), e);
        }
        return metadata;
    }

    private static File metadataFile(String targetType)
    {
        return new File(FileSpec.catfile(new String[]{
            Collector.getOracleHome(), "ccr", "sysman", "admin", "metadata", targetType + ".properties"}));
    }
}
