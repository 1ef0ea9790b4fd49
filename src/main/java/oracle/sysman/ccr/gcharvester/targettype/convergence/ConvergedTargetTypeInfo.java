/*
 * Builds harvesting metadata for one converged target type. getHarvesterSnapshotMDs walks the
 * type's collections and their metrics. It keeps only items applicable for GC whose snapshot
 * metadata ID, table and columns exist in the mgmt_ecm_* repository tables, and wraps each
 * surviving metric in a HarvesterEMMetricMD. Every lookup goes through queryStringValue, which
 * runs a parameterized query and returns one string or null. The other public methods supply
 * per-target values: an existing name beats the default, the home is N/A only when the type's
 * NoOracleHome property reads true, and unique id and host name are null.
 */
package oracle.sysman.ccr.gcharvester.targettype.convergence;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import oracle.sysman.ccr.collector.collectionMgr.Collection;
import oracle.sysman.ccr.collector.collectionMgr.CollectionList;
import oracle.sysman.ccr.collector.targets.metadata.ColumnDescriptor;
import oracle.sysman.ccr.collector.targets.metadata.Metric;
import oracle.sysman.ccr.collector.targets.metadata.TableDescriptor;
import oracle.sysman.ccr.collector.targets.metadata.TargetMetadata;
import oracle.sysman.ccr.gcharvester.HarvesterEMMetricMD;
import oracle.sysman.ccr.gcharvester.HarvesterException;
import oracle.sysman.ccr.gcharvester.HarvesterOCMMetricMD;
import oracle.sysman.ccr.gcharvester.HarvesterSnapshotMD;
import oracle.sysman.ccr.gcharvester.targettype.TargetMetadataUtil;
import oracle.sysman.ccr.gcharvester.ti.common.HarvesterTargetProperies;
import oracle.sysman.ccr.gcharvester.util.HarvesterUtil;
import oracle.sysman.util.jdbc.JDBCUtil;

import org.apache.log4j.Category;

public class ConvergedTargetTypeInfo
{

  /**
   * Placeholder home that getOracleHome returns for types whose NoOracleHome property is true.
   */
  private static final String DEFAULT_FAKE_OH = "N/A";
  private static final Category sLog = Category.getInstance( ConvergedTargetTypeInfo.class.getName() );
  private String mTargetType;
  /**
   * Cached NoOracleHome value, read on the first hasFakeOracleHome call; null means not read yet,
   * and a missing row is stored as "false".
   */
  private volatile String mNoOHProp = null;

  public ConvergedTargetTypeInfo( String pTargetType )
  {
    mTargetType = pTargetType;
  }  

  /**
   * Each of these queries runs through queryStringValue, with every parameter bound as a string.
   */
  private static final String NO_ORACLE_HOME_PROP = "select property_value from mgmt_type_properties where target_type = ? and property_name= 'NoOracleHome'";
  /**
   * The metadata ID is fetched as hex text so it can be passed back as a string parameter and
   * turned back with hextoraw in the next two queries.
   */
  private static final String ECM_METADATA_ID = "select rawtohex(metadata_id) from mgmt_ecm_snapshot_metadata where snapshot_type = ? and target_type = ?";
  private static final String ECM_METRIC_TABLE_NAME = "select name from mgmt_ecm_snapshot_md_tables where metadata_Id = hextoraw(?) and name = ?";
  private static final String ECM_METRIC_COLUMN_NAME = "select type from mgmt_ecm_md_all_tbl_columns where metadata_Id = hextoraw(?) and table_name = ? and name = ?";

