/*
 * Runs one OCM harvest cycle over an EM repository connection. It puts the collector into a usable
 * mode, aligns the repository's harvester metadata with the Java side, and maintains the tracking
 * table mgmt_ocm_upl_metrics, whose is_changed rows say which metric tables must be uploaded for
 * each target. performOCMCollections drives the order; initOrResyncIfNeeded either rebuilds that
 * table with RESYNC_CODE or lets the history-based and periodic blocks flag rows.
 * generateDataFiles then numbers the tracked targets in mgmt_ocm_upl_metrics_tmp, reads them in
 * batches of 256 and makes one GcCollectionMgr call per row group. All SQL comes from getQuery,
 * which picks a variant by GC version on every call.
 */
package oracle.sysman.ccr.gcharvester;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import javax.servlet.ServletContext;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.sysman.ccr.collector.Collector;
import oracle.sysman.ccr.gcharvester.registration.RegistrationUtil;
import oracle.sysman.ccr.gcharvester.targettype.TargetMetadataUtil;
import oracle.sysman.ccr.gcharvester.targettype.convergence.ConvergenceUtil;
import oracle.sysman.ccr.gcharvester.upload.GCUploadManager;
import oracle.sysman.ccr.gcharvester.upload.UploadCallBack;
import oracle.sysman.ccr.gcharvester.util.GCHarvesterEnv;
import oracle.sysman.ccr.gcharvester.util.GCVersion;
import oracle.sysman.ccr.gcharvester.util.HarvesterUtil;
import oracle.sysman.ccr.gcharvester.util.OCMConfigureUtil;
import oracle.sysman.ccr.scheduler.Scheduler;
import oracle.sysman.eml.ecm.track.TrackUtilities;
import oracle.sysman.util.jdbc.JDBCUtil;

import org.apache.log4j.Category;

/**
 * Holds only static helpers and no per-run fields apart from the per-thread formatter. Every
 * method works on the OracleConnection handed down from performOCMCollections. The repository
 * tables (mgmt_ocm_upl_props, mgmt_ocm_upl_metrics and its _tmp staging copy) are the state the
 * steps pass between each other.
 */
public class HarvesterJobUtils
{
  /**
   * Log4j Category to log messages
   */
  private static final Category s_log = 
    Category.getInstance(HarvesterJobUtils.class.getName());

  /**
   * Name of the numeric row in mgmt_ocm_upl_props that both RESYNC_CODE variants increment by one
   * each time they rebuild the tracking table; getProperty reads such rows from the num_value
   * column when given type code 2.
   */
  private static final String RESYNC_SEQ_NUM_PROP_NAME = "resync_seq_num";
  /**
   * Row in mgmt_ocm_upl_props whose ts_value marks the end of the last window the history block
   * processed. RESYNC_CODE sets it to ten minutes before the resync and HISTORY_POPULATE_CODE
   * advances it. initOrResyncIfNeeded deletes it after a failed resync, so the next run sees a
   * null marker and rebuilds again.
   */
  static final String CHANGES_TS_PROP_NAME = "changes_ts";
  /**
   * Row holding the time of the last full resync as a GMT timestamp. getChangesTSFromRepository
   * renders it as text ending in ' GMT', so it can be parsed with TIMESTAMP_PATTERN and compared
   * with the full collection date.
   */
  static final String LAST_FULL_RESYNC_TS = "last_full_resync_ts_gmt";

  /**
   * Formatter for timestamp.
   */
  static final String TIMESTAMP_PATTERN = "yyyy-MM-dd HH:mm:ss z";
  /**
   * SimpleDateFormat keeps mutable parsing state and is not safe to share across threads, so each
   * thread gets its own instance through this ThreadLocal. The 'z' in the pattern reads a zone
   * name such as GMT from the input, so when that text is present the parsed instant does not
   * depend on the JVM's default zone.
   */
  private static ThreadLocal s_formatter = new ThreadLocal(){
    // ThreadLocal invokes this the first time a given thread calls get(); later calls on that
    // thread return the same formatter.
    protected synchronized Object initialValue() {
      // The ThreadLocal is raw, so the formatter comes back as Object, which is why
      // convertStringToTS casts it back to SimpleDateFormat.
      return new SimpleDateFormat(TIMESTAMP_PATTERN);
    }
  };

  // Results of OCM collections
  public interface JobResultStatus
  {
    /**
     * Returned only after the whole sequence in performOCMCollections has completed without an
     * exception, including data file generation and the cleanup in its finally block.
     */
    public static final int SUCCESS = 0;
    /**
     * Returned when the repository's metadata major version is newer than the Java side. The
     * return happens inside the try, so the upload wait, network release and staging truncation in
     * the finally block still run.
     */
    public static final int OLD_OMS_VERSION = 1;
    /**
     * Returned when the collector stays disconnected after an attempt to configure it from the
     * repository. This return comes before the try block, so none of the final cleanup runs.
     */
    public static final int OCM_IN_DISCONNECTED_MODE = 2;
    /**
     * Returned when the scheduler reports it is stopped. Like the disconnected case, it returns
     * before the try block and skips the cleanup.
     */
    public static final int OCM_IS_STOPPED = 3;  
  }

  /**
   * Max number of targets to process in one batch.
   */
  private static final int NUM_OF_TARGET_IN_BATCH = 256;
  /**
   * Threshold shared by two counters in generateDataFiles. A run of this many consecutive errors
   * with the same message prefix aborts the job unless errors are configured to be ignored. Only
   * the first this-many unresolved-name errors are logged a second time.
   */
  private static final int NUM_OF_TGT_EXCEPTIONS_TO_IGNORE = 10;
  /**
   * Number of leading characters compared to decide whether two consecutive failures count as the
   * same kind of error; shorter messages are compared whole.
   */
  private static final int MSG_PREFIX_LENGTH = 15;

  /**
   * Turns a repository or resync-file timestamp string into a Timestamp, using the calling
   * thread's formatter. locMsg only tells the error text where the string came from. For example,
   * text of the form yyyy-MM-dd HH:mm:ss GMT, as produced by getChangesTSFromRepository, parses to
   * that instant in GMT.
   */
  private static Timestamp convertStringToTS(
    String ts, String locMsg)
    throws HarvesterException
  {
    // Null or empty input yields null rather than an error, so a caller that compares the result
    // must check it first. initOrResyncIfNeeded only calls this with strings it already knows are
    // non-null.
    if(ts == null || ts.length() == 0)
    {
      return null;
    }

    Timestamp result = null;
    try
    {
      // DateFormat.parse(String) reads from the start of the text and may leave trailing
      // characters unread, so only a prefix that fails to match the pattern raises ParseException.
      // getTime supplies the epoch milliseconds for the Timestamp.
      result = new Timestamp(((SimpleDateFormat) s_formatter.get()).parse(ts).getTime());
    }
    catch (ParseException ex)
    {
      // The message quotes the raw string and appends locMsg when one is given, so the log shows
      // which source held the bad value.
      String errMsg = 
        "Internal Error: failed to parse timestamp \"" 
          + ts + "\" " + (locMsg == null ? "" : locMsg) + ": " + ex.getMessage();
      s_log.error("GC OCM Harvester: " + errMsg);
      // Only the parse message is carried over; the ParseException itself is not attached as the
      // cause.
      throw new HarvesterException(errMsg);
    }

    return result;
  }

  /**
   * Retrieves an OCM upload property from the repository. String (1),
   * number (2) and timestamp (4) values are supported.
   *    
   * @param conn database repository connection
   * @param name name of the property
   * @param type type of the property value
   * @param failOnEmptyResults whether to fail if the property was not found
   * @return the property value, or null if not found
   * @throws HarvesterException
   */
  private static Object getProperty(
    OracleConnection conn, 
    String name, int type, boolean failOnEmptyResults)
    throws HarvesterException
  {
    // common to all types
    ArrayList params = new ArrayList(1);
    // A single Object[] of bind values, holding the property name for the one placeholder in
    // whichever query the type code selects.
    params.add(new Object[] { name });
    ArrayList res = null;

    // specific to each type
    String query = null;
    // The type code picks both the column that is read and the result type passed to
    // TrackUtilities: 1 reads str_value, 2 reads num_value and 4 reads ts_value. Any other code
    // throws before any SQL runs.
    switch (type)
    {
      case 1:
        query = "SELECT str_value FROM mgmt_ocm_upl_props WHERE NAME = ?";
        break;
      case 2:
        query = "SELECT num_value FROM mgmt_ocm_upl_props WHERE NAME = ?";
        break;
      case 4:
        query = "SELECT ts_value FROM mgmt_ocm_upl_props WHERE NAME = ?";
        break;
      default:        
        String errMsg = "Internal Error: Unsupported type of OCM upload property: " + type;
        s_log.error("GC OCM Harvester: " + errMsg);
        throw new HarvesterException(errMsg);
    }

    // common to all types
    try
    {
      // Runs the chosen query with the name bound as a string (bind type 1) and one result column
      // typed by the same code as type. A missing property row is dealt with below, not here.
      res = 
        TrackUtilities.executePreparedStatement(
          conn, 
          query, 
          new int [] { 1 }, params, 
          new int [] { type }, new int [] { 0 }, false);
    }
    catch (Exception ex)
    {
      // Any exception from the call, checked or unchecked, is wrapped together with the property
      // name, and the original is kept as the cause.
      String errMsg = "Failed to get OCM upload property " + name 
        + " from EM repository: " + ex.getMessage();
      s_log.error("GC OCM Harvester: " + errMsg);
      throw new HarvesterException(errMsg, ex);
    }

    // Absence is an error only when the caller asks for it; with failOnEmptyResults false, a
    // missing row makes this method return null.
    if(failOnEmptyResults && (res == null || res.isEmpty()))
    {
      String errMsg = 
        "Failed to get OCM upload property from EM repository: property " + name + " is not found.";
      s_log.error("GC OCM Harvester: " + errMsg);
      throw new HarvesterException(errMsg);
    }

    // Only the first column of the first row is returned; if several rows share the name, the rest
    // are ignored. The caller casts the value to the Java type its code maps to.
    return (res == null || res.isEmpty()) ? null : ((Object []) res.get(0))[0];
  }
  
  /**
   * Returns the resync seq number of the harvester job.
   * 
   * @param conn database repository connection.
   * @return the current resync seq number value.
   * @throws HarvesterException if the value was not found or any other error
   *         happened.
   */
  private static int getResyncNumberFromRepository(OracleConnection conn) 
    throws HarvesterException
  {
    return (Integer)
      getProperty(
        conn, RESYNC_SEQ_NUM_PROP_NAME, 2, true);
  }

  /**
   * Returns the timestamps of the last update performed by the harvester job
   * and timestamp of the last full resync (if any). The first element is only
   * a marker that is non-null if the changes timestamp is set.
   * 
   * @param conn database repository connection.
   * @return the current changes timestamp values.
   * @throws HarvesterException if no results were returned or any other
   *         error happened.
   */
  private static String [] getChangesTSFromRepository(
    OracleConnection conn)
    throws HarvesterException
  {
    // get the two timestamps from the repository
    ArrayList res = null;
    // Selecting two scalar subqueries from DUAL always yields exactly one row, with NULL in a
    // column when the property row is missing or its ts_value is null. The changes timestamp
    // itself never leaves the database, because s1 is only 'a' or NULL. s2 is rendered as
    // YYYY-MM-DD HH24:MI:SS followed by ' GMT', which TIMESTAMP_PATTERN can parse.
    String query =
      "  SELECT \n"
    + "    (SELECT CASE WHEN ts_value IS NULL THEN NULL ELSE 'a' END\n"
    + "       FROM mgmt_ocm_upl_props\n"
    + "      WHERE NAME = 'changes_ts') s1,\n"
    + "    (SELECT CASE WHEN ts_value IS NULL THEN NULL ELSE\n"
    + "              to_char(ts_value, 'YYYY-MM-DD HH24:MI:SS') || ' GMT' \n"
    + "            END\n"
    + "       FROM mgmt_ocm_upl_props\n"
    + "      WHERE NAME = 'last_full_resync_ts_gmt') s2 \n"
    + "    FROM DUAL\n";
    try
    {
      // There are no bind parameters. Both result columns are read as strings (type 1), with sizes
      // 1 and 100 given for the marker and the rendered time.
      res = 
        TrackUtilities.executePreparedStatement(
          conn, 
          query, 
          null, null,
          new int [] { 1, 1 }, 
          new int [] { 1, 100 }, 
          false);
    }
    catch (Exception ex)
    {
      // Query failures surface here wrapped in HarvesterException, including a scalar subquery
      // that finds more than one row for a name.
      String errMsg = "Failed to get last OCM collection timestamps from repository: " 
        + ex.getMessage();
      s_log.error("GC OCM Harvester: " + errMsg);
      throw new HarvesterException(errMsg, ex);
    }

    // check return value
    String [] ret = null;
    // Because DUAL always gives one row, this branch is the normal path; the else branch covers a
    // null or empty list coming back from TrackUtilities.
    if(res != null && !res.isEmpty())
    {
      ret = new String [2];
      // The marker is normalised to "a" or null, so callers only ever test element 0 for null.
      ret[0] = (((Object []) res.get(0))[0] == null) ? null : "a";
      // Null when no full resync has been recorded yet, which initOrResyncIfNeeded treats as a
      // reason to reinitialise.
      ret[1] = (String)((Object []) res.get(0))[1];
    }
    else
    {
      String errMsg = 
        "Failed to get last OCM collection timestamps from repository: empty set of results returned.";
      s_log.error("GC OCM Harvester: " + errMsg);
      throw new HarvesterException(errMsg);
    }

    return ret;
  }

  /**
   * Perform OCM collections.
   * 
   * @param conn database repository connection.
   * @param context servlet context
   * @return one of the JobResultStatus codes
   */
  static int performOCMCollections(
    OracleConnection conn, 
    ServletContext context)
    throws HarvesterException
  {
    // Debug-only banner recording the harvester metadata version string this code reports.
    if (s_log.isDebugEnabled())
    {
      s_log.debug("*************************************************************************************************");
      s_log.debug("Harvester Metadata Version: Major 6 Minor 0");
      s_log.debug("**************************************************************************************************");
    }

    // One collection manager per run; it is passed to generateDataFiles and used for every data
    // file generated in that run.
    GcCollectionMgr collMgr = new GcCollectionMgr();

    // Repository-backed environment setup runs before every other step, ahead of later reads such
    // as GCHarvesterEnv.ignoreErrors() in generateDataFiles.
    GCHarvesterEnv.init(conn);

    // if CCR is in unauth mode, try to get credentials from repository 
    if(OCMConfigureUtil.ocmInUnauthMode() && !Scheduler.isStopped())
    {
      // Best effort: if switching to authenticated mode with repository credentials fails, the
      // failure is logged and the run goes on. The disconnected and stopped checks below still
      // decide whether to proceed.
      try
      {
        String [] credentials = GCConfigureCCR.getEMMetalinkCredentials(conn);
        // Null means the repository holds no credentials, and the collector's mode is left
        // unchanged.
        if(credentials != null)
        {
          // found credentials in repository, use them for authentication
          GCConfigureCCR.configCCR(conn, true, credentials);
        }
      }
      catch (GCConfigureCCRException ex)
      {
        s_log.error(
          "GC OCM Harvester: Error while configuring CCR to authenticated mode using credentials from EM Repository:  " 
            + ex.getMessage());
      }
    }

    // A disconnected collector gets one configuration attempt. If it fails, the job ends with
    // OCM_IN_DISCONNECTED_MODE before the try block, so the upload wait and staging cleanup in the
    // finally block are never reached.
    if (Collector.isDisconnected())
    {
      try
      {
        s_log.info("GC OCM Harvester: OCM is in disconnected mode. Trying to Configure it...");
        GCConfigureCCR.configCCR(conn);
        s_log.info("GC OCM Harvester: CCR configured to connected mode.");
      }
      catch (GCConfigureCCRException ex)
      {
        s_log.error("GC OCM Harvester: Error while configuring CCR: " 
          + ex.getMessage());
        return JobResultStatus.OCM_IN_DISCONNECTED_MODE;
      }
    }

    // Checked after both configuration attempts. Returning here also happens before the try block,
    // so no cleanup runs and no tracking step has run yet.
    if (Scheduler.isStopped())
    {
      String errMsg = "OCM was stopped and is not running";
      s_log.warn("GC OCM Harvester: " + errMsg);
      return JobResultStatus.OCM_IS_STOPPED;
    }

    // From here on every path passes through the finally block, including the OLD_OMS_VERSION
    // return and any HarvesterException. That block waits for uploads and truncates the staging
    // table.
    try
    {
      // The comparison decides whether repository metadata is kept as is, rewritten from the Java
      // side, or the job stops because the repository is ahead.
      int mdVersionCompResult = 
        HarvesterMetadata.compareVersionVsRepository(conn);

      // check metadata version first
      switch(mdVersionCompResult)
      {
      // The repository carries a newer major version than this code, so no tracking or upload step
      // runs; the finally block still executes.
      case HarvesterMetadata.VersionCompareResult.MAJOR_LESS_THAN_REP:
        return JobResultStatus.OLD_OMS_VERSION;
      case HarvesterMetadata.VersionCompareResult.MAJOR_SAME_MINOR_LESS_THAN_REP:
      case HarvesterMetadata.VersionCompareResult.SAME:
        // do nothing in this case
        break;
      // The Java side is ahead, so repository metadata is rewritten and then
      // populateNewTargetsInRepository runs. Both calls go through the HarvesterMetadata instance
      // obtained for this connection.
      case HarvesterMetadata.VersionCompareResult.MAJOR_SAME_MINOR_GREATER_THAN_REP:
      case HarvesterMetadata.VersionCompareResult.MAJOR_GREATER_THAN_REP:
        // repopulate repository metadata from java side
        HarvesterMetadata.getInstance(conn).populateRepository(conn);
        HarvesterMetadata.getInstance(conn).populateNewTargetsInRepository(conn);
        break;
      // No version is stored in the repository yet, so only the metadata is written, without the
      // new-target step used for upgrades.
      case HarvesterMetadata.VersionCompareResult.REP_IS_NOT_SET:
        // repopulate repository metadata from java side
        HarvesterMetadata.getInstance(conn).populateRepository(conn);
        break;
      // Any other comparison code is treated as an internal error and propagates through the
      // finally block.
      default: 
        throw new HarvesterException(
          "Unknown metadata version comparison result.");
      }

      // Default registration, pending registrations and pending converged target types are handled
      // only on 11.2 and later repositories; older ones go straight to the tracking table work.
      if(!GCVersion.pre11_2GC())
      {
        RegistrationUtil.processGCDefaultRegistration(conn, context);
        RegistrationUtil.processPendingRegistrations(conn);
        ConvergenceUtil.processPendingConvergedTargetTypes(conn);
      }

      // init tracking table and temp table, or resync
      boolean isNotResync = initOrResyncIfNeeded(conn);

      // False means initOrResyncIfNeeded has just rebuilt the tracking table with RESYNC_CODE, so
      // history-based and periodic full-update flagging are both skipped for this run.
      // History-based updates run before the periodic ones. A failure in the history step ends the
      // job, while a failure in the periodic step is only logged.
      if(isNotResync)
      {
        // perform history-based updates
        performHistoryBasedUpdates(conn);

        // do periodic updates that involve full collection
        performPeriodicCollectionUpdates(conn);
      }

      // Data files are generated in both cases, from whatever the tracking table flags at this
      // point.
      generateDataFiles(conn, collMgr);
    }
    finally
    {
      // wait for data upload job to finish
      GCUploadManager.getGCUploaderInstance().ensureUploadIsComplete();

      // release network connection if unused
      HarvesterUtil.releaseNetworkConnection();

      TargetMetadataUtil.cleanup();

      // Truncation comes last. connectionCleanup logs its own SQL errors rather than throwing
      // them, so an exception raised in the try block is not replaced by a cleanup failure.
      connectionCleanup(conn);
    }

    // Reached only when the try block finished without an exception or an early return.
    return JobResultStatus.SUCCESS;
  }

  /**
   * Performs initialization or resynchronization based on existence of
   * timestamp values and presence of resync file.
   * 
   * @param conn database repository connection.
   * @return whether to continue with regular processing after the initialization/resync
   *
   * @throws HarvesterException if any error happened.
   */
  private static boolean initOrResyncIfNeeded(
    OracleConnection conn) 
    throws HarvesterException
  {
    // Stays true unless the tracking table is rebuilt below; false tells the caller to skip the
    // incremental flagging steps.
    boolean ret = true;

    // This call throws when no row comes back, so from here timestamps always has two elements.
    // Element 0 is a non-null marker when changes_ts holds a value; element 1 is the last full
    // resync time as text, or null.
    String [] timestamps = 
      getChangesTSFromRepository(conn);

    // reinit if timestamps are null
    boolean reinit = timestamps[0] == null || timestamps[1] == null;
    
    // resync or full collection
    String collDate = GCInit.fullCollectionDate();
    
    // require resync if the full collection date is later than the last full resync date
    if(collDate != null && timestamps[1] != null)
    {
      // compare timestamp values
      Timestamp fullCollTS = convertStringToTS(collDate, "from OMS resync file");
      // Both strings are known non-null here, so a conversion can only fail with a parse error.
      // The full collection date comes from GCInit and must match TIMESTAMP_PATTERN, or the whole
      // run fails with HarvesterException.
      Timestamp resyncTS = convertStringToTS(timestamps[1], "from repository resync parameter");
      // A full collection requested strictly later than the last recorded resync forces
      // reinitialisation; an equal time does not. Example: with the last resync at 10:00:00 GMT
      // and a request stamped 10:00:01 GMT, after() is true, so reinit becomes true even though
      // both stored timestamps are present.
      reinit = reinit || fullCollTS.after(resyncTS);
    }

    // if we require complete re-collection, repopulate the tracking tables
    if(reinit)
    {
      // Declared outside the try so the finally block can hand it to JDBCUtil.close whatever
      // happened.
      OracleCallableStatement stmt = null;
      try
      {
        // RESYNC_CODE truncates and repopulates mgmt_ocm_upl_metrics and sets changes_ts to ten
        // minutes before now. It also stamps the periodic table, increments the resync counter and
        // records the new full resync time, committing as it goes.
        stmt = 
          (OracleCallableStatement) conn.prepareCall(getQuery("RESYNC_CODE"));
        stmt.execute();
      }
      catch (SQLException ex)
      {
        String errMsg = "Failed to [re]initialize repository for OCM uploads: " 
          + ex.getMessage();
        s_log.error("GC OCM Harvester: " + errMsg);
        
        // try to recover repository state by deleting the property, and throw
        // exception.
        try
        {
          // Deleting changes_ts makes the marker null on the next run, so a resync that failed
          // partway is redone rather than treated as a valid baseline.
          ArrayList params = new ArrayList(1);
          params.add(new Object[] { CHANGES_TS_PROP_NAME });
          TrackUtilities.executePreparedStatement(
            conn, 
            "DELETE FROM mgmt_ocm_upl_props WHERE NAME = ?", 
            new int [] { 1 }, params, 
            null, null, true);
          // Committed explicitly so the deletion persists even though the method then throws.
          conn.commit();          
        }
        catch (Exception e)
        {
          // A failure of the recovery itself is only logged; the resync error below is still the
          // exception that gets thrown.
          s_log.error(
            "GC OCM Harvester: Failed to delete changes_ts property when recovering from an error during resync: "
              + e.getMessage());
        }
        
        // The exception carries the original SQLException as its cause. The caller's finally block
        // still waits for uploads and truncates staging.
        throw new HarvesterException(errMsg, ex);
      }
      finally
      {
        JDBCUtil.close(stmt);
      }

      // Reached only after RESYNC_CODE succeeded.
      ret = false;
    }
    
    // The full collection request file is removed whenever one was found, whether or not it
    // triggered a rebuild. A failed rebuild throws before this point, so that run does not delete
    // the file.
    if(collDate != null)
    {
      GCInit.deleteFullCollFile();
    }

    return ret;
  }

