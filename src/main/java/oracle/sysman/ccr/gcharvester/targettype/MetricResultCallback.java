package oracle.sysman.ccr.gcharvester.targettype;

import java.sql.Connection;

import oracle.sysman.ccr.collector.fetchlets.MetricResult;
import oracle.sysman.ccr.collector.targets.metadata.Metric;
import oracle.sysman.ccr.gcharvester.HarvesterException;

public interface MetricResultCallback
{
  public MetricResult callback( Metric pMetric, MetricResult pMetricResultCB, String pTargetType, String pTargetName, String pMachineName, String pOracleHomeName, String pCollectionItemName, String pBanner, Connection pConnection ) throws HarvesterException;

}