  /**
   * Returns one HarvesterSnapshotMD for each applicable collection that has a metadata ID, even if
   * none of its metrics qualify, so a snapshot may carry no metric entries. If the collection list
   * cannot be built, the result is an empty list. A failed query throws HarvesterException and
   * discards the partial list.
   */
  public List getHarvesterSnapshotMDs( Connection pConnection ) throws HarvesterException
  {
    List harvsterSS = new ArrayList();
    CollectionList collList = getCollectionList();
    // Metadata is fetched once per call and used below to look up each metric by name.
    TargetMetadata md = TargetMetadataUtil.getTargetMetadata( mTargetType );

    if( collList != null )
    {
      for( int i = 0; i < collList.size(); i++ )
      {
        Collection coll = (Collection) collList.get( i );
        String collectionItem = coll.getCollectionName();

        if( !coll.isApplicableForGC() )
        {
          if( sLog.isDebugEnabled() )
            sLog.debug( "For target Type " + mTargetType + " Collection item " + collectionItem + " is being skipped as in it not applicable for GC" );
          continue;
        }

        String ecmMetadataID = getECMMetadataID( collectionItem, pConnection );
        if( ecmMetadataID == null )
        {
          if( sLog.isDebugEnabled() )
            sLog.debug( "For target Type " + mTargetType + " Collection item " + collectionItem + " is being skipped" );
          continue;
        }

        HarvesterSnapshotMD harvesterMD = new HarvesterSnapshotMD( mTargetType, collectionItem, mTargetType, collectionItem );
        Vector metrics = coll.getMetrics();

        // Metrics are checked in a fixed order: metadata present, applicable for GC, table
        // registered, at least one column registered. The first check that fails skips the metric.
        for( int j = 0; j < metrics.size(); j++ )
        {
          String metricName = (String) metrics.get( j );
          if( sLog.isDebugEnabled() )
            sLog.debug( "Processing Metric: target Type " + mTargetType + ", collection item " + collectionItem + " and metric " + metricName );

          Metric mObj = md.getMetric( metricName );
          if( mObj == null )
          {
            if( sLog.isDebugEnabled() )
              sLog.debug( "For target Type " + mTargetType + " and collection item " + collectionItem + " metric " + metricName + " is being skipped as metric obj is null" );
            continue;
          }
          
          if ( !mObj.isApplicableForGC() )
          {
            if( sLog.isDebugEnabled() )
              sLog.debug( "For target Type " + mTargetType + " Collection item " + collectionItem + " metric " + metricName + " is being skipped as it not applicable for GC" );
            continue;          
          }

          // The table must be registered under this collection's metadata ID, not merely exist for
          // the type.
          String tableName = getTableName( mObj, ecmMetadataID, pConnection );
          if( tableName == null )
          {
            if( sLog.isDebugEnabled() )
              sLog.debug( "For target Type " + mTargetType + " and collection item " + collectionItem + " metric " + metricName + " is being skipped as tableName is null" );
            continue;
          }

          // Unregistered columns come back as null entries, and the metric is kept as long as at
          // least one column matched.
          String[] columns = getColumns( mObj, ecmMetadataID, pConnection );
          if( ( columns == null ) || ( columns.length == 0 ) )
          {
            if( sLog.isDebugEnabled() )
              sLog.debug( "For target Type " + mTargetType + " and collection item " + collectionItem + " metric " + metricName + " is being skipped as no column could be found" );
            continue;
          }

          HarvesterEMMetricMD emMetricMD = getHarvesterEMMetricMD( metricName, tableName, columns );
          harvesterMD.addEMMetricMD( emMetricMD );

        }

        harvsterSS.add( harvesterMD );
      }
    }

    return harvsterSS;
  }

  /**
   * Returns existingTargetName unless it is null, then defaultTargetName; the connection is not
   * used.
   */
  public String getTargetName( String defaultTargetName, String existingTargetName, Connection pConnection ) throws HarvesterException
  {
    String targetName = existingTargetName;
    if( existingTargetName == null )
      targetName = defaultTargetName;

    return targetName;

  }

  public Map getTargetProperties( String pTargetName, String pOracleHome, String pHostName, String pUniqueId, Connection pConnection ) throws HarvesterException
  {
    return HarvesterTargetProperies.getTargetProperties( pTargetName, mTargetType, pOracleHome, pHostName, pUniqueId, pConnection );
  }

  /**
   * Gives null for every target; the arguments are not used.
   */
  public String getUniqueId( String pTargetName, Connection pConnection ) throws HarvesterException
  {
    return null;
  }

  public boolean hasFakeHost( Connection pConnection ) throws HarvesterException
  {
    return false;
  }

  public String getHostName( String pTargetName, String pHostName, Connection pConnection ) throws HarvesterException
  {
    return null;
  }

