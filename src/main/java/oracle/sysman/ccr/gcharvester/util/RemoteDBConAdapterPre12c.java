/*
 * Opens a JDBC connection to a monitored database target by combining two lookups over the given
 * repository connection. It reads the target's "DBCredsMonitoring" credential set for user name,
 * password and role, then queries the target's stored properties for host, port and SID. The
 * resulting host:port:SID string and credentials go to a new ConnectionService. getConnection only
 * delegates to this path, and yields null when no credential record or values exist, before any
 * property query runs.
 */
package oracle.sysman.ccr.gcharvester.util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;

import oracle.sysman.emSDK.creds.CredentialManager;
import oracle.sysman.emSDK.creds.TargetCredRecord;
import oracle.sysman.emSDK.svc.conn.ConnectionService;
import oracle.sysman.util.jdbc.EMConnection;
import oracle.sysman.util.jdbc.JDBCUtil;

public class RemoteDBConAdapterPre12c implements IRemoteDBConAdapter
{
  public EMConnection getConnection(EMConnection con, String _targetName,
      String _targetType) throws Exception
  {
    return getConnectionUsingMonitoringCreds(con, _targetName, _targetType);
  }

  private EMConnection getConnectionUsingMonitoringCreds(
      EMConnection emConnection,
      String _targetName,
      String _targetType) throws SQLException
  {
    // Empty defaults remain for any column the credential record lacks, and are passed on as they
    // are.
    String userName = "";
    String password = "";
    String role = "";

    TargetCredRecord credRecord = CredentialManager.getInstance().getTargetCredentials(emConnection,
                                                                                       _targetName,
                                                                                       _targetType,
                                                                                       "DBCredsMonitoring",
                                                                                       null);

    if (credRecord != null && credRecord.m_values != null)
    {
      for (int i = 0; i < credRecord.m_values.length; i++)
      {
        String column = credRecord.m_values[i].m_credentialSetColumn;
        String value = credRecord.m_values[i].m_credentialValue;
        // Column names match case-insensitively; if a column repeats, the last value wins.
        if ("username".equalsIgnoreCase(column))
        {
          userName = value;
        }
        else if ("password".equalsIgnoreCase(column))
        {
          password = value;
        }
        else if ("role".equalsIgnoreCase(column))
        {
          role = value;
        }
      }

      HashMap configInfo = getTargetInfo(emConnection, _targetName, _targetType);
      // A property missing from the map makes get return null, which StringBuffer appends as the
      // text "null", so host "db1", port "1521" and no SID give "db1:1521:null".
      String connectData = new StringBuffer().append(configInfo.get("HOST")).append(":").append(configInfo.get("PORT")).append(":").append(
          configInfo.get("SID")).toString();
      return (EMConnection)new ConnectionService().createConnection(connectData, userName, password, role);
    }
    else
    {
      return null;
    }
  }

  private HashMap getTargetInfo(EMConnection conn, String targetName,
                                    String targetType) throws SQLException
    {
      PreparedStatement configStmt = null;
      ResultSet configRs = null;
      HashMap configInfo = new HashMap();
      String configPropertyNames = "('SID','MachineName','Port','Version')";

      try
      {
        // Target type and name are bound as parameters, while the property names are a literal IN
        // list.
        configStmt = conn.prepareStatement( " select p.property_name propname, p.property_value propvalue from    mgmt_target_properties p, mgmt_targets t" +
                                            "  where p.property_name IN " + configPropertyNames +
                                            "    and t.target_guid=p.target_guid and t.target_type= ?" +
                                            " and t.target_name = ? ");
        configStmt.setString(1, targetType);
        configStmt.setString(2, targetName);
        configRs = configStmt.executeQuery();
        while (configRs.next())
        {
          String propName = configRs.getString(1);
          String propValue = configRs.getString(2);
          // Repository property names match exactly and are stored under the HOST, PORT and SID
          // keys read by the caller; a repeated property keeps its last row.
          if ("MachineName".equals(propName))
          {
            configInfo.put("HOST", propValue);
          }
          else if ("Port".equals(propName))
          {
            configInfo.put("PORT", propValue);
          }
          else if ("SID".equals(propName))
          {
                configInfo.put("SID", propValue);
          } // else if SID
        } // while rs.next()
        configRs.close();
        configStmt.close();
      }
      finally
      {
        // Also releases the statement and result set when the query or a read throws.
        JDBCUtil.close(configStmt, configRs);
      }
      return configInfo;
  }
}
