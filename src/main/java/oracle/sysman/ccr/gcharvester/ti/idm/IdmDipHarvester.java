package oracle.sysman.ccr.gcharvester.ti.idm;

import oracle.sysman.ccr.gcharvester.HarvesterEMMetricMD;
import oracle.sysman.ccr.gcharvester.HarvesterOCMMetricMD;
import oracle.sysman.ccr.gcharvester.HarvesterSnapshotMD;

import org.apache.log4j.Category;

/**
 * Builds the harvester metadata for Oracle DIP targets: one snapshot type and the metrics
 * collected with it.
 */
public class IdmDipHarvester {
	private static final Category s_log = Category
			.getInstance(IdmDipHarvester.class.getName());

	/**
     * Target type for Oracle DIP
     */
    public static final String ORACLE_DIP_TYPE = "oracle_eps_server";

    /**
     * Snapshot type for Oracle DIP config snapshots
     */
    public static final String ORACLE_DIP_SNAPSHOT_TYPE = "oracle_eps_server_config";

    /**
     * Target type in OCM for Oracle DIP
     */
    static final String DIP_OCM_TARGET_TYPE = "oracle_eps_server";

    /**
     * Snapshot type in OCM for Oracle DIP config snapshots
     */
    static final String DIP_OCM_SNAPSHOT_TYPE = "oracle_eps_server_config";
    
    /**
     * Creates a HarvesterSnapshotMD for a DIP snapshot and registers EM
     * metric metadata for the snapshot type.
     * 
     * @return The snapshot metadata for DIP.
     */
    public static HarvesterSnapshotMD createIDMDIPSnapshotMD()
    {
    	if(s_log.isInfoEnabled())
		{
			s_log.info("Comes to createIDMDIP");
		}
        // EM and OCM target and snapshot types are passed separately; for DIP each pair holds the
        // same string.
        HarvesterSnapshotMD md = new HarvesterSnapshotMD(ORACLE_DIP_TYPE, ORACLE_DIP_SNAPSHOT_TYPE, DIP_OCM_TARGET_TYPE, DIP_OCM_SNAPSHOT_TYPE);
        addDIPMetrics(md);
        return md;
    }
    
    /**
     * Adds the DIP harvester metrics to the md.
     * 
     * @param md
     */
    private static void addDIPMetrics(HarvesterSnapshotMD md)
    {
	    // The configuration metric is ECM_HISTORICAL with 0.0F and names this table twice, as EM
	    // metric and in the OCM table array. The other three metrics are PERIODIC with 30.
	    final String dipTable = "MGMT_IAS_DIP_CONFIG";
	
	    final String tableAlias = null;
	    final String propsKey = "DIPConfigMetric";
	    final String ocmMetricName = "DIPConfigMetric";
	    final String dipConfigOcmTable = "MGMT_DIP_CONFIG";
	    if(s_log.isInfoEnabled())
		{
			s_log.info("Comes to addDIPMetrics");
		}
	    // DIP configuration data
	    md.addEMMetricMD(new HarvesterEMMetricMD(dipTable, HarvesterEMMetricMD.Kinds.ECM_HISTORICAL, 0.0F, new HarvesterOCMMetricMD[]{new HarvesterOCMMetricMD(ocmMetricName, new String[]{ tableAlias, dipTable}, new String[]{ "OID_NODE_HOST", "OID_NODE_PORT", "DIP_SSL_MODE", "DIP_REFRESH_INTERVAL" }) }));

	    // associations
		md.addEMMetricMD(new HarvesterEMMetricMD("MGMT_ECM_ASSOCIATIONS",
				HarvesterEMMetricMD.Kinds.PERIODIC, 30,
				new HarvesterOCMMetricMD[] { new HarvesterOCMMetricMD("dip_assocs") }));

		// ADMIN_SVR_JMX_HOST, ADMIN_SVR_JMX_PORT, ADMIN_SVR_DOMAIN rows
	    md.addEMMetricMD(new HarvesterEMMetricMD("MGMT_DIP_ADMINSVRJMX", HarvesterEMMetricMD.Kinds.PERIODIC, 30,	new HarvesterOCMMetricMD[]{ new HarvesterOCMMetricMD("DIPAdminServerJMX")}));
	    
	    // web applications
		md.addEMMetricMD(new HarvesterEMMetricMD("MGMT_WEBLOGIC_APPLICATION",
				HarvesterEMMetricMD.Kinds.PERIODIC, 30,
				new HarvesterOCMMetricMD[] { new HarvesterOCMMetricMD("DIPWebApp") }));
  }

}
