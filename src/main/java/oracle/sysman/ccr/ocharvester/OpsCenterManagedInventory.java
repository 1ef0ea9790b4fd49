/*
 * Reads the systems that Ops Center manages over a JMX connection and holds each one as a server
 * paired with its operating system. retrieveAssets gets proxies for the gear and server-management
 * services and walks all gear object names. It keeps those of type Server, fetches each server and
 * the OperatingSystem object associated with it, and stores the pair under the name key property
 * in a TreeMap, so entries come out in name order. That map feeds server_os_map, which re-keys it
 * by server, and topodump, which logs each system's hardware and OS details. Any exception during
 * the walk makes retrieveAssets return null instead of a partial map.
 */
package oracle.sysman.ccr.ocharvester;

import com.sun.cacao.ObjectNameFactory;
import com.sun.hss.domain.MXBeanProxyFactory;
import com.sun.hss.domain.types.CpuInfo;
import com.sun.hss.domain.types.FileSystemUsage;
import com.sun.hss.domain.types.HardDiskInfo;
import com.sun.hss.type.os.OperatingSystem;
import com.sun.hss.type.server.Server;
import com.sun.xvm.services.gear.GearServiceMXBean;
import com.sun.xvm.services.svrmgmt.SvrMgmtServiceMXBean;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import org.apache.log4j.Category;

//
// A system that Ops Center manages: a server and the operating system on it
//
public class OpsCenterManagedInventory
{
    private static final Category slog = Category.getInstance(OpsCenterManagedInventory.class.getName());

    private final Server server;
    private final OperatingSystem os;

    /**
     * Package-private; in this code only retrieveAssets creates instances, and os may be null
     * there.
     */
    OpsCenterManagedInventory(Server server, OperatingSystem os)
    {
        this.server = server;
        this.os = os;
    }

    public Server getServer()
    {
        return (server);
    }

    // null when Ops Center knows no operating system on the server
    public OperatingSystem getOperatingSystem()
    {
        return (os);
    }

    public static GearServiceMXBean getGearService
            (MBeanServerConnection mbsc) throws Exception
    {
        // Any exception from building the name or the proxy goes to the caller; retrieveAssets
        // catches it and returns null.
        return (GearServiceMXBean)
                MXBeanProxyFactory.newProxyInstance
                (mbsc,
                (new ObjectNameFactory
                (GearServiceMXBean.class)).getObjectName(GearServiceMXBean.class, null),
                GearServiceMXBean.class, false /* notificationEmitter */
                );
    }

    public static SvrMgmtServiceMXBean getSvrMgmtService
            (MBeanServerConnection mbsc) throws Exception
    {
        return (SvrMgmtServiceMXBean)
                MXBeanProxyFactory.newProxyInstance
                (mbsc,
                (new ObjectNameFactory
                (SvrMgmtServiceMXBean.class)).getObjectName(SvrMgmtServiceMXBean.class, null),
                SvrMgmtServiceMXBean.class, false /* notificationEmitter */
                );
    }

    // Is the gear object of this type (Server, OperatingSystem, Channel, ...)?
    public static boolean ObjectNameType(ObjectName on, String type)
    {
        // A name without a type key gives null from getKeyProperty and so false; a null type
        // argument throws NullPointerException.
        return (type.equals(on.getKeyProperty("type")));
    }

