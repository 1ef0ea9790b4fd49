package oracle.sysman.ccr.gcharvester;

import org.apache.log4j.Category;

/**
 * This class defines the MDs for the Configuration Items  
 * of Oracle VM servers.
 * 
 *	
 */
public class OVMServerHarvester
{
	/**
	 * Same values as HarvesterSnapshotMD.OVM_VS_EM_TARGET_TYPE and OVM_VS_EM_SNAPSHOT_TYPE.
	 * OVMServerHostHarvester declares constants with these names but a different target type
	 * value.
	 */
	static final String OVM_VS_OCM_TARGET_TYPE="oracle_vm_server";
	static final String OVM_VS_OCM_SNAPSHOT_TYPE="oracle_ovm_vs_config";
	static final String OVM_HOST_OCM_SNAPSHOT_TYPE =  "oracle_ovm_host_config";

	private static final Category s_log = Category.getInstance(OVMServerHarvester.class.getName());

	/**
	 * Builds a new snapshot definition on each call, so callers never share a metric map.
	 */
	public static HarvesterSnapshotMD createOVMVSSnapshotMD ()
	{
		HarvesterSnapshotMD snapshotMD = new HarvesterSnapshotMD
		(
			HarvesterSnapshotMD.OVM_VS_EM_TARGET_TYPE, 
			HarvesterSnapshotMD.OVM_VS_EM_SNAPSHOT_TYPE, 
			OVM_VS_OCM_TARGET_TYPE, 
			OVM_VS_OCM_SNAPSHOT_TYPE
		);

		addVirtualServerMetrics(snapshotMD);
		return snapshotMD;
	}

