/*
 * Builds one collector target for the enterprise controller reached over a JMX connection, and
 * posts its configuration, version and channel metrics for upload. createOpsCenterTarget is the
 * entry point. It queries the controller MBeans and stops unless a satellite-type controller with
 * a name is found. It then builds the Target and loads its metadata, asks the make_ helpers for
 * CollectionResults, and persists them together through the CollectionMgr. The helpers read MBean
 * attributes and server and OS objects, and turn most failures into null, -1 or a skipped column
 * instead of an exception. The static opscenter_version is set as a side effect of
 * getSatelliteInfo, so the configuration metric must be built before the version metric is
 * checked.
 */
package oracle.sysman.ccr.ocharvester;

import com.sun.cacao.ObjectNameFactory;
import com.sun.hss.domain.MXBeanProxyFactory;
import com.sun.hss.domain.types.CpuInfo;
import com.sun.hss.domain.types.CpuInfoSet;
import com.sun.hss.domain.types.FileSystemUsage;
import com.sun.hss.domain.types.FileSystemUsageSet;
import com.sun.hss.type.ManagedResource;
import com.sun.hss.type.os.OperatingSystem;
import com.sun.hss.type.server.Server;
import com.sun.xvm.services.fwdeployment.FirmwareMgmtMXBean;
import com.sun.xvm.services.gear.GearServiceMXBean;
import com.sun.xvm.services.osdeployment.OSDeploymentMXBean;
import com.sun.xvm.services.svrmgmt.SvrMgmtServiceMXBean;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.Query;
import javax.management.StringValueExp;

import oracle.sysman.ccr.collector.collectionMgr.CollectionMgr;
import oracle.sysman.ccr.collector.collectionMgr.CollectionResult;
import oracle.sysman.ccr.collector.collectionMgr.CollectionResultList;
import oracle.sysman.ccr.collector.fetchlets.MetricResult;
import oracle.sysman.ccr.collector.fetchlets.ValueRow;
import oracle.sysman.ccr.collector.targets.Target;
import oracle.sysman.ccr.collector.targets.metadata.Metric;
import oracle.sysman.ccr.collector.targets.metadata.TargetMetadata;
import oracle.sysman.ccr.collector.targets.metadata.TargetMetadataManager;

import org.apache.log4j.Category;
import org.xml.sax.SAXException;

//
// OpsCenterTarget builds the "oracle_ops_center" target
//
public class OpsCenterTarget {
    /**
     * Shared by all the static methods; used for error messages and debug traces only.
     */
    private static final Category slog = Category.getInstance(OpsCenterTarget.class.getName());

    // Strings needed for the CACAO service
    //
    final static String ControllerType = "com.sun.hss.domain.ZoneControllerMXBean";
    /**
     * Read from each controller MBean; the value XVM_SATELLITE selects the satellite controller
     * and XVM_PROXY marks a proxy to be counted.
     */
    final static String ControllerTypeAttributeName = "ZoneControllerType";
    final static String VersionAttributeName = "XVMVersion";
    final static String BuildDateAttribute = "XVMBuildDate";

    // Other EM Constants
    //
    final static String OPSCENTER_PRODUCT_HOME = "/var/opt/sun/xvm/ocm";
    /**
     * Used both as the Target's type name and as the key for looking up its metadata.
     */
    final static String OCM_OC_TARGET_NAME = "oracle_ops_center";
    final static String OCM_OC_TARGET_CONFIG_METRIC = "ECM_OPS_CTR_CFG_PARAMS";
    final static String OCM_OC_TARGET_CONFIG_METRIC_TABLE = "MGMT_ECM_OPS_CTR_CFG_PARAMS";
    final static String OCM_OC_TARGET_CHANNELS_TABLE = "MGMT_ECM_OPS_CTR_CHANNELS";

    // Satellite info
    //
    private static final String EC_VERSION = "version";
    private static final String EC_BUILD_DATE = "build_date";
    private static final String EC_HOSTNAME = "hostname";
    private static final String EC_OS = "os";
    private static final String EC_MODEL = "model";
    private static final String EC_RAM = "ram";
    private static final String EC_DISKSPACE = "diskspace";
    private static final String EC_CPU_CORES = "cpu_cores";
    private static final String EC_CPU_SPEED = "cpu_speed";

