/*
 * Maps a target type name to the ConvergedTargetTypeInfo object that handles it. A static map is
 * filled when the class loads with specialised handlers for known types, and
 * getConvergedTargetTypeInfo adds entries to it on demand. Each request first checks that metadata
 * exists for the type and that the metadata is converged, and throws HarvesterException if not. On
 * a cache miss, a handler is chosen by name prefix or falls back to the generic class, and is then
 * stored, so each type keeps one handler instance that is reused across calls.
 */
package oracle.sysman.ccr.gcharvester.ti.common;

import java.util.HashMap;

import oracle.sysman.ccr.collector.targets.metadata.TargetMetadata;
import oracle.sysman.ccr.gcharvester.HarvesterException;
import oracle.sysman.ccr.gcharvester.targettype.TargetMetadataUtil;
import oracle.sysman.ccr.gcharvester.targettype.convergence.ConvergedTargetTypeInfo;
import oracle.sysman.ccr.gcharvester.ti.database.HarvesterForClusterTarget;
import oracle.sysman.ccr.gcharvester.ti.database.HarvesterForDatabaseTarget;
import oracle.sysman.ccr.gcharvester.ti.database.HarvesterForRacTarget;
import oracle.sysman.ccr.gcharvester.ti.fusionapps.HarvesterForFusionClusterApp;
import oracle.sysman.ccr.gcharvester.ti.fusionapps.HarvesterForFusionInstance;
import oracle.sysman.ccr.gcharvester.ti.fusionapps.HarvesterForFusionJ2eeApp;
import oracle.sysman.ccr.gcharvester.ti.fusionapps.HarvesterForFusionPf;
import oracle.sysman.ccr.gcharvester.ti.fusionapps.HarvesterForFusionProduct;
import oracle.sysman.ccr.gcharvester.ti.host.HarvesterForHost;
import oracle.sysman.ccr.gcharvester.ti.oh.HarvesterForOracleHome;
import oracle.sysman.ccr.gcharvester.ti.self_monitor.HarvesterForEmrepTarget;
import oracle.sysman.ccr.gcharvester.ti.self_monitor.HarvesterForOmsTarget;
import oracle.sysman.ccr.gcharvester.ti.soa.SOAHarvester;
import oracle.sysman.ccr.gcharvester.ti.test.HarvesterTestConvergedTargetType;
import oracle.sysman.ccr.gcharvester.ti.vt.HarvesterForGuestTarget;
import oracle.sysman.ccr.gcharvester.ti.vt.HarvesterForServerPoolTarget;
import oracle.sysman.ccr.gcharvester.ti.vt.HarvesterForServerTarget;
import oracle.sysman.ccr.gcharvester.ti.vt.HarvesterForZoneTarget;
import oracle.sysman.ccr.gcharvester.ti.weblogic.FarmConvergedTargetInfo;
import oracle.sysman.ccr.gcharvester.ti.weblogic.J2eeAppConvergedTargetInfo;
import oracle.sysman.ccr.gcharvester.ti.weblogic.WLClusterConvergedTargetInfo;
import oracle.sysman.ccr.gcharvester.ti.weblogic.WLDomainConvergedTargetInfo;
import oracle.sysman.ccr.gcharvester.ti.weblogic.WLServerConvergedTargetInfo;
import oracle.sysman.ccr.gcharvester.util.GCHarvesterEnv;

import org.apache.log4j.Category;

/**
 * This is the driver class for the converged targets.
 */
public class ConvergedTargetTypeManager
{
	/**
	 * Logs each failure in getConvergedTargetTypeInfo just before the HarvesterException is
	 * thrown.
	 */
	private static final Category sLog = Category.getInstance(ConvergedTargetTypeManager.class.getName());

	/**
	 * Cache from target type name to handler, shared by all callers; it only grows, because misses
	 * are added and nothing is removed.
	 */
	private static HashMap sTargetTypeInfoMap = null;

	private static final String SOA_TARGET_TYPE = "oracle_soainfra";
	
