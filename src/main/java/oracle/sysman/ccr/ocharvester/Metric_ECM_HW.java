/*
 * Fills the single row of the ECM_HW metric for one managed system from its Ops Center server and
 * operating system. fetch walks the metric's column descriptors in order, looks each column name
 * up, upper-cased, in a fixed name-to-id table, and calls populate with that column's index; a
 * column not in the table stays unset. populate picks a case by id, derives the value from the
 * server's memory, disk and CPU sets or from the OS's host name and architecture, and sets it only
 * when it is known, non-empty or positive. Any exception inside populate is logged and leaves just
 * that column unset.
 */
package oracle.sysman.ccr.ocharvester;

import com.sun.hss.domain.types.CpuInfo;
import com.sun.hss.domain.types.CpuInfoSet;
import com.sun.hss.domain.types.HardDiskInfo;
import com.sun.hss.domain.types.HardDiskInfoSet;
import com.sun.hss.domain.types.MemoryInfo;
import com.sun.hss.domain.types.MemoryInfoSet;
import com.sun.hss.type.os.OperatingSystem;
import com.sun.hss.type.server.Server;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import oracle.sysman.ccr.collector.collectionMgr.CollectionResult;
import oracle.sysman.ccr.collector.fetchlets.MetricResult;
import oracle.sysman.ccr.collector.fetchlets.ValueRow;
import oracle.sysman.ccr.collector.targets.metadata.ColumnDescriptor;
import oracle.sysman.ccr.collector.targets.metadata.Metric;

import org.apache.log4j.Category;

public class Metric_ECM_HW implements MetricFetcher {

	private static final Category slog = Category
			.getInstance(Metric_ECM_HW.class.getName());
	private final static String METRIC_NAME = "ECM_HW";

	private final static int OC_METRIC_HW_HOSTNAME = 1;
	private final static int OC_METRIC_HW_DOMAIN = 2;
	private final static int OC_METRIC_HW_SYSTEM_CONFIG = 3;
	private final static int OC_METRIC_HW_MACHINE_ARCHITECTURE = 4;
	private final static int OC_METRIC_HW_CLOCK_FREQ = 5;
	private final static int OC_METRIC_HW_MEMORY_SIZE = 6;
	private final static int OC_METRIC_HW_LOCAL_DISK_SPACE = 7;
	private final static int OC_METRIC_HW_CPU_COUNT = 8;
	private final static int OC_METRIC_HW_PHYSICAL_CPU_COUNT = 9;

	/**
	 * Keys are upper case and fetch upper-cases each column name before the lookup, so matching
	 * ignores case.
	 */
	private final static Map<String, Integer> OCM_to_oc_map =
		new HashMap<String, Integer>()
		{{
			put("HOSTNAME", OC_METRIC_HW_HOSTNAME);
			put("DOMAIN", OC_METRIC_HW_DOMAIN);
			put("SYSTEM_CONFIG", OC_METRIC_HW_SYSTEM_CONFIG);
			put("MACHINE_ARCHITECTURE", OC_METRIC_HW_MACHINE_ARCHITECTURE);
			put("CLOCK_FREQ_IN_MHZ", OC_METRIC_HW_CLOCK_FREQ);
			put("MEMORY_SIZE_IN_MB", OC_METRIC_HW_MEMORY_SIZE);
			put("LOCAL_DISK_SPACE_IN_GB", OC_METRIC_HW_LOCAL_DISK_SPACE);
			put("CPU_COUNT", OC_METRIC_HW_CPU_COUNT);
			put("PHYSICAL_CPU_COUNT", OC_METRIC_HW_PHYSICAL_CPU_COUNT);
		}};

	/**
	 * memory of the server in MB, the sum of its memory modules
	 * (their size is in bits); -1 if unknown
	 */
	public static long memory_size(Server srv) {
		// An exception while reading the set gives -1 for the whole server rather than a partial
		// sum; null modules and null sizes are skipped.
		long size_in_bits = 0;
		try {
			MemoryInfoSet mem_set = srv.getMemoryInfos();
			if (mem_set != null && mem_set.getValues() != null) {
				for (MemoryInfo mi : mem_set.getValues()) {
					if (mi != null && mi.getSize() != null)
						size_in_bits += mi.getSize().longValue();
				}
			}
		} catch (Exception e) {
			return -1;
		}
		// Integer division drops remainders: with a ONE_MEG of 1048576, 17179869184 bits is
		// 2147483648 bytes, which is 2048 MB. A null or empty set gives 0, which populate treats
		// as unknown.
		return size_in_bits / 8 / OpsCenterHarvesterUtil.ONE_MEG;
	}