    // Names used for OC Target metrics
    //
    final static String TARGET_VERSIONS_METRIC = "ECM_TARGET_VERSIONS";
    final static String TARGET_CHANNELS_METRIC = "ECM_OPS_CTR_CHANNELS";

    // Product strings
    //
    private static final String PRODUCT_NAME = "Oracle Enterprise Manager Ops Center";
    /**
     * Mutable shared state, written for each satellite controller found by getSatelliteInfo and
     * read in createOpsCenterTarget; if several satellites are found the last one wins, and the
     * value is not cleared between calls.
     */
    private static String opscenter_version = null;

    // Get a set of EC objects from CACAO
    //
    private static Set<ObjectName>
    getManagedControllerObjects(MBeanServerConnection cacao) {
	// Stays null if building the pattern or the query throws; the caller treats null as no
	// controller and returns. The query keeps only names in the com.sun.xvm.domain domain whose
	// MBean is an instance of ControllerType.
	Set<ObjectName> managedObjects = null;
	try {
	    ObjectName controller_pattern =
		new ObjectName("com.sun.xvm.domain:*");
	    managedObjects =
		cacao.queryNames(controller_pattern,
				 Query.isInstanceOf(new StringValueExp(ControllerType)));
	} catch (final Exception ex) {
	}
	return managedObjects;
    }

    // get object count from XVM domain
    private static int
    get_domain_object_count(MBeanServerConnection cacao) {
	// -1 marks a failed query, which setIntValue then leaves out of the row. The leading wildcard
	// also matches domains that end in com.sun.xvm.domain, and the null query applies no further
	// filter.
	int count = -1;
	try {
	    Set<ObjectName> managedObjects = cacao.
		queryNames(new ObjectName("*com.sun.xvm.domain:*"), null);
	    count = managedObjects.size();
	} catch (final Exception ex) {
	}
	return count;
    }
    /**
     * Derives the service's ObjectName from its interface with ObjectNameFactory and wraps it in a
     * typed proxy over the connection; exceptions go to the caller.
     */
    private static FirmwareMgmtMXBean getFirmwareMgmtService(MBeanServerConnection connection) throws Exception {
	ObjectName name = new ObjectNameFactory( 
	    FirmwareMgmtMXBean.class ).getObjectName( FirmwareMgmtMXBean.class, null );
	return (FirmwareMgmtMXBean) MXBeanProxyFactory.newProxyInstance( connection, name, 
									 FirmwareMgmtMXBean.class, false );
    }

    /**
     * Same lookup as getFirmwareMgmtService, for the OS deployment service.
     */
    private static OSDeploymentMXBean getOSDeploymentService(MBeanServerConnection connection) throws Exception {
		ObjectName name = new ObjectNameFactory( 
			OSDeploymentMXBean.class ).getObjectName( OSDeploymentMXBean.class, null );
		return (OSDeploymentMXBean) MXBeanProxyFactory.newProxyInstance( connection, name, 
									 OSDeploymentMXBean.class, false );
	}
   
    // number of firmware images
    private static int
    firmware_image_count(MBeanServerConnection cacao) {
	// Any failure, including proxy creation or a null array whose length is read, is caught and
	// leaves -1.
	int count = -1;
	try {
	FirmwareMgmtMXBean firmwareMgmtService = getFirmwareMgmtService(cacao);
	ObjectName[] firmwareObjectNames = firmwareMgmtService.getAllFirmwarePackages();
	count = firmwareObjectNames.length;
	} catch (final Exception ex) {
	}
	return count;
    }

    // number of OS images
    private static int
    os_image_count(MBeanServerConnection cacao) {
	int count = -1;
	try {
	OSDeploymentMXBean os_deploy_service = getOSDeploymentService(cacao);
	// The cast sends null as a String[] argument; a failure or a null result leaves -1.
	ObjectName[] os = os_deploy_service.getDistributions((String[])null);
	count = os.length;
	} catch (final Exception ex) {
	}
	return count;
    }

    // get count of all gear objects 
    private static int
    get_gear_object_count(MBeanServerConnection cacao) {
	// Lists every gear object with no filters; -1 if the service lookup or the call fails.
	int count = -1;
	try {
	    ObjectName[] objects =
		OpsCenterManagedInventory.getGearService(cacao).
		getGearObjectNames(null, null);
	    count = objects.length;
	} catch (final Exception ex) {
	}
	return count;
    }

