/*
 * Builds the metadata for an Oracle VM guest snapshot. createOVMGuestMachineSnapshotMD makes a
 * HarvesterSnapshotMD that pairs the EM guest target and snapshot types with OCM types holding the
 * same strings. addVirtualMachineMetrics then registers six EM metrics on it. Each EM metric is
 * historical, is built with 0.0f, and carries one or two HarvesterOCMMetricMD entries that name an
 * OCM table and a positional column list. The snapshot keys its metrics by EM metric name, so
 * adding a metric whose name is already present replaces the earlier one.
 */
package oracle.sysman.ccr.gcharvester;

import org.apache.log4j.Category;

/**
 * This class defines the MDs for the Configuration Items  
 * of Oracle VM guest machines.
 * 
 *	
 */
public class OVMGuestVMHarvester
{
	/**
	 * Same string as HarvesterSnapshotMD.OVM_GUEST_EM_TARGET_TYPE; it is used as the snapshot's
	 * OCM target type and as the target type of each four-argument OCM metric below.
	 */
	static final String OVM_GUEST_OCM_TARGET_TYPE="oracle_vm_guest";
	/**
	 * Same string as HarvesterSnapshotMD.OVM_GUEST_EM_SNAPSHOT_TYPE; it is used only at snapshot
	 * level, because the OCM metrics in this file are built without a snapshot type.
	 */
	static final String OVM_GUEST_OCM_SNAPSHOT_TYPE="oracle_ovm_vm_config";

	private static final Category s_log = Category.getInstance(OVMGuestVMHarvester.class.getName());

	public static HarvesterSnapshotMD createOVMGuestMachineSnapshotMD ()
	{
		// All four arguments are non-null constants, so the constructor's null check cannot throw
		// here.
		HarvesterSnapshotMD snapshotMD = new HarvesterSnapshotMD
		(
			HarvesterSnapshotMD.OVM_GUEST_EM_TARGET_TYPE, 
			HarvesterSnapshotMD.OVM_GUEST_EM_SNAPSHOT_TYPE, 
			OVM_GUEST_OCM_TARGET_TYPE, 
			OVM_GUEST_OCM_SNAPSHOT_TYPE

		);

		// The snapshot is filled in place and returned only after every metric is registered.
		addVirtualMachineMetrics(snapshotMD);
		return snapshotMD;
	}

