/*
 * Keeps one shared instance that opens a JMX connection to the local cacao agent, reads the Ops
 * Center version from a ZoneController MBean, and maps it to a Version_level. connect() must
 * succeed before the version methods can return anything, because they read through the stored
 * connection. The version string is cached once read, and the level is recomputed while it is
 * still UNKNOWN.
 */
package oracle.sysman.ccr.ocharvester;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.log4j.Category;

/* *
 * Singleton class for Services (Zone, Zone Controller).
 */
public class OpsCenterServer
{
    private static final Category slog = Category.getInstance(OpsCenterServer.class.getName());

    private static OpsCenterServer instance = null;

    /**
     * Assigned only by a successful connect(), so a failed reconnect keeps any earlier connection.
     */
    private MBeanServerConnection  mbsc     = null;

    private String full_opscenter_version = null;
    private Version_level opscenter_level = null;

    private OpsCenterServer()
    {

    }

    /**
     * Return singleton instance
     */
    public static OpsCenterServer getInstance()
    {
        if (instance == null)
        {
            instance = new OpsCenterServer();
        }
        return instance;
    }

    /**
     * On failure it returns null but leaves the previously stored connection in place.
     */
    public MBeanServerConnection connect()
    {
        MBeanServerConnection mbeanServerConnection = jmxconnect();
        if (mbeanServerConnection != null)
        {
            mbsc = mbeanServerConnection;
            return mbeanServerConnection;
        }
        return null;
    }

    /**
     * Initiate a JMX connection to local Opscenter server.
     */
    private MBeanServerConnection jmxconnect()
    {
        JMXConnector connector = null;
        Map<String, Object> env = new HashMap<String, Object>();
        MBeanServerConnection mbeanServerConnection = null;
        try
        {
            JMXServiceURL serviceURL = new JMXServiceURL("service:jmx:cacao-rmi://localhost");
            slog.info("Opening local connection:  " + serviceURL);
            env = new HashMap<String, Object>();
            env.put("com.sun.cacao.wellknown", "true");
            String os =  System.getProperty("os.name");
            // The match is exact and case-insensitive: "Linux" selects the cacao2 directory, while
            // "SunOS" or a missing property selects /etc/cacao.
            if (OpsCenterHarvesterUtil.is_empty(os) || ! "linux".equalsIgnoreCase(os)) {
               env.put("com.sun.cacao.config.dir", "/etc/cacao/instances/oem-ec");
            } else {
                env.put("com.sun.cacao.config.dir", "/etc/opt/sun/cacao2/instances/oem-ec");
            }
            connector = JMXConnectorFactory.connect(serviceURL, env);
            mbeanServerConnection = connector.getMBeanServerConnection();

        } catch (IllegalArgumentException ex1)
        {
            // This case fails silently; any other exception prints its message to stderr. Both
            // paths return null because the variable is never assigned before the failure.
            mbeanServerConnection = null;
        } catch (Exception ex2)
        {
            System.err.println(ex2.getMessage());
        }

        return mbeanServerConnection;
    }

    public String getOpsCenterFullVersion()
    {
        // The cache is filled only on a successful read, so a null result is retried on the next
        // call.
        if (this.full_opscenter_version != null)
            return this.full_opscenter_version;

        String version = null;
        if (mbsc != null)
        {
            try
            {
                ObjectName queryThisName = null;
                // The trailing ",*" matches any ZoneController MBean under the __local prefix;
                // only the first one from the returned set is read.
                queryThisName = ObjectName.getInstance("__local/com.sun.hss.domain:type=ZoneController,*");

                Set<ObjectName> mbeans = mbsc.queryNames(queryThisName, null);

                if (mbeans != null && !(mbeans.isEmpty()))
                {
                    ObjectName oc = mbeans.iterator().next();

                    // A non-String attribute raises ClassCastException, which is caught and logged
                    // below.
                    version = (String) (mbsc.getAttribute(oc, "XVMVersion"));
                    this.full_opscenter_version = version;
                }

            } catch (Exception e) {
                slog.error("Unable to read the Ops Center version: " + e);
            }
        }

        return version;
    }

    public enum Version_level {
        UNKNOWN(0),
        ECHELON(1),
        DELTA(2);

        /**
         * These values set the order used by compareOpsCenterVersion: UNKNOWN 0, ECHELON 1, DELTA
         * 2.
         */
        private final int ord;

        Version_level(int id) {
            ord = id;
        }

        public int getOrdinal() {
            return ord;
        }

        @Override
        public String toString() {
            return super.toString();
        }

    };

    /**
     * Only the leading major number counts: "11.1.5" gives ECHELON, "12.2.0" gives DELTA, and
     * "10.2" or an empty string gives UNKNOWN.
     */
    private Version_level OCVersion(String version)
    {
        Version_level version_level = Version_level.UNKNOWN;
        if (! OpsCenterHarvesterUtil.is_empty(version))
        {
            if (version.startsWith("11.")) {
                version_level = Version_level.ECHELON;
            } else if (version.startsWith("12.")) {
                version_level = Version_level.DELTA;
            }
        }

        return version_level;
    }

    public Version_level OCVersion()
    {
        // A known level is kept, but UNKNOWN is retried on each call so a later connection can
        // still resolve it.
        if (this.opscenter_level == null || this.opscenter_level == Version_level.UNKNOWN)
            this.opscenter_level = this.OCVersion(this.getOpsCenterFullVersion());
        return this.opscenter_level;
    }

    public boolean is_version(Version_level version_level)
    {
        boolean is_version = false;
        // This method reparses the version each time instead of using opscenter_level, and a blank
        // version returns false even when UNKNOWN is asked for.
        String version = this.getOpsCenterFullVersion();
        if (! OpsCenterHarvesterUtil.is_empty(version))
        {
            is_version = (this.OCVersion(version) == version_level);
        }

        return is_version;
    }

    public int compareOpsCenterVersion(Version_level other)
    {
        // A positive result means the server's level is higher: DELTA against ECHELON gives 2 - 1
        // = 1, and an unresolved server against ECHELON gives -1.
        return this.OCVersion().getOrdinal() - other.getOrdinal();
    }
}