	/**
	 * disk space of the server in GB, the sum of its disk drives
	 */
	private static long disk_size(Server srv) {
		long size = 0;
		// There is no try here, so an exception goes up to populate's catch and leaves the column
		// unset.
		HardDiskInfoSet disk_set = srv.getHardDiskSet();
		if (disk_set != null && disk_set.getValues() != null) {
			for (HardDiskInfo di : disk_set.getValues()) {
				if (di != null && di.getSizeInBytes() != null)
					size += di.getSizeInBytes().longValue();
			}
		}
		// Truncates, so drives that total less than one ONE_GIG give 0 and populate sets nothing.
		return size / OpsCenterHarvesterUtil.ONE_GIG;
	}

	/**
	 * Never returns null, so callers can loop over the result or take its length without a check;
	 * entries may still be null.
	 */
	private static CpuInfo[] cpus(Server srv) {
		CpuInfoSet cpu_set = srv.getCpuInfos();
		if (cpu_set == null || cpu_set.getValues() == null)
			return new CpuInfo[0];
		return cpu_set.getValues();
	}

	private static void populate(
			int oc_metric_id,
			ValueRow vr,
			int col_num,
			Server srv,
			OperatingSystem os)
	{
		try {
			switch (oc_metric_id) {
			case OC_METRIC_HW_HOSTNAME:
			case OC_METRIC_HW_DOMAIN:
				// host name and domain from the OS's fully qualified host name
				String fqdn = OpsCenterHarvesterUtil.os_hostname(os);
				if (!OpsCenterHarvesterUtil.is_empty(fqdn)) {
					// For a name such as "a.b.c", the host name is "a" and the domain is "b.c"; a
					// name with no dot is the whole host name and sets no domain.
					int dot = fqdn.indexOf('.');
					if (oc_metric_id == OC_METRIC_HW_HOSTNAME)
						vr.setValue(col_num, dot < 0 ? fqdn : fqdn.substring(0, dot));
					else if (dot >= 0)
						vr.setValue(col_num, fqdn.substring(dot + 1));
				}
				break;

			case OC_METRIC_HW_SYSTEM_CONFIG:
				String model = srv.getModel();
				if (!OpsCenterHarvesterUtil.is_empty(model))
					vr.setValue(col_num, model.trim());
				break;

			case OC_METRIC_HW_MACHINE_ARCHITECTURE:
				if (os != null && os.getCpuArchitecture() != null)
					vr.setValue(col_num, os.getCpuArchitecture());
				break;

			case OC_METRIC_HW_CLOCK_FREQ:
				// Only the first CPU with a positive speed is used; the inner break leaves only
				// this loop, and the case ends at the break after it.
				for (CpuInfo ci : cpus(srv)) {
					if (ci != null && ci.getSpeed() > 0) {
						vr.setValue(col_num, ci.getSpeed());
						break;
					}
				}
				break;

			case OC_METRIC_HW_MEMORY_SIZE:
				long mem = memory_size(srv);
				if (mem > 0)
					vr.setValue(col_num, mem);
				break;

			case OC_METRIC_HW_LOCAL_DISK_SPACE:
				long disk = disk_size(srv);
				if (disk > 0)
					vr.setValue(col_num, disk);
				break;

			case OC_METRIC_HW_CPU_COUNT:
				// cores of all processors
				int cores = 0;
				// Sums core counts over all CPUs, skipping null counts: for example, two CPUs of 4
				// cores each give 8.
				for (CpuInfo ci : cpus(srv)) {
					if (ci != null && ci.getCoreCount() != null)
						cores += ci.getCoreCount().intValue();
				}
				if (cores > 0)
					vr.setValue(col_num, cores);
				break;

			case OC_METRIC_HW_PHYSICAL_CPU_COUNT:
				CpuInfo[] sockets = cpus(srv);
				// Counts every entry of the CPU set as one physical CPU; an empty set leaves the
				// column unset.
				if (sockets.length > 0)
					vr.setValue(col_num, sockets.length);
				break;
			}
		} catch (Exception e) {
			// The column stays unset and fetch goes on with the next column.
			slog.error("Error fetching hardware info from Ops Center:  " + e);
		}
	}

	public CollectionResult fetch(
			Server srv,
			OperatingSystem os,
			String oraHome,
			Metric metric,
			SoftwareInventory product) {

		// The index of a descriptor in this list is also the position of its value in the row.
		Vector colmap = metric.getTblDesc().getColDescs();

		MetricResult mres = new MetricResult();
		// The metric always gets exactly one row, whatever the columns are.
		ValueRow vr = mres.addValueRow();

		// map individual column
		for (int col_num = 0; col_num < colmap.size(); col_num++) {
			ColumnDescriptor cd = (ColumnDescriptor) colmap.elementAt(col_num);
			String ocm_name = cd.getColumnName();

			Integer oc_metric_id = OCM_to_oc_map.get(ocm_name.toUpperCase());
			if (oc_metric_id != null) {
				populate(oc_metric_id.intValue(), vr, col_num, srv, os);
			}
		}

		return new CollectionResult(METRIC_NAME, metric.isIncremental(),
				false, metric.getTblDesc(), mres);
	}

}
