/*
 * Sets up the collector and turns the Ops Center inventory into one host target per managed
 * system, each with a host_configuration collection. OCMinit gives the CollectionMgr that
 * harvestSystems needs, or null, which callers must check. harvestSystems reads the host target
 * metadata once. Then, for each system with a host name, it builds a Target, runs each fetcher
 * whose metric the metadata defines, and adds the update channel row when one is known. It then
 * hands the collection to diffAndPersistCollectionForGCUpload.
 */
package oracle.sysman.ccr.ocharvester;

import com.sun.hss.type.os.OperatingSystem;
import com.sun.hss.type.server.Server;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.sysman.ccr.collector.Collector;
import oracle.sysman.ccr.collector.collectionMgr.CollectionMgr;
import oracle.sysman.ccr.collector.collectionMgr.CollectionResult;
import oracle.sysman.ccr.collector.collectionMgr.CollectionResultList;
import oracle.sysman.ccr.collector.fetchlets.MetricResult;
import oracle.sysman.ccr.collector.fetchlets.ValueRow;
import oracle.sysman.ccr.collector.targets.Target;
import oracle.sysman.ccr.collector.targets.metadata.Metric;
import oracle.sysman.ccr.collector.targets.metadata.TargetMetadata;
import oracle.sysman.ccr.collector.targets.metadata.TargetMetadataManager;
import oracle.sysman.ccr.gcharvester.GCInit;
import oracle.sysman.ccr.gcharvester.HarvesterException;

import org.apache.log4j.Category;
import org.xml.sax.SAXException;

//
// OCM binds the OCM home and builds the "host" targets of the Ops Center
// managed systems
//
public class OCM {
    private static final Category slog = Category.getInstance(OCM.class.getName());

    final static String OCM_HOST_TARGET_TYPE = "host";
    final static String OCM_HOST_COLLECTION = "host_configuration";
    // the software inventory of a host: its update channel
    final static String OCM_HOST_SW_METRIC = "ECM_OS_PROPERTY";

    // Metrics of a host target and their fetchers
    //
    private final static Map<String, MetricFetcher> fetchers =
	new LinkedHashMap<String, MetricFetcher>() {{
	    put("ECM_OS", new Metric_ECM_OS());
	    put("ECM_HW", new Metric_ECM_HW());
	    put("ECM_HW_COMPONENT", new Metric_ECM_HW_COMPONENT());
	}};

    // Bind the OCM home named by ORACLE_HOME; null if it can't be
    //
    public static CollectionMgr OCMinit() {
	try {
	    GCInit.init();
	} catch (HarvesterException e) {
	    // The cause is appended only when there is one; null then tells the caller that the init
	    // failed.
	    slog.error(e.getMessage() + (e.getCause() != null ? ": " + e.getCause() : ""));
	    return null;
	}
	return CollectionMgr.getInstance();
    }

    // Host name of the Ops Center Enterprise Controller: this host
    //
    public static String ec_hostname() {
	try {
	    return InetAddress.getLocalHost().getCanonicalHostName();
	} catch (UnknownHostException e) {
	    slog.error("Unable to find the host name: " + e);
	    // Falls back to "localhost" rather than failing the harvest.
	    return "localhost";
	}
    }

    // The software metric of a host: one row (type, name, value) for its channel
    //
    private static CollectionResult
    make_software_metric(Metric metric, String channel) {
	MetricResult mres = new MetricResult();
	ValueRow values = mres.addValueRow();
	// Fixed positions 0 to 2: the metric's table must have its type, name and value columns in
	// that order.
	values.setValue(0, "Ops Center");
	values.setValue(1, "Update channel");
	values.setValue(2, channel);
	return new CollectionResult(OCM_HOST_SW_METRIC, metric.isIncremental(),
				    false, metric.getTblDesc(), mres);
    }

    // Create a host target for each managed system and post its collection for upload
    //
    public static void
    harvestSystems(CollectionMgr collMgr,
		   Map<String, OpsCenterManagedInventory> inventory,
		   SoftwareInventory swi) {
	TargetMetadata host_meta_data =
	    TargetMetadataManager.getTargetMetadata(OCM_HOST_TARGET_TYPE);
	// Without host metadata no system is harvested at all.
	if (host_meta_data == null) {
	    slog.error("No OCM metadata for target type " + OCM_HOST_TARGET_TYPE);
	    return;
	}
	String ocm_home = Collector.getOracleHome();

	for (Map.Entry<String, OpsCenterManagedInventory> system : inventory.entrySet()) {
	    Server srv = system.getValue().getServer();
	    OperatingSystem os = system.getValue().getOperatingSystem();
	    String host_name = OpsCenterHarvesterUtil.os_hostname(os);
	    // A system with an empty host name is skipped, since the host name is the target's
	    // identity.
	    if (OpsCenterHarvesterUtil.is_empty(host_name)) {
		slog.info("No host name for " + system.getKey() + "; not harvested");
		continue;
	    }
	    try {
		// The host name fills each of the target's name fields, and the time zone comes from
		// OpsCenterHarvesterUtil.
		Target host = new Target(host_name, OCM_HOST_TARGET_TYPE, false, host_name, false,
					 host_name, ocm_home, null, true, host_name,
					 OpsCenterHarvesterUtil.get_timezone(), null);
		CollectionResultList host_coll =
		    new CollectionResultList(host, OCM_HOST_COLLECTION,
					     host_meta_data.getMetadataVersion());
		for (Map.Entry<String, MetricFetcher> fetcher : fetchers.entrySet()) {
		    Metric metric = host_meta_data.getMetric(fetcher.getKey(), host);
		    // A metric that the metadata does not define is skipped, and so is a fetcher that
		    // returns null.
		    CollectionResult cres = (metric == null) ? null :
			fetcher.getValue().fetch(srv, os, ocm_home, metric, swi);
		    if (cres != null) {
			host_coll.put(fetcher.getKey(), cres);
		    }
		}
		Metric sw_metric = host_meta_data.getMetric(OCM_HOST_SW_METRIC, host);
		// The channel is looked up by the inventory key, not by the host name; a null swi or a
		// missing channel leaves the software metric out.
		String channel = (swi == null) ? null : swi.getChannel(system.getKey());
		if (sw_metric != null && channel != null) {
		    host_coll.put(OCM_HOST_SW_METRIC, make_software_metric(sw_metric, channel));
		}
		slog.info("Harvested " + host_name + " into " +
			  collMgr.diffAndPersistCollectionForGCUpload(host_coll));
	    } catch (final SAXException ex) {
		slog.error("Unable to create new Target");
	    } catch (final Exception ex) {
		slog.error("Unable to persist host " + host_name + ": " + ex);
	    }
	}
    }
}