  /**
   * Performs history-based updates for configuration changes.
   * 
   * @param conn database repository connection.
   *
   * @throws HarvesterException if any error happened.
   */
  private static void performHistoryBasedUpdates(
    OracleConnection conn) 
    throws HarvesterException
  {
    // HISTORY_POPULATE_CODE reads changes_ts and flags rows of mgmt_ocm_upl_metrics for changes
    // seen between that time and ten minutes before now. It moves changes_ts forward only after
    // every window succeeds. It raises an application error when the changes_ts row is missing.
    OracleCallableStatement stmt = null;
    try
    {
      stmt = 
        (OracleCallableStatement) conn.prepareCall(
          getQuery("HISTORY_POPULATE_CODE"));
      stmt.execute();
    }
    catch (SQLException ex)
    {
      String errMsg = 
        "Failed to populate OCM metrics based on ECM history: " + ex.getMessage();
      s_log.error("GC OCM Harvester: " + errMsg);
      // Unlike the periodic update step, a failure here propagates and ends the job once the
      // caller's finally block has run.
      throw new HarvesterException(errMsg, ex);
    }
    finally
    {
      JDBCUtil.close(stmt);
    }
  }

  /** 
   * Refresh target and set up integer indices.
   * 
   * @param conn db connection.
   */
  private static void prepareTargetsForShipment(
    OracleConnection conn)
    throws HarvesterException
  {    
    // prepare integer indices for targets that have changed metrics
    OracleCallableStatement stmt = null;
    // Staging runs in one PL/SQL block. TRUNCATE and the sequence statements go through EXECUTE
    // IMMEDIATE because PL/SQL cannot contain DDL directly. The sequence is dropped, ignoring the
    // error if it does not exist, and recreated, so numbering restarts at 1 on every run. Each
    // distinct (target_name, target_type) pair in the tracking table then gets an idx from that
    // sequence; three pairs get 1, 2 and 3. The batch loop in generateDataFiles walks these values
    // from 1 up to the maximum.
    try
    {
      String stdIndices = // PL/SQL block
      "BEGIN\n"
      + "  EXECUTE IMMEDIATE 'TRUNCATE TABLE mgmt_ocm_upl_metrics_tmp';\n"
      + "\n"
      + "  BEGIN\n"
      + "    EXECUTE IMMEDIATE 'DROP SEQUENCE mgmt_ocm_upl_seq';\n"
      + "  EXCEPTION WHEN OTHERS THEN NULL; -- ignore if it did not exist\n"
      + "  END;\n"
      + "\n"
      + "  EXECUTE IMMEDIATE 'CREATE SEQUENCE mgmt_ocm_upl_seq INCREMENT BY 1 START WITH 1 \n"
      + "    MAXVALUE 1.0E28 MINVALUE 1 CYCLE NOORDER';\n"
      + "\n"
      + "  EXECUTE IMMEDIATE\n"
      + "  'INSERT INTO mgmt_ocm_upl_metrics_tmp (target_name, target_type, idx)\n"
      + "   SELECT target_name, target_type, mgmt_ocm_upl_seq.nextval\n"
      + "     FROM (SELECT DISTINCT target_name, target_type \n"
      + "             FROM mgmt_ocm_upl_metrics\n"
      + "            ORDER BY target_name, target_type)';\n"
      + "\n"
      + "  COMMIT;\n"
      + "\n"
      + "END;\n";

      // The anonymous block is run through prepareCall, and the block commits the staged rows
      // itself.
      stmt = (OracleCallableStatement) conn.prepareCall(stdIndices);
      stmt.execute();
    }
    catch (SQLException ex)
    {
      String errMsg = "Failed to stage targets for shipment to Oracle: "
        + ex.getMessage();
      s_log.error("GC OCM Harvester: " + errMsg);
      throw new HarvesterException(errMsg, ex);
    }
    finally
    {
      JDBCUtil.close(stmt);
    }

    // The first statement has already been closed in the finally block above before the variable
    // is reused here.
    try
    {
      // remove metrics that refer to targets that no longer exist
      stmt = (OracleCallableStatement) conn.prepareCall(getQuery("FIXUP_METRICS_SQL"));
      // FIXUP_METRICS_SQL walks the staged idx values in chunks of 512 and removes tracking rows
      // for targets that no longer exist. It therefore has to run after the staging block has
      // filled mgmt_ocm_upl_metrics_tmp.
      stmt.execute();
    }
    catch (SQLException ex)
    {
      String errMsg = "Failed to fix up metrics tracking table: " + ex.getMessage();
      s_log.error("GC OCM Harvester: " + errMsg);
      throw new HarvesterException(errMsg, ex);
    }
    finally
    {
      JDBCUtil.close(stmt);
    }
  }

  /**
   * Generates data files for all the changed data for all em targets.
   * 
   * @param conn      database repository connection.
   * @param collMgr   collection manager
   */
  private static void generateDataFiles(
    OracleConnection conn,
    GcCollectionMgr collMgr)
    throws HarvesterException
  {
    // Set up targets for upload and shipment
    prepareTargetsForShipment(conn);

    // get max index from the staging table
    int n = getMaxStagingIndex(conn);

    // Counts errors whose message starts with the unresolved-OCM-name text. These never end the
    // job and do not touch the consecutive-error run; only the first ten are logged a second time,
    // and the total is reported after all batches. n, from getMaxStagingIndex, is -1 for an empty
    // staging table, in which case the batch loop does not run.
    int unresolvedNameErrors = 0;
    // Length of the current run of errors sharing one message prefix. A successful target resets
    // it to 0; skipped targets and unresolved-name errors leave it unchanged.
    int consecutiveExceptions = 0;
    // Prefix of the message that started the current run; it is null before any error and also
    // when that message had no text.
    String failedTargetMsg = null;
    // Each batch covers idx values [start, start+256). Example: with n = 600 the loop asks for
    // [1,257), [257,513) and [513,769), then stops when start becomes 769; the last batch simply
    // holds fewer rows.
    for (int currIndexstart = 1, currIndexEnd = currIndexstart+NUM_OF_TARGET_IN_BATCH;
         currIndexstart <= n; 
         currIndexstart += NUM_OF_TARGET_IN_BATCH, currIndexEnd+= NUM_OF_TARGET_IN_BATCH)
    {
      // get em targets batch to process
      ArrayList batchToProcess = getTargetsBatch(conn, currIndexstart, currIndexEnd);
      // A batch can come back empty when none of its staged targets joins to a current target row
      // in GET_TARGET_BATCH; the loop then moves on to the next range.
      if (batchToProcess == null || batchToProcess.isEmpty())
      {
        continue; /* empty batch */
      }

      // get metadata of Harvester
      HarvesterMetadata metadata = 
        HarvesterMetadata.getInstance(conn);

      // get each target out of the batch and create its data files
      int sizeOfBatch = batchToProcess.size();

      // Targets are processed in the row order of GET_TARGET_BATCH, which sorts by idx. The single
      // HarvesterMetadata instance obtained above serves the whole batch.
      for (int currBatchIndex = 0; currBatchIndex < sizeOfBatch; currBatchIndex++)
      {
        // Each row holds the seven columns of GET_TARGET_BATCH, read below by position in
        // select-list order. Adding or reordering a column in the query requires the same change
        // here.
        Object [] targetData = (Object[]) batchToProcess.get(currBatchIndex);
        int idx = 0;
        String emTargetName = (String) targetData[idx++];
        String emTargetType = (String) targetData[idx++];
        // className is the display_name column. In pre-11.2 mode the query puts the guest's name
        // here for oracle_vm_guest rows.
        String className = (String) targetData[idx++];
        String emHostName  = (String) targetData[idx++];
        String timeZone    = (String) targetData[idx++];
        // emLocation is the OracleHome property. It is lowercased when the upper-cased
        // category_prop_1 of the target's host contains WINDOWS, and the outer join leaves it null
        // for targets without that property.
        String emLocation  = (String) targetData[idx++];
        // Always null from the pre-11.2 query, which selects a NULL literal for this column.
        String discoveredTargetName = (String)targetData[idx++];
        
        // Errors are handled per target so one failing target does not stop its batch; only the
        // consecutive-error rule below can end the loop early.
        try
        {
          // A normal return counts as success and resets the consecutive run to 0. That includes
          // the quiet skip of a target whose tracking rows came back null.
          generateDataFilesForEMTarget(
            collMgr, conn, emTargetName, emTargetType, className, 
            emHostName, timeZone, emLocation, metadata, discoveredTargetName);
          
          // reset consecutive exceptions count
          consecutiveExceptions = 0;
        }
        catch (IgnoreTargetException ex)
        {
          // A deliberately skipped target is reported only at debug level and leaves both counters
          // unchanged, so it neither breaks nor extends a run of errors.
          if (s_log.isDebugEnabled())
          {
            String errMsg = ex.getMessage();
            s_log.debug("GC OCM Harvester: " + errMsg);
          }
        }
        catch (HarvesterException ex)
        {
          // Every HarvesterException is logged once, with its target name and type, before being
          // classified.
          String errMsg = ex.getMessage();
          s_log.error("GC OCM Harvester: Error while processing targetname,target_type: " 
            + emTargetName + ", " + emTargetType + ": " + errMsg);

          // Unresolved-name failures get a second, message-only log line for the first ten
          // occurrences. Example: 25 such failures give 10 extra lines here and, after the loops,
          // one summary line with the total of 25.
          if (errMsg != null && errMsg.startsWith("Could not determine OCM target name"))
          {
            // log only the first few of these
            if (unresolvedNameErrors++ < NUM_OF_TGT_EXCEPTIONS_TO_IGNORE)
            {
              s_log.error("GC OCM Harvester: " + errMsg);
            }
          }
          else
          {
            // check the exceptions count
            String msgPrefix = 
              (errMsg != null)
                ? errMsg.substring(0, Math.min(errMsg.length(), MSG_PREFIX_LENGTH))
                : null;
          
            // Operator precedence makes this (both null) or (prefixes equal). Two "Unrecognized
            // snapshot type" errors for different types share the prefix "Unrecognized sn" and
            // extend the same run. An "Unrecognized metric" error, with prefix "Unrecognized me",
            // starts a new run. A null message after a non-null prefix also takes the else branch.
            if (failedTargetMsg == null && msgPrefix == null || 
                msgPrefix != null && msgPrefix.equals(failedTargetMsg))
            {
              consecutiveExceptions ++;
            }
            else
            {
              // Message is different
              failedTargetMsg = msgPrefix;
              // A different prefix starts a new run of length one and becomes the prefix to match.
              consecutiveExceptions = 1;
            }
            // At ten errors of the same kind in a row, the current exception is rethrown unless
            // ignoreErrors() is set, abandoning the remaining targets and batches; the caller's
            // finally block then truncates staging. When errors are ignored the count is not reset
            // here, so the warning is logged again on the eleventh, twelfth and every later
            // matching error.
            if (consecutiveExceptions >= NUM_OF_TGT_EXCEPTIONS_TO_IGNORE) 
            {
              if (!GCHarvesterEnv.ignoreErrors())
              {
                s_log.error(
                  "GC OCM Harvester: Exiting Harvester Job as no. of harvester errors exceeded maximum limit.");

                if (s_log.isDebugEnabled())
                {
                  errMsg = ex.getMessage();
                  s_log.debug("GC OCM Harvester: " + errMsg);
                }//end if debug enabled
                //throw exception to stop harvester job
                throw ex;               
              }//end if not configured to ignore errors
              else
              {
                //configured to ignore harvester errors and process all targets
                s_log.warn("GC OCM Harvester: Harvester Job has more than "
                  + NUM_OF_TGT_EXCEPTIONS_TO_IGNORE
                  + " consecutive harvester errors. Harvester will still try to harvest as" 
                  + " many as target as possible. Please look for Harvester errors in logs to get more details.");
              }
            }//end if consecutive errors exceeds limit
          }
        }//end catch exception
      }//end for all targets in batch to process
    }//end for all batches

    // report if too many targets failed to get OCM names
    if (unresolvedNameErrors >= NUM_OF_TGT_EXCEPTIONS_TO_IGNORE)
    {
      // The summary adds the full count to the capped per-target logging, and is written only when
      // the cap was reached.
      s_log.error("GC OCM Harvester: "
        + "Could not determine OCM target name for a total of "
        + unresolvedNameErrors + " targets");
    }
  }

  /**
   * Generates data files for given em target.
   * 
   * @param collectionMgr   collection manager to use for collections
   * @param conn            db repository connection
   * @param targetName      name of em target whose data is to be collected
   * @param targetType      type of em target whose data is to be collected
   * @param className       display name of em target
   * @param hostName        name of host of em target
   * @param timeZone        time zone of host of em target
   * @param emLocation      oracle home of em target
   * @param metadata        Harvester metadata
   * @param discoveredTargetName discovered target name
   *
   * @throws HarvesterException if any error happened.
   */
  private static void generateDataFilesForEMTarget(
    GcCollectionMgr collectionMgr,
    OracleConnection conn,
    String targetName,
    String targetType,
    String className,
    String hostName,
    String timeZone,
    String emLocation,
    HarvesterMetadata metadata, 
    String discoveredTargetName)
    throws HarvesterException
  {
    // Tracking rows arrive sorted by addl_target_info with nulls first, then by snapshot type,
    // then by table name with nulls first. Each (addl info, snapshot type) group is therefore
    // contiguous, and its unchanged-metrics row, if any, comes first. The loop below relies on
    // this order to emit one data file per group.
    ArrayList currTargetMetrics = 
      getMetricsForTarget(conn, targetName, targetType);
    
    // safeguard 
    if (currTargetMetrics == null)
    {
      // Only a null list is treated as a vanished target. The method returns without a file and
      // without an exception, so the caller counts it as a success.
      String errMsg = 
        "Failed to get any metrics from OCM tracking table for target "
          + targetName + " of type " + targetType
          + " even though the target is in the staging table: "
          + "target was most likely removed";
      s_log.debug("GC OCM Harvester: " + errMsg);
      return;
    }
    
    // prepare to iterate
    int metricsNum = currTargetMetrics.size();
    // Whether the group being built gets a data file. Any row with a table name raises it, and it
    // is lowered only at the start of an OCheck group whose first row is unchanged. It is not
    // reset when an ordinary group starts.
    boolean produce = true;
    // True while the current group is an Oracle home group: its addl_target_info is set and the
    // target type is not one of the five types whose addl_target_info holds a location. While it
    // is true, rows' own snapshot types are not read.
    boolean homeTable = false;
    String ocmTargetType  = null;
    String prevOCMSnapshotType = null;
    String emSnapshotType = null;
    String addlTargetInfo = null;
    String prevAddlTargetInfo = null;
    String addlTargetInfoLower = null;
    String prevAddlTargetInfoLower = null;
    // Snapshot metadata of the current group, looked up once at each group start and used by
    // addOCMMetricsToList for every row of that group. OCheck and adrInfo groups neither refresh
    // it nor add metrics.
    HarvesterSnapshotMD hsMD = null;

    // Column positions in the select list of getMetricsForTarget: addl info, snapshot type, table
    // name (null when unchanged) and lowercase addl info.
    final int ADDL_TGT_INFO_IND = 0;
    final int SNAPSHOT_TYPE_IND = 1;
    final int TABLE_NAME_IND = 2;
    final int ADDL_TGT_INFO_LOWER_IND = 3;
    
    // Null until the first group starts. The i == 0 test comes first in the boundary condition, so
    // this is never dereferenced while null.
    String prevEMSnapshotType = null;
    // OCM metric metadata collected for the current group. A fresh list is created at each group
    // start, after the previous one has been handed to generateDataFile.
    ArrayList cols = new ArrayList();
    for (int i = 0; i < metricsNum; i++)
    {
      Object[] temp = (Object[]) currTargetMetrics.get(i);
      addlTargetInfo = (String) temp[ADDL_TGT_INFO_IND];
      addlTargetInfoLower = (String) temp[ADDL_TGT_INFO_LOWER_IND];
      // oracle home rows keep the snapshot type set for the home
      if (!homeTable)
      {
        // Within a home group emSnapshotType stays oracle_home_config, so a row's own snapshot
        // type cannot trigger a boundary; only a change of addl_target_info ends the group.
        emSnapshotType = (String) temp[SNAPSHOT_TYPE_IND];
      }
      String tableName = (String) temp[TABLE_NAME_IND];
      // Tested on the effective snapshot type, so rows inside a home group are never treated as
      // OCheck.
      boolean isOCheck = emSnapshotType.equals("OCheck");
      // Only the MGMT_ECM_ADR_INFO table of oracle_db_adrinfo counts here. MGMT_ECM_SCN_INFO rows
      // filed under oracle_db_adrinfo by the 11.2 resync go through the metadata lookup. An
      // unchanged row has a null table name, so it is not adrInfo either.
      boolean adrInfo = emSnapshotType.equals("oracle_db_adrinfo") && "MGMT_ECM_ADR_INFO".equals(tableName);
      boolean prevProduce = produce;	// the flag of the group flushed below

      // produce is raised by any changed row before the boundary test, which is why the previous
      // group's value was saved first. Example: an OCheck group whose only row is unchanged ends
      // with produce false. If the next row has a table name, produce turns true here while
      // prevProduce still holds false, so the OCheck group gets no file and the new group does.
      if (tableName != null)
      {
        produce = true;
      }

      // A new group starts on the first row, when addl_target_info changes (including from null to
      // a value), or when the effective snapshot type changes. Because null addl info sorts first,
      // once a home group starts every later row also carries addl info. Example: rows (null,
      // db_config, null), (null, db_config, T1) and (H1, host_configuration, null) form two
      // groups, the second starting at the third row.
      if (i == 0
          || (prevAddlTargetInfo == null && addlTargetInfo != null)
          || (prevAddlTargetInfo != null && !prevAddlTargetInfo
              .equals(addlTargetInfo))
          || !prevEMSnapshotType.equals(emSnapshotType)
         )
      {
        // skip this snapshot if this is an ocheck and
        // collection of this snapshot type has not changed
        if (isOCheck && (tableName == null))
        {
          // An OCheck group opened by an unchanged row is not produced, unless a later changed row
          // in the same group raises the flag again at the top of the loop.
          produce = false;
        }

        // flush out existing data files for existing addlTgtInfo and
        // snapshot type
        if (i > 0)
        {
          // For weblogic targets and oracle_vm_guest types addl_target_info contains
          // correct value for oracle_home
          if ((("oracle_vm_guest".equals(targetType)) && 
               GCVersion.pre11_2GC())
              || "weblogic_domain".equals(targetType)
              || "weblogic_cluster".equals(targetType)
              || "oracle_ias_farm".equals(targetType)
              || "j2ee_application".equals(targetType))
          {
            // For these types the group's addl_target_info is the location passed to the file;
            // oracle_vm_guest qualifies only before 11.2. The parameter itself is overwritten, so
            // the value carries into later groups and into the final flush.
            emLocation = prevAddlTargetInfo;
          }

          // The previous group is written with the state saved when it started: its EM and OCM
          // snapshot types, its OCM target type and its collected metrics. Home groups pass their
          // own path and its lowercase form; other groups pass emLocation and no lowercase form.
          if (prevProduce)
          {
            generateDataFile(
              collectionMgr, 
              conn, targetName, 
              targetType, 
              prevEMSnapshotType,
              ocmTargetType, 
              prevOCMSnapshotType, 
              homeTable? prevAddlTargetInfo : emLocation,
              homeTable? prevAddlTargetInfoLower : null, 
              className, hostName, timeZone, cols, discoveredTargetName);
          }
        }

        // redefine metadata appropriately
        cols = new ArrayList();
        // Decided from the row that opens the group. The five listed types use addl_target_info as
        // a location, not as an Oracle home identifier.
        homeTable = (addlTargetInfo != null) 
          && (!("oracle_vm_guest".equals(targetType)))
          && !("weblogic_domain".equals(targetType))
          && !("weblogic_cluster".equals(targetType))
          && !("oracle_ias_farm".equals(targetType))
          && !("j2ee_application".equals(targetType));

        if (homeTable)
        {
          // Both the effective type and the snapshot type are replaced for the home group.
          // Reassigning the parameter does not affect the caller's variable, but within this
          // method it stays oracle_home for all later rows, which by the sort order also carry
          // addl info.
          targetType = "oracle_home";
          emSnapshotType = "oracle_home_config";
        }

        String OCMSnapshot_Type = null;
        String OCM_Target_type = null;

        // OCheck and ADR info groups need no snapshot metadata. Their OCM types equal the EM ones
        // and no metrics are added for them below, so their data files go out with an empty metric
        // list.
        if (isOCheck || adrInfo)
        {
          OCMSnapshot_Type = emSnapshotType;
          OCM_Target_type = targetType;
        }
        else
        {
          // get md for metrics of given snapshot type
          hsMD = metadata.getSnapshotMD(targetType, emSnapshotType);

          // An unknown snapshot type aborts this target with an exception whose 15-character
          // prefix is "Unrecognized sn". Earlier groups of the same target have already been
          // handed to the collection manager.
          if (hsMD == null)
          {
            throw new HarvesterException("Unrecognized snapshot type "
                + emSnapshotType + " for target type " + targetType);
          }
          
          OCMSnapshot_Type = hsMD.getOCMSnapshotType();
          OCM_Target_type = hsMD.getOCMTargetType();
        }

        // Saved so that the next boundary test, and the flush of this group, use the values of the
        // row that opened it.
        prevAddlTargetInfo = addlTargetInfo;
        prevAddlTargetInfoLower = addlTargetInfoLower;        
        prevEMSnapshotType = emSnapshotType;
        ocmTargetType = OCM_Target_type;
        prevOCMSnapshotType = OCMSnapshot_Type;
      }

      // add metrics for given target, snapshot type, and table name
      // to the list we'll pass along to the collection manager for collection.
      if (!isOCheck && !adrInfo)
      {
        // Unchanged rows have a null table name and add nothing, so a group with only unchanged
        // metrics is flushed with an empty list whenever produce is set.
        addOCMMetricsToList(
          hsMD, targetType, emSnapshotType, tableName, cols);
      }      
    } // end of for (int i = 0; i < metricsNum; i++)

    // generate datafile for last element
    // For weblogic targets and oracle_vm_guest types addl_target_info contains
    // correct value for oracle_home
    if ((("oracle_vm_guest".equals(targetType)) && 
         GCVersion.pre11_2GC())
        || "weblogic_domain".equals(targetType)
        || "weblogic_cluster".equals(targetType)
        || "oracle_ias_farm".equals(targetType)
        || "j2ee_application".equals(targetType))
    {
      // Same location override as inside the loop, using the last row's addl_target_info, which
      // after the loop belongs to the final group.
      emLocation = addlTargetInfo;
    }

    // The final group has no following boundary, so it is written here under the current produce
    // flag. For this group emSnapshotType still equals the prevEMSnapshotType saved at its start,
    // because only a boundary changes the snapshot type a group is keyed on.
    if (produce)
    {
      generateDataFile(
        collectionMgr, 
        conn, 
        targetName, 
        targetType, 
        emSnapshotType,
        ocmTargetType, 
        prevOCMSnapshotType, 
        homeTable? addlTargetInfo : emLocation,
        homeTable? addlTargetInfoLower : null, 
        className, 
        hostName, 
        timeZone, 
        cols,
        discoveredTargetName);
    }
  }

