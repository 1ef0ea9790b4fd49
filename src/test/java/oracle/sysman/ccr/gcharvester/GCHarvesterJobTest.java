/*
 * Drives the GC harvester job against an EM repository built from SQL data, in two ways. Some
 * tests fork GCHarvesterJobExample with an OCM home given by -DORACLE_HOME, then match the lines
 * it prints and the XML files it leaves. Others call harvester methods in this JVM, reaching
 * private ones through reflection. The forked runs check whole-job results: harv_error, metadata
 * row counts, and the registrations and uploads held by a running OCMServer. In-process tests
 * share the harvester's static caches with every earlier test, so job() clears them first with
 * newOMS(), and unbind() clears the bound home properties after each test.
 */
package oracle.sysman.ccr.gcharvester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ocmserver.OCMServer;

import oracle.jdbc.OracleConnection;
import oracle.sysman.ccr.OcmHomeFixture;
import oracle.sysman.ccr.gcharvester.util.GCVersion;
import oracle.sysman.emSDK.job.CommandManager;
import oracle.sysman.emSDK.job.GCHarvesterJobExample;
import oracle.sysman.util.jdbc.EMRepository;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The GC harvester job on the EM repository stand-in, and the rules it rests on. */
public class GCHarvesterJobTest
{
    /** A pre-11.2 repository on which the job has run before: metadata version 6.0, change timestamps set. */
    private static final String RUN_BEFORE =
        "INSERT INTO mgmt_ocm_upl_props (name, num_value) VALUES ('major_version', 6), ('minor_version', 0);\n"
        + "INSERT INTO mgmt_ocm_upl_props (name, ts_value) VALUES ('changes_ts', TIMESTAMP '2024-05-01 10:00:00'),"
        + " ('last_full_resync_ts_gmt', TIMESTAMP '2024-05-01 10:00:00');\n";

    /**
     * Gives every test a fresh root, so folder names such as home or ocmserver can repeat across
     * tests without clashing.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Clearing both properties after each test keeps a home bound by one test from being picked up
     * by the next test in the same JVM.
     */
    @After
    public void unbind()
    {
        System.clearProperty("ORACLE_HOME");
        System.clearProperty("CCR_CONFIG_HOME");
    }

    private OcmHomeFixture.Output example(File home, String data) throws Exception
    {
        // Same run with no repository folder, so no -Demrep.dir is passed.
        return example(home, null, data);
    }

    /** Runs the example on a data file of stubs/emrep, its repository kept in a folder when one is given. */
    private OcmHomeFixture.Output example(File home, File repositories, String data) throws Exception
    {
        // Only a given folder adds -Demrep.dir. The registration test passes the same folder to
        // two runs and expects the second run to print the first run's GC registration GUID. In
        // its last run, a new folder makes the job register again.
        OcmHomeFixture.Output run = OcmHomeFixture.fork(
            repositories == null ? Arrays.asList("-DORACLE_HOME=" + home)
                                 : Arrays.asList("-DORACLE_HOME=" + home, "-Demrep.dir=" + repositories),
            GCHarvesterJobExample.class, "stubs/emrep/" + data + ".sql");
        // A nonzero exit fails with the child's stderr as the message. A job that fails on its own
        // still exits 0 here and reports through the printed harv_error, as the no-core-version
        // run shows.
        assertEquals(run.err, 0, run.exit);
        return run;
    }

    /** A new OCM home whose endpoint is the server. */
    private File homeOf(OCMServer server) throws Exception
    {
        // Lays out the home, then replaces collector.properties with a single ccr.endpoint line so
        // the job reaches this server.
        File home = OcmHomeFixture.layout(tmp.newFolder("home"));
        Files.write(new File(home, "ccr/config/collector.properties").toPath(), ("ccr.endpoint=" + server.getEndpoint() + "\n").getBytes());
        return home;
    }