    // cpu speed
    private static long
    ec_cpu_speed(Server server) {
	// Takes the speed of the first CPU entry whose speed is positive, not the largest or the
	// average: speeds 0, 2400, 3000 give 2400. Returns -1 if no entry has a positive speed or a
	// call throws; the caller stores the value only when it is positive.
	long cpu_speed = -1;
	try {
	    CpuInfoSet info_set = server.getCpuInfos();
	    if (info_set != null) {
		CpuInfo[] cpu_info = info_set.getValues();
		if (cpu_info != null) {
		    for (int i = 0; i < cpu_info.length; i++) {
			if (cpu_info[i] != null) {
			    int speed = cpu_info[i].getSpeed();
			    if (speed > 0) {
				cpu_speed = speed;
				break;
			    }
			}
		    }
		}
	    }
	} catch (final Exception ex) {
	}
	return cpu_speed;
    }

    // number of cpu cores
    private static int
    ec_cpu_cores(Server server) {
	// Sums only positive core counts and skips null entries and null counts: counts 4, null, 0, 8
	// give 12.
	int total_cores = 0;
	try {
	    CpuInfoSet info_set = server.getCpuInfos();
	    if (info_set != null) {
		CpuInfo[] cpu_info = info_set.getValues();
		if (cpu_info != null) {
		    for (int i = 0; i < cpu_info.length; i++) {
			if (cpu_info [i] != null) {
			    Integer cores = cpu_info[i].getCoreCount();
			    if (cores != null) {
				int core_count = cores.intValue();
				if (core_count > 0) {
				    total_cores += core_count;
				}
			    }
			}
		    }
		}
	    }
	} catch (final Exception ex) {
	    // An exception anywhere discards the partial sum.
	    return -1;
	}
	// A server with no usable core data reports one core rather than zero.
	if (total_cores > 0) {
	    return total_cores;
	} else {
	    return 1;
	}
    }

    /**
     * Adds the total space of each file system as a BigInteger, so summing large long values
     * cannot overflow. It then divides by OpsCenterHarvesterUtil.ONE_GIG with integer division,
     * which truncates, so a sum of 3.9 units gives 3. A null or empty set gives 0, which the
     * caller treats as missing; an exception gives -1.
     */
    private static long
    os_disk_capacity(OperatingSystem os) {
	BigInteger total_disk = BigInteger.ZERO;
	try {
	    FileSystemUsageSet disk_sets = os.getFileSystemUsages();
	    if (disk_sets != null) {
		FileSystemUsage fs[] = disk_sets.getValues();
		if (fs != null) {
		    for (int i = 0; i < fs.length; i++) {
			if (fs[i] != null) {
			    total_disk = total_disk.add
				(BigInteger.valueOf(fs[i].getTotalSpace()));
			}
		    }
		}
	    }
	    total_disk = total_disk.divide(BigInteger.valueOf(OpsCenterHarvesterUtil.ONE_GIG));
	    return total_disk.longValue();
	} catch (final Exception ex) {
	}
	return -1;
    }

    /**
     * Rebuilds the name in the same domain with only the name key and type=Server, dropping any
     * other keys: d:name=x,type=Y,k=v becomes d:name=x,type=Server. If the name key is absent,
     * Hashtable rejects the null value with a NullPointerException, which is not caught here and
     * reaches the caller's catch.
     */
    private static ObjectName
    make_server_on(ObjectName passed_on) {
	final String newname = passed_on.getKeyProperty("name");
	final Hashtable<String, String> nametbl =
	    new Hashtable<String, String>() {{
		put("name", newname);
		put("type", "Server");
	    }};
	try {
	    return new ObjectName(passed_on.getDomain(), nametbl);
	} catch (MalformedObjectNameException e) {
	}
	return null;
    }

