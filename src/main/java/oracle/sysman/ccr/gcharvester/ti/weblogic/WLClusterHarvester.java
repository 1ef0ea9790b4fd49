/*
 * Builds snapshot metadata for weblogic_cluster configuration. The snapshot holds a single
 * association metric, and that metric's factory is shared with WLClusterConvergedTargetInfo.
 */
package oracle.sysman.ccr.gcharvester.ti.weblogic;

import oracle.sysman.ccr.gcharvester.HarvesterEMMetricMD;
import oracle.sysman.ccr.gcharvester.HarvesterOCMMetricMD;
import oracle.sysman.ccr.gcharvester.HarvesterSnapshotMD;

import org.apache.log4j.Category;

public class WLClusterHarvester
{
  private static final Category s_log = Category.getInstance(WLClusterHarvester.class.getName());

  /**
   * Each call yields a fresh snapshot holding one association metric.
   */
  public static HarvesterSnapshotMD createWLClusterSnapshotMD()
  {
    HarvesterSnapshotMD hsMD = new HarvesterSnapshotMD("weblogic_cluster", "weblogic_cluster_config",
            "weblogic_cluster", "weblogic_cluster_config");
    hsMD.addEMMetricMD(getWLClusterAssocMetric());
    return hsMD;
  }

  /**
   * A new object on each call, mapping MGMT_ECM_ASSOCIATIONS to weblogic_cluster_assocs as a
   * PERIODIC metric with 30F.
   */
  public static HarvesterEMMetricMD getWLClusterAssocMetric()
  {
    return new HarvesterEMMetricMD("MGMT_ECM_ASSOCIATIONS", HarvesterEMMetricMD.Kinds.PERIODIC, 30F,
              new HarvesterOCMMetricMD[] {
              new HarvesterOCMMetricMD("weblogic_cluster_assocs")
              });
  }
}