    @Test
    public void jobEndsNormallyOrWithItsOwnErrorInHarvError() throws Exception
    {
        // The server reads its accounts from users.properties and keeps its state in a fresh
        // folder; the finally block stops it even when an assertion fails.
        OCMServer server = OCMServer.start(new File("stubs/ocmserver/users.properties"), tmp.newFolder("ocmserver"));
        try
        {
            File home = homeOf(server);
            File config = new File(home, "ccr/config/collector.properties");
            // With metadata not yet set, the job loads it: 119 and 22 rows end up in the two
            // metadata tables. The anonymous home is registered in email mode.
            OcmHomeFixture.Output run = example(home, "pre112-metadata-not-set");
            assertTrue(run.out, run.out.contains("\nharvesterMain returned\nharv_error: NO_HARVESTER_ERROR\n"
                                                   + "metadata rows: 119 in mgmt_ocm_upl_md_tbls, 22 in mgmt_ocm_upl_periodic_full\n"));
            // the anonymous OCM home was registered with the repository's My Oracle Support user
            String configured = new String(Files.readAllBytes(config.toPath()));
            assertTrue(configured, configured.contains("ccr.registration_mode=email\n")
                       && configured.contains("ccr.metalink_email.address=mos.admin@example.com\n"));
        }
        finally
        {
            server.stop();
        }

        // The later runs use a second home, laid out without an endpoint line after the server has
        // stopped, and both runs share that home.
        File home = OcmHomeFixture.layout(tmp.newFolder("home2"));
        OcmHomeFixture.Output run = example(home, "pre112-targets-staged");
        assertTrue(run.out, run.out.contains("\nharvesterMain returned\nharv_error: NO_HARVESTER_ERROR\n"));
        // the host whose metric the harvester doesn't know fails alone, its metric left changed
        assertTrue(run.out, run.out.contains("host2.example.com, host: Unrecognized metric ECM$HIST_VIRTUAL_DISKS in snapshot type host_configuration"));
        // Only that host's metric stays flagged as changed.
        assertTrue(run.out, run.out.contains("\ntracking host2.example.com host host_configuration ECM$HIST_VIRTUAL_DISKS is_changed 1\n"));
        // Counts occurrences: one match splits the output into two pieces, so 2 - 1 = 1. Any other
        // changed row would raise the count.
        assertEquals(run.out, 1, run.out.split("is_changed 1").length - 1);
        // one collection a target and snapshot, with the values of its ECM rows
        String[][] collections = { { "10/host_host1.example.com_ll_host_config.xml", "Sun Fire X4170 M2", "<COLUMN NAME=\"platform_id\">226<" },
                                   { "5/oracle_home_OraDb11g_home1_oracle_home_config.xml", "<COLUMN NAME=\"dependee\">oracle.rdbms<", ">9173244<" },
                                   { "1/oracle_database_ORCL_oracle_dbconfig.xml", "ORCL.EXAMPLE.COM", "<COLUMN NAME=\"value\">300<" } };
        // Exactly three XML uploads, one per entry above. The leading number in each path is the
        // numbered folder under external that holds the file.
        assertEquals(3, Files.walk(new File(home, "ccr/state/upload/external").toPath()).filter(f -> f.toString().endsWith(".xml")).count());
        // Each collection is checked by its file path and by two values taken from its ECM rows.
        for (String[] collection : collections)
        {
            String xml = Files.readString(new File(home, "ccr/state/upload/external/" + collection[0]).toPath());
            assertTrue(xml, xml.contains(collection[1]) && xml.contains(collection[2]));
        }

        // Same home, but a repository without the CORE version row: harvesterMain throws and its
        // message is stored as harv_error. No metadata rows are loaded, and endsWith ensures
        // nothing is printed after the counts.
        run = example(home, "pre112-no-core-version");
        assertTrue(run.out, run.out.endsWith("\nharvesterMain threw " + HarvesterException.class.getName()
                                             + ": Failed to get OMS version\nharv_error: Failed to get OMS version\n"
                                             + "metadata rows: 0 in mgmt_ocm_upl_md_tbls, 0 in mgmt_ocm_upl_periodic_full\n"));
    }

