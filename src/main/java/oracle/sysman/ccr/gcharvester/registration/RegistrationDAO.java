/*
 * Stores and maintains harvester registrations (rows in em_ocm_registrations), their target
 * mappings, and a few name/value settings in mgmt_ocm_upl_props, all through JDBC on a
 * caller-supplied connection. Public methods either commit and roll back on their own, or pass a
 * commit flag down to private helpers so that several statements share one transaction that the
 * public method commits once. Registrations move through status strings such as PENDING, PENDING2,
 * PENDING_FULL, RGSTRD, PROXY and PROXY_FULL, and several methods write the registration's csi
 * into target properties. The default registration is found through the default_reg_id setting and
 * cached in a static field.
 */
package oracle.sysman.ccr.gcharvester.registration;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import oracle.sysman.ccr.gcharvester.HarvesterException;
import oracle.sysman.ccr.gcharvester.util.HarvesterUtil;
import oracle.sysman.ccr.gcharvester.util.SecurityUtil;
import oracle.sysman.util.jdbc.JDBCUtil;

import org.apache.log4j.Category;

public class RegistrationDAO
{
	/**
	 * Written into CREATED_BY and UPDATED_BY on every insert and update this class makes.
	 */
	private static final String GC_HARVESTER_JOB_NM = "<GCHarvesterJob>";
	private static final Category sLog = Category.getInstance(RegistrationDAO.class.getName());
	/**
	 * Process-wide cache of the default registration. It is filled lazily by getDefaultRegr and
	 * reloaded after updateDefaultRegistration commits. Being volatile, a reload is visible to
	 * other threads without locking.
	 */
	private static volatile RegistrationDO cacheDefaultRegistration = null;

	/**
	 * Takes a fresh id from the sequence and inserts with commit=true, so the row is committed on
	 * its own. The id is written back into rdo only after the insert succeeds.
	 */
	public static void insertRegistration(RegistrationDO rdo, Connection connection) throws HarvesterException
	{
		long regrId = nextSequenceNumber("EM_OCM_REGISTRATIONS_SEQ", connection);
		insertRegistrationInternal(rdo, regrId, true, connection);
	}
	public static void insertDefaultRegistration(RegistrationDO rdo, String repoUrl, String clearTxt, Connection connection) throws HarvesterException
	{
		// The id is drawn before the try block, so a sequence failure is thrown without a
		// rollback.
		long regrId = nextSequenceNumber("EM_OCM_REGISTRATIONS_SEQ", connection);

		try
		{
			// The clear text is stored through SecurityUtil, and only the returned id is saved on
			// the registration. With null, CIPHER_TXT_ID keeps whatever rdo already holds.
			if(clearTxt != null)
			{
				String cipherTxtId = SecurityUtil.insertSecureInfo(clearTxt, connection);
				rdo.setCipherTxtId(cipherTxtId);
			}
			// Every step below runs with no inner commit, so the registration row, the
			// default_reg_id and gc_repo_url settings and the removal of changes_ts become visible
			// together at the single commit, or are all rolled back.
			insertRegistrationInternal(rdo, regrId, false, connection);
			insertDefaultId(regrId, connection);
			insertRepoUrl(repoUrl, connection);
			deleteChangeTS(connection);
			connection.commit();
		}
		catch(SQLException e)
		{
			JDBCUtil.forceTransactionRollback(connection);
			String msg = "Error while inserting default registration";
			HarvesterUtil.logErrorMessage(sLog,e,msg);
			throw new HarvesterException(msg,e);
		}
		catch(HarvesterException e)
		{
			JDBCUtil.forceTransactionRollback(connection);
			throw e;
		}
	}

	/**
	 * Inserts the registration and maps one target to it in a single transaction. Mapping the
	 * target also writes the registration's csi into that target's properties.
	 */
	public static void insertRegistrationWithTarget(RegistrationDO rdo, String targetName, String targetType, Connection connection) throws HarvesterException
	{
		long regrId = nextSequenceNumber("EM_OCM_REGISTRATIONS_SEQ", connection);
		try
		{
			insertRegistrationInternal(rdo, regrId, false, connection);
			addTargetToRegrInternal(rdo, regrId, targetName, targetType, false, connection);
			connection.commit();
		}
		catch(SQLException e)
		{
			JDBCUtil.forceTransactionRollback(connection);
			String msg = new StringBuffer().append("Error for target ").append(targetName).append("(").append(targetType).append(") while inserting a registration with oh: ").append(rdo.getOracleHome()).append(" host: ").append(rdo.getHostName()).toString();
			HarvesterUtil.logErrorMessage(sLog,e,msg);
			throw new HarvesterException(msg,e);
		}
		catch(HarvesterException e)
		{
			JDBCUtil.forceTransactionRollback(connection);
			throw e;
		}
	}
	/**
	 * Uses the id already stored on regr and commits inside the helper, so regr must already be
	 * persisted.
	 */
	public static void addTargetToRegr(RegistrationDO regr, String targetName, String targetType, Connection connection) throws HarvesterException
	{
		addTargetToRegrInternal(regr, regr.getRegrId(), targetName, targetType, true, connection);
	}

	/**
	 * commit=true and ignorePending=false. A row whose status is PENDING is not touched, and a
	 * HarvesterException follows.
	 */
	public static void updateRegistration(RegistrationDO rdo, Connection connection) throws HarvesterException
	{
		updateRegistrationInternal(rdo, true, false, connection);
	}

	/**
	 * ignorePending=true lets the default registration be overwritten even while PENDING. Proxy
	 * rows and target csi properties are then brought in line in the same transaction. oldDefRegr
	 * must be the state before the change so that differences can be detected.
	 */
	public static void updateDefaultRegistration(RegistrationDO rdo, RegistrationDO oldDefRegr, String repoUrl, Connection connection) throws HarvesterException
	{
		try
		{
			updateRegistrationInternal(rdo, false, true, connection);
			updateRepoUrl(repoUrl, connection);
			updateProxyRegistrations(rdo, oldDefRegr, connection);
			updateProxyTargetCSIPropInternal(connection);
			connection.commit();
			// The cache is reloaded only after the commit succeeds, so it never holds uncommitted
			// data.
			cacheDefaultRegistration = getDefaultRegrInternal(connection);
		}
		catch(SQLException e)
		{
			JDBCUtil.forceTransactionRollback(connection);
			String msg = new StringBuffer().append("Error while updating a registration with registration id: ").append(rdo.getRegrId()).toString();
			HarvesterUtil.logErrorMessage(sLog,e,msg);
			throw new HarvesterException(msg,e);
		}
		catch(HarvesterException e)
		{
			JDBCUtil.forceTransactionRollback(connection);
			throw e;
		}
		catch(RuntimeException e)
		{
			JDBCUtil.forceTransactionRollback(connection);
			throw e;
		}
	}

