package oracle.sysman.ccr.gcharvester.ti.exadata;

import oracle.sysman.ccr.gcharvester.HarvesterEMMetricMD;
import oracle.sysman.ccr.gcharvester.HarvesterOCMMetricMD;
import oracle.sysman.ccr.gcharvester.HarvesterSnapshotMD;
import oracle.sysman.ccr.gcharvester.QueryInfo;
import oracle.sysman.ccr.gcharvester.util.GCVersion;

import org.apache.log4j.Category;

/**
 * Harvester configuration for EXADATA GRID target type.
 */
public class ExadataGridHarvester
{

  // ---------------------------------------------------------------------
  // P U B L I C    S T A T I C     M E T H O D S
  // ---------------------------------------------------------------------
  
  /** Creates harvester snapshot metadata for EXADATA GRID target type; null before Cloud Control 11.2. */
  public static HarvesterSnapshotMD createExadataGridSnapshotMD()
  {
    // Stays null before Cloud Control 11.2, so callers must handle a null snapshot.
    HarvesterSnapshotMD rd = null;
    if(!GCVersion.pre11_2GC()){
   // Uses the same type name on the GC and OCM sides, with a different snapshot name on each.
   rd = new HarvesterSnapshotMD(
        "oracle_exadata_grid", "orcl_tp_config",
        "oracle_exadata_grid", "oracle_exadata_grid_config");
    addExadataGrid12GCMetrics(rd);}
    return rd;
  } // end method createExadataGridSnapshotMD

  /** Adds the dbmachine association metric definition. */
  private static void addExadataGrid12GCMetrics(HarvesterSnapshotMD rd)
  {
    
    // A periodic association metric whose single OCM query links the grid target to its dbmachine.
    rd.addEMMetricMD(new HarvesterEMMetricMD(
        "MGMT_ECM_ASSOCIATIONS", HarvesterEMMetricMD.Kinds.PERIODIC, 30,
        new HarvesterOCMMetricMD[] { 
            new HarvesterOCMMetricMD(
               new QueryInfo() {
                 public String getMetricName()    { return "ECM_ASSOCIATIONS"; }
                  @Override
                  public String getQuery() {
                   
                    // The type column is always 'oracle_dbmachine'. The value is the DBMachineID
                    // of the source dbmachine that holds this target through an
                    // 'app_composite_contains' association. Several such dbmachines give several
                    // rows. :tn and :tt select the target.
                    String query="SELECT  'member_of', NULL, 'oracle_dbmachine', tp.property_value " +
                               "FROM GC_ASSOC_INSTANCES ASSOC " +
                               "JOIN MGMT_TARGETS SRC_TARGETS ON ASSOC.SOURCE_ME_GUID = SRC_TARGETS.TARGET_GUID " +
                               " JOIN MGMT_TARGETS DEST_TARGETS ON ASSOC.DEST_ME_GUID = DEST_TARGETS.TARGET_GUID " +
                               " JOIN MGMT$TARGET_PROPERTIES TP ON TP.TARGET_GUID = SRC_TARGETS.TARGET_GUID " +
                               " WHERE   SRC_TARGETS.TARGET_TYPE =  'oracle_dbmachine' " +
                               " AND DEST_TARGETS.TARGET_NAME= :tn  "  +
                               " AND DEST_TARGETS.TARGET_TYPE = :tt " +
                               " AND ASSOC.ASSOC_TYPE = 'app_composite_contains' "+
                               " AND tp.property_name = 'DBMachineID' ";
                    return query;
                  }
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
  private final static Category s_log = Category.getInstance(ExadataGridHarvester.class.getName());

}
