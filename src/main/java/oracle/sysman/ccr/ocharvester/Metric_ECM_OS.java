/*
 * Builds a single-row ECM_OS result from an OperatingSystem, or returns null when no OS is given.
 * fetch splits the OS version into base and update parts with
 * OpsCenterHarvesterUtil.os_base_and_update. It then matches each table column's upper-cased name
 * against OCM_to_oc_map and calls populate with the id it finds. populate derives each value,
 * using platform_id and platform_version_id to turn OS type, CPU architecture and base version
 * into numeric codes. A failure in one column is logged and leaves only that column unset.
 */
package oracle.sysman.ccr.ocharvester;

import com.sun.hss.domain.types.SwapUsage;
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

public class Metric_ECM_OS implements MetricFetcher {

	private static final Category slog = Category
			.getInstance(Metric_ECM_OS.class.getName());
	private final static String METRIC_NAME = "ECM_OS";

	private final static int OC_METRIC_OS_NAME = 1;
	private final static int OC_METRIC_OS_VENDOR_NAME = 2;
	private final static int OC_METRIC_OS_BASE_VERSION = 3;
	private final static int OC_METRIC_OS_UPDATE_LEVEL = 4;
	private final static int OC_METRIC_OS_DISTRIBUTOR_VERSION = 5;
	private final static int OC_METRIC_OS_ADDRESS_LENGTH = 6;
	private final static int OC_METRIC_OS_MAX_SWAP_SPACE = 7;
	private final static int OC_METRIC_OS_TIMEZONE = 8;
	private final static int OC_METRIC_OS_PLATFORM_ID = 9;
    private final static int OC_METRIC_OS_PLATFORM_VERSION_ID = 10;

	private final static int PLATFORM_ID_SOLARIS_SPARC = 23;
	private final static int PLATFORM_ID_SOLARIS_X86 = 267;
    private final static int PLATFORM_ID_WINDOWS = 208;
    private final static int PLATFORM_ID_LINUX = 226;
    private final static int PLATFORM_ID_UNKNOWN = -999;

    private final static int PLATFORM_VERSION_ID_SOLARIS_10_SPARC = 6136;
    private final static int PLATFORM_VERSION_ID_SOLARIS_11_SPARC = 24003;
    private final static int PLATFORM_VERSION_ID_SOLARIS_11_X64 = 24004;

    /**
     * Keys are upper-case column names, compared with ColumnDescriptor names after toUpperCase.
     * The double-brace initializer fills an anonymous HashMap subclass once, when the class loads.
     */
    private final static Map<String, Integer> OCM_to_oc_map =
        new HashMap<String, Integer>()
        {{
            put("NAME", new Integer(OC_METRIC_OS_NAME));
            put("VENDOR_NAME", new Integer(OC_METRIC_OS_VENDOR_NAME));
            put("BASE_VERSION", new Integer(OC_METRIC_OS_BASE_VERSION));
            put("UPDATE_LEVEL", new Integer(OC_METRIC_OS_UPDATE_LEVEL));
            put("DISTRIBUTOR_VERSION", new Integer(OC_METRIC_OS_DISTRIBUTOR_VERSION));
            put("PLATFORM_ID", new Integer(OC_METRIC_OS_PLATFORM_ID));
            put("MAX_SWAP_SPACE_IN_MB", new Integer(OC_METRIC_OS_MAX_SWAP_SPACE));
            put("PLATFORM_VERSION_ID", new Integer(OC_METRIC_OS_PLATFORM_VERSION_ID));
        }};

    /**
     * map the baremetal machine info to a platform id default to UNKNOWN
     */
    private static int platform_id (String os_type, String cpu_arch)
    {
        // The SPARC test runs first and ignores os_type, so any type on an architecture starting
        // with "sparc" (for example "sparcv9") gets PLATFORM_ID_SOLARIS_SPARC.
        if (cpu_arch.toLowerCase().startsWith("sparc"))
            return PLATFORM_ID_SOLARIS_SPARC;
        else if ("solaris".equalsIgnoreCase(os_type) &&
                "x86".equalsIgnoreCase(cpu_arch))
            return PLATFORM_ID_SOLARIS_X86;
        else if ("windows".equalsIgnoreCase(os_type))
            return PLATFORM_ID_WINDOWS;
        else if("linux".equalsIgnoreCase(os_type))
            return PLATFORM_ID_LINUX;
        return PLATFORM_ID_UNKNOWN;
    }

    /**
     * map the os or os version to a platform_version_id, -1 if unknown
     */
    private static int platform_version_id (String os_type, String cpu_arch, String base_version)
    {
        // Solaris on SPARC maps only base versions "10" and "11". Any other base falls through to
        // the x86 test and ends at -1.
        if(cpu_arch.toLowerCase().startsWith("sparc") && "solaris".equalsIgnoreCase(os_type))
        {
            if("10".equals(base_version))
                return PLATFORM_VERSION_ID_SOLARIS_10_SPARC;
            else if ("11".equals(base_version))
                return PLATFORM_VERSION_ID_SOLARIS_11_SPARC;
        }
        // The lower-cased architecture must equal "x86" exactly, and only base "11" maps here, so
        // Solaris "10" on x86 returns -1.
        if(cpu_arch.toLowerCase().equals("x86") && "solaris".equalsIgnoreCase(os_type) &&
                "11".equals(base_version))
            return PLATFORM_VERSION_ID_SOLARIS_11_X64;
        // -1 means no mapping, and populate writes nothing for a negative result.
        return -1;
    }

