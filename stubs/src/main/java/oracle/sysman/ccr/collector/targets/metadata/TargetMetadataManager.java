/*
 * Stand-in for TargetMetadataManager of Oracle Configuration Manager's collector library
 * (emCCR.jar): the metadata of a target type, read from the plain file
 * ccr/sysman/admin/metadata/TYPE.properties of the OCM home (ORACLE_HOME).
 */
package oracle.sysman.ccr.collector.targets.metadata;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import oracle.sysman.ccr.collector.Collector;
import oracle.sysman.ccr.util.FileSpec;

public class TargetMetadataManager
{
    /** The metadata of the target type; null when the OCM home has none for it. */
    public static TargetMetadata getTargetMetadata(String targetType)
    {
        File file = new File(FileSpec.catfile(new String[]{
            Collector.getOracleHome(), "ccr", "sysman", "admin", "metadata", targetType + ".properties"}));
        if (!file.isFile())
        {
            return null;
        }
        Properties metadata = new Properties();
        try (InputStream in = new FileInputStream(file))
        {
            metadata.load(in);
        }
        catch (IOException e)
        {
            throw new IllegalStateException("Unable to read " + file, e);
        }
        return new TargetMetadata(metadata);
    }
}