	/**
	 * Copies the default registration's org id, csi, auth flags and metalink id onto every GC
	 * registration in PROXY status, but only when one of those values differs. It does not commit.
	 */
	private static void updateProxyRegistrations(RegistrationDO newDef, RegistrationDO oldDef, Connection connection) throws SQLException
	{
		String oldOrgId = oldDef.getOrgId();
		String newOrgId = newDef.getOrgId();
		if(oldOrgId == null || newOrgId == null)
		{
			throw new IllegalArgumentException("Org ID for registrations cannot be null");
		}

		PreparedStatement pStmt = null;
		// detect change
		boolean foundChange = false;
		// An org id change marks the proxies PROXY_FULL, which processPendingRegistrations later
		// uses to flag all their targets as changed. Any other change leaves them PROXY. Example:
		// org id "A" to "B" gives PROXY_FULL, while csi null to "X" with the same org gives PROXY.
		String status = "PROXY";
		if(!oldOrgId.equals(newOrgId))
		{
			// org id change
			foundChange = true;
			status = "PROXY_FULL";
		}

		// The csi and metalink checks below treat null as a value. null to null is no change, and
		// null to "X" or "X" to null is a change.
		String newCSI = newDef.getCsi();
		String oldCSI = oldDef.getCsi();

		// csi change
		if( ( (oldCSI != null && !oldCSI.equals(newCSI)) ) ||
				( (newCSI != null && !newCSI.equals(oldCSI) ) ))
		{
			foundChange = true;
		}

		boolean isAuthenticated = newDef.isAuth();
		boolean isUniqueCSI = newDef.isUniqueCSI();

		if( (isAuthenticated != oldDef.isAuth()) || (isUniqueCSI != oldDef.isUniqueCSI()))
		{
			foundChange = true;
		}

		String metalinkID = newDef.getMetalinkId();
		String oldMetalinkID = oldDef.getMetalinkId();

		if( (oldMetalinkID != null && !oldMetalinkID.equals(metalinkID)) ||
				(metalinkID != null && !metalinkID.equals(oldMetalinkID)) )
		{
			foundChange = true;
		}

		if(foundChange)
		{
			try
			{
				// Only rows still in PROXY are matched, so rows already in PROXY_FULL keep that
				// status and their old values until processPendingRegistrations turns them back
				// into PROXY.
				pStmt = connection.prepareStatement("UPDATE em_ocm_registrations set CSI = ?, ORG_ID = ?, IS_AUTHENTICATED = ?, IS_UNIQUE_CSI = ?, UPDATED_BY = ?, UPDATE_DT = sysdate, RGTR_STATUS = ? ,METALINK_ID =  ? WHERE RGTR_TYP = 'GC' and RGTR_STATUS = 'PROXY'");
				setNullOrString(pStmt, 1, newCSI);
				setNullOrString(pStmt, 2, newOrgId);
				pStmt.setInt(3, bolToInt(newDef.isAuth()));
				pStmt.setInt(4, bolToInt(newDef.isUniqueCSI()));
				pStmt.setString(5, GC_HARVESTER_JOB_NM);
				pStmt.setString(6, status);
				setNullOrString(pStmt, 7, metalinkID);
				pStmt.executeUpdate();
			}
			finally
			{
				if(pStmt != null)
				{
					JDBCUtil.close(pStmt);
				}
			}
		}
		else
		{
			if(sLog.isDebugEnabled())
			{
				sLog.debug("Ignore Proxy reg update as no change");
			}
		}
	}

	/**
	 * Runs one anonymous block that collects the csi of every GC registration in PROXY or
	 * PROXY_FULL, for each mapped target, and bulk-writes it as a target property. The error
	 * outputs of the bulk call stay inside the block and are not returned. No commit happens here;
	 * the caller's transaction covers it.
	 */
	private static void updateProxyTargetCSIPropInternal(Connection connection) throws HarvesterException
	{
		PreparedStatement pStmt = null;
		try
		{
			pStmt = connection.prepareStatement("DECLARE l_prop_error               NUMBER; l_prop_error_record        MGMT_TARGET_PROPERTY_OBJ; l_prop_obj_array           MGMT_TARGET_PROPERTY_OBJ_ARRAY; begin select MGMT_TARGET_PROPERTY_OBJ(t.target_name,            t.target_type,            em_properties.csi_display_name,            mgmt_properties.INSTANCE,            r.csi)     bulk collect into l_prop_obj_array     from em_ocm_registrations r,          em_ocm_rgtr_target_map m,          mgmt_targets t     where r.rgtr_typ = 'GC'      and r.rgtr_status in ('PROXY' , 'PROXY_FULL')      and m.rgtr_id = r.rgtr_id      and t.target_guid = m.target_guid;     em_properties.bulk_update_properties  (l_prop_obj_array,l_prop_error,l_prop_error_record);  END; ");
			pStmt.execute();
		}
		catch(SQLException e)
		{
			String msg = "Error while updating csi target property for some proxy registered target. See logs for more information.";
			HarvesterUtil.logErrorMessage(sLog,e,msg);
			throw new HarvesterException(msg,e);
		}
		finally
		{
			if(pStmt != null)
			{
				JDBCUtil.close(pStmt);
			}
		}
	}
	
	/**
	 * Merges a fake registration into a pending one: the fake's target mappings are copied to
	 * pending, and the fake row and its mappings are then deleted, all in one transaction. With
	 * isDefault, pending also takes over the fake's csi, metalink id and cipher text id and moves
	 * to PENDING2.
	 */
	public static void fixFakeRegistration(RegistrationDO fake, RegistrationDO pending, boolean isDefault, Connection connection) throws HarvesterException
	{
		try
		{
			// The copy must come before deleteRegistration, which removes the fake's mapping rows
			// along with the registration.
			moveTargets(fake.getRegrId(), pending.getRegrId(), connection);
			if(isDefault)
			{
				pending.setCsi(fake.getCsi());
				pending.setMetalinkId(fake.getMetalinkId());
				pending.setCipherTxtId(fake.getCipherTxtId());
				pending.setRegrStat("PENDING2");
				// ignorePending=false, so if pending's row is still in PENDING status the update
				// matches nothing and the whole merge is rolled back through the
				// HarvesterException.
				updateRegistrationInternal(pending, false, false, connection);
			}
			deleteRegistration(fake.getRegrId(), connection);
			connection.commit();
		}
		catch(SQLException e)
		{
			JDBCUtil.forceTransactionRollback(connection);
			String msg = "Error while processing the pending registration records";
			HarvesterUtil.logErrorMessage(sLog,e,msg);
			throw new HarvesterException(msg,e);
		}
		catch(HarvesterException e)
		{
			JDBCUtil.forceTransactionRollback(connection);
			throw e;
		}
	}