  /**
   * Sends one group to the collection manager along with the shared uploader. The GcCollectionInfo
   * describes the target, the EM and OCM types, the location and the metric list. The
   * UploadCallBack is told whether any metrics were collected, which is true when cols is
   * non-empty.
   */
  private static void generateDataFile(
    GcCollectionMgr collectionMgr,
    OracleConnection conn,
    String tgtNameForCollection,
    String target_type,
    String prevEMSnapshotType,
    String ocmTargetType,
    String prevOCMSnapshotType,
    String addlTgtInfo,
    String addlTgtInfoLower,
    String className, String hostName, String timeZone, ArrayList cols, 
    String discoveredTargetName)
    throws HarvesterException
  {
    // call manager
    collectionMgr.collectAndPersistGcMetrics(
      new GcCollectionInfo(
        conn, tgtNameForCollection, className, discoveredTargetName, target_type,
        prevEMSnapshotType,
        timeZone,
        hostName,
        addlTgtInfo, 
        addlTgtInfoLower,
        ocmTargetType,
        prevOCMSnapshotType,
        cols),
        GCUploadManager.getGCUploaderInstance(), 
        new UploadCallBack(tgtNameForCollection, target_type, addlTgtInfo,
            prevEMSnapshotType, cols.isEmpty() ? false : true, conn), 
        conn);
  }

  /**
   * @param conn           db repository connection
   * @param currIndexstart first staging index of the batch (inclusive)
   * @param currIndexEnd   last staging index of the batch (exclusive)
   * @return rows of target data for the batch
   */
  private static ArrayList getTargetsBatch(
    OracleConnection conn, 
    int currIndexstart, 
    int currIndexEnd)
    throws HarvesterException
  {
    // get em targets batch to process
    ArrayList targetBatchTypeParms = new ArrayList(1);
    // Two Integer binds of numeric type 2 fill the idx >= ? and idx < ? placeholders that both
    // GET_TARGET_BATCH variants share. The end bound is exclusive, so [1,257) covers 256 staged
    // targets.
    targetBatchTypeParms.add(new Object [] 
      { new Integer(currIndexstart),new Integer(currIndexEnd) });

    ArrayList batchToProcess = null;
    try
    {
      // Seven string result columns in the query's select-list order, which generateDataFiles
      // reads by position.
      batchToProcess = 
        TrackUtilities.executePreparedStatement(
          conn, getQuery("GET_TARGET_BATCH"), 
          new int[] {2, 2}, 
          targetBatchTypeParms,
          new int[] {1, 1, 1, 1, 1, 1, 1}, 
          new int[] {256, 64, 256, 256, 64, 1024, 256}, false);
    }
    catch (Exception ex)
    {
      String errMsg = "Failed to get a batch of targets to process: " 
        + ex.getMessage();
      s_log.error("GC OCM Harvester: " + errMsg);
      throw new HarvesterException(errMsg, ex);
    }
    // May be null or empty; the caller skips such batches.
    return batchToProcess;
  }

  /**
   * @param conn db repository connection
   * @return the max staging index, or -1 if there is none
   */
  private static int getMaxStagingIndex(
    OracleConnection conn)
    throws HarvesterException
  {
    ArrayList res = null;
    try
    {
      // MAX over an empty table still returns one row holding NULL, so an empty staging table
      // yields -1 below rather than an error. The empty-result check only trips if TrackUtilities
      // returns no rows at all.
      res = TrackUtilities.executePreparedStatement(
        conn, "SELECT max(idx) FROM mgmt_ocm_upl_metrics_tmp", 
        null, null,
        new int [] { 2 }, new int [] { 0 }, false);
    }
    catch (Exception ex)
    {
      String errMsg = 
        "Failed to get maximum staging index: " + ex.getMessage();
      s_log.error("GC OCM Harvester: " + errMsg);
      throw new HarvesterException(errMsg, ex);
    }

    if(res == null || res.isEmpty())
    {
      String errMsg = 
        "Failed to get maximum staging index: is the staging table empty?";
      s_log.error("GC OCM Harvester: " + errMsg);
      throw new HarvesterException(errMsg);
    }
    
    // With -1, the batch loop test 1 <= -1 fails at once and no batch is queried. The numeric
    // result (type 2) is cast to Integer here.
    return ((Object []) res.get(0))[0] == null 
      ? -1 
      : ((Integer) ((Object []) res.get(0))[0]).intValue();
  }

  /**
   * Goes through the tracking table to get metrics we need to perform
   * collection for. The table name is null for metrics that have not
   * changed.
   *
   * @param conn             database repository connection
   * @param currEmTarget     oracle em target currently being processed
   * @param currEmTargetType type of oracle em target currently being processed
   * 
   * @return rows of additional target info, snapshot type, table name and
   *         lowercase additional target info
   *
   * @throws HarvesterException if any error happened.
   */
  private static ArrayList getMetricsForTarget(
    OracleConnection conn, 
    String currEmTarget, 
    String currEmTargetType)
    throws HarvesterException
  {
    ArrayList targetParms = new ArrayList(1);
    targetParms.add(new Object [] 
      { currEmTargetType, currEmTarget });

    ArrayList currTargetMetrics = null;
    // DISTINCT combined with the CASE on is_changed folds all unchanged metrics of one (addl info,
    // snapshot type) pair into a single row with a null table name. The scalar subquery looks the
    // target up as a host, so addl_target_info_lower is set only for a host whose category_prop_1
    // mentions Windows. The ORDER BY is the grouping contract that generateDataFilesForEMTarget
    // depends on.
    String query =
      "  SELECT DISTINCT um.addl_target_info, um.snapshot_type, \n"
    + "         CASE WHEN um.is_changed = 1 THEN um.table_name\n"
    + "              ELSE NULL END AS table_name,\n" 
    + "         (SELECT (\n"
    + "            CASE \n"
    + "              WHEN INSTR(NLS_UPPER(t2.category_prop_1), 'WINDOWS') != 0 THEN\n"
    + "                NLS_LOWER(um.addl_target_info)\n"
    + "              ELSE NULL\n"
    + "            END)\n"
    + "          FROM mgmt_targets t2\n"
    + "          WHERE t2.target_name = um.target_name\n"
    + "          AND t2.target_type = 'host') addl_target_info_lower\n"
    + "    FROM mgmt_ocm_upl_metrics um\n"
    + "   WHERE um.target_type = ?\n"
    + "     AND um.target_name = ?  \n"
    + "   ORDER BY um.addl_target_info NULLS FIRST, um.snapshot_type,\n"
    + "            table_name DESC NULLS FIRST \n";
    try
    {
      // Binds the target type first and then the name, matching the placeholder order; all four
      // result columns are read as strings.
      currTargetMetrics = TrackUtilities.executePreparedStatement(conn, query,
        new int[] { 1, 1 },
        targetParms,
        new int[] { 1, 1, 1, 1 },
        new int[] { 128, 64, 30, 128},
        false);
    }
    catch (Exception ex)
    {
      String errMsg = 
        "Failed to get changed metrics and unchanged snapshots for target "
          + currEmTarget + " of type " + currEmTargetType
          + ": " + ex.getMessage();
      s_log.error("GC OCM Harvester: " + errMsg);
      throw new HarvesterException(errMsg, ex);
    }
    // Returned as TrackUtilities produced it; the caller treats null as a vanished target.
    return currTargetMetrics;
  }

  /**
   * Adds OCM metrics for given target, snapshot type, and table name to
   * the list of metrics used for collection. 
   *
   * @param hsMD         metadata of the snapshot type
   * @param targetType   type of em target currently being processed
   * @param snapshotType snapshot type of the metric
   * @param tableName    metric table name; nothing is added if null
   * @param list         list to add the OCM metrics to
   *
   * @throws HarvesterException if the metric is not recognized.
   */
  private static void addOCMMetricsToList(
    HarvesterSnapshotMD hsMD, String targetType, String snapshotType,
    String tableName, ArrayList list)
    throws HarvesterException
  {
    // A null table name marks unchanged metrics, so nothing is collected for it.
    if (tableName == null)
    {
      return;
    }

    // hsMD is set by the caller at each non-OCheck group start. A table with no mapping in it
    // aborts the target with an "Unrecognized metric" error.
    HarvesterEMMetricMD ecmMD = hsMD.getEMMetricMD(tableName);
    if (ecmMD == null)
    {
      throw new HarvesterException("Unrecognized metric "
          + tableName + " in snapshot type " + snapshotType
          + " for target type " + targetType);
    }

    HarvesterOCMMetricMD[] ocmMDs = ecmMD.getOCMMetrics();
    // A table with no OCM metrics adds nothing. The list is not de-duplicated, so an OCM metric
    // reached from two tables is added twice.
    if (ocmMDs != null)
    {
      for (int i = 0; i < ocmMDs.length; i++)
      {
        list.add(ocmMDs[i]);
      }
    }
  }


  /**
   * Performs periodic "full update" collection for configuration changes.
   * 
   * @param conn database repository connection.
   */
  private static void performPeriodicCollectionUpdates(
    OracleConnection conn)
  {
    OracleCallableStatement stmt = null;
    // Failures here are logged both locally and in the repository but not thrown, so data
    // generation still runs. In contrast, a failure in performHistoryBasedUpdates ends the job.
    try
    {
      // The SQL below flags for collection the metrics for which "full updates"
      // are due, as tracked in mgmt_ocm_upl_periodic_full. If flagging all
      // rows at once fails, the rows are flagged in chunks.
      String sql = // PL/SQL block
      "DECLARE \n"
      + "  l_cur_date DATE := sysdate;\n"
      + "\n"
      + "  -- selects metrics to be updated \n"
      + "  CURSOR full_update_metrics IS\n"
      + "    SELECT target_type, snapshot_type, table_name\n"
      + "      FROM mgmt_ocm_upl_periodic_full f\n"
      + "     WHERE f.last_update IS NULL\n"
      + "        OR f.last_update + f.period < l_cur_date;\n"
      + "BEGIN\n"
      + "\n"
      + "  FOR f IN full_update_metrics LOOP\n"
      + "    BEGIN \n"
      + "      UPDATE mgmt_ocm_upl_metrics m\n"
      + "         SET m.is_changed = 1\n"
      + "       WHERE m.target_type = f.target_type\n"
      + "         AND m.snapshot_type = f.snapshot_type\n"
      + "         AND m.table_name = f.table_name;\n"
      + "\n"
      + "      UPDATE mgmt_ocm_upl_periodic_full pf \n"
      + "         SET pf.last_update = l_cur_date\n"
      + "       WHERE pf.target_type = f.target_type\n"
      + "         AND pf.snapshot_type = f.snapshot_type\n"
      + "         AND pf.table_name = f.table_name; \n"
      + "\n"
      + "      COMMIT;\n"
      + "\n"
      + "    EXCEPTION WHEN OTHERS THEN\n"
      + "\n"
      + "      -- perform update in chunks\n"
      + "      DECLARE\n"
      + "        l_num NUMBER;\n"
      + "      BEGIN\n"
      + "\n"
      + "        LOOP\n"
      + "          UPDATE mgmt_ocm_upl_metrics m\n"
      + "           SET m.is_changed = 1\n"
      + "         WHERE m.is_changed = 0\n"
      + "           AND m.target_type = f.target_type\n"
      + "           AND m.snapshot_type = f.snapshot_type\n"
      + "           AND m.table_name = f.table_name\n"
      + "           AND ROWNUM <= MGMT_GLOBAL.MAX_COMMIT; \n"
      + "\n"
      + "          l_num := SQL%ROWCOUNT;\n"
      + "\n"
      + "          COMMIT;\n"
      + "\n"
      + "          EXIT WHEN l_num < MGMT_GLOBAL.MAX_COMMIT;\n"
      + "        END LOOP; \n"
      + "\n"
      + "        UPDATE mgmt_ocm_upl_periodic_full pf\n"
      + "           SET pf.last_update = l_cur_date\n"
      + "         WHERE pf.target_type = f.target_type\n"
      + "           AND pf.snapshot_type = f.snapshot_type\n"
      + "           AND pf.table_name = f.table_name;\n"
      + "\n"
      + "        COMMIT;\n"
      + "\n"
      + "      EXCEPTION WHEN OTHERS THEN\n"
      + "\n"
      + "        MGMT_LOG.LOG_ERROR('GCHARVESTER', -203, \n"
      + "          'Encountered a problem during full periodic updates for target type ' ||\n"
      + "          f.target_type || ', snapshot type ' || f.snapshot_type || ', metric ' || \n"
      + "          f.table_name || ': ' || SQLCODE || ': ' || SQLERRM,\n"
      + "          v_log_level_in =>  MGMT_GLOBAL.G_ERROR); \n"
      + "\n"
      + "        RAISE;\n"
      + "\n"
      + "      END;\n"
      + "    END;\n"
      + "  END LOOP; -- over full_update_metrics\n"
      + "END;\n";

      // execute the block
      stmt = 
        (OracleCallableStatement) conn.prepareCall(sql);
      // l_cur_date is fixed once, so every row updated in this run gets the same last_update. A
      // row is due when last_update is null or last_update plus period (in days) is earlier than
      // now; with a period of 30 and a last update 31 days ago, it is flagged. Each due row
      // commits separately, so rows finished before a failure stay flagged. The fallback flags
      // only rows still at 0, in MAX_COMMIT chunks, and stops when a chunk comes back short. If
      // the fallback also fails, the error is logged and re-raised, ending the loop.
      stmt.execute();
    }
    catch (SQLException ex)
    {
      String errMsg = 
        "Failed to populate OCM metrics based on full periodic updates: " 
          + ex.getMessage();
      s_log.error("GC OCM Harvester: " + errMsg);
      
      // The message is also written to the repository log through HarvesterUtil.
      HarvesterUtil.logToRepository(conn, errMsg);
    }
    finally
    {
      JDBCUtil.close(stmt);
    }
  }

  /**
   * Release temp tables that may hold much row-wise data.
   * 
   * @param conn database repository connection.
   */
  private static void connectionCleanup(OracleConnection conn)
  {
    // Runs from the finally block of performOCMCollections. TRUNCATE is DDL, so it goes through
    // EXECUTE IMMEDIATE and commits implicitly. The staging table is truncated again at the start
    // of prepareTargetsForShipment.
    OracleCallableStatement stmt = null;
    try
    {
      // Try to release the metrics tracking temp table.
      stmt = (OracleCallableStatement) conn.prepareCall(
        "BEGIN EXECUTE IMMEDIATE 'TRUNCATE TABLE mgmt_ocm_upl_metrics_tmp'; END;"); 
      stmt.execute();
    }
    catch (SQLException ex)
    {
      String errMsg = 
        "Failed to release OCM temp tables: " + ex.getMessage();
      // Errors are logged rather than thrown, so this cleanup cannot replace an exception already
      // propagating out of the job.
      s_log.error("GC OCM Harvester: " + errMsg);
      
      HarvesterUtil.logToRepository(conn, errMsg);
    }
    finally
    {
      JDBCUtil.close(stmt);
    }

  }

