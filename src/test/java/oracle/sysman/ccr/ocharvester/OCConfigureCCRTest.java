package oracle.sysman.ccr.ocharvester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.sun.xvm.EnterpriseController;

import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Properties;

import javax.management.MBeanServerConnection;

import ocmserver.OCMServer;

import oracle.sysman.ccr.OcmHomeFixture;
import oracle.sysman.ccr.ProxyFixture;
import oracle.sysman.ccr.collector.util.UplinkSystemConfig;
import oracle.sysman.ccr.common.Config;
import oracle.sysman.ccr.gcharvester.GCInit;
import oracle.sysman.ccr.util.crypt.Crypt;
import oracle.sysman.ccr.util.crypt.OCMCrypt;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules under OCConfigureCCR.configureOCM, in this JVM against the stand-in controller and
 * OCM server: when OCM needs reconfiguring, the order in which the OCM server is tried, and
 * MOS users that sign-in refuses.
 */
public class OCConfigureCCRTest
{
    private static final String PROXY_USER = "proxyuser";
    private static final String PROXY_PASSWORD = "proxy-pw";
    /**
     * Anonymous registration: OCM always needs configuring.
     */
    private static final String ANON = "ccr.registration_mode=anon\n";
    /**
     * A signed-in registration: mode email with an address.
     */
    private static final String EMAIL = "ccr.registration_mode=email\nccr.metalink_email.address=mos.admin@example.com\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private OCMServer mServer;
    private HttpServer mProxy;
    private File mHome;
    private MBeanServerConnection mController;

    @Before
    public void setUp() throws Exception
    {
        mServer = OCMServer.start(new File("stubs/ocmserver/users.properties"), tmp.newFolder("ocmserver"));
        mProxy = ProxyFixture.start(PROXY_USER, PROXY_PASSWORD, mServer.getEndpoint());
        mHome = OcmHomeFixture.layout(tmp.newFolder("home"));
        GCInit.init();
        // Must be set before the controller starts, so it reads this inventory.
        System.setProperty(EnterpriseController.INVENTORY, OpsCenterFixture.INVENTORY);
        mController = EnterpriseController.start();
    }

    @After
    public void tearDown()
    {
        mServer.stop();
        mProxy.stop(0);
        System.clearProperty(EnterpriseController.INVENTORY);
        System.clearProperty("ORACLE_HOME");
        System.clearProperty("CCR_CONFIG_HOME");
    }

    /** Ops Center's connection properties (as OCConfigureCCR loaded them) and OCM's configuration. */
    private File settings(String opsCenter, String ocm) throws Exception
    {
        Properties oc = new Properties();
        oc.load(new StringReader(opsCenter));
        // Sets the private static field directly instead of having OCConfigureCCR load Ops
        // Center's file.
        Field loaded = OCConfigureCCR.class.getDeclaredField("opsCenterProperties");
        loaded.setAccessible(true);
        loaded.set(null, oc);
        File config = new File(mHome, "ccr/config/collector.properties");
        Files.write(config.toPath(), ocm.getBytes());
        // The cached configuration is reloaded, or the file just written would not be seen.
        UplinkSystemConfig.reload();
        return config;
    }

    private static boolean needOCMConfiguration() throws Exception
    {
        Method need = OCConfigureCCR.class.getDeclaredMethod("needOCMConfiguration");
        need.setAccessible(true);
        return (Boolean) need.invoke(null);
    }

    /** OCM's proxy settings, the password sealed with a seed, as configCCR stores them. */
    private static String ocmProxy(String host, int port, String user, String password)
    {
        // The fixed seed lets OCMCrypt open the password later with ccr.proxypswd.seed.
        return "http.proxyHost=" + host + "\nhttp.proxyPort=" + port + "\nhttp.proxyUser=" + user
            + "\nccr.proxypswd.seed=0f1e2d\nhttp.proxyPassword=" + new Crypt().encrypt(password, "0f1e2d") + "\n";
    }

    /** Ops Center's proxy settings, the password in clear. */
    private static String ocProxy(String host, int port, String user, String password)
    {
        return "proxy-host=" + host + "\nproxy-port=" + port + "\nproxy-username=" + user + "\nproxy-password=" + password + "\n";
    }

