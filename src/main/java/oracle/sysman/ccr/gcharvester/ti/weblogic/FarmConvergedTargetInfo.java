package oracle.sysman.ccr.gcharvester.ti.weblogic;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import oracle.sysman.ccr.gcharvester.HarvesterException;
import oracle.sysman.ccr.gcharvester.HarvesterSnapshotMD;
import oracle.sysman.ccr.gcharvester.targettype.convergence.ConvergedTargetTypeInfo;

public class FarmConvergedTargetInfo extends ConvergedTargetTypeInfo
{
  public FarmConvergedTargetInfo(String s)
  {
    super(s);
  }

  public List getHarvesterSnapshotMDs(Connection conn) throws HarvesterException
  {
    List hsMDs = new ArrayList();
    HarvesterSnapshotMD hsMD = FarmHarvester.createFarmSnapshotMD();
    hsMDs.add(hsMD);
    return hsMDs;
  }

  public String getHostName(String displayName, String appHash, Connection conn)
         throws HarvesterException
  {
    return WLUtil.getAdminserverHost(displayName, "oracle_ias_farm", conn, appHash);
  }

  public boolean hasFakeHost(Connection conn)
    throws HarvesterException
  {
    return true;
  }

  public String getTargetName(String displayName, String appHash, Connection conn)
         throws HarvesterException
  {
    return WLUtil.getFarmTargetName(displayName, conn);
  }

}
