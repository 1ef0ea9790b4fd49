/*
 * Writes each CollectionResultList to a temporary XML file and uploads the files on a background
 * thread, reporting the outcome through an UploadCallBack. uploadCollectionResults pairs result i
 * with GCContext i, writes every file, and queues one GCUploadRunnable on a shared single-thread
 * executor, so batches upload one after another. activeThreadCount goes up by one per queued batch
 * and down when its runnable ends. ensureUploadIsComplete polls the counter until it reaches zero,
 * then resets it.
 */
package oracle.sysman.ccr.gcharvester.upload;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import oracle.sysman.ccr.collector.collectionMgr.CollectionResultList;
import oracle.sysman.ccr.collector.collectionMgr.XMLUploadWriter;
import oracle.sysman.ccr.collector.gcontext.GCContext;
import oracle.sysman.ccr.collector.gcontext.GCContextList;
import oracle.sysman.ccr.collector.gcontext.GCContextManager;
import oracle.sysman.ccr.gcharvester.GcCollectionInfo;
import oracle.sysman.ccr.gcharvester.HarvesterException;
import oracle.sysman.ccr.gcharvester.registration.RegistrationDAO;
import oracle.sysman.ccr.gcharvester.util.GCHarvesterEnv;
import oracle.sysman.ccr.gcharvester.util.HarvesterUtil;
import oracle.sysman.ccr.gcharvester.util.NetworkUtil;
import oracle.sysman.ccr.netmgr.OCMEndPoint;

import org.apache.log4j.Category;
import org.xml.sax.SAXException;

public class GCUploaderImpl implements GCUploader {
	private static final int MAX_THREADS = 5;

	private static final String INSTANCE_HOME = "INSTANCE_HOME";
	
	private static final String UPLOAD_TMP_DIR = "sysman" + File.separator + "ocm" + File.separator + "harvester" + File.separator + "tmp";

	private static final Category sLog = Category.getInstance(GCUploaderImpl.class.getName());

	/**
	 * Static and single-threaded, so batches from every instance run strictly in submission order;
	 * ensureUploadIsComplete replaces it after a timeout.
	 */
	private static ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Raised once per queued batch and lowered in the runnable's finally block, so it returns to
	 * zero once every queued batch ends, whether it succeeded or failed.
	 */
	private AtomicInteger activeThreadCount = new AtomicInteger();
	
	public boolean shouldCollectConfigMetricData(GcCollectionInfo gcCollectionInfo) throws HarvesterException {
		return true;
	}
	
	/**
	 * All files are written synchronously before anything is queued, so the upload thread only
	 * sees finished files. The callback is called here only on a write failure; on success the
	 * upload thread calls it later, possibly after this method has returned.
	 */
	public void uploadCollectionResults(List collectionResults, boolean isSnapshot, UploadCallBack uploadCallBack, Connection connection) throws HarvesterException {
		boolean callbackInError = false;
		ArrayList<File> fileList = new ArrayList<File>();
		try {
			if (sLog.isDebugEnabled()) {
				sLog.debug("Inside GCUploaderImpl.uploadCollectionResults");
				sLog.debug("isComplete: " + isSnapshot);
				sLog.debug("collectionResults.size: " + collectionResults.size());
			}
			ArrayList<GCContext> gcContexts = new ArrayList<GCContext>();

			GCContextList gcContextList = GCContextManager.getGCContextList();
			List gcContextsIt = gcContextList.gcContextList();

			// Index i of collectionResults is paired with index i of the global context list, so
			// both must be in the same order and the context list at least as long.
			for (int i=0; i<collectionResults.size(); i++) {
				CollectionResultList collectionResultList = (CollectionResultList) collectionResults.get(i);
				GCContext contxt = (GCContext) gcContextsIt.get(i);
				gcContextList.setCurrentGCContext(contxt);
				File xmlFile = getXMLFile(collectionResultList.getObjectBaseFilename());
				if (sLog.isDebugEnabled()) {
					sLog.debug("Writing XML File: " + xmlFile);
					sLog.debug("CollectionResultList.target: " + collectionResultList.getTargetInstance());
					sLog.debug("CollectionResultList.getCollectionName(): " + collectionResultList.getCollectionName());
					sLog.debug("CollectionResultList.getCollectionTSwTZ: " + collectionResultList.getCollectionTSwTZ());
					sLog.debug("contxt.getClientKey: " + contxt.getClientKey());
					sLog.debug("contxt.getOrgId: " + contxt.getOrgId());
					sLog.debug("contxt.getHostName: " + contxt.getHostName());
					sLog.debug("contxt.getOracleHome: " + contxt.getOracleHome());
					sLog.debug("contxt.getOracleConfigHome: " + contxt.getOracleConfigHome());
				}
				// The file is recorded before it is written, so a write that fails part way is
				// still deleted in the finally block.
				fileList.add(xmlFile);
				XMLUploadWriter writer = new XMLUploadWriter(xmlFile.getAbsolutePath(), collectionResultList, !isSnapshot, true);
				writer.write();
				gcContexts.add(contxt);
			}
			GCUploadRunnable uploadRunnable = new GCUploadRunnable(fileList, gcContexts, uploadCallBack, connection);
			executor.execute(uploadRunnable);
			// Raised after execute(), so a runnable that finishes first can briefly take the count
			// to -1; ensureUploadIsComplete treats any value at or below zero as finished.
			int activeCount = this.activeThreadCount.incrementAndGet();
			if (sLog.isDebugEnabled()) {
				sLog.debug("Harvester Upload Thread added #: " + activeCount);
			}
		} catch (FileNotFoundException e) {
			callbackInError = true;
			final String errMsg = "XML file creation failed";
			HarvesterUtil.logErrorMessage(sLog, e, errMsg);
			throw new HarvesterException(errMsg, e);
		} catch (IOException e) {
			callbackInError = true;
			final String errMsg = "XML file creation failed";
			HarvesterUtil.logErrorMessage(sLog, e, errMsg);
			throw new HarvesterException(errMsg, e);
		} catch (SAXException e) {
			callbackInError = true;
			final String errMsg = "XML file creation failed";
			HarvesterUtil.logErrorMessage(sLog, e, errMsg);
			throw new HarvesterException(errMsg, e);
		} finally {
			// After a write failure, deletes the files created so far (only while
			// GCHarvesterEnv.canDeleteFiles() is true) and reports failure; nothing was queued in
			// this case.
			if (callbackInError) {
				for (int i=0; GCHarvesterEnv.canDeleteFiles() && i<fileList.size(); i++) {
					fileList.get(i).delete();
				}
				uploadCallBack.callback(false);
			}
		}
	}