    //
    // The managed systems by name: each server among the gear objects, with
    // the operating system associated with it.  null if they can't be read.
    //
    public static Map<String, OpsCenterManagedInventory> retrieveAssets(MBeanServerConnection mbsc)
    {
        Map<String, OpsCenterManagedInventory> inventory = new TreeMap<String, OpsCenterManagedInventory>();

        try
        {
            GearServiceMXBean gearService = getGearService(mbsc);
            SvrMgmtServiceMXBean svrMgmt = getSvrMgmtService(mbsc);

            for (ObjectName on : gearService.getGearObjectNames(null, null))
            {
                if (!ObjectNameType(on, "Server"))
                {
                    continue;
                }
                // One server is fetched per name; a null result, an empty result or a null first
                // entry skips the system.
                Server[] servers = svrMgmt.getServers(new ObjectName[] { on }, null);
                if (servers == null || servers.length < 1 || servers[0] == null)
                {
                    continue;
                }
                OperatingSystem os = null;
                // The associated object is used only if its type is OperatingSystem; otherwise os
                // stays null and the server is still kept.
                ObjectName os_on = gearService.getAssociated(on);
                if (os_on != null && ObjectNameType(os_on, "OperatingSystem"))
                {
                    OperatingSystem[] oses = svrMgmt.getOperatingSystems(new ObjectName[] { os_on }, null);
                    if (oses != null && oses.length > 0)
                    {
                        os = oses[0];
                    }
                }
                // A later server with the same name replaces the earlier one. A null name makes
                // the TreeMap throw, which ends the whole walk with null.
                String name = on.getKeyProperty("name");
                slog.info("Managed system " + name + ": " + servers[0].getModel() +
                          (os == null ? ", no operating system" :
                           ", " + os.getHostname() + " (" + os.getDescription() + ")"));
                inventory.put(name, new OpsCenterManagedInventory(servers[0], os));
            }
        }
        catch (Exception e)
        {
            // A failure on any one system discards every system gathered so far.
            slog.error("Unable to retrieve the Ops Center managed systems: " + e);
            return (null);
        }
        return (inventory);
    }

    // The managed servers, each with its operating system (or null)
    public static Map<Server, OperatingSystem> server_os_map(Map<String, OpsCenterManagedInventory> inventory)
    {
        // The inventory's name order is kept; servers that are equal by equals collapse into one
        // entry.
        Map<Server, OperatingSystem> server_map = new LinkedHashMap<Server, OperatingSystem>();

        for (OpsCenterManagedInventory system : inventory.values())
        {
            server_map.put(system.getServer(), system.getOperatingSystem());
        }
        return (server_map);
    }

    public static void topodump(Map<String, OpsCenterManagedInventory> inventory)
    {
        for (Map.Entry<String, OpsCenterManagedInventory> entry : inventory.entrySet())
        {
            Server s = entry.getValue().getServer();
            OperatingSystem o = entry.getValue().getOperatingSystem();

            slog.info("System " + entry.getKey() + ": " + s.getUserFriendlyName() + ", " + s.getGearType() +
                      ", " + s.getModel() + ", " + s.getManagedState());
            // Only a null set is checked here; the loop reads its values directly.
            if (s.getCpuInfos() != null)
            {
                for (CpuInfo cpu : s.getCpuInfos().getValues())
                {
                    slog.info("    CPU: " + cpu.getSpeed() + " MHz, " + cpu.getCoreCount() + " cores");
                }
            }
            // Logs -1 when the memory set cannot be read and 0 when it has no sized modules.
            slog.info("    Memory: " + Metric_ECM_HW.memory_size(s) + " MB");
            if (s.getHardDiskSet() != null)
            {
                for (HardDiskInfo disk : s.getHardDiskSet().getValues())
                {
                    slog.info("    Disk: " + disk.getName() + ", " + disk.getManufacturer() + ", " +
                              disk.getSizeInBytes() + " bytes");
                }
            }
            // A system without an operating system logs only its hardware lines.
            if (o == null)
            {
                continue;
            }
            slog.info("    OS: " + o.getHostname() + ", " + o.getType() + " " + o.getCpuArchitecture() +
                      ", " + o.getDescription() + ", " + o.getManagedState());
            if (o.getFileSystemUsages() != null)
            {
                for (FileSystemUsage fs : o.getFileSystemUsages().getValues())
                {
                    slog.info("    File system: " + fs.getMountPoint() + ", " + fs.getFreeSpace() + " bytes free");
                }
            }
            if (o.getSwapUsage() != null)
            {
                slog.info("    Swap: " + o.getSwapUsage().getFreeSpace() + " bytes free");
            }
        }
    }
}
