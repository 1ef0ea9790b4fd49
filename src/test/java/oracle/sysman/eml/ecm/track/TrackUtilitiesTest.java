/*
 * Checks TrackUtilities.executePreparedStatement against a repository created from an empty data
 * file. The arguments are the connection, the SQL, the bind type codes, the bind rows, the result
 * type codes, the result sizes, and a DML flag. One test inserts rows in a batch and reads them
 * back for each type code, including nulls and a RAW key. The other checks that a query with no
 * rows returns null, and that an unknown bind code throws RepositoryOperationException.
 */
package oracle.sysman.eml.ecm.track;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;

import oracle.jdbc.OracleConnection;
import oracle.sql.RAW;
import oracle.sysman.util.jdbc.EMRepository;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** TrackUtilities' type codes (1 String, 2 Integer, 4 Timestamp, 5 RAW) on the repository stand-in. */
public class TrackUtilitiesTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The data file holds only a SQL comment, so the tables start empty.
     */
    private OracleConnection repository() throws Exception
    {
        File data = tmp.newFile("data.sql");
        Files.writeString(data.toPath(), "-- empty\n");
        return (OracleConnection) EMRepository.connect(EMRepository.create(data.getPath()));
    }

    /**
     * Wraps the rows in a raw ArrayList of Object[], the form the method takes for bind rows.
     */
    private static ArrayList rows(Object[]... rows)
    {
        return new ArrayList(Arrays.asList(rows));
    }

    @Test
    public void typeCodesBindAndReadTheirJavaTypesInBatchDml() throws Exception
    {
        OracleConnection conn = repository();
        Timestamp ts = Timestamp.valueOf("2024-05-01 10:00:00");
        // Two rows are bound with codes 1, 1, 2, 4. The second row's nulls check that a null binds
        // for the String, Integer and Timestamp codes.
        TrackUtilities.executePreparedStatement(conn,
            "INSERT INTO mgmt_ocm_upl_props (name, str_value, num_value, ts_value) VALUES (?, ?, ?, ?)",
            new int[] { 1, 1, 2, 4 }, rows(new Object[] { "a", "x", 7, ts }, new Object[] { "b", null, null, null }),
            null, null, true);
        // Passing null bind arrays and false runs a query; each row comes back as an Object[] in
        // column order.
        ArrayList res = TrackUtilities.executePreparedStatement(conn,
            "SELECT name, str_value, num_value, ts_value FROM mgmt_ocm_upl_props ORDER BY name",
            null, null, new int[] { 1, 1, 2, 4 }, new int[] { 64, 64, 0, 0 }, false);
        // Number 7 comes back as an Integer, so it equals the value that was inserted.
        assertArrayEquals(new Object[] { "a", "x", 7, ts }, (Object[]) res.get(0));
        assertArrayEquals(new Object[] { "b", null, null, null }, (Object[]) res.get(1));

        // Code 5 binds and reads a RAW; RAW equality compares the bytes.
        RAW guid = new RAW(new byte[] { 0x6C, 0x1F, 0x3E });
        TrackUtilities.executePreparedStatement(conn, "INSERT INTO mgmt_targets (target_guid, target_name) VALUES (?, ?)",
            new int[] { 5, 1 }, rows(new Object[] { guid, "h1" }), null, null, true);
        res = TrackUtilities.executePreparedStatement(conn, "SELECT target_guid FROM mgmt_targets WHERE target_name = ?",
            new int[] { 1 }, rows(new Object[] { "h1" }), new int[] { 5 }, new int[] { 16 }, false);
        assertEquals(guid, ((Object[]) res.get(0))[0]);
    }

    @Test
    public void noRowsIsNullAndAnUnknownTypeCodeIsRefused() throws Exception
    {
        OracleConnection conn = repository();
        // A query with no matching rows returns null, not an empty list.
        assertNull(TrackUtilities.executePreparedStatement(conn, "SELECT version FROM mgmt_versions WHERE component_name = 'CORE'",
            null, null, new int[] { 1 }, new int[] { 64 }, false));
        try
        {
            // Code 3 is none of 1, 2, 4 or 5, so binding it must throw
            // RepositoryOperationException.
            TrackUtilities.executePreparedStatement(conn, "SELECT name FROM mgmt_ocm_upl_props WHERE name = ?",
                new int[] { 3 }, rows(new Object[] { "a" }), new int[] { 1 }, new int[] { 64 }, false);
            fail("type code 3 was bound");
        }
        catch (RepositoryOperationException expected)
        {
        }
    }
}