	/**
	 * Returns false at once, with no database work, when any argument is null. Otherwise it
	 * returns true only if a matching GC registration was not already PENDING and was switched to
	 * PENDING with the new csi and secret.
	 */
	public static boolean processReSyncSignal(String hostName, String oracleHome, String oracleConfigHome, String csi, String clearTxt, Connection connection) throws HarvesterException
	{
		if(hostName == null || oracleHome == null || oracleConfigHome == null || csi == null || clearTxt == null)
		{
			return false;
		}
		// The secret is stored before the update so its id can be bound. This call is outside the
		// try block, so a failure here is not rolled back by this method.
		String cipherTxtId = SecurityUtil.insertSecureInfo(clearTxt, connection);
		boolean uploadRequired = false;
		PreparedStatement pStmt = null;
		try
		{
			// The RGTR_STATUS != 'PENDING' filter makes a repeated signal a no-op. The second
			// signal for the same host and homes updates 0 rows, so the method returns false.
			pStmt = connection.prepareStatement("UPDATE em_ocm_registrations set CSI = ?, CIPHER_TXT_ID = ?, IS_AUTHENTICATED = 1, IS_UNIQUE_CSI = 1, UPDATED_BY = ?, UPDATE_DT = sysdate, RGTR_STATUS = 'PENDING' WHERE HOSTNAME = ? and ORACLE_HOME = ? and ORACLE_CONFIG_HOME = ? and RGTR_TYP = 'GC' and RGTR_STATUS != 'PENDING'");
			pStmt.setString(1, csi);
			pStmt.setString(2, cipherTxtId);
			pStmt.setString(3, GC_HARVESTER_JOB_NM);
			pStmt.setString(4, hostName);
			pStmt.setString(5, oracleHome);
			pStmt.setString(6, oracleConfigHome);

			int count = pStmt.executeUpdate();
			if(count > 0)
			{
				// record change
				uploadRequired = true;
				// Reloads the row to get its id, then rewrites the csi property of every target
				// mapped to it.
				RegistrationDO rdo = getRegrForHostAndOracleHome(hostName, oracleHome, oracleConfigHome, connection);
				if(sLog.isDebugEnabled())
				{
					sLog.debug(new StringBuffer().append("Updating registration for registration id: ").append(rdo.getRegrId()).toString());
				}
				updateCSIForTargetRegrInternal(rdo.getRegrId(), connection);
				if(sLog.isDebugEnabled())
				{
					sLog.debug(new StringBuffer().append("Resync update for this oracle home: ").append(oracleHome).append(" and this host: ").append(hostName).append(" is successfull ").toString());
				}
			}
			else
			{
				if(sLog.isDebugEnabled())
				{
					sLog.debug(new StringBuffer().append("Ignoring Re-registration signal for host: ").append(hostName).append(", oracleHome: ").append(oracleHome).append(", oracleConfigHome: ").append(oracleConfigHome).toString());
				}
			}
			// Committed in both branches, so even a no-op signal ends the caller's open
			// transaction.
			connection.commit();
		}
		catch(SQLException e)
		{
			JDBCUtil.forceTransactionRollback(connection);
			String msg = new StringBuffer().append("Error while processing the Resync signal for host: ").append(hostName).append(", oracleHome: ").append(oracleHome).append(", oracleConfigHome: ").append(oracleConfigHome).toString();
			HarvesterUtil.logErrorMessage(sLog,e,msg);
			throw new HarvesterException(msg,e);
		}
		catch(HarvesterException e)
		{
			JDBCUtil.forceTransactionRollback(connection);
			throw e;
		}
		finally
		{
			if(pStmt != null)
			{
				JDBCUtil.close(pStmt);
				pStmt = null;
			}
		}
		return uploadRequired;
	}

	/**
	 * Advances pending statuses in one block and one commit. PENDING and PENDING_FULL become
	 * PENDING2 and PENDING_FULL2. Targets of registrations in PENDING2, PENDING_FULL2 or
	 * PROXY_FULL are flagged is_changed=1 in mgmt_ocm_upl_metrics. Then PENDING_FULL2 becomes
	 * RGSTRD and PROXY_FULL becomes PROXY. PENDING2 rows keep that status after this call.
	 */
	public static void processPendingRegistrations(Connection connection) throws HarvesterException 
	{
		PreparedStatement pStmt = null;
		try {
			// The order inside the block matters: the MERGE must run after the renames and before
			// the final updates, or no row would be in the statuses it looks for.
			pStmt = connection.prepareStatement("BEGIN \n" +
					"update em_ocm_registrations set rgtr_status = 'PENDING2' where rgtr_status = 'PENDING'; \n" +
					"update em_ocm_registrations set rgtr_status = 'PENDING_FULL2'  where rgtr_status = 'PENDING_FULL'; \n" +
							"MERGE into mgmt_ocm_upl_metrics p using ( select t.target_name as target_name, t.target_type as target_type from em_ocm_registrations r, em_ocm_rgtr_target_map m, mgmt_targets t where r.rgtr_status in( 'PENDING2' , 'PENDING_FULL2', 'PROXY_FULL') and r.RGTR_ID = m.rgtr_id and m.target_guid = t.target_guid) tab on ( p.target_name = tab.target_name and p.target_type = tab.target_type)" +
							" WHEN MATCHED THEN UPDATE SET p.is_changed = 1; \n" +
					"update em_ocm_registrations  set rgtr_status = 'RGSTRD' where rgtr_status = 'PENDING_FULL2'; \n" +
					"update em_ocm_registrations  set rgtr_status = 'PROXY' where rgtr_status = 'PROXY_FULL'; \n" +
					"END; \n");
			pStmt.executeUpdate();
			connection.commit();
		}
		catch(SQLException e)
		{
			JDBCUtil.forceTransactionRollback(connection);
			String msg = "Error while processing the pending registration records";
			HarvesterUtil.logErrorMessage(sLog,e,msg);
			throw new HarvesterException(msg,e);
		}
		finally
		{	
			if(pStmt != null)
			{
				JDBCUtil.close(pStmt);
			}
		}
	}


	// on success returns the registration for host/oh that now has the target
	public static RegistrationDO performOutOfPlaceUpgrade(RegistrationDO origRgtr, String targetName, String targetType, String hostName, String oracleHome, String gcHostName, String gcOracleHome, boolean isFakeOH, boolean isFakeHost, Connection connection) throws HarvesterException
	{
		// Set only after the commit succeeds. The finally block uses it to roll back after any
		// failure, including HarvesterException and runtime exceptions, which are not caught here.
		boolean commit = false;

		// The new home is looked up with config home "NONE". When no registration exists, a clone
		// of the original is inserted for the new host and home.
		RegistrationDO newRgtr = getRegrForHostAndOracleHome(hostName, oracleHome, "NONE", connection);
		try
		{
			if(newRgtr == null)
			{
				newRgtr = RegistrationDO.cloneRegistration(origRgtr, hostName, oracleHome, gcHostName, gcOracleHome, isFakeOH, isFakeHost);
				insertRegistrationInternal(newRgtr, nextSequenceNumber("EM_OCM_REGISTRATIONS_SEQ", connection), false, connection);
			}                                         
			addTargetToRegrInternal(newRgtr, newRgtr.getRegrId(), targetName, targetType, false, connection);

			// Passes commit=false so the move stays in this transaction. Removing the last target
			// from the original registration also deletes that registration.
			deleteTargetFromRegr(origRgtr, targetName, targetType, false, connection);
			connection.commit();
			commit = true;
		}
		catch(SQLException e)
		{
			String msg = new StringBuffer().append("Error while processing the out of place record for target (name, type): ").append(targetName).append(", ").append(targetType).toString();
			HarvesterUtil.logErrorMessage(sLog,e,msg);
			throw new HarvesterException(msg,e);

		}
		finally
		{
			if(!commit)
			{
				JDBCUtil.forceTransactionRollback(connection);
			}
		}
		return newRgtr;
	}

