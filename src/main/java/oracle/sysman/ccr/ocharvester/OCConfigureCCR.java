/*
 * Decides whether the Ops Center-bundled OCM needs its HTTP proxy and registration settings redone
 * and, if so, redoes them. opsCenterProperties is read once from Ops Center's connection
 * properties when the class loads and is shared by every method, while OCM's own settings come
 * from UplinkSystemConfig. configureOCM first asks needOCMConfiguration, then fetches the MOS
 * users and probes the network for a working endpoint in a fixed order. It then authenticates each
 * user in turn and runs the configuration script with a response file for the first one that
 * succeeds. ocm_oc_environment builds a text report of both sides' settings, which is used for
 * debug logging and by show_environment.
 */
package oracle.sysman.ccr.ocharvester;

import com.sun.scn.vo.MOSUser;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.management.MBeanServerConnection;

import oracle.sysman.ccr.collector.Collector;
import oracle.sysman.ccr.collector.install.NetworkConfiguration;
import oracle.sysman.ccr.collector.install.OCMRegistrationPrincipal;
import oracle.sysman.ccr.collector.util.UplinkSystemConfig;
import oracle.sysman.ccr.common.Config;
import oracle.sysman.ccr.gcharvester.util.OCMConfigureUtil;
import oracle.sysman.ccr.netmgr.EndPoint;
import oracle.sysman.ccr.scheduler.Scheduler;
import oracle.sysman.ccr.util.crypt.OCMCrypt;

import org.apache.log4j.Category;

public class OCConfigureCCR
{
    private static final Category slog = Category.getInstance(OCConfigureCCR.class.getName());

    /**
     * Read only by loadOpsCenterProperties; a missing or unreadable file leaves
     * opsCenterProperties empty rather than null.
     */
    private static final String OCPROPERTIES =
        "/var/opt/sun/xvm/persistence/scn-satellite/connection.properties";
    /**
     * Loaded during class initialisation and never reassigned, so it reflects the file as it was
     * when OCConfigureCCR was first used; lookups against a missing file simply return null.
     */
    private static Properties opsCenterProperties = loadOpsCenterProperties();
    
    /**
     * Keys printed in the Ops Center section of ocm_oc_environment; because this is a HashSet, the
     * print order does not follow the order of the add calls.
     */
    private static Set<String> Oc_props_observed = new HashSet<String>() {{
            add("proxy-port");
            add("proxy-host");
            add("proxy-username");
            add("proxy-password");
            add("disconnected");
    }};

    /**
     * Returns whatever key/value pairs could be read. On an IOException the error is logged and
     * the properties loaded so far, usually none, are returned, so callers never receive null.
     */
    public static Properties loadOpsCenterProperties()
    {
        Properties use_properties = new Properties();
        BufferedInputStream in_stream = null;

        slog.debug("Loading Ops Center HTTP properties");
        try {
            File f = new File(OCPROPERTIES);
            in_stream = new BufferedInputStream(new FileInputStream(f));
            use_properties.load(in_stream);
        } catch (IOException ioe){
            slog.error("Unable to load Ops Center connection properties");
        } finally {
            try {
                // Closing in finally releases the stream on both the success and the error path; a
                // failure to close is ignored and does not change the returned properties.
                if (in_stream != null) in_stream.close();
            } catch (IOException ignore) {;}
        }
        return use_properties;
    }

    /**
     * Returns null when the key is absent; OpsCenterHarvester treats a missing or empty id as Ops
     * Center being disconnected.
     */
    public static String getClientRegistrationId()
    {
        return (opsCenterProperties.getProperty("client-reg-id"));
    }

