package oracle.sysman.ccr.gcharvester.ti.exadata;

import oracle.sysman.ccr.gcharvester.HarvesterEMMetricMD;
import oracle.sysman.ccr.gcharvester.HarvesterOCMMetricMD;
import oracle.sysman.ccr.gcharvester.HarvesterSnapshotMD;

import org.apache.log4j.Category;

/**
 * Harvester configuration for EXADATA DBMACHINE target type.
 */
public class DbmachineHarvester
{

  // ---------------------------------------------------------------------
  // P U B L I C    S T A T I C     M E T H O D S
  // ---------------------------------------------------------------------
  
  /** Creates harvester snapshot metadata for DBMACHINE target type. */
  public static HarvesterSnapshotMD createDbmachineSnapshotMD()
  {
    // Here the GC and OCM sides use the same type and snapshot names.
    HarvesterSnapshotMD rd = new HarvesterSnapshotMD(
        "oracle_dbmachine", "DBMachine_Config",
        "oracle_dbmachine", "DBMachine_Config");
    addDbmachine12GCMetrics(rd);
    return rd;
  } // end method createDbmachineSnapshotMD

  /** Adds the compute nodes metric definition. */
  private static void addDbmachine12GCMetrics(HarvesterSnapshotMD rd)
  {
   // The name is used both as the EM metric name and as the second key element of the OCM metric,
   // so renaming it changes both at once.
   String metricname="EM_DBM_COMPUTE_NODES"; 
   // A historical ECM metric with one OCM metric whose rows are keyed by HOST_NAME.
   rd.addEMMetricMD(new HarvesterEMMetricMD(
        metricname  , HarvesterEMMetricMD.Kinds.ECM_HISTORICAL, 0,
        new HarvesterOCMMetricMD[] { 
            new HarvesterOCMMetricMD(
                "DBMachine_Compute_Nodes",
                new String[] { null , metricname },
                new String[] { "HOST_NAME" } )
    }));
  } 

  // ---------------------------------------------------------------------
  // P R I V A T E    C O N S T A N T S
  // ---------------------------------------------------------------------

  /** The log category for static reference. */
  private final static Category s_log = Category.getInstance(DbmachineHarvester.class.getName());

}
