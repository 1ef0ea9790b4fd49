/*
 * Command-line entry point that gathers Ops Center's managed inventory and hands it to OCM. main
 * parses the options into static flags, configures log4j, connects to the Ops Center enterprise
 * controller and checks its connection state and version. It then initialises OCM's collection
 * manager, optionally reconfigures OCM through OCConfigureCCR, and retrieves system and software
 * inventory for OCM.harvestSystems and OpsCenterTarget. Each path through main that does not throw
 * ends in System.exit: status 1 for a refusal or failure, 0 otherwise. The JMX connection is kept
 * in a static field, which getMBeanServerConnection exposes.
 */
package oracle.sysman.ccr.ocharvester;

import java.io.File;
import java.net.URL;
import java.util.Map;

import javax.management.MBeanServerConnection;

import oracle.sysman.ccr.collector.Collector;
import oracle.sysman.ccr.collector.collectionMgr.CollectionMgr;
import oracle.sysman.ccr.scheduler.Scheduler;

import org.apache.log4j.Category;
import org.apache.log4j.Priority;
import org.apache.log4j.PropertyConfigurator;

public class OpsCenterHarvester
{
    private static final Category slog =
        Category.getInstance(OpsCenterHarvester.class.getName());

   /**
    * Looked up on the class path; when it is absent, main leaves log4j's configuration untouched.
    */
   private static final String logProps = "ocharvester-logging.properties";

   // Category for setting log priorities
   private static final Category rootLog = Category.getRoot();
   
   /**
    * Set once by main from OpsCenterServer.connect and null until then.
    */
   private static MBeanServerConnection mbsc = null;
   /**
    * Flags set by handle_args and read by main: -n sets dryrun, -r clears ocm_reconfigure, -u sets
    * no_update, -f sets force and -e sets showenv.
    */
   private static boolean dryrun = false;
   private static boolean ocm_reconfigure = true;
   private static boolean no_update = false;
   /**
    * Replaced by the second positional argument when that names an existing directory; main
    * publishes the final value as the ORACLE_HOME system property.
    */
   private static String ocm_home = "/var/opt/sun/xvm/ocm";
   private static boolean force = false;
   private static boolean showenv = false;
   private static Priority logprio = Priority.INFO;

   /**
    * Options come first, each matched only by its second character, so "-n" and "-nothing" both
    * set dryrun. The first argument shorter than two characters or without a leading dash ends
    * option parsing and is taken as the log priority, and the argument after it, if any, as the
    * OCM home. An unknown option prints usage and exits with status 1.
    */
   private static void handle_args(String[] args)
   {
       int i, nargs = args.length;
   
       for(i = 0; i < nargs; i++)
       {
           String sarg = args[i];
           if (sarg.length() < 2 || !sarg.startsWith("-"))
           {
               break;
           }
           switch(sarg.charAt(1))
           {
            case 'n':
                dryrun = true;
                break;
            case 'r':
                ocm_reconfigure = false;
                break;
            case 'u':
                no_update = true;
                break;
            case 'f':
                force = true;
                break;
            case 'e':
                showenv = true;
                break;
            default:
                System.err.println("Unrecognized argument: " + sarg);
                usage();
                System.exit(1);
                break;
           }
       }
       if (i < nargs)
       {
           String log_priority = args[i];
           // An empty priority argument keeps the INFO default but still occupies its position, so
           // an OCM home can follow it.
           if (!OpsCenterHarvesterUtil.is_empty(log_priority))
           {
               logprio = Priority.toPriority(log_priority);
           }
           i++;
       }
       if (i < nargs)
       {
           String ohome = args[i];
           if (!OpsCenterHarvesterUtil.is_empty(ohome))
           {
               File dir = new File(ohome);
               // A path that does not exist or is not a directory is fatal and exits with status
               // 1.
               if (!(dir.exists() && dir.isDirectory())) {
                   slog.fatal("Can't find OCM directory at:  " + ohome);
                   System.exit(1);
               }
               ocm_home = ohome;
               slog.info("Using OCM home = " + ocm_home);
           }
       }
   }


    public static MBeanServerConnection getMBeanServerConnection()
    {
        return (mbsc);
    }

    //
    // Does the host this program is running on appear to be connected to
    // ops center?  We determine whether the OC is connected by looking
    // for a client registration ID in its connection properties.
    //

    private static boolean OpsCenterConnected()
    {
        String regID = OCConfigureCCR.getClientRegistrationId();

        return (!OpsCenterHarvesterUtil.is_empty(regID));
    }