    /**
     * Fills info_map with the model, RAM, CPU speed and core count of server on, then follows its
     * gear association to the operating system for hostname, OS type and disk size. An exception
     * stops the filling but keeps the entries already put. RAM, speed and disk are stored only
     * when positive, while cores are stored as returned, including -1 or the fallback 1.
     */
    private static void get_ec_server_os(ObjectName on,
					  SvrMgmtServiceMXBean svrMgmt,
					  GearServiceMXBean gearService,
					  Map<String, String>info_map) {
	long long_attr;

	// These are stored in the info_map in "customer_summary" format
	//
	try {
	    ObjectName[] onArray = new ObjectName[] { on };
	    if ((onArray != null) && (onArray.length > 0) &&
		(onArray[0] != null)) {
		// An empty result makes the index below throw, which the catch absorbs.
		Server[] ec_server = svrMgmt.getServers(onArray, null);
		info_map.put(EC_MODEL, 
			     ec_server[0].getModel());
		long_attr = Metric_ECM_HW.memory_size(ec_server[0]);
		if (long_attr > 0) {
		    info_map.put(EC_RAM, Long.toString(long_attr));
		}
		long_attr = ec_cpu_speed(ec_server[0]);
		if (long_attr > 0) {
		    info_map.put(EC_CPU_SPEED, Long.toString(long_attr));
		}
		info_map.put(EC_CPU_CORES, Integer.toString(ec_cpu_cores(ec_server[0])));
		// The associated object is used only when its ObjectName is typed OperatingSystem.
		ObjectName ec_os_on = gearService.getAssociated(on);
		if ((ec_os_on != null) &&
		    OpsCenterManagedInventory.ObjectNameType(ec_os_on, "OperatingSystem")) {
		    OperatingSystem[] ec_os = 
			svrMgmt.getOperatingSystems(new ObjectName[] { ec_os_on }, null);
		    if ((ec_os != null) & (ec_os.length > 0) &&
			(ec_os[0] != null)) {
			OperatingSystem os = ec_os[0];
			info_map.put(EC_HOSTNAME, os.getHostname());
			info_map.put(EC_OS, os.getType());
			long_attr = os_disk_capacity(os);
			if (long_attr > 0) {
			    info_map.put(EC_DISKSPACE, Long.toString(long_attr));
			}
		    }
		}
	    }
	} catch (final Exception ex) {
	}
    }

    // Return OpsCenter Satellite information needed for Target configuration metric
    //
    private static Map<String, String> 
    getSatelliteInfo(MBeanServerConnection cacao,
		     Set<ObjectName> managedObjects) {
	// Returns null only when the service proxies cannot be made; otherwise it returns a map that
	// may be empty. Each controller is read in turn, and a failure on one skips its remaining
	// steps without stopping the loop.
	Map<String, String>info_map = new HashMap<String, String>();
	String string_attr = null;
	SvrMgmtServiceMXBean svrMgmt = null;
	GearServiceMXBean gearService = null;

	try {
	    svrMgmt = OpsCenterManagedInventory.getSvrMgmtService(cacao);
	    gearService = OpsCenterManagedInventory.getGearService(cacao);
	} catch (Exception e) {
	    return null;
	}
	// Need name, Version, and build date
	// These are stored in the info_map in "customer_summary" format
	//
	if ((managedObjects != null) && (managedObjects.size() > 0)) {
	    for (ObjectName managedObject : managedObjects) {
		try {
		    string_attr = 
			(String)cacao.getAttribute(managedObject, 
						   ControllerTypeAttributeName);
		    if ("XVM_SATELLITE".equalsIgnoreCase(string_attr)) {
			string_attr = 
			    (String)cacao.getAttribute(managedObject,
						       VersionAttributeName);
			info_map.put(EC_VERSION, string_attr);
			// Side effect read later by createOpsCenterTarget to decide on the version metric.
			opscenter_version = string_attr;
			string_attr =
			    (String)cacao.getAttribute(managedObject, 
						       BuildDateAttribute);
			info_map.put(EC_BUILD_DATE, string_attr);
			Server[] ec_server = 
			    svrMgmt.getServers(new ObjectName[] { managedObject }, null);
			// The controller's own name is passed to getServers to find the server it runs on, and
			// that server's name is normalized by make_server_on before the hardware and OS
			// lookup.
			if ((ec_server.length > 0) && (ec_server[0] != null)) {
			    ObjectName onServer = ec_server[0].getObjectName();
			    onServer = make_server_on(onServer);
			    if (onServer != null) {
				get_ec_server_os(onServer, svrMgmt, gearService, info_map);
			    }
			}
		    }
		} catch (final Exception ex) {
		}
	    }
	}
	return info_map;
    }

