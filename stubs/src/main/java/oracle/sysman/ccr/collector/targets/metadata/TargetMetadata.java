/*
 * Stand-in for TargetMetadata of Oracle Configuration Manager's collector library (emCCR.jar):
 * a target type's metadata version and metrics, read from its metadata file in the OCM home
 * (see TargetMetadataManager): "metadata_version", "incremental" (the incremental metrics,
 * separated by blanks), "metric.NAME" (its columns, separated by blanks; its table is named
 * as the metric), "not_for_gc" (the metrics and collections that Grid Control does not
 * harvest), "converged" (true when the type's metadata is converged with Grid Control's) and
 * "collection.NAME" (the metrics of a default collection, see CollectionList).
 */
package oracle.sysman.ccr.collector.targets.metadata;

import java.io.IOException;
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
    private final boolean mConverged;
    private final Map<String, Metric> mMetrics = new HashMap<String, Metric>();

    /**
     * The metadata as the target type's file holds it now, read apart from the manager's
     * (the caller keeps it).
     *
     * @throws IOException when the OCM home holds no metadata of the type or it can't be read
     */
    public TargetMetadata(String targetType, boolean fromFile) throws IOException
    {
        this(TargetMetadataManager.readMetadataFile(targetType));
    }

    TargetMetadata(Properties file)
    {
        mVersion = file.getProperty("metadata_version");
        mConverged = Boolean.parseBoolean(file.getProperty("converged"));
        List<String> incremental = list(file, "incremental");
        List<String> notForGC = list(file, "not_for_gc");
        for (String key : file.stringPropertyNames())
        {
            if (key.startsWith(METRIC))
            {
                String name = key.substring(METRIC.length());
                mMetrics.put(name, new Metric(name, incremental.contains(name), !notForGC.contains(name),
                                              new TableDescriptor(name, file.getProperty(key).trim().split("\\s+"))));
            }
        }
    }

    /** The names that the property lists, separated by blanks. */
    static List<String> list(Properties file, String key)
    {
        return Arrays.asList(file.getProperty(key, "").trim().split("\\s+"));
    }

    public String getMetadataVersion()
    {
        return mVersion;
    }

    public boolean isMetadataConverged()
    {
        return mConverged;
    }

    /** The metric of this name; null when the target type has none. */
    public Metric getMetric(String name)
    {
        return mMetrics.get(name);
    }

    /** The metric of this name for the target; null when the target type has none. */
    public Metric getMetric(String name, Target target)
    {
        return getMetric(name);
    }
}
