/*
 * Builds the snapshot metadata for farm configuration harvesting. It is a HarvesterSnapshotMD
 * named by the farm type and config strings, and it carries two PERIODIC EM metrics with 30F as
 * the third argument. Each metric maps to exactly one OCM metric.
 */
package oracle.sysman.ccr.gcharvester.ti.weblogic;

import oracle.sysman.ccr.gcharvester.HarvesterEMMetricMD;
import oracle.sysman.ccr.gcharvester.HarvesterOCMMetricMD;
import oracle.sysman.ccr.gcharvester.HarvesterSnapshotMD;

import org.apache.log4j.Category;

public class FarmHarvester
{
  private static final Category s_log = Category.getInstance(FarmHarvester.class.getName());

  /**
   * Returns a new instance on every call, so a caller that adds more metrics changes only its own
   * copy.
   */
  public static HarvesterSnapshotMD createFarmSnapshotMD()
  {
      HarvesterSnapshotMD hsMD = new HarvesterSnapshotMD("oracle_ias_farm","oracle_ias_farm_config",
          "oracle_ias_farm", "oracle_ias_farm_config");
      addFarmMetrics(hsMD);
      return hsMD;
  }

  /**
   * Adds the metrics in order: MGMT_ECM_ASSOCIATIONS mapped to oracle_ias_farm_assocs, then
   * MGMT_IAS_FARM_CONFIG mapped to IAS_FARM_CONFIG; a second call on the same snapshot adds both
   * again.
   */
  public static void addFarmMetrics(HarvesterSnapshotMD hsMD)
  {
      hsMD.addEMMetricMD(new HarvesterEMMetricMD("MGMT_ECM_ASSOCIATIONS", HarvesterEMMetricMD.Kinds.PERIODIC, 30F,
          new HarvesterOCMMetricMD[] {
          new HarvesterOCMMetricMD("oracle_ias_farm_assocs")
      }));

      hsMD.addEMMetricMD(new HarvesterEMMetricMD("MGMT_IAS_FARM_CONFIG", HarvesterEMMetricMD.Kinds.PERIODIC, 30F,
          new HarvesterOCMMetricMD[] {
          new HarvesterOCMMetricMD("IAS_FARM_CONFIG")
      }));
    }
}
