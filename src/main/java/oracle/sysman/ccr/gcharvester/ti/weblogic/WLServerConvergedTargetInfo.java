/*
 * Adapts converged snapshot metadata for weblogic_j2eeserver targets. The superclass list is
 * reused, and every weblogic_j2eeserver_config entry gains the association metric from
 * WLServerHarvester.getWLAssocMetric. This class answers true to both hasFakeHost and
 * hasFakeOracleHome. Target name, host and Oracle home each go to WLUtil with the
 * "weblogic_j2eeserver" type string.
 */
package oracle.sysman.ccr.gcharvester.ti.weblogic;

import java.sql.Connection;
import java.util.Iterator;
import java.util.List;

import oracle.sysman.ccr.gcharvester.HarvesterException;
import oracle.sysman.ccr.gcharvester.HarvesterSnapshotMD;
import oracle.sysman.ccr.gcharvester.targettype.convergence.ConvergedTargetTypeInfo;

public class WLServerConvergedTargetInfo extends ConvergedTargetTypeInfo
{
  public WLServerConvergedTargetInfo(String targetType)
  {
    super(targetType);
  }

  /**
   * Returns the superclass's own list, with matching entries mutated in place. An empty list or
   * one without weblogic_j2eeserver_config entries comes back unchanged.
   */
  public List getHarvesterSnapshotMDs(Connection conn) throws HarvesterException
  {

    List hsMDs = super.getHarvesterSnapshotMDs(conn);
    for (Iterator iterator = hsMDs.iterator(); iterator.hasNext();)
    {
      HarvesterSnapshotMD hsMD = (HarvesterSnapshotMD) iterator.next();
      // The match is an exact, case-sensitive comparison against weblogic_j2eeserver_config.
      if(hsMD.getHarvesterSnapshotType().equals("weblogic_j2eeserver_config"))
      {
        hsMD.addEMMetricMD(WLServerHarvester.getWLAssocMetric());
      }
    }

    return hsMDs;
  }

  public String getTargetName(String targetName, String existingTargetName, Connection conn)
        throws HarvesterException
  {
     // existingTargetName is not passed on, so the name depends only on targetName, the type and
     // the connection.
     return WLUtil.getWLServerTargetName(targetName, "weblogic_j2eeserver", conn);
  }

  public String getHostName(String targetName, String hostName, Connection conn)
         throws HarvesterException
  {
    // The caller's hostName is passed to WLUtil with the server type.
    return WLUtil.getAdminserverHost(targetName, "weblogic_j2eeserver", conn, hostName);
  }

  public boolean hasFakeHost(Connection conn)
    throws HarvesterException
  {
    return true;
  }

  /**
   * Returns true without reading the connection; getOracleHome below supplies the value used for
   * the Oracle home.
   */
  public boolean hasFakeOracleHome(Connection conn)
    throws HarvesterException
  {
    return true;
  }

  public String getOracleHome(String targetName, String oracleHome, Connection conn)
         throws HarvesterException
   {
     // oracleHome is passed through as WLUtil's last argument, and WLUtil produces the final home.
     return WLUtil.getAdminserverOH(targetName, "weblogic_j2eeserver", conn, oracleHome);
   }
}
