package oracle.sysman.ccr.gcharvester.targettype.convergence;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import oracle.jdbc.OracleConnection;
import oracle.sysman.ccr.gcharvester.HarvesterException;
import oracle.sysman.ccr.gcharvester.HarvesterMetadata;
import oracle.sysman.ccr.gcharvester.targettype.HarvesterTargetTypeDAO;
import oracle.sysman.ccr.gcharvester.targettype.HarvesterTargetTypeDO;
import oracle.sysman.ccr.gcharvester.util.HarvesterUtil;
import oracle.sysman.util.jdbc.JDBCUtil;

import org.apache.log4j.Category;

public class ConvergenceUtil
{
	private static final Category sLog = Category.getInstance(ConvergenceUtil.class
			.getName());

	private static final String DELETE_FROM_METRICS = 
		"delete from mgmt_ocm_upl_metrics where target_type = ?";

	/**
	 * Returns a List containing the names of all the converged target types.
	 * 
	 * @param repoConn -
	 *                The repository connection.
	 * @return A List containing the names of all the converged target types.
	 * @throws HarvesterException
	 */
	public static List getListOfCovergedTargetTypes(Connection repoConn) throws HarvesterException
	{
		return HarvesterTargetTypeDAO.getConvergedTargetTypes(repoConn);
	}

	/**
	 * Processes the target types that are pending convergence: each one is registered as converged in the
	 * harvester metadata and its old metric data is deleted, then the repository is repopulated and the
	 * transaction committed. On any error the transaction is rolled back.
	 * 
	 * @param repoConn -
	 *                The repository connection.
	 * @throws HarvesterException
	 */
	public static void processPendingConvergedTargetTypes(Connection repoConn) throws HarvesterException
	{
		final HarvesterMetadata harvesterMetadata = HarvesterMetadata
				.getInstance((OracleConnection) repoConn);
		try
		{
			List convertedTargetTypeList = HarvesterTargetTypeDAO.getPendingConvergedTargetType(repoConn);

			// With nothing pending the method returns without repopulating or committing, and it
			// never rolls back in that case.
			if (convertedTargetTypeList != null && !convertedTargetTypeList.isEmpty())
			{
				for (int i = 0; i < convertedTargetTypeList.size(); i++)
				{
					String convertedTargetType = (String) convertedTargetTypeList.get(i);
					if (sLog.isDebugEnabled())
					{
						sLog.debug("Converged target type" + convertedTargetType + " found.");
					}

					// This update and the delete below use the same connection, so for every type
					// they are committed together at the end or rolled back together.
					harvesterMetadata.replaceOrAddConvergedTargetType(convertedTargetType,
							(OracleConnection) repoConn);
					
					deleteOldDataForTargetType(convertedTargetType,
							(OracleConnection) repoConn);
				}

				// The repository is repopulated once, after all pending types have been
				// registered, not once per type.
				harvesterMetadata.populateRepository((OracleConnection) repoConn);

				harvesterMetadata.populateNewTargetsInRepository((OracleConnection) repoConn);

				repoConn.commit();
			}
		}
		catch (HarvesterException he)
		{
			// HarvesterException is rethrown unchanged after the rollback. Any other failure,
			// including an SQLException from the delete, is logged and wrapped below.
			JDBCUtil.forceTransactionRollback(repoConn);
			throw he;
		}
		catch (Exception e)
		{
			JDBCUtil.forceTransactionRollback(repoConn);
			String msg = "Error in processing the pending converged targets: " + e;
			HarvesterUtil.logErrorMessage(sLog, e, msg);
			throw new HarvesterException(msg, e);
		}

	}

	/**
	 * Returns true if the specified target type is converged else false.
	 * 
	 * @param targetType -
	 *                The target type to be looked for.
	 * @param repoConn -
	 *                The repository connection
	 * @return true if the mentioned target type is converged else false.
	 * @throws HarvesterException
	 */
	public static boolean isConverged(String targetType, Connection repoConn) throws HarvesterException
	{
		// Passing the type as both arguments makes the equality check pass for any non-null type,
		// so only the metadata decides.
		return isConverged(targetType, targetType, repoConn);
	}

	/**
	 * Returns true if the specified two target types are same and the value is converged else false.
	 * 
	 * @param targetType -
	 *                The target type to be looked for.
	 * @param targetTypeToCompare -
	 *                The target type to compare.
	 * @param repoConn -
	 *                The repository connection.
	 * @return true if the specified two target types are same and the value is converged
	 * @throws HarvesterException
	 */
	public static boolean isConverged(String targetType, String targetTypeToCompare, Connection repoConn)
			throws HarvesterException
	{
		boolean isConverged = false;
		// Different types give false without reading the metadata. A null targetType throws
		// NullPointerException.
		if (targetType.equals(targetTypeToCompare))
		{
			HarvesterMetadata harvesterMetadata = HarvesterMetadata.getInstance((OracleConnection) repoConn);
			HarvesterTargetTypeDO targetDO = harvesterMetadata.getHarvesterTargetType(targetType);
			// A type the harvester metadata does not know counts as not converged.
			if (targetDO != null)
			{
				isConverged = targetDO.isConverged();
			}
		}
		return isConverged;
	}
	
	/**
	 * Deletes every uploaded metric row for the type. It does not commit, so the caller owns the
	 * transaction. The statement is closed even when executeUpdate throws.
	 */
	private static void deleteOldDataForTargetType(String aTargetType,
										   Connection aConn) throws SQLException
	{
		PreparedStatement stmt = null;

		try
		{
			stmt = aConn.prepareStatement(DELETE_FROM_METRICS);

			stmt.setString(1, aTargetType);

			stmt.executeUpdate();
		}
		finally
		{
			JDBCUtil.close(stmt);
		}
	}
}
