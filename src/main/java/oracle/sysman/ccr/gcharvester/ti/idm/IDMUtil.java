/*
 * Rewrites an EM target name so that its farm-prefixed first segment becomes a Farm name. For
 * oracle_eps_server and oracle_federation the prefix is worked out from the name itself. For other
 * types, getFarmPrefix reads the farmPrefix property of the associated weblogic_domain through the
 * given connection, which is cast to OracleConnection.
 */
package oracle.sysman.ccr.gcharvester.ti.idm;

import java.sql.Connection;
import java.util.ArrayList;

import oracle.jdbc.OracleConnection;
import oracle.sysman.ccr.gcharvester.HarvesterException;
import oracle.sysman.eml.ecm.track.TrackUtilities;

import org.apache.log4j.Category;

public class IDMUtil {
	private static final Category s_log =
	      Category.getInstance(IDMUtil.class.getName());

	
	/** Replaces the farm prefix in the target name with the Farm name.
	 *
	 * @param targetName
	 * @param targetType
	 * @param dbConn
	 * @return the target name with the farm prefix replaced
	 * @throws HarvesterException 
	**/
	public static String getIDMTargetName(String targetName, String targetType, Connection dbConn) throws HarvesterException
	{
		if (s_log.isDebugEnabled())
		{
			s_log.debug ("Comes to IDM util");
		}	
		String adminSvrName = null;
		String systemOID = null;
		
		String[] token = targetName.split("/");
		
		for (int j = 0; j < token.length; j ++){
			if (s_log.isDebugEnabled())
			{
				s_log.debug ("token[" +j+ "] = " + token[j] + "\n");
			}
		}
		
		
		if ("oracle_eps_server".equals(targetType) 
			|| "oracle_federation".equals(targetType)	
				)
		{
			if (s_log.isDebugEnabled())
			{
				s_log.debug ("target type = " + targetType);
			}		
	
			// A leading '/' makes token[0] empty, so token[1] is the prefixed domain segment and
			// token[2] the plain domain; a name with fewer than three tokens throws here.
			String prefixedDomainName = token[1];
			String domainName = token[2];
			
			if (prefixedDomainName != null && domainName != null)
			{
				// For '/pfx_dom/dom/x', lastIndexOf('dom') in 'pfx_dom' is 4, so farmPrefix is
				// 'pfx'. The separator '_' stays and the name becomes '/Farm_dom/dom/x'. If the
				// domain is not found at index 1 or later, substring throws.
				String farmPrefix = prefixedDomainName.substring(0, prefixedDomainName.lastIndexOf(domainName) -1);
				
				if (s_log.isDebugEnabled())
				{
					s_log.debug ("IDMUTil: farmPrefix: " + farmPrefix);
				}
				
				// replaceFirst treats farmPrefix as a regular expression and replaces its first
				// match anywhere in the name.
				targetName = targetName.replaceFirst(farmPrefix, "Farm");
				
				if (s_log.isDebugEnabled())
				{
					s_log.debug ("IDMUTil: replaced: " + targetName);
				}
			}				
		}
		else
		{
			String prefixedDomainName = token[1];
			String farmPrefix = IDMUtil.getFarmPrefix(targetName, targetType, dbConn);
			if (prefixedDomainName != null && farmPrefix != null)
			{			
				// This branch replaces with 'Farm_'; a null prefix returns the name unchanged.
				targetName = targetName.replaceFirst(farmPrefix, "Farm_");
			}				
		}
		return targetName;		
	}
	
	public static String getFarmPrefix (String targetName, String type, Connection dbConn) throws HarvesterException
	{
		String farmPrefix = null;
		String SQL = "SELECT prop.property_value " +
		 "FROM mgmt_target_properties prop, mgmt_targets t, mgmt_targets tgt, mgmt_target_assocs asso " +
		 "WHERE t.target_name = :tn "	+
		 "AND t.target_guid= asso.source_target_guid "	+
		 "AND tgt.target_type='weblogic_domain' "	+
		 "AND tgt.target_guid= asso.assoc_target_guid "	+
		 "AND prop.target_guid= tgt.target_guid "	+
		 "AND prop.property_name='farmPrefix'";
		 ArrayList bindList = new ArrayList(1);
		 bindList.add(new Object[] {targetName} );		 
		 // result column types and sizes
		 final int[][] COL_TYPES = {
				 {
					 1
				 }, {
					 1024
				 }
			 };
		 
		 ArrayList rsList = null;
			try {
				// Only targetName is bound, to :tn; any Throwable is logged and rethrown as
				// HarvesterException, keeping the original as cause.
				rsList = TrackUtilities.executePreparedStatement((OracleConnection) dbConn,
						SQL, new int[] {1, 1}, bindList, COL_TYPES[0], COL_TYPES[1],
						false);
			}
			catch (Throwable e) {
				final String errMsg = "Getting farmPrefix for target failed: " + e.getMessage();
				s_log.error("GC OCM Harvester: " + errMsg);
				throw new HarvesterException(errMsg, e);
			}
	
		 if(null != rsList)
		 {
			 Object[] columns;
				// Only the first row's first column is read.
				columns = (Object[]) rsList.get(0);
				farmPrefix = (String)columns[0];
		 }	
		return farmPrefix;
	}


}
