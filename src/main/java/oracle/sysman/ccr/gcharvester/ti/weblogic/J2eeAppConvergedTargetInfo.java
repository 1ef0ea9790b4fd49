package oracle.sysman.ccr.gcharvester.ti.weblogic;

import java.sql.Connection;
import java.util.Iterator;
import java.util.List;

import oracle.sysman.ccr.gcharvester.HarvesterException;
import oracle.sysman.ccr.gcharvester.HarvesterSnapshotMD;
import oracle.sysman.ccr.gcharvester.targettype.convergence.ConvergedTargetTypeInfo;

public class J2eeAppConvergedTargetInfo extends ConvergedTargetTypeInfo
{
  public J2eeAppConvergedTargetInfo(String s)
  {
    super(s);
  }

  public List getHarvesterSnapshotMDs(Connection conn) throws HarvesterException
  {
    List hsMDs = super.getHarvesterSnapshotMDs(conn);
    for (Iterator iterator = hsMDs.iterator(); iterator.hasNext();)
    {
      HarvesterSnapshotMD hsMD = (HarvesterSnapshotMD) iterator.next();
      if(hsMD.getHarvesterSnapshotType().equals("j2ee_application_config"))
      {
        hsMD.addEMMetricMD(J2eeApplicationHarvester.getJ2eeAppAssocMetric());
      }
    }
    return hsMDs;
  }

  public String getHostName(String displayName, String appHash, Connection conn)
         throws HarvesterException
  {
    return WLUtil.getAdminserverHost(displayName, "j2ee_application", conn, appHash);
  }

  public boolean hasFakeHost(Connection conn)
    throws HarvesterException
  {
    return true;
  }

  public String getTargetName(String displayName, String appHash, Connection conn)
         throws HarvesterException
  {
    return WLUtil.getWLServerTargetName(displayName, "j2ee_application", conn);
  }
}