    @Test
    public void from112OnTheJobRegistersWithTheOCMServerOnceThenAppliesItsClientActions() throws Exception
    {
        File serverData = tmp.newFolder("ocmserver");
        OCMServer server = OCMServer.start(new File("stubs/ocmserver/users.properties"), serverData);
        File home = homeOf(server);
        File repositories = tmp.newFolder("emrep");
        String targetHome = "registration GC db01.example.com:/u01/app/oracle/product/11.2.0/dbhome_1 ";
        try
        {
            OcmHomeFixture.Output run = example(home, repositories, "gc112-first-run");
            // Captures the GUID of the default GC registration from the first run; the second run
            // must print the same GUID.
            Matcher registered = Pattern.compile("\nregistration GC_DEFAULT \\S+ RGSTRD, anonymous, CSI null,"
                                                 + " client key in the credential store: yes, GC registration GUID (\\S+)\n").matcher(run.out);
            assertTrue(run.out, run.out.contains("\nharvesterMain returned\nharv_error: NO_HARVESTER_ERROR\n") && registered.find());
            assertTrue(run.out, run.out.contains(targetHome + "RGSTRD, anonymous, CSI null"));

            // The server takes actions from a file named after the registration GUID. The
            // tab-separated fields are the action, host, home path, NONE, the CSI 14682240 and CT.
            // The second run then shows that home as PENDING and authenticated, with that CSI.
            File actions = new File(serverData, "actions");
            actions.mkdirs();
            Files.writeString(new File(actions, registered.group(1)).toPath(),
                              "GC_HARVESTED_TARGET_HOME\tdb01.example.com\t/u01/app/oracle/product/11.2.0/dbhome_1\tNONE\t14682240\tCT\n");
            run = example(home, repositories, "gc112-first-run");
            assertTrue(run.out, run.out.contains(targetHome + "PENDING, authenticated, CSI 14682240"));
            assertTrue(run.out, run.out.contains(" GC registration GUID " + registered.group(1) + "\n"));
            // Lines starting with # are comments. One remaining line means the second run reused
            // the stored registration instead of registering again.
            assertEquals("the second run registers nothing", 1,
                         Files.readAllLines(new File(serverData, "registrations.properties").toPath()).stream().filter(l -> !l.startsWith("#")).count());
        }
        finally
        {
            server.stop();
        }
        // With the server stopped and a new repository folder, the job must register afresh and
        // cannot. It throws, and the registration error is stored as harv_error.
        OcmHomeFixture.Output run = example(home, tmp.newFolder("emrep2"), "gc112-first-run");
        assertTrue(run.out, run.out.contains("\nharvesterMain threw " + HarvesterException.class.getName()
                                             + ": Error during GC registration\nharv_error: Error during GC registration\n"));
    }

