/*
 * Adapts converged snapshot metadata for weblogic_domain targets. It starts from the superclass
 * list and appends the domain association metric to entries typed weblogic_domain_config. Host and
 * target-name resolution goes to WLUtil under the fixed "weblogic_domain" type. hasFakeHost
 * answers true without using the connection.
 */
package oracle.sysman.ccr.gcharvester.ti.weblogic;

import java.sql.Connection;
import java.util.Iterator;
import java.util.List;

import oracle.sysman.ccr.gcharvester.HarvesterException;
import oracle.sysman.ccr.gcharvester.HarvesterSnapshotMD;
import oracle.sysman.ccr.gcharvester.targettype.convergence.ConvergedTargetTypeInfo;

public class WLDomainConvergedTargetInfo extends ConvergedTargetTypeInfo
{
  public WLDomainConvergedTargetInfo(String targetType)
  {
    super(targetType);
  }

  /**
   * The superclass list is returned itself, with matching entries modified in place. If the
   * superclass returns no weblogic_domain_config entry, nothing is added.
   */
  public List getHarvesterSnapshotMDs(Connection conn) throws HarvesterException
  {

    List hsMDs = super.getHarvesterSnapshotMDs(conn);
    for (Iterator iterator = hsMDs.iterator(); iterator.hasNext();)
    {
      HarvesterSnapshotMD hsMD = (HarvesterSnapshotMD) iterator.next();
      // Each matching entry gets its own new metric from WLDomainHarvester.
      if(hsMD.getHarvesterSnapshotType().equals("weblogic_domain_config"))
      {
        hsMD.addEMMetricMD(WLDomainHarvester.getWLDomainAssocMetric());
      }
    }

    return hsMDs;
  }

  public String getHostName(String targetName, String hostName, Connection conn)
         throws HarvesterException
  {
    // hostName is handed to WLUtil with the domain type.
    return WLUtil.getAdminserverHost(targetName, "weblogic_domain", conn, hostName);
  }

  public boolean hasFakeHost(Connection conn)
    throws HarvesterException
  {
    return true;
  }

  public String getTargetName(String targetName, String existingTargetName, Connection conn)
         throws HarvesterException
  {
    // existingTargetName is not passed on to WLUtil.
    return WLUtil.getWLServerTargetName(targetName, "weblogic_domain", conn);
  }
}
