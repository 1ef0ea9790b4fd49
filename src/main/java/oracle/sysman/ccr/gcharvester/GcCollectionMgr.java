/*
 * Collects configuration metric data for a target from the repository database and passes it to a
 * GCUploader, retrying when the source snapshot changes during collection.
 * collectAndPersistGcMetrics drives each attempt: it asks the uploader whether collection may run,
 * builds a GcSnapshot, calls collectConfigMetricData, and then checks the snapshot and target
 * before stamping the targets and uploading. collectConfigMetricData picks a path by snapshot
 * type: OCheck uses its own SQL query, oracle_db_adrinfo runs an ADR query first, and each other
 * metric is collected through GcMetric and an optional per-type callback. The constructor runs
 * GCInit.init, so no instance exists if initialisation fails. Results go back to callers as
 * CollectionStatuses codes or as a HarvesterException.
 */
package oracle.sysman.ccr.gcharvester;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.sysman.ccr.collector.collectionMgr.CollectionMgr;
import oracle.sysman.ccr.collector.collectionMgr.CollectionResult;
import oracle.sysman.ccr.collector.collectionMgr.CollectionResultList;
import oracle.sysman.ccr.collector.collectionMgr.MetricCollectionLimiterMgr;
import oracle.sysman.ccr.collector.fetchlets.MetricResult;
import oracle.sysman.ccr.collector.fetchlets.ValueRow;
import oracle.sysman.ccr.collector.targets.Target;
import oracle.sysman.ccr.collector.targets.metadata.Metric;
import oracle.sysman.ccr.collector.targets.metadata.OCheckMetric;
import oracle.sysman.ccr.collector.targets.metadata.TableDescriptor;
import oracle.sysman.ccr.collector.targets.metadata.TargetMetadata;
import oracle.sysman.ccr.gcharvester.targettype.MetricResultCallback;
import oracle.sysman.ccr.gcharvester.targettype.TargetMetadataUtil;
import oracle.sysman.ccr.gcharvester.ti.common.HarvesterMetricResultCallbacks;
import oracle.sysman.ccr.gcharvester.upload.GCUploader;
import oracle.sysman.ccr.gcharvester.upload.UploadCallBack;
import oracle.sysman.ccr.gcharvester.util.GCVersion;
import oracle.sysman.util.jdbc.JDBCUtil;

import org.apache.log4j.Category;

class GcCollectionMgr
{
    /**
     * Integer codes returned by collectAndPersistGcMetrics; SUCCESS is the starting value, and
     * each of the others records why an attempt ended without a normal upload.
     */
    interface CollectionStatuses
    {
        int SUCCESS                      = 0;
        int PREVIOUS_PENDING             = 1;
        int SNAPSHOT_CHANGING            = 2;
        int NO_SUCH_TARGET_OR_SNAPSHOT   = 3;
    }

    /**
     * Shared log4j category named after this class; each message logged here is prefixed with "GC
     * OCM Harvester:".
     */
    private final static Category s_log
    = Category.getInstance( GcCollectionMgr.class.getName() );

    /**
     * The constructor only initialises; a failure in GCInit.init is logged by initOcm and
     * rethrown, so construction fails with that same HarvesterException.
     */
    GcCollectionMgr() throws HarvesterException
    {
        initOcm();
    }