    @Test
    public void from112OnStagedTargetsAreSentToTheOCMServerUnderTheDefaultRegistration() throws Exception
    {
        File serverData = tmp.newFolder("ocmserver");
        OCMServer server = OCMServer.start(new File("stubs/ocmserver/users.properties"), serverData);
        File home = homeOf(server);
        File oms = tmp.newFolder("oms");
        try
        {
            // INSTANCE_HOME points at an empty OMS folder, which the last assertion requires to
            // still hold no files after the run.
            OcmHomeFixture.Output run = OcmHomeFixture.fork(Arrays.asList("-DORACLE_HOME=" + home, "-DINSTANCE_HOME=" + oms),
                                                            GCHarvesterJobExample.class, "stubs/emrep/gc112-targets-staged.sql");
            assertTrue(run.out, run.out.contains("\nharvesterMain returned\nharv_error: NO_HARVESTER_ERROR\n"));
            // (?s) lets .* span lines, so the whole file is replaced by the ANON- key. With
            // several keys, the greedy leading .* would leave the last one.
            String key = new String(Files.readAllBytes(new File(serverData, "registrations.properties").toPath()))
                .replaceAll("(?s).*\\b(ANON-[-0-9a-f]+).*", "$1");
            // Each index line holds an upload file name and a registration key, tab-separated. Two
            // uploads are expected: one carries the host's values and one the database's.
            List<String> index = Files.readAllLines(new File(serverData, "uploads/index").toPath());
            assertEquals(index.toString(), 2, index.size());
            for (String upload : index)
            {
                assertTrue(upload, upload.split("\t")[1].equals(key));
                String xml = Files.readString(new File(serverData, "uploads/" + upload.split("\t")[0]).toPath());
                assertTrue(xml, xml.contains("Sun Fire X4170 M2") || xml.contains("ORCL.EXAMPLE.COM"));
            }
            assertEquals(0, Files.walk(oms.toPath()).filter(Files::isRegularFile).count());
        }
        finally
        {
            server.stop();
        }
    }

    @Test
    public void from112OnEMsFeatureUsageCarriesTheDbidOfItsOwnDatabase() throws Exception
    {
        // a second database, whose feature usage was collected at the same time as orcl's
        File data = tmp.newFile("features.sql");
        // Appends a second database with dbid 2222 whose feature usage has the same collection
        // timestamp as orcl's row with dbid 1111. It also adds a used feature for orcl and marks
        // the MGMT_DB_FEATUREUSAGE metric changed for orcl only.
        Files.writeString(data.toPath(), Files.readString(new File("stubs/emrep/gc112-targets-staged.sql").toPath())
            + "INSERT INTO mgmt_targets (target_guid, target_name, target_type, host_name, timezone_region) VALUES"
            + " (HEXTORAW('D2000000000000000000000000000002'), 'test.example.com', 'oracle_database', 'host1.example.com', 'GMT');\n"
            + "INSERT INTO mgmt_db_featureusage (target_guid, collection_timestamp, dbid, name, version) VALUES"
            + " (HEXTORAW('D2000000000000000000000000000002'), TIMESTAMP '2024-04-30 09:40:00', 2222, 'Partitioning', '11.1.0.7.0'),"
            + " (HEXTORAW('D1B2C3D4E5F60718293A4B5C6D7E8F90'), TIMESTAMP '2024-04-30 09:40:00', 1111, 'Partitioning', '11.1.0.7.0');\n"
            + "INSERT INTO mgmt_fu_registrations VALUES (7, 'EM Diagnostics Pack');\n"
            + "INSERT INTO mgmt_fu_statistics (target_guid, feature_id, version, isused) VALUES"
            + " (HEXTORAW('D1B2C3D4E5F60718293A4B5C6D7E8F90'), 7, '11.1.0.7.0', 1);\n"
            + "INSERT INTO mgmt_ocm_upl_metrics (target_name, target_type, snapshot_type, table_name, is_changed) VALUES"
            + " ('orcl.example.com', 'oracle_database', 'oracle_dbconfig', 'MGMT_DB_FEATUREUSAGE', 1);\n");
        File serverData = tmp.newFolder("ocmserver");
        OCMServer server = OCMServer.start(new File("stubs/ocmserver/users.properties"), serverData);
        try
        {
            OcmHomeFixture.Output run = OcmHomeFixture.fork(Arrays.asList("-DORACLE_HOME=" + homeOf(server), "-DINSTANCE_HOME=" + tmp.newFolder("oms")),
                                                            GCHarvesterJobExample.class, data.getPath());
            assertTrue(run.out, run.out.contains("\nharvesterMain returned\nharv_error: NO_HARVESTER_ERROR\n"));
            // Joins all uploaded XML, so the scan below covers every upload and not only the
            // database one.
            String orcl = "";
            for (String upload : Files.readAllLines(new File(serverData, "uploads/index").toPath()))
            {
                orcl += Files.readString(new File(serverData, "uploads/" + upload.split("\t")[0]).toPath());
            }
            // Pairs each dbid column with the name column that follows it.
            Matcher features = Pattern.compile("<COLUMN NAME=\"dbid\">(\\d+)</COLUMN>\\s*<COLUMN NAME=\"name\">([^<]*)<").matcher(orcl);
            int found = 0;
            // Every feature row found must carry orcl's dbid 1111, never the other database's
            // 2222; the feature name serves as the failure message. Exactly two such rows are
            // required.
            for (; features.find(); found++)
            {
                assertEquals(features.group(2), "1111", features.group(1));
            }
            assertEquals(orcl, 2, found);
        }
        finally
        {
            server.stop();
        }
    }