	/**
	 * The block first unmaps the target from the registration, then deletes the registration row
	 * only if no mapping is left. Example: a registration with two targets keeps its row after one
	 * delete, and loses it after the second. Commit and rollback happen here only when commit is
	 * true.
	 */
	public static void deleteTargetFromRegr(RegistrationDO origRgtr, String targetName, String targetType, boolean commit, Connection connection) throws HarvesterException
	{
		PreparedStatement pStmt = null;
		long rgtrId = origRgtr.getRegrId();
		try
		{
			pStmt = connection.prepareStatement("begin \n" +
					"delete from em_ocm_rgtr_target_map where rgtr_id = ? and target_guid in (select target_guid from mgmt_targets where target_name = ? and target_type = ?); \n" +
					"delete from em_ocm_registrations r where r.rgtr_id = ? and not exists (select 'x' from em_ocm_rgtr_target_map where rgtr_id = r.rgtr_id); \n" +
					"end;\n");
			pStmt.setLong(1, rgtrId);
			pStmt.setString(2, targetName);
			pStmt.setString(3, targetType);
			pStmt.setLong(4, rgtrId);
			pStmt.executeUpdate();
			if(commit)
			{
				connection.commit();
			}
		}
		catch(SQLException e)
		{
			if(commit)
			{
				JDBCUtil.forceTransactionRollback(connection);
			}
			String msg = new StringBuffer().append("Deleting target : ").append(targetName).append(",").append(targetType).append(" from registration with rgtr id: ").append(rgtrId).toString();
			HarvesterUtil.logErrorMessage(sLog,e,msg);
			throw new HarvesterException(msg, e);
		}
		finally
		{
			if(pStmt != null)
			{
				JDBCUtil.close(pStmt);
			}
		}
	}
    // check if the registration is still pending
	public static boolean isPendingRegistration(long regId, Connection connection) throws HarvesterException
	{
		RegistrationDO rdo = getRegrForId(regId, connection);
		if(sLog.isDebugEnabled())
		{
			sLog.debug(new StringBuffer().append("Registration id: ").append(regId).toString());
			sLog.debug(new StringBuffer().append("Reg obj: ").append(rdo).toString());
			sLog.debug(new StringBuffer().append("Reg obj getRegrStat(): ").append(rdo != null ? rdo.getRegrStat():"null" ).toString());
		}
		if(rdo == null)
		{
			return false;
		}
		if(rdo.getRegrStat().equals("PENDING"))
		{
			return true;
		}
		return false;
	}

	/**
	 * Returns null when no row has this id.
	 */
	public static RegistrationDO getRegrForId(long regId, Connection connection) throws HarvesterException
	{
		PreparedStatement pStmt = null;
		ResultSet rs = null;
		RegistrationDO rdo = null;

		try
		{
			pStmt = connection.prepareStatement("select r.RGTR_ID, " +
					"r.HOSTNAME, " +
					"r.ORACLE_HOME, " +
					"r.ORACLE_CONFIG_HOME, " +
					"r.RGTR_TYP, " +
					"r.GC_HOSTNAME, " +
					"r.GC_ORACLE_HOME, " +
					"r.GC_RGTR_KEY, " +
					"r.ORG_ID, " +
					"r.METALINK_ID, " +
					"r.CSI, " +
					"r.CLIENT_KEY, "+
					"r.IS_AUTHENTICATED, " +
					"r.IS_UNIQUE_CSI, " +
					"r.IS_FAKE_OH, " +
					"r.IS_FAKE_HOST, " +
					"r.RGTR_STATUS, "+
					"r.CIPHER_TXT_ID from "+
					"em_ocm_registrations r " +
					" where r.RGTR_ID = ?");
			pStmt.setLong(1, regId);
			rs = pStmt.executeQuery();
			rdo = processRegResultSet(rs);
		}
		catch(SQLException e)
		{
			String msg = new StringBuffer().append("Error in getting registration for registration id: ").append(regId).toString();
			HarvesterUtil.logErrorMessage(sLog,e,msg);
			throw new HarvesterException(msg, e);
		}
		finally
		{
			if(rs != null)
			{
				JDBCUtil.close(rs);
			}
			if(pStmt != null)
			{
				JDBCUtil.close(pStmt);
			}
		}
		return rdo;
	}

	/**
	 * When the lookup returns null, nothing is cached and the next call queries again.
	 */
	public static RegistrationDO getDefaultRegr(Connection connection) throws HarvesterException
	{
		if(cacheDefaultRegistration == null)
		{
			cacheDefaultRegistration = getDefaultRegrInternal(connection);
		}
		return cacheDefaultRegistration;
	}

	/**
	 * Reads the database directly rather than the cache, so it reflects the current status.
	 */
	public static boolean isDefaultRegPending(Connection connection) throws HarvesterException
	{
		RegistrationDO rdo = getDefaultRegrInternal(connection);
		if(rdo.getRegrStat().equals("PENDING"))
		{
			return true;
		}
		return false;
	}

	/**
	 * Reads the resynWithOCMCollector setting and keeps the last row if there are several. "true"
	 * returns true. "anon_to_auth" returns true while the default registration is unauthenticated;
	 * once it is authenticated, the signal is cleared and committed, and false is returned. Any
	 * other value or no row returns false.
	 */
	public static boolean resyncWithOCMCollector(Connection connection) throws HarvesterException
	{
		PreparedStatement pStmt = null;
		ResultSet rs = null;
		String val = null;
		try
		{
			pStmt = connection.prepareStatement("select str_value from mgmt_ocm_upl_props where name = 'resynWithOCMCollector'");
			rs = pStmt.executeQuery();
			while(rs.next())
			{
				val = rs.getString(1);
			}
			if(sLog.isDebugEnabled())
			{
				sLog.debug(new StringBuffer().append("resyncWithOCMCollector value of resyncVal: ").append(val).toString());
			}
			if(val != null && val.equalsIgnoreCase("anon_to_auth"))
			{
				if(!getDefaultRegrInternal(connection).isAuth()) //default registration needs to be associated with valid CSI & Metalink ID
				{
					return true;
				}
				// Falls through to the "true" check with val still "anon_to_auth", which fails, so
				// the method ends with false.
				clearResyncWithOCMSignal(connection);
			}
			if(val != null && val.equalsIgnoreCase("true"))
			{
				return true;
			}
		}
		catch(SQLException e)
		{
			String msg = "Error in getting resyncWithCollector signal";
			HarvesterUtil.logErrorMessage(sLog,e,msg);
			throw new HarvesterException(msg, e);
		}
		finally
		{
			if(rs != null)
			{
				JDBCUtil.close(rs);
			}
			if(pStmt != null)
			{
				JDBCUtil.close(pStmt);
			}
		}
		return false;
	}

	public static void addResyncWithOCMSignal(Connection connection) throws HarvesterException
	{
		updateResyncWithOCMSignal(connection, "anon_to_auth");
	}

	public static void clearResyncWithOCMSignal(Connection connection) throws HarvesterException
	{
		updateResyncWithOCMSignal(connection, "false");
	}

	/**
	 * MERGE against dual inserts the setting the first time and updates it afterwards. The same
	 * value is bound twice, once for each branch. Commits on success and does not roll back on
	 * failure.
	 */
	private static void updateResyncWithOCMSignal(Connection connection, String val) throws HarvesterException
	{
		PreparedStatement pStmt = null;
		try
		{
			pStmt = connection.prepareStatement("MERGE INTO mgmt_ocm_upl_props p "+
									" USING dual ON ( name = 'resynWithOCMCollector' ) "+
									" WHEN MATCHED THEN UPDATE SET p.str_value = ? "+
									" WHEN NOT MATCHED THEN INSERT (name, str_value) VALUES ('resynWithOCMCollector', ?)");
			pStmt.setString(1, val);
			pStmt.setString(2, val);
			pStmt.executeUpdate();
			connection.commit();
		}
		catch(SQLException e)
		{
			String msg = new StringBuffer().append("Error in updating the resynWithOCMCollector value to ").append(val).toString();
			HarvesterUtil.logErrorMessage(sLog,e,msg);
			throw new HarvesterException(msg, e);
		}
		finally
		{
			if(pStmt != null)
			{
				JDBCUtil.close(pStmt);
			}
		}
	}

