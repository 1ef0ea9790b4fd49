/*
 * Adds a database-machine association metric to host configuration snapshots. The superclass
 * builds the snapshot metadata list; for each snapshot of type "ll_host_config", a freshly built
 * EM metric is appended whose query reads membership rows for the target. The list is returned
 * otherwise unchanged.
 */
package oracle.sysman.ccr.gcharvester.ti.host;

import java.sql.Connection;
import java.util.Iterator;
import java.util.List;

import oracle.sysman.ccr.gcharvester.HarvesterEMMetricMD;
import oracle.sysman.ccr.gcharvester.HarvesterException;
import oracle.sysman.ccr.gcharvester.HarvesterOCMMetricMD;
import oracle.sysman.ccr.gcharvester.HarvesterSnapshotMD;
import oracle.sysman.ccr.gcharvester.QueryInfo;
import oracle.sysman.ccr.gcharvester.targettype.convergence.ConvergedTargetTypeInfo;

public class HarvesterForHost extends ConvergedTargetTypeInfo {
	/**
	 * Returns four columns, matching nTotalCols: the fixed tag 'member_of', a null, the fixed type
	 * 'oracle_dbmachine' and the DBMachineID property value. It binds :tn and :tt to the target
	 * name and type, follows 'app_composite_contains' associations whose destination is that
	 * target, and reads the property of each source oracle_dbmachine.
	 */
	private static final String ASSOC_QUERY =
				" select 'member_of', null, 'oracle_dbmachine', p.property_value" +
				" from  mgmt_targets t, GC_ASSOC_INSTANCES a, mgmt$target_properties p " +
				" where t.target_name = :tn and " +
				" t.target_type = :tt and " +
				" a.dest_me_guid = t.target_guid and " +
				" a.assoc_type = 'app_composite_contains' and " +
				" p.target_guid = a.source_me_guid and " +
				" p.target_type = 'oracle_dbmachine' and p.property_name = 'DBMachineID'";

	public HarvesterForHost(String tt) {
		super(tt);
	}

	public List getHarvesterSnapshotMDs(Connection c) throws HarvesterException {
		List snapMDs = super.getHarvesterSnapshotMDs(c);
		for (Iterator it = snapMDs.iterator(); it.hasNext();) {
			HarvesterSnapshotMD smd = (HarvesterSnapshotMD) it.next();
			// Each matching snapshot gets its own metric object from getAssocMetric. Snapshots of
			// any other type are left as the superclass built them.
			if (smd.getHarvesterSnapshotType().equals("ll_host_config")) {				
				smd.addEMMetricMD(getAssocMetric());
			}
		} 
		
		return snapMDs;
	} 
	
	private HarvesterEMMetricMD getAssocMetric() {		
		// The same layout value is reported by the QueryInfo and passed to HarvesterEMMetricMD, so
		// the two agree.
		final int parameterLayout = 2;
		final int nTotalCols = 4;
		float retentionPeriod = (float) 30.0;
				
		String em_metric = "MGMT_ECM_ASSOCIATIONS";
		QueryInfo qi = new QueryInfo() {
			public String getMetricName() {
				return "ECM_ASSOCIATIONS";
			}

			public String getQuery() {
				return ASSOC_QUERY;
			}

			public int getParameterLayout()  {
				return parameterLayout;
			}

			public int getColumnCount() {
				return nTotalCols;
			}

		};
		
		HarvesterOCMMetricMD qmds[] = new HarvesterOCMMetricMD[1];
		qmds[0] = new HarvesterOCMMetricMD(qi);
		
		return new HarvesterEMMetricMD(em_metric, parameterLayout, retentionPeriod, qmds);
	} 
}