	/**
	 * The server and virtual network metrics go to the vs snapshot type. Every metric from the
	 * hardware master on goes to OVM_HOST_OCM_SNAPSHOT_TYPE.
	 */
	private static void addVirtualServerMetrics ( HarvesterSnapshotMD snapshotMD)
	{

		// OVM Virtual Server

		snapshotMD.addEMMetricMD  
		(
			new HarvesterEMMetricMD  
			(
				"MGMT_OVM_VS_SERVERS", 
				HarvesterEMMetricMD.Kinds.ECM_HISTORICAL, 
				0.0f,

				new HarvesterOCMMetricMD []
				{
					new HarvesterOCMMetricMD 
					(
						"OVMVirtualServer", 
						new String []{null, "MGMT_OVM_VIRTUAL_SERVERS"},                // OCM table names -> rowid, OCMTABLENAME 
						new String []{"PLATFORM_VERSION", "VT_ENABLED"}, // OCM column names
						OVM_VS_OCM_TARGET_TYPE,                           // OCM target type
						OVM_VS_OCM_SNAPSHOT_TYPE
					),

					new HarvesterOCMMetricMD 
					(
						"OVMVsAssoc"
					)

				}
			)
		);

		snapshotMD.addEMMetricMD  
		(
			new HarvesterEMMetricMD  
			(
				"MGMT_OVM_VS_VIR_NETWORKS", 
				HarvesterEMMetricMD.Kinds.ECM_HISTORICAL, 
				0.0f,

				new HarvesterOCMMetricMD []
				{

					new HarvesterOCMMetricMD 
					(
						"OVMVirtualNetwork", 
						new String []{null, "MGMT_OVM_VIRTUAL_NETWORKS"},                // OCM table names -> rowid, OCMTABLENAME 
						new String []{"VN_ID"    ,"VIRTUAL_NETWORK_TYPE", "LABEL"}, // OCM column names
						OVM_VS_OCM_TARGET_TYPE,                           // OCM target type
						OVM_VS_OCM_SNAPSHOT_TYPE

					),

				}
			)
		);

		// OCM table name. The EM metric name below adds _VS_ and is the key the snapshot stores
		// this definition under.
		String hardwareMasterName = "MGMT_OVM_HARDWARE_MASTER";
		 String vsHardwareMasterName = "MGMT_OVM_VS_HARDWARE_MASTER";
		snapshotMD.addEMMetricMD  
		(
			new HarvesterEMMetricMD  
			(
				vsHardwareMasterName, 
				HarvesterEMMetricMD.Kinds.ECM_HISTORICAL, 
				0.0f,
				new HarvesterOCMMetricMD []
				{
					new HarvesterOCMMetricMD 
					(
						"OVMHardwareMaster", 
						new String []{null, hardwareMasterName},                // OCM table names -> rowid, OCMTABLENAME 
						new String []
						{
							"VENDOR_NAME",
							"SYSTEM_CONFIG",
							"MACHINE_ARCHITECTURE",
							"CLOCK_FREQ_IN_MHZ",
							"MEMORY_SIZE_IN_MB",
							"LOCAL_DISK_SPACE_IN_GB",
							"CPU_COUNT",
							"CPU_BOARD_COUNT",
							"IOCARD_COUNT",
							"FAN_COUNT",
							"POWER_SUPPLY_COUNT",
							"DOM0_MEMORY_SIZE_IN_MB"
						}, // OCM column names
						OVM_VS_OCM_TARGET_TYPE,  // OCM target type
						OVM_HOST_OCM_SNAPSHOT_TYPE // OCM Snapshot type
					),
				}
			)
		);


		// Maps the same table as the guest virtual adapter metric, with all eleven positions
		// filled.
		snapshotMD.addEMMetricMD  
		(
			new HarvesterEMMetricMD  
			(
				"MGMT_OVM_VS_PHY_NICS", 
				HarvesterEMMetricMD.Kinds.ECM_HISTORICAL, 
				0.0f,

				new HarvesterOCMMetricMD []
				{
					new HarvesterOCMMetricMD 
					(
						"OVMPhysicalNetworkAdaptor", 
						new String []{null, "MGMT_OVM_NETWORK_ADAPTERS"},                // OCM table names -> rowid, OCMTABLENAME 
						new String []
						{
							"MAC_ADDRESS",
							"INTERFACE_NAME",
							"MAX_TRANSFER_UNIT",
							"MASK",
							"IS_PHYSICAL",
							"VN_ID",
							"VC_ID",
							"FLAGS",
							"INET_ADDRESS",
							"BROADCAST_ADDRESS",
							"HOSTNAME_ALIASES"
						}, // OCM column names
						OVM_VS_OCM_TARGET_TYPE,  // OCM target type
						OVM_HOST_OCM_SNAPSHOT_TYPE // OCM Snapshot type
					),
				}
			)
		);


		// The guest snapshot uses this EM metric name for virtual processors. Here it maps to
		// MGMT_OVM_CPU_DETAILS instead, and the separate snapshot objects keep the two apart.
		snapshotMD.addEMMetricMD  
		(
			new HarvesterEMMetricMD  
			(
				"MGMT_OVM_VS_CPU_DETAILS", 
				HarvesterEMMetricMD.Kinds.ECM_HISTORICAL, 
				0.0f,

				new HarvesterOCMMetricMD []
				{
					new HarvesterOCMMetricMD 
					(
						"OVMCPUDetails", 
						new String []{null, "MGMT_OVM_CPU_DETAILS"},                // OCM table names -> rowid, OCMTABLENAME 
						new String []
						{
							"PROC_ID",
							"PROCESSOR_NUMBER",
							"VENDOR_NAME",
							"FREQ_IN_MHZ",
							"ECACHE_IN_MB",
							"IMPL",
							"REVISION",
							"MASK"

						}, // OCM column names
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
				"MGMT_OVM_VS_IOCARD_DETAILS", 
				HarvesterEMMetricMD.Kinds.ECM_HISTORICAL, 
				0.0f,

				new HarvesterOCMMetricMD []
				{
					new HarvesterOCMMetricMD 
					(
						"OVMIOCardDetails", 
						new String []{null, "MGMT_OVM_IOCARD_DETAILS"},                // OCM table names -> rowid, OCMTABLENAME 
						new String []
						{
							"IOCARD_ID",
							"VENDOR_NAME",
							"NAME",
							"FREQ_IN_MHZ",
							"BUS",
							"REVISION"

						}, // OCM column names
						OVM_VS_OCM_TARGET_TYPE,  // OCM target type
						OVM_HOST_OCM_SNAPSHOT_TYPE // OCM Snapshot type
					),
				}
			)
		);

		// Seven positions with three trailing nulls. OVMServerHostHarvester defines an identical
		// list for this metric.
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

		// Twelve positions, the last five null. The host snapshot repeats this list unchanged.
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

		// The installation date is turned into text in the query as 'YYYY-MM-DD HH24:MI:SS'. The
		// expression names t1, so it only resolves where the source table carries that alias.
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

		// Eight positions: a leading and a trailing null around six columns, with the same date
		// conversion and t1 alias as the components metric.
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
	}
}