  /**
   * The property is queried only on the first call, since noOracleHomePropValue returns "false"
   * rather than null when no row exists. Only a value equal to "true", ignoring case, yields true.
   */
  public boolean hasFakeOracleHome( Connection pConnection ) throws HarvesterException
  {
    if( mNoOHProp == null )
    {
      mNoOHProp = noOracleHomePropValue( pConnection );
    }

    boolean fakeOH = false;
    if( mNoOHProp.equalsIgnoreCase( "true" ) ) fakeOH = true;

    return fakeOH;
  }

  /**
   * Returns "N/A" when the type has no home, else null; the target name and the passed home are
   * not used.
   */
  public String getOracleHome( String pTargetName, String pOracleHome, Connection pConnection ) throws HarvesterException
  {
    String oracleHome = null;
    if( hasFakeOracleHome( pConnection ) ) oracleHome = DEFAULT_FAKE_OH;
    return oracleHome;
  }

  public boolean isProxyForced()
  {
    return false;
  }

  /**
   * Logs and returns null when the CollectionList constructor throws, which makes
   * getHarvesterSnapshotMDs return an empty list instead of failing.
   */
  private CollectionList getCollectionList()
  {
    CollectionList list = null;
    try
    {
      list = new CollectionList( mTargetType );
    }
    catch( Exception e )
    {
      String msg = "Error in getting the Collection Items for target type " + mTargetType;
      HarvesterUtil.logErrorMessage( sLog, e, msg );
    }

    return list;
  }

  /**
   * Upper-cases the descriptor's table name and returns it only when a row for it exists under the
   * metadata ID. A missing descriptor, name or row gives null.
   */
  private String getTableName( Metric pMObj, String pECMMetadataID, Connection pConnection ) throws HarvesterException
  {
    String tableName = null;
    TableDescriptor tblDesc = pMObj.getTblDesc();
    if( tblDesc != null )
    {
      tableName = tblDesc.getTableName();
      if( tableName != null )
      {
        tableName = tableName.toUpperCase();
        if( !checkECMTable( tableName, pECMMetadataID, pConnection ) )
        {
          tableName = null;
        }
      }
    }

    return tableName;
  }

  /**
   * Builds a select list in the same order as the descriptor's columns. For each column it asks
   * the repository for a type code. A null or blank code puts null in that slot, "D" wraps the
   * name in TO_CHAR on alias t1 with a YYYY-MM-DD HH24:MI:SS format, and any other code keeps the
   * name. For example, columns A (type D), B (not registered) and C give {"(TO_CHAR(t1.A,
   * 'YYYY-MM-DD HH24:MI:SS'))", null, "C"}. Returns null when there is no descriptor, no columns,
   * or no column matched.
   */
  private String[] getColumns( Metric pMObj, String pECMMetadataID, Connection pConnection ) throws HarvesterException
  {
    String[] column = null;
    ArrayList columns = new ArrayList();
    TableDescriptor tblDesc = pMObj.getTblDesc();
    boolean found = false;
    
    if( tblDesc != null )
    {
      String tableName = tblDesc.getTableName();
      Vector colList = tblDesc.getColDescs();
      if( colList != null && colList.size() > 0 )
      {
        for( int k = 0; k < colList.size(); k++ )
        {
          ColumnDescriptor colDesc = (ColumnDescriptor) colList.get( k );
          String columnName = colDesc.getColumnName();
          // checkECMColumn upper-cases both names, so a lower-case descriptor still matches; the
          // select list keeps the descriptor's own spelling.
          String type = checkECMColumn( columnName, tableName, pECMMetadataID, pConnection );
          
          if ( type == null || type.trim().equals( "" ) )
          {
            if( sLog.isDebugEnabled() )
              sLog.debug( "Columns " + columnName + " for table " + tableName + " is not present in GC, so replacing column name with null" );
            columnName = null;
          }
          else
          {
            found = true;
            // date columns are selected as formatted text
            if ( type.equals( "D" ) )
            {
              String temp = "(TO_CHAR(t1." + columnName + ", '"+ "YYYY-MM-DD HH24:MI:SS" + "'))";
              if (sLog.isDebugEnabled())
                sLog.debug( "Column " + columnName + " is a date column. New column name is " + temp );
              columnName = temp;
            }
          }

          // Unmatched columns stay as null entries so each slot still lines up with its descriptor
          // column.
          columns.add( columnName );
        }
      }
    }
    
    // found rejects a list made only of nulls, so such a metric gets null and is skipped by the
    // caller.
    if( !columns.isEmpty() && found )
    {
      column = (String[]) columns.toArray( new String[columns.size()] );
    }

    return column;
  }