	/**
	 * Polls every 10 seconds. After the 4321st check, which follows 4320 sleeps or about 12 hours,
	 * it calls shutdownNow on the shared executor and installs a new one. This drops queued
	 * batches and interrupts the running one. An interrupt during the sleep is ignored and the
	 * loop goes on.
	 */
	public void ensureUploadIsComplete() {
		try {
			if (sLog.isDebugEnabled()) {
				sLog.debug("Check All threads are completed or not");
			}
			boolean waitingForUploadToFinish = true;
			int numTimesWaitedForUpload = 0;
			while (waitingForUploadToFinish) {
				numTimesWaitedForUpload ++;
				if (sLog.isDebugEnabled()) {
					sLog.debug("Checking in while loop: " + numTimesWaitedForUpload);
				}
				boolean jobsAreFinished = false;

				if (this.activeThreadCount.get() <= 0) {
					jobsAreFinished = true;
				}

				if (jobsAreFinished) {
					waitingForUploadToFinish = false;
					if (sLog.isDebugEnabled()) {
						sLog.debug("All upload thread have finished the job");
					}
				} else {
					if (numTimesWaitedForUpload > 4320) {
						if (sLog.isDebugEnabled()) {
							sLog.debug("Lot of time spend waiting for upload to complete. Now shuting down uploader");
						}
						executor.shutdownNow();
						executor = Executors.newSingleThreadExecutor();
						waitingForUploadToFinish = false;
					} else {
						try {
							Thread.sleep(10000);
						} catch (InterruptedException e) {
							// Eat it
						}
					}
				}
			}
		} finally {
			// The next round starts from zero, whether the wait ended normally or by timeout.
			this.activeThreadCount = new AtomicInteger();
		}
	}

	/**
	 * The directory is the INSTANCE_HOME system property plus UPLOAD_TMP_DIR, created when
	 * missing. createTempFile gives a unique name with baseName as prefix and throws IOException
	 * if the directory still does not exist; the caller reports that as a write failure.
	 */
	private File getXMLFile(String baseName) throws IOException {
		String instanceHomePath = System.getProperty(INSTANCE_HOME);
		String configHomePath = instanceHomePath + File.separator + UPLOAD_TMP_DIR;

		File xmlHomeDir = new File(configHomePath);
		if (!xmlHomeDir.exists()) {
			xmlHomeDir.mkdirs();
		}

		return File.createTempFile(baseName, ".xml", xmlHomeDir);
	}

	/**
	 * One batch of written files with their matching contexts. As an inner class it reads the
	 * enclosing instance's activeThreadCount field when it finishes.
	 */
	class GCUploadRunnable implements Runnable {
		private ArrayList<File> files;
		private ArrayList<GCContext> gcContextList;
		private UploadCallBack callBack;
		private Connection connection;
		private static final int MAX_ATTEMPT = 3;