    /** Forgets what the job keeps in static fields (repository version, settings, metadata, uploader, registration, endpoint), as a new OMS does. */
    static void newOMS() throws Exception
    {
        // Each pair names a class under oracle.sysman.ccr.gcharvester and the static field in it
        // that holds cached state.
        String[][] caches = { { "util.GCVersion", "sGCVersion" }, { "util.GCHarvesterEnv", "sInitialize" },
                              { "HarvesterMetadata", "s_metadata" }, { "upload.GCUploadManager", "uploader" },
                              { "registration.RegistrationUtil", "sGCRegistrationGuid" },
                              { "registration.RegistrationDAO", "cacheDefaultRegistration" }, { "util.NetworkUtil", "sLiveLinkServer" } };
        for (String[] cache : caches)
        {
            Field field = Class.forName("oracle.sysman.ccr.gcharvester." + cache[0]).getDeclaredField(cache[1]);
            field.setAccessible(true);
            // Boolean flags go back to false and every other field to null. Each listed field must
            // therefore be a boolean or a reference type, since setting null on any other
            // primitive throws IllegalArgumentException.
            field.set(null, field.getType() == boolean.class ? Boolean.FALSE : null);
        }
    }

    /**
     * Builds a repository from the rows, prefixed with a CORE version row of 11.1.0.1.0, and
     * returns the URL that EMRepository.create gives. Without that row, the job fails to get the
     * OMS version.
     */
    private String repository(String rows) throws Exception
    {
        File data = tmp.newFile();
        Files.writeString(data.toPath(), "INSERT INTO mgmt_versions (component_name, version) VALUES ('CORE', '11.1.0.1.0');\n" + rows);
        return EMRepository.create(data.getPath());
    }

    private static void setVersion(Connection conn, Integer major, Integer minor) throws SQLException
    {
        // Deleting first leaves exactly the two version rows. A null Integer concatenates to the
        // SQL literal NULL.
        conn.createStatement().executeUpdate("DELETE FROM mgmt_ocm_upl_props");
        conn.createStatement().executeUpdate("INSERT INTO mgmt_ocm_upl_props (name, num_value) VALUES ('major_version', "
                                             + major + "), ('minor_version', " + minor + ")");
    }

    @Test
    public void metadataVersionIsComparedMajorFirstThenMinor() throws Exception
    {
        OracleConnection conn = (OracleConnection) EMRepository.connect(repository(""));
        // No version rows gives 100, and so does a null minor.
        assertEquals(100, HarvesterMetadata.compareVersionVsRepository(conn));
        setVersion(conn, 6, null);
        assertEquals(100, HarvesterMetadata.compareVersionVsRepository(conn));
        // the job's metadata is 6.0
        int[][] cases = { { 6, 0, 0 }, { 6, 1, -1 }, { 6, -1, 1 }, { 5, 9, 2 }, { 7, 0, -2 } };
        // Each case is repository major, minor, expected result, compared against the job's 6.0.
        // Equal gives 0, a newer minor -1, an older minor 1, an older major 2 and a newer major
        // -2. 5.9 gives 2 although its minor 9 is higher, because the major is compared first.
        for (int[] c : cases)
        {
            setVersion(conn, c[0], c[1]);
            assertEquals(c[0] + "." + c[1], c[2], HarvesterMetadata.compareVersionVsRepository(conn));
        }
    }

