/*
 * Supplies the farm type's converged-harvest metadata. It returns one snapshot description built
 * by FarmHarvester, and it passes host and target-name lookups to WLUtil under the fixed type
 * "oracle_ias_farm". It builds its own list and does not start from the superclass list, unlike
 * the other converged types here.
 */
package oracle.sysman.ccr.gcharvester.ti.weblogic;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import oracle.sysman.ccr.gcharvester.HarvesterException;
import oracle.sysman.ccr.gcharvester.HarvesterSnapshotMD;
import oracle.sysman.ccr.gcharvester.targettype.convergence.ConvergedTargetTypeInfo;

public class FarmConvergedTargetInfo extends ConvergedTargetTypeInfo
{
  public FarmConvergedTargetInfo(String targetType)
  {
    super(targetType);
  }

  /**
   * Builds a new one-element list on each call and never reads the connection, so the result is
   * the same whatever the database state.
   */
  public List getHarvesterSnapshotMDs(Connection conn) throws HarvesterException
  {
    List hsMDs = new ArrayList();
    HarvesterSnapshotMD hsMD = FarmHarvester.createFarmSnapshotMD();
    hsMDs.add(hsMD);
    return hsMDs;
  }

  /**
   * The caller's hostName is passed to WLUtil with the farm type string, so WLUtil decides the
   * final host.
   */
  public String getHostName(String targetName, String hostName, Connection conn)
         throws HarvesterException
  {
    return WLUtil.getAdminserverHost(targetName, "oracle_ias_farm", conn, hostName);
  }

  public boolean hasFakeHost(Connection conn)
    throws HarvesterException
  {
    return true;
  }

  /**
   * existingTargetName is not passed on; the farm name comes only from targetName and the
   * connection.
   */
  public String getTargetName(String targetName, String existingTargetName, Connection conn)
         throws HarvesterException
  {
    return WLUtil.getFarmTargetName(targetName, conn);
  }

}
