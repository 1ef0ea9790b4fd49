/*
 * Builds snapshot metadata for j2ee_application configuration: one snapshot with an association
 * metric and a MGMT_WEBLOGIC_APPLICATION metric. getJ2eeAppAssocMetric is public and is also
 * called by J2eeAppConvergedTargetInfo. Both the standalone and converged paths therefore share
 * one association-metric definition.
 */
package oracle.sysman.ccr.gcharvester.ti.weblogic;

import oracle.sysman.ccr.gcharvester.HarvesterEMMetricMD;
import oracle.sysman.ccr.gcharvester.HarvesterOCMMetricMD;
import oracle.sysman.ccr.gcharvester.HarvesterSnapshotMD;

import org.apache.log4j.Category;

public class J2eeApplicationHarvester
{
  private static final Category s_log = Category.getInstance(J2eeApplicationHarvester.class.getName());

  /**
   * Returns a new snapshot holding both metrics on every call.
   */
  public static HarvesterSnapshotMD createJ2eeApplicationSnapshotMD()
  {
    HarvesterSnapshotMD hsMD = new HarvesterSnapshotMD("j2ee_application", "j2ee_application_config",
             "j2ee_application", "j2ee_application_config");
    addJ2eeApplicationMetrics(hsMD);
    return hsMD;
  }

  private static void addJ2eeApplicationMetrics(HarvesterSnapshotMD hsMD)
  {
    // The association metric is added first, followed by the application metric that maps to the
    // OCM name Application.
    hsMD.addEMMetricMD(getJ2eeAppAssocMetric());
    hsMD.addEMMetricMD(new HarvesterEMMetricMD("MGMT_WEBLOGIC_APPLICATION",HarvesterEMMetricMD.Kinds.PERIODIC,30F,
              new HarvesterOCMMetricMD[] {
                  new HarvesterOCMMetricMD("Application")
              }));
  }

  /**
   * Makes a new metric per call, so no two snapshots share an instance. It maps
   * MGMT_ECM_ASSOCIATIONS to j2ee_application_assocs with PERIODIC and 30F.
   */
  public static HarvesterEMMetricMD getJ2eeAppAssocMetric()
  {
    return new HarvesterEMMetricMD("MGMT_ECM_ASSOCIATIONS", HarvesterEMMetricMD.Kinds.PERIODIC, 30F,
              new HarvesterOCMMetricMD[] {
              new HarvesterOCMMetricMD("j2ee_application_assocs")
              });
  }
}
