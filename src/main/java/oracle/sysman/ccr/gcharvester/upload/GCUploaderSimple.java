/*
 * Synchronous uploader that works only on the first element of each list.
 * shouldCollectConfigMetricData asks CollectionMgr whether the first target's snapshot type was
 * already uploaded. uploadCollectionResults persists the first result through CollectionMgr
 * instead of sending files. The callback runs in a finally block with the outcome, so it runs on
 * both success and failure before any exception leaves. ensureUploadIsComplete has nothing to wait
 * for.
 */
package oracle.sysman.ccr.gcharvester.upload;

import java.sql.Connection;
import java.util.List;

import oracle.sysman.ccr.collector.collectionMgr.CollectionMgr;
import oracle.sysman.ccr.collector.collectionMgr.CollectionResultList;
import oracle.sysman.ccr.collector.targets.Target;
import oracle.sysman.ccr.gcharvester.GcCollectionInfo;
import oracle.sysman.ccr.gcharvester.HarvesterException;
import oracle.sysman.ccr.gcharvester.util.HarvesterUtil;

import org.apache.log4j.Category;

public class GCUploaderSimple implements GCUploader {
	private static final Category sLog = Category.getInstance(GCUploaderSimple.class.getName());

	public boolean shouldCollectConfigMetricData(GcCollectionInfo gcCollectionInfo) throws HarvesterException {
		try {
			// An empty target list throws IndexOutOfBoundsException, which is caught and wrapped
			// like any other failure.
			return CollectionMgr.isGCUploaded((Target) gcCollectionInfo.getOcmTargets().get(0), gcCollectionInfo.getOcmSnapshotType());
		} catch (Throwable t) {
			String errMsg ="CollectionMgr.isGCUploaded() failed for  target / collection = " +
					gcCollectionInfo.getTargetName() + " / " +
					gcCollectionInfo.getOcmSnapshotType() + " : " + t.getMessage();
			HarvesterUtil.logErrorMessage(sLog, t, errMsg);
			throw new HarvesterException(errMsg, t);
		}
	}
	
	public void uploadCollectionResults(List collectionResults, boolean isSnapshot, UploadCallBack uploadCallBack, Connection connection) throws HarvesterException {
		boolean persistSuccess = false;
		// Read outside the try, so an empty list throws before the callback is ever called.
		CollectionResultList collectionResultList = (CollectionResultList) collectionResults.get(0);
		try {
			CollectionMgr.getInstance().persistCollectionForGCUpload(collectionResultList, isSnapshot);
			persistSuccess = true;
		} catch(Throwable t) {
			String errMsg = "Failed persisting metrics for  target / collection = " +
					collectionResultList.getTargetInstance().getTargetName() + " / " +
					collectionResultList.getCollectionName() + " :" + t.getMessage();
			HarvesterUtil.logErrorMessage(sLog, t, errMsg);
			throw new HarvesterException(errMsg, t);
		} finally {
			uploadCallBack.callback(persistSuccess);
		}		
	}

	public void ensureUploadIsComplete() {
		// Nothing to do.
	}
}
