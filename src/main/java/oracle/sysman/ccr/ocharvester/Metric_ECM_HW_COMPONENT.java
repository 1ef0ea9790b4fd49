/*
 * Builds the hardware component metric of a server by running each FRU fetcher in turn against one
 * shared MetricResult, so the rows of every unit kind end up in a single table. Each fetcher is
 * paired by array index with the component type its rows carry, and the metric's column
 * descriptors tell the fetchers where to write. The operating system, OCM home and software
 * inventory arguments are not used.
 */
package oracle.sysman.ccr.ocharvester;

import com.sun.hss.type.os.OperatingSystem;
import com.sun.hss.type.server.Server;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import oracle.sysman.ccr.collector.collectionMgr.CollectionResult;
import oracle.sysman.ccr.collector.fetchlets.MetricResult;
import oracle.sysman.ccr.collector.targets.metadata.Metric;

import org.apache.log4j.Category;

public class Metric_ECM_HW_COMPONENT implements MetricFetcher {

	private static final Category slog = Category
			.getInstance(Metric_ECM_HW_COMPONENT.class.getName());
	private final static String METRIC_NAME = "ECM_HW_COMPONENT";

	/**
	 * Codes for the columns the FRU fetchers fill, looked up in OCM_to_oc_map by the metric's
	 * column name.
	 */
	final static int OC_METRIC_COMPONENT_NAME = 1;
	final static int OC_METRIC_COMPONENT_VENDOR_NAME = 2;
	final static int OC_METRIC_COMPONENT_TYPE = 3;
	final static int OC_METRIC_COMPONENT_SIZE = 4;
	final static int OC_METRIC_COMPONENT_PART_NUMBER = 5;
	final static int OC_METRIC_COMPONENT_SERIAL_NUMBER = 6;

	// columns that the FRU fetchers fill
	final static Map<String, Integer> OCM_to_oc_map =
		new HashMap<String, Integer>()
		{{
			put("NAME", OC_METRIC_COMPONENT_NAME);
			put("VENDOR_NAME", OC_METRIC_COMPONENT_VENDOR_NAME);
			put("COMPONENT_TYPE", OC_METRIC_COMPONENT_TYPE);
			put("SIZE_IN_BYTES", OC_METRIC_COMPONENT_SIZE);
			put("PART_NUMBER", OC_METRIC_COMPONENT_PART_NUMBER);
			put("SERIAL_NUMBER", OC_METRIC_COMPONENT_SERIAL_NUMBER);
		}};

	// the FRU fetchers, and the component type of their rows
	private final static FRUFetcher[] FRU_FETCHERS = { new FRU_DiskDrive(), new FRU_Memory() };
	/**
	 * FRU_TYPES must keep the length and order of FRU_FETCHERS: index 0 pairs FRU_DiskDrive with
	 * "Disk Drive" and index 1 pairs FRU_Memory with "Memory".
	 */
	private final static String[] FRU_TYPES = { "Disk Drive", "Memory" };

	public CollectionResult fetch(
			Server srv,
			OperatingSystem os,
			String oraHome,
			Metric metric,
			SoftwareInventory product) {

		Vector colmap = metric.getTblDesc().getColDescs();
		MetricResult mres = new MetricResult();
		int nrows = 0;

		// The fetchers' row counts add up, and a fetcher that finds no units adds zero; the total
		// is only logged.
		for (int i = 0; i < FRU_FETCHERS.length; i++) {
			nrows += FRU_FETCHERS[i].fetch(srv, mres, colmap, FRU_TYPES[i]);
		}
		slog.debug("Hardware components fetched: " + nrows);

		// A result is returned even when no rows were fetched, so this never answers null; the
		// incremental flag comes from the metric's metadata.
		return new CollectionResult(METRIC_NAME, metric.isIncremental(),
				false, metric.getTblDesc(), mres);
	}

}