	/**
	 * When the target is mapped to several registrations, only the first row returned is used.
	 * Returns null when the target is unmapped or unknown.
	 */
	public static RegistrationDO getRegrForTarget(String targetName, String targetType, Connection connection) throws HarvesterException
	{
		PreparedStatement pStmt = null;
		ResultSet rs = null;
		RegistrationDO rdo = null;

		try
		{
			pStmt = connection.prepareStatement("select r.RGTR_ID, " +
					"r.HOSTNAME, " +
					"r.ORACLE_HOME, " +
					"r.ORACLE_CONFIG_HOME, " +
					"r.RGTR_TYP, " +
					"r.GC_HOSTNAME, " +
					"r.GC_ORACLE_HOME, " +
					"r.GC_RGTR_KEY, " +
					"r.ORG_ID, " +
					"r.METALINK_ID, " +
					"r.CSI, " +
					"r.CLIENT_KEY, "+
					"r.IS_AUTHENTICATED, " +
					"r.IS_UNIQUE_CSI, " +
					"r.IS_FAKE_OH, " +
					"r.IS_FAKE_HOST, " +
					"r.RGTR_STATUS, "+
					"r.CIPHER_TXT_ID from "+
					"em_ocm_registrations r , em_ocm_rgtr_target_map m, mgmt_targets t" +
					" where r.RGTR_ID = m.rgtr_id and m.target_guid = t.target_guid and t.target_name = ? and t.target_type = ?");
			pStmt.setString(1, targetName);
			pStmt.setString(2, targetType);
			rs = pStmt.executeQuery();
			rdo = processRegResultSet(rs);
		}
		catch(SQLException e)
		{
			String msg = new StringBuffer().append("Error in getting registration for target with target_name=").append(targetName).append(", targetType=").append(targetType).toString();
			HarvesterUtil.logErrorMessage(sLog,e,msg);
			throw new HarvesterException(msg, e);
		}
		finally
		{
			if(rs != null)
			{
				JDBCUtil.close(rs);
			}
			if(pStmt != null)
			{
				JDBCUtil.close(pStmt);
			}
		}
		return rdo;
	}

	/**
	 * Matches all three of host, home and config home exactly, for GC registrations only. A null
	 * argument binds a SQL null, which matches no row.
	 */
	public static RegistrationDO getRegrForHostAndOracleHome(String host, String oracleHome, String oracleConfigHome, Connection connection) throws HarvesterException
	{
		PreparedStatement pStmt = null;
		ResultSet rs = null;
		RegistrationDO rdo = null;

		try
		{
			pStmt = connection.prepareStatement("select r.RGTR_ID, " +
					"r.HOSTNAME, " +
					"r.ORACLE_HOME, " +
					"r.ORACLE_CONFIG_HOME, " +
					"r.RGTR_TYP, " +
					"r.GC_HOSTNAME, " +
					"r.GC_ORACLE_HOME, " +
					"r.GC_RGTR_KEY, " +
					"r.ORG_ID, " +
					"r.METALINK_ID, " +
					"r.CSI, " +
					"r.CLIENT_KEY, "+
					"r.IS_AUTHENTICATED, " +
					"r.IS_UNIQUE_CSI, " +
					"r.IS_FAKE_OH, " +
					"r.IS_FAKE_HOST, " +
					"r.RGTR_STATUS, "+
					"r.CIPHER_TXT_ID from "+
					"em_ocm_registrations r " +
					" where r.hostname = ? and r.oracle_home = ? and r.oracle_config_home = ? and RGTR_TYP = 'GC'");
			pStmt.setString(1, host);
			pStmt.setString(2, oracleHome);
			pStmt.setString(3, oracleConfigHome);
			rs = pStmt.executeQuery();
			rdo = processRegResultSet(rs);
		}
		catch(SQLException e)
		{
			String msg = new StringBuffer().append("Error in getting registration for host=").append(host).append(" and  oracleHome=").append(oracleHome).toString();
			HarvesterUtil.logErrorMessage(sLog,e,msg);
			throw new HarvesterException(msg, e);
		}
		finally
		{
			if(rs != null)
			{
				JDBCUtil.close(rs);
			}
			if(pStmt != null)
			{
				JDBCUtil.close(pStmt);
			}
		}
		return rdo;
	}

	/**
	 * Returns every GC registration on the host, or an empty list when there are none.
	 */
	public static List getRegsForHost(String hostName, Connection connection) throws HarvesterException
	{
		PreparedStatement pStmt = null;
		ResultSet rs = null;
		List<RegistrationDO> lst = null;

		try
		{
			pStmt = connection.prepareStatement("select r.RGTR_ID, " +
					"r.HOSTNAME, " +
					"r.ORACLE_HOME, " +
					"r.ORACLE_CONFIG_HOME, " +
					"r.RGTR_TYP, " +
					"r.GC_HOSTNAME, " +
					"r.GC_ORACLE_HOME, " +
					"r.GC_RGTR_KEY, " +
					"r.ORG_ID, " +
					"r.METALINK_ID, " +
					"r.CSI, " +
					"r.CLIENT_KEY, "+
					"r.IS_AUTHENTICATED, " +
					"r.IS_UNIQUE_CSI, " +
					"r.IS_FAKE_OH, " +
					"r.IS_FAKE_HOST, " +
					"r.RGTR_STATUS, "+
					"r.CIPHER_TXT_ID from "+
					"em_ocm_registrations r " +
					" where r.hostname = ? and RGTR_TYP = 'GC'");
			pStmt.setString(1, hostName);
			rs = pStmt.executeQuery();
			lst = processRegResultSetWithList(rs);
		}
		catch(SQLException e)
		{
			String msg = new StringBuffer().append("Error in getting registration for host=").append(hostName).toString();
			HarvesterUtil.logErrorMessage(sLog,e,msg);
			throw new HarvesterException(msg, e);
		}
		finally
		{
			if(rs != null)
			{
				JDBCUtil.close(rs);
			}
			if(pStmt != null)
			{
				JDBCUtil.close(pStmt);
			}
		}
		return lst;
	}

	/**
	 * GC_RGTR_KEY holds an id into SecurityUtil's storage, so it is resolved there. Uses the
	 * cached default registration and returns null when there is none.
	 */
	public static String gcRegrGuid(Connection connection) throws HarvesterException
	{
		String guid = null;
		RegistrationDO def = getDefaultRegr(connection);
		if(def != null)
		{
			guid = SecurityUtil.getSecureInfo(def.getGcGuid(), connection);
		}
		return guid;
	}

	/**
	 * Returns the last gc_repo_url row read, or null when the setting is absent.
	 */
	public static String getRepoUrl(Connection connection) throws HarvesterException
	{
		PreparedStatement pStmt = null;
		ResultSet rs = null;
		String repo = null;
		try
		{
			pStmt = connection.prepareStatement("select str_value from mgmt_ocm_upl_props where name = 'gc_repo_url'");
			rs = pStmt.executeQuery();
			while(rs.next())
			{
				repo = rs.getString(1);
			}
		}
		catch(SQLException e)
		{
			String msg = "Error in getting repoUrl for GCHarvester";
			HarvesterUtil.logErrorMessage(sLog,e,msg);
			throw new HarvesterException(msg, e);
		}
		finally
		{
			if(rs != null)
			{
				JDBCUtil.close(rs);
			}
			if(pStmt != null)
			{
				JDBCUtil.close(pStmt);
			}
		}
		return repo;
	}
	
	/**
	 * Resolves the registration's stored cipher text id back to its clear text through
	 * SecurityUtil.
	 */
	public static String getCipherTxt(RegistrationDO rgtr, Connection connection) throws HarvesterException
	{
		
		return SecurityUtil.getSecureInfo(rgtr.getCipherTxtId(), connection);
	}