    // Return Ops Center Enterprise Controller name
    //
    private static String
    getSatelliteName(MBeanServerConnection cacao,
		     Set<ObjectName> managedObjects) {
	// Returns the UserFriendlyName of the first satellite controller in the set's iteration order.
	// It returns null when there is none or every read fails, and createOpsCenterTarget then skips
	// the whole target.
	String string_attr = null;
	if ((managedObjects != null) && (managedObjects.size() > 0)) {
	    for (ObjectName managedObject : managedObjects) {
		try {
		    string_attr = 
			(String)cacao.getAttribute(managedObject, 
						   ControllerTypeAttributeName);
		    if ("XVM_SATELLITE".equalsIgnoreCase(string_attr)) {
			string_attr = 
			    (String)cacao.getAttribute(managedObject, "UserFriendlyName");
			return string_attr;
		    }
		} catch (final Exception ex) {
		}
	    }
	}
	return null;
    }

    private static int
    proxyCount(MBeanServerConnection cacao,
	       Set<ObjectName> managedObjects) {
	// Counts XVM_PROXY controllers; one whose attribute read fails is not counted, and a null or
	// empty set gives 0.
	int count = 0;
	String string_attr = null;
	// Get count of Proxies controlling agents
	//
	if ((managedObjects != null) && (managedObjects.size() > 0)) {
	    for (ObjectName managedObject : managedObjects) {
		try {
		    string_attr = 
			(String)cacao.getAttribute(managedObject, 
						   ControllerTypeAttributeName);
		    if ("XVM_PROXY".equalsIgnoreCase(string_attr)) {
			count++;
		    }
		} catch (final Exception ex) {
		}
	    }
	}
	return count;
    }

    // Build Target for the Ops Center Enterprise Controller
    //
    private static Target
    OCTarget(String host_name) {
	// host_name serves as display name, entity key, host and parent host; the target is neither
	// monitored nor local. If the Target built with the utility's time zone reports a null time
	// zone, it is rebuilt with GMT. A SAXException is logged and gives null, which makes the
	// caller stop.
	Target ocTarget = null;
	try {
	    ocTarget  = new Target(host_name,                  // EM Display name
				   OCM_OC_TARGET_NAME,         // EM target name
				   false,              // monitor
				   host_name,          // entity key
				   false, 	       // is_local
				   host_name,          // host name
				   OPSCENTER_PRODUCT_HOME,    // version home
				   null,               // properties
				   false,              // is_parent_host
				   host_name,          // parent_host_name
				   OpsCenterHarvesterUtil.get_timezone(),
				   null);              // ADR_HOME
	    if (ocTarget.getTimeZone() == null) {
		ocTarget  = new Target(host_name,                  // EM Display name
				       OCM_OC_TARGET_NAME,         // EM target name
				       false,              // monitor
				       host_name,          // entity key
				       false, 	       // is_local
				       host_name,          // host name
				       OPSCENTER_PRODUCT_HOME,    // version home
				       null,               // properties
				       false,              // is_parent_host
				       host_name,          // parent_host_name
				       "GMT",              // time zone
				       null);              // ADR_HOME
	    }
	} catch (final SAXException e) {
	    slog.error("Unable to create new Target");
	}
	return ocTarget;
    }

    // Whether the managed resource is marked as "managed"
    //
    private static boolean
    isManaged(ManagedResource mr) {
	// True only for the states MANAGED or MANAGED_OR_PROVISIONED, compared without case; null, any
	// other state or an exception gives false.
	try {
	    String is_managed = mr.getManagedState();
	    if ((is_managed != null) && 
		("MANAGED".equalsIgnoreCase(is_managed) ||
		 "MANAGED_OR_PROVISIONED".equalsIgnoreCase(is_managed))) {
		return true;
	    }
	} catch (final Exception ex) {
	}
	return false;
    }

    // Fetch Userfriendly name for the Managed Resource
    //
    private static String
    user_friendly_name(ManagedResource mr) {
	// Null when the call throws; the result is used only in debug logging.
	String name = null;
	try {
	    name = mr.getUserFriendlyName();
	} catch (final Exception ex) {
	}
	return name;
    }

    // Get GearType of a Gear
    //
    private final static String Server_gear_filter[] =
	{ "GlobalZone", "MSeriesChassis" };
    /**
     * Null when the call throws, which countable_server treats as not countable.
     */
    private static String
    get_server_type(ManagedResource mr) {
	String type = null;
	try {
	    type = mr.getGearType();
	} catch (final Exception ex) {
	}	
	return type;
    }

