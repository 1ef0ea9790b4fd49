/*
 * Rewrites the scn_info metric of the oracle_db_adrinfo metric set so that its rows come from a
 * query run on the monitored database instead of from the collected result. callback clears the
 * original rows. While a time budget held in static fields allows it, callback gets a remote
 * connection through HarvesterUtil and runs one PL/SQL block that returns a cursor with at most
 * one row of ten values, which it appends. setGCHarvInitProperties loads the stop flag, time cap
 * and headroom threshold from GCHarvesterEnv and resets the time spent; every instance shares
 * these fields. Failures in the remote step are logged and leave the metric with no rows.
 */
package oracle.sysman.ccr.gcharvester.ti.database;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import oracle.jdbc.OracleTypes;

import oracle.sysman.ccr.collector.fetchlets.MetricResult;
import oracle.sysman.ccr.collector.fetchlets.ValueRow;
import oracle.sysman.ccr.collector.targets.metadata.Metric;
import oracle.sysman.ccr.gcharvester.HarvesterException;
import oracle.sysman.ccr.gcharvester.targettype.MetricResultCallback;
import oracle.sysman.ccr.gcharvester.util.GCHarvesterEnv;
import oracle.sysman.ccr.gcharvester.util.HarvesterUtil;
import oracle.sysman.util.jdbc.EMConnection;
import oracle.sysman.util.jdbc.JDBCUtil;

import org.apache.log4j.Category;

/**
 * Holds no instance state, so all configuration and time accounting live in the static fields
 * below and are shared by every instance.
 */
public class DatabaseMetricCallback implements MetricResultCallback
{
  private static final Category s_log = Category.getInstance(DatabaseMetricCallback.class.getName());

  /**
   * Property keys read through GCHarvesterEnv.getProperty in setGCHarvInitProperties, which parses
   * their string values.
   */
  private final static String UPL_PROP_SCN_COL_STOPFLAG = "scn_stop_flag";
  private final static String UPL_PROP_SCN_MAX_COLTIME = "scn_max_col_time";
  private final static String UPL_PROP_SCN_HEADROOM_THRESHOLD = "scn_headroom_threshold";

  /**
   * Minutes spent so far in remote SCN queries, summed in callback and reset to 0 by
   * setGCHarvInitProperties.
   */
  private static double totalSCNColMin = 0.0;
  /**
   * Cap in minutes on totalSCNColMin; it stays 30 unless scn_max_col_time parses to a number.
   */
  private static double maxSCNColMin = 30.0;
  /**
   * Bound to the first placeholder of the PL/SQL block; a row is returned only when the computed
   * headroom is below it.
   */
  private static double maxSCNHeadroomThresh =62.0;
  /**
   * Set only when scn_stop_flag is exactly "true"; while it is set, no remote query runs.
   */
  private static boolean stopSCNCol = false;

  /** 
   * This is a callback implementation for supporting the 'scn_info'
   * metric for  "oracle_db_adrinfo" metricset
   * from database targets.
   * If remote DB is available, then SCN data will be send as part of OCM data collection.
   */
  public MetricResult callback(Metric grpMetric,
                               MetricResult origResult,
                               String ocmTargetName,
                               String ocmTargetType,
                               String metricSetName,
                               String gcTargetName,
                               String gcTargetType, //"oracle_database"
                               String gcSnapshotType, 
                               Connection metadataConnection)
                               throws HarvesterException
  {
    // For all metrics other than scn_info, do nothing.
    String metricName = grpMetric.getMetricId();

    // Any other metric set or metric passes through untouched with its rows kept, and a null
    // metricSetName also passes through because equals returns false; only scn_info in
    // oracle_db_adrinfo reaches the clearing below.
    if (!"oracle_db_adrinfo".equals(metricSetName) || !"scn_info".equals(metricName))
    {
      return origResult;
    }

    // remove existing rows; only remote SCN data is reported
    origResult.getValueRows().clear();
    
    // The budget is checked before the query, not after, so the call that crosses the cap still
    // runs in full. For example, with 29.5 minutes spent and a 30 minute cap one more query runs;
    // if it takes 2 minutes the total becomes 31.5 and later calls skip it. A skipped call returns
    // the result with no rows.
    if (isSCNCollectionAllowd())
    {
      // Timing covers the whole remote step, including getting the connection and failures that
      // are only logged, so failed attempts also count toward the budget.
      long startTime = System.currentTimeMillis();      
      createMericResultForSCN(metadataConnection, 
                              gcTargetName, 
                              gcTargetType, 
                              origResult,
                              grpMetric);
      long endTime = System.currentTimeMillis();
      long elapsedMilliSec = (endTime - startTime);
      // Converts milliseconds to fractional minutes, for example 90000 / 60000 = 1.5 minutes.
      double collectionTimeInMin = ((double) elapsedMilliSec) / (60 * 1000);
      totalSCNColMin += collectionTimeInMin;
    }

    // The same object is returned in every branch; its rows are changed in place.
    return origResult;
  }


