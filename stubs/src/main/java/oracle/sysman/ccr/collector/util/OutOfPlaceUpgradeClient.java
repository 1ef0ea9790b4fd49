/*
 * Stand-in for OutOfPlaceUpgradeClient of Oracle Configuration Manager's collector library
 * (emCCR.jar): the target property that names a target's host before an out-of-place upgrade.
 */
package oracle.sysman.ccr.collector.util;

public class OutOfPlaceUpgradeClient
{
    public static final String OLD_HOST_ATTR = "OLD_HOST_NAME";
}
