package oracle.sysman.ccr.gcharvester;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.MessageFormat;

import oracle.sysman.ccr.collector.Collector;
import oracle.sysman.ccr.collector.collectionMgr.CollectionResultList;
import oracle.sysman.ccr.collector.security.AuthenticationFailure;
import oracle.sysman.ccr.collector.security.AuthenticationKey;
import oracle.sysman.ccr.collector.security.SecurityMgr;
import oracle.sysman.ccr.collector.util.AgentConfig;
import oracle.sysman.ccr.collector.util.UplinkHomeConfig;
import oracle.sysman.ccr.collector.util.UplinkSystemConfig;
import oracle.sysman.ccr.scheduler.Scheduler;
import oracle.sysman.ccr.util.FileSpec;
import oracle.sysman.ccr.util.UplinkPath;

import org.apache.log4j.Category;
import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;

/**
 * This class is used for initializing the collector from GC.
 */
public class GCInit
{
    private static final Category sLog = Category.getInstance(GCInit.class.getName());

    private static final String CCR_HOSTS_SUBDIR        = "hosts";
    private static final String CCR_HOME                 = "ccr";

    private static final String BAT_FILETYPE             = ".bat";
    private static final String SH_FILETYPE              = "";
    private static final String LIB_DIR                  = "lib";
    private static final String EMOCMUTL                 = "emocmutl";

    private static final String EMCCR_JAR                = "emCCR.jar";
    private static final String CONFIG_DIR               = "config";
    private static final String CONFIG_DEFAULT_DIR       = "default";
    private static final String STATE_DIR                = "state";
    private static final String STATE_DIAGNOSTIC_DIR     = "diagnostic";
    private static final String LOG_DIR                  = "log";

    private static final String GC_MARKER_FILE           = "gc_upload_timestamp";
    private static final String OCM_NOT_INSTALLED        = "Oracle Configuration Manager is not installed within the OMS home ({0}).";
    private static final String OCM_NOT_CONFIGURED       = "Oracle Configuration Manager is not configured within the ORACLE_HOME ({0}).";
    private static final String OCM_OLD_VERSION          = "The installed version of Oracle Configuration Manager in the ORACLE_HOME ({0}) is prior to 10.3.1. The Grid Control Configuration harvesting requires at a minimum, 10.3.1.";

    /**
     * This is the method used for initializing the Collector from GC
     */
    public static void init() throws HarvesterException
    {
        // Any Throwable, including unchecked errors, leaves init as a HarvesterException.
        // HarvesterExceptions are rethrown unchanged.
        try
        {
            // Put the uplink paths into GC mode
            UplinkPath.setGCMode();

            String oracleHome = System.getProperty("ORACLE_HOME");

            // ORACLE_HOME is required; an empty value is rejected the same way as a missing one.
            if (oracleHome == null || oracleHome.equals(""))
            {
                throw new HarvesterException("ORACLE_HOME system property is null.");
            }

            // First try with CCR_CONFIG_HOME
            String configHome = System.getProperty("CCR_CONFIG_HOME");
            String check = null;
            // A blank CCR_CONFIG_HOME sets check to a non-null value only so that the fallback
            // lookup below runs; the ORACLE_HOME text itself is never used as a message.
            if (configHome == null || configHome.equals(""))
            {
                // This means we need to set the CCR_CONFIG_HOME based on some logic
                check = oracleHome;
            }
            else if ((check = isOCMConfigured(oracleHome, configHome)) != null)
            {
                // This means there is a problem
            }

            // A non-null check means either no CCR_CONFIG_HOME was given or the given one failed
            // validation. In both cases the derived home must pass isOCMConfigured before it is
            // stored in the system property.
            if (check != null)
            {
                // Try a second time
                configHome = getCCRHome(oracleHome);
                if (null != (check = isOCMConfigured(oracleHome, configHome)))
                {
                    throw new HarvesterException(check);
                }

                // else do a setProperty
                System.setProperty("CCR_CONFIG_HOME", configHome);
            }

            // Create dirs
            createDirs();

            // Now reload the parameters with the set ORACLE_HOME and CCR_CONFIG_HOME
            // properties
            UplinkHomeConfig.reload();
            UplinkSystemConfig.reload();
            // Reload the Scheduler and put the Collector in disconnected mode
            Scheduler.reload();
            Collector.setDisconnected();

            // The key is installed after the configuration reloads and the switch to disconnected
            // mode. A load failure is wrapped with its cause.
            try
            {
                // Setup the AuthenticationKey
                SecurityMgr.getInstance().setAuthenticationKey(AuthenticationKey.instantiate());
            }
            catch (AuthenticationFailure e)
            {
                throw new HarvesterException("Unable to load the AuthenticationKey", e);
            }

  		    // Log debug messages
            if (sLog.isDebugEnabled())
            {
                sLog.debug("ORACLE_HOME: " + System.getProperty("ORACLE_HOME"));
                sLog.debug("CCR_CONFIG_HOME = " + System.getProperty("CCR_CONFIG_HOME"));
                sLog.debug("Collector.isDisconnected(): " + Collector.isDisconnected());
                sLog.debug("Scheduler.isStopped(): " + Scheduler.isStopped());
            }
        }
        catch (Throwable e)
        {
            if (e instanceof HarvesterException)
            {
                throw (HarvesterException) e;
            }
            else
            {
                throw new HarvesterException("Unexpected error in GCInit.init", e);
            }
        }
    }

