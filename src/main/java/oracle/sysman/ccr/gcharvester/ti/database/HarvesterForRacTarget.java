/*
 * Gives RAC database targets their name and snapshot metadata. The name is rebuilt from the RAC
 * target's own properties by RacDatabaseUtil. Each inherited snapshot of type oracle_racconfig
 * receives the shared association metric. On 11.2 or later GC, a further snapshot is appended
 * whose association query is written to return no rows.
 */
package oracle.sysman.ccr.gcharvester.ti.database;

import java.sql.Connection;
import java.util.Iterator;
import java.util.List;

import oracle.sysman.ccr.gcharvester.HarvesterEMMetricMD;
import oracle.sysman.ccr.gcharvester.HarvesterException;
import oracle.sysman.ccr.gcharvester.HarvesterOCMMetricMD;
import oracle.sysman.ccr.gcharvester.HarvesterSnapshotMD;
import oracle.sysman.ccr.gcharvester.QueryInfo;
import oracle.sysman.ccr.gcharvester.targettype.convergence.ConvergedTargetTypeInfo;
import oracle.sysman.ccr.gcharvester.util.GCVersion;

public class HarvesterForRacTarget extends ConvergedTargetTypeInfo
{
  public HarvesterForRacTarget(String targetType)
  {
    super(targetType);
  }

  public String getTargetName(String targetName, String oldName, Connection c)
    throws HarvesterException
  {
    return RacDatabaseUtil.getRacTargetName(targetName, c);
  }

  public List getHarvesterSnapshotMDs(Connection conn) throws HarvesterException
  {
    List snapshot2MDs = super.getHarvesterSnapshotMDs(conn);

    // Every matching snapshot is updated, not just the first. A list with no oracle_racconfig
    // entry gets no association metric.
    for (Iterator itr = snapshot2MDs.iterator(); itr.hasNext(); )
    {
      HarvesterSnapshotMD hrvsts = (HarvesterSnapshotMD)itr.next();

      if (!hrvsts.getHarvesterSnapshotType().equals("oracle_racconfig")) {
        continue;
      }
      hrvsts.addEMMetricMD(RacDatabaseUtil.getAssocMetric());
    }

    if (!GCVersion.pre11_2GC())
    {
      // Runs after the loop, so the appended snapshot does not also receive the shared association
      // metric.
      snapshot2MDs.add(getHarvesterSnapshotDBSysMDs(conn));
    }

    return snapshot2MDs;
  }

  public HarvesterSnapshotMD getHarvesterSnapshotDBSysMDs(Connection conn) throws HarvesterException
  {
    HarvesterSnapshotMD snapshotMD = new HarvesterSnapshotMD("rac_database", "orcl_tp_config", "oracle_exadata_dbsys", "oracle_exadata_dbsys_config");

    HarvesterEMMetricMD assoMD = new HarvesterEMMetricMD("MGMT_ECM_ASSOCIATIONS", HarvesterEMMetricMD.Kinds.PERIODIC, 30.0F, new HarvesterOCMMetricMD[] { new HarvesterOCMMetricMD(new QueryInfo() {
      public String getMetricName() {
        return "ECM_ASSOCIATIONS"; } 
      // The 1=2 term means no rows come back. The snapshot therefore carries four-column
      // association metadata but never any association data.
      public String getQuery() { String sqlQuery = "select 'depends_on',null,null, t.target_name from  MGMT_TARGETS t where 1=2 and t.target_name= :tn and t.target_type = :tt";

        return sqlQuery; } 
      public int getParameterLayout() {
        return 2; } 
      public int getColumnCount() { return 4; }
    }
    ) });
    snapshotMD.addEMMetricMD(assoMD);

    return snapshotMD;
  }
}