    //
    //  Probe the network, and see if we can contact the Oracle endpoint using
    //  the settings found in OCMs UplinkSystemConfig
    //
    public static EndPoint probeNetworkUsingOCMProperties
            (NetworkConfiguration networkConf)
    {
        EndPoint ep = null;
        Config ocp = UplinkSystemConfig.getInstance();
        String useHost = ocp.getProperty("http.proxyHost");
        String usePort = ocp.getProperty("http.proxyPort");
        String useUser = ocp.getProperty("http.proxyUser");
        String usePswdEncr = ocp.getProperty("http.proxyPassword");
        // Both seed values are handed to OCMCrypt.decrypt along with the encrypted password.
        String pass = ocp.getProperty("ccr.proxypswd.seed");
        String passV2 = ocp.getProperty("ccr.proxypswd.seed.v2");

        String usePswd = null;

        // With no stored password, or when decryption throws, usePswd stays null and the proxy
        // test runs without a password; host, port and user are passed through even when they are
        // null.
        if (usePswdEncr != null)
        {
            OCMCrypt cryp = new OCMCrypt();
            try
            {
                usePswd = cryp.decrypt(usePswdEncr, pass, passV2);
            }
            catch (Exception cypher_exception)
            {
                usePswd = null;
            }
        }
        // A null result tells probeNetwork that this source gave no endpoint.
        ep = OCMConfigureUtil.testProxyConnection(networkConf, useHost, usePort, useUser, usePswd);
        return ep;
    }

    //
    //  Probe the network, and see if we can contact the Oracle endpoint using
    //  the settings found in Ops Center's connection.properties
    //
    public static EndPoint probeNetworkUsingOpsCenterProperties
            (NetworkConfiguration networkConf)
    {
        EndPoint ep = null;

        // The loader never returns null, so an absent file shows up instead as a null host and
        // port below, which skips the probe.
        if (opsCenterProperties != null)
        {
            String useHost = opsCenterProperties.getProperty("proxy-host");
            String usePort = opsCenterProperties.getProperty("proxy-port");
            String useUser = opsCenterProperties.getProperty("proxy-username");
            String usePassword = opsCenterProperties.getProperty("proxy-password");
            // Only host and port are required; user and password may be null, so a proxy without
            // authentication is still tried.
            if (useHost != null && usePort != null)
            {
                // try with proxy names
                ep = OCMConfigureUtil.testProxyConnection(networkConf, useHost, usePort, useUser, usePassword);
            }
        }
        return (ep);
    }

    /**
     * Tests a connection without passing any proxy values. Any exception is swallowed and reported
     * as null, so probeNetwork can fall through to the next source.
     */
    private static EndPoint probeClearNetwork(NetworkConfiguration nwc)
    {
        EndPoint return_value = null;
        try
        {
            return_value = OCMConfigureUtil.testConnectionWrapper(nwc);
        }
        catch (Exception notavail)
        {;}

        return (return_value);
    }

    /**
     * Tries three sources in a fixed order and returns the first non-null endpoint: Ops Center's
     * proxy settings, then a connection without proxy values, then OCM's stored proxy settings.
     * Returns null when all three fail.
     */
    private static EndPoint probeNetwork(NetworkConfiguration nwc)
    {
        EndPoint return_value = null;

        slog.debug("Trying Ops Center properties");
        if ((return_value = probeNetworkUsingOpsCenterProperties(nwc)) != null)
        {
            return (return_value);
        }

        slog.debug("Ops Center properties didn't work");
        if ((return_value = probeClearNetwork(nwc)) != null)
        {
            slog.debug("Using clear network HTTP properties");
            return (return_value);
        }

        UplinkSystemConfig.reload(); // Re-read OCM's configuration before using its properties

        if ((return_value = probeNetworkUsingOCMProperties(nwc)) != null)
        {
            slog.debug("Using OCM HTTP Properties");
            return (return_value);
        }

        // Reached only when the OCM attempt also returned null, so this always returns null.
        return (return_value);
    }

    /**
     * Turns any exception from createOCMPrincipal into null, which configureOCM reads as a failed
     * login before moving on to the next MOS user.
     */
    private static OCMRegistrationPrincipal authenticate
        (String username, String password, EndPoint endPoint) 
    {
        try
        {
            return (OCMConfigureUtil.createOCMPrincipal(endPoint, username, password, false));
        }
        catch (Exception e)
        {
            return (null);
        }
   }