    private static boolean initOrResyncIfNeeded(OracleConnection conn) throws Exception
    {
        // initOrResyncIfNeeded is private and static, so it is invoked through reflection with a
        // null receiver and its Boolean result unboxed.
        Method method = HarvesterJobUtils.class.getDeclaredMethod("initOrResyncIfNeeded", OracleConnection.class);
        method.setAccessible(true);
        return ((Boolean) method.invoke(null, conn)).booleanValue();
    }

    @Test
    public void resyncWhenTheTimestampsAreUnsetOrTheMarkerIsLaterThanTheLastResync() throws Exception
    {
        File home = OcmHomeFixture.layout(tmp.newFolder("home"));
        // Order matters here: GCInit.init binds the home laid out above, newOMS drops caches left
        // by earlier tests, and GCVersion.init reads the version from this first repository.
        GCInit.init();
        newOMS();
        OracleConnection conn = (OracleConnection) EMRepository.connect(repository(""));
        GCVersion.init(conn);
        // A repository with no upload properties gives false.
        assertFalse(initOrResyncIfNeeded(conn));

        conn = (OracleConnection) EMRepository.connect(repository(RUN_BEFORE));
        // After RUN_BEFORE, with no marker file, the call gives true.
        assertTrue(initOrResyncIfNeeded(conn));
        File marker = new File(home, "ccr/state/previous/gc_upload_timestamp");
        // A marker one second before the RUN_BEFORE timestamps gives true; one second after gives
        // false. Either way the call deletes the marker.
        Files.writeString(marker.toPath(), "2024-05-01 09:59:59 GMT\n");
        assertTrue(initOrResyncIfNeeded(conn));
        assertFalse(marker.exists());
        Files.writeString(marker.toPath(), "2024-05-01 10:00:01 GMT\n");
        assertFalse(initOrResyncIfNeeded(conn));
        assertFalse(marker.exists());
    }

    /** Runs the job on the data; returns the harv_error that it left. */
    private String job(String data) throws Exception
    {
        newOMS();
        String url = repository(data);
        try
        {
            // The exception is swallowed because the outcome is read from harv_error, which the
            // job writes whether it ends normally or with an error.
            new GCHarvesterImpl().harvesterMain(new HashMap(), new CommandManager(url));
        }
        catch (HarvesterException e)
        {
        }
        ResultSet rs = EMRepository.connect(url).createStatement()
            .executeQuery("SELECT str_value FROM mgmt_ocm_upl_props WHERE name = 'harv_error'");
        // rs.next() is unchecked, so the harv_error row must exist after every run.
        rs.next();
        return rs.getString(1);
    }

    @Test
    public void tenConsecutiveTargetErrorsEndTheJobWhenErrorsAreNotIgnored() throws Exception
    {
        OcmHomeFixture.layout(tmp.newFolder("home"));
        // twelve staged hosts, each with a snapshot type that the harvester's metadata doesn't know
        String staged = RUN_BEFORE
            + "INSERT INTO mgmt_targets (target_name, target_type, host_name) SELECT 'h' || X, 'host', 'h' || X FROM SYSTEM_RANGE(1, 12);\n"
            + "INSERT INTO mgmt_ocm_upl_metrics_tmp (target_name, target_type, idx) SELECT 'h' || X, 'host', X FROM SYSTEM_RANGE(1, 12);\n"
            + "INSERT INTO mgmt_ocm_upl_metrics (target_name, target_type, snapshot_type, table_name, is_changed)"
            + " SELECT 'h' || X, 'host', 'bad_' || X, 'ECM$HIST_HARDWARE', 1 FROM SYSTEM_RANGE(1, 12);\n";
        // With ignore_errors unset, all twelve failures are tolerated and the job ends normally.
        // With ignore_errors false, the stored error is the one for bad_10, so the job ended at
        // the tenth consecutive failure.
        assertEquals("NO_HARVESTER_ERROR", job(staged));
        assertEquals("Unrecognized snapshot type bad_10 for target type host",
                     job(staged + "INSERT INTO mgmt_ocm_upl_props (name, str_value) VALUES ('ignore_errors', 'false');\n"));
    }

