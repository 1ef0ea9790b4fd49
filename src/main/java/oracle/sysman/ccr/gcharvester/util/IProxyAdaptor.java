/*
 * Obtains ProxyData for a given protocol through a repository connection.
 */
package oracle.sysman.ccr.gcharvester.util;

import java.sql.Connection;
import java.sql.SQLException;

public interface IProxyAdaptor {

  public ProxyData getEMProxyData(Connection repConn, String protocol) throws SQLException;

}