    /**
     * Makes up to three collection attempts and returns a CollectionStatuses code. An attempt
     * uploads when snapshot change checking does not apply or finds no change, and the target
     * check passes. A changed snapshot with a target that still exists leads to another attempt.
     * Collection and upload errors propagate as HarvesterException. cb and em_conn are passed
     * unchanged to uploadCollectionResults.
     */
    int collectAndPersistGcMetrics( GcCollectionInfo info,
                                    GCUploader uploader,
                                    UploadCallBack cb,
                                    Connection em_conn )
        throws HarvesterException
    {
        int             status = CollectionStatuses.SUCCESS;
        // iLoop is declared outside the for so that its final value can be tested after the loop;
        // it reaches 3 only when no attempt ended with a break.
        int iLoop;

        for ( iLoop = 0; iLoop< 3; iLoop++ )
        {
            if (s_log.isDebugEnabled())
            {
                s_log.debug("Inside collectAndPersistGcMetrics for loop: " + iLoop);
            }

            // check if a file that was queued to
            // be sent to OCM earlier is still pending
            // and therefore this collection should
            // be skipped
            boolean delay = !uploader.shouldCollectConfigMetricData( info );

            // When the uploader refuses, nothing is collected and the loop ends at once with
            // PREVIOUS_PENDING; another attempt within this call would ask about the same pending
            // file.
            if ( delay )
            {
                status = CollectionStatuses.PREVIOUS_PENDING;
                if (s_log.isInfoEnabled())
                {
                    StringBuffer sBuf = new StringBuffer();
                    sBuf.append("Previously created file was not uploaded");
                    sBuf.append(" yet; so will wait until next time to");
                    sBuf.append(" upload information for target / ");
                    sBuf.append("collection = ");
                    sBuf.append(info.getTargetName());
                    sBuf.append(" / ");
                    sBuf.append(info.getOcmSnapshotType());
                    s_log.info("GC OCM Harvester: " + sBuf.toString() );
                }

                // No reason to try the next loop.
                break;
            }

            // A new GcSnapshot is built for each attempt, before collection runs; its
            // snapshotChanged result, checked after collection, decides whether this attempt's
            // data is uploaded or collected again.
            GcSnapshot snapshot = new GcSnapshot(info);
            // One CollectionResultList per OCM target is built before any snapshot check, so a
            // retried attempt throws these results away and collects them again. In the test
            // below, change checking is skipped for oracle_db_adrinfo and when there are no metric
            // infos; the existence check is also skipped for OCheck and oracle_db_adrinfo.
            List resultLists = collectConfigMetricData( info );

            // If not empty, test if changes to source
            // snapshot occurred or not...
            // if snapshot type is oracle_db_adrinfo, the snapshot is not checked.
            if ( info.getSnapshotType().equals("oracle_db_adrinfo") ||
                 ( ( null == info.getOcmMetricInfos() ) || info.getOcmMetricInfos().size() <= 0 ) ||
                 !snapshot.snapshotChanged())
            {
                // Check if snapshot still exists
                // even if snapshot not changed as it might have been
                // deleted during the snapshot, in which case
                // we don't need to upload it.
                if (info.getSnapshotType().equals("OCheck") ||
                    info.getSnapshotType().equals("oracle_db_adrinfo") ||
                    snapshot.targetExists(info.getLastOhMetricIsEmpty()))
                {
                    // Every OCM target gets the snapshot start timestamp as its collection
                    // timestamp override, so the uploaded results carry the time this snapshot
                    // began.
                    Timestamp ts = snapshot.getStartTimestamp();
                    List targets = info.getOcmTargets();

                    for ( int iX = 0; iX < targets.size(); iX++ )
                    {
                        Target target = (Target)targets.get(iX);
                        target.setCollectionTimestampOverride(ts);
                    }

                    // On this path the uploader always receives true as its second argument.
                    boolean changedTsChanged = true;
                    uploader.uploadCollectionResults( resultLists,
                                                      changedTsChanged,
                                                      cb,
                                                      em_conn );
                }
                else
                {
                    // The target or snapshot is gone, so the collected results are not uploaded
                    // and the attempt ends.
                    status = CollectionStatuses.NO_SUCH_TARGET_OR_SNAPSHOT;
                }
                // in either case we're done with this loop.
                break;
            }
            else if (!snapshot.targetExists(info.getLastOhMetricIsEmpty()))
            {
                // The snapshot changed and the target no longer exists, so the loop stops here
                // instead of making another attempt.
                status = CollectionStatuses.NO_SUCH_TARGET_OR_SNAPSHOT;
                break;
            }

            // The snapshot changed during the collection
            // and the target still exists, so try again.
        }

        // Example: three attempts that each find a changed snapshot and an existing target leave
        // iLoop at 3. Any break leaves it at 0, 1 or 2 and keeps the status that was set before
        // the break.
        if ( 3 == iLoop)
        {
            if (s_log.isInfoEnabled())
            {
                StringBuffer sBuf = new StringBuffer();
                sBuf.append("Source snapshot changed during 3 collection");
                sBuf.append( " attempts for target / collection = ");
                sBuf.append( info.getTargetName() );
                sBuf.append( " / ");
                sBuf.append( info.getOcmSnapshotType() );

                s_log.info("GC OCM Harvester: " + sBuf.toString() );
            }

            status = CollectionStatuses.SNAPSHOT_CHANGING;
        }

        return status;
    }

