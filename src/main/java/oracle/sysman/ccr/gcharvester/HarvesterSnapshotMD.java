package oracle.sysman.ccr.gcharvester;

import java.util.HashMap;
import java.util.Set;

/**
 * Metadata for one harvested snapshot: the harvester and OCM target and snapshot type names, plus
 * the EM metric definitions keyed by metric name.
 */
public class HarvesterSnapshotMD
{
	public static final String HOST_EM_TARGET_TYPE = "host";
	public static final String HOST_EM_SNAPSHOT_TYPE = "host_configuration";
	// oracle home
	public static final String OH_TARGET_TYPE = "oracle_home";
	/**
	 * The constants without public are visible only inside this package, where the OVM harvesters
	 * read them.
	 */
	static final String OH_SNAPSHOT_TYPE = "oracle_home_config";
	static final String OVM_VS_EM_TARGET_TYPE = "oracle_vm_server";
	static final String OVM_VS_EM_SNAPSHOT_TYPE =  "oracle_ovm_vs_config";
	static final String OVM_HOST_EM_SNAPSHOT_TYPE =  "oracle_ovm_host_config";
	static final String OVM_VS_HOST_TARGET_TYPE="oracle_vm_server_host";
	static final String OVM_VSP_EM_TARGET_TYPE="oracle_vm_server_pool";
	static final String OVM_VSP_EM_SNAPSHOT_TYPE="oracle_ovm_vsp_config"; 
	public static final String OVM_GUEST_EM_TARGET_TYPE="oracle_vm_guest";
	static final String OVM_GUEST_EM_SNAPSHOT_TYPE="oracle_ovm_vm_config";
	public static final String WEBLOGIC_SERVER = "weblogic_j2eeserver";
	public static final String WLSERVER_SNAPSHOT_TYPE = "weblogic_j2eeserver_config";
	public static final String WEBLOGIC_DOMAIN = "weblogic_domain";
	public static final String WLDOMAIN_SNAPSHOT_TYPE = "weblogic_domain_config";
	public static final String WEBLOGIC_CLUSTER = "weblogic_cluster";
	public static final String WLCLUSTER_SNAPSHOT_TYPE = "weblogic_cluster_config";
	public static final String ORACLE_IAS_FARM = "oracle_ias_farm";
	public static final String ORACLE_IAS_FARM_SNAPSHOT_TYPE = "oracle_ias_farm_config";
	public static final String J2EE_APPLICATION = "j2ee_application";
	public static final String J2EE_APP_SNAPSHOT_TYPE = "j2ee_application_config";
	private String m_harvesterTargetType;
	private String m_harvesterSnapshotType;
	private String m_ocmTargetType;
	private String m_ocmSnapshotType;
	/**
	 * Keyed by HarvesterEMMetricMD.getName(), with one entry per name, so a later definition with
	 * the same name replaces the earlier one.
	 */
	private HashMap m_metrics = new HashMap();
	/**
	 * All four type names are required and none has a setter, so the getters never return null.
	 */
	public HarvesterSnapshotMD (String targettype,  String snapshottype, String ocmtargettype,  String ocmsnapshottype)
	{
		// make sure that none of the input parameter is null
		if (targettype == null || snapshottype == null  || ocmtargettype == null || ocmsnapshottype == null)
		{
			throw new IllegalArgumentException ("GC OCM Harvester: null parameter passed to HarvesterSnapshotMD constructor");
		}
		
		// set target type
		m_harvesterTargetType = targettype;
		// set snapshot type
		m_harvesterSnapshotType = snapshottype;
		// set Ocm target type
		m_ocmTargetType = ocmtargettype;
		// set Ocm Snapshot type 
		m_ocmSnapshotType = ocmsnapshottype;
		
	}	
	public String getOCMTargetType()
	{
		return m_ocmTargetType;
	}
	
	public String getOCMSnapshotType()
	{
		return m_ocmSnapshotType;
	}
	public String getHarvesterTargetType()
	{
		return m_harvesterTargetType;
	}
	
	public String getHarvesterSnapshotType()
	{
		return m_harvesterSnapshotType;
	}
	
	/**
	 * This method adds a HarvesterEMMetricMD for a metric in the snapshot.
	 * 
	 * @param md - HarvesterEMMetricMD instance containing the metrics definition
	 * @return true if a metric with the same name was already present and has been replaced, false otherwise
	 */
	public boolean addEMMetricMD (HarvesterEMMetricMD md)
	{
		if (md == null)
		{
			throw new IllegalArgumentException ("GC OCM Harvester: null parameter passed to HarvesterSnapshotMD.addEMMetricMD method");
		}
		
		// HashMap.put returns the previous value for the key, so a non-null result means an
		// earlier definition was dropped.
		return (null != m_metrics.put (md.getName(), md));
	}	
	
	/**
	 * This method returns the HarvesterEMMetricMD for the metric 'name'.
	 * 
	 * @param name - metric name
	 * @return the HarvesterEMMetricMD for the metric 'name' or null if the metric is not found
	 */
	public HarvesterEMMetricMD  getEMMetricMD (String name)
	{
		return (HarvesterEMMetricMD)m_metrics.get(name);
	}
	
	/**
	 * This is the map's live key view, not a copy: it reflects later additions, and removing a
	 * name from it drops that definition.
	 */
	Set getMetricNames()
	{
		return m_metrics.keySet();
	} 
	

}
