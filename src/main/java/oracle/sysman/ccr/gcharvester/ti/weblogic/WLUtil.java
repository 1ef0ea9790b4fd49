/*
 * Static helpers that rewrite WebLogic target names and read single values from the management
 * repository. Each lookup builds SQL with :tn/:tt placeholders and binds one row of values through
 * TrackUtilities.executePreparedStatement on the connection cast to OracleConnection. It wraps any
 * Throwable in a logged HarvesterException and reads column 0 of the first returned row.
 * getWLServerTargetName calls isJRFApplicable and then strips or replaces the leading domain
 * segment of the name. The other methods are independent lookups that fall back to null, the
 * unchanged name or a caller-supplied default when no result list comes back.
 */
package oracle.sysman.ccr.gcharvester.ti.weblogic;

import java.sql.Connection;
import java.util.ArrayList;

import oracle.jdbc.OracleConnection;
import oracle.sysman.ccr.gcharvester.HarvesterException;
import oracle.sysman.ccr.gcharvester.IgnoreTargetException;
import oracle.sysman.eml.ecm.track.TrackUtilities;

import org.apache.log4j.Category;

public class WLUtil
{
  private static final Category s_log;
  
  /**
   * Target names are expected as /domain/server: splitting on '/' gives an empty first element, so
   * index 1 is the domain segment and index 2 the server. Names with no '/' raise
   * IgnoreTargetException, whose message says collection is skipped for that target.
   */
  public static String getWLServerTargetName(String targetName, String targetType, Connection conn)
    throws HarvesterException
  {
    if (targetName.indexOf('/') == -1) {
      StringBuffer errMsg = new StringBuffer().append("Skipping harvester collection for targetname / targettype = ");
      errMsg = errMsg.append(targetName).append(" / ");
      errMsg = errMsg.append(targetType);
      throw new IgnoreTargetException(errMsg.toString());
    }

    String[] tnlist = targetName.split("/");

    String domainname = tnlist[1];

    String servername = tnlist[2];

    String isJRFApplicable = isJRFApplicable(targetName, targetType, conn);
    s_log.debug(new StringBuffer().append("isJRFApplicable = ").append(isJRFApplicable).toString());

    String returnTargetname = null;

    // Only a case-insensitive "true" takes the farm branch; null or any other value falls to the
    // else branch.
    if ("true".equalsIgnoreCase(isJRFApplicable))
    {
      // Example: for /p_x/x the domain is p_x and the server is x, found last at index 2. The
      // prefix is p, the text before the character preceding the server name, and the result is
      // /Farm_x/x. replaceFirst treats the prefix as a regular expression and replaces its first
      // match anywhere in the full name.
      int lastInstanceOfServername = domainname.lastIndexOf(servername);

      String farmprefix = domainname.substring(0, lastInstanceOfServername - 1);
      s_log.debug(new StringBuffer().append("farmprefix = ").append(farmprefix).toString());

      returnTargetname = targetName.replaceFirst(farmprefix, "Farm");
    }
    else
    {
      // Drops the leading slash and domain segment: for /p_x/x the domain length is 3, so
      // substring(4) yields /x.
      returnTargetname = targetName.substring(domainname.length() + 1);
    }

    return returnTargetname;
  }

