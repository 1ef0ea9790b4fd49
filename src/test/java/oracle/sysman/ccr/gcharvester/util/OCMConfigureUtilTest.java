/*
 * Configures OCM through OCMConfigureUtil against a running OCMServer and an HTTP proxy that
 * requires credentials and forwards to that server. setUp lays out a home pointing at the server,
 * marks it disconnected in ccr.state, binds it with GCInit.init and starts the proxy. tearDown
 * stops both servers and clears the bound properties. The tests cover direct and proxy connection
 * checks, signing in to build a registration principal, and applying a response file with
 * configCCR. One test feeds configCCR a response file that it rejects.
 */
package oracle.sysman.ccr.gcharvester.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import ocmserver.OCMServer;

import oracle.sysman.ccr.OcmHomeFixture;
import oracle.sysman.ccr.ProxyFixture;
import oracle.sysman.ccr.collector.Collector;
import oracle.sysman.ccr.collector.install.AnonymousMailRegistrationPrincipal;
import oracle.sysman.ccr.collector.install.ConnectionException;
import oracle.sysman.ccr.collector.install.MetaLinkEmailPrincipal;
import oracle.sysman.ccr.collector.install.NetworkConfiguration;
import oracle.sysman.ccr.collector.install.OCMRegistrationPrincipal;
import oracle.sysman.ccr.collector.util.UplinkSystemConfig;
import oracle.sysman.ccr.common.Config;
import oracle.sysman.ccr.gcharvester.GCConfigureCCRException;
import oracle.sysman.ccr.gcharvester.GCInit;
import oracle.sysman.ccr.netmgr.EndPoint;
import oracle.sysman.ccr.scheduler.Scheduler;
import oracle.sysman.ccr.util.crypt.OCMCrypt;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Configuring OCM through OCMConfigureUtil against the OCM server stand-in and a laid-out OCM home. */
public class OCMConfigureUtilTest
{
    private static final String USER = "mos.admin@example.com";
    private static final String PROXY_USER = "proxyuser";
    /**
     * Lets the tests check that the proxy password never appears in clear in the response file or
     * in the stored configuration.
     */
    private static final String PROXY_PASSWORD = "proxy-pw";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private OCMServer mServer;
    private HttpServer mProxy;
    private File mHome;

    @Before
    public void setUp() throws Exception
    {
        mServer = OCMServer.start(new File("stubs/ocmserver/users.properties"), tmp.newFolder("ocmserver"));
        mHome = OcmHomeFixture.layout(tmp.newFolder("home"));
        // The home starts with the server endpoint and a disconnected state; the configCCR test
        // expects that state to be cleared after a successful run.
        Files.write(new File(mHome, "ccr/config/collector.properties").toPath(), ("ccr.endpoint=" + mServer.getEndpoint() + "\n").getBytes());
        Files.write(new File(mHome, "ccr/state/ccr.state").toPath(), "disconnected=true\n".getBytes());
        GCInit.init();
        // The proxy accepts only these credentials and forwards to the server endpoint.
        mProxy = ProxyFixture.start(PROXY_USER, PROXY_PASSWORD, mServer.getEndpoint());
    }

    @After
    public void tearDown()
    {
        mServer.stop();
        mProxy.stop(0);
        System.clearProperty("ORACLE_HOME");
        System.clearProperty("CCR_CONFIG_HOME");
    }

    @Test
    public void signInRefusesUsersAndPasswordsThatTheServerDoesNotHold() throws Exception
    {
        // A known user with the password welcome1 gives an email principal, and a wrong password
        // gives null. An unknown address with the last flag true gives an anonymous mail
        // principal.
        EndPoint ep = OCMConfigureUtil.testDirectConnection(new NetworkConfiguration());
        assertNotNull(ep);
        assertTrue(OCMConfigureUtil.createOCMPrincipal(ep, USER, "welcome1", false) instanceof MetaLinkEmailPrincipal);
        assertNull(OCMConfigureUtil.createOCMPrincipal(ep, USER, "wrong", false));
        assertTrue(OCMConfigureUtil.createOCMPrincipal(ep, "stranger@example.com", "welcome1", true) instanceof AnonymousMailRegistrationPrincipal);
    }