    // We only count those Servers that are not
    // Global zones and M Series chassis
    //
    private static boolean
    countable_server(Server s) {
	// A server is excluded when its gear type is empty or equals, ignoring case, an entry of
	// Server_gear_filter: globalzone gives false, an empty type gives false, and any other
	// non-empty type gives true.
	String type = get_server_type(s);
	if (OpsCenterHarvesterUtil.is_empty(type)) {
	    return false;
	}
	for (int i = 0; i < Server_gear_filter.length; i++) {
	    if (type.equalsIgnoreCase(Server_gear_filter[i]))
		return false;
	}
	return true;
    }

    // Skip empty string values
    //
    private static void
    setValue(ValueRow values, int pos, String value) {
	// A null or empty value leaves the column unset instead of writing an empty string.
	if (!OpsCenterHarvesterUtil.is_empty(value)) {
	    values.setValue(pos, value);
	}
    }

    // Skip negative int values
    //
    private static void
    setIntValue(ValueRow values, int pos, int value) {
	// Negative values, the -1 failure marks of the count helpers, leave the column unset, while
	// zero is still written.
	if (value >= 0) {
	    values.setValue(pos, value);
	}
    }

    // Harvest target versions metric
    //
    private static CollectionResult
    make_target_version_metric(Target ocTarget, TargetMetadata target_meta_data, 
			       String version) {
	// Returns null when the metadata has no such metric; otherwise it returns one row with the
	// version in column 0, flagged incremental as the metadata says.
	CollectionResult colRes_Target_Versions = null;
	MetricResult targVersionMetric = null;
	Metric target_versions_metric_md = 
	    target_meta_data.getMetric(TARGET_VERSIONS_METRIC, ocTarget);
	if (target_versions_metric_md != null) {
	    targVersionMetric = new MetricResult();
	    if (targVersionMetric != null) {
		ValueRow values = targVersionMetric.addValueRow();
		if (values != null) {
		    values.setValue(0, version);
		    colRes_Target_Versions =
			new CollectionResult(TARGET_VERSIONS_METRIC,
					     target_versions_metric_md.isIncremental(),
					     false,   //problems
					     target_versions_metric_md.getTblDesc(),
					     targVersionMetric);
		}
	    }
	}
	return colRes_Target_Versions;
    }

    // Harvest channels metric
    //
    private static CollectionResult
    make_channel_metric(Target ocTarget, TargetMetadata target_meta_data, 
			MBeanServerConnection cacao) {
	// Get all channels
	//
	List<String>channel_list =
	    OpsCenterManagedSWInventory.getChannels(cacao);
	// A null or empty channel list gives null, so no channel metric is added.
	if ((channel_list == null) || (channel_list.size() < 1)) {
	    return null;
	}
	CollectionResult colRes_Target_Channels = null;
	MetricResult channelMetric = null;
	Metric target_channels_metric_md = 
	    target_meta_data.getMetric(TARGET_CHANNELS_METRIC, ocTarget);
	if (target_channels_metric_md != null) {
	    channelMetric = new MetricResult();
	    if (channelMetric != null) {
		// One row per channel in list order, each in column 0.
		for (String channel: channel_list) {
		    ValueRow values = channelMetric.addValueRow();
		    if (values != null) {
			values.setValue(0, channel);
		    }
		}
		colRes_Target_Channels =
		    new CollectionResult(TARGET_CHANNELS_METRIC,
					 target_channels_metric_md.isIncremental(),
					 false,   //problems
					 target_channels_metric_md.getTblDesc(),
					 channelMetric);
	    }
	}
	return colRes_Target_Channels;
    }

