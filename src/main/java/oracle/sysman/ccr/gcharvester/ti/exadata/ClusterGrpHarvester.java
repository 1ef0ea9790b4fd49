package oracle.sysman.ccr.gcharvester.ti.exadata;

import oracle.sysman.ccr.gcharvester.HarvesterEMMetricMD;
import oracle.sysman.ccr.gcharvester.HarvesterOCMMetricMD;
import oracle.sysman.ccr.gcharvester.HarvesterSnapshotMD;
import oracle.sysman.ccr.gcharvester.QueryInfo;

import org.apache.log4j.Category;

/**
 * Harvester configuration for EXADATA CLUSTERGRP target type.
 */
public class ClusterGrpHarvester
{

  // ---------------------------------------------------------------------
  // P U B L I C    S T A T I C     M E T H O D S
  // ---------------------------------------------------------------------
  
  /** Creates harvester snapshot metadata for CLUSTERGRP target type. */
  public static HarvesterSnapshotMD createClusterGrpSnapshotMD()
  {
    // Maps the oracle_dbmachine / orcl_tp_config pair onto the oracle_exadata_clustergrp type and
    // its config snapshot.
    HarvesterSnapshotMD rd = new HarvesterSnapshotMD(
        "oracle_dbmachine", "orcl_tp_config",
        "oracle_exadata_clustergrp", "oracle_exadata_clustergrp_config");
    addDbmachine12GCMetrics(rd);
    return rd;
  } // end method createClusterGrpSnapshotMD

  /** Adds the dbmachine association metric definition. */
  private static void addDbmachine12GCMetrics(HarvesterSnapshotMD rd)
  {
    
    // A periodic association metric with one OCM query, which ties the target to its dbmachine
    // through the DBMachineID property.
    rd.addEMMetricMD(new HarvesterEMMetricMD(
        "MGMT_ECM_ASSOCIATIONS"  , HarvesterEMMetricMD.Kinds.PERIODIC, 30,
        new HarvesterOCMMetricMD[] { 
            new HarvesterOCMMetricMD(
                new QueryInfo() {
                  public String getMetricName()    { return "ECM_ASSOCIATIONS"; }
                  @Override
                  public String getQuery() {
                    // Gives one 'member_of' row per matching property. The columns are the
                    // association type, NULL, the target's own type and the DBMachineID value,
                    // bound by :tn and :tt.
                    String query="SELECT  'member_of', NULL,TARGET_TYPE,  " +
                      "PROPERTY_VALUE FROM MGMT$TARGET_PROPERTIES WHERE TARGET_NAME= :tn" +
                      " AND  TARGET_TYPE = :tt AND PROPERTY_NAME ='DBMachineID'";
                 return query;}
                  @Override
                  public int getParameterLayout()  { return 2; }
                  // Must match the four columns in the select list above.
                  @Override
                  public int getColumnCount()  { return 4 ; }
                }
            )
    }));
}

  // ---------------------------------------------------------------------
  // P R I V A T E    C O N S T A N T S
  // ---------------------------------------------------------------------

  /** The log category for static reference. */
  private final static Category s_log = Category.getInstance(ClusterGrpHarvester.class.getName());

}
