/*
 * Adjusts host metric results harvested from a pre-11.2 GC before they are used. A static
 * initializer loads the shared platform map once; callback filters by GC version, target type and
 * snapshot type, then dispatches on metric id. ECM_OS rows get a computed platform version id. The
 * hardware handlers shift row values left when the metric template lacks a newer column. All
 * changes are made in place on the row objects, and the same MetricResult is returned.
 */
package oracle.sysman.ccr.gcharvester.ti.host;

import java.sql.Connection;
import java.util.MissingResourceException;
import java.util.Vector;

import oracle.sysman.ccr.collector.fetchlets.MetricResult;
import oracle.sysman.ccr.collector.fetchlets.ValueRow;
import oracle.sysman.ccr.collector.targets.host.HostPlatformMap;
import oracle.sysman.ccr.collector.targets.host.HostPlatformMappingException;
import oracle.sysman.ccr.collector.targets.metadata.Metric;
import oracle.sysman.ccr.gcharvester.HarvesterException;
import oracle.sysman.ccr.gcharvester.targettype.MetricResultCallback;
import oracle.sysman.ccr.gcharvester.util.GCVersion;

import org.apache.log4j.Category;

/**
 * Harvester callback for host metrics on pre-11.2 GC <br>
 * 1. Provides PlatformVersionId for host Targets  <br>
 * 2. For ECM_HW_IOCARD, ECM_HW_CPU, ECM_HW_NIC and ECM_HW, shifts
 * the row values left and blanks the freed column when the metric
 * template lacks a newer column, so the values line up with the
 * column indexes of the template.
 */
public class HostMetricResultCallback implements MetricResultCallback {
	private static final Category s_log = Category.getInstance(HostMetricResultCallback.class.getName());
	/**
	 * Stays null if loading fails, and computePlatformVersionId then returns the result unchanged.
	 */
	private static HostPlatformMap m_hostPlatMap = null;

	static {
		// Both failures are logged and swallowed so the class still loads; any other runtime
		// exception would still propagate.
		try {
			m_hostPlatMap = HostPlatformMap.getInstance();
		} catch (HostPlatformMappingException hpme) {
			String s = "Error loading HostPlatformMap; Will be unable to compute " +
				"Platform Version ID for host targets: " + hpme.getMessage();
			s_log.error("GC OCM Harvester: " + s);
		} catch (MissingResourceException mre) {
			String s = "Error loading message bundle for HostPlatformMap. " +
				"Will be unable to compute Platform Version ID for host targets.";
			s_log.error("GC OCM Harvester: " + s);
		} 
	} 

	public MetricResult callback(Metric metric, MetricResult mResult, String tName, String tType, String snapType,
			String gcTargetName, String gcTargetType, String gcSnapshotType, Connection c) throws HarvesterException {
		
		if(GCVersion.pre11_2GC() == false)
			return mResult;
			
		// Checks run in order: GC version, then host target with snapshot ll_host_config, then
		// metric id. Any result that fails a check or matches no id is returned untouched.
		if (!tType.equals("host") || !snapType.equals("ll_host_config")) {
			return mResult;
		} 

		String mID = metric.getMetricId();
						
		if (mID.equals("ECM_OS")) {
			return computePlatformVersionId(mResult, metric);
		}

		if (mID.equals("ECM_HW_IOCARD")) {
			return fixMericResultForIOCard(mResult, metric);
		} 
		
		if(mID.equals("ECM_HW_CPU")) {
			return fixMericResultForECM_HW_CPU(mResult, metric);
		}		

		if(mID.equals("ECM_HW_NIC")) {
			return fixMericResultForECM_HW_NIC(mResult, metric);
		}
		
		if(mID.equals("ECM_HW")) {
			return fixMericResultForECM_HW(mResult, metric);
		}			
				
		return mResult;
	} 
	
	
	/**
	 * Only the first row is used. Columns 0, 1, 2 and 11 feed the map lookup; a null column 11
	 * leaves the id at -1.
	 */
	private MetricResult computePlatformVersionId(MetricResult mResult, Metric metric) {
		if (m_hostPlatMap != null) {
			Vector valueRows = mResult.getValueRows();
			if (valueRows != null && !valueRows.isEmpty()) {
				ValueRow vr = (ValueRow) valueRows.firstElement();
				if ( vr != null  )  {
					String hostName     = vr.getValue(0);
					String arch         = vr.getValue(1);
					String platId       = vr.getValue(2);
					String hostOSVer    = vr.getValue(11);
					Integer platformVersionId = new Integer(-1);
					if(hostOSVer != null)
						platformVersionId =  m_hostPlatMap.getPlatformVersionID(hostOSVer, hostName, platId, arch);
					vr.setValue(metric.findColumnId("PlatformVersionId"), platformVersionId.toString());
					// These write back the same row and vector that were edited in place.
					valueRows.setElementAt(vr, 0);
					mResult.setValueRows(valueRows);
				}
			} 
		} 
		return mResult;
	} 
	

	
	/**
	 * Runs only when the template lacks InstanceCount. Columns 1..5 move to 0..4 and column 5 is
	 * blanked, dropping the old column 0. For example, [a,b,c,d,e,f] becomes [b,c,d,e,f,""];
	 * columns after 5 are untouched, and null rows are skipped.
	 */
	private MetricResult fixMericResultForIOCard(MetricResult mResult, Metric metric) {
		if ( metric.findColumnId("InstanceCount") == -1 ) {
			Vector valueRows = mResult.getValueRows();
			if (valueRows == null) {
				return mResult;
			} 
			
			for (int i = 0; i < valueRows.size(); ++i) {
				ValueRow vr = (ValueRow) valueRows.get(i);
				if (vr != null) {
						for(int k = 1; k <=5; k++) {
							vr.setValue(k - 1 , vr.getValue(k));
						}
				
					vr.setValue(5 , "");
				} 
			} 
		} 

		return mResult;
	} 
	
