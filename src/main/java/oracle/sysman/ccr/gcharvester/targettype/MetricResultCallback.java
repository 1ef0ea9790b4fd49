/*
 * Declares a hook that takes a metric, a prior result, the OCM-side and GC-side target names,
 * types and snapshot types, and a connection, and returns a MetricResult.
 */
package oracle.sysman.ccr.gcharvester.targettype;

import java.sql.Connection;

import oracle.sysman.ccr.collector.fetchlets.MetricResult;
import oracle.sysman.ccr.collector.targets.metadata.Metric;
import oracle.sysman.ccr.gcharvester.HarvesterException;

public interface MetricResultCallback
{
  public MetricResult callback( Metric pMetric, MetricResult pMetricResultCB, String pOcmTargetName, String pOcmTargetType, String pOcmSnapshotType, String pGcTargetName, String pGcTargetType, String pGcSnapshotType, Connection pConnection ) throws HarvesterException;

}