  /**
   * Reads the farmPrefix property of a weblogic_domain associated with the oracle_ias_farm target
   * named targetName. It then replaces the first match of that prefix, read as a regular
   * expression, with Farm_. If no list is returned or the value is null, the name comes back
   * unchanged.
   */
  public static String getFarmTargetName(String targetName, Connection conn)
    throws HarvesterException
  {
    String farmprefix = null;

    StringBuffer queryBuffer = new StringBuffer();
    queryBuffer = queryBuffer.append("SELECT prop.property_value ");
    queryBuffer = queryBuffer.append("FROM mgmt_targets farm, mgmt_targets domain, mgmt_target_assocs assocs, mgmt_target_properties prop ");
    queryBuffer = queryBuffer.append("WHERE farm.target_name = :tn ");
    queryBuffer = queryBuffer.append("AND farm.target_type = 'oracle_ias_farm' ");
    queryBuffer = queryBuffer.append("AND assocs.source_target_guid = farm.target_guid ");
    queryBuffer = queryBuffer.append("AND domain.target_guid = assocs.assoc_target_guid ");
    queryBuffer = queryBuffer.append("AND domain.target_type = 'weblogic_domain' ");
    queryBuffer = queryBuffer.append("AND prop.target_guid = domain.target_guid ");
    queryBuffer = queryBuffer.append("AND prop.property_name = 'farmPrefix'");
    String query = queryBuffer.toString();
    // One Object array per execution; only the single :tn value is bound here.
    ArrayList vBindValues = new ArrayList(1);
    Object[] bindArray = { targetName };
    vBindValues.add(bindArray);
    ArrayList outBindList = null;
    int[] inTypes = { 1 };

    int[] precision = { 1024 };
    // Any Throwable, including one from the OracleConnection cast, is logged and rethrown as
    // HarvesterException with the cause attached.
    try {
      outBindList = TrackUtilities.executePreparedStatement((OracleConnection)conn, query, 
        new int[] { 1, 1 }, vBindValues, inTypes, precision, false);
    }
    catch (Throwable ex) {
      StringBuffer errMsg = new StringBuffer();
      errMsg = errMsg.append("Getting property farmPrefix for domain target failed: ");
      errMsg = errMsg.append(ex.getMessage());
      String txtErrMsg = errMsg.toString();
      s_log.error(new StringBuffer().append("GC OCM Harvester: ").append(txtErrMsg).toString());
      throw new HarvesterException(txtErrMsg, ex);
    }

    // Only column 0 of the first row is read; any further rows are ignored.
    if (null != outBindList) {
      Object result = outBindList.get(0);
      Object[] data = (Object[])result;
      farmprefix = (String)data[0];
    }

    if (farmprefix != null)
    {
      targetName = targetName.replaceFirst(farmprefix, "Farm_");
    }

    return targetName;
  }

  /**
   * Returns the raw isJRFApplicable property string, or null when no result list is returned. For
   * a weblogic_domain the property is read from the target itself. For any other type it is read
   * from the target reached through the association defined as 'farm'.
   */
  public static String isJRFApplicable(String targetName, String targetType, Connection conn)
    throws HarvesterException
  {
    String Result = null;

    StringBuffer queryBuffer = new StringBuffer();
    queryBuffer = queryBuffer.append("SELECT p.property_value ");
    queryBuffer = queryBuffer.append("FROM mgmt_targets t, mgmt_targets t1, mgmt_target_assocs ta, mgmt_target_assoc_defs taf,");
    queryBuffer = queryBuffer.append("mgmt_target_properties p ");
    queryBuffer = queryBuffer.append("WHERE t1.target_type = :tt ");
    queryBuffer = queryBuffer.append("AND t1.target_name = :tn ");
    queryBuffer = queryBuffer.append("AND ta.source_target_guid = t1.target_guid ");
    queryBuffer = queryBuffer.append("AND taf.assoc_guid = ta.assoc_guid ");
    queryBuffer = queryBuffer.append("AND taf.assoc_def_name = 'farm' ");
    queryBuffer = queryBuffer.append("AND t.target_guid = ta.assoc_target_guid ");
    queryBuffer = queryBuffer.append("AND p.target_guid = t.target_guid ");
    queryBuffer = queryBuffer.append("AND p.property_name = 'isJRFApplicable'");

    String query = queryBuffer.toString();

    StringBuffer domainqueryBuffer = new StringBuffer();
    domainqueryBuffer = domainqueryBuffer.append("SELECT p.property_value ");
    domainqueryBuffer = domainqueryBuffer.append("FROM mgmt_targets t, mgmt_target_properties p ");
    domainqueryBuffer = domainqueryBuffer.append("WHERE t.target_type = :tt ");
    domainqueryBuffer = domainqueryBuffer.append("AND t.target_name = :tn ");
    domainqueryBuffer = domainqueryBuffer.append("AND p.target_guid = t.target_guid ");
    domainqueryBuffer = domainqueryBuffer.append("AND p.property_name = 'isJRFApplicable'");
    String domainquery = domainqueryBuffer.toString();

    if ("weblogic_domain".equals(targetType)) {
      query = domainquery;
    }
    ArrayList vBindValues = new ArrayList(1);
    // Values bind in placeholder order, and both queries put :tt before :tn, so the type comes
    // first here, unlike in the other methods.
    Object[] bindArray = { targetType, targetName };
    vBindValues.add(bindArray);
    ArrayList outBindList = null;
    int[] inTypes = { 1 };

    int[] precision = { 1024 };
    try {
      outBindList = TrackUtilities.executePreparedStatement((OracleConnection)conn, query, 
        new int[] { 1, 1 }, vBindValues, inTypes, precision, false);
    }
    catch (Throwable ex) {
      StringBuffer errMsg = new StringBuffer();
      errMsg = errMsg.append("Getting property isJRFApplicable for domain target failed: ");
      errMsg = errMsg.append(ex.getMessage());
      String txtErrMsg = errMsg.toString();
      s_log.error(new StringBuffer().append("GC OCM Harvester: ").append(txtErrMsg).toString());
      throw new HarvesterException(txtErrMsg, ex);
    }

    if (null != outBindList) {
      Object result = outBindList.get(0);
      Object[] data = (Object[])result;
      Result = (String)data[0];
    }

    return Result;
  }

