package oracle.sysman.ccr.ocharvester;

import com.sun.hss.domain.types.MemoryInfo;
import com.sun.hss.domain.types.MemoryInfoSet;
import com.sun.hss.type.server.Server;

import java.util.Vector;

import oracle.sysman.ccr.collector.fetchlets.MetricResult;
import oracle.sysman.ccr.collector.fetchlets.ValueRow;
import oracle.sysman.ccr.collector.targets.metadata.ColumnDescriptor;

import org.apache.log4j.Category;

/**
 * Same column mapping as the disk fetcher, applied to the memory modules of a Server, one row per
 * module that has a name.
 */
public class FRU_Memory implements FRUFetcher {

	private static final Category slog = Category
			.getInstance(FRU_Memory.class.getName());
	private final static String OC_RETRIEVAL_ERROR = "Error retrieving Memory component data from Ops Center";


	/**
	 * populate a column value
	 * @param oc_metric_id id from Metric_ECM_HW_COMPONENT
	 * @param vr value row to be populated
	 * @param col_num column index in the value row
	 * @param mi_struct memory info structure from ops center
	 * @param componentType value for the component type column
	 */
	static void populate_memory(int oc_metric_id, ValueRow vr, int col_num,
			MemoryInfo mi_struct, String componentType) {

		try {
			switch (oc_metric_id) {

            case Metric_ECM_HW_COMPONENT.OC_METRIC_COMPONENT_NAME: // name
                    String mem_name = mi_struct.getName();
                    // Only null is skipped, so a blank name is still written, trimmed.
                    if (mem_name!=null)
                    	vr.setValue(col_num, mem_name.trim());
		    break;


            case Metric_ECM_HW_COMPONENT.OC_METRIC_COMPONENT_VENDOR_NAME: // manufacturer
				    String man = mi_struct.getManufacturer();
				    if (!OpsCenterHarvesterUtil.is_empty(man))
				        vr.setValue(col_num, man.trim());
				break;

            case Metric_ECM_HW_COMPONENT.OC_METRIC_COMPONENT_TYPE: // component type
		    vr.setValue(col_num, componentType);
		    break;

			case Metric_ECM_HW_COMPONENT.OC_METRIC_COMPONENT_SIZE: // size
				Long l = mi_struct.getSize();
				if (l != null) {
					// Integer division by 8 drops the remainder: 8192 is stored as 1024 and 12 as
					// 1. Unlike disk size, zero and negative results are still written.
					vr.setValue(col_num, l.longValue() / 8);
				}
				break;

			case Metric_ECM_HW_COMPONENT.OC_METRIC_COMPONENT_PART_NUMBER: // part number
				String pn = mi_struct.getPartNumber();
				if (!OpsCenterHarvesterUtil.is_empty(pn))
					vr.setValue(col_num, pn.trim());
				break;

			case Metric_ECM_HW_COMPONENT.OC_METRIC_COMPONENT_SERIAL_NUMBER: // serial number
				String sn = mi_struct.getSerialNumber();
				if (!OpsCenterHarvesterUtil.is_empty(sn))
					vr.setValue(col_num, sn.trim());
				break;

			}
		} catch (Exception e) {
			// Catching per column lets the remaining columns of the row still be filled.
			slog.error(OC_RETRIEVAL_ERROR + "" + e);
		}

	}

	/*
	 * fetch list of Memory FRU(s) data from opscenter
	 * 
	 * @param srv Opscenter Server object
	 * 
	 * @param mres pass-by-ref, will be loaded with results
	 * 
	 * @param colmap column descriptors of the metric table
	 * 
	 * @param componentType value for the component type column
	 * @returns number of memory components fetched
	 */
	public int fetch(Server srv, MetricResult mres, Vector colmap, String componentType) {
		int nrows = 0;
		try {

			MemoryInfoSet mem_set = srv.getMemoryInfos();
			if (mem_set != null) {
				MemoryInfo o[] = mem_set.getValues();
				if (o != null) {
					for (int idx = 0; idx < o.length; idx++) {
						if (o[idx] != null)
						{
							MemoryInfo obj = o[idx];
							// Modules without a name produce no row and are not counted.
							if (obj.getName() != null)
							{
								nrows++;
								// The row exists from here on, even if every column below fails.
								ValueRow vr = mres.addValueRow();

								// map individual column
								for (int col_num = 0; col_num < colmap.size(); col_num++) {
									ColumnDescriptor cd = (ColumnDescriptor) colmap
											.elementAt(col_num);
									String ocm_name = cd.getColumnName();

									// Lookup is by upper-cased column name; unmapped columns stay
									// unset.
									Integer oc_metric_id = Metric_ECM_HW_COMPONENT.OCM_to_oc_map
											.get(ocm_name.toUpperCase());
									if (oc_metric_id != null) {
										populate_memory(oc_metric_id.intValue(),
												vr, col_num, obj, componentType);
									}
								}
							}

						}
					}
				}
			}

		} catch (Exception e) {
			// Rows added before a failure stay in mres, and the returned count includes them.
			slog.error(OC_RETRIEVAL_ERROR + "" + e);
		}

		return nrows;
	}

}
