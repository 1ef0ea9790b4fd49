/*
 * Tests how the GC harvester, working against a repository created from an SQL script and a local
 * OCM server, makes and remakes its default registration, acts on client actions the server hands
 * out, and picks its uploader and credential store by repository version. repository() starts the
 * OCM server on a temporary data folder, lays out an OCM home whose configuration names that
 * server's endpoint, then creates and connects to the repository; unbind() stops the server and
 * clears the global context and system properties, so no test sees another's state. Helpers read
 * registration rows and credentials straight from the repository and count the server's
 * registrations from its data file.
 */
package oracle.sysman.ccr.gcharvester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContext;

import ocmserver.OCMServer;

import oracle.jdbc.OracleConnection;
import oracle.sysman.ccr.OcmHomeFixture;
import oracle.sysman.ccr.collector.collectionMgr.CollectionResultList;
import oracle.sysman.ccr.collector.gcontext.GCContext;
import oracle.sysman.ccr.collector.gcontext.GCContextList;
import oracle.sysman.ccr.collector.gcontext.GCContextManager;
import oracle.sysman.ccr.collector.targets.Target;
import oracle.sysman.ccr.collector.util.UplinkSystemConfig;
import oracle.sysman.ccr.gcharvester.gcontext.GCContextFactory;
import oracle.sysman.ccr.gcharvester.registration.RegistrationDAO;
import oracle.sysman.ccr.gcharvester.registration.RegistrationUtil;
import oracle.sysman.ccr.gcharvester.upload.GCUploadManager;
import oracle.sysman.ccr.gcharvester.upload.GCUploaderImpl;
import oracle.sysman.ccr.gcharvester.upload.GCUploaderSimple;
import oracle.sysman.ccr.gcharvester.upload.UploadCallBack;
import oracle.sysman.ccr.gcharvester.util.GCVersion;
import oracle.sysman.ccr.gcharvester.util.NetworkUtil;
import oracle.sysman.ccr.gcharvester.util.SecurityUtil;
import oracle.sysman.emSDK.job.CommandManager;
import oracle.sysman.util.jdbc.EMRepository;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The 11.2+ GC harvester's registrations with the OCM server and its uploads, on the stand-ins. */
public class GC112RulesTest
{
    /**
     * The Oracle home of the target registrations named in client actions and resync signals.
     */
    private static final String DB_HOME = "/u01/app/oracle/product/11.2.0/dbhome_1";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private OCMServer server;
    private File serverData;
    private File home;
    private OracleConnection conn;
    private ServletContext context;

    @Before
    public void repository() throws Exception
    {
        serverData = tmp.newFolder("ocmserver");
        // The server keeps its state under serverData, which the tests read back to count
        // registrations and find uploads.
        server = OCMServer.start(new File("stubs/ocmserver/users.properties"), serverData);
        home = OcmHomeFixture.layout(tmp.newFolder("home"));
        GCInit.init();
        // Must follow the server's start and the home's layout, because it writes the server's
        // endpoint into the home's configuration.
        configure("");
        GCHarvesterJobTest.newOMS();
        String url = EMRepository.create("stubs/emrep/gc112-first-run.sql");
        conn = (OracleConnection) EMRepository.connect(url);
        // The same connection is handed to the code under test, so the test's queries see its
        // changes before any commit.
        conn.setAutoCommit(false);
        // The version read here decides which uploader getGCUploaderInstance hands out, as the
        // last two tests show.
        GCVersion.init(conn);
        context = new CommandManager(url).getServletContext();
    }

    @After
    public void unbind() throws Exception
    {
        server.stop();
        GCHarvesterJobTest.newOMS();
        GCContextManager.setGCContext(null);
        System.clearProperty("ORACLE_HOME");
        System.clearProperty("INSTANCE_HOME");
    }