  /** This is a method to create SCN metric result.
   *  if  Remote DB is reacheable then SCN data should come with remote DB output.
   *  else blank data should be sent with this call.
   */   
  private MetricResult createMericResultForSCN(Connection metadataConnection,
                                               String gcTargetName,
                                               String gcTargetType,                                            
                                               MetricResult origMeticResult,
                                               Metric grpMetric)
                                               throws HarvesterException
  {
    // Every exception is caught and logged so the harvest goes on, including a failed connection
    // lookup or a ClassCastException from the cast below. Rows added before a failure stay in the
    // result.
    try    
    {
      // The metadata connection must be an EMConnection because the remote connection adapter is
      // looked up with it.
      EMConnection emConn = (EMConnection) metadataConnection;
      
      // The remote connection is obtained on each call and closed in the finally block of
      // getSCNDataFromRemoteDB, so this method never keeps it.
      java.sql.Connection remoteDbConnect = 
         HarvesterUtil.getRemoteDBConAdapter().getConnection(emConn, gcTargetName, gcTargetType);
                              
      // The return value is ignored because rows are appended to the row vector of origMeticResult
      // itself.
      getSCNDataFromRemoteDB(origMeticResult, remoteDbConnect); 
    }
    catch (Exception e)
    {
      s_log.warn("Error in getting "+" Remote SCN Data for "+" GC targetType "+
                 gcTargetType+" and GC TargetName: "+gcTargetName+
                 " : ", e);                    
    }
    
    // callback ignores this value; it is the same object that was passed in.
    return origMeticResult;
  }
  

