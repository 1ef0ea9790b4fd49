/*
 * Runs the Ops Center programs in their own JVMs against a fresh OCM home and checks their exit
 * codes, output and the collection files they write. Each test gets a new home, and
 * connection.properties is written as connected. The harvest helper adds the "-r", "INFO" and home
 * arguments. The collections and collection helpers read the XML files under
 * ccr/state/upload/external. Tests that start an OCM server write its endpoint into the home's
 * collector.properties, and the @After method stops it again.
 */
package oracle.sysman.ccr.ocharvester;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ocmserver.OCMServer;

import oracle.sysman.ccr.OcmHomeFixture;
import oracle.sysman.ccr.collector.collectionMgr.CollectionResultList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OpsCenterProgramsTest
{
    /**
     * Holds the OCM home and the OCM server folders; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Saves Ops Center's connection.properties before each test and restores or deletes it
     * afterwards, because tests here overwrite that shared file.
     */
    @Rule
    public OpsCenterFixture opsCenter = new OpsCenterFixture();

    /**
     * New for each test, from OcmHomeFixture.layout in layout().
     */
    private File home;

    /**
     * Stays null unless a test calls startOCMServer, so stopOCMServer must check for null.
     */
    private OCMServer server;

    @Before
    public void layout() throws Exception
    {
        // The home is laid out before any test writes into its ccr/config or ccr/state files.
        home = OcmHomeFixture.layout(tmp.newFolder("ocm"));
        // Clears any ORACLE_HOME property left set in this JVM before the programs are run.
        System.clearProperty("ORACLE_HOME");
        // A client-reg-id line makes Ops Center count as connected;
        // disconnectedOpsCenterIsHarvestedOnlyWhenForced overwrites it with disconnected=true.
        OpsCenterFixture.connection(true);
    }

    /**
     * Flags come first and the fixed arguments after them. For example, harvest("-n") runs the
     * harvester with "-n", "-r", "INFO", and the home path.
     */
    private OcmHomeFixture.Output harvest(String... flags) throws Exception
    {
        // List.of is immutable, so the flags are copied into an ArrayList before the fixed
        // arguments are appended.
        List<String> args = new ArrayList<String>(List.of(flags));
        args.addAll(List.of("-r", "INFO", home.getPath()));
        return OpsCenterFixture.run(OpsCenterFixture.INVENTORY, OpsCenterHarvester.class, args.toArray(new String[0]));
    }

    private List<File> collections() throws Exception
    {
        // Try-with-resources closes the directory stream that Files.walk opens.
        try (Stream<java.nio.file.Path> files = Files.walk(new File(home, "ccr/state/upload/external").toPath()))
        {
            // Only .xml files count as collections; sorting by path keeps the list order the same
            // from run to run.
            return files.filter(p -> p.toString().endsWith(".xml")).map(java.nio.file.Path::toFile).sorted()
                        .collect(Collectors.toList());
        }
    }

    private String collection(String targetType, String targetName) throws Exception
    {
        // The file sits in the target's base subdirectory and is named type_name_metricset.xml.
        // For example, ("host", "sol01.example.com") reads
        // host_sol01.example.com_host_configuration.xml, and any other type uses the
        // ops_center_config suffix.
        File file = new File(home, "ccr/state/upload/external/" + CollectionResultList.getObjectBaseSubDir(targetName)
                             + "/" + targetType + "_" + targetName + "_" + (targetType.equals("host") ? "host_configuration" : "ops_center_config") + ".xml");
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void versionPrintsTheLevelAndTheFullVersion() throws Exception
    {
        OcmHomeFixture.Output run = OpsCenterFixture.run(OpsCenterFixture.INVENTORY, OpsCenterVersion.class);
        // The child's stderr is the assertion message, so a failed run shows its error output.
        assertEquals(run.err, 0, run.exit);
        assertEquals("DELTA\n12.3.3.1310\n", run.out);

        // An inventory path that does not exist must make the program fail with exit 1 and print
        // nothing to stdout.
        run = OpsCenterFixture.run(tmp.getRoot() + "/none.properties", OpsCenterVersion.class);
        assertEquals(1, run.exit);
        assertEquals("", run.out);
        assertTrue(run.err, run.err.contains("Unable to connect to Ops Center enterprise controller"));
    }

    @Test
    public void dryRunLogsTheManagedSystemsAndWritesNoCollection() throws Exception
    {
        // With -n, the managed systems are only logged to stderr, and the assertion below expects
        // no collection file.
        OcmHomeFixture.Output run = harvest("-n");
        assertEquals(run.err, 0, run.exit);
        assertTrue(run.err, run.err.contains("Managed system ec01: Oracle Server X5-2, ec01.example.com"));
        assertTrue(run.err, run.err.contains("Managed system sol01: SPARC T5-2, sol01.example.com"));
        assertTrue(run.err, run.err.contains("Managed system sol01: channel Oracle Solaris 10 SPARC"));
        assertEquals(0, collections().size());

        // An unknown flag exits with 1. The error goes to stderr and the usage text to stdout.
        run = harvest("-x");
        assertEquals(1, run.exit);
        assertTrue(run.err, run.err.contains("Unrecognized argument: -x"));
        assertTrue(run.out, run.out.startsWith("Usage: "));
    }

    @Test
    public void harvestWritesACollectionPerManagedSystemAndOneForOpsCenter() throws Exception
    {
        OcmHomeFixture.Output run = harvest();
        assertEquals(run.err, 0, run.exit);
        // Three files: one each for managed systems ec01 and sol01, and one for Ops Center itself.
        assertEquals(3, collections().size());

        String sol01 = collection("host", "sol01.example.com");
        assertTrue(sol01, sol01.contains("<COLUMN NAME=\"name\">Solaris</COLUMN>"));
        assertTrue(sol01, sol01.contains("<COLUMN NAME=\"platform_version_id\">6136</COLUMN>"));
        assertTrue(sol01, sol01.contains("<COLUMN NAME=\"memory_size_in_mb\">16384</COLUMN>"));
        assertTrue(sol01, sol01.contains("<COLUMN NAME=\"cpu_count\">32</COLUMN>"));
        assertTrue(sol01, sol01.contains("<COLUMN NAME=\"serial_number\">001234E5RX1Y</COLUMN>"));
        assertTrue(sol01, sol01.contains("<COLUMN NAME=\"value\">Oracle Solaris 10 SPARC</COLUMN>"));
        String ec01 = collection("host", "ec01.example.com");
        assertTrue(ec01, ec01.contains("<COLUMN NAME=\"vendor_name\">Red Hat, Inc.</COLUMN>"));
        assertTrue(ec01, ec01.contains("<COLUMN NAME=\"system_config\">Oracle Server X5-2</COLUMN>"));
        assertTrue(ec01, ec01.contains("<COLUMN NAME=\"max_swap_space_in_mb\">8192</COLUMN>"));

        // The Ops Center collection is found by its file-name prefix; get() throws and fails the
        // test if there is none.
        String oc = new String(Files.readAllBytes(collections().stream()
            .filter(f -> f.getName().startsWith("oracle_ops_center_")).findFirst().get().toPath()));
        assertTrue(oc, oc.contains("<COLUMN NAME=\"version\">12.3.3.1310</COLUMN>"));
        // The count of 2 matches the two managed systems harvested above.
        assertTrue(oc, oc.contains("<COLUMN NAME=\"managed_server_count\">2</COLUMN>"));
        assertTrue(oc, oc.contains("<COLUMN NAME=\"proxy_count\">1</COLUMN>"));
        assertTrue(oc, oc.contains("<COLUMN NAME=\"ec_hostname\">ec01.example.com</COLUMN>"));
        assertTrue(oc, oc.contains("<COLUMN NAME=\"ec_diskspace_in_gb\">300</COLUMN>"));
        assertTrue(oc, oc.contains("<COLUMN NAME=\"channel_name\">Oracle Linux 6 x86_64</COLUMN>"));
    }

    @Test
    public void harvestWithoutUpdateLeavesOutTheSoftwareInventory() throws Exception
    {
        // With -u the hardware component table is still written, but the OS property table must be
        // left out.
        OcmHomeFixture.Output run = harvest("-u");
        assertEquals(run.err, 0, run.exit);
        String sol01 = collection("host", "sol01.example.com");
        assertTrue(sol01, sol01.contains("NAME=\"ECM_HW_COMPONENT\""));
        assertFalse(sol01, sol01.contains("ECM_OS_PROPERTY"));
    }

    @Test
    public void disconnectedOpsCenterIsHarvestedOnlyWhenForced() throws Exception
    {
        // Rewrites connection.properties as disconnected; without -f the harvest stops with exit 1
        // and writes nothing.
        OpsCenterFixture.connection(false);
        OcmHomeFixture.Output run = harvest();
        assertEquals(1, run.exit);
        assertTrue(run.err, run.err.contains("Ops Center is disconnected; no harvesting will be done"));
        assertEquals(0, collections().size());

        // -f forces the harvest despite the disconnected state and yields the same three
        // collections as a connected run.
        run = harvest("-f");
        assertEquals(run.err, 0, run.exit);
        assertEquals(3, collections().size());
    }

    @Test
    public void disconnectedOCMIsNotHarvested() throws Exception
    {
        // Marks OCM's own state file as disconnected, which is a separate check from Ops Center's
        // connection.
        Files.write(new File(home, "ccr/state/ccr.state").toPath(), "disconnected=true\nscheduler=running\n".getBytes());
        OcmHomeFixture.Output run = harvest();
        assertEquals(1, run.exit);
        assertTrue(run.err, run.err.contains("OCM disconnected; no harvesting will be done"));
        assertEquals(0, collections().size());
    }

    /** Starts an OCM server stand-in and points the OCM home at it; returns the home's configuration file. */
    private File startOCMServer() throws Exception
    {
        server = OCMServer.start(new File("stubs/ocmserver/users.properties"), tmp.newFolder("ocmserver"));
        File config = new File(home, "ccr/config/collector.properties");
        // Overwrites collector.properties with just the endpoint, so OCM starts with no
        // registration mode or proxy set in that file.
        Files.write(config.toPath(), ("ccr.endpoint=" + server.getEndpoint() + "\n").getBytes());
        return config;
    }

    @After
    public void stopOCMServer()
    {
        if (server != null)
        {
            server.stop();
        }
    }

    @Test
    public void environmentReportShowsOCMsAndOpsCentersSettings() throws Exception
    {
        // Both passwords contain the word "secret", so the check after the loop shows that neither
        // value is printed.
        Files.write(OpsCenterFixture.CONNECTION, ("client-reg-id=7c1e9a52-test\nproxy-host=proxy.example.com\nproxy-port=3128\n"
                                                  + "proxy-username=pxuser\nproxy-password=oc-secret\n").getBytes());
        // Port 1 gives an endpoint that nothing serves. The proxy host is set without a port, so
        // the report should show the port as "<not configured>".
        Files.write(new File(home, "ccr/config/collector.properties").toPath(),
                    "ccr.endpoint=http://127.0.0.1:1/ocm\nhttp.proxyHost=proxy.example.com\nhttp.proxyPassword=ocm-secret\n".getBytes());
        // -e prints the environment report to stdout instead of harvesting.
        OcmHomeFixture.Output run = OpsCenterFixture.run(OpsCenterFixture.INVENTORY, OpsCenterHarvester.class, "-e", "INFO", home.getPath());
        assertEquals(run.err, 0, run.exit);
        for (String line : new String[] { "Ops Center-bundled OCM status:", "    Connected:  yes", "    Scheduler running:  yes",
                                          "    Configured Endpoint = http://127.0.0.1:1/ocm", "    Registration method = anon",
                                          "    HTTP proxy host = proxy.example.com", "    HTTP proxy port = <not configured>",
                                          "    HTTP proxy password = <configured>", "Ops Center status:",
                                          "    Property 'proxy-host' = proxy.example.com", "    Property 'proxy-username' = pxuser",
                                          "    Property 'proxy-password' = <configured>", "    Number of configured MOS users = 2",
                                          "        User 1 = mos.ops@example.com", "        User 2 = mos.admin@example.com" })
        {
            // Each expected line is matched with its newline, so a line that is only a prefix of a
            // longer one does not pass.
            assertTrue(run.out, run.out.contains(line + "\n"));
        }
        assertFalse(run.out, run.out.contains("secret"));
        // The report alone writes no collection.
        assertEquals(0, collections().size());
    }

    @Test
    public void harvestRegistersAnonymousOCMWithTheFirstMOSUserThatSignsIn() throws Exception
    {
        File config = startOCMServer();
        // Runs with only the log level and the home, without the "-r" that harvest() adds.
        OcmHomeFixture.Output run = OpsCenterFixture.run(OpsCenterFixture.INVENTORY, OpsCenterHarvester.class, "INFO", home.getPath());
        assertEquals(run.err, 0, run.exit);
        String configured = new String(Files.readAllBytes(config.toPath()));
        // mos.ops, first, has an outdated password
        assertTrue(configured, configured.contains("ccr.registration_mode=email\n"));
        // The second MOS user is the one recorded, because sign-in refuses the first.
        assertTrue(configured, configured.contains("ccr.metalink_email.address=mos.admin@example.com\n"));
        assertEquals(3, collections().size());
    }

    @Test
    public void harvestWithTheOCMServerStoppedLeavesOCMAsItWas() throws Exception
    {
        File config = startOCMServer();
        // Stopping the server straight after start leaves an endpoint that refuses connections.
        server.stop();
        byte[] before = Files.readAllBytes(config.toPath());
        OcmHomeFixture.Output run = OpsCenterFixture.run(OpsCenterFixture.INVENTORY, OpsCenterHarvester.class, "INFO", home.getPath());
        assertEquals(run.err, 0, run.exit);
        // The failed connection test is logged, but the exit code stays 0.
        assertTrue(run.err, run.err.contains("Connection test to the OCM server at " + server.getEndpoint() + " directly failed"));
        // The configuration file must be identical byte for byte, and the harvest still writes its
        // three collections.
        assertArrayEquals(before, Files.readAllBytes(config.toPath()));
        assertEquals(3, collections().size());
    }
}
