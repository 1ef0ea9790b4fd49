/*
 * Stand-in for MetricCollectionLimiterMgr of Oracle Configuration Manager's collector library
 * (emCCR.jar): which metrics may be collected. The OCM configuration's
 * ccr.collection.disabled_metrics lists those that may not, as TARGET_TYPE:METRIC separated
 * by blanks or commas; all others may.
 */
package oracle.sysman.ccr.collector.collectionMgr;

import java.util.Arrays;

import oracle.sysman.ccr.collector.util.UplinkSystemConfig;

public class MetricCollectionLimiterMgr
{
    private static final MetricCollectionLimiterMgr sInstance = new MetricCollectionLimiterMgr();

    public static MetricCollectionLimiterMgr getInstance()
    {
        return sInstance;
    }

    public boolean isMetricCollectionAllowed(String targetType, String metricName)
    {
        String disabled = UplinkSystemConfig.getInstance().getProperty("ccr.collection.disabled_metrics");
        return disabled == null
            || !Arrays.asList(disabled.trim().split("[\\s,]+")).contains(targetType + ":" + metricName);
    }
}
