/*
 * Stand-in for an Ops Center enterprise controller's cacao agent (com.sun.cacao, com.sun.xvm),
 * which can't be had: an MBeanServer of the JDK holding the controllers' ZoneController MXBeans
 * and the services that the harvester calls (server management, gear, users, firmware, OS
 * deployment), filled from the inventory file that the system property opscenter.inventory
 * names (stubs/opscenter/inventory.properties describes its keys). CacaoConnectorProvider hands
 * it out for service:jmx:cacao-rmi://localhost.
 */
package com.sun.xvm;

import com.sun.cacao.ObjectNameFactory;
import com.sun.hss.domain.ZoneControllerMXBean;
import com.sun.hss.domain.types.CpuInfo;
import com.sun.hss.domain.types.CpuInfoSet;
import com.sun.hss.domain.types.FileSystemUsage;
import com.sun.hss.domain.types.FileSystemUsageSet;
import com.sun.hss.domain.types.HardDiskInfo;
import com.sun.hss.domain.types.HardDiskInfoSet;
import com.sun.hss.domain.types.MemoryInfo;
import com.sun.hss.domain.types.MemoryInfoSet;
import com.sun.hss.domain.types.SwapUsage;
import com.sun.hss.type.os.OperatingSystem;
import com.sun.hss.type.server.Server;
import com.sun.scn.vo.MOSUser;
import com.sun.scn.vo.User;
import com.sun.xvm.services.fwdeployment.FirmwareMgmtMXBean;
import com.sun.xvm.services.gear.GearServiceMXBean;
import com.sun.xvm.services.osdeployment.OSDeploymentMXBean;
import com.sun.xvm.services.svrmgmt.SvrMgmtServiceMXBean;
import com.sun.xvm.services.user.UserServiceMXBean;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

