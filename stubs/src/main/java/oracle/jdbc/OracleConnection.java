/*
 * Stand-in for OracleConnection of Oracle's JDBC driver (ojdbc): the type of the
 * EM repository's connections. The repository stand-in's connections
 * (oracle.sysman.util.jdbc.EMRepository) implement it; the harvester calls only
 * java.sql.Connection members on it.
 */
package oracle.jdbc;

import java.sql.Connection;

public interface OracleConnection extends Connection
{
}
