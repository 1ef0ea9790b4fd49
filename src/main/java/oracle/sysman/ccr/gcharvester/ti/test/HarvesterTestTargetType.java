/*
 * Builds test snapshot metadata for the "test_target_1" type. getTestSnapshot always adds the
 * historical metric from getEMMetric, and adds the periodic query metric only when
 * GCHarvesterEnv.testPeriodicMetric() is true. The converged test type reuses the two
 * package-private builders, so both paths attach the same metrics.
 */
package oracle.sysman.ccr.gcharvester.ti.test;

import oracle.sysman.ccr.gcharvester.HarvesterEMMetricMD;
import oracle.sysman.ccr.gcharvester.HarvesterOCMMetricMD;
import oracle.sysman.ccr.gcharvester.HarvesterSnapshotMD;
import oracle.sysman.ccr.gcharvester.QueryInfo;
import oracle.sysman.ccr.gcharvester.util.GCHarvesterEnv;

public class HarvesterTestTargetType
{
    public static HarvesterSnapshotMD getTestSnapshot()
    {
        // The snapshot identifiers appear twice because the constructor takes two name and type
        // pairs that are given equal values here.
        HarvesterSnapshotMD hsmd = new HarvesterSnapshotMD("test_target_1", "test_target_1_config",
                                                           "test_target_1", "test_target_1_config"); 
        hsmd.addEMMetricMD(getEMMetric());
        if (GCHarvesterEnv.testPeriodicMetric())
            hsmd.addEMMetricMD(getPeriodicMetric());
        return hsmd;
    }

    static HarvesterEMMetricMD getEMMetric()
    {
        // An ECM_HISTORICAL metric with interval value 0.0. Its OCM metric is built with the
        // constructor that takes a name and two string arrays, not a QueryInfo.
        return new HarvesterEMMetricMD("MGMT_TEST_TARGET2", HarvesterEMMetricMD.Kinds.ECM_HISTORICAL, 0.0f,
                                       new HarvesterOCMMetricMD[] {
            new HarvesterOCMMetricMD("test3", new String[] {null, "MGMT_TEST_TARGET2"}, new String[] {"test2"})
        });
    }

    // periodic metric
    static HarvesterEMMetricMD getPeriodicMetric() {
        // Each call returns a new PERIODIC metric with interval value 30.0 and one query-based OCM
        // metric named "test4".
        return new HarvesterEMMetricMD("MGMT_TEST_TARGET4",HarvesterEMMetricMD.Kinds.PERIODIC, 30.0f,
            new HarvesterOCMMetricMD[] {
                new HarvesterOCMMetricMD(new QueryInfo()
                {
                    public String getMetricName()
                    {
                        return "test4";
                    }

                    public String getQuery()
                    {
                        // Returns the constant 'TEST4' once for each mgmt_targets row that matches
                        // the bound target name and type.
                        return "select 'TEST4' from mgmt_targets " +
                                "where target_name = :tn and target_type = :tt";
                    }

                    public int getParameterLayout()
                    {
                        // The query binds :tn and :tt, the same pair as the other query-based
                        // metrics that return 2.
                        return 2;
                    }

                    public int getColumnCount()
                    {
                        // Matches the single constant column the query selects.
                        return 1;
                    }
                })
        });
        
    }
}