	@SuppressWarnings("deprecation")
	private static void populate(
			int oc_metric_id,
			ValueRow vr,
			int col_num,
			OperatingSystem os,
			String[] os_version_components)
	{
		try {
			switch (oc_metric_id) {
			// The type is written unchanged, even when it is null.
			case OC_METRIC_OS_NAME:
                vr.setValue(col_num, os.getType());
				break;

			case OC_METRIC_OS_VENDOR_NAME:
				// Solaris gets a fixed vendor string. Other systems get one only if the
				// description contains one of two case-sensitive substrings, otherwise the column
				// stays unset.
				if ("solaris".equalsIgnoreCase(os.getType()))
				{
					vr.setValue(col_num, "Oracle Corporation");
				}
				else
				{
					// if defined, extract os_vendor
					String desc = os.getDescription();
					if (desc != null) {
						if (desc.indexOf("Red Hat") != -1) {
							vr.setValue(col_num, "Red Hat, Inc.");
						} else if (desc.indexOf("SUSE") != -1) {
							vr.setValue(col_num, "Attachmate");
						}
					}
				}
				break;

			case OC_METRIC_OS_BASE_VERSION:
			    // Index 0 holds the base version and index 1 the update level. With no base, the
			    // whole description is written instead.
			    if (os_version_components[0]!=null)
			        vr.setValue(col_num, os_version_components[0]);
				else
			        vr.setValue(col_num, os.getDescription());
				break;

			case OC_METRIC_OS_UPDATE_LEVEL:
			    if (os_version_components[1]!=null)
			        vr.setValue(col_num, os_version_components[1]);
				break;

            case OC_METRIC_OS_DISTRIBUTOR_VERSION:
                    // This column always gets the constant "N/A", whatever the OS.
                    vr.setValue(col_num, "N/A");
                break;

			case OC_METRIC_OS_ADDRESS_LENGTH:
				break;

			case OC_METRIC_OS_MAX_SWAP_SPACE:
				SwapUsage su = os.getSwapUsage();
				if(su != null){
					// The cast drops any fraction, so swap smaller than ONE_MEG bytes gives 0 and
					// leaves the column unset. Values are stored as strings.
					double swap_size_in_bytes = su.getTotalSpace();
					// from b to mb
					long swap_size_in_mb = (long)(swap_size_in_bytes/OpsCenterHarvesterUtil.ONE_MEG);
					if(swap_size_in_mb > 0){
						vr.setValue(col_num, Long.toString(swap_size_in_mb));
		            }
				}
				break;

			case OC_METRIC_OS_TIMEZONE:
				break;

			case OC_METRIC_OS_PLATFORM_ID:
			    String os_type = os.getType();
			    String cpu_arch = os.getCpuArchitecture();
			    // Both values must be present, since platform_id calls toLowerCase on cpu_arch.
			    if ((os_type!=null) && (cpu_arch!=null))
			    {
			        int plat_id = platform_id(os_type, cpu_arch);
			        vr.setValue(col_num, Integer.toString(plat_id));
			    }
				break;

            case OC_METRIC_OS_PLATFORM_VERSION_ID:
                // These reuse the variables declared in the PLATFORM_ID case, because all switch
                // cases share one scope.
                os_type = os.getType();
                cpu_arch = os.getCpuArchitecture();
                String os_base = os_version_components[0];
                if ((os_type!=null) && (cpu_arch!=null) && (os_base!=null))
                {
                    int pver_id = platform_version_id(os_type, cpu_arch, os_base);
                    // Only non-negative ids are written, so unmapped combinations leave the column
                    // empty.
                    if (pver_id>=0)
                        vr.setValue(col_num, Integer.toString(pver_id));
                }
                break;

			}
		} catch (Exception e) {
			// The error is logged and not rethrown, so fetch goes on filling the other columns.
			slog.error("Error fetching OS info from Ops Center:  " + e);
		}
	}

	@SuppressWarnings("deprecation")
	public CollectionResult fetch(
			Server srv,
			OperatingSystem os,
			String oraHome,
			Metric metric,
			SoftwareInventory product) {

		CollectionResult cres = null;

		// A null OS gives a null result, with no empty row.
		if (os == null)
		    return cres;

		Vector colmap = metric.getTblDesc().getColDescs();

		MetricResult mres = new MetricResult();
		// Exactly one row is created, and every mapped column writes into it.
		ValueRow vr = mres.addValueRow();

        // from os.version to [base,updatelevel]
        String[] os_version_components = OpsCenterHarvesterUtil.os_base_and_update(os);

		// map individual column
		for (int col_num = 0; col_num < colmap.size(); col_num++) {
			ColumnDescriptor cd = (ColumnDescriptor) colmap.elementAt(col_num);
			String ocm_name = cd.getColumnName();

			Integer oc_metric_id = OCM_to_oc_map.get(ocm_name.toUpperCase());
			if (oc_metric_id != null) {
				populate(oc_metric_id.intValue(), vr, col_num, os, os_version_components);
			}
		}

		// The result carries the metric's incremental flag and the same table descriptor the
		// columns came from.
		cres = new CollectionResult(METRIC_NAME, metric.isIncremental(),
				false, metric.getTblDesc(), mres);

		return cres;
	}

}