	public static String getCipherTxtForDefaultReg(Connection connection) throws HarvesterException
	{
		RegistrationDO def = getDefaultRegrInternal(connection);
		
		return getCipherTxt(def, connection);
	}

	/**
	 * Joins the registration to the default_reg_id setting written by insertDefaultRegistration,
	 * and returns null when that setting or its row is missing.
	 */
	private static RegistrationDO getDefaultRegrInternal(Connection connection) throws HarvesterException
	{
		PreparedStatement pStmt = null;
		ResultSet rs = null;
		RegistrationDO rdo = null;

		try
		{
			pStmt = connection.prepareStatement("select r.RGTR_ID, " +
					"r.HOSTNAME, " +
					"r.ORACLE_HOME, " +
					"r.ORACLE_CONFIG_HOME, " +
					"r.RGTR_TYP, " +
					"r.GC_HOSTNAME, " +
					"r.GC_ORACLE_HOME, " +
					"r.GC_RGTR_KEY, " +
					"r.ORG_ID, " +
					"r.METALINK_ID, " +
					"r.CSI, " +
					"r.CLIENT_KEY, "+
					"r.IS_AUTHENTICATED, " +
					"r.IS_UNIQUE_CSI, " +
					"r.IS_FAKE_OH, " +
					"r.IS_FAKE_HOST, " +
					"r.RGTR_STATUS, "+
					"r.CIPHER_TXT_ID from "+
					"em_ocm_registrations r , mgmt_ocm_upl_props p" +
					" where r.RGTR_ID = p.num_value and p.name = 'default_reg_id'");
			rs = pStmt.executeQuery();
			rdo = processRegResultSet(rs);
		}
		catch(SQLException e)
		{
			String msg = "Error in getting default registration";
			HarvesterUtil.logErrorMessage(sLog,e,msg);
			throw new HarvesterException(msg, e);
		}
		finally
		{
			if(rs != null)
			{
				JDBCUtil.close(rs);
			}
			if(pStmt != null)
			{
				JDBCUtil.close(pStmt);
			}
		}
		return rdo;
	}

	/**
	 * With commit=false the caller owns the transaction and is expected to roll back. With
	 * commit=true this method commits, or rolls back on SQLException. The caller supplies regrId,
	 * normally taken from EM_OCM_REGISTRATIONS_SEQ.
	 */
	private static void insertRegistrationInternal(RegistrationDO rdo, long regrId, boolean commit, Connection connection) throws HarvesterException
	{
		PreparedStatement pStmt = null;
		try
		{
			pStmt = connection.prepareStatement("insert into em_ocm_registrations(" +
					"RGTR_ID, " +
					"HOSTNAME, " +
					"ORACLE_HOME, " +
					"ORACLE_CONFIG_HOME, " +
					"RGTR_TYP, " +
					"GC_HOSTNAME, " +
					"GC_ORACLE_HOME, " +
					"GC_RGTR_KEY, " +
					"ORG_ID, " +
					"METALINK_ID, " +
					"CSI, " +
					"CLIENT_KEY, "+
					"IS_AUTHENTICATED, " +
					"IS_UNIQUE_CSI, " +
					"IS_FAKE_OH, " +
					"IS_FAKE_HOST, " +
					"RGTR_STATUS, "+
					"CIPHER_TXT_ID, " +
					"CREATE_DT, "+
					"CREATED_BY" +
					") values"+
					"(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, sysdate, ?)");

			// Host, home, config home, type and status are bound with setString. Optional columns
			// go through setNullOrString, which binds a typed null.
			pStmt.setLong(1, regrId);
			pStmt.setString(2, rdo.getHostName());
			pStmt.setString(3, rdo.getOracleHome());
			pStmt.setString(4, rdo.getOracleConfigHome());
			pStmt.setString(5, rdo.getRegrType());
			setNullOrString(pStmt, 6, rdo.getGcHostName());
			setNullOrString(pStmt, 7, rdo.getGcOracleHome());
			setNullOrString(pStmt, 8, rdo.getGcGuid());
			setNullOrString(pStmt, 9, rdo.getOrgId());
			setNullOrString(pStmt, 10, rdo.getMetalinkId());
			setNullOrString(pStmt, 11, rdo.getCsi());
			setNullOrString(pStmt, 12, rdo.getClientKey());
			pStmt.setInt(13, bolToInt(rdo.isAuth()));
			pStmt.setInt(14, bolToInt(rdo.isUniqueCSI()));
			pStmt.setInt(15, bolToInt(rdo.isFakeOH()));
			pStmt.setInt(16, bolToInt(rdo.isFakeHost()));
			pStmt.setString(17, rdo.getRegrStat());
			setNullOrString(pStmt, 18, rdo.getCipherTxtId());
			pStmt.setString(19, GC_HARVESTER_JOB_NM);
			pStmt.executeUpdate();
			// The id is stored on the object only after the row exists, so a failed insert leaves
			// rdo's old id unchanged.
			rdo.setRegrId(regrId);
			if(commit)
            {
                connection.commit();
            }
		}
		catch(SQLException e)
		{
            if(commit)
            {
                JDBCUtil.forceTransactionRollback(connection);
            }
			String msg = new StringBuffer().append("host: ").append(rdo.getHostName()).append(",oh: ").append(rdo.getOracleHome()).append(" registration has error while inserting the record").toString();
			HarvesterUtil.logErrorMessage(sLog,e,msg);
			throw new HarvesterException(msg,e);
		}
		finally
		{
			if(pStmt != null)
			{
				JDBCUtil.close(pStmt);
			}
		}
	}

