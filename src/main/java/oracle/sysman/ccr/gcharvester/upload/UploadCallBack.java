/*
 * After a successful upload, clears is_changed on the matching mgmt_ocm_upl_metrics rows and
 * commits. Nothing happens on failure, or when hasOCMMetrics is false and the snapshot type is not
 * "OCheck". The target type and GCVersion.pre11_2GC() pick one of three row filters.
 */
package oracle.sysman.ccr.gcharvester.upload;

import java.util.ArrayList;

import oracle.jdbc.OracleConnection;
import oracle.sysman.ccr.gcharvester.HarvesterException;
import oracle.sysman.ccr.gcharvester.util.GCVersion;
import oracle.sysman.ccr.gcharvester.util.HarvesterUtil;
import oracle.sysman.eml.ecm.track.TrackUtilities;

import org.apache.log4j.Category;

public class UploadCallBack {
	private String targetName;
	private String targetType;
	private String oracleHome;
	private String snapShotType;
	private boolean hasOCMMetrics;
	private OracleConnection connection;
	
	private static final Category sLog = Category.getInstance(UploadCallBack.class.getName());

	public UploadCallBack(String targetName, String targetType, String oracleHome, String snapShotType, boolean hasOCMMetrics, OracleConnection connection) {
		this.hasOCMMetrics = false;
		this.targetName = targetName;
		this.targetType = targetType;
		this.oracleHome = oracleHome;
		this.snapShotType = snapShotType;
		this.hasOCMMetrics = hasOCMMetrics;
		this.connection = connection;
	}


	/**
	 * snapShotType is read only when isSuccess is true and hasOCMMetrics is false. Any error in
	 * the update or the commit is logged and thrown as HarvesterException.
	 */
	public void callback(boolean isSuccess) throws HarvesterException {
		if (isSuccess && (this.hasOCMMetrics || this.snapShotType.equals("OCheck"))) {
			ArrayList valuesList = new ArrayList(1);
			try {
				// For oracle_home targets, rows are matched as type "host" with snapshot type
				// "host_configuration" and oracleHome in addl_target_info, instead of the
				// callback's own type and snapshot type.
				if ("oracle_home".equals(this.targetType) && GCVersion.pre11_2GC()) {
					valuesList.add(new Object[]{this.targetName, "host", "host_configuration", this.oracleHome});
					String sqlStmt = "UPDATE mgmt_ocm_upl_metrics    SET is_changed = 0" +
					"  WHERE target_name = ?" +
					"    AND target_type = ?" +
					"    AND snapshot_type = ?" +
					"    AND addl_target_info = ?";
					TrackUtilities.executePreparedStatement(this.connection, sqlStmt,
							new int[] { 1, 1, 1, 1 },
							valuesList, null, null, true);
				} else if ("weblogic_domain".equals(this.targetType) || "weblogic_cluster".equals(this.targetType) || "oracle_ias_farm".equals(this.targetType) || "j2ee_application".equals(this.targetType) || ("oracle_vm_guest".equals(this.targetType) && GCVersion.pre11_2GC())) {
					valuesList.add(new Object[]{this.targetName, this.targetType, this.snapShotType, this.oracleHome});
					String sqlStmt = "UPDATE mgmt_ocm_upl_metrics    SET is_changed = 0" +
					"  WHERE target_name = ?" +
					"    AND target_type = ?" +
					"    AND snapshot_type = ?" +
					"    AND addl_target_info = ?";
					TrackUtilities.executePreparedStatement(this.connection, sqlStmt,
							new int[] { 1, 1, 1, 1 },
							valuesList, null, null, true);
				} else {
					valuesList.add(new Object[]{this.targetName, this.targetType, this.snapShotType});
					String sqlStmt = "UPDATE mgmt_ocm_upl_metrics    SET is_changed = 0" +
					"  WHERE target_name = ?" +
					"    AND target_type = ?" +
					"    AND snapshot_type = ?" +
					"    AND addl_target_info IS NULL";
					TrackUtilities.executePreparedStatement(this.connection, sqlStmt,
							new int[] { 1, 1, 1 },
							valuesList, null, null, true);
				}
				// Reached only when the update returned without throwing.
				this.connection.commit();
			} catch (Exception e) {
				final String errMsg = "Failed to clear metrics for generated snapshot (for target " + this.targetName + " of type " + this.targetType + " for snapshot type " + this.snapShotType + "): " + e.getMessage();
				HarvesterUtil.logErrorMessage(sLog, e, errMsg);
				throw new HarvesterException(errMsg, e);
			}
		}
	}
}
