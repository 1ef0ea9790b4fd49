/*
 * Reads the software side of an Ops Center inventory over a JMX connection to the gear service:
 * the names of its update channels, and for each managed system the channel that its operating
 * system is associated with. Both methods reach the gear service through OpsCenterManagedInventory
 * and keep only object names of the Channel type, using their name key property. Failures are
 * logged rather than thrown: getChannels answers null, while process_software_inventory returns
 * whatever channels it had gathered.
 */
package oracle.sysman.ccr.ocharvester;

import com.sun.hss.type.os.OperatingSystem;
import com.sun.xvm.services.gear.GearServiceMXBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import org.apache.log4j.Category;

//
// The software side of the Ops Center inventory: its update channels and the
// channel of each managed system
//
public class OpsCenterManagedSWInventory
{
    private static final Category slog = Category.getInstance(OpsCenterManagedSWInventory.class.getName());

    // The names of the update channels that Ops Center holds; null if they can't be read
    public static List<String> getChannels(MBeanServerConnection mbsc)
    {
        List<String> channels = new ArrayList<String>();

        try
        {
            // Every gear object name is listed and then filtered here by type.
            for (ObjectName on : OpsCenterManagedInventory.getGearService(mbsc).getGearObjectNames(null, null))
            {
                if (OpsCenterManagedInventory.ObjectNameType(on, "Channel"))
                {
                    channels.add(on.getKeyProperty("name"));
                }
            }
        }
        catch (Exception e)
        {
            slog.error("Unable to retrieve the Ops Center channels: " + e);
            // Null, not an empty list, tells callers that the channels could not be read; an empty
            // list means there are none.
            return (null);
        }
        return (channels);
    }

    //
    // The software inventory of the managed systems (none for a null map):
    // the channel associated with each one's operating system
    //
    public static SoftwareInventory process_software_inventory
            (MBeanServerConnection mbsc, Map<String, OpsCenterManagedInventory> inventory)
    {
        SoftwareInventory swi = new SoftwareInventory();

        if (inventory == null)
        {
            // An empty inventory instead of null, so callers can look up channels without a null
            // check; getChannel then answers null for every system.
            return (swi);
        }
        try
        {
            GearServiceMXBean gearService = OpsCenterManagedInventory.getGearService(mbsc);

            for (Map.Entry<String, OpsCenterManagedInventory> system : inventory.entrySet())
            {
                OperatingSystem os = system.getValue().getOperatingSystem();
                if (os == null)
                {
                    // A system without an operating system gets no channel entry.
                    continue;
                }
                // A failure for one system is logged and the loop moves on, so one unreadable
                // system does not lose the channels of the others.
                try
                {
                    ObjectName channel = gearService.getAssociated(os.getObjectName());
                    // An association that is missing or is not a channel leaves the system without
                    // an entry.
                    if (channel != null && OpsCenterManagedInventory.ObjectNameType(channel, "Channel"))
                    {
                        swi.setChannel(system.getKey(), channel.getKeyProperty("name"));
                        slog.info("Managed system " + system.getKey() + ": channel " + channel.getKeyProperty("name"));
                    }
                }
                catch (Exception e)
                {
                    slog.error("Unable to retrieve the update channel of managed system " + system.getKey() + ": " + e);
                }
            }
        }
        catch (Exception e)
        {
            // Reached when the gear service can't be obtained or the walk over the inventory
            // itself fails; the inventory collected so far is still returned.
            slog.error("Unable to retrieve the Ops Center software inventory: " + e);
        }
        return (swi);
    }
}
