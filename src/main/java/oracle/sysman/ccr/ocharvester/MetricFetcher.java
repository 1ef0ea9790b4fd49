package oracle.sysman.ccr.ocharvester;

import com.sun.hss.type.os.OperatingSystem;
import com.sun.hss.type.server.Server;

import oracle.sysman.ccr.collector.collectionMgr.CollectionResult;
import oracle.sysman.ccr.collector.targets.metadata.Metric;

/**
 * Fetches one metric of a managed system's host target from Ops Center.
 */
public interface MetricFetcher {

	/**
	 * @param srv Opscenter Server object
	 * @param os the operating system on the server, may be null
	 * @param oraHome the OCM home
	 * @param metric the metric's metadata: its columns are filled by name
	 * @param product the managed systems' software inventory, null without one
	 * @returns the metric's result, null if there is none
	 */
	CollectionResult fetch(Server srv, OperatingSystem os, String oraHome,
			Metric metric, SoftwareInventory product);
}