  /**
   * Returns the host_name of a target marked isAdminServer = YES, or defaultValue when no result
   * list is returned. By default the admin server is any target directly associated with the given
   * one. For oracle_ias_farm it is two hops away: farm to weblogic_domain through the 'contains'
   * association definition, then domain to server.
   */
  public static String getAdminserverHost(String targetName, String targetType, Connection conn, String defaultValue)
    throws HarvesterException
  {
    String result = defaultValue;

    StringBuffer queryBuffer = new StringBuffer();

    queryBuffer = queryBuffer.append("SELECT assocTgt.host_name ");
    queryBuffer = queryBuffer.append("FROM mgmt_targets sourceTgt, mgmt_targets assocTgt, mgmt_target_assocs tgtAssocs, mgmt_target_properties tgtProps ");
    queryBuffer = queryBuffer.append("WHERE sourceTgt.target_name = :tn ");
    queryBuffer = queryBuffer.append("AND sourceTgt.target_type = :tt ");
    queryBuffer = queryBuffer.append("AND tgtAssocs.source_target_guid = sourceTgt.target_guid ");
    queryBuffer = queryBuffer.append("AND tgtAssocs.assoc_target_guid = assocTgt.target_guid ");
    queryBuffer = queryBuffer.append("AND tgtProps.target_guid = assocTgt.target_guid ");
    queryBuffer = queryBuffer.append("AND tgtProps.property_name = 'isAdminServer' ");
    queryBuffer = queryBuffer.append("AND tgtProps.property_value = 'YES'");

    String query = queryBuffer.toString();

    StringBuffer domainqueryBuffer = new StringBuffer();
    domainqueryBuffer = domainqueryBuffer.append("SELECT serverTgt.host_name ");
    domainqueryBuffer = domainqueryBuffer.append("FROM mgmt_targets farmTgt, mgmt_targets domainTgt, mgmt_targets serverTgt, mgmt_target_assocs domainAssocs, mgmt_target_assocs serverAssocs, mgmt_target_properties tgtProps ");
    domainqueryBuffer = domainqueryBuffer.append("WHERE farmTgt.target_name = :tn ");
    domainqueryBuffer = domainqueryBuffer.append("AND farmTgt.target_type = :tt ");
    domainqueryBuffer = domainqueryBuffer.append("AND domainAssocs.source_target_guid = farmTgt.target_guid ");
    domainqueryBuffer = domainqueryBuffer.append("AND domainAssocs.assoc_target_guid = domainTgt.target_guid ");
    domainqueryBuffer = domainqueryBuffer.append("AND domainTgt.target_type = 'weblogic_domain' ");
    domainqueryBuffer = domainqueryBuffer.append("AND domainAssocs.assoc_guid = mgmt_assoc.get_assoc_def_guid('contains', '*') ");
    domainqueryBuffer = domainqueryBuffer.append("AND serverAssocs.source_target_guid = domainTgt.target_guid ");
    domainqueryBuffer = domainqueryBuffer.append("AND serverAssocs.assoc_target_guid = serverTgt.target_guid ");
    domainqueryBuffer = domainqueryBuffer.append("AND tgtProps.target_guid = serverTgt.target_guid ");
    domainqueryBuffer = domainqueryBuffer.append("AND tgtProps.property_name = 'isAdminServer' ");
    domainqueryBuffer = domainqueryBuffer.append("AND tgtProps.property_value = 'YES'");

    String domainquery = domainqueryBuffer.toString();

    if ("oracle_ias_farm".equals(targetType)) {
      query = domainquery;
    }
    ArrayList vBindValues = new ArrayList(1);
    // Name comes before type because both queries place :tn before :tt.
    Object[] bindArray = { targetName, targetType };
    vBindValues.add(bindArray);
    ArrayList outBindList = null;
    int[] inTypes = { 1 };

    int[] precision = { 1024 };
    try {
      outBindList = TrackUtilities.executePreparedStatement((OracleConnection)conn, query, 
        new int[] { 1, 1 }, vBindValues, inTypes, precision, false);
    }
    catch (Throwable ex) {
      StringBuffer errMsg = new StringBuffer();
      errMsg = errMsg.append("Getting Adminserver host for targetName/targetType : ").append(targetName).append(" / ").append(targetType);
      errMsg = errMsg.append(ex.getMessage());
      String txtErrMsg = errMsg.toString();
      s_log.error(new StringBuffer().append("GC OCM Harvester: ").append(txtErrMsg).toString());
      throw new HarvesterException(txtErrMsg, ex);
    }

    if (null != outBindList) {
      Object objRes = outBindList.get(0);
      Object[] objArrRes = (Object[])objRes;
      result = (String)objArrRes[0];
    }

    return result;
  }

