package oracle.sysman.ccr.gcharvester;

import org.apache.log4j.Category;

/**
 * This class defines the MDs for the Configuration Items  
 * of Oracle VM server hosts.
 * 
 *	
 */
public class OVMServerHostHarvester
{
	/**
	 * Unlike the same-named constant in OVMServerHarvester, the target type here is
	 * oracle_vm_server_host, and every metric below passes it.
	 */
	static final String OVM_VS_OCM_TARGET_TYPE="oracle_vm_server_host";
	static final String OVM_VS_OCM_SNAPSHOT_TYPE="oracle_ovm_vs_config";
	static final String OVM_HOST_OCM_SNAPSHOT_TYPE =  "oracle_ovm_host_config";

	private static final Category s_log = Category.getInstance(OVMServerHarvester.class.getName());

	/**
	 * At snapshot level the OCM types are host and ll_host_config, while each metric below passes
	 * oracle_vm_server_host and oracle_ovm_host_config.
	 */
	public static HarvesterSnapshotMD createOVMVSHostSnapshotMD ()
	{
		HarvesterSnapshotMD snapshotMD = new HarvesterSnapshotMD(
			HarvesterSnapshotMD.OVM_VS_HOST_TARGET_TYPE, 
			HarvesterSnapshotMD.OVM_VS_EM_SNAPSHOT_TYPE,
			HarvesterSnapshotMD.HOST_EM_TARGET_TYPE, 
			"ll_host_config"
		);

		addVirtualServerHostMetrics(snapshotMD);
		return snapshotMD;
	}

	/**
	 * Only the five OS and filesystem metrics of the server snapshot, with the same EM names and
	 * columns. They differ only in the OCM target type.
	 */
	private static void addVirtualServerHostMetrics ( HarvesterSnapshotMD snapshotMD)
	{

		snapshotMD.addEMMetricMD  
		(
			new HarvesterEMMetricMD  
			(
				"MGMT_OVM_VS_OS_PROPS", 
				HarvesterEMMetricMD.Kinds.ECM_HISTORICAL, 
				0.0f,

				new HarvesterOCMMetricMD []
				{
					new HarvesterOCMMetricMD 
					(
						"OVMOsProperties", 
						new String []{null, "MGMT_OVM_OS_PROPERTIES"},                // OCM table names -> rowid, OCMTABLENAME 
						new String []{"TYPE"    ,"NAME", "VALUE"}, // OCM column names
						OVM_VS_OCM_TARGET_TYPE,  // OCM target type
						OVM_HOST_OCM_SNAPSHOT_TYPE // OCM Snapshot type
					),
				}
			)
		);

		snapshotMD.addEMMetricMD  
		(
			new HarvesterEMMetricMD  
			(
				"MGMT_OVM_VS_OS_SUMMARY", 
				HarvesterEMMetricMD.Kinds.ECM_HISTORICAL, 
				0.0f,

				new HarvesterOCMMetricMD []
				{
					new HarvesterOCMMetricMD 
					(
						"OVMOsSummary", 
						new String []{null, "MGMT_OVM_OS_SUMMARY"},                // OCM table names -> rowid, OCMTABLENAME 
						new String []{"NAME"    ,"VENDOR_NAME", "BASE_VERSION", "UPDATE_LEVEL", "DISTRIBUTOR_VERSION", "MAX_SWAP_SPACE_IN_MB", "ADDRESS_LENGTH_IN_BITS", null, null, null, null, null}, // OCM column names
						OVM_VS_OCM_TARGET_TYPE,  // OCM target type
						OVM_HOST_OCM_SNAPSHOT_TYPE // OCM Snapshot type
					),
				}
			)
		);

		// Eight positions around a leading and a trailing null. The date expression refers to
		// alias t1, as in the server definitions.
		snapshotMD.addEMMetricMD  
		(
			new HarvesterEMMetricMD  
			(
				"MGMT_OVM_VS_OS_REGISTERED_SW", 
				HarvesterEMMetricMD.Kinds.ECM_HISTORICAL, 
				0.0f,

				new HarvesterOCMMetricMD []
				{
					new HarvesterOCMMetricMD 
					(
						"OVMOsRegdSW", 
						new String []{null, "MGMT_OVM_OS_REGISTERED_SW"},                // OCM table names -> rowid, OCMTABLENAME 
						new String []{null, "NAME","VENDOR_NAME","VERSION","(TO_CHAR(t1.INSTALLATION_DATE, 'YYYY-MM-DD HH24:MI:SS'))", "LOCATION", "DESCRIPTION", null}, // OCM column names
						OVM_VS_OCM_TARGET_TYPE,  // OCM target type
						OVM_HOST_OCM_SNAPSHOT_TYPE // OCM Snapshot type
					)
				}
			)
		);

		snapshotMD.addEMMetricMD  
		(
			new HarvesterEMMetricMD  
			(
				"MGMT_OVM_VS_OS_COMPONENTS", 
				HarvesterEMMetricMD.Kinds.ECM_HISTORICAL, 
				0.0f,

				new HarvesterOCMMetricMD []
				{
					new HarvesterOCMMetricMD 
					(
						"OVMOsComponents", 
						new String []{null, "MGMT_OVM_OS_COMPONENTS"},                // OCM table names -> rowid, OCMTABLENAME 
						new String []{"NAME","TYPE", "VERSION", "(TO_CHAR(t1.INSTALLATION_DATE, 'YYYY-MM-DD HH24:MI:SS'))", "DESCRIPTION"}, // OCM column names
						OVM_VS_OCM_TARGET_TYPE,  // OCM target type
						OVM_HOST_OCM_SNAPSHOT_TYPE // OCM Snapshot type
					),
				}
			)
		);

		// Seven positions, the last three null, matching the server snapshot's list for this
		// table.
		snapshotMD.addEMMetricMD  
		(
			new HarvesterEMMetricMD  
			(
				"MGMT_OVM_VS_FS_MOUNT_DETAILS", 
				HarvesterEMMetricMD.Kinds.ECM_HISTORICAL, 
				0.0f,

				new HarvesterOCMMetricMD []
				{
					new HarvesterOCMMetricMD 
					(
						"OVMFSMountDetails", 
						new String []{null, "MGMT_OVM_FS_MOUNT_DETAILS"},                // OCM table names -> rowid, OCMTABLENAME 
						new String []{"RESOURCE_NAME"    ,"MOUNT_LOCATION", "TYPE", "MOUNT_OPTIONS", null, null, null}, // OCM column names
						OVM_VS_OCM_TARGET_TYPE,  // OCM target type
						OVM_HOST_OCM_SNAPSHOT_TYPE // OCM Snapshot type
					),
				}
			)
		);
	}
}