		GCUploadRunnable(ArrayList<File> files, ArrayList<GCContext> gcContextList, UploadCallBack callBack, Connection connection) {
			this.files = files;
			this.gcContextList = gcContextList;
			this.callBack = callBack;
			this.connection = connection;
		}

		/**
		 * Stops at the first file that fails every attempt, so later files in the batch are not
		 * sent. The finally block always deletes the files, calls the callback and lowers the
		 * counter. Callback errors are logged rather than thrown, so the counter drops even when
		 * the callback fails.
		 */
		public void run() {
			boolean success = true;
			try {
				for (int i=0; i<files.size(); i++) {
					boolean uploadSuccess = uploadFile(files.get(i), gcContextList.get(i));
					if (!uploadSuccess) {
						success = false;
						break;
					}
				}
			} catch(Throwable th) {
				success = false;
				final String errMsg = "Unexpected exception in upload";
				HarvesterUtil.logErrorMessage(sLog, th, errMsg);
			} finally {
				try {
					deleteFiles();
					this.callBack.callback(success);
				} catch (Throwable th) {
					HarvesterUtil.logErrorMessage(sLog, th, "Unexpected exception in finally of upload");
				}
				int activeCount = activeThreadCount.decrementAndGet();
				if (sLog.isDebugEnabled()) {
					sLog.debug("Harvester Upload thread job completed active count #: " + activeCount);
				}
			}
			if (sLog.isDebugEnabled()) {
				sLog.debug("Upload thread job completed");
			}
		}
		
		/**
		 * Makes up to MAX_ATTEMPT tries with no delay between them. The endpoint is fetched on
		 * first use and kept for the retries; if fetching it throws, the next attempt fetches
		 * again. Any exception counts as a failed attempt, and only the last is logged as an
		 * error. For example, if attempts 1, 2 and 3 all throw, the loop ends with attemptNum 4
		 * and returns false.
		 */
		private boolean uploadFile(File currentfile, GCContext gcContext) {
			OCMEndPoint endPoint = null;
			int attemptNum = 1;
			boolean uploadSuccess = false;
			while (attemptNum <= MAX_ATTEMPT) {	// loop to try to resend
				try {
					if (endPoint == null) {
						endPoint = NetworkUtil.ocmEndPoint();
					}
					if (sLog.isDebugEnabled()) {
						sLog.debug("Uploading File: " + currentfile);
						sLog.debug("contxt.getClientKey: " + gcContext.getClientKey());
						sLog.debug("contxt.getOrgId: " + gcContext.getOrgId());
						sLog.debug("contxt.getHostName: " + gcContext.getHostName());
						sLog.debug("contxt.getOracleHome: " + gcContext.getOracleHome());
						sLog.debug("contxt.getOracleConfigHome: " + gcContext.getOracleConfigHome());
					}
					endPoint.sendContent(currentfile, gcContext.getClientKey(), gcContext.getOrgId(), gcContext.getHostName(), gcContext.getOracleHome(), gcContext.getOracleConfigHome(), "GC");
					uploadSuccess = true;
					if (sLog.isDebugEnabled()) {
						sLog.debug("Upload Successfull");
					}
					break;
				} catch (Exception e) {
					if (sLog.isDebugEnabled()) {
						sLog.debug("Upload failed in attempt " + attemptNum, e);
					}
					if (attemptNum == MAX_ATTEMPT) {
						sLog.error("GC OCM Harvester: " + MAX_ATTEMPT + "attempts to upload failed for file: " + currentfile.getAbsolutePath() + " Exception: " + e);
					}
				}
				++attemptNum;
			}
			return uploadSuccess;
		}

		/** Checks whether the registration of the given context is still pending. */
		private boolean registrationChanged(GCContext gcContext) throws HarvesterException {
			// Uses the connection handed to uploadCollectionResults for this batch.
			return RegistrationDAO.isPendingRegistration(gcContext.getRegistrationId(), connection);
		}

		/**
		 * Writes nothing to disk when GCHarvesterEnv.canDeleteFiles() is false; the results of
		 * delete() are not checked.
		 */
		private void deleteFiles() {
			if (!GCHarvesterEnv.canDeleteFiles()) {
				if (sLog.isDebugEnabled()) {
					sLog.debug("Returning without deleting the file");
				}
				return;
			}
			
			for (File file : files) {
				if (sLog.isDebugEnabled()) {
					sLog.debug("Deleting file: " + file);
				}
				file.delete();
			}
		}
	}
}