    /**
     * Get the CCR_CONFIG_HOME based on the following order:
     * <p> 1. System property ORACLE_CONFIG_HOME, if found use it
     * <p> 2. System property INSTANCE_HOME, if found use it as ORACLE_CONFIG_HOME
     * <p> 3. Hostname, if found use it
     * <p> 4. ORACLE_HOME, if none of the above worked premise is this is not configured
     * <p>
     *
     * @param oracleHome the OMS ORACLE_HOME
     * @return String value of possible CCR_CONFIG_HOME
     * @throws HarvesterException if there is a problem
     */
    private static String getCCRHome(String oracleHome)
    throws HarvesterException
    {
        // Check #1
        String orcHome = System.getProperty("ORACLE_CONFIG_HOME");
        if (orcHome != null && orcHome.trim().length() > 0)
        {
            // We are fine, we use the first way
            if (sLog.isDebugEnabled())
            {
                sLog.debug("Got ORACLE_CONFIG_HOME as " + orcHome);
            }

            // This path is returned without checking it; init still runs isOCMConfigured on it
            // afterwards.
            return FileSpec.catfile(new String[]{orcHome, CCR_HOME});
        }

        // Check #2
        String ccrHome = getInstanceHomeAsConfigHome(oracleHome);
        if (ccrHome != null)
        {
            // We are fine, we use the second way
            if (sLog.isDebugEnabled())
            {
                sLog.debug("Got CCR_CONFIG_HOME from OMS INSTANCE_HOME as " + ccrHome);
            }

            return ccrHome;
        }

        // Check #3
        ccrHome = getHostInstanceConfigRoot(oracleHome);

        if (sLog.isDebugEnabled())
        {
            sLog.debug("Got CCR_CONFIG_HOME from Hostname as " + ccrHome);
        }

        // Check #4 and return
        return (ccrHome == null ? FileSpec.catfile(new String[]{oracleHome, CCR_HOME}) : ccrHome);
    }

