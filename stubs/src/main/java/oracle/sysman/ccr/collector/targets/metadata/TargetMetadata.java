/*
 * Stand-in for TargetMetadata of Oracle Configuration Manager's collector library (emCCR.jar):
 * a target type's metadata version and metrics, read from its metadata file in the OCM home
 * (see TargetMetadataManager): "metadata_version", "incremental" (the incremental metrics,
 * separated by blanks) and "metric.NAME" (its columns, separated by blanks).
 */
package oracle.sysman.ccr.collector.targets.metadata;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import oracle.sysman.ccr.collector.targets.Target;

public class TargetMetadata
{
    private static final String METRIC = "metric.";

    private final String mVersion;
    private final Map<String, Metric> mMetrics = new HashMap<String, Metric>();

    TargetMetadata(Properties file)
    {
        mVersion = file.getProperty("metadata_version");
        List<String> incremental = Arrays.asList(file.getProperty("incremental", "").trim().split("\\s+"));
        for (String key : file.stringPropertyNames())
        {
            if (key.startsWith(METRIC))
            {
                String name = key.substring(METRIC.length());
                mMetrics.put(name, new Metric(incremental.contains(name),
                                              new TableDescriptor(file.getProperty(key).trim().split("\\s+"))));
            }
        }
    }

    public String getMetadataVersion()
    {
        return mVersion;
    }

    /** The metric of this name for the target; null when the target type has none. */
    public Metric getMetric(String name, Target target)
    {
        return mMetrics.get(name);
    }
}