	/**
	 * Runs once at class load; each key equals the name passed to its handler's constructor, so a
	 * handler always reports the type it is stored under.
	 */
	static
	{
		sTargetTypeInfoMap = new HashMap();
		// The test handler is registered only when both environment checks are true; otherwise
		// "test_target_1" is handled like any unknown type on its first request.
		if (GCHarvesterEnv.isTestEnv() && GCHarvesterEnv.overrideTestConverged())
		{
			sTargetTypeInfoMap.put("test_target_1", new HarvesterTestConvergedTargetType("test_target_1"));
		}
		
		sTargetTypeInfoMap.put("oracle_database", new HarvesterForDatabaseTarget("oracle_database"));
		
		sTargetTypeInfoMap.put("rac_database", new HarvesterForRacTarget("rac_database"));
		sTargetTypeInfoMap.put("cluster", new HarvesterForClusterTarget("cluster"));
		
		sTargetTypeInfoMap.put("host", new HarvesterForHost("host"));
		sTargetTypeInfoMap.put("oracle_home", new HarvesterForOracleHome("oracle_home"));
		
		sTargetTypeInfoMap.put(SOA_TARGET_TYPE, new SOAHarvester(SOA_TARGET_TYPE));
		
		//
		// EM system area
		//
		sTargetTypeInfoMap.put("oracle_emrep", new HarvesterForEmrepTarget("oracle_emrep"));
		sTargetTypeInfoMap.put("oracle_oms", new HarvesterForOmsTarget("oracle_oms"));
		
		//
        // VT related targets
		//
		sTargetTypeInfoMap.put("oracle_vm_server", new HarvesterForServerTarget("oracle_vm_server"));
		sTargetTypeInfoMap.put("oracle_vm_server_pool", new HarvesterForServerPoolTarget("oracle_vm_server_pool"));
		sTargetTypeInfoMap.put("oracle_vm_zone", new HarvesterForZoneTarget("oracle_vm_zone"));
		sTargetTypeInfoMap.put("oracle_vm_guest", new HarvesterForGuestTarget("oracle_vm_guest"));

		//
		// Fusion Apps
		//
		sTargetTypeInfoMap.put("fusion_apps_instance", new HarvesterForFusionInstance("fusion_apps_instance")); 
		sTargetTypeInfoMap.put("fusion_apps_cluster_app", new HarvesterForFusionClusterApp("fusion_apps_cluster_app"));
		sTargetTypeInfoMap.put("fusion_apps_j2ee_app", new HarvesterForFusionJ2eeApp("fusion_apps_j2ee_app"));

		//
		// Weblogic (aka J2EE) related targets
		//
		sTargetTypeInfoMap.put("weblogic_j2eeserver", new WLServerConvergedTargetInfo("weblogic_j2eeserver"));
		sTargetTypeInfoMap.put("weblogic_domain", new WLDomainConvergedTargetInfo("weblogic_domain"));
		sTargetTypeInfoMap.put("weblogic_cluster", new WLClusterConvergedTargetInfo("weblogic_cluster"));
		sTargetTypeInfoMap.put("oracle_ias_farm", new FarmConvergedTargetInfo("oracle_ias_farm"));
		
		sTargetTypeInfoMap.put("j2ee_application", new J2eeAppConvergedTargetInfo("j2ee_application"));
	}
	
	/**
	 * Returns a new handler when the name starts with one of the two fusion prefixes, for example
	 * "fusion_apps_product_x" gets a HarvesterForFusionProduct, and returns null when neither
	 * prefix matches, which tells the caller to use the generic class.
	 */
	private static ConvergedTargetTypeInfo basedOnStartWith(String aTargetType)
	{	
		//
		// Fusion pf and product target types are matched by their name prefix
		//
		if (aTargetType.startsWith("fusion_apps_pf"))
		{
			return new HarvesterForFusionPf(aTargetType);
		}
		else if (aTargetType.startsWith("fusion_apps_product"))
		{
			return new HarvesterForFusionProduct(aTargetType);
		}
		
		return null;
	}
	
	/**
	 * Example: a converged "oracle_database" returns the handler preregistered at load, while a
	 * converged type with no entry and no matching prefix gets a new ConvergedTargetTypeInfo that
	 * is cached for later calls.
	 */
	public static ConvergedTargetTypeInfo getConvergedTargetTypeInfo(String targetType) throws HarvesterException
	{
		TargetMetadata targetMetadata = TargetMetadataUtil.getTargetMetadata(targetType);

		// Missing metadata is an error rather than a null return, so callers never receive null
		// from this method.
		if (targetMetadata == null)
		{
			String msg = "Unable to get metadata for target type " + targetType;
			sLog.error(msg);
			throw new HarvesterException(msg); 
		}
		
		//
		// Get the metadata and check to see it is converged.  If it is not then
		// we don't want one of these objects.
		//
		boolean isConverged = targetMetadata.isMetadataConverged();
		// The converged check runs before the cache lookup, so a type with a preregistered handler
		// is still rejected while its metadata is unconverged.
		if (isConverged == false)
		{
			String msg = "Trying to ConvergedTargetTypeInfo object for unconverged target type " + targetType;
			sLog.error(msg);
			throw new HarvesterException(msg);
		}
		
		// Now, check the cache
		ConvergedTargetTypeInfo ret = (ConvergedTargetTypeInfo)sTargetTypeInfoMap.get(targetType);
		
		// The lookup runs on every call, but the fallback chain below runs at most once per type,
		// because its result is stored.
		if (ret == null)
		{
			// if not in the cache we need to see if it starts with one of these
			ret = basedOnStartWith(targetType);
			
			if (ret == null)
				ret = new ConvergedTargetTypeInfo(targetType);
			
			// Prefix-matched types are cached under their full name, so later calls for the same
			// name skip basedOnStartWith.
			sTargetTypeInfoMap.put(targetType, ret);
		}

		return ret;
	}
}