    // Harvest Target configuration metric
    //
    private static CollectionResult
    make_opscenter_config_metric(Target ocTarget, TargetMetadata target_meta_data, 
				 MBeanServerConnection cacao,
				 Map server_map, Set<ObjectName> managedControllerObjects) {
	// Gathers the satellite details, the proxy count, the managed server and OS counts, and the
	// user, firmware and OS image counts, then writes them into one row at fixed positions 0 to
	// 18. Moving a call changes which column its value lands in. Returns null when the metadata
	// lacks the metric.
	ValueRow config_row;
	String oc_name = null;
	int oc_proxy_count = 0;
	String oc_version = null;
	String oc_build_date = null;
	String oc_hostname = null;
	String oc_ram = null;
	String oc_os = null;
	String oc_model = null;
	String oc_disk = null;
	int oc_server_count = 0;
	int oc_os_count = 0;

	CollectionResult colRes_Config_Metric = null;

	// Get Ops Center parameters from CACAO
	//
	Map<String, String> sat_info = 
	    getSatelliteInfo(cacao, managedControllerObjects);
	
	// A separate pass over the same controller set that getSatelliteInfo read.
	oc_proxy_count = 
	    proxyCount(cacao, managedControllerObjects);

	// Count the managed servers and operating systems
	//
	java.util.Set< Map.Entry< Server, OperatingSystem > > server_os_set =
	    server_map.entrySet();
	for (Map.Entry< Server, OperatingSystem > entry : server_os_set) {
	    boolean server_is_managed = false;
	    boolean os_is_managed = false;
	    Server key = entry.getKey();
	    OperatingSystem value = entry.getValue();
	    // A server counts only when it passes countable_server and is managed. Its OS is counted
	    // on its own, so an entry with a managed GlobalZone server and a managed OS adds 0 servers
	    // and 1 OS.
	    if ((key != null) && countable_server(key)) {
		server_is_managed = isManaged(key);
		if (server_is_managed) {
		    oc_server_count++;
		}
		slog.debug("Server:  " + user_friendly_name(key) + 
			   "| Managed status = " + server_is_managed);
	    }
	    if (value != null) {
		os_is_managed = isManaged(value);
		if (os_is_managed) {
		    oc_os_count++;
		}
		slog.debug("OS:  " + user_friendly_name(key) + 
			   "| Managed status = " + os_is_managed);
	    }
	}
	// Get number of Ops Center users
	//
	int oc_users = OpsCenterEntitlement.getUserCount(cacao);
      
	// Get number of firmware images
	//
        int firmware_image_count = firmware_image_count(cacao);      
        
        // Get number of os images
        //
        int os_image_count = os_image_count(cacao);

	// sat_info is null when the service proxies failed, and then every value below stays null and
	// its column is left unset.
	if (sat_info != null) {
	    oc_version = sat_info.get(EC_VERSION);
	    oc_build_date = sat_info.get(EC_BUILD_DATE);
	    oc_hostname = sat_info.get(EC_HOSTNAME);
	    oc_os = sat_info.get(EC_OS);
	    oc_model = sat_info.get(EC_MODEL);
	    oc_ram = sat_info.get(EC_RAM);
	    oc_disk = sat_info.get(EC_DISKSPACE);
	}
	
	if (slog.isDebugEnabled()) {
	    slog.debug("OC Target:  Version = " + oc_version);
	    slog.debug("OC Target:  Build date = " + oc_build_date);
	    slog.debug("OC Target:  EC Hostname = " + oc_hostname);
	    slog.debug("OC Target:  Proxy count = " + oc_proxy_count);
	    slog.debug("OC Target:  Server count = " + oc_server_count);
	    slog.debug("OC Target:  OS count = " + oc_os_count);
	    slog.debug("OC Target:  EC name = " + oc_name);
	    slog.debug("OC Target:  EC OS = " + oc_os);
	    slog.debug("OC Target:  Model = " + oc_model);
	    slog.debug("OC Target:  RAM = " + oc_ram);
	    slog.debug("OC Target:  Disk = " + oc_disk);
	    slog.debug("Number of OC Users = " + oc_users);
	    slog.debug("Managed Server count = " + oc_server_count);
	    slog.debug("Managed OS count = " + oc_os_count);
	    slog.debug("Firmware image count = " + firmware_image_count);
     	    slog.debug("OS image count = " + os_image_count);
	}
	// Build the configuration metric
	//
	MetricResult configMetric = null;
	Metric config_metric_md = 
	    target_meta_data.getMetric(OCM_OC_TARGET_CONFIG_METRIC, ocTarget);
	if (config_metric_md != null) {
	    configMetric = new MetricResult();
	    if (configMetric != null) {
		config_row = configMetric.addValueRow();
		if (config_row != null) {
		    // Columns 0 and 2 are always written with constants; columns 7 and 8 take the core and
		    // speed strings straight from the map.
		    config_row.setValue(0, PRODUCT_NAME);
		    setValue(config_row, 1, oc_version);
		    config_row.setValue(2, "Oracle");
		    setValue(config_row, 3, oc_os);
		    setValue(config_row,4, oc_model);
		    setValue(config_row, 5, oc_ram);
		    setValue(config_row, 6, oc_disk);
		    setValue(config_row, 7, sat_info != null ? sat_info.get(EC_CPU_CORES) : null);
		    setValue(config_row, 8, sat_info != null ? sat_info.get(EC_CPU_SPEED) : null);
		    setIntValue(config_row, 9, oc_os_count);
		    setIntValue(config_row, 10, oc_server_count);
		    setIntValue(config_row, 11, os_image_count);
		    setIntValue(config_row, 12, firmware_image_count);
		    setIntValue(config_row, 13, oc_proxy_count);
		    setIntValue(config_row, 14, oc_users);
		    setValue(config_row, 15, oc_hostname);
		    setValue(config_row, 16, oc_build_date);
		    // Domain and gear object counts are queried only now, while the row is built.
		    setIntValue(config_row, 17, get_domain_object_count(cacao));
		    setIntValue(config_row, 18, get_gear_object_count(cacao));
		    colRes_Config_Metric =
			new CollectionResult(OCM_OC_TARGET_CONFIG_METRIC,
					     config_metric_md.isIncremental(),
					     false,   //problems
					     config_metric_md.getTblDesc(),
					     configMetric);
		}
	    }
	}
	return colRes_Config_Metric;
    }