    /**
     * Returns true when Ops Center has a proxy host and port and OCM's proxy settings are missing
     * or differ from them, or when OCM lacks a usable registration. Returns false only when that
     * proxy check passes and OCM has a non-empty email address with a registration mode of email
     * or csi, ignoring case.
     */
    private static boolean needOCMConfiguration()
    {
        boolean return_val = true; // assume we will need to reconfigure

        /* If Ops Center is directly connected, then it has its own HTTP
         * credentials that it uses; we want OCM to use the same.  If
         * OCM's HTTP credentials are different, then we do need to
         * reconfigure.
         */
        String ocProxyHost = opsCenterProperties.getProperty("proxy-host");
        String ocProxyPort = opsCenterProperties.getProperty("proxy-port");
        String ocProxyUsername = opsCenterProperties.getProperty("proxy-username");
        String ocProxyPassword = opsCenterProperties.getProperty("proxy-password");

        Config ocp = UplinkSystemConfig.getInstance();
        String ocmProxyHost = ocp.getProperty("http.proxyHost");
        String ocmProxyPort = ocp.getProperty("http.proxyPort");
        String ocmProxyUser = ocp.getProperty("http.proxyUser");
        String ocmProxyPwdEncr = ocp.getProperty("http.proxyPassword");
        String pass = ocp.getProperty("ccr.proxypswd.seed");
        String passV2 = ocp.getProperty("ccr.proxypswd.seed.v2");

        String ocmProxyPwd = null;

        // The proxy comparison happens only when Ops Center has both a host and a port; otherwise
        // OCM's proxy settings are not examined and only the registration check decides.
        if (!OpsCenterHarvesterUtil.is_empty(ocProxyHost) && !OpsCenterHarvesterUtil.is_empty(ocProxyPort))
        {
            // Ops Center has HTTP credentials

            if (OpsCenterHarvesterUtil.is_empty(ocmProxyHost) || OpsCenterHarvesterUtil.is_empty(ocmProxyPort))
            {
                // But OCM does not
                slog.debug("OC has HTTP properties, OCM doesn't");
                return (true);
            }

            // Both have settings, are they the same?

            if (!ocProxyHost.equalsIgnoreCase(ocmProxyHost) ||
                   !ocProxyPort.equalsIgnoreCase(ocmProxyPort))
            {
                // Host and port are compared ignoring case, so host values "Proxy" and "proxy"
                // with port "80" on both sides do not reach this branch; any other difference
                // does.
                slog.debug("Mismatching OC and OCM HTTP properties");
                return (true);
            }

            // Host and Port are the same.  Check username / password
            // only if Ops Center uses HTTP authentication

            if (!OpsCenterHarvesterUtil.is_empty(ocProxyUsername) && !OpsCenterHarvesterUtil.is_empty(ocProxyPassword))
            {
                // User and password are compared only when Ops Center has both. If Ops Center uses
                // no proxy authentication, OCM's stored user and password are not checked at all.
                if (OpsCenterHarvesterUtil.is_empty(ocmProxyUser) || OpsCenterHarvesterUtil.is_empty(ocmProxyPwdEncr))
                {
                    // But OCM does not have an HTTP user/passwd
                    slog.debug("Missing OCM HTTP proxy password");
                    return (true);
                }

                OCMCrypt cryp = new OCMCrypt();

                try
                {
                    // OCM stores the password encrypted, so it is decrypted with both seeds before
                    // being compared with Ops Center's value, which is compared exactly as read
                    // from its properties.
                    ocmProxyPwd = cryp.decrypt(ocmProxyPwdEncr, pass, passV2);
                }
                catch (Exception ignore)
                {;
                    slog.info("Failed to convert HTTP proxy pw");
                }

                // A decryption failure leaves ocmProxyPwd null and lands here, which forces
                // reconfiguration. Unlike host and port, user and password are compared
                // case-sensitively.
                if (OpsCenterHarvesterUtil.is_empty(ocmProxyPwd))
                {
                    // Could not convert password properly
                    return (true);
                }
                else if (!ocProxyUsername.equals(ocmProxyUser) ||
                        !ocProxyPassword.equals(ocmProxyPwd))
                {
                    // HTTP Credentials differ -- reconfigure
                    return (true);
                }
            }
        }


        // Reached only when the proxy settings need no change, so the registration check alone now
        // decides the result.
        String authMode = ocp.getProperty("ccr.registration_mode");
        String emailAddr = ocp.getProperty("ccr.metalink_email.address");
         
        // Any other mode, or a missing email address, leaves return_val true.
        if (!OpsCenterHarvesterUtil.is_empty(authMode) && !OpsCenterHarvesterUtil.is_empty(emailAddr)) {
            if ("email".equalsIgnoreCase(authMode) ||
                   "csi".equalsIgnoreCase(authMode))
            {
                return_val = false;
            }
        }

        return (return_val);
    }

