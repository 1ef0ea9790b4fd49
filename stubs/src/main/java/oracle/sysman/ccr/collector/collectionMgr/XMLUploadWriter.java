/*
 * Stand-in for XMLUploadWriter of Oracle Configuration Manager's collector library (emCCR.jar):
 * writes a target's collection as the XML document that is uploaded to Oracle: the target
 * (name, type, host, time zone, unique id, additional properties), when the collection was
 * taken, whether it is a delta, the harvester it was made by (the source of the current GC
 * context, for a harvested collection) and each metric's rows by column name.
 */
package oracle.sysman.ccr.collector.collectionMgr;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.sysman.ccr.collector.fetchlets.ValueRow;
import oracle.sysman.ccr.collector.gcontext.GCContext;
import oracle.sysman.ccr.collector.gcontext.GCContextManager;
import oracle.sysman.ccr.collector.targets.Target;
import oracle.sysman.ccr.collector.targets.metadata.ColumnDescriptor;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class XMLUploadWriter
{
    private final File mFile;
    private final CollectionResultList mCollection;
    private final boolean mDelta;
    private final boolean mHarvested;

    /**
     * @param fileName   the file to write
     * @param collection the collection
     * @param delta      whether the collection holds only what changed
     * @param harvested  whether a harvester made it: the document names the source of the
     *                   current GC context
     */
    public XMLUploadWriter(String fileName, CollectionResultList collection, boolean delta, boolean harvested)
    {
        mFile = new File(fileName);
        mCollection = collection;
        mDelta = delta;
        mHarvested = harvested;
    }

    public void write() throws IOException, SAXException
    {
        Document doc;
        try
        {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        }
        catch (ParserConfigurationException e)
        {
            throw new SAXException(e);
        }
        Target target = mCollection.mTarget;
        Element root = doc.createElement("COLLECTION");
        doc.appendChild(root);
        GCContext context = mHarvested ? GCContextManager.getCurrentGCContext() : null;
        String[] attributes = { "NAME", mCollection.mCollectionName, "TARGET_NAME", target.getName(),
            "TARGET_TYPE", target.getType(), "HOST_NAME", target.getHostName(),
            "TIMEZONE", target.getTimeZone(), "UNIQUE_ID", target.getUniqueId(),
            "METADATA_VERSION", mCollection.mMetadataVersion,
            "COLLECTION_TIMESTAMP", mCollection.getCollectionTSwTZ(), "DELTA", Boolean.toString(mDelta),
            "HARVESTER_SOURCE", context == null ? null : context.getHarvesterSource() };
        for (int i = 0; i < attributes.length; i += 2)
        {
            if (attributes[i + 1] != null)
            {
                root.setAttribute(attributes[i], attributes[i + 1]);
            }
        }
        if (target.getAdditionalProperties() != null)
        {
            for (Iterator it = target.getAdditionalProperties().entrySet().iterator(); it.hasNext(); )
            {
                Map.Entry property = (Map.Entry) it.next();
                Element element = doc.createElement("PROPERTY");
                root.appendChild(element);
                element.setAttribute("NAME", String.valueOf(property.getKey()));
                element.setTextContent(String.valueOf(property.getValue()));
            }
        }
        for (CollectionResult result : mCollection.mResults.values())
        {
            Element metric = doc.createElement("METRIC");
            root.appendChild(metric);
            metric.setAttribute("NAME", result.mMetricName);
            metric.setAttribute("INCREMENTAL", Boolean.toString(result.mIncremental));
            metric.setAttribute("PROBLEMS", Boolean.toString(result.mProblems));
            Vector<ColumnDescriptor> columns = result.mTable.getColDescs();
            Vector<ValueRow> rows = result.mResult.getValueRows();
            for (int r = 0; rows != null && r < rows.size(); r++)
            {
                ValueRow row = rows.get(r);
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
        try
        {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(new DOMSource(doc), new StreamResult(mFile));
        }
        catch (TransformerException e)
        {
            throw new IOException("Unable to write " + mFile + ": " + e.getMessage(), e);
        }
    }
}