    // Create Ops Center Target and post collection for upload
    //
    public static void
    createOpsCenterTarget(MBeanServerConnection cacao, 
			  CollectionMgr collMgr,
			  Map server_map) {
	// The steps run in this order: find controllers, require a named satellite, build the target
	// and metadata, build the config metric (which sets opscenter_version), then the version and
	// channel metrics. Nothing is persisted unless the config metric exists, and channels and
	// versions are added only together with it.
	CollectionResult colRes_Config_Metric = null;
	CollectionResult colRes_Target_Channels = null;
	CollectionResult colRes_Target_Versions = null;
	// Check if Opscenter Satellite is managed
	//
	Set<ObjectName> managedControllerObjects = 
	    getManagedControllerObjects(cacao);
	// not managed get out of here
	//
	if ((managedControllerObjects == null) ||
	    OpsCenterHarvesterUtil.is_empty(getSatelliteName(cacao, 
							     managedControllerObjects))) {
	    return;
	}

	Target ocTarget = OCTarget(OCM.ec_hostname());
	TargetMetadata target_meta_data =
	    TargetMetadataManager.getTargetMetadata(OCM_OC_TARGET_NAME);

	// A missing target or metadata ends the run with nothing posted.
	if ((ocTarget == null) || (target_meta_data == null)) {
	    return;
	}
	CollectionResultList ocTargetColl =
	    new CollectionResultList(ocTarget, "ops_center_config",
				     target_meta_data.getMetadataVersion());
	if (ocTargetColl != null) {
	    colRes_Config_Metric = 
		make_opscenter_config_metric(ocTarget, target_meta_data, cacao,
					     server_map, managedControllerObjects);
	    // Relies on the config metric call above having run getSatelliteInfo first.
	    if (!OpsCenterHarvesterUtil.is_empty(opscenter_version)) {
		colRes_Target_Versions =
		    make_target_version_metric(ocTarget, target_meta_data, opscenter_version);
	    }
	    
	     colRes_Target_Channels =
		 make_channel_metric(ocTarget, target_meta_data, cacao);

	    if (colRes_Config_Metric != null) {

		ocTargetColl.put(OCM_OC_TARGET_CONFIG_METRIC, colRes_Config_Metric);
		if (colRes_Target_Channels != null) {
		    ocTargetColl.put(TARGET_CHANNELS_METRIC, colRes_Target_Channels);
		}
		if (colRes_Target_Versions != null) {
		    ocTargetColl.put(TARGET_VERSIONS_METRIC, colRes_Target_Versions);
		}

		// A persistence failure is logged and not rethrown, so the caller carries on.
		try {
		    // persist collection
		    //
		    collMgr.diffAndPersistCollectionForGCUpload(ocTargetColl);
		} catch (final Exception ex) {
		    slog.error("Unable to persist Ops Center Target");
		}
	    }
	}
    }
}