    /**
     * Returns INSTANCE_HOME/ccr only if that directory passes isOCMConfigured, and otherwise
     * returns null. On success it also sets ORACLE_CONFIG_HOME to INSTANCE_HOME as a side effect.
     */
    private static String getInstanceHomeAsConfigHome(String oracleHome)
    {
        // Get the INSTANCE_HOME system property
        String instanceHome = System.getProperty("INSTANCE_HOME");
        if (instanceHome == null || instanceHome.trim().length() == 0)
        {
            return null;
        }

        if (sLog.isDebugEnabled())
        {
            sLog.debug("Got OMS INSTANCE_HOME as " + instanceHome);
        }

        String ccrHome = FileSpec.catfile(new String[]{instanceHome, CCR_HOME});
        if (isOCMConfigured(oracleHome, ccrHome) != null)
        {
            return null;
        }

        // Set ORACLE_CONFIG_HOME
        System.setProperty("ORACLE_CONFIG_HOME", instanceHome);
        // Return
        return ccrHome;
    }

    /**
     * Builds <root state dir>/<endDir>/external, for example <root>/<upload path>/external.
     */
    private static String buildDirFromInternal(String endDir) {
        return FileSpec.catfile(new String[]{
            AgentConfig.getRootStateDir(),
            endDir,
            "external"
        });
    }

    private static void createSubDirs(String buildFromDir)
            throws HarvesterException {
        // Creates the subdirectories "0" through "10", which is 11 in all, under buildFromDir.
        for (int i = 0; i < 11; i++) {
            String baseObjDir = "" + i;
            createDir(FileSpec.catfile(new String[]{ buildFromDir, baseObjDir }));
        }
    }

    private static void createDirs()
            throws HarvesterException {
        // createDir uses mkdir, not mkdirs, so the upload path's external directory must already
        // exist before its numbered subdirectories can be made.
        createSubDirs(buildDirFromInternal(UplinkPath.STATE_UPLOAD_PATH));

        // The previous path's external directory is created first, because its numbered
        // subdirectories cannot be made without their parent.
        String subPath = buildDirFromInternal(UplinkPath.STATE_PREVIOUS_PATH);
        createDir(subPath);
        createSubDirs(subPath);
    }

    private static void createDir(String dir)
            throws HarvesterException {
        File file = new File(dir);

        boolean mkdirSucceeded = false;
        // An existing path counts as success whether or not it is a directory.
        if (file.exists()) {
            mkdirSucceeded = true;
        } else {
            mkdirSucceeded = file.mkdir();
        }

        if (mkdirSucceeded == false) {
            String msg = "Could not create the directory " + dir;
            throw new HarvesterException(msg);
        }
    }

    /**
     * Get the Host Instance Config Root
     */
    private static String getHostInstanceConfigRoot(String oracleHome)
    throws HarvesterException
    {
        // Get the CCR hosts dir
        String hostsDirPath = FileSpec.catfile(new String[]{oracleHome, CCR_HOME, CCR_HOSTS_SUBDIR});

        // Open the hosts dir
        File hostsDir = new File(hostsDirPath);
        // Check if the hosts dir exists
        if (!hostsDir.exists() || !hostsDir.isDirectory())
        {
            return null;
        }

    	// Get the hostname
        String hostname = getHostname(oracleHome);

        // Construct the host dir
        String hostDirPath = FileSpec.catfile(new String[]{hostsDirPath, hostname});

        // Check if it exists
        File hostDir = new File(hostDirPath);
        if (!hostDir.exists() || !hostDir.isDirectory())
        {
            return null;
        }

        // Return the host dir path
        return hostDirPath;
    }

