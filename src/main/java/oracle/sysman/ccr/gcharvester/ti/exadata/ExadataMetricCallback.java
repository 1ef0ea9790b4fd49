/*
 * Post-processes harvested metric rows. callback returns the result untouched when pre11_2GC is
 * true or the metric id is not ECM_ASSOCIATIONS. Otherwise it rewrites the dbsys association rows
 * in place, looking names up through RacDatabaseUtil on the supplied connection.
 */
package oracle.sysman.ccr.gcharvester.ti.exadata;

import java.sql.Connection;
import java.util.Vector;

import oracle.sysman.ccr.collector.fetchlets.MetricResult;
import oracle.sysman.ccr.collector.fetchlets.ValueRow;
import oracle.sysman.ccr.collector.targets.metadata.Metric;
import oracle.sysman.ccr.gcharvester.HarvesterException;
import oracle.sysman.ccr.gcharvester.targettype.MetricResultCallback;
import oracle.sysman.ccr.gcharvester.ti.database.RacDatabaseUtil;
import oracle.sysman.ccr.gcharvester.util.GCVersion;

import org.apache.log4j.Category;

public class ExadataMetricCallback implements MetricResultCallback
{
  private final static Category s_log =
    Category.getInstance(ExadataMetricCallback.class.getName());


  /**
   * Every path returns the same MetricResult object it was given; any change is made to its rows
   * in place.
   */
  public MetricResult callback(
    Metric metric, 
    MetricResult metricResult,
    String targetName,
    String targetType,
    String snapshotType,
    String gcTargetName,
    String gcTargetType,
    String gcSnapshotType,
    Connection conn
    ) throws HarvesterException
  {
     if (GCVersion.pre11_2GC())
     {
       return metricResult;
     }
     else if (metric.getMetricId().equals("ECM_ASSOCIATIONS"))
     {
        return fixMericResultForDBSysAssoc ( conn, metricResult, metric);
     }

     return metricResult;
  }

 // Rewrites dbsys association rows to point at the RAC "<name>_grid" target
 private MetricResult fixMericResultForDBSysAssoc(
	  Connection            conn,
      MetricResult          metricResult, 
      Metric                metric) throws HarvesterException
 {
    Vector valueRows = metricResult.getValueRows();
    // A null row vector leaves nothing to rewrite, so the result is returned as it is.
    if (valueRows == null)
    {
      return metricResult;
    }
    for(int j=0; j < valueRows.size(); j++) {
       ValueRow v = (ValueRow)valueRows.get(j);
       // Null rows and the grid rows of the association query are skipped; index 3 of a matching
       // row holds the rac_database target name. If getRacTargetName returns null or an empty
       // string the name stays as it is; otherwise a RAC name db1 becomes db1_grid.
       if (null != v &&
          "member_of".equals(v.getValue(0)) &&
          "oracle_exadata_dbsys".equals(v.getValue(2)))
       {
          String target_name = v.getValue(3);
          String rac = RacDatabaseUtil.getRacTargetName(target_name, conn);
          if (null != rac && rac.length() > 0)
          {
            v.setValue(3,  rac+"_grid");
          }
       }
    }

    return metricResult;
 }



}
