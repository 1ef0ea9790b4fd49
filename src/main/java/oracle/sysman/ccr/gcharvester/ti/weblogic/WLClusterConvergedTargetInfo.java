package oracle.sysman.ccr.gcharvester.ti.weblogic;

import java.sql.Connection;
import java.util.Iterator;
import java.util.List;

import oracle.sysman.ccr.gcharvester.HarvesterException;
import oracle.sysman.ccr.gcharvester.HarvesterSnapshotMD;
import oracle.sysman.ccr.gcharvester.targettype.convergence.ConvergedTargetTypeInfo;

public class WLClusterConvergedTargetInfo extends ConvergedTargetTypeInfo
{
  public WLClusterConvergedTargetInfo(String s)
  {
    super(s);
  }

  public List getHarvesterSnapshotMDs(Connection conn) throws HarvesterException
  {

    List hsMDs = super.getHarvesterSnapshotMDs(conn);
    for (Iterator iterator = hsMDs.iterator(); iterator.hasNext();)
    {
      HarvesterSnapshotMD hsMD = (HarvesterSnapshotMD) iterator.next();
      if(hsMD.getHarvesterSnapshotType().equals("weblogic_cluster_config"))
      {
        hsMD.addEMMetricMD(WLClusterHarvester.getWLClusterAssocMetric());
      }
    }

    return hsMDs;
  }

  public String getHostName(String displayName, String appHash, Connection conn)
         throws HarvesterException
  {
    return WLUtil.getAdminserverHost(displayName, "weblogic_cluster", conn, appHash);
  }

  public boolean hasFakeHost(Connection conn)
    throws HarvesterException
  {
    return true;
  }

  public String getTargetName(String displayName, String appHash, Connection conn)
         throws HarvesterException
  {
    return WLUtil.getWLServerTargetName(displayName, "weblogic_cluster", conn);
  }
}