    @Test
    public void ocmNeedsConfiguringUnlessItUsesOpsCentersProxyAndASignedInRegistration() throws Exception
    {
        // Anon mode, or email mode without an address, needs configuring. Email with an address
        // doesn't.
        settings("", ANON);
        assertTrue(needOCMConfiguration());
        settings("", "ccr.registration_mode=email\n");
        assertTrue(needOCMConfiguration());
        settings("", EMAIL);
        assertFalse(needOCMConfiguration());

        // Ops Center has a proxy: OCM needs the same host (in any case) and port
        String proxy = "proxy-host=proxy.example.com\nproxy-port=3128\n";
        settings(proxy, EMAIL);
        assertTrue(needOCMConfiguration());
        settings(proxy, EMAIL + "http.proxyHost=proxy.example.com\nhttp.proxyPort=8080\n");
        assertTrue(needOCMConfiguration());
        settings(proxy, EMAIL + "http.proxyHost=PROXY.example.com\nhttp.proxyPort=3128\n");
        assertFalse(needOCMConfiguration());

        // Ops Center's proxy asks for a user: OCM needs the same user and password (its own sealed)
        String auth = ocProxy("proxy.example.com", 3128, "pxuser", "pw1");
        settings(auth, EMAIL + "http.proxyHost=proxy.example.com\nhttp.proxyPort=3128\n");
        assertTrue(needOCMConfiguration());
        settings(auth, EMAIL + ocmProxy("proxy.example.com", 3128, "pxuser", "pw1"));
        assertFalse(needOCMConfiguration());
        settings(auth, EMAIL + ocmProxy("proxy.example.com", 3128, "pxuser", "pw2"));
        assertTrue(needOCMConfiguration());
        // a password that OCM's seeds don't open
        settings(auth, EMAIL + ocmProxy("proxy.example.com", 3128, "pxuser", "pw1") + "ccr.proxypswd.seed.v2=77aa\n");
        assertTrue(needOCMConfiguration());
    }

    /** OCM is registered with the MOS user that the server accepts, through the proxy on a port (or none). */
    private static void assertRegisteredThrough(Integer proxyPort) throws Exception
    {
        Config config = UplinkSystemConfig.getInstance();
        assertEquals("email", config.getProperty("ccr.registration_mode"));
        assertEquals("mos.admin@example.com", config.getProperty("ccr.metalink_email.address"));
        if (proxyPort == null)
        {
            assertNull(config.getProperty("http.proxyHost"));
            return;
        }
        assertEquals("127.0.0.1", config.getProperty("http.proxyHost"));
        assertEquals("" + proxyPort, config.getProperty("http.proxyPort"));
        assertEquals(PROXY_USER, config.getProperty("http.proxyUser"));
        assertEquals(PROXY_PASSWORD, new OCMCrypt().decrypt(config.getProperty("http.proxyPassword"),
                                                            config.getProperty("ccr.proxypswd.seed"), null));
    }

    @Test
    public void theServerIsTriedThroughOpsCentersProxyThenDirectlyThenThroughOCMsProxy() throws Exception
    {
        int proxy = mProxy.getAddress().getPort();
        // A port with nothing listening.
        int closed = ProxyFixture.freePort();
        String endpoint = "ccr.endpoint=" + mServer.getEndpoint() + "\n";

        // Ops Center's proxy, though the server answers directly too
        settings(ocProxy("127.0.0.1", proxy, PROXY_USER, PROXY_PASSWORD), endpoint + ANON);
        // The server is reachable directly too, yet Ops Center's proxy is used because it is tried
        // first.
        OCConfigureCCR.configureOCM(mController);
        assertRegisteredThrough(proxy);
        // what Ops Center holds in clear matches what OCM sealed: nothing more to do
        assertFalse(needOCMConfiguration());

        // Ops Center's proxy doesn't answer: directly, before OCM's own proxy
        settings(ocProxy("127.0.0.1", closed, PROXY_USER, PROXY_PASSWORD), endpoint + ANON + ocmProxy("127.0.0.1", proxy, PROXY_USER, PROXY_PASSWORD));
        // Ops Center's proxy is closed, so the direct route wins over OCM's own working proxy and
        // no proxy is stored.
        OCConfigureCCR.configureOCM(mController);
        assertRegisteredThrough(null);

        // nor does the endpoint directly: OCM's own proxy
        settings(ocProxy("127.0.0.1", closed, PROXY_USER, PROXY_PASSWORD),
                 "ccr.endpoint=http://127.0.0.1:" + closed + "/ocm\n" + ANON + ocmProxy("127.0.0.1", proxy, PROXY_USER, PROXY_PASSWORD));
        OCConfigureCCR.configureOCM(mController);
        assertRegisteredThrough(proxy);
    }

    @Test
    public void ocmIsLeftAsItWasWhenSignInRefusesEveryMOSUser() throws Exception
    {
        mServer.stop();
        File users = tmp.newFile("users.properties");
        // The admin's password here is not the one OCM signs in with, so every sign-in is refused.
        Files.write(users.toPath(), "mos.admin@example.com=changed,14682240\n".getBytes());
        mServer = OCMServer.start(users, tmp.newFolder("refusing"));
        String before = "ccr.endpoint=" + mServer.getEndpoint() + "\n" + ANON;
        File config = settings("", before);

        OCConfigureCCR.configureOCM(mController);
        // The configuration file must be exactly as written, with no partial registration.
        assertEquals(before, new String(Files.readAllBytes(config.toPath())));
    }
}