	/**
	 * The commit flag works as in insertRegistrationInternal. Unless ignorePending is true, a row
	 * in PENDING status is excluded from the update.
	 */
	private static void updateRegistrationInternal(RegistrationDO rdo, boolean commit, boolean ignorePending, Connection connection) throws HarvesterException
	{
		PreparedStatement pStmt = null;
                // All columns, including RGTR_STATUS, are overwritten from rdo, so rdo must carry
                // complete current values and not only the changed ones.
                String query = "update em_ocm_registrations set HOSTNAME = ?, ORACLE_HOME = ?, ORACLE_CONFIG_HOME = ?, RGTR_TYP = ?, GC_HOSTNAME = ?, GC_ORACLE_HOME = ?, GC_RGTR_KEY = ?, ORG_ID = ?, METALINK_ID = ?, CSI = ?, CLIENT_KEY = ?, IS_AUTHENTICATED = ?, IS_UNIQUE_CSI = ?, IS_FAKE_OH = ?, IS_FAKE_HOST = ?, RGTR_STATUS = ?, CIPHER_TXT_ID = ?, UPDATE_DT = sysdate, UPDATED_BY = ?  where RGTR_ID = ? and RGTR_STATUS != 'PENDING'";
                if(ignorePending)
                {
                    query = "update em_ocm_registrations set HOSTNAME = ?, ORACLE_HOME = ?, ORACLE_CONFIG_HOME = ?, RGTR_TYP = ?, GC_HOSTNAME = ?, GC_ORACLE_HOME = ?, GC_RGTR_KEY = ?, ORG_ID = ?, METALINK_ID = ?, CSI = ?, CLIENT_KEY = ?, IS_AUTHENTICATED = ?, IS_UNIQUE_CSI = ?, IS_FAKE_OH = ?, IS_FAKE_HOST = ?, RGTR_STATUS = ?, CIPHER_TXT_ID = ?, UPDATE_DT = sysdate, UPDATED_BY = ?  where RGTR_ID = ?";
                }
		try
		{
			pStmt = connection.prepareStatement(query);
			pStmt.setString(1, rdo.getHostName());
			pStmt.setString(2, rdo.getOracleHome());
			pStmt.setString(3, rdo.getOracleConfigHome());
			pStmt.setString(4, rdo.getRegrType());
			setNullOrString(pStmt, 5, rdo.getGcHostName());
			setNullOrString(pStmt, 6, rdo.getGcOracleHome());
			setNullOrString(pStmt, 7, rdo.getGcGuid());
			setNullOrString(pStmt, 8, rdo.getOrgId());
			setNullOrString(pStmt, 9, rdo.getMetalinkId());
			setNullOrString(pStmt, 10, rdo.getCsi());
			setNullOrString(pStmt, 11, rdo.getClientKey());
			pStmt.setInt(12, bolToInt(rdo.isAuth()));
			pStmt.setInt(13, bolToInt(rdo.isUniqueCSI()));
			pStmt.setInt(14, bolToInt(rdo.isFakeOH()));
			pStmt.setInt(15, bolToInt(rdo.isFakeHost()));
			pStmt.setString(16, rdo.getRegrStat());
			setNullOrString(pStmt, 17, rdo.getCipherTxtId());
			pStmt.setString(18, GC_HARVESTER_JOB_NM);
			pStmt.setLong(19, rdo.getRegrId());
				
			int result = pStmt.executeUpdate();
			// Zero rows means the row is PENDING and ignorePending was false, or no row has this
			// id. Both cases raise HarvesterException with the same PENDING message, which the
			// caller must roll back.
			if(result == 0)
			{
				if(sLog.isDebugEnabled())
				{
					sLog.debug(new StringBuffer().append("Update of registration failed as it is PENDING status. This will be processed in next GC Harvester run. Registration Id: ").append(rdo.getRegrId()).toString());
				}
				throw new HarvesterException(new StringBuffer().append("Update of registration failed as it is PENDING status. This will be processed in next GC Harvester run. Registration Id: ").append(rdo.getRegrId()).toString());
			}
            if(commit)
            {
                connection.commit();
            }
		}
		catch(SQLException e)
		{
            if(commit)
            {
                JDBCUtil.forceTransactionRollback(connection);
            }
			String msg = new StringBuffer().append("Error while updating a registration with registration id: ").append(rdo.getRegrId()).toString();
			HarvesterUtil.logErrorMessage(sLog,e,msg);
			throw new HarvesterException(msg,e);
		}
		finally
		{
			if(pStmt != null)
			{
				JDBCUtil.close(pStmt);
			}
		}
	}

	/**
	 * Copies mappings with INSERT ... SELECT and leaves the source rows in place. Example: a fake
	 * with targets T1 and T2 gives the new registration its own rows for T1 and T2. Any constraint
	 * violation on the map table surfaces as SQLException.
	 */
	private static void moveTargets(long fromRegId, long toRegId, Connection connection) throws SQLException
	{
		PreparedStatement pStmt = null;
		try
		{
			pStmt = connection.prepareStatement("insert into em_ocm_rgtr_target_map(rgtr_id, target_guid) " +
					"select ?, target_guid from em_ocm_rgtr_target_map where rgtr_id = ?");
			pStmt.setLong(1, toRegId);
			pStmt.setLong(2, fromRegId);
			pStmt.executeUpdate();
		}
		finally
		{
			if(pStmt != null)
			{
				JDBCUtil.close(pStmt);
			}
		}
	}

	/**
	 * Mappings are deleted before the registration row in one block. Neither step commits.
	 */
	private static void deleteRegistration(long regId, Connection connection) throws SQLException
	{
		PreparedStatement pStmt = null;
		try
		{
			pStmt = connection.prepareStatement("begin \n" +
					"delete from em_ocm_rgtr_target_map where rgtr_id = ?; \n" +
					"delete from em_ocm_registrations where rgtr_id = ?; \n" +
					"end; \n");
			pStmt.setLong(1, regId);
			pStmt.setLong(2, regId);
			pStmt.executeUpdate();
		}
		finally
		{
			if(pStmt != null)
			{
				JDBCUtil.close(pStmt);
			}
		}
	}

	/**
	 * Binds a typed VARCHAR null for null values, since setString is not used for nulls here.
	 */
	private static void setNullOrString(PreparedStatement pStmt, int index, String val) throws SQLException
	{
		if(val == null)
		{
			pStmt.setNull(index, Types.VARCHAR);
		}
		else
		{
			pStmt.setString(index, val);
		}
	}
	/**
	 * Returns the first mapped row, or null when the result set is empty.
	 */
	private static RegistrationDO processRegResultSet(ResultSet rs) throws SQLException
	{
		RegistrationDO rdo = null;
		ArrayList lst = processRegResultSetWithList(rs);
		if(lst != null && lst.size() > 0)
		{
			rdo =  (RegistrationDO) lst.get(0);
		}
		return rdo;
	}

	/**
	 * Column positions 1 to 18 must match the select list used by every query above. Reordering a
	 * select breaks this mapping.
	 */
	private static ArrayList processRegResultSetWithList(ResultSet rs) throws SQLException
	{
		RegistrationDO rdo = null;
		ArrayList lst = new ArrayList();

		while(rs.next())
		{
			rdo = new RegistrationDO();
			rdo.setRegrId(rs.getLong(1));
			rdo.setHostName(rs.getString(2));
			rdo.setOracleHome(rs.getString(3));
			rdo.setOracleConfigHome(rs.getString(4));
			rdo.setRegrType(rs.getString(5));
			rdo.setGcHostName(rs.getString(6));
			rdo.setGcOracleHome(rs.getString(7));
			rdo.setGcGuid(rs.getString(8));
			rdo.setOrgId(rs.getString(9));
			rdo.setMetalinkId(rs.getString(10));
			rdo.setCsi(rs.getString(11));
			rdo.setClientKey(rs.getString(12));
			rdo.setIsAuth(intToBol(rs.getInt(13)));
			rdo.setIsuniqueCSI(intToBol(rs.getInt(14)));
			rdo.setIsFakeOH(intToBol(rs.getInt(15)));
			rdo.setIsFakeHost(intToBol(rs.getInt(16)));
			rdo.setRegrStat(rs.getString(17));
			rdo.setCipherTxtId(rs.getString(18));
			lst.add(rdo);
		}
		return lst;
	}

	private static int bolToInt(boolean bol)
	{
		if(bol)
		{
			return 1;
		}
		return 0;
	}

	/**
	 * Only 1 maps to true. 0, 2 or a SQL null (read by getInt as 0) map to false.
	 */
	private static boolean intToBol(int i)
	{
		if(i == 1)
		{
			return true;
		}
		return false;
	}

	/**
	 * A plain insert. It adds a second default_reg_id row if one already exists, and
	 * getDefaultRegrInternal would then pick whichever row comes first.
	 */
	private static void insertDefaultId(long regId, Connection connection) throws SQLException
	{
		PreparedStatement pStmt = null;
		try
		{
			pStmt = connection.prepareStatement("insert into mgmt_ocm_upl_props(name, num_value) values('default_reg_id', ?)");
			pStmt.setLong(1, regId);
			pStmt.executeUpdate();
		}
		finally
		{
			if(pStmt != null)
			{
				JDBCUtil.close(pStmt);
			}
		}
	}