    /**
     * Reconfigures OCM for the first MOS user that authenticates. Returns early when no change is
     * needed, when the MOS user list is null or empty, or when no endpoint was found and a
     * configuration script path exists.
     */
    public static void configureOCM(MBeanServerConnection mbsc)
    {
        EndPoint ep = null;
        OCMRegistrationPrincipal ocp = null;
        String responseFile = null;

        if (slog.isDebugEnabled())
        {
            // Building the report queries the MBean server for the MOS user list, so it is done
            // only when debug logging is enabled.
            slog.debug(ocm_oc_environment(mbsc));
        }
        if (!needOCMConfiguration())
        {
            slog.info("No OCM configuration is needed");
            return;
        }

        slog.info("Attempting to reconfigure OCM");
        // A null list, meaning the users could not be read, and an empty array are treated the
        // same way.
        MOSUser[] mos_users = OpsCenterEntitlement.configuredMOSUsers(mbsc);
        if (mos_users == null || mos_users.length <= 0)
        {
            slog.info("No MOS Users configured in Ops Center");
            return;
        }

        // The same object is passed to probeNetwork and then to createResponseFile for every user
        // that authenticates.
        NetworkConfiguration nwc = new NetworkConfiguration();

        String ccrConfigScript = OCMConfigureUtil.getConfigCCRFile();

        ep = probeNetwork(nwc);

        // When no endpoint answered and a script path is set, reconfiguration stops here. With no
        // script path, the loop still runs and passes the null endpoint to authenticate.
        if (ep == null && !OpsCenterHarvesterUtil.is_empty(ccrConfigScript))
        {
            // Can't access the Oracle endpoint while a configuration
            // script is present, so we do not continue
            return;
        }

        // Users are tried in array order. The first one whose password decodes and authenticates
        // ends the method after a single configuration run, so later users are never tried.
        for (int i = 0; i < mos_users.length; i++)
        {
            String clear_passwd;
            try
            {
                slog.debug("Attempting to authenticate:  " + mos_users[i].getUsername()); 
                // display_sum returns null when the stored value cannot be decoded; such users are
                // skipped without an error being logged.
                clear_passwd = OpsCenterEntitlement.display_sum(mos_users[i].getPassword());
                if (clear_passwd == null)
                {
                    continue;
                }

                ocp = authenticate(mos_users[i].getUsername(),
                    clear_passwd, ep);

                // The reference to the clear-text password is dropped as soon as authentication
                // has used it.
                clear_passwd = null;
                if (ocp != null)
                {
                    slog.debug("Authentication successful");
                }
                else
                {
                    slog.debug("Authentication failed for: " + mos_users[i].getUsername());

                    continue;
                } 

                slog.debug("Reconfiguring OCM");

                // The response file is created, consumed by the script and then deleted. The catch
                // block repeats the delete, so a failure in createResponseFile or execConfigCCR
                // does not leave the file behind.
                responseFile = OCMConfigureUtil.getResponseFile();
                OCMConfigureUtil.createResponseFile(nwc, ocp, responseFile);
                OCMConfigureUtil.execConfigCCR(ccrConfigScript, responseFile);
                OCMConfigureUtil.deleteResponseFile(responseFile);
                return;
            }
            catch (Exception couldnt_reconfigure)
            {
                // Any exception, from password decoding through the script run, is logged, and the
                // next user is tried.
                slog.error("OCM reconfiguration failure");
                if (responseFile != null)
                {
                    OCMConfigureUtil.deleteResponseFile(responseFile);
                }
                continue;
            } 
        }

        // At this point, None of the configured MOS users can authenticate

        slog.info("No configured MOS Users authenticated with CCR");
    }