    /**
     * Wraps GCInit.init so that its failure message is logged before the same exception object is
     * rethrown to the constructor.
     */
    private static void initOcm()
        throws HarvesterException
    {

        try
        {
            GCInit.init();
        }
        catch ( HarvesterException hex )
        {
            StringBuffer sBuf = new StringBuffer();
            sBuf.append( "Caught GC Harvester exception from " );
            sBuf.append( "GCInit.init(): ");
            sBuf.append( hex.getMessage() );

            s_log.error("GC OCM Harvester: " + sBuf.toString() );

            throw hex;
        }
    }

    /**
     * Reads OCheck rows for the named target from the diagnostic check table and wraps them in one
     * CollectionResult, which is put into every OCM target's list. The query takes rows collected
     * since the target's last harvest (all rows when that time is null) and before the changes_ts
     * property. Columns are copied by position, so the select list must follow the column order of
     * the OCheck table descriptor. A SQLException is logged and rethrown as HarvesterException.
     */
    private List collectOCheckMetricData( GcCollectionInfo info )
        throws HarvesterException
    {
        List                   resultLists = new ArrayList();
        MetricResult           metricResult = new MetricResult();

        Connection conn = info.getConnection();
        OraclePreparedStatement pStmt = null;
        OracleResultSet        rSet = null;

        String    targetName = info.getTargetName();
        String    targetType = info.getTargetType();
        String    metricName = "OCheck";

        // The OCheck metric comes from OCheckMetric rather than from target metadata, so this path
        // does not depend on the target type's metadata.
        Metric metric = OCheckMetric.getOCheckMetric();
        TableDescriptor tblDesc = metric.getTblDesc();

        try
        {
            // define SQL that reads DAs from Diag Fwk tables
            String sql =
                "" +
                "  SELECT d.diag_name, d.data_type, d.key, d.value, d.context_value1, \n" +
                "         d.context_value2, d.context_value3, d.context_value4, \n" +
                "         d.context_value5\n" +
                "   FROM MGMT_DIAGNOSTIC_CHECK_ROWS d,\n" +
                "        MGMT_TARGETS tg, \n" +
                "        MGMT_OCM_UPL_METRICS om\n" +
                "        WHERE tg.target_name = om.target_name\n" +
                "          AND tg.target_type = om.target_type \n" +
                "          AND om.snapshot_type = 'OCheck' \n" +
                "          AND (om.last_harvest_ts is null\n" +
                "               OR d.collection_timestamp >= om.last_harvest_ts)\n" +
                "          AND d.collection_timestamp < ( select ts_value \n" +
                "                                         from mgmt_ocm_upl_props\n" +
                "                                         WHERE name = 'changes_ts') \n" +
                "          AND d.target_guid = tg.target_guid\n" +
                "          AND tg.target_type = :tt\n" +
                "          AND tg.target_name = :tn\n" +
                "";

            // Named binds (:tn, :tt) use Oracle JDBC extensions, which is why the connection and
            // statement are cast; a connection of another kind fails with ClassCastException,
            // which the SQLException handler does not catch.
            pStmt = (OraclePreparedStatement)((OracleConnection)conn)
                .prepareStatement(sql);

            pStmt.setStringAtName("tn", targetName);
            pStmt.setStringAtName("tt", targetType);

            rSet = (OracleResultSet)pStmt.executeQuery();

            // Only as many columns as the descriptor lists are read. Example: with 9 column
            // descriptors, result columns 1 to 9 go into row values 0 to 8, and the +1 converts to
            // JDBC's 1-based index.
            int cnt = tblDesc.getColDescs().size();

            if (null != rSet)
            {
                while (rSet.next())
                {
                    ValueRow row = metricResult.addValueRow();

                    for (int iX = 0; iX < cnt; iX++)
                    {
                        String value = rSet.getString(iX+1);

                        row.setValue( iX, value );
                    }
                }
            }

        }
        catch (SQLException e)
        {
            StringBuffer sBuf = new StringBuffer();

            sBuf.append( "collect failed for  target / EM snapshot type / targetType / sql = " );
            sBuf.append( targetName );
            sBuf.append( " / " );
            sBuf.append( metricName );
            sBuf.append( " / ");
            sBuf.append( targetType );
            sBuf.append( " :");
            sBuf.append( e.getMessage() );

            s_log.error("GC OCM Harvester: " + sBuf.toString() );

            throw new HarvesterException(sBuf.toString(),e);
        }
        finally
        {
            // Close the Statement and ResultSet.
            JDBCUtil.close( pStmt, rSet );
        }

        // This step runs even when no rows were read, so each target gets an OCheck result with no
        // value rows; with no OCM targets the returned list is empty.
        int targetCnt = info.getOcmTargets().size();

        // One CollectionResult instance is shared by every target's list, and each list is tagged
        // with the fixed version "1.0".
        CollectionResult cr =
            new CollectionResult( metricName, true, false, tblDesc, metricResult );

        for ( int iX = 0; iX < targetCnt; iX++ )
        {
            Target target = (Target)info.getOcmTargets().get(iX);

            CollectionResultList collRes =
                new CollectionResultList(target,
                                         info.getOcmSnapshotType(),
                                         "1.0" );

            collRes.put( metricName, cr );

            resultLists.add(collRes);
        }

        return resultLists;
    }
    /**
     * Counts open, ADR-aware issues of type 1 for the target, grouped by problem key and by
     * one-hour window in the target's time zone. Issue creation dates are stored in UTC: they are
     * converted to the target region, truncated to the hour, and given an end one hour later. The
     * time range runs from the last harvest time to the changes_ts property, both converted to
     * UTC. Returns an empty list when the query yields no rows, and one shared-result list per OCM
     * target otherwise.
     */
    private List collectADRInfoMetricData( GcCollectionInfo info )
        throws HarvesterException
    {
        List                   resultLists = new ArrayList();
        MetricResult           metricResult = new MetricResult();

        Connection conn = info.getConnection();
        OraclePreparedStatement pStmt = null;
        OracleResultSet        rSet = null;

        String    targetName = info.getTargetName();
        String    targetType = info.getTargetType();
        String    metricName = "adr_info";

        TableDescriptor tblDesc = null;
        // Metric metadata is looked up by the target type and the fixed name adr_info; the
        // descriptor's column count sets how many result columns are read below.
        Metric metric = TargetMetadataUtil.getTargetMetadata(targetType).getMetric(metricName);
        tblDesc = metric.getTblDesc();
        // hasRows lets the method return an empty list, so that collectConfigMetricData falls back
        // to building its own lists for every target.
        boolean hasRows  = false;
        try
        {
            String sql =
                "    SELECT \n"
                +"        PROBLEM_KEY, \n"
                +"        TO_CHAR(STARTTIME,'YYYY-MM-DD HH24:MI:SS TZH:TZM' ) STARTTIME, \n"
                +"        TO_CHAR(ENDTIME ,'YYYY-MM-DD HH24:MI:SS TZH:TZM' ) ENDTIME, \n"
                +"        COUNT (*) COUNT \n"
                +"    FROM \n"
                +"    ( \n"
                +"        SELECT \n"
                +"            PROBLEM_KEY, \n"
                +"            -- Convert date to timestamp and add timezone\n"
                +"            FROM_TZ( CAST ( STARTTIME  AS TIMESTAMP) , TIMEZONE_REGION) STARTTIME, \n"
                +"            FROM_TZ( CAST ( (STARTTIME + 1/24)  AS TIMESTAMP) , TIMEZONE_REGION) ENDTIME \n"
                +"        FROM \n"
                +"        (  \n"
                +"            SELECT \n"
                +"                P.PROBLEM_KEY,  \n"
                +"                -- Convert CREATION_DATE which is in UTC time to Target timezone and truncate till hour\n"
                +"                TRUNC( MGMT_GLOBAL.FROM_UTC(I.CREATION_DATE, TG.TIMEZONE_REGION ) ,'HH') AS STARTTIME ,\n"
                +"                TG.TIMEZONE_REGION \n"
                +"            FROM EM_PROBLEM_ISSUE PARTITION(OPEN) P     \n"
                +"            JOIN EM_ISSUES_INTERNAL PARTITION(OPEN) I ON P.PROBLEM_ID = I.RELATED_PROBLEM_ID \n"
                +"                 AND P.OPEN_STATUS = I.OPEN_STATUS AND P.CLOSED_DATE = I.CLOSED_DATE\n"
                +"            JOIN EM_EVENTS_INCIDENT PARTITION(OPEN) EI ON EI.INCIDENT_ID = I.ISSUE_ID \n"
                +"            JOIN MGMT_TARGETS TG ON TG.TARGET_GUID = EI.TARGET_GUID \n"
                +"            JOIN MGMT_OCM_UPL_METRICS OM ON TG.TARGET_NAME = OM.TARGET_NAME AND TG.TARGET_TYPE = OM.TARGET_TYPE \n"
                +"            WHERE  \n"
                +"                    OM.TARGET_NAME= :tn   \n"
                +"                AND OM.TARGET_TYPE = :tt \n"
                +"                AND OM.SNAPSHOT_TYPE= 'oracle_db_adrinfo' \n"
                +"                AND OM.TABLE_NAME = 'MGMT_ECM_ADR_INFO' \n"
                +"                AND I.ISSUE_TYPE = 1 \n"
                +"                AND I.IS_ADR_AWARE = 1 \n"
                +"                AND I.CREATION_DATE >=  MGMT_GLOBAL.TO_UTC(OM.LAST_HARVEST_TS, sessiontimezone) \n"
                +"                AND i.creation_date < ( select MGMT_GLOBAL.TO_UTC(ts_value, sessiontimezone)  \n"
                +"                                        FROM MGMT_OCM_UPL_PROPS WHERE name = 'changes_ts') \n"
                +"        ) \n"
                +"    ) \n"
                +"    GROUP BY PROBLEM_KEY, STARTTIME, ENDTIME\n"

                +"";

                pStmt = (OraclePreparedStatement)((OracleConnection)conn)
                .prepareStatement(sql);

                pStmt.setStringAtName("tn", targetName);
                pStmt.setStringAtName("tt", targetType);
                rSet = (OracleResultSet)pStmt.executeQuery();

                // The query selects four columns in descriptor order: key, start, end and count;
                // they are copied by position as in the OCheck path.
                int cnt = tblDesc.getColDescs().size();

                if (null != rSet)
                {
                    while (rSet.next())
                    {
                        ValueRow row = metricResult.addValueRow();

                        for (int iX = 0; iX < cnt; iX++)
                        {
                            String value = rSet.getString(iX+1);

                            row.setValue( iX, value );
                        }
                        hasRows = true;
                    }
                }

        }
        catch (SQLException e)
        {
            StringBuffer sBuf = new StringBuffer();

            sBuf.append( "collect failed for  target / EM snapshot type / targetType / sql = " );
            sBuf.append( targetName );
            sBuf.append( " / " );
            sBuf.append( "oracle_db_adrinfo" );
            sBuf.append( " / ");
            sBuf.append( targetType );
            sBuf.append( " :");
            sBuf.append( e.getMessage() );

            s_log.error("GC OCM Harvester: " + sBuf.toString() );

            throw new HarvesterException(sBuf.toString(),e);
        }
        finally
        {
            // Close the Statement and ResultSet.
            JDBCUtil.close( pStmt, rSet );
        }
        // An empty list, not null, is returned; the caller tests its size.
        if ( !hasRows )
        {
                return resultLists;
        }

        int targetCnt = info.getOcmTargets().size();

        CollectionResult cr =
            new CollectionResult( metricName, true, false, tblDesc, metricResult );

        for ( int iX = 0; iX < targetCnt; iX++ )
        {
            Target target = (Target)info.getOcmTargets().get(iX);

            CollectionResultList collRes =
                new CollectionResultList(target,
                                         info.getOcmSnapshotType(),
                                         "1.0" );

            collRes.put( metricName, cr );

            resultLists.add(collRes);
            s_log.debug("## inside ADR Info metric added ");
        }

        return resultLists;
    }