    /** OCM's configuration: the OCM server stand-in's endpoint and the settings given. */
    private void configure(String settings) throws Exception
    {
        // The file is overwritten on every call, so each configuration replaces the previous
        // settings instead of adding to them; reload makes UplinkSystemConfig read it again.
        Files.writeString(new File(home, "ccr/config/collector.properties").toPath(),
                          "ccr.endpoint=" + server.getEndpoint() + "\n" + settings);
        UplinkSystemConfig.reload();
    }

    /** Configures OCM as registered by a My Oracle Support user, with the token that the OCM server hands out. */
    private void register(String mode, String user, String password, String csi) throws Exception
    {
        // The token comes from the OCM server for that user and password; with a CSI,
        // register("csi", user, password, "14682240") also writes ccr.support_id=14682240.
        String token = NetworkUtil.ocmEndPoint().authenticateUser(user, password.getBytes(StandardCharsets.UTF_8));
        configure("ccr.registration_mode=" + mode + "\nccr.metalink_email.address=" + user + "\nccr.registration_ct=" + token
                  + (csi == null ? "" : "\nccr.support_id=" + csi) + "\n");
    }

    /** The registration's status, authenticated flag, CSI, unique-CSI flag and client key reference. */
    private String[] row(String type) throws SQLException
    {
        // The column order fixes the returned array: index 0 is the status and index 4 the client
        // key reference.
        ResultSet rs = conn.createStatement().executeQuery("SELECT rgtr_status, is_authenticated, csi, is_unique_csi, client_key"
                                                           + " FROM em_ocm_registrations WHERE rgtr_typ = '" + type + "'");
        // Fails the test if no registration of that type exists.
        assertTrue(rs.next());
        return new String[] { rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5) };
    }

    private int credentials(String guid) throws SQLException
    {
        ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM stub_em_credentials WHERE cred_guid = '" + guid + "'");
        rs.next();
        return rs.getInt(1);
    }

    /** The registrations that the OCM server has made. */
    private long registrations() throws Exception
    {
        // Lines starting with # are skipped and each other line counts as one registration.
        return Files.readAllLines(new File(serverData, "registrations.properties").toPath()).stream().filter(l -> !l.startsWith("#")).count();
    }

    private String processDefault() throws Exception
    {
        // Runs the default registration processing once and returns the client key reference,
        // which changes whenever the registration was made again.
        RegistrationUtil.processGCDefaultRegistration(conn, context);
        return row("GC_DEFAULT")[4];
    }

    @Test
    public void theDefaultRegistrationIsMadeAgainWhenOCMsRegistrationNoLongerMatchesIt() throws Exception
    {
        String key = processDefault();
        // The first run registers anonymously: registered, not authenticated, no CSI and not
        // unique.
        assertEquals(Arrays.asList("RGSTRD", "0", null, "0"), Arrays.asList(row("GC_DEFAULT")).subList(0, 4));
        assertEquals("anonymous OCM: kept", key, processDefault());
        // The reference resolves to a stored secret of 36 characters, while an unknown reference
        // throws HarvesterException.
        assertEquals("the client key is in the credential store", 36, SecurityUtil.getSecureInfo(key, conn).length());
        try
        {
            SecurityUtil.getSecureInfo("0123456789ABCDEF0123456789ABCDEF", conn);
            fail("nothing is stored under that reference");
        }
        catch (HarvesterException expected)
        {
        }

        register("email", "mos.admin@example.com", "welcome1", null);
        String authenticated = processDefault();
        assertNotEquals("anonymous, now e-mail: made again", key, authenticated);
        // After the e-mail registration the row is authenticated and carries the CSI that the OCM
        // server returned, marked unique.
        assertEquals(Arrays.asList("RGSTRD", "1", "14682240", "1"), Arrays.asList(row("GC_DEFAULT")).subList(0, 4));
        assertEquals("the old client key is deleted", 0, credentials(key));
        assertEquals("same e-mail: kept", authenticated, processDefault());
        // EM asked for the default registration to be deleted: it is made again once, with its e-mail
        conn.createStatement().executeUpdate("UPDATE em_ocm_registrations SET rgtr_status = 'PENDING' WHERE rgtr_typ = 'GC_DEFAULT'");
        long registrations = registrations();
        authenticated = processDefault();
        assertEquals(registrations + 1, registrations());

        // In CSI mode the same CSI keeps the registration and another CSI of the same user remakes
        // it.
        register("csi", "mos.admin@example.com", "welcome1", "14682240");
        assertEquals("unique CSI, same CSI: kept", authenticated, processDefault());
        register("csi", "mos.admin@example.com", "welcome1", "15513377");
        String other = processDefault();
        assertNotEquals("unique CSI, other CSI: made again", authenticated, other);

        register("email", "mos.ops@example.com", "ops-secret", null);
        String shared = processDefault();
        assertNotEquals("other e-mail: made again", other, shared);
        // This user has two CSIs, so the unique flag is 0.
        assertEquals("mos.ops has two CSIs", "0", row("GC_DEFAULT")[3]);
        register("csi", "mos.ops@example.com", "ops-secret", "15513377");
        // With a CSI that is not unique, every run remakes the default registration, so the key
        // changes each time.
        assertNotEquals("CSI not unique: made again on each run", shared, processDefault());
    }

    @Test
    public void theOCMServersClientActionsSetTargetHomesPendingAndRegisterTheDefaultAgain() throws Exception
    {
        String key = processDefault();
        String guid = RegistrationDAO.gcRegrGuid(conn);
        // Without a CSI the resync signal returns false and the GC row stays registered.
        assertFalse("no signal without a CSI", RegistrationDAO.processReSyncSignal("db01.example.com", DB_HOME, "NONE", null, "CT", conn));
        assertEquals("RGSTRD", row("GC")[0]);

        String token = NetworkUtil.ocmEndPoint().authenticateUser("mos.admin@example.com", "welcome1".getBytes(StandardCharsets.UTF_8));
        File actions = new File(serverData, "actions");
        actions.mkdirs();
        // The actions file is named by the GC registration's guid, one tab-separated action per
        // line: action, host, Oracle home, config home, CSI and cipher text, in the order
        // processReSyncSignal takes them; the default action leaves the target fields empty and
        // carries a fresh token.
        Files.writeString(new File(actions, guid).toPath(),
                          "GC_HARVESTED_TARGET_HOME\tdb02.example.com\t" + DB_HOME + "\tNONE\t14682240\tCT2\n"
                          + "GC_HARVESTED_TARGET_HOME\tdb01.example.com\t" + DB_HOME + "\tNONE\t14682240\tCT1\n"
                          + "GC_HARVESTER_DEFAULT\t\t\t\t14682240\t" + token + "\n");
        String reregistered = processDefault();
        // One run applies every action: the db01 GC row goes PENDING with cipher text CT1, and the
        // default registration is made again with the token, now authenticated under CSI 14682240.
        assertEquals(Arrays.asList("PENDING", "1", "14682240", "1"), Arrays.asList(row("GC")).subList(0, 4));
        assertEquals("CT1", RegistrationDAO.getCipherTxt(RegistrationDAO.getRegrForHostAndOracleHome("db01.example.com", DB_HOME, "NONE", conn), conn));
        assertNotEquals(key, reregistered);
        assertEquals(Arrays.asList("RGSTRD", "1", "14682240", "1"), Arrays.asList(row("GC_DEFAULT")).subList(0, 4));
        // The actions were used up by the previous run, so this one keeps the key.
        assertEquals("no action left: nothing to do", reregistered, processDefault());
        // a target home whose OCM configuration home is a folder of its own
        conn.createStatement().executeUpdate("UPDATE em_ocm_registrations SET oracle_config_home = '/u01/ocm', rgtr_status = 'RGSTRD' WHERE rgtr_typ = 'GC'");
        // With a config home of its own, the signal matches only when the same config home is
        // given; it returns true and sets the row PENDING.
        assertTrue(RegistrationDAO.processReSyncSignal("db01.example.com", DB_HOME, "/u01/ocm", "14682240", "CT3", conn));
        assertEquals("PENDING", row("GC")[0]);

        // EM asked for the default registration to be deleted: it is made again
        conn.createStatement().executeUpdate("UPDATE em_ocm_registrations SET rgtr_status = 'PENDING' WHERE rgtr_typ = 'GC_DEFAULT'");
        // A PENDING default registration is made again, giving a new key, and is left registered.
        assertNotEquals(reregistered, processDefault());
        assertEquals("RGSTRD", row("GC_DEFAULT")[0]);
    }

    @Test
    public void from112OnCollectionsAreSentToTheOCMServerUnderTheDefaultRegistration() throws Exception
    {
        // With the repository built in repository(), the uploader is GCUploaderImpl.
        assertTrue(GCUploadManager.getGCUploaderInstance() instanceof GCUploaderImpl);
        // The upload goes under the default registration made here, whose anonymous org id starts
        // with ANON-.
        processDefault();
        File instanceHome = tmp.newFolder("oms");
        // The uploader writes its file under this instance home, which must be empty again once
        // the upload is done.
        System.setProperty("INSTANCE_HOME", instanceHome.getPath());
        GCContextList contexts = GCContextFactory.getGCContext("db1.example.com", "host", null, null, "host", "db1.example.com",
                                                               "N/A", false, false, false, conn);
        GCContextManager.setGCContext(contexts);
        Target target = new Target("db1.example.com", "host", false, "db1", false, "db1.example.com", "N/A", null,
                                   true, "db1.example.com", "GMT", null, null, null);
        CollectionResultList collection = GCCollectorRulesTest.osCollection(target);

        // The upload reports through its callback, so the latch lets the test wait up to 30
        // seconds, and the one-element array lets the anonymous class hand back the success flag.
        final CountDownLatch sent = new CountDownLatch(1);
        final boolean[] success = { false };
        GCUploadManager.getGCUploaderInstance().uploadCollectionResults(Arrays.asList(collection), true,
            new UploadCallBack("db1.example.com", "host", "N/A", "host_configuration", false, conn)
            {
                public void callback(boolean isSuccess)
                {
                    success[0] = isSuccess;
                    sent.countDown();
                }
            }, conn);
        assertTrue(sent.await(30, TimeUnit.SECONDS) && success[0]);
        String index = Files.readString(new File(serverData, "uploads/index").toPath());
        String orgId = ((GCContext) contexts.gcContextList().get(0)).getOrgId();
        assertTrue(index, orgId.startsWith("ANON-") && index.contains("\t" + orgId + "\t") && index.endsWith("\tGC\n"));
        // The first tab-separated field of the server's index names the stored upload under
        // uploads.
        String xml = Files.readString(new File(serverData, "uploads/" + index.split("\t")[0]).toPath());
        assertTrue(xml, xml.contains("<COLUMN NAME=\"base_version\">5.10</COLUMN>"));
        assertEquals("the file written under the instance home is deleted", 0,
                     new File(instanceHome, "sysman/ocm/harvester/tmp").list().length);
    }

    @Test
    public void beforeGC112TheJobUsesOCMsOwnUploadAndNoCredentialStore() throws Exception
    {
        // Rebuilds the version from a repository holding only a CORE version of 11.1.0.1.0, which
        // makes the harvester pre-11.2.
        GCHarvesterJobTest.newOMS();
        File data = tmp.newFile("pre112.sql");
        Files.writeString(data.toPath(), "INSERT INTO mgmt_versions (component_name, version) VALUES ('CORE', '11.1.0.1.0');\n");
        GCVersion.init(EMRepository.connect(EMRepository.create(data.getPath())));
        assertTrue(GCUploadManager.getGCUploaderInstance() instanceof GCUploaderSimple);
        try
        {
            // conn still points at the 11.2 repository, so the refusal follows the version read by
            // GCVersion, not the connection passed.
            SecurityUtil.insertSecureInfo("secret", conn);
            fail("no credential store before 11.2");
        }
        catch (IllegalStateException expected)
        {
        }
    }
}
