/*
 * Lazily creates one shared GCUploader. When GCVersion.pre11_2GC() is true it builds
 * GCUploaderSimple; otherwise it loads GCUploaderImpl by name through this class's class loader.
 * Later calls return the cached instance. A load failure leaves the cache null, logs the error and
 * throws HarvesterException, so the next call tries the load again.
 */
package oracle.sysman.ccr.gcharvester.upload;

import oracle.sysman.ccr.gcharvester.HarvesterException;
import oracle.sysman.ccr.gcharvester.util.GCVersion;
import oracle.sysman.ccr.gcharvester.util.HarvesterUtil;

import org.apache.log4j.Category;

public class GCUploadManager {
	private static final Category sLog = Category.getInstance(GCUploadManager.class.getName());
	private static volatile GCUploader uploader = null;
	
	public static GCUploader getGCUploaderInstance() throws HarvesterException {
		if (uploader == null) {
			if (GCVersion.pre11_2GC()) {
				uploader = new GCUploaderSimple();
			} else {
				try {
					uploader = (GCUploader) GCUploadManager.class.getClassLoader().loadClass("oracle.sysman.ccr.gcharvester.upload.GCUploaderImpl").newInstance();
				} catch (Throwable e){
					uploader = null;
					final String errMsg = "Error while loading the class GCUploaderImp";
					HarvesterUtil.logErrorMessage(sLog, e, errMsg);
					throw new HarvesterException(errMsg, e);
				}
			}
		}
		return uploader;
	}
}