  /**
   * Helper to return different queries used depending upon GC version.
   * 
   * @param queryName
   * @return the query text, or null for an unknown query name
   */
  static String getQuery(String queryName)
  {
    // Read on every call, so each query name resolves to its pre-11.2 or later variant for the
    // repository at hand. An unrecognised name falls through every test and returns null.
    boolean pre112Mode = GCVersion.pre11_2GC();
    
    // Used by getTargetsBatch. Both variants take the two idx bounds and return the same seven
    // columns, in the order generateDataFiles reads them.
    if (queryName.equals("GET_TARGET_BATCH"))
    {
      if(pre112Mode)
      {
        // Pre-11.2 batch query. Guest VM rows are mapped to their server pool target through
        // mgmt_virt_vm_master, using the UUID after the second underscore of addl_target_info. For
        // 'id1_APPEND_uuid1', an id without underscores, instr finds underscores at 4 and 11, so
        // substr from 12 gives 'uuid1'. The guest's name replaces the target and display names.
        // oracle_vm_server_host rows match the oracle_vm_server target of the same name.
        return  // Query
          "  SELECT temp.target_name, temp.target_type, temp.display_name, temp.host_name, temp.timezone_region,  \n"
          + "    (  /* lowercase home path if find host and it runs any kind of Windows */\n"
          + "                  COALESCE (  \n" 
          + "           (SELECT (      \n"
          + "              CASE       \n"
          + "            WHEN INSTR(NLS_UPPER(t2.category_prop_1), 'WINDOWS') != 0 THEN  \n"
          + "              NLS_LOWER(p.property_value) \n"
          + "            ELSE p.property_value \n"
          + "              END) \n"
          + "            FROM mgmt_targets t2 \n"
          + "            WHERE t2.target_name = temp.host_name \n"
          + "            AND t2.target_type = 'host'), \n"
          + "           p.property_value) ) home,                        \n"
          + "           null discovered_name --mgmt_targets.discovered_name is not present in pre112 so null\n"
          + "  FROM mgmt_target_properties p,  \n"
          + "     (SELECT t.target_guid, (CASE WHEN o.target_type = 'oracle_vm_guest' THEN o.target_name ELSE t.target_name END) target_name, \n"
          + "             o.target_type ,(CASE WHEN o.target_type = 'oracle_vm_guest' THEN o.target_name ELSE t.display_name END) display_name, \n"
          + "             t.host_name, t.timezone_region , o.idx\n"
          + "      FROM   mgmt_ocm_upl_metrics_tmp o, mgmt_targets t \n"
          + "      WHERE ( \n"
          + "             /* look for GVM and its target_guid */\n"
          + "             ( o.target_type = 'oracle_vm_guest' AND\n\n"
          + "               t.target_guid in (\n\n"
        
          + "               SELECT distinct server_pool_guid from mgmt_virt_vm_master, mgmt_ocm_upl_metrics tgt_info \n"
          + "                    where vm_uuid = (substr ( tgt_info.addl_target_info, instr( tgt_info.addl_target_info,'_',1,2 )+1 ) )\n"
          + "                    and tgt_info.target_name = o.target_name\n"
          + "                    and tgt_info.target_type = 'oracle_vm_guest'\n\n\n"

          + "               )\n"
          + "             )\n"
          + "      OR (\n"
          + "               o.target_type = 'oracle_vm_server_host' AND\n"
          + "               t.target_type = 'oracle_vm_server' AND\n"
          + "               t.target_name = o.target_name\n"
          + "      )\n"
          + "             /* or look for other target types and there target_guid */\n"
          + "      OR     ( o.target_type = t.target_type  AND \n"
          + "               o.target_name = t.target_name \n"
          + "             ) )\n\n"
          + "      AND o.idx >= ? AND o.idx < ? )temp  \n\n"
          
          + "  WHERE temp.target_guid = p.target_guid (+) \n"
          + "  AND 'OracleHome' = p.property_name(+) \n"
          + "  ORDER BY temp.idx\n";

      }
      else
      {
        // In 11.2 and later, staged rows join mgmt_targets directly on name and type, so a staged
        // target missing from mgmt_targets produces no row. The OracleHome property is
        // outer-joined and lowercased based on the host, as in the pre-11.2 variant, and
        // discovered_name comes from mgmt_targets.
        return  // Query
          " SELECT  t.target_name, \n"
          + "         t.target_type, \n"
          + "         t.display_name, \n"
          + "         t.host_name, \n"
          + "         t.timezone_region,\n"
          + "         /* lowercase home path if find host and it runs any kind of Windows */\n"
          + "         COALESCE (\n"
          + "           (SELECT (\n"
          + "              CASE \n"
          + "                WHEN INSTR(NLS_UPPER(t2.category_prop_1), 'WINDOWS') != 0 THEN\n"
          + "                  NLS_LOWER(p.property_value)\n"
          + "                ELSE p.property_value\n"
          + "              END)\n"
          + "            FROM mgmt_targets t2\n"
          + "            WHERE t2.target_name = t.host_name\n"
          + "            AND t2.target_type = 'host'),\n"
          + "           p.property_value) home,\n"
          + "         t.discovered_name discovered_name\n"
          + "    FROM mgmt_ocm_upl_metrics_tmp o, \n"
          + "           mgmt_targets t, \n"
          + "         mgmt_target_properties p\n"
          + "   WHERE o.idx >= ? AND o.idx < ?\n"
          + "     AND t.target_name = o.target_name\n"
          + "     AND t.target_type = o.target_type\n"
          + "     AND t.target_guid = p.target_guid (+)\n"
          + "     AND 'OracleHome' = p.property_name(+)\n"
          + "   ORDER BY o.idx\n";
      }
    }
    // Adds tracking rows for target types that appear in mgmt_ocm_upl_md_tbls but not in
    // mgmt_ocm_upl_metrics. It loops type by type and commits after each type. Any error is logged
    // with code -201 and re-raised.
    if (queryName.equals("ADD_TARGETS_FOR_NEW_TT"))
    {
      if(pre112Mode)
      {
        // Pre-11.2: virtual machine types and WebLogic-related types get dedicated inserts. Guest
        // VMs are keyed by id and UUID, and domain-related types carry the domain's WebLogicHome.
        // Other types come from current generic snapshots, excluding host_configuration.
        return  // Query  
          "BEGIN  \n"
        + "     -- This is the harvester upgarde scenario WHERE the major version gets upgraded , the procedure will take   \n"
        + "     -- care of adding the new targets coming FROM new target type if were introduced with upgrade  \n"
        + "\n"
        + "     -- Find all the target types which are present in mgmt_ocm_upl_md_tbls but not in mgmt_ocm_upl_metrics  \n"
        + "     -- Loop over each target type and update the mgmt_ocm_upl_metrics if new targets found  \n"
        + "\n"
        + "     FOR record IN ( SELECT DISTINCT(target_type) FROM mgmt_ocm_upl_md_tbls mt    \n"
        + "                     WHERE NOT EXISTS (SELECT target_type FROM mgmt_ocm_upl_metrics um \n"
        + "                                       WHERE um.target_type = mt.target_type))  \n"
        + "     LOOP  \n"
        + "\n"
        + "        -- GVM target type requires special casing\n"
        + "        -- GVM is not a target in EMGC and its snapshot comes from oracle_vm_server target\n"
        + "        IF record.target_type = 'oracle_vm_guest' THEN  \n"
        + "\n"
        + "               -- populate oracle guest vm target type metrics  \n"
        + "               INSERT /*+ APPEND */ INTO mgmt_ocm_upl_metrics  \n"
        + "                 (target_name, target_type, snapshot_type, table_name, addl_target_info)  \n"
        + "                 -- defaults used for:  is_changed  \n"
        + "               SELECT gvm.vm_domain_name, h.target_type, h.snapshot_type, \n"
        + "                      h.table_name, (gvm.vm_ovm_id  || '_APPEND_' || gvm.vm_uuid)  \n"
        + "                 FROM mgmt_virt_vm_master gvm, mgmt_ocm_upl_md_tbls h  \n"
        + "                WHERE h.target_type = 'oracle_vm_guest'\n"
        + "                  AND gvm.vm_ovm_id is not null\n"
        + "                  AND h.snapshot_type = 'oracle_ovm_vm_config';  \n"
        + "\n"
        + "        -- OVSP target type requires special casing\n"
        + "        -- OVSP is a repository side target in EMGC and does not have any snapshot\n"
        + "        ELSIF  record.target_type = 'oracle_vm_server_pool' THEN  \n"
        + "\n"
        + "             -- populate oracle vm server pool target type metrics  \n"
        + "               INSERT /*+ APPEND */ INTO mgmt_ocm_upl_metrics  \n"
        + "                 (target_name, target_type, snapshot_type, table_name)  \n"
        + "                 -- defaults used for:  addl_target_info, is_changed  \n"
        + "               SELECT t.target_name, t.target_type, h.snapshot_type, h.table_name  \n"
        + "                 FROM mgmt_targets t, mgmt_ocm_upl_md_tbls h  \n"
        + "                WHERE t.target_type = 'oracle_vm_server_pool'  \n"
        + "                  AND h.target_type = 'oracle_vm_server_pool';  \n"
        + "\n"
        + "        ELSIF  record.target_type = 'oracle_vm_server_host' THEN\n"
        + "\n"
        + "             -- populate oracle vm server host target type metrics\n"
        + "               INSERT /*+ APPEND */ INTO mgmt_ocm_upl_metrics\n"
        + "                 (target_name, target_type, snapshot_type, table_name)\n"
        + "                 -- defaults used for:  addl_target_info, is_changed\n"
        + "               SELECT t.target_name, 'oracle_vm_server_host', h.snapshot_type, h.table_name\n"
        + "                 FROM mgmt_targets t, mgmt_ocm_upl_md_tbls h\n"
        + "                WHERE t.target_type = 'oracle_vm_server'\n"
        + "                  AND h.target_type = 'oracle_vm_server_host';\n"
        + "\n"
        + "        -- weblogic domain target type requires special casing\n"
        + "        ELSIF  record.target_type = 'weblogic_domain' THEN  \n"
        + "             -- populate weblogic domain target type metrics  \n"
        + "               INSERT /*+ APPEND */ INTO mgmt_ocm_upl_metrics  \n"
        + "                 (target_name, target_type, snapshot_type, table_name, addl_target_info)  \n"
        + "                 -- defaults used for:  is_changed  \n"
        + "               SELECT t.target_name, t.target_type, h.snapshot_type, h.table_name, p.property_value \n"
        + "                 FROM mgmt_targets t, mgmt_ocm_upl_md_tbls h, mgmt_target_properties p  \n"
        + "                WHERE t.target_type = 'weblogic_domain'\n"
        + "                  AND h.target_type = t.target_type \n"
        + "                  AND p.target_guid = t.target_guid \n"
        + "\t\t  AND p.property_name = 'WebLogicHome';\n"
        + "\n"
        + "        -- weblogic_cluster/j2ee_application target types requires special casing\n"
        + "        ELSIF  (record.target_type = 'weblogic_cluster' OR\n"
        + "\t\trecord.target_type = 'j2ee_application') THEN\n"
        + "             -- populate weblogic cluster target type metrics\n"
        + "               INSERT /*+ APPEND */ INTO mgmt_ocm_upl_metrics\n"
        + "                 (target_name, target_type, snapshot_type, table_name, addl_target_info)\n"
        + "                 -- defaults used for:  is_changed\n"
        + "               SELECT t.target_name, t.target_type, h.snapshot_type, h.table_name, p.property_value\n"
        + "                 FROM mgmt_targets t, mgmt_ocm_upl_md_tbls h, mgmt_target_properties p, mgmt_target_assocs assocs, mgmt_targets domain\n"
        + "                WHERE t.target_type = record.target_type\n"
        + "                  AND h.target_type = t.target_type\n"
        + "\t\t  AND assocs.source_target_guid = t.target_guid\n"
        + "\t\t  AND domain.target_guid = assocs.assoc_target_guid\n"
        + "\t\t  AND domain.target_type = 'weblogic_domain'\n"
        + "                  AND p.target_guid = domain.target_guid\n"
        + "                  AND p.property_name = 'WebLogicHome'; \n"
        + "\n"
        + "        -- oracle_ias_farm target type requires special casing\n"
        + "        ELSIF  record.target_type = 'oracle_ias_farm' THEN\n"
        + "              -- populate oracle ias farm target type metric\n"
        + "                INSERT /*+ APPEND */ INTO mgmt_ocm_upl_metrics\n"
        + "                 (target_name, target_type, snapshot_type, table_name, addl_target_info)\n"
        + "                 -- defaults used for:  is_changed\n"
        + "               SELECT t.target_name, t.target_type, h.snapshot_type, h.table_name, p.property_value\n"
        + "                 FROM mgmt_targets t, mgmt_ocm_upl_md_tbls h, mgmt_target_properties p, mgmt_target_assocs assocs, mgmt_targets domain\n"
        + "                WHERE t.target_type = record.target_type\n"
        + "                  AND h.target_type = t.target_type\n"
        + "                  AND assocs.source_target_guid = t.target_guid\n"
        + "                  AND domain.target_guid = assocs.assoc_target_guid\n"
        + "                  AND domain.target_type = 'weblogic_domain'\n"
        + "                  AND p.target_guid = domain.target_guid\n"
        + "                  AND p.property_name = 'WebLogicHome'\n"
        + "                  AND assocs.assoc_guid = mgmt_assoc.get_assoc_def_guid('contains', '*');\n"
        + "\n"
        + "        --if a new target type requires special casing , add a new ELSIF  \n"
        + "        -- This is for generic target types  \n"
        + "        ELSE  \n"
        + "               -- populate metrics other than host config and oracle home target type  \n"
        + "               INSERT /*+ APPEND */ INTO mgmt_ocm_upl_metrics  \n"
        + "                 (target_name, target_type, snapshot_type, table_name)  \n"
        + "                 -- defaults used for:  addl_target_info, is_changed  \n"
        + "               SELECT s.target_name, s.target_type, s.snapshot_type, h.table_name  \n"
        + "                 FROM mgmt_ecm_gen_snapshot s, mgmt_ocm_upl_md_tbls h  \n"
        + "                WHERE s.is_current = 'Y'  \n"
        + "                  AND s.target_type = h.target_type  \n"
        + "                  AND s.snapshot_type = h.snapshot_type  \n"
        + "                  AND NOT (s.target_type = 'host' and s.snapshot_type = 'host_configuration')  \n"
        + "                  AND s.target_type = record.target_type;  \n"
        + "\n"
        + "        END IF;  \n"
        + "       COMMIT;\n"
        + "     END LOOP;  \n"
        + "\n"
        + "     EXCEPTION WHEN OTHERS THEN   \n"
        + "\n"
        + "       MGMT_LOG.LOG_ERROR('GCHARVESTER', -201,   \n"
        + "         'Encountered a problem during addtion of new targets for OCM upload: ' ||   \n"
        + "           SQLCODE || ': ' || SQLERRM,   \n"
        + "         v_log_level_in =>  MGMT_GLOBAL.G_ERROR);   \n"
        + "\n"
        + "       RAISE;   \n"
        + "\n"
        + "END;  \n";
      }
      else
      {
        // In 11.2 and later there are no virtual machine cases. The generic insert requires the
        // snapshot's target to still exist and no longer excludes host_configuration. Each new
        // type also gets an OCheck row for every target that has diagnostic check rows.
        return  // Query  
          "BEGIN  \n"
         + "     -- This is the harvester upgarde scenario WHERE the major version gets upgraded , the procedure will take   \n"
         + "     -- care of adding the new targets coming FROM new target type if were introduced with upgrade  \n"
         + "\n"
         + "     -- Find all the target types which are present in mgmt_ocm_upl_md_tbls but not in mgmt_ocm_upl_metrics  \n"
         + "     -- Loop over each target type and update the mgmt_ocm_upl_metrics if new targets found  \n"
         + "\n"
         + "     FOR record IN ( SELECT DISTINCT(target_type) FROM mgmt_ocm_upl_md_tbls mt    \n"
         + "                     WHERE NOT EXISTS (SELECT target_type FROM mgmt_ocm_upl_metrics um \n"
         + "                                       WHERE um.target_type = mt.target_type))  \n"
         + "     LOOP  \n"
         + "         -- weblogic domain target type requires special casing\n"
         + "        IF  record.target_type = 'weblogic_domain' THEN\n"
         + "             -- populate weblogic domain target type metrics\n"
         + "               INSERT /*+ APPEND */ INTO mgmt_ocm_upl_metrics\n"
         + "                 (target_name, target_type, snapshot_type, table_name, addl_target_info)\n"
         + "                 -- defaults used for:  is_changed\n"
         + "               SELECT t.target_name, t.target_type, h.snapshot_type, h.table_name, p.property_value\n"
         + "                 FROM mgmt_targets t, mgmt_ocm_upl_md_tbls h, mgmt_target_properties p\n"
         + "                WHERE t.target_type = 'weblogic_domain'\n"
         + "                  AND h.target_type = t.target_type\n"
         + "                  AND p.target_guid = t.target_guid\n"
         + "                  AND p.property_name = 'WebLogicHome';\n"
         + "\n"
         + "        -- weblogic_cluster/j2ee_application target types requires special casing\n"
         + "        ELSIF  (record.target_type = 'weblogic_cluster' OR\n"
         + "                record.target_type = 'j2ee_application') THEN\n"
         + "             -- populate weblogic cluster target type metrics\n"
         + "               INSERT /*+ APPEND */ INTO mgmt_ocm_upl_metrics\n"
         + "                 (target_name, target_type, snapshot_type, table_name, addl_target_info)\n"
         + "                 -- defaults used for:  is_changed\n"
         + "               SELECT distinct t.target_name, t.target_type, h.snapshot_type, h.table_name, p.property_value\n"
         + "                 FROM mgmt_targets t, mgmt_ocm_upl_md_tbls h, mgmt_target_properties p, mgmt_target_assocs assocs, mgmt_targets domain\n"
         + "                WHERE t.target_type = record.target_type\n"
         + "                  AND h.target_type = t.target_type\n"
         + "                  AND assocs.source_target_guid = t.target_guid\n"
         + "                  AND domain.target_guid = assocs.assoc_target_guid\n"
         + "                  AND domain.target_type = 'weblogic_domain'\n"
         + "                  AND p.target_guid = domain.target_guid\n"
         + "                  AND p.property_name = 'WebLogicHome';\n"
         + "\n"
         + "        -- oracle_ias_farm target type requires special casing\n"
         + "        ELSIF  record.target_type = 'oracle_ias_farm' THEN\n"
         + "              -- populate oracle ias farm target type metric\n"
         + "                INSERT /*+ APPEND */ INTO mgmt_ocm_upl_metrics\n"
         + "                 (target_name, target_type, snapshot_type, table_name, addl_target_info)\n"
         + "                 -- defaults used for:  is_changed\n"
         + "               SELECT t.target_name, t.target_type, h.snapshot_type, h.table_name, p.property_value\n"
         + "                 FROM mgmt_targets t, mgmt_ocm_upl_md_tbls h, mgmt_target_properties p, mgmt_target_assocs assocs, mgmt_targets domain\n"
         + "                WHERE t.target_type = record.target_type\n"
         + "                  AND h.target_type = t.target_type\n"
         + "                  AND assocs.source_target_guid = t.target_guid\n"
         + "                  AND domain.target_guid = assocs.assoc_target_guid\n"
         + "                  AND domain.target_type = 'weblogic_domain'\n"
         + "                  AND p.target_guid = domain.target_guid\n"
         + "                  AND p.property_name = 'WebLogicHome'\n"
         + "                  AND assocs.assoc_guid = mgmt_assoc.get_assoc_def_guid('contains', '*');\n"
         + "\n"
         + "           --if a new target type requires special casing , add a new ELSIF\n"
         + "           -- This is for generic target types\n"
         + "        ELSE\n"
         + "          -- populate metrics other than host config and oracle home target type  \n"
         + "             INSERT /*+ APPEND */ INTO mgmt_ocm_upl_metrics  \n"
         + "                 (target_name, target_type, snapshot_type, table_name)  \n"
         + "                 -- defaults used for:  addl_target_info, is_changed  \n"
         + "             SELECT s.target_name, s.target_type, s.snapshot_type, h.table_name  \n"
         + "             FROM mgmt_ecm_gen_snapshot s, mgmt_ocm_upl_md_tbls h  \n"
         + "             WHERE s.is_current = 'Y'  \n"
         + "               AND s.target_type = h.target_type  \n"
         + "               AND s.snapshot_type = h.snapshot_type  \n"
         + "             --AND NOT (s.target_type = 'host' and s.snapshot_type = 'host_configuration')  \n"
         + "               AND s.target_type = record.target_type\n"
         + "               AND exists (select 'x' from mgmt_targets where target_guid = s.target_guid);  \n"
         + "         END IF;\n"
         + "         COMMIT;\n"
         + "\n"
         + "         INSERT /*+ APPEND */ INTO mgmt_ocm_upl_metrics  \n"
         + "                 (target_name, target_type, snapshot_type, table_name)  \n"
         + "                 -- defaults used for:  addl_target_info, is_changed  \n"
         + "         SELECT distinct tg.target_name, tg.target_type, \n"
         + "                    'OCheck' snapshot_type, \n"
         + "                   'MGMT_DIAGNOSTIC_CHECK_ROWS' table_name\n"
         + "           FROM MGMT_DIAGNOSTIC_CHECK_ROWS d, mgmt_targets tg\n"
         + "          WHERE tg.target_guid = d.target_guid\n"
         + "            AND tg.target_type = record.target_type;  \n"
         + "         COMMIT;\n"
         + "     END LOOP;  \n"
         + "\n"
         + "     EXCEPTION WHEN OTHERS THEN   \n"
         + "\n"
         + "       MGMT_LOG.LOG_ERROR('GCHARVESTER', -201,   \n"
         + "         'Encountered a problem during addtion of new targets for OCM upload: ' ||   \n"
         + "           SQLCODE || ': ' || SQLERRM,   \n"
         + "         v_log_level_in =>  MGMT_GLOBAL.G_ERROR);   \n"
         + "\n"
         + "       RAISE;   \n"
         + "\n"
         + "END;  \n";
      }
    }
    // Full rebuild of the tracking table. Both variants truncate it first and commit after each
    // insert. changes_ts is set to sysdate - 1/(24*6), which is 1/144 of a day or ten minutes
    // earlier, so the next history window overlaps the rebuild instead of leaving a gap.
    if (queryName.equals("RESYNC_CODE"))
    {
      if(pre112Mode)
      {
        // Pre-11.2 inserts cover generic snapshots except host_configuration, server pools, guest
        // VMs, and vm servers filed as oracle_vm_server_host. They also cover WebLogic-related
        // types with WebLogicHome and host configurations. Each Oracle home container whose type
        // is not 'I' on a current host snapshot gets three inventory table rows.
        return  // Query
          "DECLARE\n"
          + "  l_changes_ts DATE;\n"
          + "BEGIN\n"
          + "  -- Initialization / resynch code\n"
          + "  EXECUTE IMMEDIATE 'TRUNCATE TABLE mgmt_ocm_upl_metrics';\n"
          + "\n"
          + "  -- would rather later send duplicate config than miss some changes\n"
          + "  -- assumption: history code does not take more than 10 minutes\n"
          + "  l_changes_ts := sysdate - 1 / (24 * 6); \n"
          + "\n"
          + "  -- populate metrics other than host config and oracle home target type\n"
          + "  INSERT /*+ APPEND */ INTO mgmt_ocm_upl_metrics \n"
          + "    (target_name, target_type, snapshot_type, table_name)\n"
          + "    -- defaults used for:  addl_target_info, is_changed\n"
          + "  SELECT s.target_name, s.target_type, s.snapshot_type, h.table_name\n"
          + "    FROM mgmt_ecm_gen_snapshot s, mgmt_ocm_upl_md_tbls h\n"
          + "   WHERE s.is_current = 'Y'\n"
          + "     AND s.target_type = h.target_type \n"
          + "     AND s.snapshot_type = h.snapshot_type\n"
          + "     AND NOT (s.target_type = 'host' and s.snapshot_type = 'host_configuration');\n"
          + "\n"
          + "  COMMIT;\n"
          + "\n"
          + "  -- populate oracle vm server pool target type metrics\n"
          + "  INSERT /*+ APPEND */ INTO mgmt_ocm_upl_metrics\n"
          + "    (target_name, target_type, snapshot_type, table_name)\n"
          + "    -- defaults used for:  addl_target_info, is_changed\n"
          + "  SELECT t.target_name, t.target_type, h.snapshot_type, h.table_name\n"
          + "      FROM mgmt_targets t, mgmt_ocm_upl_md_tbls h\n"
          + "    WHERE t.target_type = 'oracle_vm_server_pool' \n"
          + "     AND h.target_type = 'oracle_vm_server_pool';\n"
          + "\n"
          + "  COMMIT;\n"
          + "\n"
          + "  -- populate oracle guest vm target type metrics\n"
          + "  INSERT /*+ APPEND */ INTO mgmt_ocm_upl_metrics\n"
          + "    (target_name, target_type, snapshot_type, table_name, addl_target_info)\n"
          + "    -- defaults used for:  is_changed\n"
          + "  SELECT gvm.vm_domain_name, h.target_type, h.snapshot_type, h.table_name, (gvm.vm_ovm_id  || '_APPEND_' || gvm.vm_uuid) \n"
          + "      FROM mgmt_virt_vm_master gvm, mgmt_ocm_upl_md_tbls h \n"
          + "    WHERE h.target_type = 'oracle_vm_guest' \n"
          + "     AND gvm.vm_ovm_id is not null\n"
          + "     AND h.snapshot_type = 'oracle_ovm_vm_config'; \n"
          + "\n"
          + "  COMMIT;\n"
          + "\n"
          + " -- populate vm_server as host\n"
          + " INSERT /*+ APPEND */ INTO mgmt_ocm_upl_metrics\n"
          + "    (target_name, target_type, snapshot_type, table_name)\n"
          + "    -- defaults used for:  addl_target_info, is_changed\n"
          + "  SELECT s.target_name, 'oracle_vm_server_host', s.snapshot_type, h.table_name\n"
          + "    FROM mgmt_ecm_gen_snapshot s, mgmt_ocm_upl_md_tbls h\n"
          + "   WHERE s.is_current = 'Y'\n"
          + "     AND s.target_type = 'oracle_vm_server'\n"
          + "     AND h.target_type = 'oracle_vm_server_host'\n"
          + "     AND s.snapshot_type = h.snapshot_type;\n"
          + "\n"
          + "  COMMIT;\n"
          + "\n"
          + "  -- populate weblogic domain target type metrics\n"
          + "  INSERT /*+ APPEND */ INTO mgmt_ocm_upl_metrics\n"
          + "    (target_name, target_type, snapshot_type, table_name, addl_target_info)\n"
          + "    -- defaults used for: is_changed\n"
          + "  SELECT t.target_name, t.target_type, h.snapshot_type, h.table_name, p.property_value\n"
          + "     FROM mgmt_targets t, mgmt_ocm_upl_md_tbls h, mgmt_target_properties p\n"
          + "    WHERE t.target_type = 'weblogic_domain' \n"
          + "     AND h.target_type = t.target_type\n"
          + "     AND p.target_guid = t.target_guid\n"
          + "     AND p.property_name = 'WebLogicHome';\n"
          + "\n"
          + "  COMMIT;\n"
          + "\n"
          + "  -- populate weblogic_cluster/j2ee_application target type metrics\n"
          + "  INSERT /*+ APPEND */ INTO mgmt_ocm_upl_metrics\n"
          + "    (target_name, target_type, snapshot_type, table_name, addl_target_info)\n"
          + "    -- defaults used for: is_changed\n"
          + "  SELECT t.target_name, t.target_type, h.snapshot_type, h.table_name, p.property_value\n"
          + "     FROM mgmt_targets t, mgmt_ocm_upl_md_tbls h, mgmt_target_properties p, mgmt_target_assocs assocs, mgmt_targets domain\n"
          + "    WHERE t.target_type in ('weblogic_cluster', 'j2ee_application')\n"
          + "     AND h.target_type = t.target_type\n"
          + "     AND assocs.source_target_guid = t.target_guid\n"
          + "     AND domain.target_guid = assocs.assoc_target_guid\n"
          + "     AND domain.target_type = 'weblogic_domain'\n"
          + "     AND p.target_guid = domain.target_guid\n"
          + "     AND p.property_name = 'WebLogicHome';\n"
          + "\n"
          + "  COMMIT;\n"
          + "\n"
          + "  -- populate oracle_ias_farm target type metrics\n"
          + "  INSERT /*+ APPEND */ INTO mgmt_ocm_upl_metrics\n"
          + "    (target_name, target_type, snapshot_type, table_name, addl_target_info)\n"
          + "    -- defaults used for: is_changed\n"
          + "  SELECT t.target_name, t.target_type, h.snapshot_type, h.table_name, p.property_value\n"
          + "     FROM mgmt_targets t, mgmt_ocm_upl_md_tbls h, mgmt_target_properties p, mgmt_target_assocs assocs, mgmt_targets domain\n"
          + "    WHERE t.target_type = 'oracle_ias_farm'\n"
          + "     AND h.target_type = t.target_type\n"
          + "     AND assocs.source_target_guid = t.target_guid\n"
          + "     AND domain.target_guid = assocs.assoc_target_guid\n"
          + "     AND domain.target_type = 'weblogic_domain'\n"
          + "     AND p.target_guid = domain.target_guid\n"
          + "     AND p.property_name = 'WebLogicHome'\n"
          + "     AND assocs.assoc_guid = mgmt_assoc.get_assoc_def_guid('contains', '*');\n"
          + "\n"
          + "  COMMIT;\n"
          + "\n"
          + "  -- populate metrics for host configs\n"
          + "  INSERT /*+ APPEND */ INTO mgmt_ocm_upl_metrics\n"
          + "    (target_name, target_type, snapshot_type, table_name) \n"
          + "    -- defaults used for:  addl_target_info, is_changed\n"
          + "  SELECT s.target_name, s.target_type, s.snapshot_type, h.table_name\n"
          + "    FROM mgmt_ecm_snapshot s, mgmt_ocm_upl_md_tbls h\n"
          + "   WHERE s.is_current = 'Y'\n"
          + "     AND s.target_type = h.target_type\n"
          + "     AND s.snapshot_type = h.snapshot_type\n"
          + "     AND s.target_type = 'host' \n"
          + "     AND s.snapshot_type = 'host_configuration';\n"
          + "\n"
          + "  COMMIT;\n"
          + "\n"
          + "  -- populate oracle home target type metrics\n"
          + "  INSERT /*+ APPEND */ INTO mgmt_ocm_upl_metrics\n"
          + "    (target_name, target_type, snapshot_type, table_name, addl_target_info)\n"
          + "    -- defaults used for:  is_changed\n"
          + "  SELECT s.target_name, s.target_type, s.snapshot_type, h.table_name, c.container_location\n"
          + "    FROM mgmt_ecm_snapshot s, mgmt_inv_container c, \n"
          + "         (SELECT 'ECM$HIST_INV_COMPONENTS' as table_name FROM DUAL \n"
          + "           UNION ALL SELECT 'ECM$HIST_INV_PATCHES' FROM DUAL\n"
          + "           UNION ALL SELECT 'ECM$HIST_INV_PATCHSETS' FROM DUAL) h \n"
          + "   WHERE s.is_current = 'Y'\n"
          + "     AND s.target_type = 'host' \n"
          + "     AND s.snapshot_type = 'host_configuration'\n"
          + "     AND s.snapshot_guid = c.snapshot_guid\n"
          + "     AND c.container_type != 'I';\n"
          + "\n"
          + "  COMMIT;\n"
          + "\n"
          + "  MERGE INTO mgmt_ocm_upl_props p\n"
          + "  USING dual \n"
          + "     ON ( name = 'changes_ts' )\n"
          + "   WHEN MATCHED THEN UPDATE SET p.ts_value = l_changes_ts\n"
          + "   WHEN NOT MATCHED THEN INSERT (name, ts_value)\n"
          + "        VALUES ('changes_ts', l_changes_ts);\n"
          + "\n"
          + "  -- update periodic full table since all its metrics are marked\n"
          + "  UPDATE mgmt_ocm_upl_periodic_full\n"
          + "     SET last_update = sysdate;\n"
          + "\n"
          + "  -- increment resync_seq_num for older code\n"
          + "  UPDATE mgmt_ocm_upl_props\n"
          + "     SET num_value = num_value + 1\n"
          + "   WHERE name = 'resync_seq_num';\n"
          + "\n"
          + "  -- update last full resynch timestamp\n"
          + "  MERGE INTO mgmt_ocm_upl_props p\n"
          + "  USING (SELECT SYSTIMESTAMP AT TIME ZONE 'GMT' AS ts FROM dual) t\n"
          + "     ON ( name = 'last_full_resync_ts_gmt' )\n"
          + "   WHEN MATCHED THEN UPDATE SET p.ts_value = t.ts\n"
          + "   WHEN NOT MATCHED THEN INSERT (name, ts_value) values\n"
          + "        ('last_full_resync_ts_gmt', t.ts);\n"
          + "\n"
          + "  COMMIT;\n"
          + "\n"
          + "EXCEPTION WHEN OTHERS THEN\n"
          + "\n"
          + "  MGMT_LOG.LOG_ERROR('GCHARVESTER', -201,\n"
          + "    'Encountered a problem during [re]initialization of OCM upload: ' ||\n"
          + "      SQLCODE || ': ' || SQLERRM,\n"
          + "    v_log_level_in =>  MGMT_GLOBAL.G_ERROR);\n"
          + "\n"
          + "  RAISE;\n"
          + "\n"
          + "END;\n";

      }
      else
      {   
        // 11.2 and later inserts cover generic snapshots of existing targets except the four
        // WebLogic-related types, which get their own inserts with WebLogicHome. They also add
        // OCheck rows and ADR info rows for databases that are cluster_contains members of a
        // target deployed_on an oracle_dbmachine. Every oracle_database gets SCN info rows. The
        // ADR and SCN rows set last_harvest_ts twelve months back.
        return  // Query
        "DECLARE\n"
        + "  l_changes_ts DATE;\n"
        + "BEGIN\n"
        + "  -- Initialization / resynch code\n"
        + "  EXECUTE IMMEDIATE 'TRUNCATE TABLE mgmt_ocm_upl_metrics';\n"
        + "\n"
        + "  -- would rather later send duplicate config than miss some changes\n"
        + "  -- assumption: history code does not take more than 10 minutes\n"
        + "  l_changes_ts := sysdate - 1 / (24 * 6); \n"
        + "\n"
        + "  INSERT /*+ APPEND */ INTO mgmt_ocm_upl_metrics \n"
        + "    (target_name, target_type, snapshot_type, table_name)\n"
        + "    -- defaults used for:  addl_target_info, is_changed\n"
        + "  SELECT s.target_name, s.target_type, s.snapshot_type, h.table_name\n"
        + "    FROM mgmt_ecm_gen_snapshot s, mgmt_ocm_upl_md_tbls h\n"
        + "   WHERE s.is_current = 'Y'\n"
        + "     AND s.target_type = h.target_type \n"
        + "     AND s.snapshot_type = h.snapshot_type \n"
        + "     --wls targets need to populate additional info with oracle home value\n"
        + "     --so populating them is custom query\n"
        + "     AND h.target_type not in ('weblogic_domain', 'weblogic_cluster',\n"
        + "                               'oracle_ias_farm', 'j2ee_application')\n"
        + "     AND exists (select 'x' from mgmt_targets where target_guid = s.target_guid);  \n"
        + "\n"
        + "  COMMIT;\n"
        + "\n"
        + "   -- populate weblogic domain target type metrics\n"
       + "  INSERT /*+ APPEND */ INTO mgmt_ocm_upl_metrics\n"
       + "    (target_name, target_type, snapshot_type, table_name, addl_target_info)\n"
       + "    -- defaults used for: is_changed\n"
       + "  SELECT t.target_name, t.target_type, h.snapshot_type, h.table_name, p.property_value\n"
       + "     FROM mgmt_targets t, mgmt_ocm_upl_md_tbls h, mgmt_target_properties p\n"
       + "    WHERE t.target_type = 'weblogic_domain'\n"
       + "     AND h.target_type = t.target_type\n"
       + "     AND p.target_guid = t.target_guid\n"
       + "     AND p.property_name = 'WebLogicHome';\n"
       + "\n"
       + "  COMMIT;\n"
       + "\n"
       + "  -- populate weblogic_cluster/j2ee_application target type metrics\n"
       + "  INSERT /*+ APPEND */ INTO mgmt_ocm_upl_metrics\n"
       + "    (target_name, target_type, snapshot_type, table_name, addl_target_info)\n"
       + "    -- defaults used for: is_changed\n"
       + "  SELECT distinct  t.target_name, t.target_type, h.snapshot_type, h.table_name, p.property_value\n"
       + "     FROM mgmt_targets t, mgmt_ocm_upl_md_tbls h, mgmt_target_properties p, mgmt_target_assocs assocs, mgmt_targets domain\n"
       + "    WHERE t.target_type in ('weblogic_cluster', 'j2ee_application')\n"
       + "     AND h.target_type = t.target_type\n"
       + "     AND assocs.source_target_guid = t.target_guid\n"
       + "     AND domain.target_guid = assocs.assoc_target_guid\n"
       + "     AND domain.target_type = 'weblogic_domain'\n"
       + "     AND p.target_guid = domain.target_guid\n"
       + "     AND p.property_name = 'WebLogicHome';\n"
       + "\n"
       + "  COMMIT;\n"
       + "\n"
       + "  -- populate oracle_ias_farm target type metrics\n"
       + "  INSERT /*+ APPEND */ INTO mgmt_ocm_upl_metrics\n"
       + "    (target_name, target_type, snapshot_type, table_name, addl_target_info)\n"
       + "    -- defaults used for: is_changed\n"
       + "  SELECT t.target_name, t.target_type, h.snapshot_type, h.table_name, p.property_value\n"
       + "     FROM mgmt_targets t, mgmt_ocm_upl_md_tbls h, mgmt_target_properties p, mgmt_target_assocs assocs, mgmt_targets domain\n"
       + "    WHERE t.target_type = 'oracle_ias_farm'\n"
       + "     AND h.target_type = t.target_type\n"
       + "     AND assocs.source_target_guid = t.target_guid\n"
       + "     AND domain.target_guid = assocs.assoc_target_guid\n"
       + "     AND domain.target_type = 'weblogic_domain'\n"
       + "     AND p.target_guid = domain.target_guid \n"
       + "     AND p.property_name = 'WebLogicHome' \n"
       + "     AND assocs.assoc_guid = mgmt_assoc.get_assoc_def_guid('contains', '*');\n"
       + "\n"
       + "  COMMIT;\n"
       + "\n"
       + "  INSERT /*+ APPEND */ INTO mgmt_ocm_upl_metrics \n"
       + "    (target_name, target_type, snapshot_type, table_name)\n"
       + "    -- defaults used for:  addl_target_info, is_changed\n"
       + "  SELECT distinct tg.target_name, tg.target_type, \n"
       + "         'OCheck' snapshot_type, \n"
       + "         'MGMT_DIAGNOSTIC_CHECK_ROWS' table_name\n"
       + "    FROM MGMT_DIAGNOSTIC_CHECK_ROWS d, mgmt_targets tg\n"
       + "   WHERE tg.target_guid = d.target_guid;\n"
       + "\n"
       + "  COMMIT;\n"
       + "\n"
       + "  INSERT /*+ APPEND */ INTO MGMT_OCM_UPL_METRICS(target_name, target_type, snapshot_type, table_name, last_harvest_ts)\n"
       + "  /* \n"
       + "   * Association to get database from dbmachine\n"
       + "   * rac_database -> deployed_on -> oracle_dbmachine\n"
       + "   * rac_databas -> cluster_contains -> oracle_database\n"
       + "   */\n"
       + "  SELECT \n"
       + "         --RAC2DBMC.ASSOC_TYPE, DBMC.TARGET_TYPE, RAC2DB.ASSOC_TYPE, DB.TARGET_TYPE,\n"
       + "         DB.TARGET_NAME, \n"
       + "         DB.TARGET_TYPE, \n"
       + "         'oracle_db_adrinfo' SNAPSHOT_TYPE, \n"
       + "         'MGMT_ECM_ADR_INFO' TABLE_NAME,\n"
       + "         add_months(sysdate , -12) LAST_HARVEST_TS\n"
       + "  FROM GC_ASSOC_INSTANCES RAC2DBMC \n"
       + "  JOIN MGMT_TARGETS DBMC ON DBMC.TARGET_TYPE = 'oracle_dbmachine' AND DBMC.TARGET_GUID = RAC2DBMC.DEST_ME_GUID \n"
       + "  JOIN GC_ASSOC_INSTANCES RAC2DB ON RAC2DB.SOURCE_ME_GUID = RAC2DBMC.SOURCE_ME_GUID \n"
       + "  JOIN MGMT_TARGETS DB ON DB.TARGET_TYPE = 'oracle_database' AND DB.TARGET_GUID = RAC2DB.DEST_ME_GUID \n"
       + "  WHERE RAC2DBMC.ASSOC_TYPE = 'deployed_on' AND RAC2DB.ASSOC_TYPE = 'cluster_contains';\n"
       + "\n"
       + "  COMMIT;\n"
       + "\n"
       + "   -- populate SCN metric target type metrics\n"
       + "  INSERT /*+ APPEND */ INTO mgmt_ocm_upl_metrics\n"
       + "    (target_name, target_type, snapshot_type, table_name, addl_target_info, last_harvest_ts)\n"
       + "     SELECT DISTINCT  \n"
       + "            T.TARGET_NAME, \n"
       + "            T.TARGET_TYPE,   \n"
       + "            H.SNAPSHOT_TYPE , \n"
       + "            H.TABLE_NAME, \n"
       + "            NULL AS ADDL_TARGET_INFO, \n"
       + "            add_months(sysdate , -12) LAST_HARVEST_TS\n"
       + "     FROM MGMT_TARGETS T, MGMT_OCM_UPL_MD_TBLS H\n"
       + "     WHERE T.TARGET_TYPE = H.TARGET_TYPE\n"
       + "        AND  H.SNAPSHOT_TYPE = 'oracle_db_adrinfo'\n"
       + "        AND T.TARGET_TYPE = 'oracle_database' \n"
       + "        AND H.TABLE_NAME='MGMT_ECM_SCN_INFO' ;\n"
       + "\n"
       + "  COMMIT;\n"
       + "\n"
       + "\n"
       + "  MERGE INTO mgmt_ocm_upl_props p\n"
       + "  USING dual \n"
       + "     ON ( name = 'changes_ts' )\n"
       + "   WHEN MATCHED THEN UPDATE SET p.ts_value = l_changes_ts\n"
       + "   WHEN NOT MATCHED THEN INSERT (name, ts_value)\n"
       + "        VALUES ('changes_ts', l_changes_ts);\n"
       + "\n"
       + "  -- update periodic full table since all its metrics are marked\n"
       + "  UPDATE mgmt_ocm_upl_periodic_full\n"
       + "     SET last_update = sysdate;\n"
       + "\n"
       + "  -- increment resync_seq_num for older code\n"
       + "  UPDATE mgmt_ocm_upl_props\n"
       + "     SET num_value = num_value + 1\n"
       + "   WHERE name = 'resync_seq_num';\n"
       + "\n"
       + "  -- update last full resynch timestamp\n"
       + "  MERGE INTO mgmt_ocm_upl_props p\n"
       + "  USING (SELECT SYSTIMESTAMP AT TIME ZONE 'GMT' AS ts FROM dual) t\n"
       + "     ON ( name = 'last_full_resync_ts_gmt' )\n"
       + "   WHEN MATCHED THEN UPDATE SET p.ts_value = t.ts\n"
       + "   WHEN NOT MATCHED THEN INSERT (name, ts_value) values\n"
       + "        ('last_full_resync_ts_gmt', t.ts);\n"
       + "\n"
       + "  COMMIT;\n"
       + "\n"
       + "EXCEPTION WHEN OTHERS THEN\n"
       + "\n"
       + "  MGMT_LOG.LOG_ERROR('GCHARVESTER', -201,\n"
       + "    'Encountered a problem during [re]initialization of OCM upload: ' ||\n"
       + "      SQLCODE || ': ' || SQLERRM,\n"
       + "    v_log_level_in =>  MGMT_GLOBAL.G_ERROR);\n"
       + "\n"
       + "  RAISE;\n"
       + "\n"
       + "END;\n";
      }
    }
    // Split example: if l_max_ts - l_min_ts is 3 days, a quarter is 0.75, so after a first failure
    // the window restarts at l_min_ts in 0.5-day steps, six windows in all. A failure while split
    // retries from l_min_ts with 0.04 days (about 58 minutes). A failure at that size re-raises,
    // as does a first failure when the whole span is 0.04 days or less. Windows already merged are
    // processed again after a restart.
    if (queryName.equals("HISTORY_POPULATE_CODE"))
    {
      // Flags metrics changed since the last run; on failure the time range
      // is split into smaller intervals and retried.
      if(pre112Mode)
      {
        // The pre-11.2 source is mgmt_delta_snap HISTORY deltas. A snapshot with no delta entries
        // and no old snapshot counts as new and flags all its tables; otherwise only tables with
        // non-SAME entries are flagged. Hosts, inventory homes, VM pools, guests, vm server hosts
        // and WebLogic-related targets each get their own MERGE.
        return  // Query
          "DECLARE\n"
          + "  l_min_ts DATE := NULL;\n"
          + "  l_max_ts DATE := NULL;\n"
          + "  l_prev_ts DATE := NULL;\n"
          + "  l_next_ts DATE := NULL;\n"
          + "  l_overall_interval NUMBER; -- overall number of days\n"
          + "  l_interval_div_by_4 NUMBER; -- above number divided by 4\n"
          + "  l_interval NUMBER := 1; -- number of days (used to split overall interval)\n"
          + "  l_split BOOLEAN := false; -- are we splitting into intervals?\n"
          + "  l_last_interval BOOLEAN := true; -- are we processing last interval?\n"
          + "BEGIN\n"
          + "  BEGIN\n"
          + "    SELECT ts_value INTO l_min_ts\n"
          + "      FROM mgmt_ocm_upl_props\n"
          + "     WHERE name = 'changes_ts';\n"
          + "  EXCEPTION WHEN NO_DATA_FOUND THEN\n"
          + "    raise_application_error(-20000, \n"
          + "      'Internal error: last update timestamp is unavailable to history-based code');\n"
          + "  END;\n"
          + "\n"
          + "  -- select current timestamp minus 10 minutes (assumption: ECM history computation\n"
          + "  -- should be done within 10 minutes of when it starts)\n"
          + "  l_max_ts := sysdate - 1 / (24 * 6);\n"
          + "\n"
          + "  l_prev_ts := l_min_ts;\n"
          + "  l_next_ts := l_max_ts;\n"
          + "  LOOP -- over intervals\n"
          + "    BEGIN\n"
          + "\n"
          + "      -- update mgmt_ocm_upl_metrics with changes in the l_prev_ts to l_next_ts interval\n"
          + "\n"
          + "      -- first, handle all new and old targets except for oracle homes \n"
          + "      MERGE INTO mgmt_ocm_upl_metrics p\n"
          + "      USING (\n"
          + "\n"
          + "        SELECT DISTINCT s.new_left_target_name as target_name, s.target_type , \n"
          + "               s.snapshot_type, null as addl_target_info, h.table_name\n"
          + "          FROM mgmt_delta_snap s, mgmt_delta_entry e, mgmt_delta_ids i, mgmt_ocm_upl_md_tbls h\n"
          + "         WHERE\n"
          + "           s.delta_type = 'HISTORY'\n"
          + "           AND e.row_guid = i.row_guid (+)\n"
          + "           AND s.delta_guid = e.delta_guid (+)\n"
          + "           AND s.delta_timestamp > l_prev_ts \n"
          + "           AND s.delta_timestamp <= l_next_ts \n"
          + "           AND s.target_type =  h.target_type\n"
          + "           AND s.snapshot_type = h.snapshot_type\n"
          + "           AND ( (e.delta_guid IS NULL AND s.old_right_snapshot_guid IS NULL)\n"
          + "               OR\n"
          + "               ( e.operation != 'SAME' AND i.collection_type = h.table_name) )\n"
          + "\n"
          + "         ) t\n"
          + "         ON (   p.target_type = t.target_type\n"
          + "            AND p.target_name = t.target_name\n"
          + "            AND p.snapshot_type = t.snapshot_type\n"
          + "            AND p.table_name = t.table_name\n"
          + "            AND p.addl_target_info is null \n"
          + "            )\n"
          + "       WHEN MATCHED THEN UPDATE SET p.is_changed = 1\n"
          + "       WHEN NOT MATCHED THEN INSERT (target_name, target_type, snapshot_type, table_name, addl_target_info)\n"
          + "            VALUES (t.target_name, t.target_type, t.snapshot_type, t.table_name, t.addl_target_info);\n"
          + "\n"
          + "      COMMIT;\n"
          + "\n"
          + "      -- handle oracle homes on new hosts\n"
          + "      MERGE INTO mgmt_ocm_upl_metrics p\n"
          + "      USING (\n"
          + "\n"
          + "        SELECT DISTINCT s.target_name, 'host' as target_type, 'host_configuration' as snapshot_type, \n"
          + "               i.container_location as addl_target_info, h.table_name\n"
          + "          FROM (SELECT s.new_left_target_name as target_name -- cardinality hint? to drive overall query by timestamp index?\n"
          + "                  FROM mgmt_delta_snap s\n"
          + "                 WHERE s.delta_type = 'HISTORY'\n"
          + "                   AND s.delta_timestamp > l_prev_ts \n"
          + "                   AND s.delta_timestamp <= l_next_ts \n"
          + "                   AND s.target_type =  'host'\n"
          + "                   AND s.snapshot_type = 'host_configuration'\n"
          + "                   AND s.old_right_snapshot_guid IS NULL\n"
          + "               ) new_hosts,\n"
          + "               mgmt_ecm_snapshot s, mgmt_inv_container i,\n"
          + "               (SELECT 'ECM$HIST_INV_COMPONENTS' as table_name FROM DUAL \n"
          + "                   UNION ALL SELECT 'ECM$HIST_INV_PATCHES' FROM DUAL\n"
          + "                   UNION ALL SELECT 'ECM$HIST_INV_PATCHSETS' FROM DUAL) h\n"
          + "         WHERE s.target_name = new_hosts.target_name\n"
          + "           AND s.target_type = 'host'\n"
          + "           AND s.snapshot_type = 'host_configuration'\n"
          + "           AND s.is_current = 'Y'\n"
          + "           AND s.snapshot_guid = i.snapshot_guid   \n"
          + "           AND i.container_type != 'I'\n"
          + "\n"
          + "          ) t \n"
          + "         ON (   p.target_type = t.target_type \n"
          + "            AND p.target_name = t.target_name \n"
          + "            AND p.snapshot_type = t.snapshot_type\n"
          + "            AND p.table_name = t.table_name\n"
          + "            AND p.addl_target_info = t.addl_target_info\n"
          + "            )\n"
          + "       WHEN MATCHED THEN UPDATE SET p.is_changed = 1\n"
          + "       WHEN NOT MATCHED THEN INSERT (target_name, target_type, snapshot_type, table_name, addl_target_info)\n"
          + "            VALUES (t.target_name, t.target_type, t.snapshot_type, t.table_name, t.addl_target_info);\n"
          + "\n"
          + "      COMMIT;\n"
          + "\n"
          + "      -- handle inserts/deletes/updates to oracle homes on existing hosts\n"
          + "      MERGE INTO mgmt_ocm_upl_metrics p\n"
          + "      USING (\n"
          + "\n"
          + "        SELECT DISTINCT s.new_left_target_name as target_name, \n"
          + "               'host' as target_type, 'host_configuration' as snapshot_type, \n"
          + "               iv.value as addl_target_info, i.collection_type as table_name\n"
          + "          FROM mgmt_delta_snap s, mgmt_delta_entry e, mgmt_delta_ids i, mgmt_delta_id_values iv\n"
          + "         WHERE s.delta_type = 'HISTORY' \n"
          + "           AND s.delta_timestamp > l_prev_ts \n"
          + "           AND s.delta_timestamp <= l_next_ts \n"
          + "           AND s.target_type = 'host'\n"
          + "           AND s.snapshot_type = 'host_configuration'\n"
          + "           AND s.delta_guid = e.delta_guid\n"
          + "           AND e.operation != 'SAME' \n"
          + "           AND e.row_guid = i.row_guid\n"
          + "           and i.collection_type in \n"
          + "               ('ECM$HIST_INV_COMPONENTS', \n"
          + "                'ECM$HIST_INV_PATCHSETS',\n"
          + "                'ECM$HIST_INV_PATCHES')\n"
          + "           and iv.delta_ids_guid = i.row_guid\n"
          + "           and iv.name = 'CONTAINER_LOCATION'\n"
          + "           and iv.value not like 'N/A%'\n"
          + "\n"
          + "      ) t\n"
          + "         ON (    p.target_type = t.target_type\n"
          + "             AND p.target_name = t.target_name\n"
          + "             AND p.snapshot_type = t.snapshot_type\n"
          + "             AND p.table_name = t.table_name\n"
          + "             AND p.addl_target_info = t.addl_target_info\n"
          + "             )\n"
          + "        WHEN MATCHED THEN UPDATE SET p.is_changed = 1\n"
          + "        WHEN NOT MATCHED THEN INSERT (target_name, target_type, snapshot_type, table_name, addl_target_info)\n"
          + "             VALUES (t.target_name, t.target_type, t.snapshot_type, t.table_name, t.addl_target_info);\n"
          + "\n"
          + "      COMMIT;\n"
          + "\n"
          + "      -- OVSP target depends on OVS target for snapshot and history changes as it does not have any snapshot in EMGC\n"
          + "      -- First get the new OVS target or for which snapshot has chaned, now from assocs table get the corresponding\n"
          + "      -- OVSP target and other data from upl_md_table\n"
          + "\n"
          + "      MERGE INTO mgmt_ocm_upl_metrics p\n"
          + "      USING (\n"
          + "\n"
          + "         SELECT DISTINCT vva.vsp_target_name as target_name, h.target_type as target_type, h.snapshot_type as snapshot_type, \n"
          + "                         null as addl_target_info, h.table_name as table_name\n"
          + "           FROM (SELECT s.new_left_target_name as target_name , s.target_type as target_type\n"
          + "                           FROM mgmt_delta_snap s\n"
          + "                          WHERE s.delta_type = 'HISTORY'\n"
          + "                            AND s.delta_timestamp > l_prev_ts \n"
          + "                            AND s.delta_timestamp <= l_next_ts \n"
          + "                            AND s.target_type =  'oracle_vm_server'\n"
          + "                            AND s.snapshot_type = 'oracle_ovm_vs_config'\n"
          + "                            AND s.old_right_snapshot_guid IS NULL\n"
          + "                 ) new_vs, \n"
          + "                   mgmt_ovm_vs_vsp_assoc vva, mgmt_ovm_vsp_summary vsp, mgmt_ocm_upl_md_tbls h\n"
          + "          WHERE vva.vs_target_name = new_vs.target_name\n"
          + "            AND vva.vs_target_type = new_vs.target_type\n"
          + "            AND vva.vsp_target_guid = vsp.target_guid\n"
          + "            AND vva.vs_target_guid = vsp.mas_target_guid\n"
          + "            AND h.target_type = 'oracle_vm_server_pool'\n"
          + "            AND h.snapshot_type = 'oracle_ovm_vsp_config'\n"
          + "\n"
          + "          ) t \n"
          + "         ON (   p.target_type = t.target_type \n"
          + "            AND p.target_name = t.target_name \n"
          + "            AND p.snapshot_type = t.snapshot_type\n"
          + "            AND p.table_name = t.table_name\n"
          + "            AND p.addl_target_info is null \n"
          + "            )\n"
          + "       WHEN MATCHED THEN UPDATE SET p.is_changed = 1\n"
          + "       WHEN NOT MATCHED THEN INSERT (target_name, target_type, snapshot_type, table_name, addl_target_info)\n"
          + "            VALUES (t.target_name, t.target_type, t.snapshot_type, t.table_name, t.addl_target_info);\n"
          + "\n"
          + "      COMMIT;\n"
          + "\n"
          + "      -- handle modifications to existing OVSPs\n"
          + "\n"
          + "      MERGE INTO mgmt_ocm_upl_metrics p\n"
          + "      USING (\n"
          + "\n"
          + "         SELECT DISTINCT vva.vsp_target_name as target_name , h.target_type as target_type, h.snapshot_type as snapshot_type, \n"
          + "                         null as addl_target_info, h.table_name as table_name\n"
          + "           FROM (SELECT s.new_left_target_name as target_name, s.target_type as target_type\n"
          + "                  FROM mgmt_delta_snap s, mgmt_delta_entry e, mgmt_delta_ids i, mgmt_delta_id_values iv\n"
          + "                 WHERE s.delta_type = 'HISTORY' \n"
          + "                   AND s.delta_timestamp > l_prev_ts \n"
          + "                   AND s.delta_timestamp <= l_next_ts \n"
          + "                   AND s.target_type = 'oracle_vm_server'\n"
          + "                   AND s.snapshot_type = 'oracle_ovm_vs_config'\n"
          + "                   AND s.delta_guid = e.delta_guid\n"
          + "                   AND e.operation != 'SAME' \n"
          + "                   AND e.row_guid = i.row_guid\n"
          + "                   AND iv.delta_ids_guid = i.row_guid\n"
          + "                ) changed_vs,\n"
          + "                  mgmt_ovm_vs_vsp_assoc vva,  mgmt_ovm_vsp_summary vsp, mgmt_ocm_upl_md_tbls h\n"
          + "          WHERE vva.vs_target_name = changed_vs.target_name\n"
          + "            AND vva.vs_target_type = changed_vs.target_type\n"
          + "            AND vva.vsp_target_guid = vsp.target_guid\n"
          + "            AND vva.vs_target_guid = vsp.mas_target_guid\n"
          + "            AND h.target_type = 'oracle_vm_server_pool'\n"
          + "            AND h.snapshot_type = 'oracle_ovm_vsp_config'\n"
          + "\n"
          + "          ) t \n"
          + "         ON (   p.target_type = t.target_type \n"
          + "            AND p.target_name = t.target_name \n"
          + "            AND p.snapshot_type = t.snapshot_type\n"
          + "            AND p.table_name = t.table_name\n"
          + "            AND p.addl_target_info is null \n"
          + "            )\n"
          + "       WHEN MATCHED THEN UPDATE SET p.is_changed = 1\n"
          + "       WHEN NOT MATCHED THEN INSERT (target_name, target_type, snapshot_type, table_name, addl_target_info)\n"
          + "            VALUES (t.target_name, t.target_type, t.snapshot_type, t.table_name, t.addl_target_info);\n"
          + "\n"
          + "      COMMIT;\n"
          + "\n"
          + "      -- GVM target depends on OVS target for snapshot and history as it does not exists as a target in EMGC\n"
          + "      -- First get the new OVS target or for which snapshot has chaned, now from assocs table get the corresponding\n"
          + "      -- OVSP target guid , use the guid to find the GVMs from master table\n"
          + "      -- and other data from upl_md_table\n"
          + "\n"
          + "      MERGE INTO mgmt_ocm_upl_metrics p\n"
          + "      USING (\n"
          + "\n"
          + "        SELECT  DISTINCT gvm.vm_domain_name as target_name, h.target_type as target_type, h.snapshot_type as snapshot_type, \n"
          + "                (gvm.vm_ovm_id  || '_APPEND_' || gvm.vm_uuid) as addl_target_info, h.table_name as table_name\n"
          + "          FROM  (SELECT s.new_left_target_name as target_name, s.target_type as target_type\n"
          + "                          FROM mgmt_delta_snap s\n"
          + "                         WHERE s.delta_type = 'HISTORY'\n"
          + "                           AND s.delta_timestamp > l_prev_ts \n"
          + "                           AND s.delta_timestamp <= l_next_ts \n"
          + "                           AND s.target_type =  'oracle_vm_server'\n"
          + "                           AND s.snapshot_type = 'oracle_ovm_vs_config'\n"
          + "                           AND s.old_right_snapshot_guid IS NULL\n"
          + "                ) new_vs,\n"
          + "                  mgmt_virt_vm_master gvm, mgmt_ocm_upl_md_tbls h,mgmt_ovm_vs_vsp_assoc vva\n"
          + "         WHERE  vva.vs_target_name = new_vs.target_name\n"
          + "           AND  vva.vs_target_type = new_vs.target_type\n"
          + "           AND  vva.vsp_target_guid =gvm.server_pool_guid\n"
          + "           AND  h.target_type = 'oracle_vm_guest'\n"
          + "           AND  h.snapshot_type = 'oracle_ovm_vm_config'\n"
          + "           AND  gvm.vm_ovm_id is not null\n"
          + "\n"
          + "          ) t \n"
          + "         ON (   p.target_type = t.target_type \n"
          + "            AND p.target_name = t.target_name \n"
          + "            AND p.snapshot_type = t.snapshot_type\n"
          + "            AND p.table_name = t.table_name\n"
          + "            AND p.addl_target_info = t.addl_target_info\n"
          + "            )\n"
          + "       WHEN MATCHED THEN UPDATE SET p.is_changed = 1\n"
          + "       WHEN NOT MATCHED THEN INSERT (target_name, target_type, snapshot_type, table_name, addl_target_info)\n"
          + "            VALUES (t.target_name, t.target_type, t.snapshot_type, t.table_name, t.addl_target_info);\n"
          + "\n"
          + "      COMMIT;\n"
          + "\n"
          + "      -- handle modifications to existing GVMs\n"
          + "\n"
          + "      MERGE INTO mgmt_ocm_upl_metrics p\n"
          + "      USING (\n"
          + "\n"
          + "        SELECT  DISTINCT gvm.vm_domain_name as target_name, h.target_type as target_type, h.snapshot_type as snapshot_type, \n"
          + "                (gvm.vm_ovm_id  || '_APPEND_' || gvm.vm_uuid) as addl_target_info, h.table_name as table_name\n"
          + "          FROM  (SELECT s.new_left_target_name as target_name, s.target_type as target_type\n"
          + "                  FROM mgmt_delta_snap s, mgmt_delta_entry e, mgmt_delta_ids i, mgmt_delta_id_values iv\n"
          + "                 WHERE s.delta_type = 'HISTORY' \n"
          + "                   AND s.delta_timestamp > l_prev_ts \n"
          + "                   AND s.delta_timestamp <= l_next_ts \n"
          + "                   AND s.target_type = 'oracle_vm_server'\n"
          + "                   AND s.snapshot_type = 'oracle_ovm_vs_config'\n"
          + "                   AND s.delta_guid = e.delta_guid\n"
          + "                   AND e.operation != 'SAME' \n"
          + "                   AND e.row_guid = i.row_guid\n"
          + "                   AND iv.delta_ids_guid = i.row_guid\n"
          + "                ) changed_vs,\n"
          + "                  mgmt_virt_vm_master gvm, mgmt_ocm_upl_md_tbls h,mgmt_ovm_vs_vsp_assoc vva\n"
          + "         WHERE  vva.vs_target_name = changed_vs.target_name\n"
          + "           AND  vva.vs_target_type = changed_vs.target_type\n"
          + "           AND  vva.vsp_target_guid =gvm.server_pool_guid\n"
          + "           AND  h.target_type = 'oracle_vm_guest'\n"
          + "           AND  h.snapshot_type = 'oracle_ovm_vm_config'\n"
          + "           AND  gvm.vm_ovm_id is not null\n"
          + "\n"
          + "          ) t \n"
          + "         ON (   p.target_type = t.target_type \n"
          + "            AND p.target_name = t.target_name \n"
          + "            AND p.snapshot_type = t.snapshot_type\n"
          + "            AND p.table_name = t.table_name\n"
          + "            AND p.addl_target_info = t.addl_target_info\n"
          + "            )\n"
          + "       WHEN MATCHED THEN UPDATE SET p.is_changed = 1\n"
          + "       WHEN NOT MATCHED THEN INSERT (target_name, target_type, snapshot_type, table_name, addl_target_info)\n"
          + "            VALUES (t.target_name, t.target_type, t.snapshot_type, t.table_name, t.addl_target_info);\n"
          + "\n"
          + "      COMMIT;\n"
          + "\n"
          + "      -- oracle_vm_server_host target type depend on oracle_vm_server target types , handle new and existing  oracle_vm_server_host targets\n"
          + "\n"
          + "      MERGE INTO mgmt_ocm_upl_metrics p\n"
          + "      USING (  \n"
          + "\n"
          + "       SELECT DISTINCT s.new_left_target_name as target_name, h.target_type,\n"
          + "               s.snapshot_type, null as addl_target_info, h.table_name\n"
          + "          FROM mgmt_delta_snap s, mgmt_delta_entry e, mgmt_delta_ids i, mgmt_ocm_upl_md_tbls h\n"
          + "         WHERE\n"
          + "           s.delta_type = 'HISTORY'\n"
          + "           AND e.row_guid = i.row_guid (+)\n"
          + "           AND s.delta_guid = e.delta_guid (+)\n"
          + "           AND s.delta_timestamp > l_prev_ts\n"
          + "           AND s.delta_timestamp <= l_next_ts\n"
          + "           AND s.target_type =  'oracle_vm_server'\n"
          + "           AND h.target_type = 'oracle_vm_server_host'\n"
          + "           AND s.snapshot_type = h.snapshot_type\n"
          + "           AND ( (e.delta_guid IS NULL AND s.old_right_snapshot_guid IS NULL)\n"
          + "               OR\n"
          + "               ( e.operation != 'SAME' AND i.collection_type = h.table_name) )\n"
          + "\n"
          + "         ) t\n"
          + "         ON (   p.target_type = t.target_type\n"
          + "            AND p.target_name = t.target_name\n"
          + "            AND p.snapshot_type = t.snapshot_type\n"
          + "            AND p.table_name = t.table_name\n"
          + "            AND p.addl_target_info is null\n"
          + "            )\n"
          + "       WHEN MATCHED THEN UPDATE SET p.is_changed = 1\n"
          + "       WHEN NOT MATCHED THEN INSERT (target_name, target_type, snapshot_type, table_name, addl_target_info)\n"
          + "            VALUES (t.target_name, t.target_type, t.snapshot_type, t.table_name, t.addl_target_info);\n"
          + "\n"
          + "      COMMIT;\n"
          + "\n"
          + "      -- Fix for bug#9980503\n"
          + "      -- MGMT_ECM_ASSOCIATIONS is a periodically collected metric for weblogic_j2eeserver target.\n"
          + "      -- Adding the following query to minimize the time lag in collecting the MGMT_ECM_ASSOCIATIONS metric which would otherwise be collected periodically i.e 30 days\n"
          + "      -- Following query would enable the MGMT_ECM_ASSOCIATIONS metric collection when there is any change in the existing server cofiguration\n"
          + "\n"
          + "      MERGE INTO mgmt_ocm_upl_metrics p\n"
          + "      USING (\n"
          + "\n"
          + "        SELECT DISTINCT s.new_left_target_name as target_name, 'weblogic_j2eeserver' as target_type ,\n"
          + "               'weblogic_j2eeserver_config' as snapshot_type, null as addl_target_info, 'MGMT_ECM_ASSOCIATIONS' as table_name\n"
          + "          FROM mgmt_delta_snap s, mgmt_delta_entry e, mgmt_delta_ids i\n"
          + "         WHERE s.delta_type = 'HISTORY'\n"
          + "           AND e.row_guid = i.row_guid\n"
          + "           AND e.operation != 'SAME'\n"
          + "           AND s.delta_guid = e.delta_guid\n"
          + "           AND s.delta_timestamp > l_prev_ts\n"
          + "           AND s.delta_timestamp <= l_next_ts\n"
          + "           AND s.target_type = 'weblogic_j2eeserver'\n"
          + "           AND s.snapshot_type = 'weblogic_j2eeserver_config'\n"
          + "\n"
          + "         ) t\n"
          + "         ON (   p.target_type = t.target_type\n"
          + "            AND p.target_name = t.target_name\n"
          + "            AND p.snapshot_type = t.snapshot_type\n"
          + "            AND p.table_name = t.table_name\n"
          + "            AND p.addl_target_info is null\n"
          + "            )\n"
          + "       WHEN MATCHED THEN UPDATE SET p.is_changed = 1\n"
          + "       WHEN NOT MATCHED THEN INSERT (target_name, target_type, snapshot_type, table_name, addl_target_info)\n"
          + "            VALUES (t.target_name, t.target_type, t.snapshot_type, t.table_name, t.addl_target_info);\n"
          + "\n"
          + "      COMMIT;\n"
          + "\n"
          + "      -- weblogic_domain/weblogic_cluster/j2ee_application targets depends on weblogic server target for snapshot and history as there is no snapshot for domain target in EMGC\n"
          + "      -- First get the new weblogic server target or for which snapshot has chaned, now from targets table get the corresponding\n"
          + "      -- weblogic server target guid , use the guid to find the domain/cluster/j2ee_application target from assocs table\n"
          + "      -- and other data from upl_md_table\n"
          + "\n"
          + "      MERGE INTO mgmt_ocm_upl_metrics p\n"
          + "      USING (\n"
          + "\n"
          + "        SELECT  DISTINCT assocTgt.target_name as target_name, h.target_type as target_type, h.snapshot_type as snapshot_type,\n"
          + "                prop.property_value as addl_target_info, h.table_name as table_name\n"
          + "          FROM  (SELECT s.new_left_target_name as target_name, s.target_type as target_type\n"
          + "                          FROM mgmt_delta_snap s\n"
          + "                         WHERE s.delta_type = 'HISTORY'\n"
          + "                           AND s.delta_timestamp > l_prev_ts\n"
          + "                           AND s.delta_timestamp <= l_next_ts\n"
          + "                           AND s.target_type =  'weblogic_j2eeserver'\n"
          + "                           AND s.snapshot_type = 'weblogic_j2eeserver_config'\n"
          + "                           AND s.old_right_snapshot_guid IS NULL\n"
          + "                ) new_wlserver,\n"
          + "                  mgmt_targets assocTgt, mgmt_targets server, mgmt_ocm_upl_md_tbls h, mgmt_target_assocs tgtAssocs, \n"
          + "\t\t  mgmt_target_properties prop, mgmt_targets domain, mgmt_target_assocs domainAssocs\n"
          + "        WHERE  server.target_name = new_wlserver.target_name\n"
          + "           AND  server.target_type = new_wlserver.target_type\n"
          + "           AND  tgtAssocs.assoc_target_guid = server.target_guid \n"
          + "\t   AND  assocTgt.target_guid = tgtAssocs.source_target_guid\n"
          + "\t   AND  assocTgt.target_type in ('weblogic_domain', 'weblogic_cluster', 'j2ee_application')\n"
          + "\t   AND  h.target_type = assocTgt.target_type\n"
          + "\t   AND  h.snapshot_type in ('weblogic_domain_config', 'weblogic_cluster_config', 'j2ee_application_config')\n"
          + "\t   AND  domainAssocs.source_target_guid = server.target_guid\n"
          + "           AND  domain.target_guid = domainAssocs.assoc_target_guid\n"
          + "           AND  prop.target_guid = domain.target_guid\n"
          + "           AND  prop.property_name = 'WebLogicHome'                \n"
          + "           AND  prop.property_value is not null\n"
          + "\n"
          + "          ) t\n"
          + "         ON (   p.target_type = t.target_type\n"
          + "            AND p.target_name = t.target_name\n"
          + "            AND p.snapshot_type = t.snapshot_type\n"
          + "            AND p.table_name = t.table_name\n"
          + "            AND p.addl_target_info = t.addl_target_info\n"
          + "            )\n"
          + "       WHEN MATCHED THEN UPDATE SET p.is_changed = 1\n"
          + "       WHEN NOT MATCHED THEN INSERT (target_name, target_type, snapshot_type, table_name, addl_target_info)\n"
          + "            VALUES (t.target_name, t.target_type, t.snapshot_type, t.table_name, t.addl_target_info);\n"
          + "\n"
          + "      COMMIT;\n"
          + "\n"
          + "      -- oracle_ias_farm target has an association with weblogic domain target\n"
          + "      -- weblogic domain target depends on weblogic server target for snapshot and history as there is no snapshot for domain target in EMGC\n"
          + "      -- First get the new weblogic server target or for which snapshot has chaned, then get the corresponding domain target from the assocs table.\n"
          + "      -- finally use the domain target guid to find the oracle ias farm target from assocs table\n"
          + "      -- and other data from upl_md_table\n"
          + "      -- For oracle_ias_farm target we are only collecting association with the wl adminserver target.\n"
          + "      -- The association with the wl adminserver target will not change if there are any config changes for the wlserver target.\n"
          + "      -- So we are not collecting data for oracle_ias_farm target when there are changes to the wlserver.\n"
          + "\n"
          + "      MERGE INTO mgmt_ocm_upl_metrics p\n"
          + "      USING (\n"
          + "\n"
          + "\tWITH tbls AS\n"
          + "\t(SELECT /*+ materialize */ table_name\n"
          + "\t FROM mgmt_ocm_upl_md_tbls\n"
          + "\t WHERE target_Type = 'oracle_ias_farm'\n"
          + "\t   AND snapshot_type = 'oracle_ias_farm_config')\n"
          + "\n"
          + "        SELECT  DISTINCT farm.target_name as target_name, 'oracle_ias_farm' as target_type, 'oracle_ias_farm_config' as snapshot_type,\n"
          + "                prop.property_value as addl_target_info, h.table_name as table_name\n"
          + "          FROM  (SELECT s.new_left_target_name as target_name, 'weblogic_j2eeserver' as target_type\n"
          + "                          FROM mgmt_delta_snap s\n"
          + "                         WHERE s.delta_type = 'HISTORY'\n"
          + "                           AND s.delta_timestamp > l_prev_ts \n"
          + "                           AND s.delta_timestamp <= l_next_ts\n"
          + "                           AND s.target_type =  'weblogic_j2eeserver'\n"
          + "                           AND s.snapshot_type = 'weblogic_j2eeserver_config'\n"
          + "                           AND s.old_right_snapshot_guid IS NULL\n"
          + "                ) new_wlserver,\n"
          + "                  mgmt_targets domain, mgmt_targets server, tbls h, mgmt_target_assocs tgtAssocs, mgmt_target_properties prop,\n"
          + "\t\t  mgmt_targets farm, mgmt_target_assocs farmAssoc\n"
          + "         WHERE  server.target_name = new_wlserver.target_name\n"
          + "           AND  server.target_type = new_wlserver.target_type\n"
          + "           AND  tgtAssocs.source_target_guid = server.target_guid\n"
          + "           AND  domain.target_guid = tgtAssocs.assoc_target_guid\n"
          + "\t   AND  domain.target_type = 'weblogic_domain'\n"
          + "\t   AND  farmAssoc.assoc_target_guid = domain.target_guid\n"
          + "\t   AND  farm.target_guid = farmAssoc.source_target_guid\n"
          + "\t   AND  farm.target_type = 'oracle_ias_farm'\t\n"
          + "           AND  prop.target_guid = domain.target_guid\n"
          + "           AND  prop.property_name = 'WebLogicHome'\n"
          + "           AND  prop.property_value is not null\n"
          + "\n"
          + "          ) t\n"
          + "         ON (   p.target_type = t.target_type\n"
          + "            AND p.target_name = t.target_name\n"
          + "            AND p.snapshot_type = t.snapshot_type\n"
          + "            AND p.table_name = t.table_name\n"
          + "            AND p.addl_target_info = t.addl_target_info\n"
          + "            )\n"
          + "       WHEN MATCHED THEN UPDATE SET p.is_changed = 1\n"
          + "       WHEN NOT MATCHED THEN INSERT (target_name, target_type, snapshot_type, table_name, addl_target_info)\n"
          + "            VALUES (t.target_name, t.target_type, t.snapshot_type, t.table_name, t.addl_target_info);\n"
          + "\n"
          + "      COMMIT;\n"
          + "\n"
          + "      -- weblogic_cluster and j2ee_application targets for existing weblogic_server targets that have had config changes.     \n"
          + "      -- An existing wlserver could be added as part of a cluster or a new j2ee_application can be deployed to a existing wlserver.\n"
          + "      -- So we are collecting the data for cluster and j2ee_app targets where there are changes to wlserver. \n"
          + "\n"
          + "      MERGE INTO mgmt_ocm_upl_metrics p\n"
          + "      USING (\n"
          + "\n"
          + "         SELECT  DISTINCT assocTgt.target_name as target_name, h.target_type as target_type, h.snapshot_type as snapshot_type,\n"
          + "                prop.property_value as addl_target_info, h.table_name as table_name\n"
          + "           FROM (SELECT s.new_left_target_name as target_name, s.target_type as target_type\n"
          + "                  FROM mgmt_delta_snap s, mgmt_delta_entry e, mgmt_delta_ids i, mgmt_delta_id_values iv\n"
          + "                 WHERE s.delta_type = 'HISTORY' \n"
          + "                   AND s.delta_timestamp > l_prev_ts\n"
          + "                   AND s.delta_timestamp <= l_next_ts\n"
          + "                   AND s.target_type = 'weblogic_j2eeserver'\n"
          + "                   AND s.snapshot_type = 'weblogic_j2eeserver_config'\n"
          + "                   AND s.delta_guid = e.delta_guid\n"
          + "                   AND e.operation != 'SAME'\n"
          + "                   AND e.row_guid = i.row_guid\n"
          + "                   AND iv.delta_ids_guid = i.row_guid\n"
          + "                ) changed_wlserver,\n"
          + "                  mgmt_targets assocTgt, mgmt_targets server, mgmt_ocm_upl_md_tbls h, mgmt_target_assocs tgtAssocs, \n"
          + "                  mgmt_target_properties prop, mgmt_targets domain, mgmt_target_assocs domainAssocs, mgmt_target_assoc_defs assocDefs\n"
          + "         WHERE  server.target_name = changed_wlserver.target_name\n"
          + "           AND  server.target_type = changed_wlserver.target_type\n"
          + "           AND  tgtAssocs.assoc_target_guid = server.target_guid \n"
          + "           AND  assocTgt.target_guid = tgtAssocs.source_target_guid\n"
          + "           AND  assocTgt.target_type in ('weblogic_cluster', 'j2ee_application')\n"
          + "           AND  assocDefs.assoc_def_name = (CASE WHEN assocTgt.target_type = 'weblogic_cluster' THEN 'contains' ELSE 'managedServer' END)\n"
          + "           AND  assocDefs.assoc_guid = tgtAssocs.assoc_guid\n"
          + "           AND  h.target_type = assocTgt.target_type\n"
          + "           AND  h.snapshot_type in ('weblogic_cluster_config', 'j2ee_application_config')\n"
          + "           AND  domainAssocs.source_target_guid = server.target_guid\n"
          + "           AND  domain.target_guid = domainAssocs.assoc_target_guid\n"
          + "           AND  prop.target_guid = domain.target_guid\n"
          + "           AND  prop.property_name = 'WebLogicHome'\n"
          + "           AND  prop.property_value is not null\n"
          + "\n"
          + "          ) t\n"
          + "         ON (   p.target_type = t.target_type\n"
          + "            AND p.target_name = t.target_name\n"
          + "            AND p.snapshot_type = t.snapshot_type\n"
          + "            AND p.table_name = t.table_name\n"
          + "            AND p.addl_target_info = t.addl_target_info\n"
          + "            )\n"
          + "       WHEN MATCHED THEN UPDATE SET p.is_changed = 1\n"
          + "       WHEN NOT MATCHED THEN INSERT (target_name, target_type, snapshot_type, table_name, addl_target_info)\n"
          + "            VALUES (t.target_name, t.target_type, t.snapshot_type, t.table_name, t.addl_target_info);\n"
          + "\n"
          + "      COMMIT;\n"
          + "\n"
          + "      IF (NOT l_split) OR l_last_interval THEN\n"
          + "        EXIT;\n"
          + "      ELSE -- split is on and this was not the last interval\n"
          + "        l_prev_ts := l_next_ts;\n"
          + "        l_next_ts := l_next_ts + l_interval;\n"
          + "        IF l_next_ts >= l_max_ts THEN\n"
          + "          l_next_ts := l_max_ts;\n"
          + "          l_last_interval := true;\n"
          + "        END IF;\n"
          + "      END IF;\n"
          + "\n"
          + "    EXCEPTION WHEN OTHERS THEN\n"
          + "      -- did we already try to split?\n"
          + "      IF l_split THEN \n"
          + "        IF l_interval > 0.04 THEN\n"
          + "          -- last try: attempt minimal interval\n"
          + "          l_interval := 0.04;\n"
          + "        ELSE -- already tried minimal interval\n"
          + "          RAISE;\n"
          + "        END IF;\n"
          + "      ELSE -- had not tried to split yet\n"
          + "        -- split interval: try to split into at least 4 parts\n"
          + "        -- but no more than one day and no less than about an hour each.\n"
          + "        l_overall_interval := l_max_ts - l_min_ts;\n"
          + "        l_interval_div_by_4 := l_overall_interval / 4;\n"
          + "        IF l_interval_div_by_4 >= 1 THEN -- 1 day\n"
          + "          l_interval := 1;\n"
          + "        ELSIF l_interval_div_by_4 >= 0.5 THEN -- 12 hours\n"
          + "          l_interval := 0.5;\n"
          + "        ELSIF l_interval_div_by_4 >= 0.25 THEN -- 6 hours\n"
          + "          l_interval := 0.25;\n"
          + "        ELSIF l_interval_div_by_4 >= 0.125 THEN -- 3 hours\n"
          + "          l_interval := 1/8;\n"
          + "        ELSIF l_overall_interval > 0.04 THEN -- just less than an hour \n"
          + "          l_interval := 0.04;\n"
          + "        ELSE\n"
          + "          RAISE; -- overall interval is already too short\n"
          + "        END IF;\n"
          + "      END IF;\n"
          + "\n"
          + "      l_split := true;\n"
          + "      l_last_interval := false;\n"
          + "      l_prev_ts := l_min_ts;\n"
          + "      l_next_ts := l_prev_ts + l_interval;\n"
          + "    END;\n"
          + "  END LOOP;\n"
          + "\n"
          + "  UPDATE mgmt_ocm_upl_props\n"
          + "     SET ts_value = l_max_ts\n"
          + "   WHERE name = 'changes_ts';\n"
          + "\n"
          + "  COMMIT;\n"
          + "EXCEPTION WHEN OTHERS THEN\n"
          + "\n"
          + "  MGMT_LOG.LOG_ERROR('GCHARVESTER', -202, \n"
          + "    'Encountered a problem during history-based updates: ' ||\n"
          + "      SQLCODE || ': ' || SQLERRM,\n"
          + "    v_log_level_in =>  MGMT_GLOBAL.G_ERROR); \n"
          + "  RAISE;\n"
          + "\n"
          + "END;\n";
      }
      else
      {
        // The 11.2 and later source is EM_ECM_ALL_CONFIG_METRICS collection times on current or
        // pending ('Y' or 'P') snapshots. This variant also inserts kind 2 tables for snapshots
        // started in the window and flags OCheck rows from diagnostic check times. It flags ADR
        // info for databases with open ADR-aware issues created in the window, compared in UTC,
        // and adds missing SCN info rows. The OCheck and ADR merges set last_harvest_ts only on
        // rows still at 0.
        return  // Query
          "DECLARE\n"
          + "  l_min_ts DATE := NULL;\n"
          + "  l_max_ts DATE := NULL;\n"
          + "  l_prev_ts DATE := NULL;\n"
          + "  l_next_ts DATE := NULL;\n"
          + "  l_overall_interval NUMBER; -- overall number of days\n"
          + "  l_interval_div_by_4 NUMBER; -- above number divided by 4\n"
          + "  l_interval NUMBER := 1; -- number of days (used to split overall interval)\n"
          + "  l_split BOOLEAN := false; -- are we splitting into intervals?\n"
          + "  l_last_interval BOOLEAN := true; -- are we processing last interval?\n"
          + "BEGIN\n"
          + "  BEGIN\n"
          + "    SELECT ts_value INTO l_min_ts\n"
          + "      FROM mgmt_ocm_upl_props\n"
          + "     WHERE name = 'changes_ts';\n"
          + "  EXCEPTION WHEN NO_DATA_FOUND THEN\n"
          + "    raise_application_error(-20000, \n"
          + "      'Internal error: last update timestamp is unavailable to history-based code');\n"
          + "  END;\n"
          + "\n"
          + "  -- select current timestamp minus 10 minutes (assumption: ECM history computation\n"
          + "  -- should be done within 10 minutes of when it starts)\n"
          + "  l_max_ts := sysdate - 1 / (24 * 6);\n"
          + "\n"
          + "  l_prev_ts := l_min_ts;\n"
          + "  l_next_ts := l_max_ts;\n"
          + "  LOOP -- over intervals\n"
          + "    BEGIN\n"
          + "\n"
          + "      -- update mgmt_ocm_upl_metrics with changes in the l_prev_ts to l_next_ts interval\n"
          + "      MERGE INTO mgmt_ocm_upl_metrics p\n"
          + "      USING (\n"
          + "        SELECT DISTINCT s.target_name as target_name, s.target_type ,\n"
          + "                        s.snapshot_type, null as addl_target_info, h.table_name\n"
          + "        from EM_ECM_ALL_CONFIG_METRICS a,\n"
          + "             mgmt_ecm_gen_snapshot s,\n"
          + "             mgmt_ocm_upl_md_tbls  h\n"
          + "        where\n"
          + "             --addl_target_info should never be null for these wls target types\n"
          + "             --so not considering for this query\n"
          + "             h.TARGET_TYPE not in ('weblogic_domain', 'weblogic_cluster',\n"
          + "                               'oracle_ias_farm', 'j2ee_application') and\n"
          + "             h.TARGET_TYPE = s.TARGET_TYPE and\n"
          + "             h.snapshot_type = s.snapshot_type and\n"
          + "             a.ecm_snapshot_id = s.SNAPSHOT_GUID and\n"
          + "             s.is_current in ('Y', 'P') and\n"
          + "             h.table_name = a.table_name and\n"
          + "             a.collection_timestamp > l_prev_ts and\n"
          + "             a.collection_timestamp <= l_next_ts\n"
          + "        ) t\n"
          + "          ON (   p.target_type = t.target_type\n"
          + "            AND p.target_name = t.target_name\n"
          + "            AND p.snapshot_type = t.snapshot_type\n"
          + "            AND p.table_name = t.table_name\n"
          + "            AND p.addl_target_info is null\n"
          + "            )\n"
          + "       WHEN MATCHED THEN UPDATE SET p.is_changed = 1\n"
          + "       WHEN NOT MATCHED THEN INSERT (target_name, target_type, snapshot_type, table_name, addl_target_info)\n"
          + "            VALUES (t.target_name, t.target_type, t.snapshot_type, t.table_name, t.addl_target_info);\n"
          + "\n"
          + "      COMMIT;\n"
          + "\n"
          + "      -- Fix for bug#9980503\n"
          + "      -- MGMT_ECM_ASSOCIATIONS is a periodically collected metric for weblogic_j2eeserver target.\n"
          + "      -- Adding the following query to minimize the time lag in collecting the MGMT_ECM_ASSOCIATIONS metric which would otherwise be collected periodically i.e 30 days\n"
          + "      -- Following query would enable the MGMT_ECM_ASSOCIATIONS metric collection when there is any change in the existing server cofiguration\n"
          + "      MERGE INTO mgmt_ocm_upl_metrics p\n"
          + "      USING (\n"
          + "         SELECT DISTINCT s.target_name  as target_name, 'weblogic_j2eeserver' as target_type,\n"
          + "                'weblogic_j2eeserver_config' as snapshot_type,  null as addl_target_info,\n"
          + "                'MGMT_ECM_ASSOCIATIONS' as table_name\n"
          + "          from mgmt_ecm_gen_snapshot s\n"
          + "           where s.target_type = 'weblogic_j2eeserver' and\n"
          + "                 s.snapshot_type = 'weblogic_j2eeserver_config' and\n"
          + "                  s.is_current in ('Y', 'P') and\n"
          + "                   exists (select 'x' from EM_ECM_ALL_CONFIG_METRICS a\n"
          + "                               where a.ecm_snapshot_id = s.SNAPSHOT_GUID and\n"
          + "                                     a.collection_timestamp > l_prev_ts and\n"
          + "                                     a.collection_timestamp <= l_next_ts\n"
          + "                           )\n"
          + "\n"
          + "         ) t\n"
          + "         ON (   p.target_type = t.target_type\n"
          + "            AND p.target_name = t.target_name\n"
          + "            AND p.snapshot_type = t.snapshot_type\n"
          + "            AND p.table_name = t.table_name\n"
          + "            AND p.addl_target_info is null \n"
          + "            )\n"
          + "       WHEN MATCHED THEN UPDATE SET p.is_changed = 1\n"
          + "       WHEN NOT MATCHED THEN INSERT (target_name, target_type, snapshot_type, table_name, addl_target_info)\n"
          + "            VALUES (t.target_name, t.target_type, t.snapshot_type, t.table_name, t.addl_target_info);\n"
          + "\n"
          + "      COMMIT;\n"
          + "\n"
          + "      -- weblogic_domain/weblogic_cluster/j2ee_application targets depends on weblogic server target for snapshot and history as there is no snapshot for domain target in EMGC\n"
          + "      -- First get the new weblogic server target or for which snapshot has chaned, now from targets table get the corresponding\n"
          + "      -- weblogic server target guid , use the guid to find the domain/cluster/j2ee_application target from assocs table\n"
          + "      -- and other data from upl_md_table\n"
          + "      MERGE INTO mgmt_ocm_upl_metrics p\n"
          + "      USING (\n"
          + "\n"
          + "        SELECT  DISTINCT assocTgt.target_name as target_name, h.target_type as target_type, h.snapshot_type as snapshot_type,\n"
          + "                prop.property_value as addl_target_info, h.table_name as table_name\n"
          + "          FROM  (\n"
          + "                    SELECT s.target_name  as target_name, s.target_type as target_type\n"
          + "                      from mgmt_ecm_gen_snapshot s\n"
          + "                     where s.target_type = 'weblogic_j2eeserver' and\n"
          + "                           s.snapshot_type = 'weblogic_j2eeserver_config' and\n"
          + "                           s.is_current in ('Y', 'P') and\n"
          + "                           exists\n"
          + "                              (select 'x' from EM_ECM_ALL_CONFIG_METRICS a\n"
          + "                               where a.ecm_snapshot_id = s.SNAPSHOT_GUID and\n"
          + "                                     a.collection_timestamp > l_prev_ts and\n"
          + "                                     a.collection_timestamp <= l_next_ts\n"
          + "                               )\n"
          + "\n"
          + "                ) new_wlserver,\n"
          + "                  mgmt_targets assocTgt, mgmt_targets server, mgmt_ocm_upl_md_tbls h, mgmt_target_assocs tgtAssocs,\n"
          + "                  mgmt_target_properties prop, mgmt_targets domain, mgmt_target_assocs domainAssocs\n"
          + "        WHERE  server.target_name = new_wlserver.target_name\n"
          + "           AND  server.target_type = new_wlserver.target_type\n"
          + "           AND  tgtAssocs.assoc_target_guid = server.target_guid\n"
          + "           AND  assocTgt.target_guid = tgtAssocs.source_target_guid\n"
          + "           AND  assocTgt.target_type in ('weblogic_domain', 'weblogic_cluster', 'j2ee_application')\n"
          + "           AND  h.target_type = assocTgt.target_type\n"
          + "           AND  h.snapshot_type in ('weblogic_domain_config', 'weblogic_cluster_config', 'j2ee_application_config')\n"
          + "           AND  domainAssocs.source_target_guid = server.target_guid\n"
          + "           AND  domain.target_guid = domainAssocs.assoc_target_guid\n"
          + "           AND  prop.target_guid = domain.target_guid\n"
          + "           AND  prop.property_name = 'WebLogicHome'\n"
          + "           AND  prop.property_value is not null\n"
          + "\n"
          + "          ) t\n"
          + "         ON (   p.target_type = t.target_type\n"
          + "            AND p.target_name = t.target_name\n"
          + "            AND p.snapshot_type = t.snapshot_type\n"
          + "            AND p.table_name = t.table_name\n"
          + "            AND p.addl_target_info = t.addl_target_info\n"
          + "            )\n"
          + "       WHEN MATCHED THEN UPDATE SET p.is_changed = 1\n"
          + "       WHEN NOT MATCHED THEN INSERT (target_name, target_type, snapshot_type, table_name, addl_target_info)\n"
          + "            VALUES (t.target_name, t.target_type, t.snapshot_type, t.table_name, t.addl_target_info);\n"
          + "\n"
          + "      COMMIT;\n"
          + "\n"
          + "      -- oracle_ias_farm target has an association with weblogic domain target\n"
          + "      -- weblogic domain target depends on weblogic server target for snapshot and history as there is no snapshot for domain target in EMGC\n"
          + "      -- First get the new weblogic server target or for which snapshot has chaned, then get the corresponding domain target from the assocs table.\n"
          + "      -- finally use the domain target guid to find the oracle ias farm target from assocs table\n"
          + "      -- and other data from upl_md_table\n"
          + "      -- For oracle_ias_farm target we are only collecting association with the wl adminserver target.\n"
          + "      -- The association with the wl adminserver target will not change if there are any config changes for the wlserver target.\n"
          + "      -- So we are not collecting data for oracle_ias_farm target when there are changes to the wlserver.\n"
          + "\n"
          + "      MERGE INTO mgmt_ocm_upl_metrics p\n"
          + "      USING (\n"
          + "\n"
          + "        WITH tbls AS\n"
          + "        (SELECT /*+ materialize */ table_name\n"
          + "         FROM mgmt_ocm_upl_md_tbls\n"
          + "         WHERE target_Type = 'oracle_ias_farm'\n"
          + "           AND snapshot_type = 'oracle_ias_farm_config')\n"
          + "\n"
          + "        SELECT  DISTINCT farm.target_name as target_name, 'oracle_ias_farm' as target_type, 'oracle_ias_farm_config' as snapshot_type,\n"
          + "                prop.property_value as addl_target_info, h.table_name as table_name\n"
          + "          FROM  ( SELECT s.target_name  as target_name, s.target_type as target_type\n"
          + "                      from mgmt_ecm_gen_snapshot s\n"
          + "                     where s.target_type = 'weblogic_j2eeserver' and\n"
          + "                           s.snapshot_type = 'weblogic_j2eeserver_config' and\n"
          + "                           s.is_current in ('Y', 'P') and\n"
          + "                           exists\n"
          + "                              (select 'x' from EM_ECM_ALL_CONFIG_METRICS a\n"
          + "                               where a.ecm_snapshot_id = s.SNAPSHOT_GUID and\n"
          + "                                     a.collection_timestamp > l_prev_ts and\n"
          + "                                     a.collection_timestamp <= l_next_ts\n"
          + "                               )\n"
          + "\n"
          + "                ) new_wlserver,\n"
          + "                  mgmt_targets domain, mgmt_targets server, tbls h, mgmt_target_assocs tgtAssocs, mgmt_target_properties prop,\n"
          + "                  mgmt_targets farm, mgmt_target_assocs farmAssoc\n"
          + "         WHERE  server.target_name = new_wlserver.target_name\n"
          + "           AND  server.target_type = new_wlserver.target_type\n"
          + "           AND  tgtAssocs.source_target_guid = server.target_guid\n"
          + "           AND  domain.target_guid = tgtAssocs.assoc_target_guid\n"
          + "           AND  domain.target_type = 'weblogic_domain'\n"
          + "           AND  farmAssoc.assoc_target_guid = domain.target_guid\n"
          + "           AND  farm.target_guid = farmAssoc.source_target_guid\n"
          + "           AND  farm.target_type = 'oracle_ias_farm'\n"
          + "           AND  prop.target_guid = domain.target_guid\n"
          + "           AND  prop.property_name = 'WebLogicHome'\n"
          + "           AND  prop.property_value is not null\n"
          + "\n"
          + "          ) t\n"
          + "         ON (   p.target_type = t.target_type\n"
          + "            AND p.target_name = t.target_name\n"
          + "            AND p.snapshot_type = t.snapshot_type\n"
          + "            AND p.table_name = t.table_name\n"
          + "            AND p.addl_target_info = t.addl_target_info\n"
          + "            )\n"
          + "       WHEN MATCHED THEN UPDATE SET p.is_changed = 1\n"
          + "       WHEN NOT MATCHED THEN INSERT (target_name, target_type, snapshot_type, table_name, addl_target_info)\n"
          + "            VALUES (t.target_name, t.target_type, t.snapshot_type, t.table_name, t.addl_target_info);\n"
          + "\n"
          + "      COMMIT;\n"
          + "\n"
          + "      --insert for Periodic metric for the target, first time when target is added\n"
          + "      insert into mgmt_ocm_upl_metrics \n"
          + "       (target_name, target_type, snapshot_type, table_name, addl_target_info)\n"
          + "      SELECT DISTINCT s.target_name as target_name, s.target_type ,s.snapshot_type, h.table_name,  null as addl_target_info\n"
          + "         from mgmt_ecm_gen_snapshot s,\n"
          + "               mgmt_ocm_upl_md_tbls  h\n"
          + "         where h.kind = 2 and\n"
          + "               --addl_target_info should never be null for thee wls target types\n"
          + "               --so not considering for this query\n"
          + "               h.target_type not in ('weblogic_domain', 'weblogic_cluster',\n"
          + "                               'oracle_ias_farm', 'j2ee_application') and \n"
          + "               s.target_type = h.target_type and\n"
          + "               s.snapshot_type = h.snapshot_type and \n"
          + "               s.is_current in('Y','P') and\n"
          + "               s.START_TIMESTAMP > l_prev_ts and\n"
          + "               s.START_TIMESTAMP <= l_next_ts and\n"
          + "           not exists (\n"
          + "             select 'x' from mgmt_ocm_upl_metrics m\n"
          + "              where m.target_name = s.target_name and\n"
          + "                    m.target_type = s.target_type and\n"
          + "                    m.snapshot_type = s.snapshot_type and\n"
          + "                    m.table_name = h.table_name\n"
          + "           );\n"
          + "       COMMIT;\n"
          + "\n"
          + "\n"
          + "      MERGE INTO mgmt_ocm_upl_metrics p\n"
          + "      USING (\n"
          + "        SELECT DISTINCT tg.target_name as target_name, tg.target_type ,\n"
          + "                        'OCheck' as snapshot_type, null as addl_target_info, \n"
          + "                        'MGMT_DIAGNOSTIC_CHECK_ROWS' as table_name\n"
          + "        FROM MGMT_DIAGNOSTIC_CHECK_ROWS d,\n"
          + "             mgmt_targets tg\n"
          + "        WHERE tg.target_guid = d.target_guid \n"
          + "          AND (l_prev_ts is null \n"
          + "               OR d.collection_timestamp > l_prev_ts)\n"
          + "          AND d.collection_timestamp <= l_next_ts\n"
          + "        ) t\n"
          + "          ON (   p.target_type = t.target_type\n"
          + "            AND p.target_name = t.target_name\n"
          + "            AND p.snapshot_type = t.snapshot_type\n"
          + "            AND p.table_name = t.table_name\n"
          + "            AND p.addl_target_info is null\n"
          + "            )\n"
          + "       WHEN MATCHED THEN \n"
          + "          UPDATE SET p.last_harvest_ts = l_prev_ts, p.is_changed = 1 \n"
          + "                 WHERE p.is_changed=0\n"
          + "       WHEN NOT MATCHED THEN \n"
          + "            INSERT (target_name, target_type, snapshot_type, table_name, \n"
          + "                    addl_target_info)\n"
          + "            VALUES (t.target_name, t.target_type, t.snapshot_type, \n"
          + "                    t.table_name, t.addl_target_info);\n"
          + "\n"
          + "      COMMIT;\n"
          + "\n"
          + "\n"
          + "        MERGE INTO MGMT_OCM_UPL_METRICS P \n"
          + "        USING \n"
          + "        (   \n"
          + "            SELECT DISTINCT \n"
          + "               T.TARGET_NAME, \n"
          + "               T.TARGET_TYPE, \n"
          + "               'oracle_db_adrinfo' AS SNAPSHOT_TYPE, \n"
          + "               'MGMT_ECM_ADR_INFO' AS TABLE_NAME, \n"
          + "                NULL AS ADDL_TARGET_INFO \n"
          + "                FROM EM_ISSUES_INTERNAL PARTITION(OPEN) I \n"
          + "                JOIN EM_PROBLEM_ISSUE PARTITION(OPEN) P ON P.PROBLEM_ID = I.RELATED_PROBLEM_ID \n"
          + "                            AND P.OPEN_STATUS = I.OPEN_STATUS \n"
          + "                            AND P.CLOSED_DATE = I.CLOSED_DATE \n"
          + "                JOIN EM_EVENTS_INCIDENT PARTITION(OPEN) EI ON EI.INCIDENT_ID = I.ISSUE_ID \n"
          + "                JOIN MGMT_TARGETS T ON T.TARGET_GUID = EI.TARGET_GUID \n"
          + "                WHERE I.ISSUE_TYPE = 1 \n"
          + "                    AND I.IS_ADR_AWARE = 1 \n"
          + "                    AND T.TARGET_TYPE = 'oracle_database' \n"
          + "                    AND I.CREATION_DATE >  MGMT_GLOBAL.TO_UTC(l_prev_ts, sessiontimezone) \n"
          + "                    AND I.CREATION_DATE <= MGMT_GLOBAL.TO_UTC(l_next_ts, sessiontimezone) \n"
          + "        ) T \n"
          + "        ON \n"
          + "        ( \n"
          + "            P.TARGET_TYPE = T.TARGET_TYPE \n"
          + "            AND p.target_name = t.target_name \n"
          + "            AND P.SNAPSHOT_TYPE = T.SNAPSHOT_TYPE \n"
          + "            AND P.TABLE_NAME = T.TABLE_NAME \n"
          + "            AND P.ADDL_TARGET_INFO IS NULL \n"
          + "        )\n"
          + "        WHEN MATCHED THEN        \n"
          + "            UPDATE SET P.LAST_HARVEST_TS = L_PREV_TS, P.IS_CHANGED = 1 WHERE P.IS_CHANGED=0\n"
          + "        WHEN NOT MATCHED THEN         \n"
          + "            INSERT (TARGET_NAME, TARGET_TYPE, SNAPSHOT_TYPE, TABLE_NAME, ADDL_TARGET_INFO, LAST_HARVEST_TS, IS_CHANGED ) \n"
          + "            VALUES (T.TARGET_NAME, T.TARGET_TYPE, T.SNAPSHOT_TYPE, t.table_name, t.addl_target_info, L_PREV_TS, 1); \n"
          + "\n"
          + "        COMMIT;\n"
          + "\n"
          + "        -- SCN Info: Add entry in MGMT_OCM_UPL_METRICS for new target  \n"
          + "        MERGE INTO MGMT_OCM_UPL_METRICS P \n"
          + "        USING \n"
          + "        (   \n"
          + "              SELECT DISTINCT \n"
          + "                  T.TARGET_NAME, \n"
          + "                  T.TARGET_TYPE, \n"
          + "                  H.SNAPSHOT_TYPE , \n"
          + "                  H.TABLE_NAME, \n"
          + "                  NULL AS ADDL_TARGET_INFO \n"
          + "              FROM MGMT_TARGETS T, MGMT_OCM_UPL_MD_TBLS H\n"
          + "                  WHERE T.TARGET_TYPE = H.TARGET_TYPE\n"
          + "                  AND  H.SNAPSHOT_TYPE = 'oracle_db_adrinfo'\n"
          + "                  AND T.TARGET_TYPE = 'oracle_database' \n"
          + "                  AND H.TABLE_NAME='MGMT_ECM_SCN_INFO'\n"
          + "        ) T \n"
          + "        ON \n"
          + "        ( \n"
          + "            P.TARGET_TYPE = T.TARGET_TYPE \n"
          + "            AND P.TARGET_NAME = T.TARGET_NAME \n"
          + "            AND P.SNAPSHOT_TYPE = T.SNAPSHOT_TYPE \n"
          + "            AND P.TABLE_NAME = T.TABLE_NAME \n"
          + "            AND P.ADDL_TARGET_INFO IS NULL \n"
          + "        )\n"
          + "        WHEN NOT MATCHED THEN         \n"
          + "            INSERT (TARGET_NAME, TARGET_TYPE, SNAPSHOT_TYPE, TABLE_NAME, ADDL_TARGET_INFO, LAST_HARVEST_TS ) \n"
          + "            VALUES (T.TARGET_NAME, T.TARGET_TYPE, T.SNAPSHOT_TYPE, t.table_name, t.addl_target_info, add_months(sysdate , -12) ); \n"
          + "\n"
          + "        COMMIT;        \n"
          + "\n"
          + "      IF (NOT l_split) OR l_last_interval THEN\n"
          + "        EXIT;\n"
          + "      ELSE -- split is on and this was not the last interval\n"
          + "        l_prev_ts := l_next_ts;\n"
          + "        l_next_ts := l_next_ts + l_interval;\n"
          + "        IF l_next_ts >= l_max_ts THEN\n"
          + "          l_next_ts := l_max_ts;\n"
          + "          l_last_interval := true;\n"
          + "        END IF;\n"
          + "      END IF;\n"
          + "\n"
          + "    EXCEPTION WHEN OTHERS THEN\n"
          + "      -- did we already try to split?\n"
          + "      IF l_split THEN \n"
          + "        IF l_interval > 0.04 THEN\n"
          + "          -- last try: attempt minimal interval\n"
          + "          l_interval := 0.04;\n"
          + "        ELSE -- already tried minimal interval\n"
          + "          RAISE;\n"
          + "        END IF;\n"
          + "      ELSE -- had not tried to split yet\n"
          + "        -- split interval: try to split into at least 4 parts\n"
          + "        -- but no more than one day and no less than about an hour each.\n"
          + "        l_overall_interval := l_max_ts - l_min_ts;\n"
          + "        l_interval_div_by_4 := l_overall_interval / 4;\n"
          + "        IF l_interval_div_by_4 >= 1 THEN -- 1 day\n"
          + "          l_interval := 1;\n"
          + "        ELSIF l_interval_div_by_4 >= 0.5 THEN -- 12 hours\n"
          + "          l_interval := 0.5;\n"
          + "        ELSIF l_interval_div_by_4 >= 0.25 THEN -- 6 hours\n"
          + "          l_interval := 0.25;\n"
          + "        ELSIF l_interval_div_by_4 >= 0.125 THEN -- 3 hours\n"
          + "          l_interval := 1/8;\n"
          + "        ELSIF l_overall_interval > 0.04 THEN -- just less than an hour \n"
          + "          l_interval := 0.04;\n"
          + "        ELSE\n"
          + "          RAISE; -- overall interval is already too short\n"
          + "        END IF;\n"
          + "      END IF;\n"
          + "\n"
          + "      l_split := true;\n"
          + "      l_last_interval := false;\n"
          + "      l_prev_ts := l_min_ts;\n"
          + "      l_next_ts := l_prev_ts + l_interval;\n"
          + "    END;\n"
          + "  END LOOP;\n"
          + "\n"
          + "  UPDATE mgmt_ocm_upl_props\n"
          + "     SET ts_value = l_max_ts\n"
          + "   WHERE name = 'changes_ts';\n"
          + "\n"
          + "  COMMIT;\n"
          + "EXCEPTION WHEN OTHERS THEN\n"
          + "\n"
          + "  MGMT_LOG.LOG_ERROR('GCHARVESTER', -202, \n"
          + "    'Encountered a problem during history-based updates: ' ||\n"
          + "      SQLCODE || ': ' || SQLERRM,\n"
          + "    v_log_level_in =>  MGMT_GLOBAL.G_ERROR); \n"
          + "  RAISE;\n"
          + "\n"
          + "END;\n";
      }
    }
    // Tidies the tracking table for the staged targets, 512 idx values at a time. Example: a max
    // idx of 1000 gives chunks [1,513) and [513,1025). On an empty staging table max(idx) is NULL,
    // the WHILE test is not true, and nothing runs.
    if (queryName.equals("FIXUP_METRICS_SQL"))
    {
      if(pre112Mode)
      {
        // Pre-11.2: guest VM and vm server host rows are never deleted as vanished targets,
        // because those types are not EM targets. Home rows are deleted when their container no
        // longer appears in a current host snapshot. Homes with fewer than 3 tracked rows go
        // through a MERGE over the three inventory table names.
        return  // Query
          "DECLARE \n"
          + "  BATCH_SIZE CONSTANT NUMBER := 512;\n"
          + "\n"
          + "  l_prev_idx NUMBER := 1; -- previous index (inclusive)\n"
          + "  l_next_idx NUMBER := l_prev_idx + BATCH_SIZE; -- next index (exclusive)\n"
          + "  l_max_idx NUMBER := 1;\n"
          + "BEGIN\n"
          + "\n"
          + "  SELECT max(idx) INTO l_max_idx FROM mgmt_ocm_upl_metrics_tmp;\n"
          + "\n"
          + "  WHILE l_prev_idx <= l_max_idx LOOP -- for each batch of EM targets\n"
          + "\n"
          + "    -- delete targets that no longer exist\n"
          + "    DELETE FROM mgmt_ocm_upl_metrics m \n"
          + "     WHERE EXISTS (\n"
          + "             SELECT * \n"
          + "               FROM mgmt_ocm_upl_metrics_tmp t\n"
          + "              WHERE t.IDX >= l_prev_idx AND t.IDX < l_next_idx\n"
          + "                AND t.target_name = m.target_name\n"
          + "                -- skip GVM targets as they do not exists as targets in EM\n"
          + "                AND t.target_type != 'oracle_vm_guest'\n"
          + "                AND t.target_type != 'oracle_vm_server_host'\n"
          + "                AND t.target_type = m.target_type)\n"
          + "       AND NOT EXISTS (\n"
          + "             SELECT *\n"
          + "               FROM mgmt_targets tgt \n"
          + "              WHERE m.target_name = tgt.target_name\n"
          + "                AND m.target_type = tgt.target_type);\n"
          + "\n"
          + "    COMMIT;\n"
          + "\n"
          + "    -- delete no longer existing Oracle homes on hosts in the batch\n"
          + "    DELETE FROM mgmt_ocm_upl_metrics m \n"
          + "     WHERE m.target_type = 'host'\n"
          + "       AND m.addl_target_info IS NOT NULL\n"
          + "       AND EXISTS (\n"
          + "             SELECT * \n"
          + "               FROM mgmt_ocm_upl_metrics_tmp t\n"
          + "              WHERE t.IDX >= l_prev_idx AND t.IDX < l_next_idx\n"
          + "                AND t.target_name = m.target_name\n"
          + "                AND t.target_type = m.target_type)\n"
          + "       AND NOT EXISTS (\n"
          + "             SELECT *\n"
          + "               FROM mgmt_ecm_snapshot s, mgmt_inv_container c\n"
          + "              WHERE s.target_name = m.target_name\n"
          + "                AND s.target_type = m.target_type\n"
          + "                AND s.snapshot_type = 'host_configuration'\n"
          + "                AND s.is_current = 'Y'\n"
          + "                AND s.snapshot_guid = c.snapshot_guid\n"
          + "                AND c.container_location = m.addl_target_info);\n"
          + "\n"
          + "    COMMIT;\n"
          + "\n"
          + "    FOR home IN -- get homes with missing metrics\n"
          + "      (SELECT target_name, addl_target_info\n"
          + "        FROM (SELECT /*+ LEADING(T)  USE_NL(T,M) INDEX(M MGMT_OCM_UPL_METRICS_UK) */ \n"
          + "                      m.target_name, m.addl_target_info, COUNT(*) metric_count\n"
          + "                 FROM mgmt_ocm_upl_metrics_tmp t, mgmt_ocm_upl_metrics m\n"
          + "                WHERE t.IDX >= l_prev_idx AND t.IDX < l_next_idx\n"
          + "                  AND t.target_name = m.target_name\n"
          + "                  AND t.target_type = m.target_type\n"
          + "                  AND t.target_type = 'host'\n"
          + "                  AND m.addl_target_info IS NOT NULL\n"
          + "                  GROUP BY m.target_name, m.addl_target_info)\n"
          + "       WHERE metric_count < 3)\n"
          + "    LOOP\n"
          + "      -- insert missing metric rows\n"
          + "      MERGE INTO mgmt_ocm_upl_metrics p\n"
          + "      USING (SELECT 'ECM$HIST_INV_COMPONENTS' as table_name FROM DUAL \n"
          + "               UNION ALL SELECT 'ECM$HIST_INV_PATCHES' FROM DUAL\n"
          + "               UNION ALL SELECT 'ECM$HIST_INV_PATCHSETS' FROM DUAL) h\n"
          + "         ON (p.target_type = 'host'\n"
          + "        AND p.target_name = home.target_name\n"
          + "        AND p.snapshot_type = 'host_configuration'\n"
          + "        AND p.table_name = h.table_name)\n"
          + "       WHEN MATCHED THEN UPDATE SET p.is_changed = p.is_changed \n"
          + "       WHEN NOT MATCHED THEN INSERT (target_name, target_type, snapshot_type, table_name, addl_target_info)\n"
          + "            VALUES (home.target_name, 'host', 'host_configuration', h.table_name, home.addl_target_info);\n"
          + "    END LOOP;\n"
          + "\n"
          + "    COMMIT;\n"
          + "\n"
          + "    l_prev_idx := l_next_idx;  \n"
          + "    l_next_idx := l_next_idx + BATCH_SIZE;\n"
          + "\n"
          + "  END LOOP; -- for each target batch\n"
          + "END;\n";
      }
      else
      {
        // 11.2 and later: rows are deleted for staged (name, type) pairs that no longer exist in
        // mgmt_targets. rac_database orcl_tp_config MGMT_ECM_ASSOCIATIONS rows are also dropped
        // when the target has no deployed_on association with an oracle_dbmachine.
        return  // Query
          "DECLARE \n"
          + "  BATCH_SIZE CONSTANT NUMBER := 512;\n"
          + "\n"
          + "  l_prev_idx NUMBER := 1; -- previous index (inclusive)\n"
          + "  l_next_idx NUMBER := l_prev_idx + BATCH_SIZE; -- next index (exclusive)\n"
          + "  l_max_idx NUMBER := 1;\n"
          + "BEGIN\n"
          + "\n"
          + "  SELECT max(idx) INTO l_max_idx FROM mgmt_ocm_upl_metrics_tmp;\n"
          + "\n"
          + "  WHILE l_prev_idx <= l_max_idx LOOP -- for each batch of EM targets\n"
          + "\n"
          + "    -- delete targets that no longer exist\n"
          + "    DELETE FROM mgmt_ocm_upl_metrics \n"
          + "    WHERE (target_name,target_type) IN\n"
          + "       (SELECT t.target_name, t.target_type \n"
          + "        FROM mgmt_ocm_upl_metrics_tmp t                      \n"
          + "        WHERE t.IDX >= l_prev_idx AND t.IDX < l_next_idx\n"
          + "        AND NOT EXISTS (SELECT * FROM mgmt_targets tgt             \n"
          + "                        WHERE t.target_type=tgt.target_type\n"
          + "                        AND  t.target_name=tgt.target_name) );\n"
          + "    COMMIT;\n"
          + "\n"
          + "    delete  FROM MGMT_OCM_UPL_METRICS UM \n"
          + "    WHERE 1=1\n"
          + "    AND TARGET_TYPE = 'rac_database' \n"
          + "    AND SNAPSHOT_TYPE = 'orcl_tp_config' \n"
          + "    AND TABLE_NAME ='MGMT_ECM_ASSOCIATIONS' \n"
          + "    AND (TARGET_NAME, TARGET_TYPE) IN (SELECT B.TARGET_NAME, B.TARGET_TYPE FROM MGMT_OCM_UPL_METRICS_TMP B WHERE B.IDX >= L_PREV_IDX AND B.IDX < L_NEXT_IDX) \n"
          + "    AND not EXISTS \n"
          + "    (\n"
          + "    SELECT 1\n"
          + "      FROM MGMT_OCM_UPL_METRICS_TMP UMT \n"
          + "      JOIN MGMT_TARGETS src  ON src.TARGET_NAME = UMT.TARGET_NAME AND src.TARGET_TYPE = UMT.TARGET_TYPE\n"
          + "      JOIN GC_ASSOC_INSTANCES RAC2DB ON RAC2DB.SOURCE_ME_GUID = SRC.TARGET_GUID \n"
          + "      JOIN MGMT_TARGETS DEST  ON DEST.TARGET_GUID= RAC2DB.DEST_ME_GUID \n"
          + "      WHERE  1=1\n"
          + "      AND UMT.IDX >= L_PREV_IDX AND UMT.IDX < L_NEXT_IDX\n"
          + "      AND UMT.TARGET_TYPE = UM.TARGET_TYPE\n"
          + "      AND UMT.TARGET_NAME = UM.TARGET_NAME\n"
          + "      --AND UMT.TARGET_TYPE='rac_database'\n"
          + "      AND RAC2DB.ASSOC_TYPE = 'deployed_on' \n"
          + "      AND DEST.TARGET_TYPE    ='oracle_dbmachine' \n"
          + "    );\n"
          + "\n"
          + "    COMMIT;\n"
          + "\n"
          + "    l_prev_idx := l_next_idx;  \n"
          + "    l_next_idx := l_next_idx + BATCH_SIZE;\n"
          + "\n"
          + "  END LOOP; -- for each target batch\n"
          + "END;\n";
      }
    }
    return null;
  }
}
