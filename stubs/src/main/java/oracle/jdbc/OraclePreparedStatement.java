/*
 * Stand-in for OraclePreparedStatement of Oracle's JDBC driver (ojdbc): the called
 * members only, implemented by the EM repository stand-in's statements
 * (oracle.sysman.util.jdbc.EMRepository).
 */
package oracle.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface OraclePreparedStatement extends PreparedStatement
{
    /** Number of rows fetched from the database in one round trip. */
    void setRowPrefetch(int rows) throws SQLException;

    /** Binds a string to the named bind marker (":name") of the statement. */
    void setStringAtName(String name, String value) throws SQLException;
}
