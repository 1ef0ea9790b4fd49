/*
 * Reads the id and name of a cell target from its current configuration snapshot, querying the
 * table that fits the version range GCVersion reports. A missing or empty id is signalled with
 * IgnoreTargetException rather than returned.
 */
package oracle.sysman.ccr.gcharvester.ti.exadata;

import java.sql.Connection;
import java.util.ArrayList;

import oracle.jdbc.OracleConnection;
import oracle.sysman.ccr.gcharvester.HarvesterException;
import oracle.sysman.ccr.gcharvester.IgnoreTargetException;
import oracle.sysman.ccr.gcharvester.util.GCVersion;
import oracle.sysman.ccr.gcharvester.util.HarvesterUtil;
import oracle.sysman.eml.ecm.track.TrackUtilities;

import org.apache.log4j.Category;

public class ExadataUtil
{
  private final static Category s_log =
    Category.getInstance(ExadataUtil.class.getName());


  public static final String cellOracleHome = "/opt/oracle/cell";

  /**
   * Returns {uniqueId, name}. Query failures are logged and rethrown as HarvesterException, and an
   * absent or empty id raises IgnoreTargetException.
   */
  public static String[] getCellConfig(
      String targetName, 
      String targetType, 
      String snapshotType,
      Connection conn) throws HarvesterException
   {
      String uniqueId = "";
      String sql = "";
      String name = "";

      // Same version split as ExadataHarvester.createExadataSnapshotMD: the 11.1 range reads
      // MGMT_EMX_CELL_C_CONFIG and later versions read EM_EXADATA_CELL, with rownum < 2 keeping at
      // most one row.
      if (!GCVersion.pre11_1GC() && GCVersion.pre11_2GC())
      {
          sql = 
            "SELECT data.id, data.name "
          + "FROM MGMT_ECM_GEN_SNAPSHOT s, MGMT_EMX_CELL_C_CONFIG data "
          + "WHERE s.target_name = :tn AND s.target_type = :tt AND s.snapshot_type = :st "
          + "AND s.is_current='Y' AND data.ecm_snapshot_id = s.snapshot_guid AND rownum < 2 ";
      }

      if (!GCVersion.pre11_2GC())
      {
            sql = 
                "SELECT data.id, data.name "
              + "FROM MGMT_ECM_GEN_SNAPSHOT s, EM_EXADATA_CELL data "
              + "WHERE s.target_name = :tn AND s.target_type = :tt AND s.snapshot_type = :st "
              + "AND s.is_current='Y' AND data.ecm_snapshot_id = s.snapshot_guid AND rownum < 2 ";

      }

     ArrayList params = new ArrayList(1);
     // A single parameter row whose three values follow the bind order :tn, :tt, :st used by both
     // queries.
     params.add(new Object[]{targetName, targetType, snapshotType});
     Object[] extraParams = null;
     int[] extraParamsType = {1, 1};
     int[] extraParamsByteSize = {1024, 1024};
     String queryName = "";


    ArrayList resultsAL = null;
    try
    {
      queryName = sql;
	  int[] retInfo = {
	      1,   // column 1
	      1,   // column 2
	      1,   // column 3
	      };
      resultsAL = TrackUtilities.executePreparedStatement((OracleConnection) conn,
		  queryName, retInfo, params, extraParamsType,
          extraParamsByteSize, false);
    }
    catch(Throwable t)
    {
      String errorMessage = "Getting uniqueId/name for targetName/targetType/snapshotType : "
        + targetName + "/" + targetType + "/" + snapshotType;
     // Any Throwable, errors included, is logged with the target name, type and snapshot type,
     // then rethrown wrapped in HarvesterException.
     HarvesterUtil.logErrorMessage(s_log, t, errorMessage);
     throw new HarvesterException(errorMessage, t);
    }

    // Only the first row is read. A null list leaves uniqueId at its empty initial value, which
    // the check below turns into IgnoreTargetException.
    if(null != resultsAL)
    {
	  Object[] rowObjects = (Object[]) resultsAL.get(0);
	  uniqueId = (String) rowObjects[0];
      name = (String) rowObjects[1];
    }

    if (null == uniqueId || "".equals(uniqueId))
    {
          throw new IgnoreTargetException( 
         "Exadata uniqueId is null for targetName/targetType/snapshotType : "
        + targetName + "/" + targetType + "/" + snapshotType);
    }
    
    return new String [] {uniqueId, name};

  }
}
