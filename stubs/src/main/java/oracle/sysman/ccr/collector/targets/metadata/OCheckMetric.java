/*
 * Stand-in for OCheckMetric of Oracle Configuration Manager's collector library (emCCR.jar):
 * the metric of OCheck (diagnostic check) collections, collected incrementally: one row a
 * diagnostic check value, with its data type, key and context values.
 */
package oracle.sysman.ccr.collector.targets.metadata;

public class OCheckMetric
{
    private static final String NAME = "OCheck";

    private static final Metric sMetric = new Metric(NAME, true, true, new TableDescriptor(NAME, new String[]{
        "diag_name", "data_type", "key", "value", "context_value1", "context_value2", "context_value3",
        "context_value4", "context_value5"}));

    public static Metric getOCheckMetric()
    {
        return sMetric;
    }
}
