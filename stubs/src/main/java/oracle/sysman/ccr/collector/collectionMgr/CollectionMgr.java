/*
 * Stand-in for CollectionMgr of Oracle Configuration Manager's collector library (emCCR.jar):
 * persists a target's collection as an XML file in the bound OCM home's upload folder
 * state/upload/external/<0..10>/ (the subdirectory of the target's name), for upload. The
 * stand-in writes the whole collection each time (it keeps no previous one to diff against).
 */
package oracle.sysman.ccr.collector.collectionMgr;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.sysman.ccr.collector.fetchlets.ValueRow;
import oracle.sysman.ccr.collector.targets.metadata.ColumnDescriptor;
import oracle.sysman.ccr.collector.util.AgentConfig;
import oracle.sysman.ccr.util.FileSpec;
import oracle.sysman.ccr.util.UplinkPath;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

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
        String targetName = collection.mTarget.getName();
        File file = new File(FileSpec.catfile(new String[]{
            AgentConfig.getRootStateDir(), UplinkPath.STATE_UPLOAD_PATH, "external",
            Integer.toString(CollectionResultList.getObjectBaseSubDir(targetName)),
            (collection.mTarget.getType() + "_" + targetName + "_" + collection.mCollectionName)
                .replaceAll("[^A-Za-z0-9._-]", "_") + ".xml"}));
        try
        {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement("COLLECTION");
            doc.appendChild(root);
            String[] attributes = { "NAME", collection.mCollectionName, "TARGET_NAME", targetName,
                "TARGET_TYPE", collection.mTarget.getType(), "HOST_NAME", collection.mTarget.getHostName(),
                "TIMEZONE", collection.mTarget.getTimeZone(), "METADATA_VERSION", collection.mMetadataVersion };
            for (int i = 0; i < attributes.length; i += 2)
            {
                if (attributes[i + 1] != null)
                {
                    root.setAttribute(attributes[i], attributes[i + 1]);
                }
            }
            for (CollectionResult result : collection.mResults.values())
            {
                Element metric = doc.createElement("METRIC");
                root.appendChild(metric);
                metric.setAttribute("NAME", result.mMetricName);
                metric.setAttribute("INCREMENTAL", Boolean.toString(result.mIncremental));
                metric.setAttribute("PROBLEMS", Boolean.toString(result.mProblems));
                Vector<ColumnDescriptor> columns = result.mTable.getColDescs();
                for (ValueRow row : result.mResult.getValueRows())
                {
                    Element rowElement = doc.createElement("ROW");
                    metric.appendChild(rowElement);
                    for (int i = 0; i < columns.size(); i++)
                    {
                        if (row.getValue(i) != null)
                        {
                            Element column = doc.createElement("COLUMN");
                            rowElement.appendChild(column);
                            column.setAttribute("NAME", columns.get(i).getColumnName());
                            column.setTextContent(row.getValue(i));
                        }
                    }
                }
            }
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(new DOMSource(doc), new StreamResult(file));
        }
        catch (Exception e)
        {
            throw new IOException("Unable to write " + file + ": " + e.getMessage(), e);
        }
        return file;
    }
}
