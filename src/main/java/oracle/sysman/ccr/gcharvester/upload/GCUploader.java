/*
 * Contract shared by GCUploaderSimple and GCUploaderImpl: decide whether to collect, hand over
 * collection results with an UploadCallBack that is told the outcome, and wait until queued
 * uploads are done.
 */
package oracle.sysman.ccr.gcharvester.upload;

import java.sql.Connection;
import java.util.List;

import oracle.sysman.ccr.gcharvester.GcCollectionInfo;
import oracle.sysman.ccr.gcharvester.HarvesterException;

public interface GCUploader {
	/** Should the GC collect new metrics or configurations. */
	public boolean shouldCollectConfigMetricData(GcCollectionInfo gcCollectionInfo) throws HarvesterException;
	
	public void uploadCollectionResults(List collectionResults, boolean isSnapshot, UploadCallBack uploadCallBack, Connection connection) throws HarvesterException;
	
	public void ensureUploadIsComplete();
}
