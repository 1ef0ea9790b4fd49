/*
 * Stand-in for CollectionList of Oracle Configuration Manager's collector library (emCCR.jar):
 * the default collections of a target type, from its metadata file in the OCM home
 * ("collection.NAME" lists the collection's metrics, "not_for_gc" the collections that Grid
 * Control does not harvest; see TargetMetadata), in the order of their names.
 */
package oracle.sysman.ccr.collector.collectionMgr;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

import oracle.sysman.ccr.collector.targets.metadata.TargetMetadataManager;

public class CollectionList
{
    private static final String COLLECTION = "collection.";

    private final List<Collection> mCollections = new ArrayList<Collection>();

    /**
     * @throws FileNotFoundException when the OCM home holds no metadata file of the type
     * @throws IOException           when it can't be read
     */
    public CollectionList(String targetType) throws IOException
    {
        Properties file = TargetMetadataManager.readMetadataFile(targetType);
        List<String> notForGC = Arrays.asList(file.getProperty("not_for_gc", "").trim().split("\\s+"));
        for (String key : new TreeSet<String>(file.stringPropertyNames()))
        {
            if (key.startsWith(COLLECTION))
            {
                String name = key.substring(COLLECTION.length());
                mCollections.add(new Collection(name, !notForGC.contains(name),
                                                new Vector<String>(Arrays.asList(file.getProperty(key).trim().split("\\s+")))));
            }
        }
    }

    public int size()
    {
        return mCollections.size();
    }

    public Object get(int index)
    {
        return mCollections.get(index);
    }
}