	/**
	 * The boolean returned by each addEMMetricMD call is ignored, so a repeated metric name would
	 * silently replace the earlier definition. In the first metric, the first five columns are
	 * scalar subqueries rather than column names. Each binds :vcid and matches vm_uuid against the
	 * text after the second underscore. For example, with :vcid 'a_b_xyz', instr finds the second
	 * '_' at position 4, so substr starts at 5 and yields 'xyz'.
	 */
	private static void addVirtualMachineMetrics( HarvesterSnapshotMD snapshotMD)
	{

		//OVMVCDetail

		snapshotMD.addEMMetricMD  
		(
			new HarvesterEMMetricMD  
			(
				"MGMT_OVM_VC_DETAIL", 
				HarvesterEMMetricMD.Kinds.ECM_HISTORICAL, 
				0.0f,

				new HarvesterOCMMetricMD []
				{
					new HarvesterOCMMetricMD 
					(
						HarvesterMetadata.VIRTUAL_COMPUTER_METRIC_NAME, 
						new String []{null, "MGMT_OVM_VIRTUAL_COMPUTERS"},                // OCM table names -> rowid, OCMTABLENAME 
						new String []
						{     
							"(SELECT vm_pri_mac_addr    FROM mgmt_virt_vm_config" +
							"    WHERE vm_uuid = substr(:vcid,"+
							"  instr(:vcid, '_',1,2)+1)  ) ", 
							"(SELECT vm_memory    FROM mgmt_virt_vm_config"+
							"    WHERE vm_uuid = substr(:vcid,"+
							"  instr(:vcid, '_',1,2)+1)  ) ", 
							"(SELECT vm_num_cpus    FROM mgmt_virt_vm_config"+
							"    WHERE vm_uuid = substr(:vcid,"+
							"  instr(:vcid, '_',1,2)+1)  ) ", 
							"(SELECT vm_num_nics    FROM mgmt_virt_vm_config"+
							"    WHERE vm_uuid = substr(:vcid,"+
							"  instr(:vcid, '_',1,2)+1)  ) ", 
							"(SELECT vm_power_state    FROM mgmt_virt_vm_perf"+
							"    WHERE vm_uuid = substr(:vcid,"+
							"  instr(:vcid, '_',1,2)+1)  ) ", 
							"VC_ID", 
							"ONSHUTDOWN",
							"ONREBOOT",
							"ONCRASH",
							"KERNEL_PATH",
							"INITRD_PATH",
							"KERNEL_ARGS",
							"AUTOSTART",
							"LABEL",
							"VNC_URL",
							"VIRTUALIZATION_TYPE"
						},                            // OCM column names
						OVM_GUEST_OCM_TARGET_TYPE                           // OCM target type
					),

					new HarvesterOCMMetricMD 
					(
						"OVMGvmHostAssoc"
					)

				}
			)
		);

		// From here on, each metric carries a single OCM mapping. The first metric also has the
		// one-argument OVMGvmHostAssoc entry, which names no table or columns.
		snapshotMD.addEMMetricMD  
		(
			new HarvesterEMMetricMD  
			(
				"MGMT_OVM_VC_SUMMARY", 
				HarvesterEMMetricMD.Kinds.ECM_HISTORICAL, 
				0.0f,

				new HarvesterOCMMetricMD []
				{

					new HarvesterOCMMetricMD 
					(
						"OVMVirtualMemory", 
						new String []{null, "MGMT_OVM_VIRTUAL_MEMORY"},                // OCM table names -> rowid, OCMTABLENAME 
						new String []{"VC_ID"    ,"VM_ID", "MEMORY_ALLOCATED"}, // OCM column names
						OVM_GUEST_OCM_TARGET_TYPE                           // OCM target type

					),

				}
			)
		);

		// OVMServerHarvester uses this EM metric name as well. That does not collide, because each
		// snapshot MD keeps its own metric map.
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
						"OVMVirtualProcessor", 
						new String []{null, "MGMT_OVM_VIRTUAL_PROCESSORS"},                // OCM table names -> rowid, OCMTABLENAME 
						new String []{"VC_ID"    ,"PROC_ID", "PROCESSOR_NUMBER"}, // OCM column names
						OVM_GUEST_OCM_TARGET_TYPE                           // OCM target type

					),

				}
			)
		);

		snapshotMD.addEMMetricMD  
		(
			new HarvesterEMMetricMD  
			(
				"MGMT_OVM_VC_VBD", 
				HarvesterEMMetricMD.Kinds.ECM_HISTORICAL, 
				0.0f,

				new HarvesterOCMMetricMD []
				{

					new HarvesterOCMMetricMD 
					(
						"OVMVirtualBlockDevice", 
						new String []{null, "MGMT_OVM_VIR_BLOCK_DEVICES"},                // OCM table names -> rowid, OCMTABLENAME 
						new String []
						{
							"VC_ID",
							"VBD_ID",
							"VDI_ID",
							"DEVICE",
							"BOOTABLE",
							"VBD_MODE",
							"VBD_TYPE",
							"CURRENTLY_ATTACHED"
						}, // OCM column names
						OVM_GUEST_OCM_TARGET_TYPE                           // OCM target type

					),

				}
			)
		);

		snapshotMD.addEMMetricMD  
		(
			new HarvesterEMMetricMD  
			(
				"MGMT_OVM_VC_ROOT_FS", 
				HarvesterEMMetricMD.Kinds.ECM_HISTORICAL, 
				0.0f,

				new HarvesterOCMMetricMD []
				{

					new HarvesterOCMMetricMD 
					(
						"OVMRootFileSystem", 
						new String []{null, "MGMT_OVM_ROOT_FILESYSTEM"},                // OCM table names -> rowid, OCMTABLENAME 
						new String []
						{
							"VC_ID"    ,
							"FS_ID",
							"FILESYSTEM_TYPE",
							"DEV_NAME",
							"LOCAL_MOUNTMODE",
							"NFS_SERVER_IP",
							"MOUNTPOINT",
							"LOCAL_IP",
							"LOCAL_HOSTNAME",
							"NETMASK",
							"GATEWAY",
							"NETW_INTERFACE_CARD",
							"DHCP"
						}, // OCM column names
						OVM_GUEST_OCM_TARGET_TYPE                           // OCM target type

					),

				}
			)
		);

		// This column list has the same eleven positions as the physical adapter list in
		// OVMServerHarvester. The first seven names match, and the last four slots are left null
		// here.
		snapshotMD.addEMMetricMD  
		(
			new HarvesterEMMetricMD  
			(
				"MGMT_OVM_VC_NICS", 
				HarvesterEMMetricMD.Kinds.ECM_HISTORICAL, 
				0.0f,

				new HarvesterOCMMetricMD []
				{

					new HarvesterOCMMetricMD 
					(
						"OVMVirtualNetworkAdaptor", 
						new String []{null, "MGMT_OVM_NETWORK_ADAPTERS"},                // OCM table names -> rowid, OCMTABLENAME 
						new String []{"MAC_ADDRESS", "INTERFACE_NAME", "MAX_TRANSFER_UNIT", "MASK", "IS_PHYSICAL", "VN_ID", "VC_ID", null, null, null, null}, // OCM column names
						OVM_GUEST_OCM_TARGET_TYPE                           // OCM target type

					),

				}
			)
		);

	}
}