    @Test
    public void configCCRRegistersTheSignedInUserWithTheProxyThatWorked() throws Exception
    {
        // The home starts disconnected because of the ccr.state written in setUp.
        assertTrue(Collector.isDisconnected());
        NetworkConfiguration nwc = new NetworkConfiguration();
        EndPoint ep = OCMConfigureUtil.testProxyConnection(nwc, "127.0.0.1", "" + mProxy.getAddress().getPort(), PROXY_USER, PROXY_PASSWORD);
        assertNotNull(ep);
        OCMRegistrationPrincipal principal = OCMConfigureUtil.createOCMPrincipal(ep, USER, "welcome1", false);

        // The response file carries the network configuration and principal; configCCR applies it,
        // and the file is then deleted.
        String rsp = OCMConfigureUtil.getResponseFile();
        OCMConfigureUtil.createResponseFile(nwc, principal, rsp);
        assertFalse(new String(Files.readAllBytes(new File(rsp).toPath())).contains(PROXY_PASSWORD));
        OCMConfigureUtil.execConfigCCR(OCMConfigureUtil.getConfigCCRFile(), rsp);
        OCMConfigureUtil.deleteResponseFile(rsp);

        Config config = UplinkSystemConfig.getInstance();
        assertEquals("email", config.getProperty("ccr.registration_mode"));
        assertEquals(USER, config.getProperty("ccr.metalink_email.address"));
        assertEquals(mServer.getEndpoint(), config.getProperty("ccr.endpoint"));
        assertEquals("127.0.0.1", config.getProperty("http.proxyHost"));
        assertEquals(PROXY_USER, config.getProperty("http.proxyUser"));
        // The stored proxy password differs from the clear one, yet it decrypts back to it with
        // ccr.proxypswd.seed.
        assertNotEquals(PROXY_PASSWORD, config.getProperty("http.proxyPassword"));
        assertEquals(PROXY_PASSWORD, new OCMCrypt().decrypt(config.getProperty("http.proxyPassword"), config.getProperty("ccr.proxypswd.seed"), null));
        // A successful configCCR leaves the collector connected, the scheduler running and OCM out
        // of unauthenticated mode.
        assertFalse(Collector.isDisconnected());
        assertFalse(Scheduler.isStopped());
        assertFalse(OCMConfigureUtil.ocmInUnauthMode());
        // the stored proxy settings, password opened with the seed, reach the server again
        assertNotNull(OCMConfigureUtil.proxyFromCCR(new NetworkConfiguration()));
    }

    @Test
    public void aBadProxyOrAStoppedServerFailsTheNetworkTests() throws Exception
    {
        String proxyPort = "" + mProxy.getAddress().getPort();
        // A wrong proxy password, or a free port where nothing listens, yields null rather than an
        // exception.
        assertNull(OCMConfigureUtil.testProxyConnection(new NetworkConfiguration(), "127.0.0.1", proxyPort, PROXY_USER, "wrong"));
        assertNull(OCMConfigureUtil.testProxyConnection(new NetworkConfiguration(), "127.0.0.1", "" + ProxyFixture.freePort(), null, null));

        mServer.stop();
        // With the server stopped, the direct test returns null and
        // NetworkConfiguration.testConnection throws ConnectionException. A correct proxy also
        // returns null, since its target no longer answers.
        assertNull(OCMConfigureUtil.testDirectConnection(new NetworkConfiguration()));
        try
        {
            new NetworkConfiguration().testConnection();
            fail("a stopped OCM server answered");
        }
        catch (ConnectionException expected)
        {
        }
        assertNull(OCMConfigureUtil.testProxyConnection(new NetworkConfiguration(), "127.0.0.1", proxyPort, PROXY_USER, PROXY_PASSWORD));
    }

    @Test
    public void aBadResponseFileFailsConfigCCRAndLeavesTheHomeAsItWas() throws Exception
    {
        String rsp = OCMConfigureUtil.getResponseFile();
        // everyone is not a valid registration mode, so configCCR ends with return code 3 and
        // execConfigCCR raises GCConfigureCCRException.
        Files.write(new File(rsp).toPath(), "ccr.registration_mode=everyone\n".getBytes());
        try
        {
            OCMConfigureUtil.execConfigCCR(OCMConfigureUtil.getConfigCCRFile(), rsp);
            fail("configCCR applied a bad response file");
        }
        catch (GCConfigureCCRException expected)
        {
            assertTrue(expected.getMessage(), expected.getMessage().contains("return code is 3"));
        }
        // Reloading rereads the configuration from disk. The mode is still anon and ccr.state
        // still reads disconnected=true, so the failed run changed neither.
        UplinkSystemConfig.reload();
        assertEquals("anon", UplinkSystemConfig.getInstance().getProperty("ccr.registration_mode"));
        assertEquals("disconnected=true\n", new String(Files.readAllBytes(new File(mHome, "ccr/state/ccr.state").toPath())));
    }

}
