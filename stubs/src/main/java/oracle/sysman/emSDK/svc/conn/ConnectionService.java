/*
 * Stand-in for ConnectionService of Enterprise Manager's SDK: connections to monitored
 * databases. A database "host:port:sid" is reached as the H2 server database
 * jdbc:h2:tcp://host:port/sid in Oracle mode, through the same Oracle-typed proxy as
 * the repository stand-in (oracle.sysman.util.jdbc.EMRepository).
 */
package oracle.sysman.emSDK.svc.conn;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import oracle.sysman.util.jdbc.EMRepository;

public class ConnectionService
{
    /**
     * @param connectData "host:port:sid"
     * @param role        the database role to connect as; H2 has none, so it is not used
     */
    public Connection createConnection(String connectData, String user, String password, String role)
        throws SQLException
    {
        String[] parts = connectData.split(":");
        if (parts.length != 3)
            throw new SQLException("Connect data is not host:port:sid: " + connectData);
        String url = "jdbc:h2:tcp://" + parts[0] + ":" + parts[1] + "/" + parts[2] + ";MODE=Oracle";
        return EMRepository.wrap(DriverManager.getConnection(url, user, password));
    }
}
