/*
 * Stand-in for OracleCallableStatement of Oracle's JDBC driver (ojdbc): the type of
 * the PL/SQL blocks and calls prepared on the EM repository stand-in
 * (oracle.sysman.util.jdbc.EMRepository); the harvester calls only
 * java.sql.CallableStatement members on it.
 */
package oracle.jdbc;

import java.sql.CallableStatement;

public interface OracleCallableStatement extends CallableStatement
{
}