    /**
     * Appends str to sb on its own line, prefixed by nspaces spaces; for example, outstr(4, "x",
     * sb) adds four spaces, then x, then a newline. A zero or negative count adds no indent.
     */
    private static void outstr (int nspaces, String str, StringBuilder sb)
    {
        StringBuilder outbuf = new StringBuilder();
        for (int i = 0; i < nspaces; i++)
        {
            outbuf.append(' ');
        }
        outbuf.append(str);
        outbuf.append('\n');
        sb.append(outbuf);
    }

    /**
     * Builds a multi-line report: OCM's connection state, scheduler state, endpoint, registration
     * and proxy settings, then the observed Ops Center properties and the MOS user names. Both
     * proxy passwords are shown only as configured or not configured, never by value.
     */
    public static String ocm_oc_environment(MBeanServerConnection mbsc)
    {
        StringBuilder return_val = new StringBuilder();
        Config ocp = UplinkSystemConfig.getInstance();

        outstr(0, "Ops Center-bundled OCM status:", return_val);

        // Is Collector connected / OCM scheduler running

        outstr(4, String.format("Connected:  %s", Collector.isDisconnected() ? "no" : "yes"), return_val);
        outstr(4, String.format("Scheduler running:  %s", Scheduler.isStopped() ? "no" : "yes"), return_val);

        outstr(4, "Configured Endpoint = " + ocp.getProperty("ccr.endpoint"), return_val);
        outstr(4, "Registration method = " + ocp.getProperty("ccr.registration_mode"), return_val);
        outstr(4, "Email Id = " + ocp.getProperty("ccr.metalink_email.address"), return_val);
        String useval = ocp.getProperty("ccr.support_id");
        // Missing or empty values print as a fixed placeholder, so the report shows which settings
        // are absent.
        outstr(4, String.format("CSI = %s", OpsCenterHarvesterUtil.is_empty(useval) ? "<not configured>" : useval), return_val);
        useval = ocp.getProperty("http.proxyHost");
        outstr(4, String.format("HTTP proxy host = %s", OpsCenterHarvesterUtil.is_empty(useval) ? "<not configured>" : useval), return_val);
        useval = ocp.getProperty("http.proxyPort");
        outstr(4, String.format("HTTP proxy port = %s", OpsCenterHarvesterUtil.is_empty(useval) ? "<not configured>" : useval), return_val);
        useval = ocp.getProperty("http.proxyUser");
        outstr(4, String.format("HTTP proxy user = %s", OpsCenterHarvesterUtil.is_empty(useval) ? "<not configured>" : useval), return_val);
        useval = ocp.getProperty("http.proxyPassword");
        outstr(4, String.format("HTTP proxy password = %s", OpsCenterHarvesterUtil.is_empty(useval) ? "<not configured>" : "<configured>"), return_val);

        outstr(0, "Ops Center status:", return_val);

        MOSUser[] mos_users = OpsCenterEntitlement.configuredMOSUsers(mbsc);

        for (String key : Oc_props_observed)
        {
            String pval = opsCenterProperties.getProperty(key);
            if ("proxy-password".equals(key))
            {
                outstr(4, String.format("Property '%s' = %s", key, OpsCenterHarvesterUtil.is_empty(pval) ? "<not configured>" : "<configured>"), return_val);
            }
            else
            {
                outstr(4, String.format("Property '%s' = %s", key, OpsCenterHarvesterUtil.is_empty(pval) ? "<not configured>" : pval), return_val);
            }
        }

        // configuredMOSUsers returns null on any failure, which is reported as such instead of
        // being shown as zero users.
        if (mos_users != null)
        {
            outstr(4, "Number of configured MOS users = " + mos_users.length, return_val);
            for (int i = 0; i < mos_users.length; i++)
            {
                // Users are numbered from 1 in the report.
                outstr(8, String.format("User %d = %s", i + 1, mos_users[i].getUsername()), return_val);
            }
        }
        else
        {
            outstr(4, "Unable to retrieve list of MOS users", return_val);
        }

        return (return_val.toString());
    }

    /**
     * Prints to standard output the same report that configureOCM logs at debug level.
     */
    public static void show_environment(MBeanServerConnection mbsc)
    {
        System.out.print(ocm_oc_environment(mbsc));
    }
}
