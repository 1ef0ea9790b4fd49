/*
 * Builds snapshot metadata for weblogic_domain configuration. The snapshot holds only the domain
 * association metric, whose factory WLDomainConvergedTargetInfo also calls.
 */
package oracle.sysman.ccr.gcharvester.ti.weblogic;

import oracle.sysman.ccr.gcharvester.HarvesterEMMetricMD;
import oracle.sysman.ccr.gcharvester.HarvesterOCMMetricMD;
import oracle.sysman.ccr.gcharvester.HarvesterSnapshotMD;

import org.apache.log4j.Category;

public class WLDomainHarvester
{
  private static final Category s_log = Category.getInstance(WLDomainHarvester.class.getName());

  /**
   * Returns a new snapshot per call containing one association metric.
   */
  public static HarvesterSnapshotMD createWLDomainSnapshotMD()
  {
    HarvesterSnapshotMD hsMD = new HarvesterSnapshotMD("weblogic_domain", "weblogic_domain_config",
               "weblogic_domain", "weblogic_domain_config");
    hsMD.addEMMetricMD(getWLDomainAssocMetric());
    return hsMD;
  }

  /**
   * Builds a new PERIODIC metric with 30F, mapping MGMT_ECM_ASSOCIATIONS to
   * weblogic_domain_assocs.
   */
  public static HarvesterEMMetricMD getWLDomainAssocMetric()
  {
    return new HarvesterEMMetricMD("MGMT_ECM_ASSOCIATIONS", HarvesterEMMetricMD.Kinds.PERIODIC, 30F,
             new HarvesterOCMMetricMD[] {
             new HarvesterOCMMetricMD("weblogic_domain_assocs")
             });
  }
}
