package oracle.sysman.ccr.ocharvester;

import java.util.HashMap;
import java.util.Map;

//
// The software inventory of the Ops Center managed systems: the update
// channel that each one's operating system is subscribed to
//
public class SoftwareInventory
{
    private final Map<String, String> channels = new HashMap<String, String>();

    void setChannel(String system, String channel)
    {
        channels.put(system, channel);
    }

    // The channel of a managed system (by its inventory name), null if none
    public String getChannel(String system)
    {
        return (channels.get(system));
    }
}