  // remote database call to get SCN data
  private MetricResult getSCNDataFromRemoteDB(MetricResult metricResult,
                                              Connection remoteDbConnect)
                                              throws SQLException
  {
    // Rows are added directly to this vector, the row list of the result that callback has just
    // cleared.
    Vector vcValueRows = metricResult.getValueRows();
    CallableStatement cstmt = null;
    ResultSet scnResultSet = null;    
    try
    {
      // The block reads the current SCN and the summed v$sysstat counters. It derives a maximum
      // SCN from the current date, using a rate and base year that change only for versions
      // 11.2.0.2.0 and 11.2.0.3.0 when no matching dba_registry_history comment is found, and
      // turns the gap into headroom. Above the threshold it jumps straight to the cursor and skips
      // the link counts, growth figures, creation time and rejection threshold. A missing
      // rejection parameter gives -1. The cursor selects from DUAL only when headroom is below the
      // threshold, so it has one row or none.
      String querystr = "DECLARE  \n"+
                      "  l_max_rate      NUMBER := 16*1024;\n"+
                      "  l_seconds_1988  NUMBER := 0;\n"+
                      "  l_maximum_scn   NUMBER;\n"+
                      "  l_base_year     NUMBER := 1988;\n"+
                      "  l_db_version    VARCHAR2(10);\n"+
                      "  l_patch         NUMBER;\n"+
                      "\n"+
                      "  l_current_scn   NUMBER;\n"+
                      "  l_headroom      NUMBER;\n"+
                      "  l_growth_24hrs  NUMBER;\n"+
                      "  l_scn_calls     NUMBER;\n"+
                      "  l_dblink_out    NUMBER;\n"+
                      "  l_dblink_in     NUMBER;\n"+
                      "  l_max_jump      NUMBER ;\n"+
                      "  l_max_jump_time VARCHAR2(32);\n"+
                      "  l_created       VARCHAR2(32);\n"+
                      "  l_reject_thresh NUMBER;\n"+
                      "\n"+
                      "  c_time_16       NUMBER;\n"+
                      "  c_time_32       NUMBER;\n"+
                      "\n"+
                      "  l_end_done      BOOLEAN := FALSE;\n"+
                      "  l_sql_text      VARCHAR2(2000);\n"+
                      "  l_sql_piece VARCHAR2(200);\n"+
                      "  l_is_gmt VARCHAR2(10);\n"+
                      "\n"+
                      "  L_HROOM_THRESHOLD NUMBER := ?;\n"+
                      "  TYPE RESULT_CRSR IS REF CURSOR;\n"+
                      "  CRSR_TEST_RESULT   RESULT_CRSR;  \n"+
                      "BEGIN\n"+
                      "  select 16*1024*24*60*60, 32*1024*24*60*60 into c_time_16, c_time_32 from dual;\n"+
                      "\n"+
                      "  SELECT LPAD(version, 10, '0') into l_db_version from v$instance;\n"+
                      "  IF (l_db_version = '11.2.0.2.0' OR l_db_version = '11.2.0.3.0') THEN\n"+
                      "    l_sql_text :=\n"+
                      "      'SELECT count(*) from dba_registry_history ' ||\n"+
                      "      'where comments=''CPUJan2012'' OR comments=''CPUApr2012''';\n"+
                      "    -- presence of this parameter indicates CPU patch is installed.\n"+
                      "    EXECUTE IMMEDIATE l_sql_text INTO l_patch;\n"+
                      "    -- if no rows, then patch is not installed on 11.2.0.2 and 11.2.0.3\n"+
                      "    IF (l_patch = 0) THEN\n"+
                      "      l_max_rate := 32*1024;\n"+
                      "      l_base_year := 2009;\n"+
                      "      select 4*1024*1024*1024*2575 into l_seconds_1988 from dual;\n"+
                      "    END IF;\n"+
                      "  END IF;\n"+
                      "  -- current_scn, intrinsic change (not rate!)\n"+
                      "  IF (l_db_version > '10.0.0.0.0') THEN\n"+
                      "    l_sql_text :=\n"+
                      "    'SELECT d.current_scn, svalue ' ||\n"+
                      "    'FROM v$database d, ' ||\n"+
                      "    '(SELECT sum(s.value) svalue from v$sysstat s WHERE s.name in (''calls to kcmgas'', ''redo writes''))';\n"+
                      "    EXECUTE IMMEDIATE l_sql_text INTO l_current_scn, l_scn_calls;\n"+
                      "  ELSE\n"+
                      "    l_sql_text :=\n"+
                      "    'select dbms_flashback.get_system_change_number from dual';\n"+
                      "    EXECUTE IMMEDIATE l_sql_text INTO l_current_scn;\n"+
                      "    l_sql_text :=\n"+
                      "    'SELECT sum(s.value) svalue from v$sysstat s WHERE s.name in (''calls to kcmgas'', ''redo writes'')';\n"+
                      "    EXECUTE IMMEDIATE l_sql_text INTO l_scn_calls;\n"+
                      "  END IF;\n"+
                      "\n"+
                      "  -- this formula comes from kcmbts\n"+
                      "  SELECT\n"+
                      "    (((((( (to_number(to_char(sysdate,'YYYY'))-l_base_year)* 12  \n"+
                      "          +(to_number(to_char(sysdate,'MM'))-1))           * 31  \n"+
                      "         + (to_number(to_char(sysdate,'DD'))-1))           * 24  \n"+
                      "        +  (to_number(to_char(sysdate,'HH24'))))           * 60  \n"+
                      "       +   (to_number(to_char(sysdate,'MI'  ))))           * 60  \n"+
                      "      +    (to_number(to_char(sysdate,'SS'  ))))\n"+
                      "     * l_max_rate) + l_seconds_1988\n"+
                      "    INTO l_maximum_scn FROM dual;\n"+
                      "\n"+
                      "  -- scn_headroom\n"+
                      "  IF (l_max_rate = 32768) THEN\n"+
                      "    IF (l_current_scn > l_seconds_1988) THEN\n"+
                      "      SELECT to_char(((l_maximum_scn - l_current_scn) / c_time_32),'99999D99')\n"+
                      "        INTO l_headroom FROM dual;        \n"+
                      "    ELSE\n"+
                      "      SELECT to_char((((l_maximum_scn - l_seconds_1988) / c_time_32) +\n"+
                      "                     ((l_seconds_1988 - l_current_scn) / c_time_16)),'99999D99')\n"+
                      "          INTO l_headroom FROM dual; \n"+
                      "    END IF;\n"+
                      "  ELSE\n"+
                      "    SELECT to_char(((l_maximum_scn - l_current_scn) / c_time_16),'99999D99')\n"+
                      "      INTO l_headroom FROM dual;\n"+
                      "  END IF;\n"+
                      "\n"+
                      "   IF(l_headroom > L_HROOM_THRESHOLD ) THEN  GOTO OPENCURSOR; END IF;\n"+
                      "\n"+
                      "  -- outgoing DB links\n"+
                      "  SELECT count(*) INTO l_dblink_out FROM DBA_DB_LINKS;\n"+
                      "\n"+
                      "  -- incoming DB links\n"+
                      "  SELECT count(*) INTO l_dblink_in FROM dba_audit_trail \n"+
                      "    WHERE action_name='LOGON' AND comment_text LIKE '%DBLINK_INFO%' AND timestamp > (sysdate-1) ORDER BY timestamp;\n"+
                      "\n"+
                      "  -- max jump size, average (total) growth rate, max jump timestamp\n"+
                      "  IF (l_db_version > '10.0.0.0.0') THEN\n"+
                      "    begin\n"+
                      "      EXECUTE IMMEDIATE 'select PROPERTY_VALUE from DATABASE_PROPERTIES where PROPERTY_NAME=''Flashback Timestamp TimeZone''' INTO l_is_gmt;\n"+
                      "    EXCEPTION\n"+
                      "\tWHEN OTHERS THEN\n"+
                      "\tl_is_gmt := '';\n"+
                      "    end;\n"+
                      "    IF (l_is_gmt = 'GMT') THEN\n"+
                      "      l_sql_piece := 'WHERE time_dp > sys_extract_utc(systimestamp)-1';\n"+
                      "    ELSE\n"+
                      "      l_sql_piece := 'WHERE time_dp > sysdate-1';\n"+
                      "    END IF;\n"+
                      "    l_sql_text := \n"+
                      "    'SELECT scn_per_sec, round(avg_scn_per_sec), to_char(time_stamp, ''YYYY-MM-DD HH24:MI:SS'') ' ||\n"+
                      "    'FROM ' ||\n"+
                      "      '( SELECT time_stamp, scn_per_sec, avg(scn_per_sec) over() avg_scn_per_sec, max(scn_per_sec) over() max_scn_per_sec ' ||\n"+
                      "        'FROM ' ||\n"+
                      "          '( SELECT time_dp time_stamp, scn, ' ||\n"+
                      "                 'round ((scn - lag(scn,1) over(ORDER BY time_dp))/ ' ||\n"+
                      "                        '(60*60*24 * (time_dp - lag(time_dp,1) over(ORDER BY time_dp))), ' ||\n"+
                      "                        '0) scn_per_sec ' ||\n"+
                      "            'FROM sys.smon_scn_time ' ||\n"+
                      "            l_sql_piece ||\n"+
                      "          ') ' ||\n"+
                      "        'WHERE scn_per_sec IS NOT NULL order by time_stamp desc ' ||\n"+
                      "      ') ' || -- remove first entry which will have null because of lag()\n"+
                      "    'WHERE scn_per_sec = max_scn_per_sec and rownum = 1';\n"+
                      "    EXECUTE IMMEDIATE l_sql_text INTO l_max_jump, l_growth_24hrs, l_max_jump_time;\n"+
                      "  END IF;\n"+
                      "  -- db creation time\n"+
                      "  SELECT to_char(created,'YYYY-MM-DD HH24:MI:SS') INTO l_created FROM v$database;\n"+
                      "\n"+
                      "  -- reject threshold (may not exist, catch that)\n"+
                      "  BEGIN\n"+
                      "    SELECT value INTO l_reject_thresh FROM v$parameter WHERE name='_external_scn_rejection_threshold_hours';\n"+
                      "    EXCEPTION\n"+
                      "      WHEN NO_DATA_FOUND THEN\n"+
                      "        l_reject_thresh := -1;\n"+
                      "  END;\n"+
                      "\n"+
                      "    <<OPENCURSOR>>\n"+
                      "    OPEN CRSR_TEST_RESULT FOR\n"+
                      "        SELECT  \n"+
                      "\t\t\tl_current_scn, \n"+
                      "\t\t\tl_headroom ,   \n"+
                      "\t\t\tl_growth_24hrs,\n"+
                      "\t\t\tl_scn_calls,\n"+
                      "\t\t\tl_dblink_out,\n"+
                      "\t\t\tl_dblink_in,\n"+
                      "\t\t\tl_max_jump,\n"+
                      "\t\t\tl_max_jump_time,\n"+
                      "\t\t\tl_created,\n"+
                      "\t\t\tl_reject_thresh\n"+
                      "        FROM DUAL where l_headroom < l_hroom_threshold;\n"+
                      "\n"+
                      "     ? := crsr_test_result;\n"+
                      "\n"+
                      "END ;  \n"; 
      
      // The full block text is logged only at debug level.
      s_log.debug(querystr);
      // prepareCall lets the anonymous block take its IN and OUT values by position through the
      // two placeholders.
      cstmt = remoteDbConnect.prepareCall(querystr);
      // Binds placeholder 1, L_HROOM_THRESHOLD, which decides both the early jump and the cursor
      // filter. A headroom exactly equal to it neither jumps nor passes the filter, so no row is
      // returned.
      cstmt.setDouble(1, maxSCNHeadroomThresh);      
      // Placeholder 2 receives the REF CURSOR; OracleTypes.CURSOR is used because the standard
      // JDBC types have no cursor type.
      cstmt.registerOutParameter(2,OracleTypes.CURSOR);
      
      cstmt.execute();          
      // The cursor comes back as a ResultSet through getObject and is closed with the statement in
      // the finally block.
      scnResultSet = (ResultSet)cstmt.getObject(2);              
      
      // A null cursor adds no row, and the result stays empty.
      if (scnResultSet != null)
      {
        // This loop runs at most once because the cursor selects from DUAL.
        while(scnResultSet.next())
        {
          ValueRow vrow = new ValueRow();
          
          // ValueRow indexes start at zero while JDBC columns start at one, so value i holds
          // column i+1: current SCN, headroom, 24-hour growth, SCN call count, outgoing links,
          // incoming links, max jump, max jump time, creation time and rejection threshold.
          // Variables the block skipped come back as null strings.
          vrow.setValue(0,scnResultSet.getString(1));
          vrow.setValue(1,scnResultSet.getString(2));
          vrow.setValue(2,scnResultSet.getString(3));
          vrow.setValue(3,scnResultSet.getString(4));
          vrow.setValue(4,scnResultSet.getString(5));
          vrow.setValue(5,scnResultSet.getString(6));
          vrow.setValue(6,scnResultSet.getString(7));
          vrow.setValue(7,scnResultSet.getString(8));
          vrow.setValue(8,scnResultSet.getString(9));
          vrow.setValue(9,scnResultSet.getString(10));
          
          vcValueRows.add(vrow);
        }    
      }    
    }
    finally
    {
      // This runs on success and on any SQLException; the exception then propagates to
      // createMericResultForSCN, which logs it.
      JDBCUtil.close(cstmt, scnResultSet);
      // This method owns the remote connection and closes it even when the query fails.
      JDBCUtil.close(remoteDbConnect);    
    }

    return metricResult;
  }
  
