package oracle.sysman.ccr.ocharvester;

import com.sun.hss.type.server.Server;

import java.util.Vector;

import oracle.sysman.ccr.collector.fetchlets.MetricResult;

/**
 * Fetches one kind of field replaceable unit of a server from Ops Center
 * into rows of the ECM_HW_COMPONENT metric.
 */
public interface FRUFetcher {

	/**
	 * @param srv Opscenter Server object
	 * @param mres will be loaded with a row for each unit
	 * @param colmap column descriptors of the metric table
	 * @param componentType value for the component type column
	 * @returns number of units fetched
	 */
	int fetch(Server srv, MetricResult mres, Vector colmap, String componentType);
}