    /**
     * Gets the hostname from ORACLE_HOME.  It does this by running an
     * OS utility specific to the host.  (Called Emocmutl).
     *
     * @return The hostname.
     */
    private static String getHostname(String oracleHome)
    throws HarvesterException
    {
        // Get the hostname
        StringBuffer hostname = new StringBuffer();

        // Results from utility.
        int retCode;

        BufferedReader in = null;
        Process p = null;

        try
        {
            // Construct the command to execute the emocmutl utility. (This is OS dependent)
            String[] cmd = new String[2];
            cmd[0] = getUtilityCmd(oracleHome);
            cmd[1] = "get_hostname";

            // Run the utility to get the hostname.
            Runtime r = Runtime.getRuntime();

            p = r.exec(cmd);

            retCode = p.waitFor();

            // A non-zero exit status aborts before any output is read.
            if (retCode != 0)
            {
                // Something went wrong.  Return an exception.
                String msg = "Unexpected error in command " + cmd[0] + " " + cmd[1] + ", return value " + retCode;
                throw new HarvesterException(msg);
            }

            // Get the console output from the utility.
            InputStreamReader ir = new InputStreamReader(p.getInputStream());
            in = new BufferedReader(ir);
            String line = null;

            // All output lines are joined with no separator, and stripTrimHostname keeps only the
            // first matching token.
            while ((line = in.readLine()) != null)
            {
                hostname.append(line);
            }

        }
        catch (FileNotFoundException fnfe)
        {
            throw new HarvesterException("Unexpected error in getting hostname", fnfe);
        }
        catch (IOException ioe)
        {
            throw new HarvesterException("Unexpected error in getting hostname", ioe);
        }
        catch (InterruptedException ie)
        {
            throw new HarvesterException("Unexpected error in getting hostname", ie);
        }
        finally
        {
            try
            {
                if (in != null)
                {
                    in.close();
                }
            }
            catch (IOException ioe2)
            {
            }
            if (p != null)
            {
                p.destroy();
            }
        }

        return stripTrimHostname(hostname.toString());
    }

    /**
     * Gets the emocmutl cmd under the ccr/lib dir of the ORACLE_HOME.
     * @return The path to the emocmutl
     */
    private static String getUtilityCmd(String oracleHome)
    throws FileNotFoundException
    {
        String cmdFile = null;
        String origProp = System.getProperty("os.name");

        // On Windows the utility is emocmutl.bat; elsewhere it is emocmutl with no extension.
        if (origProp.startsWith("Windows"))
        {
            cmdFile = BAT_FILETYPE;
        }
        else
        {
            cmdFile = SH_FILETYPE;
        }

        String cmd = FileSpec.catfile(new String[]{oracleHome, CCR_HOME, LIB_DIR, EMOCMUTL}) + cmdFile;

        // Make sure the file exists

        File cmdFO = new File(cmd);

        // A missing utility surfaces as FileNotFoundException, which getHostname wraps in
        // HarvesterException.
        if (!cmdFO.exists())
        {
            throw new FileNotFoundException(cmd);
        }

        // Return the command

        return cmd;
    }

    /**
     * Strips trailing "\n" or "\r\n" characters or spaces from the given String.
     * For example '"3202  "' => '"3202"', or '          status' => 'status'.
     * And ONLY take the first part of the string, basically stops at the
     * first occurrence of whitespace.
     *
     * @param dirty the String to be stripped and trimmmed
     * @return a String that has been stripped; could be the trimmed string itself
     * @throws HarvesterException if there is a problem compiling the REs
     */
    private static String stripTrimHostname(String dirty)
    throws HarvesterException
    {
        // We know that the dirty string should be at the beginning of the string to
        // work with.
        String ret = null;
        if (sLog.isDebugEnabled())
        {
            sLog.debug("stripTrimHostname Input:" + dirty);
        }

        try
        {
            // Strip whitespaces
            RE r = new RE("([0-9a-zA-Z\\-\\.]+)");
            if (r.match(dirty))
            {
                // Paren 0 is the whole match.
                ret = r.getParen(0);
            }

            // Check to see if ret is empty
            if (ret != null && ret.length() == 0)
            {
                // ret is actually an empty string, substitute it for a null string now
                ret = null;
            }
        }
        catch (RESyntaxException e)
        {
            throw new HarvesterException("Exception in stripping whitespaces from " + dirty, e);
        }

        if (sLog.isDebugEnabled())
        {
            sLog.debug("stripTrimHostname Output:" + ret);
        }
        // Return
        return ret;
    }

