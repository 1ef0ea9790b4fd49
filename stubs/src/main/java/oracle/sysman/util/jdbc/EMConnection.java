/*
 * Stand-in for EMConnection of Enterprise Manager's utilities: a connection to the EM
 * repository or to a monitored database, as handed out by the repository stand-in
 * (EMRepository) and ConnectionService. Only java.sql.Connection members are called.
 */
package oracle.sysman.util.jdbc;

import java.sql.Connection;

public interface EMConnection extends Connection
{
}