  /**
   * Wraps the metric in a single-element HarvesterOCMMetricMD array, whose second argument is
   * {null, table name}. It then builds an ECM_HISTORICAL HarvesterEMMetricMD keyed by the table
   * name, passing 0.0F as its float argument.
   */
  private HarvesterEMMetricMD getHarvesterEMMetricMD( String pMetricName, String pTableName, String[] pColumns )
  {
    HarvesterEMMetricMD emMetricMD = null;

    HarvesterOCMMetricMD[] metricMDs = new HarvesterOCMMetricMD[1];
    metricMDs[0] = new HarvesterOCMMetricMD( pMetricName, new String[] {null, pTableName}, pColumns );
    emMetricMD = new HarvesterEMMetricMD( pTableName, HarvesterEMMetricMD.Kinds.ECM_HISTORICAL, 0.0F, metricMDs );

    return emMetricMD;
  }

  /**
   * Turns a missing property row into "false", so mNoOHProp is set after one call.
   */
  private String noOracleHomePropValue( Connection pConnection ) throws HarvesterException
  {
    String val;

    val = queryStringValue( NO_ORACLE_HOME_PROP, pConnection, new String[] {mTargetType} );

    if( val == null ) val = "false";
    return val;
  }

  /**
   * Looks up the hex metadata ID with the collection item as snapshot type under this target type.
   * Null means no such snapshot is registered, and the collection is skipped.
   */
  private String getECMMetadataID( String pCollectionItem, Connection pConnection ) throws HarvesterException
  {
    String[] params = new String[2];
    params[0] = pCollectionItem;
    params[1] = mTargetType;

    return queryStringValue( ECM_METADATA_ID, pConnection, params );
  }

  /**
   * True only when the query finds a row for that upper-cased table name under the metadata ID.
   */
  private boolean checkECMTable( String pTableName, String pECMMetadataID, Connection pConnection ) throws HarvesterException
  {
    String[] params = new String[2];
    params[0] = pECMMetadataID;
    params[1] = pTableName.toUpperCase();
    
    String result =  queryStringValue( ECM_METRIC_TABLE_NAME, pConnection, params );
    
    if ( result == null )
      return false;
    return true;
    
  }
  
  /**
   * Returns the repository's type code for the column, matched on upper-cased table and column
   * names. Null means the column is not registered for that table.
   */
  private String checkECMColumn( String pMetricColumn, String pTableName, String pECMMetadataID, Connection pConnection ) throws HarvesterException
  {
    String[] params = new String[3];
    params[0] = pECMMetadataID;
    params[1] = pTableName.toUpperCase();
    params[2] = pMetricColumn.toUpperCase();
    
    return queryStringValue( ECM_METRIC_COLUMN_NAME, pConnection, params );
    
  }
  
  /**
   * Binds pArgs[0..n-1] to placeholders 1..n, so pArgs must have as many entries as the query has
   * placeholders. With several rows the last row's first column wins, and no rows gives null. A
   * SQLException is logged and rethrown as HarvesterException, with the query text in the message.
   */
  private String queryStringValue( String pQuery, Connection pConnection, String[] pArgs ) throws HarvesterException
  {
    String strVal = null;
    PreparedStatement ps = null;
    ResultSet rs = null;
    try
    {
      ps = pConnection.prepareStatement( pQuery );
      
      for( int i = 1; i <= pArgs.length; i++ )
        ps.setString( i, pArgs[i - 1] );
      
      rs = ps.executeQuery();
      while ( rs.next() )
      {
        strVal = rs.getString( 1 );
      }
    }
    catch( SQLException e )
    {
      String msg = "Error while getting string value for query: " + pQuery;
      HarvesterUtil.logErrorMessage( sLog, e, msg );
      throw new HarvesterException( msg, e );
    }
    finally
    {
      JDBCUtil.close( ps );
      JDBCUtil.close( rs );
    }
    
    return strVal;
    
  }

}