	/**
	 * Used when creating the default registration. Updates go through updateRepoUrl, which changes
	 * nothing if the row does not exist.
	 */
	private static void insertRepoUrl(String repoUrl, Connection connection) throws SQLException
	{
		PreparedStatement pStmt = null;
		try
		{
			pStmt = connection.prepareStatement("insert into mgmt_ocm_upl_props(name, str_value) values('gc_repo_url',?)");
			pStmt.setString(1, repoUrl);
			pStmt.executeUpdate();
		}
		finally
		{
			if(pStmt != null)
			{
				JDBCUtil.close(pStmt);
			}
		}
	}

	private static void updateRepoUrl(String repoUrl, Connection connection) throws SQLException
	{
		PreparedStatement pStmt = null;
		try
		{
			pStmt = connection.prepareStatement("update mgmt_ocm_upl_props set str_value = ? where name = 'gc_repo_url'");
			pStmt.setString(1, repoUrl);
			pStmt.executeUpdate();
		}
		finally
		{
			if(pStmt != null)
			{
				JDBCUtil.close(pStmt);
			}
		}
	}

	/**
	 * Removes the changes_ts setting; the method is called only when a default registration is
	 * inserted.
	 */
	private static void deleteChangeTS(Connection connection) throws SQLException
	{
		PreparedStatement pStmt = null;
		try
		{
			pStmt = connection.prepareStatement("delete from mgmt_ocm_upl_props where name = 'changes_ts'");
			pStmt.executeUpdate();
		}
		finally
		{
			if(pStmt != null)
			{
				JDBCUtil.close(pStmt);
			}
		}
	}

	/**
	 * The target guid comes from a scalar subquery on name and type, so a name and type that match
	 * more than one target raise an SQLException. After mapping, the registration's csi is written
	 * into the target's properties. innerCommit decides whether this method commits and rolls
	 * back, or leaves that to the caller.
	 */
	private static void addTargetToRegrInternal(RegistrationDO rdo, long regrId, String targetName, String targetType, boolean innerCommit, Connection connection) throws HarvesterException
	{
		PreparedStatement pStmt = null;
		try
		{
			pStmt = connection.prepareStatement("insert into em_ocm_rgtr_target_map(rgtr_id, target_guid) values( ?, (select target_guid from mgmt_targets where target_name = ? and target_type = ? ))");
			pStmt.setLong(1, regrId);
			pStmt.setString(2, targetName);
			pStmt.setString(3, targetType);
			pStmt.executeUpdate();
			
			updateCSIForNewTargetInternal(rdo, targetName, targetType, connection);
			if(innerCommit)
			{
				connection.commit();
			}
		}
		catch(SQLException e)
		{
			if(innerCommit)
			{
				JDBCUtil.forceTransactionRollback(connection);
			}
			String msg = new StringBuffer().append("Error while inserting target to a registration: REGR_ID: ").append(regrId).append(", TargetName: ").append(targetName).append(", TargetType: ").append(targetType).toString();
			HarvesterUtil.logErrorMessage(sLog,e,msg);
			throw new HarvesterException(msg,e);
		}
		catch(HarvesterException e)
		{
			if(innerCommit)
			{
				JDBCUtil.forceTransactionRollback(connection);
			}
			throw e;
		}
		finally
		{
			if(pStmt != null)
			{				
				JDBCUtil.close(pStmt);
			}
		}
	}

	/**
	 * Sets the target's csi property to rdo's csi, which may be null. No commit happens here.
	 */
	private static void updateCSIForNewTargetInternal(RegistrationDO rdo, String targetName, String targetType, Connection connection) throws HarvesterException
	{

		CallableStatement cStmt = null;
		try
		{
			cStmt = connection.prepareCall("begin "+
						"mgmt_properties.set_target_property"+
							"(?, "+
							" ?, "+
							" mgmt_properties.ORCL_GTP_CSI, "+
							" mgmt_properties.INSTANCE, "+
							" ?); "+
					"end;");
			cStmt.setString(1, targetName);
			cStmt.setString(2, targetType);
			cStmt.setString(3, rdo.getCsi());
			cStmt.execute();

		}
		catch(SQLException e)
		{
			String msg = new StringBuffer().append("Error while updating csi target property for the target belonging to the registration with: REGR_ID, TargetName, TargetType as : ").append(rdo.getRegrId()).append(" ").append(targetName).append(" ").append(targetType).toString();
			HarvesterUtil.logErrorMessage(sLog,e,msg);
			throw new HarvesterException(msg,e);
		}
		finally
		{
			if(cStmt != null)
			{
				JDBCUtil.close(cStmt);
			}
		}
	}

	/**
	 * Like updateProxyTargetCSIPropInternal, but limited to the targets mapped to one registration
	 * id. No commit happens here.
	 */
	private static void updateCSIForTargetRegrInternal(long regId, Connection connection) throws HarvesterException
	{
		PreparedStatement pStmt = null;
		try
		{
			pStmt = connection.prepareStatement("DECLARE l_prop_error               NUMBER; l_prop_error_record        MGMT_TARGET_PROPERTY_OBJ; l_prop_obj_array           MGMT_TARGET_PROPERTY_OBJ_ARRAY; begin select MGMT_TARGET_PROPERTY_OBJ(t.target_name,"+
					"          t.target_type, "+
					"           em_properties.csi_display_name, "+
					"           mgmt_properties.INSTANCE, "+
					"           r.csi) "+
					"    bulk collect into l_prop_obj_array "+
					"    from em_ocm_registrations r, "+
					"         em_ocm_rgtr_target_map m, "+
					"         mgmt_targets t "+
					"    where r.rgtr_id = ? "+
					"     and m.rgtr_id = r.rgtr_id "+
					"     and t.target_guid = m.target_guid; "+
					"    em_properties.bulk_update_properties "+
					" (l_prop_obj_array,l_prop_error,l_prop_error_record); "+
					" END; ");
			pStmt.setLong(1, regId);
			pStmt.executeUpdate();
		}
		catch(SQLException e)
		{
			String msg = new StringBuffer().append("Error while updating csi target property of all the targets belonging to the registration: REGR_ID: ").append(regId).toString();
			HarvesterUtil.logErrorMessage(sLog,e,msg);
			throw new HarvesterException(msg,e);
		}
		finally
		{
			if(pStmt != null)
			{
				JDBCUtil.close(pStmt);
			}
		}
	}

	private static long nextSequenceNumber(String seqName, Connection connection) throws HarvesterException
	{
		// The sequence name is placed directly into the SQL text because sequence names cannot be
		// bind parameters.
		String sql = new StringBuffer().append("select ").append(seqName).append(".nextval from dual").toString();
		PreparedStatement pStmt = null;
		ResultSet rs = null;
		// Stays 0 when the query returns no row; the last row read wins otherwise.
		long seqNo = 0;
		try
		{
			pStmt = connection.prepareStatement(sql);
			rs = pStmt.executeQuery();
			while(rs.next())
			{
				seqNo = rs.getLong(1);
			}
		}
		catch(SQLException e)
		{
			String msg = new StringBuffer().append("Error in get sequence number for the database sequence ").append(seqName).toString();
			HarvesterUtil.logErrorMessage(sLog,e,msg);
			throw new HarvesterException(msg,e);
		}
		finally
		{
			if(rs != null)
			{
				JDBCUtil.close(rs);
			}
			if(pStmt != null)
			{
				JDBCUtil.close(pStmt);
			}
		}
		return seqNo;
	}


}