    @Test
    public void aTargetBatchHoldsOnlyTheTargetsStagedInItsIndexRange() throws Exception
    {
        // vs1 is staged with idx 1 under type oracle_vm_server_host, while mgmt_targets holds it
        // as oracle_vm_server; h300 is staged with idx 300.
        OracleConnection conn = (OracleConnection) EMRepository.connect(repository(
            "INSERT INTO mgmt_targets (target_name, target_type, host_name) VALUES ('vs1', 'oracle_vm_server', 'vs1'), ('h300', 'host', 'h300');\n"
            + "INSERT INTO mgmt_ocm_upl_metrics_tmp (target_name, target_type, idx) VALUES ('vs1', 'oracle_vm_server_host', 1), ('h300', 'host', 300);\n"));
        GCVersion.init(conn);
        // getTargetsBatch takes the connection and the two ends of an idx range.
        Method batch = HarvesterJobUtils.class.getDeclaredMethod("getTargetsBatch", OracleConnection.class, int.class, int.class);
        batch.setAccessible(true);
        // The range 257 to 513 holds idx 300 only, so h300 is the sole row; the range 1 to 257
        // yields vs1 first.
        List rows = (List) batch.invoke(null, conn, 257, 513);
        assertEquals(1, rows.size());
        assertEquals("h300", ((Object[]) rows.get(0))[0]);
        assertEquals("vs1", ((Object[]) ((List) batch.invoke(null, conn, 1, 257)).get(0))[0]);
    }

    @Test
    public void anUnchangedDiagnosticCheckSnapshotIsNotCollectedAndTheNextSnapshotIs() throws Exception
    {
        File home = OcmHomeFixture.layout(tmp.newFolder("home"));
        // The CORE version line is removed because repository() adds it again. The data then gains
        // an unchanged OCheck diagnostic snapshot for orcl, and the datafiles metric is marked
        // changed.
        String staged = Files.readString(new File("stubs/emrep/pre112-targets-staged.sql").toPath())
            .replace("INSERT INTO mgmt_versions (component_name, version) VALUES ('CORE', '11.1.0.1.0');\n", "")
            + "INSERT INTO mgmt_ocm_upl_metrics (target_name, target_type, snapshot_type, table_name, is_changed) VALUES"
            + " ('orcl.example.com', 'oracle_database', 'OCheck', 'MGMT_DIAGNOSTIC_CHECK_ROWS', 0);\n"
            + "UPDATE mgmt_ocm_upl_metrics SET is_changed = 1 WHERE table_name = 'MGMT_DB_DATAFILES_ECM';\n";
        assertEquals("NO_HARVESTER_ERROR", job(staged));
        String xml = Files.readString(new File(home, "ccr/state/upload/external/1/oracle_database_ORCL_oracle_dbconfig.xml").toPath());
        assertTrue(xml, xml.contains("ORCL.EXAMPLE.COM"));
        // The same three files as the forked run on the unmodified data, so the unchanged OCheck
        // snapshot adds no file of its own.
        assertEquals(3, Files.walk(new File(home, "ccr/state/upload/external").toPath()).filter(f -> f.toString().endsWith(".xml")).count());
    }
}
