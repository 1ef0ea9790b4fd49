package oracle.sysman.ccr.gcharvester.ti.database;

import java.sql.Connection;
import java.util.Vector;

import oracle.sysman.ccr.collector.fetchlets.MetricResult;
import oracle.sysman.ccr.collector.fetchlets.ValueRow;
import oracle.sysman.ccr.collector.targets.metadata.Metric;
import oracle.sysman.ccr.gcharvester.HarvesterException;
import oracle.sysman.ccr.gcharvester.targettype.MetricResultCallback;
import oracle.sysman.ccr.gcharvester.util.GCVersion;

import org.apache.log4j.Category;

/**
 * Rewrites association rows of a metric result after collection; rows are changed in place, so the
 * returned result is the same object that was passed in.
 */
public class RacMetricCallback implements MetricResultCallback 
{

  // ----------------------------------------------------------------------
  // P U B L I C    M E T H O D S
  // ----------------------------------------------------------------------
  /** Default constructor. */
  public RacMetricCallback() {}
  
  /**
   * Defines a callback to be called right after a metric result has been computed.<br>
   * Allows to dynamically change the metric result in cases not supported by the harvester MD framework.
   * 
   * @param metric       - metric definition
   * @param result       - metric result, which will be saved in file by corresponding saver
   * @param targetName   - the OCM target name
   * @param targetType   - the OCM target type
   * @param snapshotType - the OCM snapshot type
   * @param gcTargetName - the GC target name
   * @param gcTargetType - the GC target type
   * @param gcSnapshotType - the GC snapshot type
   * @param conn         - internal connection to reporsitory DB
   * @return             - modified metric result
   * @throws HarvesterException - if an error occurs during association modification
   */  
  public MetricResult callback(Metric metric, MetricResult result, String targetName, String targetType, String snapshotType, 
                               String gcTargetName, String gcTargetType, String gcSnapshotType, Connection conn) throws HarvesterException
  {
    // Nothing to fix for Cloud Control older than 11.2
    if (GCVersion.pre11_2GC()) return result;
    
    // Only ECM_ASSOCIATIONS results are rewritten; every other metric passes through unchanged.
    if (metric.getMetricId().equals("ECM_ASSOCIATIONS"))
    {
      result = fixMericResultForDBSysAssoc(targetName, result, metric);
    } // end if
    
    return result;
  } // end method callback
  
  // ----------------------------------------------------------------------
  // P R I V A T E    M E T H O D S
  // ----------------------------------------------------------------------
  
  /**
   * Sets the dbsys name of "depends_on" associations to the target name with a "_grid" suffix.
   * @param targetName target name
   * @param result metric result
   * @param metric metric metadata
   * @return fixed metric result
   * @throws HarvesterException if an error occurs while treating metric result
   */
  private MetricResult fixMericResultForDBSysAssoc(String targetName, 
                                                   MetricResult result, Metric metric) throws HarvesterException
  {
    Vector rows = result.getValueRows();
    // No rows means there is nothing to rewrite, so the result is returned untouched.
    if (rows == null) return result;
    
    // Null rows are skipped. A row is rewritten only if column 0 is "depends_on" and column 2 is
    // "oracle_exadata_dbsys"; any other row keeps its values.
    for (int pos = 0; pos < rows.size(); pos++)
    {
      ValueRow row = (ValueRow) rows.get(pos);
      if (row != null && "depends_on".equals(row.getValue(0)) &&
          "oracle_exadata_dbsys".equals(row.getValue(2)))
      {
        // Column 3 becomes the target name plus "_grid". For example, target "rac1" gives
        // "rac1_grid", whatever value the row held before.
        row.setValue(3, targetName + "_grid");
      } // end if
    } // end for
    
    return result;
  } // end method fixMericResultForDBSysAssoc
  
  // ----------------------------------------------------------------------
  // P R I V A T E    F I E L D S
  // ----------------------------------------------------------------------
  
  /** Class for standard message logging. */
  private static final Category s_log = Category.getInstance(RacMetricCallback.class.getName());
  
} // end class RacMetricCallback