public class EnterpriseController
    implements SvrMgmtServiceMXBean, GearServiceMXBean, UserServiceMXBean, FirmwareMgmtMXBean, OSDeploymentMXBean
{
    public static final String INVENTORY = "opscenter.inventory";

    private static final String DOMAIN = "com.sun.xvm.domain";

    private final Properties mInventory;
    // gear objects (servers, operating systems, channels) by name
    private final Map<ObjectName, Object> mGear = new LinkedHashMap<ObjectName, Object>();
    // server -> operating system, operating system -> channel
    private final Map<ObjectName, ObjectName> mAssociated = new HashMap<ObjectName, ObjectName>();
    // controller -> the server it runs on
    private final Map<ObjectName, ObjectName> mHosts = new HashMap<ObjectName, ObjectName>();

    /** A ZoneController MXBean: a controller of the inventory. */
    public static class ZoneController implements ZoneControllerMXBean
    {
        private final String mType;
        private final String mVersion;
        private final String mBuildDate;
        private final String mName;

        ZoneController(String type, String version, String buildDate, String name)
        {
            mType = type;
            mVersion = version;
            mBuildDate = buildDate;
            mName = name;
        }

        public String getZoneControllerType() { return mType; }
        public String getXVMVersion() { return mVersion; }
        public String getXVMBuildDate() { return mBuildDate; }
        public String getUserFriendlyName() { return mName; }
    }

    /** The controller of the inventory file, in a new MBeanServer. */
    public static MBeanServer start() throws IOException
    {
        String file = System.getProperty(INVENTORY);
        if (file == null || file.length() == 0)
        {
            throw new IOException("No Ops Center inventory: the system property " + INVENTORY + " is not set");
        }
        Properties inventory = new Properties();
        try (Reader in = new FileReader(file, StandardCharsets.UTF_8))
        {
            inventory.load(in);
        }
        try
        {
            return new EnterpriseController(inventory).serve();
        }
        catch (JMException | RuntimeException e)
        {
            throw new IOException("Bad Ops Center inventory " + file + ": " + e.getMessage(), e);
        }
    }

    private EnterpriseController(Properties inventory)
    {
        mInventory = inventory;
        for (String channel : list("channels"))
        {
            mGear.put(gearName("Channel", channel), channel);
        }
        for (String id : list("servers"))
        {
            ObjectName server = gearName("Server", id);
            mGear.put(server, value(Server.class, "ObjectName", server,
                "UserFriendlyName", get(id + ".name"),
                "ManagedState", get(id + ".state"),
                "GearType", get(id + ".type"),
                "Model", get(id + ".model"),
                "CpuInfos", value(CpuInfoSet.class, "Values", values(id + ".cpus", CpuInfo.class,
                    f -> value(CpuInfo.class, "Speed", Integer.valueOf(f[0]), "CoreCount", Integer.valueOf(f[1])))),
                "MemoryInfos", value(MemoryInfoSet.class, "Values", values(id + ".memory", MemoryInfo.class,
                    f -> value(MemoryInfo.class, "Name", f[0], "Manufacturer", f[1], "Size", Long.valueOf(f[2]) * 8,
                               "PartNumber", f[3], "SerialNumber", f[4]))),
                "HardDiskSet", value(HardDiskInfoSet.class, "Values", values(id + ".disks", HardDiskInfo.class,
                    f -> value(HardDiskInfo.class, "Name", f[0], "Manufacturer", f[1], "SizeInBytes", Long.valueOf(f[2]),
                               "PartNumber", f[3], "SerialNumber", f[4])))));
            if (get(id + ".os.type") == null)
            {
                continue;
            }
            ObjectName os = gearName("OperatingSystem", id);
            mAssociated.put(server, os);
            mGear.put(os, value(OperatingSystem.class, "ObjectName", os,
                "UserFriendlyName", get(id + ".os.hostname"),
                "ManagedState", get(id + ".os.state"),
                "GearType", "OperatingSystem",
                "Hostname", get(id + ".os.hostname"),
                "Type", get(id + ".os.type"),
                "Description", get(id + ".os.description"),
                "CpuArchitecture", get(id + ".os.arch"),
                "FileSystemUsages", value(FileSystemUsageSet.class, "Values", values(id + ".os.filesystems", FileSystemUsage.class,
                    f -> value(FileSystemUsage.class, "MountPoint", f[0], "FreeSpace", Long.valueOf(f[1]), "TotalSpace", Long.valueOf(f[2])))),
                "SwapUsage", entries(id + ".os.swap").stream().map(f -> value(SwapUsage.class, "FreeSpace", Long.valueOf(f[0]),
                    "TotalSpace", Long.valueOf(f[1]))).findFirst().orElse(null)));
            if (get(id + ".os.channel") != null)
            {
                mAssociated.put(os, gearName("Channel", get(id + ".os.channel")));
            }
        }
    }

    private MBeanServer serve() throws JMException
    {
        MBeanServer server = MBeanServerFactory.newMBeanServer();
        String name = get("name");
        for (String domain : new String[] { "__local/com.sun.hss.domain", DOMAIN })
        {
            register(server, new ZoneController("XVM_SATELLITE", get("version"), get("build_date"), name),
                     new ObjectName(domain + ":type=ZoneController,name=" + name), get("server"));
        }
        for (String[] proxy : entries("proxies"))
        {
            register(server, new ZoneController("XVM_PROXY", get("version"), get("build_date"), proxy[0]),
                     new ObjectName(DOMAIN + ":type=ZoneController,name=" + proxy[0]), proxy[1]);
        }
        Class<?>[] services = { SvrMgmtServiceMXBean.class, GearServiceMXBean.class, UserServiceMXBean.class,
                                FirmwareMgmtMXBean.class, OSDeploymentMXBean.class };
        for (Class<?> service : services)
        {
            // an MXBean object is registered once: each service gets its own proxy to this
            server.registerMBean(Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[] { service },
                                                        (proxy, method, args) -> method.invoke(this, args)),
                                 new ObjectNameFactory(service).getObjectName(service, null));
        }
        return server;
    }

    private void register(MBeanServer server, ZoneController controller, ObjectName name, String host)
        throws JMException
    {
        server.registerMBean(controller, name);
        mHosts.put(name, gearName("Server", host));
    }

    public Server[] getServers(ObjectName[] names, String[] attributes)
    {
        Server[] servers = new Server[names.length];
        for (int i = 0; i < names.length; i++)
        {
            Object gear = mGear.get(mHosts.getOrDefault(names[i], names[i]));
            servers[i] = gear instanceof Server ? (Server) gear : null;
        }
        return servers;
    }

    public OperatingSystem[] getOperatingSystems(ObjectName[] names, String[] attributes)
    {
        OperatingSystem[] systems = new OperatingSystem[names.length];
        for (int i = 0; i < names.length; i++)
        {
            Object gear = mGear.get(names[i]);
            systems[i] = gear instanceof OperatingSystem ? (OperatingSystem) gear : null;
        }
        return systems;
    }

    public ObjectName[] getGearObjectNames(String gearType, String name)
    {
        return mGear.keySet().toArray(new ObjectName[0]);
    }

    public ObjectName getAssociated(ObjectName gear)
    {
        return mAssociated.get(gear);
    }

    public User[] getAllUsers(boolean withRoles)
    {
        return values("users", User.class, f -> value(User.class, "Username", f[0]));
    }

    public MOSUser[] fetchAllMOSUsers()
    {
        return values("mos_users", MOSUser.class, f -> value(MOSUser.class, "Username", f[0], "Password", f[1]));
    }

    public ObjectName[] getAllFirmwarePackages()
    {
        return values("firmware", ObjectName.class, f -> gearName("FirmwarePackage", f[0]));
    }

    public ObjectName[] getDistributions(String[] names)
    {
        return values("os_images", ObjectName.class, f -> gearName("Distribution", f[0]));
    }

    private String get(String key)
    {
        String value = mInventory.getProperty(key);
        return value == null || value.trim().length() == 0 ? null : value.trim();
    }

    /** The entries of a list: separated by ";", their fields by "|". */
    private List<String[]> entries(String key)
    {
        List<String[]> entries = new ArrayList<String[]>();
        String value = get(key);
        for (String entry : value == null ? new String[0] : value.split(";"))
        {
            if (entry.trim().length() > 0)
            {
                String[] fields = entry.split("\\|");
                for (int i = 0; i < fields.length; i++)
                {
                    fields[i] = fields[i].trim();
                }
                entries.add(fields);
            }
        }
        return entries;
    }

    private List<String> list(String key)
    {
        List<String> names = new ArrayList<String>();
        for (String[] entry : entries(key))
        {
            names.add(entry[0]);
        }
        return names;
    }

    private <T> T[] values(String key, Class<T> type, Function<String[], T> make)
    {
        List<String[]> entries = entries(key);
        @SuppressWarnings("unchecked")
        T[] values = (T[]) Array.newInstance(type, entries.size());
        for (int i = 0; i < values.length; i++)
        {
            values[i] = make.apply(entries.get(i));
        }
        return values;
    }

    private static ObjectName gearName(String type, String name)
    {
        try
        {
            return new ObjectName(DOMAIN + ":type=" + type + ",name=" + name);
        }
        catch (JMException e)
        {
            throw new IllegalArgumentException("Bad gear name " + name, e);
        }
    }

    /** A value of an Ops Center type whose getters answer the given properties (getX: X). */
    public static <T> T value(Class<T> type, Object... properties)
    {
        Map<String, Object> values = new HashMap<String, Object>();
        for (int i = 0; i < properties.length; i += 2)
        {
            values.put((String) properties[i], properties[i + 1]);
        }
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            switch (method.getName())
            {
                case "equals": return proxy == args[0];
                case "hashCode": return System.identityHashCode(proxy);
                case "toString": return type.getSimpleName() + values;
                default:
                    Object value = values.get(method.getName().substring(3));
                    return value == null && method.getReturnType().isPrimitive()
                        ? Array.get(Array.newInstance(method.getReturnType(), 1), 0) : value;
            }
        }));
    }
}
