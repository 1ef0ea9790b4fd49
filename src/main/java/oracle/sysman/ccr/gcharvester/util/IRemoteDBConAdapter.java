/*
 * Opens an EMConnection to a named target of a given type, given a repository connection.
 */
package oracle.sysman.ccr.gcharvester.util;

import oracle.sysman.util.jdbc.EMConnection;

public interface IRemoteDBConAdapter {
  final static String HOST = "HOST";
  final static String PORT = "PORT";
  final static String SID  = "SID";

  /**
   * Bind the target type first and the target name second. Each row returned is a name/value pair
   * for one of SID, MachineName, Port or Version.
   */
  public final static String TARGET_INFO = 
                      " select p.property_name propname, p.property_value propvalue from    mgmt_target_properties p, mgmt_targets t "
                       +" where p.property_name IN ('SID','MachineName','Port','Version')"
                       +"    and t.target_guid=p.target_guid and t.target_type= ? and t.target_name = ? ";

  public EMConnection getConnection( EMConnection repCon, String targetName, String targetType ) throws Exception;

}