    /**
     * Builds the CollectionResultLists for one collection. OCheck returns early through its own
     * query. For oracle_db_adrinfo, non-empty ADR lists become the return lists and the adr_info
     * metric is skipped in the loop. Otherwise one list per OCM target is created and filled with
     * a CollectionResult for each metric that the limiter allows. Any failure becomes a
     * HarvesterException, so partial lists are never returned.
     */
    private List collectConfigMetricData( GcCollectionInfo info )
        throws HarvesterException
    {
        TargetMetadata      targMd = null;
        CollectionResultList  collRes = null;
        List returnLists = null;

        // check if we are dealing with an OCheck
        if ( "OCheck".equals(info.getSnapshotType()) )
        {
            return collectOCheckMetricData( info );
        }
        // Starts as an empty list so that the size check below also works for snapshot types other
        // than ADR.
        List adrLists = new ArrayList();
        if ( "oracle_db_adrinfo".equals(info.getSnapshotType()) )
        {
            // ADR info is collected separately
            adrLists = collectADRInfoMetricData( info );
        }

        try
        {
            // For oracle_vm_server_host, metadata is looked up by the target type; for every other
            // type it is looked up by the OCM target type.
            if(info.getTargetType().equals("oracle_vm_server_host")) {
                targMd = TargetMetadataUtil.getTargetMetadata(
                               info.getTargetType() );

            }else
                    targMd = TargetMetadataUtil.getTargetMetadata(
                                    info.getOcmTargetType() );

            // The first OCM target is the reference for metric lookup. An empty target list makes
            // get(0) throw IndexOutOfBoundsException, which the outer catch wraps.
            Target rTarget = (Target)
                info.getOcmTargets().get(0);

            // When ADR rows exist, their lists (version "1.0") receive the remaining metrics;
            // otherwise new lists are tagged with the metadata version.
            if(adrLists != null && adrLists.size() > 0) {
                   returnLists = adrLists;
                }
            else
            {
                 returnLists = new ArrayList();
            for ( int iG = 0; iG < info.getOcmTargets().size(); iG++ )
            {
                Target target = (Target)info.getOcmTargets().get(iG);

                collRes =
                    new CollectionResultList(target,
                                             info.getOcmSnapshotType(),
                                             targMd.getMetadataVersion() );
                returnLists.add( collRes );
            }
            }
            // fill the collection info.
            // The collection name can be different than
            // the target/configuration type.
            for ( int iI = 0; iI < info.getOcmMetricInfos().size(); iI++ )
            {
                // The metric infos are processed in list order, and the index matters below, where
                // the last one is detected for oracle_home.
                HarvesterOCMMetricMD metricInfo =
                    (HarvesterOCMMetricMD)info.getOcmMetricInfos().get(iI);

                String metricName = metricInfo.getName();
                if("oracle_db_adrinfo".equals(info.getSnapshotType()) && "adr_info".equals(metricName) )
                {
                   //Already collected above
                   continue;
                }

                // skip PatchedComponent if it is already present in the result
                if(HarvesterMetadata.PATCH_COMP_OCM_NAME.equals(metricName))
                {
                  // Only the first list is checked, because the loop puts every metric into all
                  // lists alike.
                  if(((CollectionResultList)returnLists.get(0)).get(metricName) != null)
                     continue;
                }
                // Metric metadata is resolved against the reference target and supplies the
                // incremental flag and table descriptor for the result.
                Metric metric =
                    targMd.getMetric( metricName, rTarget );

                GcMetric gcMetric =
                    new GcMetric(metricInfo,
                                 info.getTargetName(),
                                 info.getTargetType(),
                                 info.getSnapshotType(),
                                 info.getOcmSnapshotType(),
                                 info.getHomePath() );

                MetricResult metricResult = null;

                if (s_log.isDebugEnabled())
                {
                    s_log.debug("Metric name for harvester collection is: " +
                                info.getTargetType() +
                                " And the target type for the metric is this: " +
                                metricName);
                }

                // A metric that the limiter does not allow for this target type is skipped without
                // a result or an error.
                if(MetricCollectionLimiterMgr.getInstance().
                   isMetricCollectionAllowed(info.getTargetType(), metricName))
                {
                  try
                  {
                    metricResult =
                      gcMetric.collect( info.getConnection() );

                    // Record whether the last oracle_home metric
                    // was empty on pre-11.2 GC.
                    if("oracle_home".equals(info.getTargetType())
                        && GCVersion.pre11_2GC()
                        && (info.getOcmMetricInfos().size() - 1) == iI   //last metric
                      )
                    {
                      // Only for oracle_home on pre-11.2 GC, and only at the last metric (for
                      // example iI == 3 when there are 4 infos): the flag is true when the result
                      // has no value row list. collectAndPersistGcMetrics later passes it to
                      // targetExists.
                      boolean lastMetricIsEmpty =
                        (null == metricResult.getValueRows());

                      info.setLastOhMetricIsEmpty(lastMetricIsEmpty);
                    }

                    MetricResultCallback callback = null;
                    // A callback found for the OCM target type may replace the collected result
                    // before it is stored; with no callback the raw result is used.
                    callback = HarvesterMetricResultCallbacks. getCallback(info.getOcmTargetType());

                    if(callback != null){
                         s_log.debug(metric+":"+metricResult+":"+info.getOcmTargetName());

                        metricResult =
                        callback.callback(metric,
                                                    metricResult,
                                                    info.getOcmTargetName(),
                                                    info.getOcmTargetType(),
                                                    info.getOcmSnapshotType(),
                                                    info.getTargetName(),
                                                    info.getTargetType(),
                                                    info.getSnapshotType(),
                                                    info.getConnection());

                        }

                    // create a collection result
                    CollectionResult cr =
                      new CollectionResult( metricName,
                                          metric.isIncremental(),
                                          false,
                                          metric.getTblDesc(),
                                          metricResult );
                    // The same CollectionResult instance goes into every target's list under the
                    // metric name, so all targets share it.
                    for ( int iG = 0; iG < returnLists.size(); iG++ )
                    {
                      ((CollectionResultList)returnLists.get(iG)).
                        put( metricName, cr );
                    }
                    }
                    catch( Throwable th )
                    {
                      StringBuffer sBuf = new StringBuffer();
                      sBuf.append( "Failed collecting metric for  target / collection / metric = " );
                      sBuf.append( info.getTargetName() );
                      sBuf.append( " / " );
                      sBuf.append( info.getOcmSnapshotType() );
                      sBuf.append( " / ");
                      sBuf.append( metricName );
                      sBuf.append( " :");
                      sBuf.append( th.getMessage() );

                      // Non-Harvester throwables are also logged with their stack trace. In both
                      // cases a new HarvesterException is thrown, which ends collection of all
                      // remaining metrics.
                      if ( th instanceof HarvesterException )
                      {
                        s_log.error("GC OCM Harvester: " + sBuf.toString() );
                      }
                      else
                      {
                        s_log.error("GC OCM Harvester: " + sBuf.toString(), th );
                      }

                      throw new HarvesterException(sBuf.toString(), th);
                    }
                }
            }
    }
    catch( Throwable th )
    {
      // A HarvesterException, including one thrown by the inner handler, is rethrown unchanged so
      // that it is not wrapped or logged twice; any other throwable is logged and wrapped.
      if ( th instanceof HarvesterException )
      {
        throw ((HarvesterException)th);
      }
      else
      {
         StringBuffer sBuf = new StringBuffer();
        sBuf.append( "Failed collecting metrics for  target / collection = ");
        sBuf.append( info.getTargetName() );
        sBuf.append( " / " );
        sBuf.append( info.getOcmSnapshotType() );
        sBuf.append( " :" );
        sBuf.append( th.getMessage() );

        s_log.error("GC OCM Harvester: " + sBuf.toString(), th );

        throw new HarvesterException( sBuf.toString(), th );
      }
    }
    // Reached only when nothing was thrown, so returnLists holds one of the two non-null lists set
    // above.
    return returnLists;
  }

  // unused
  private void persistConfigMetricDataForUpload( CollectionResultList crl )
    throws HarvesterException
  {
    // Hands the list to the CollectionMgr singleton for GC upload with true as the flag; any
    // throwable is logged with its stack trace and rethrown as HarvesterException.
    try
    {
      CollectionMgr.getInstance().
        persistCollectionForGCUpload(crl, true);
    }
    catch( Throwable th )
    {
      StringBuffer sBuf = new StringBuffer();
      sBuf.append( "Failed persisting metrics for  target / collection = " );
      // The error message names the list's target and collection so that the failed persist can be
      // traced.
      sBuf.append( crl.getTargetInstance().getTargetName() );
      sBuf.append( " / ");
      sBuf.append( crl.getCollectionName() );
      sBuf.append( " :");
      sBuf.append( th.getMessage() );

      s_log.error("GC OCM Harvester: " + sBuf.toString(), th );

      throw new HarvesterException( sBuf.toString(), th );
    }
  }

}
