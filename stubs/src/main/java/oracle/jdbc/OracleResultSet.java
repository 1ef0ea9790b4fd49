/*
 * Stand-in for OracleResultSet of Oracle's JDBC driver (ojdbc): the type of the EM
 * repository stand-in's result sets (oracle.sysman.util.jdbc.EMRepository); the
 * harvester calls only java.sql.ResultSet members on it.
 */
package oracle.jdbc;

import java.sql.ResultSet;

public interface OracleResultSet extends ResultSet
{
}
