/*
 * Reads the properties that already exist for a target, choosing the source by target type. The
 * repository type reads through EMSystemUtil, and the single-instance and RAC database types read
 * through RacDatabaseUtil, keyed by target name.
 */
package oracle.sysman.ccr.gcharvester.ti.common;

import java.sql.Connection;
import java.util.Map;

import oracle.sysman.ccr.collector.util.OutOfPlaceUpgradeClient;
import oracle.sysman.ccr.gcharvester.HarvesterException;
import oracle.sysman.ccr.gcharvester.ti.database.RacDatabaseUtil;
import oracle.sysman.ccr.gcharvester.ti.self_monitor.EMSystemUtil;

public class HarvesterTargetProperies
{
	/**
	 * Property keys that carry a target's earlier name, host, home and unique id.
	 */
	public static final String OLD_NAME_PROP = "OLD_NAME";
	public static final String OLD_HOST_PROP = OutOfPlaceUpgradeClient.OLD_HOST_ATTR;
	public static final String OLD_OH_PROP = "OLD_ORACLE_CONFIG_HOME";
	public static final String OLD_OCM_PROP = "OLD_ORACLE_CONFIG_HOME";
	public static final String OLD_UNIQUE_ID_PROP = "OLD_UNIQUE_ID";

	public static Map getTargetProperties(String aTargetName, String aTargetType, 
			                              String aTargetHome, String aTargetHost, String aUniqueId, Connection conn) throws HarvesterException
	{
		// Stays null for every other target type, so callers get null rather than an empty map.
		Map existingProps = null;
	
		// aTargetType must not be null, because equals is called on it.
		if (aTargetType.equals("oracle_emrep"))
			existingProps = EMSystemUtil.targetProperties(conn);
		else if (aTargetType.equals("oracle_database"))
			existingProps = RacDatabaseUtil.databaseTargetProperties(aTargetName, conn);
		else if (aTargetType.equals("rac_database"))
			existingProps = RacDatabaseUtil.racTargetProperties(aTargetName, conn);
		
		return existingProps;
	}
}