	/**
	 * Same shift as the IO card case, one column wider. Columns 1..6 move to 0..5 and column 6 is
	 * blanked when InstanceCount is absent.
	 */
	private MetricResult fixMericResultForECM_HW_CPU(MetricResult mResult, Metric metric) {
		if ( metric.findColumnId("InstanceCount") == -1 ) {
			Vector valueRows = mResult.getValueRows();
			if (valueRows == null) {
				return mResult;
			} 
			
			for (int i = 0; i < valueRows.size(); ++i) {
				ValueRow vr = (ValueRow) valueRows.get(i);
				if (vr != null) {
						for(int k = 1; k <=6; k++) {
							vr.setValue(k - 1 , vr.getValue(k));
						}
				
					vr.setValue(6 , "");
				} 
			} 
		} 

		return mResult;
	} 
	
	/**
	 * When Inet6Address is absent, columns 0..3 stay. Columns 5..8 move to 4..7, dropping old
	 * column 4, and column 8 is blanked.
	 */
	private MetricResult fixMericResultForECM_HW_NIC(MetricResult mResult, Metric metric) {
		if ( metric.findColumnId("Inet6Address") == -1 ) {
			Vector valueRows = mResult.getValueRows();
			if (valueRows == null) {
				return mResult;
			} 
			
			for (int i = 0; i < valueRows.size(); ++i) {
				ValueRow vr = (ValueRow) valueRows.get(i);
				if (vr != null) {
					for(int k = 5; k <=8; k++) {
							vr.setValue(k - 1, vr.getValue(k));
						}
						vr.setValue(8, "");
				} 
			} 
		} 

		return mResult;
	} 
	
	private MetricResult fixMericResultForECM_HW(MetricResult mResult, Metric metric) {
		// The two checks are independent and applied in sequence. If PhysicalCpuCount is absent,
		// columns 9..12 move to 8..11 and column 12 is blanked.
		if ( metric.findColumnId("PhysicalCpuCount") == -1 ) {
			Vector valueRows = mResult.getValueRows();
			if (valueRows == null) {
				return mResult;
			} 
			
			for (int i = 0; i < valueRows.size(); ++i) {
				ValueRow vr = (ValueRow) valueRows.get(i);
				if (vr != null) {
					for(int k = 9; k <=12; k++) {
							vr.setValue(k - 1, vr.getValue(k));
						}
						vr.setValue(12, "");
				} 
			} 
		} 

		// This shift sees the result of the first one. With both columns absent, original values
		// p8..p12 end as [p9,p11,p12,"",""].
		if ( metric.findColumnId("LogicalCpuCount") == -1 ) {
			Vector valueRows = mResult.getValueRows();
			if (valueRows == null) {
				return mResult;
			} 
			
			for (int i = 0; i < valueRows.size(); ++i) {
				ValueRow vr = (ValueRow) valueRows.get(i);
				if (vr != null) {
					for(int k = 10; k <=11; k++) {
							vr.setValue(k - 1, vr.getValue(k));
						}
						vr.setValue(11, "");
				} 
			} 
		} 


		return mResult;
	} 
	
}
