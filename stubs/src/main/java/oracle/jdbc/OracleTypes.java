/*
 * Stand-in for OracleTypes of Oracle's JDBC driver (ojdbc): the called SQL type codes only.
 */
package oracle.jdbc;

public class OracleTypes
{
    /** A PL/SQL REF CURSOR parameter, read back as a java.sql.ResultSet. */
    public static final int CURSOR = -10;
}
