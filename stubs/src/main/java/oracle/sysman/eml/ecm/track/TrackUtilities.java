/*
 * Stand-in for TrackUtilities of Enterprise Manager's configuration tracking SDK: runs
 * a statement on the EM repository with typed binds and typed result columns. Type
 * codes: 1 String, 2 Integer, 4 java.sql.Timestamp, 5 oracle.sql.RAW.
 */
package oracle.sysman.eml.ecm.track;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import oracle.jdbc.OracleConnection;
import oracle.sql.RAW;
import oracle.sysman.util.jdbc.JDBCUtil;

public class TrackUtilities
{
    /**
     * Runs a query, or DML when no result types are given.
     *
     * @param bindTypes   type codes of the bind parameters, or null
     * @param bindRows    Object[] rows of bind values, or null: a query binds the first one;
     *                    DML runs once a row (one JDBC batch when batch is true), or once if null
     * @param resultTypes type codes of the result columns; null for DML
     * @param resultSizes buffer sizes of the result columns (a hint, not used here)
     * @return the result rows as Object[], or null when the query returned no rows, and for DML
     */
    public static ArrayList executePreparedStatement(OracleConnection conn, String sql,
        int[] bindTypes, List bindRows, int[] resultTypes, int[] resultSizes, boolean batch)
        throws SQLException, RepositoryOperationException
    {
        PreparedStatement stmt = conn.prepareStatement(sql);
        ResultSet rs = null;
        try
        {
            if (resultTypes == null)
            {
                if (bindRows == null)
                    stmt.executeUpdate();
                else
                {
                    for (int i = 0; i < bindRows.size(); i++)
                    {
                        bind(stmt, bindTypes, (Object[]) bindRows.get(i));
                        if (batch)
                            stmt.addBatch();
                        else
                            stmt.executeUpdate();
                    }
                    if (batch)
                        stmt.executeBatch();
                }
                return null;
            }

            if (bindRows != null && !bindRows.isEmpty())
                bind(stmt, bindTypes, (Object[]) bindRows.get(0));
            rs = stmt.executeQuery();
            ArrayList rows = null;
            while (rs.next())
            {
                Object[] row = new Object[resultTypes.length];
                for (int i = 0; i < row.length; i++)
                    row[i] = column(rs, i + 1, resultTypes[i]);
                if (rows == null)
                    rows = new ArrayList();
                rows.add(row);
            }
            return rows;
        }
        finally
        {
            JDBCUtil.close(stmt, rs);
        }
    }

    /**
     * Runs a PL/SQL block or call: binds the values, then registers outCount OUT
     * parameters (as strings) after them.
     *
     * @return the OUT values, or null when there are none
     */
    public static Object[] executeCallableStatement(OracleConnection conn, String sql,
        int[] bindTypes, Object[] bindValues, int outCount)
        throws SQLException, RepositoryOperationException
    {
        CallableStatement stmt = conn.prepareCall(sql);
        try
        {
            int n = bindValues == null ? 0 : bindValues.length;
            if (n > 0)
                bind(stmt, bindTypes, bindValues);
            for (int i = 1; i <= outCount; i++)
                stmt.registerOutParameter(n + i, Types.VARCHAR);
            stmt.execute();
            if (outCount == 0)
                return null;
            Object[] out = new Object[outCount];
            for (int i = 1; i <= outCount; i++)
                out[i - 1] = stmt.getString(n + i);
            return out;
        }
        finally
        {
            JDBCUtil.close(stmt);
        }
    }

    private static void bind(PreparedStatement stmt, int[] types, Object[] values)
        throws SQLException, RepositoryOperationException
    {
        for (int i = 0; i < values.length; i++)
        {
            Object v = values[i];
            switch (types[i])
            {
                case 1:
                    stmt.setString(i + 1, (String) v);
                    break;
                case 2:
                    if (v == null)
                        stmt.setNull(i + 1, Types.INTEGER);
                    else
                        stmt.setInt(i + 1, ((Number) v).intValue());
                    break;
                case 4:
                    stmt.setTimestamp(i + 1, (Timestamp) v);
                    break;
                case 5:
                    stmt.setBytes(i + 1, v == null ? null : ((RAW) v).getBytes());
                    break;
                default:
                    throw new RepositoryOperationException(
                        "Unsupported type code " + types[i] + " of bind parameter " + (i + 1));
            }
        }
    }

    private static Object column(ResultSet rs, int i, int type)
        throws SQLException, RepositoryOperationException
    {
        switch (type)
        {
            case 1:
                return rs.getString(i);
            case 2:
                int n = rs.getInt(i);
                return rs.wasNull() ? null : Integer.valueOf(n);
            case 4:
                return rs.getTimestamp(i);
            case 5:
                byte[] bytes = rs.getBytes(i);
                return bytes == null ? null : new RAW(bytes);
            default:
                throw new RepositoryOperationException(
                    "Unsupported type code " + type + " of result column " + i);
        }
    }
}
