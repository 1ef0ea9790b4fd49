package oracle.sysman.ccr.gcharvester.util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import oracle.sysman.emSDK.core.sec.credstore.EMActivity;
import oracle.sysman.emSDK.core.sec.credstore.EMCredential;
import oracle.sysman.emSDK.core.sec.credstore.EMCredentialException;
import oracle.sysman.emSDK.core.sec.credstore.EMCredentialObjectFactory;
import oracle.sysman.emSDK.svc.conn.ConnectionService;
import oracle.sysman.util.jdbc.EMConnection;
import oracle.sysman.util.jdbc.JDBCUtil;

import org.apache.log4j.Category;

/**
 *
 * RemoteDBConAdapter12c provides a way to interact with 12c Agent features for
 * creating connections to databases pointed by Database 12c Targets.
 *
 */
public class RemoteDBConAdapter12c implements IRemoteDBConAdapter
{

  /**
   * Attribute names read from the monitoring credential. These fields are public and not final, so
   * changing them changes every lookup.
   */
  public static String ATTR_USERNAME = "DBUserName";
  public static String ATTR_PASSWORD = "DBPassword";
  public static String ATTR_ROLE = "DBRole";

  private static final Category sLog = Category.getInstance(RemoteDBConAdapter12c.class.getName());

  /**
   *
   * A method to get remote database connection for 12c agent.
   * This is an entry api for Remote DB api.
   *
   * @param conn  database connection to Agent Repository
   * @param target database target name.
   * @param targetType database target type
   * @return EMConnection DB connection object
   * @throws Exception DB exceptions
   */
  public EMConnection getConnection(EMConnection conn, String target, String targetType) throws Exception
  {
    return getConnectionUsingMonitoringCreds(conn, target, targetType);
  }

  /**
   * A method to get remote database connection using database monitoring credentials
   * using Agent 12c Connection Service API.
   * @param con  database connection to Agent Repository
   * @param dbTargetName database target name.
   * @param dbTargetType database target type
   * @return EMConnection DB connection object, or null if no credentials were found
   * @throws SQLException DB exceptions
   * @throws EMCredentialException Agent Connection exceptions
   */
  private EMConnection getConnectionUsingMonitoringCreds(EMConnection con, String dbTargetName, String dbTargetType) throws SQLException, EMCredentialException
  {
    EMConnection remoteDBConnection = null;
    EMCredential databaseCredential = getCredentials(dbTargetName, dbTargetType);
    String dbConnectStr = "";    // dbConnectStr format is host:port:sid
    String userName = "";
    String password = "";
    String dbRole = "";
    if (databaseCredential != null)
    {
      // extract actual value from EMCredential object
      userName = String.valueOf(databaseCredential.getAttributeValue(ATTR_USERNAME));
      password = String.valueOf(databaseCredential.getAttributeValue(ATTR_PASSWORD));
      dbRole = String.valueOf(databaseCredential.getAttributeValue(ATTR_ROLE));
      HashMap targetInfo = this.getTargetInfo(con, dbTargetName, dbTargetType);
      // Gives host:port:sid, for example "db1:1521:orcl". A property missing from targetInfo shows
      // up as the text "null" in its slot.
      dbConnectStr = targetInfo.get("HOST") + ":" + targetInfo.get("PORT") + ":" + targetInfo.get("SID");
      // get connection service factory
      ConnectionService connService = new ConnectionService();
      remoteDBConnection = (EMConnection)connService.createConnection(dbConnectStr, userName, password, dbRole);
    }
    return remoteDBConnection;
  }

  /**
   * A private method to get remote database target properties information's like
   * Host, Port, SID etc. from the repository target properties.
   * @param con  database connection object
   * @param target_name database target name.
   * @param target_type database target type
   * @return HashMap with the HOST, PORT and SID values found
   */
  private HashMap getTargetInfo(EMConnection con, String target_name, String target_type)
    throws SQLException
  {
    PreparedStatement statement = null;
    ResultSet resultSet = null;
    HashMap pmap = new HashMap();

    try
    {
      statement = con.prepareStatement(" select p.property_name propname, p.property_value propvalue from " +
                                       "   mgmt_target_properties p, mgmt_targets t  " +
                                       "where p.property_name IN ('SID','MachineName','Port','Version') " +
                                       "   and t.target_guid=p.target_guid and t.target_type= ? and t.target_name = ? ");
      // Binding order matches the query: target type first, then target name.
      statement.setString(1, target_type);
      statement.setString(2, target_name);
      resultSet = statement.executeQuery();
      while (resultSet.next())
      {
        String tname = resultSet.getString(1);
        String tval = resultSet.getString(2);
        if ("MachineName".equals(tname))
          pmap.put("HOST",tval);
        else if ("Port".equals(tname))
          pmap.put("PORT",tval);
        else if ("SID".equals(tname))
          pmap.put("SID",tval);
      }
      resultSet.close();
      statement.close();
    }
    finally
    {
      JDBCUtil.close(statement, resultSet);
    }
    return pmap;
  }

  /**
   * A method to get database credential using Agent 12c Credential Service API.
   * @param dbTargetName database target name.
   * @param dbTargetType database target type
   * @return EMCredential
   * @throws EMCredentialException Agent credentials Exceptions
   */
  private EMCredential getCredentials(String dbTargetName, String dbTargetType) throws EMCredentialException
  {
    // create default activity object that must be used
    EMActivity activity = EMCredentialObjectFactory.createDefaultActivity();
    // create credential reference object and get DB Target credentials
    EMCredential targetCredential =
      EMCredentialObjectFactory.createCredentialReferenceUsingSetName(dbTargetType, "DBCredsMonitoring",
                                                                      EMCredentialObjectFactory.createEMCredsExtraInfo(new HashMap()),
                                                                      activity).getCredential(dbTargetName, dbTargetType);
    return targetCredential;
  }
}
