/*
 * Turns each hard disk reported by a Server into one row of a metric result, filling only the
 * columns whose names map to a known hardware-component field. fetch walks the server's disk set
 * and skips null entries and disks without a name. For every remaining disk it adds a row, looks
 * up each column descriptor's upper-cased name in Metric_ECM_HW_COMPONENT.OCM_to_oc_map and hands
 * the id to populate_disk. Unmapped columns and missing source values stay unset, and errors are
 * logged rather than thrown.
 */
package oracle.sysman.ccr.ocharvester;

import com.sun.hss.domain.types.HardDiskInfo;
import com.sun.hss.domain.types.HardDiskInfoSet;
import com.sun.hss.type.server.Server;

import java.util.Vector;

import oracle.sysman.ccr.collector.fetchlets.MetricResult;
import oracle.sysman.ccr.collector.fetchlets.ValueRow;
import oracle.sysman.ccr.collector.targets.metadata.ColumnDescriptor;

import org.apache.log4j.Category;

public class FRU_DiskDrive implements FRUFetcher {

	private static final Category slog = Category
			.getInstance(FRU_DiskDrive.class.getName());
	private final static String OC_RETRIEVAL_ERROR = "Error retrieving Disk Drive FRU Data from Ops Center";

	/**
	 * populate a column value
	 */
	static void populate_disk(int oc_metric_id, ValueRow vr, int col_num,
			HardDiskInfo di_struct, String componentType) {

		// An exception while reading one field is caught here, so only that column stays unset and
		// fetch carries on with the next column.
		try {
			switch (oc_metric_id) {

            case Metric_ECM_HW_COMPONENT.OC_METRIC_COMPONENT_NAME: // name
                    String disk_name=di_struct.getName();
                    // The name gets only a null check, not is_empty, so a blank name is still
                    // written after trimming.
                    if (disk_name!=null)
                    	vr.setValue(col_num, disk_name.trim());
		    break;

            case Metric_ECM_HW_COMPONENT.OC_METRIC_COMPONENT_VENDOR_NAME: // manufacturer
				    String man = di_struct.getManufacturer();
				    if (!OpsCenterHarvesterUtil.is_empty(man))
				        vr.setValue(col_num, man.trim());
				break;

            case Metric_ECM_HW_COMPONENT.OC_METRIC_COMPONENT_TYPE: // component type
		    // The component type comes from the caller and is the same for every disk row.
		    vr.setValue(col_num, componentType);
		    break;

			case Metric_ECM_HW_COMPONENT.OC_METRIC_COMPONENT_SIZE: // size in bytes
				Long size = di_struct.getSizeInBytes();
				if (size != null) {
					long sz = size.longValue();
					// A size of zero or less leaves the column unset. For example, 0 writes
					// nothing, while 500107862016 is stored as that long.
					if (sz > 0)
					{
						vr.setValue(col_num, sz);
					}
				}
				break;

			case Metric_ECM_HW_COMPONENT.OC_METRIC_COMPONENT_PART_NUMBER: // part number
				String pn = di_struct.getPartNumber();
				if (!OpsCenterHarvesterUtil.is_empty(pn))
					vr.setValue(col_num, pn.trim());
				break;

			case Metric_ECM_HW_COMPONENT.OC_METRIC_COMPONENT_SERIAL_NUMBER: // serial number
				String sn = di_struct.getSerialNumber();
				if (!OpsCenterHarvesterUtil.is_empty(sn))
					vr.setValue(col_num, sn.trim());
				break;

			}
		} catch (Exception e) {
			slog.error(OC_RETRIEVAL_ERROR + e);
		}

	}

	/*
	 * fetch list of disk drive(s) data from opscenter
	 * 
	 * @param srv Opscenter Server object
	 * 
	 * @param mres pass-by-ref, will be loaded with results
	 * 
	 * @param colmap column descriptors of the metric table
	 * 
	 * @param componentType value for the component type column
	 * 
	 * @returns number of disks fetched
	 */
	public int fetch(Server srv, MetricResult mres, Vector colmap, String componentType) {
		int nrows = 0;
		try {

			HardDiskInfoSet disk_set = srv.getHardDiskSet();
			if (disk_set != null) {
				HardDiskInfo o[] = disk_set.getValues();
				if (o != null) {
					for (int idx = 0; idx < o.length; idx++) {
						if (o[idx] != null)
						{
							HardDiskInfo obj = o[idx];
							// Disks with a null name add no row and are not counted, so nrows
							// matches the rows this call added.
							if (obj.getName() != null)
							{
								nrows++;
								// The row is added and counted before its columns are filled, so a
								// failure part-way leaves a partly filled row in mres.
								ValueRow vr = mres.addValueRow();

								// map individual column
								for (int col_num = 0; col_num < colmap.size(); col_num++) {
									ColumnDescriptor cd = (ColumnDescriptor) colmap
											.elementAt(col_num);
									String ocm_name = cd.getColumnName();

									// The column name is upper-cased before the lookup, and any
									// column with no entry in the map is skipped.
									Integer oc_metric_id = Metric_ECM_HW_COMPONENT.OCM_to_oc_map
											.get(ocm_name.toUpperCase());
									if (oc_metric_id != null) {
										populate_disk(oc_metric_id.intValue(),
												vr, col_num, obj, componentType);
									}
								}
							}

						}
					}
				}
			}
		} catch (Exception e) {
			// An exception here stops the walk over the remaining disks, but the count of rows
			// already added is still returned.
			slog.error(OC_RETRIEVAL_ERROR + "" + e);
		}

		return nrows;
	}

}
