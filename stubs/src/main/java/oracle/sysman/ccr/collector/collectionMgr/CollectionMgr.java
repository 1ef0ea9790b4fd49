/*
 * Stand-in for CollectionMgr of Oracle Configuration Manager's collector library (emCCR.jar):
 * persists a target's collection as an XML file (XMLUploadWriter) in the bound OCM home's
 * upload folder state/upload/external/<0..10>/ (the subdirectory of the target's name), for
 * upload. The stand-in writes the whole collection each time (it keeps no previous one to diff
 * against). A collection's file stays there until OCM's uploader has sent it: while it is
 * there, the collection is not yet uploaded (isGCUploaded). The stand-in OCM home runs no
 * uploader, so a file stays until it is removed.
 */
package oracle.sysman.ccr.collector.collectionMgr;

import java.io.File;
import java.io.IOException;

import oracle.sysman.ccr.collector.gcontext.GCContext;
import oracle.sysman.ccr.collector.gcontext.GCContextManager;
import oracle.sysman.ccr.collector.targets.Target;
import oracle.sysman.ccr.collector.util.AgentConfig;
import oracle.sysman.ccr.util.FileSpec;
import oracle.sysman.ccr.util.UplinkPath;

import org.xml.sax.SAXException;

public class CollectionMgr
{
    private static final CollectionMgr sInstance = new CollectionMgr();

    public static CollectionMgr getInstance()
    {
        return sInstance;
    }

    /** Writes the collection's file; returns it. */
    public File diffAndPersistCollectionForGCUpload(CollectionResultList collection) throws IOException
    {
        return persist(collection, false, false);
    }

    /**
     * Writes the collection that a harvester made (for the current GC context) into its
     * upload file, a whole snapshot or a delta; returns the file.
     */
    public File persistCollectionForGCUpload(CollectionResultList collection, boolean isSnapshot) throws IOException
    {
        return persist(collection, !isSnapshot, true);
    }

    /**
     * Whether the target's last collection of this name has been uploaded: no file of it is
     * waiting in the upload folder. Always true when the current GC context forces the upload.
     */
    public static boolean isGCUploaded(Target target, String collectionName)
    {
        GCContext context = GCContextManager.getCurrentGCContext();
        return (context != null && context.isForceUpload())
            || !uploadFile(new CollectionResultList(target, collectionName, null)).exists();
    }

    private static File uploadFile(CollectionResultList collection)
    {
        return new File(FileSpec.catfile(new String[]{
            AgentConfig.getRootStateDir(), UplinkPath.STATE_UPLOAD_PATH, "external",
            Integer.toString(CollectionResultList.getObjectBaseSubDir(collection.mTarget.getName())),
            collection.getObjectBaseFilename() + ".xml"}));
    }

    private static File persist(CollectionResultList collection, boolean delta, boolean harvested) throws IOException
    {
        File file = uploadFile(collection);
        try
        {
            new XMLUploadWriter(file.getPath(), collection, delta, harvested).write();
        }
        catch (SAXException e)
        {
            throw new IOException("Unable to write " + file + ": " + e.getMessage(), e);
        }
        return file;
    }
}