  /**
   * Re-reads the three properties and resets the time spent, so each call starts a fresh budget. A
   * missing property leaves its field at the current value, which is the default on first use.
   */
  public static void setGCHarvInitProperties()
  {
    totalSCNColMin = 0;  
    String strStopSCNCol = GCHarvesterEnv.getProperty(UPL_PROP_SCN_COL_STOPFLAG);
    String strMaxColMin = GCHarvesterEnv.getProperty(UPL_PROP_SCN_MAX_COLTIME); 
    String strThreshold = GCHarvesterEnv.getProperty(UPL_PROP_SCN_HEADROOM_THRESHOLD); 

    s_log.debug("strStopSCNCol: "+strStopSCNCol);
    s_log.debug("strMaxColMin: " + strMaxColMin);
    s_log.debug("strThreshold: " + strThreshold);    

    // Only the exact lowercase string "true" stops collection; null, "TRUE" or anything else sets
    // the flag back to false.
    stopSCNCol = "true".equals(strStopSCNCol);    
    if (strMaxColMin != null)
    {
      try
      {
        // A value that does not parse, an empty string included, throws NumberFormatException,
        // which is logged and leaves maxSCNColMin at its previous value.
        maxSCNColMin = Double.parseDouble(strMaxColMin); // if it is empty default value will be used
      }
      catch (Exception e)
      {
        s_log.error("Error in parsing SCN max upload time configured in MGMT_OCM_UPL_PROPS table.");
      }
    }    
    
    if(strThreshold != null)
    {
      try
      {
        // Handled like the cap: a parse failure keeps the previous threshold. For example, "75"
        // gives 75.0, so only databases with headroom below 75 report a row.
        maxSCNHeadroomThresh = Double.parseDouble(strThreshold);  // if it is empty default value will be used        
      }
      catch(Exception e)
      {
        s_log.error("Error in parsing SCN headroom threshold configured in MGMT_OCM_UPL_PROPS table.");
      }
    }
    
  }
  
  /**
   * Collection runs only while it is not stopped and the minutes spent are strictly below the cap,
   * so a cap of 0 blocks every query.
   */
  private static boolean isSCNCollectionAllowd()
  {
    return (!stopSCNCol) && (totalSCNColMin < maxSCNColMin);
  }
}