    public static void usage()
    {
        System.out.println("Usage: java -jar OpsCenterHarvester.jar [options] Debug-level OCM-Home");
        System.out.println("Options");
        System.out.println("  [-n] Dry Run only.  Show Ops Center inventory");
        System.out.println("       but don't attempt to generate OCM XML");
        System.out.println("  [-r] Do not attempt to reconfigure");
        System.out.println("       OCM HTTP and authentication information");
        System.out.println("  [-f] Force OCM XML generation even if Ops");
        System.out.println("       Center is in disconnected mode");
        System.out.println("  [-u] Do not emit software inventory metrics");
        System.out.println("  [-e] Show Ops Center / OCM environment only");
        System.out.println("\nPositional Arguments:");
        System.out.println("  OCM-Home.   Use specified location for OCM.  Default is: /var/opt/sun/xvm/ocm");
        System.out.println("  Debug-level.  Use specified debug level");
        System.out.println("     <level> = ERROR | INFO | DEBUG");
        System.out.println("     A Debug level must be specified if you are also specifying OCM-Home");
    }

    public static void main(String args[]) throws Exception
    {
        CollectionMgr cmgr = null;
        OpsCenterServer ocs = null;
        OpsCenterServer.Version_level ocver_level;

       // Get a logger, set the level, and configure logging
       // Initially log only from this component
       URL log = null;
       try
       {
           // The properties are found through this class's class loader. Any failure is ignored,
           // and the run continues with log4j's existing configuration.
           log = Class.forName(OpsCenterHarvester.class.getName()).getClassLoader().getResource(logProps);

           if (log != null)
           {
               PropertyConfigurator.configure(log);
           }
       }
       catch(Exception ignored) {;}
       // Until the requested priority is known, this class logs at INFO; after argument parsing,
       // logprio is applied to both the root category and this one.
       slog.setPriority(Priority.INFO);
       slog.info("Starting Ops Center Harvester");

       handle_args(args);

       // Set from the default or the OCM-Home argument before any OCM call in main.
       System.setProperty("ORACLE_HOME", ocm_home);
       rootLog.setPriority(logprio);
       slog.setPriority(logprio);

       ocs = OpsCenterServer.getInstance();

       // The connection stays in mbsc for getMBeanServerConnection; a null result exits with
       // status 1.
       if ((mbsc = ocs.connect()) == null)
       {
            slog.fatal("Unable to connect to Ops Center enterprise controller");
            System.exit(1);
       }

       // An empty client registration id counts as Ops Center being disconnected; -f or -n skips
       // this check.
       if (!force && !dryrun && !OpsCenterConnected())
       {
           slog.info("Ops Center is disconnected; no harvesting will be done");
           System.exit(1);
       }
       // Determine the Ops Center version

       ocver_level = ocs.OCVersion();
       slog.info("Ops Center version = " + ocver_level.toString());

       // A negative comparison, meaning a level below ECHELON, exits with status 1.
       if (ocs.compareOpsCenterVersion(OpsCenterServer.Version_level.ECHELON) < 0)
       {
            slog.fatal("Unrecognized or unsupported version of Ops Center");
            System.exit(1);
       }

       // On a dry run cmgr stays null and the harvest at the end is skipped. Because -e is handled
       // only inside this block, it has no effect together with -n.
       if (!dryrun)
       {
       // Initialize OCM's collection manager
           cmgr = OCM.OCMinit();

           if (cmgr == null)
           {
               slog.fatal("Unable to connect to Oracle Configuration Manager");
               System.exit(1);
           }

           if (showenv)
           {
            OCConfigureCCR.show_environment(mbsc);
            System.exit(0);
           }

           // -f bypasses OCM's disconnected and stopped-scheduler checks as well as the earlier
           // Ops Center check.
           if (!force)
           {
               if (Collector.isDisconnected())
               {
                   slog.info("OCM disconnected; no harvesting will be done");
                   System.exit(1);
               }

               if (Scheduler.isStopped())
               {
                   slog.info(
                   "OCM scheduler stopped; no harvesting will be done");
                   System.exit(1);
               }
           }

       }

       /* Reconfigure OCM unless disabled with -r or running against
        * an Echelon Ops Center.
        */

       if (ocm_reconfigure && !(ocs.is_version(OpsCenterServer.Version_level.ECHELON)))
       {
        // Runs even on a dry run, since only -r or an Echelon server suppresses it.
        OCConfigureCCR.configureOCM(mbsc);
       }

       // The same map feeds the software inventory pass, the harvest and the Ops Center target,
       // and its size and topology are also dumped when debug logging is on.
       Map<String, OpsCenterManagedInventory> inventory =
           OpsCenterManagedInventory.retrieveAssets(mbsc);

       if (slog.isDebugEnabled())
       {
           slog.debug("Number of Ops Center managed systems: " + inventory.size());
           OpsCenterManagedInventory.topodump(inventory);
       }

       SoftwareInventory swi = null;

       // With -u, swi stays null, and that null is passed on to harvestSystems.
       if (!no_update)
       {
        swi = OpsCenterManagedSWInventory.process_software_inventory
                (mbsc, inventory);
       }

       // Skipped on dry runs, where cmgr is null, and when no inventory map was returned.
       if (!dryrun && inventory != null)
       {
        OCM.harvestSystems(cmgr, inventory, swi);
        OpsCenterTarget.createOpsCenterTarget(mbsc, cmgr, OpsCenterManagedInventory.server_os_map(inventory));

       }

       // Explicit exit with status 0 after a completed run.
       System.exit(0);
   }
}
