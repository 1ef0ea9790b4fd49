/*
 * Stand-in for GCContext of Oracle Configuration Manager's collector library (emCCR.jar):
 * for whom a harvested collection is made and sent (the registration's home, host,
 * organization and client key), as the harvester (GC, Ops Center, ...) hands it in.
 */
package oracle.sysman.ccr.collector.gcontext;

import java.util.Map;

public interface GCContext
{
    String getOracleHome();

    String getOracleConfigHome();

    String getHostName();

    String getOrgId();

    String getClientKey();

    boolean isProxy();

    boolean isForceUpload();

    String getHarvesterSource();

    long getRegistrationId();

    boolean isOutOfPlaceUpgrade();

    Map outOfPlaceUpgradeProps();
}
