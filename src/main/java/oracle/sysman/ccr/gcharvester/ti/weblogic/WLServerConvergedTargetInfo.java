package oracle.sysman.ccr.gcharvester.ti.weblogic;

import java.sql.Connection;
import java.util.Iterator;
import java.util.List;

import oracle.sysman.ccr.gcharvester.HarvesterException;
import oracle.sysman.ccr.gcharvester.HarvesterSnapshotMD;
import oracle.sysman.ccr.gcharvester.targettype.convergence.ConvergedTargetTypeInfo;

public class WLServerConvergedTargetInfo extends ConvergedTargetTypeInfo
{
  public WLServerConvergedTargetInfo(String s)
  {
    super(s);
  }

  public List getHarvesterSnapshotMDs(Connection conn) throws HarvesterException
  {

    List hsMDs = super.getHarvesterSnapshotMDs(conn);
    for (Iterator iterator = hsMDs.iterator(); iterator.hasNext();)
    {
      HarvesterSnapshotMD hsMD = (HarvesterSnapshotMD) iterator.next();
      if(hsMD.getHarvesterSnapshotType().equals("weblogic_j2eeserver_config"))
      {
        hsMD.addEMMetricMD(WLServerHarvester.getWLAssocMetric());
      }
    }

    return hsMDs;
  }

  public String getTargetName(String displayName, String appHash, Connection conn)
        throws HarvesterException
  {
     return WLUtil.getWLServerTargetName(displayName, "weblogic_j2eeserver", conn);
  }

  public String getHostName(String displayName, String appHash, Connection conn)
         throws HarvesterException
  {
    return WLUtil.getAdminserverHost(displayName, "weblogic_j2eeserver", conn, appHash);
  }

  public boolean hasFakeHost(Connection conn)
    throws HarvesterException
  {
    return true;
  }

  public boolean hasFakeOracleHome(Connection conn)
    throws HarvesterException
  {
    return true;
  }

  public String getOracleHome(String displayName, String appHash, Connection conn)
         throws HarvesterException
   {
     return WLUtil.getAdminserverOH(displayName, "weblogic_j2eeserver", conn, appHash);
   }
}