    /**
     * Returns null when OCM is usable, and otherwise returns the message for the first failed
     * check. The checks run in this order: emCCR.jar under ORACLE_HOME/ccr/lib, then the config,
     * config/default, state and log directories under configHome, then configHome/<upload state
     * path>/external. Every message names oracleHome, even for checks on configHome.
     */
    private static String isOCMConfigured(String oracleHome, String configHome)
    {
        if (sLog.isDebugEnabled())
        {
            sLog.debug("Trying CCR_CONFIG_HOME as " + configHome);
        }

        String emccrPath = FileSpec.catfile(new String[]{oracleHome, CCR_HOME, LIB_DIR, EMCCR_JAR});
        File emccrFile = new File(emccrPath);

        File configDirPath = new File(FileSpec.catfile(new String[]{configHome, CONFIG_DIR}));
        File configDefaultDirPath = new File(FileSpec.catfile(new String[]{configHome, CONFIG_DIR, CONFIG_DEFAULT_DIR}));
        File stateDirPath = new File(FileSpec.catfile(new String[]{configHome, STATE_DIR}));
        File logDirPath = new File(FileSpec.catfile(new String[]{configHome, LOG_DIR}));

        File externalPath = new File(FileSpec.catfile(new String[]{configHome, UplinkPath.STATE_UPLOAD_PATH, "external"}));

        if (!(emccrFile.exists()))
        {
            return MessageFormat.format(OCM_NOT_INSTALLED, new String[]{oracleHome});
        }
        else if (!(configDirPath.isDirectory() && configDefaultDirPath.isDirectory() &&
                stateDirPath.isDirectory() && logDirPath.isDirectory()))
        {
            return MessageFormat.format(OCM_NOT_CONFIGURED, new String[]{oracleHome});
        }
        // For now, we will not check for diagnostics dir
        else if (!externalPath.isDirectory())
        {
            return MessageFormat.format(OCM_OLD_VERSION, new String[]{oracleHome});
        }

        // Assume it is OK
        return null;
    }


    public static String fullCollectionDate()
    throws HarvesterException
    {
        String gcFilePath = FileSpec.catfile(new String[]{Collector.getCCRConfigHome(),
                                                          UplinkPath.STATE_PREVIOUS_PATH,
                                                          GC_MARKER_FILE});
        File gcFile = new File(gcFilePath);
        if (!gcFile.exists())
        {
            return null;
        }

        // Else read the file and return the first text
        BufferedReader in = null;
        try
        {
            in = new BufferedReader(new InputStreamReader(new FileInputStream(gcFile)));
            // Returns only the first line of gc_upload_timestamp. An empty file gives null, the
            // same result as a missing file.
            return in.readLine();
        }
        catch (IOException e)
        {
            throw new HarvesterException("Error while reading gc_upload_timestamp file", e);
        }
        finally
        {
            try
            {
                if (in != null)
                {
                    in.close();
                }
            }
            catch (IOException e)
            {
            }
        }
    }

    public static void deleteFullCollFile()
    {
        String gcFilePath = FileSpec.catfile(new String[]{Collector.getCCRConfigHome(),
                                                          UplinkPath.STATE_PREVIOUS_PATH,
                                                          GC_MARKER_FILE});
        File gcFile = new File(gcFilePath);
        // The result of delete is not checked, so this method never reports whether the marker was
        // removed.
        if (gcFile.exists())
        {
            gcFile.delete();
        }
    }

    public static void main(String[] args)
    throws Exception
    {
        // args[0] picks the action: "subdir" needs args[1], and "gc_time" runs the full init
        // before reading the marker. Any other action prints nothing.
        String action = args[0];
        if (action.equals("subdir"))
        {
            System.out.println("subdir: " + CollectionResultList.getObjectBaseSubDir(args[1]));
        }
        else if (action.equals("gc_time"))
        {
            init();
            System.out.println("Date: '" + fullCollectionDate() + "'");
        }
    }
}
