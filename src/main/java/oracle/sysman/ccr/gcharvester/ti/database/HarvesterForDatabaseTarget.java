/*
 * Gives the converged harvester its database-target behaviour. The reported name comes from
 * RacDatabaseUtil, which prefixes the instance name with its RAC target name when the database
 * belongs to one. When GCVersion reports 11.2 or later, one extra snapshot is appended to the
 * inherited list, carrying a single periodic metric built around a fixed query.
 */
package oracle.sysman.ccr.gcharvester.ti.database;

import java.sql.Connection;
import java.util.List;

import oracle.sysman.ccr.gcharvester.HarvesterEMMetricMD;
import oracle.sysman.ccr.gcharvester.HarvesterException;
import oracle.sysman.ccr.gcharvester.HarvesterOCMMetricMD;
import oracle.sysman.ccr.gcharvester.HarvesterSnapshotMD;
import oracle.sysman.ccr.gcharvester.QueryInfo;
import oracle.sysman.ccr.gcharvester.targettype.convergence.ConvergedTargetTypeInfo;
import oracle.sysman.ccr.gcharvester.util.GCVersion;

import org.apache.log4j.Category;

public class HarvesterForDatabaseTarget extends ConvergedTargetTypeInfo
{
  private static final Category sLog = Category.getInstance(HarvesterForDatabaseTarget.class.getName());

  public HarvesterForDatabaseTarget(String targetType)
  {
    super(targetType);
  }

  public String getTargetName(String targetName, String oldName, Connection c)
    throws HarvesterException
  {
    return RacDatabaseUtil.getDBTargetName(targetName, c);
  }

  public List getHarvesterSnapshotMDs(Connection conn) throws HarvesterException
  {
    // The inherited list is changed in place, so the caller gets the same list object with the
    // extra snapshot at its end.
    List odm11gSnapshotList = super.getHarvesterSnapshotMDs(conn);

    if (!GCVersion.pre11_2GC())
    {
      // Skipped on pre-11.2 GC, where the inherited list is returned as it is.
      odm11gSnapshotList.add(getHarvesterSnapshotSCNMetric(conn));
    }

    return odm11gSnapshotList;
  }

  public HarvesterSnapshotMD getHarvesterSnapshotSCNMetric(Connection conn)
    throws HarvesterException
  {
    HarvesterSnapshotMD snapMD = new HarvesterSnapshotMD("oracle_database", "oracle_db_adrinfo", "oracle_database", "oracle_db_adrinfo");

    snapMD.addEMMetricMD(getSCNMetric());

    return snapMD;
  }

  private HarvesterEMMetricMD getSCNMetric()
    throws HarvesterException
  {
    HarvesterEMMetricMD emMetric = new HarvesterEMMetricMD("MGMT_ECM_SCN_INFO", HarvesterEMMetricMD.Kinds.PERIODIC, 7.0F, new HarvesterOCMMetricMD[] { new HarvesterOCMMetricMD(new QueryInfo() {
      public String getMetricName() {
        return "scn_info"; } 
      // The second branch can never be true because of 1=2, so UNION yields exactly one row of
      // constants and two SYSDATE values. The :tn and :tt placeholders are still present in the
      // text.
      public String getQuery() { return "SELECT 1,2,3,4,5,6,7,SYSDATE,SYSDATE,10 FROM DUAL UNION SELECT 1,2,3,4,5,6,7,SYSDATE,SYSDATE,10 FROM MGMT_TARGETS WHERE 1=2 AND TARGET_NAME = :tn  AND TARGET_TYPE = :tt "; } 
      public int getParameterLayout() { return 2; } 
      public int getColumnCount() { return 10; } 
    })});
    return emMetric;
  }
}
