package oracle.sysman.ccr.gcharvester;

import org.apache.log4j.Category;

/**
 * OVMServerPoolHarvester is responsible for handling request of type 'oracle_vm_server_pool'
 * 
 */
public class OVMServerPoolHarvester {

   private static final Category s_log = Category
         .getInstance(OVMServerPoolHarvester.class.getName());

   static final String OVM_VSP_OCM_TARGET_TYPE = "oracle_vm_server_pool";
   static final String OVM_VSP_OCM_SNAPSHOT_TYPE = "oracle_ovm_vsp_config";
   /**
    * Create OVM server pool snapshot meta data
    * 
    * @return HarvesterSnapshotMD
    */
   public static HarvesterSnapshotMD createOVMPoolSnapshotMD()
   {
      // The GC-side and OCM-side target type and snapshot type are the same names for this pool,
      // so each constant is passed twice.
      HarvesterSnapshotMD ss = new HarvesterSnapshotMD(OVM_VSP_OCM_TARGET_TYPE,
            OVM_VSP_OCM_SNAPSHOT_TYPE, OVM_VSP_OCM_TARGET_TYPE, OVM_VSP_OCM_SNAPSHOT_TYPE);
      addVirtualServerPoolMetrics(ss);
      return ss;
   }
   /**
    * Create virtual server pool metrics
    * 
    * @param ss
    */
   private static void addVirtualServerPoolMetrics(HarvesterSnapshotMD ss)
   {
      // One historical EM metric is mapped to two OCM metrics, pool details and the pool-to-VM
      // association.
      ss.addEMMetricMD(new HarvesterEMMetricMD("MGMT_OVM_VS_SERVERS", HarvesterEMMetricMD.Kinds.ECM_HISTORICAL, 0f,
            new HarvesterOCMMetricMD[]
            { new HarvesterOCMMetricMD("OVMVirtualServerPoolDetails"), new HarvesterOCMMetricMD("OVMVspVmAssoc") }));
   }
}