  /**
   * Follows the 'managedBy' association from the given target and returns the OracleHome property
   * of the target it points to, or defaultValue when no result list is returned. Binding and error
   * handling match getAdminserverHost.
   */
  public static String getAdminserverOH(String targetName, String targetType, Connection conn, String defaultValue)
    throws HarvesterException
  {
    String result = defaultValue;

    StringBuffer queryBuffer = new StringBuffer();

    queryBuffer = queryBuffer.append("SELECT adminSrvrProps.property_value ");
    queryBuffer = queryBuffer.append("FROM mgmt_targets srvrTgt, mgmt_targets adminSrvrTgt, mgmt_target_assocs assocs, mgmt_target_assoc_defs assocDef, mgmt_target_properties adminSrvrProps ");
    queryBuffer = queryBuffer.append("WHERE srvrTgt.target_name = :tn ");
    queryBuffer = queryBuffer.append("AND srvrTgt.target_type = :tt ");
    queryBuffer = queryBuffer.append("AND assocs.source_target_guid = srvrTgt.target_guid ");
    queryBuffer = queryBuffer.append("AND assocs.assoc_target_guid = adminSrvrTgt.target_guid ");
    queryBuffer = queryBuffer.append("AND assocs.assoc_guid = assocDef.assoc_guid ");
    queryBuffer = queryBuffer.append("AND assocDef.assoc_def_name = 'managedBy' ");
    queryBuffer = queryBuffer.append("AND adminSrvrProps.target_guid = adminSrvrTgt.target_guid ");
    queryBuffer = queryBuffer.append("AND adminSrvrProps.property_name = 'OracleHome'");

    String query = queryBuffer.toString();
    ArrayList vBindValues = new ArrayList(1);
    Object[] bindArray = { targetName, targetType };
    vBindValues.add(bindArray);
    ArrayList outBindList = null;
    int[] inTypes = { 1 };

    int[] precision = { 1024 };
    try {
      outBindList = TrackUtilities.executePreparedStatement((OracleConnection)conn, query, 
        new int[] { 1, 1 }, vBindValues, inTypes, precision, false);
    }
    catch (Throwable ex) {
      StringBuffer errMsg = new StringBuffer();
      errMsg = errMsg.append("Getting Adminserver host for targetName/targetType : ").append(targetName).append(" / ").append(targetType);
      errMsg = errMsg.append(ex.getMessage());
      String txtErrMsg = errMsg.toString();
      s_log.error(new StringBuffer().append("GC OCM Harvester: ").append(txtErrMsg).toString());
      throw new HarvesterException(txtErrMsg, ex);
    }

    if (null != outBindList) {
      Object objRes = outBindList.get(0);
      Object[] objArrRes = (Object[])objRes;
      result = (String)objArrRes[0];
    }

    return result;
  }

  static {
    // Class-wide logger, created when the class loads and used for debug traces and for errors
    // before they are rethrown.
    s_log = Category.getInstance(WLUtil.class.getName());
  }
}
