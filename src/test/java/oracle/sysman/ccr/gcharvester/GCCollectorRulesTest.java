/*
 * Pins down collector library behaviour that the GC harvester relies on: how version strings
 * compare, when a GC collection counts as uploaded, what the written upload file holds, and how a
 * pre-11.2 host's platform version id is set. Tests lay out an OCM home in the temporary root and
 * set a global GC context where needed, and unbind() clears that context and the home's system
 * properties after each one. osCollection is shared with GC112RulesTest, which sends the same
 * collection to the OCM server.
 */
package oracle.sysman.ccr.gcharvester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;

import oracle.sysman.ccr.OcmHomeFixture;
import oracle.sysman.ccr.collector.collectionMgr.CollectionMgr;
import oracle.sysman.ccr.collector.collectionMgr.CollectionResult;
import oracle.sysman.ccr.collector.collectionMgr.CollectionResultList;
import oracle.sysman.ccr.collector.fetchlets.MetricResult;
import oracle.sysman.ccr.collector.fetchlets.ValueRow;
import oracle.sysman.ccr.collector.gcontext.GCContextList;
import oracle.sysman.ccr.collector.gcontext.GCContextManager;
import oracle.sysman.ccr.collector.targets.Target;
import oracle.sysman.ccr.collector.targets.metadata.Metric;
import oracle.sysman.ccr.collector.targets.metadata.TargetMetadata;
import oracle.sysman.ccr.collector.targets.metadata.TargetMetadataManager;
import oracle.sysman.ccr.gcharvester.gcontext.GCContextSimple;
import oracle.sysman.ccr.gcharvester.targettype.TargetMetadataUtil;
import oracle.sysman.ccr.gcharvester.ti.host.HostMetricResultCallback;
import oracle.sysman.ccr.gcharvester.upload.GCUploaderSimple;
import oracle.sysman.ccr.gcharvester.upload.UploadCallBack;
import oracle.sysman.ccr.gcharvester.util.GCVersion;
import oracle.sysman.ccr.util.Utils;
import oracle.sysman.util.jdbc.EMRepository;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The collector library's rules that the GC harvester job rests on. */
public class GCCollectorRulesTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void unbind()
    {
        GCContextManager.setGCContext(null);
        System.clearProperty("ORACLE_HOME");
        System.clearProperty("CCR_CONFIG_HOME");
    }

    @Test
    public void versionsCompareComponentByComponent()
    {
        // GCVersion.pre11_2GC: compareVersions("11.2", repository version) == 1
        assertEquals(1, Utils.compareVersions("11.2", "11.1.0.1.0"));
        // 11.2 is lower than 11.2.0.1.0, so a repository at that version is not pre-11.2.
        assertEquals(-1, Utils.compareVersions("11.2", "11.2.0.1.0"));
        assertEquals(0, Utils.compareVersions("11.2", "11.2.0.0"));
        assertEquals(-1, Utils.compareVersions("11.2", "12.1.0.2.0"));
        // Components compare as numbers: 10 is above 9 although "10" sorts before "9" as text.
        assertEquals(1, Utils.compareVersions("10.2.0.10", "10.2.0.9"));
        assertEquals(-1, Utils.compareVersions("9.2.0.8.0", "10.0.0.0.0", 0));
        // With a third argument of 2, versions that differ only in their fourth component compare
        // equal.
        assertEquals(0, Utils.compareVersions("11.2.0.1", "11.2.0.4", 2));
    }

    private Target target() throws Exception
    {
        // The time zone and the OLD_HOST_NAME property given here both show up in the upload
        // file's header.
        Target target = new Target("db1.example.com", "host", false, "db1", false, "db1.example.com", "N/A", null,
                                   true, "db1.example.com", "America/New_York", null, null,
                                   Collections.singletonMap("OLD_HOST_NAME", "old1.example.com"));
        // A fixed collection timestamp makes the file's COLLECTION_TIMESTAMP predictable; its
        // -04:00 is New York's daylight offset at that instant.
        target.setCollectionTimestampOverride(Timestamp.valueOf("2024-05-01 10:00:00"));
        return target;
    }

    /** A host's ll_host_config collection with its ECM_OS metric: base version 5.10. */
    static CollectionResultList osCollection(Target target) throws Exception
    {
        TargetMetadata host = TargetMetadataManager.getTargetMetadata("host");
        Metric os = host.getMetric("ECM_OS", target);
        MetricResult rows = new MetricResult();
        // Only BaseVersion is set, by a column id looked up by name, so the metadata's column
        // order does not matter; it is written as base_version.
        rows.addValueRow().setValue(os.findColumnId("BaseVersion"), "5.10");
        CollectionResultList collection = new CollectionResultList(target, "ll_host_config", host.getMetadataVersion());
        collection.put("ECM_OS", new CollectionResult("ECM_OS", false, false, os.getTblDesc(), rows));
        return collection;
    }

    @Test
    public void aCollectionWaitsInTheUploadFolderUntilItIsSentOrTheUploadIsForced() throws Exception
    {
        OcmHomeFixture.layout(tmp.getRoot());
        GCInit.init();
        GCContextManager.setGCContext(new GCContextList(Arrays.asList(new GCContextSimple(false))));
        Target target = target();
        CollectionResultList collection = osCollection(target);
        // Before any file has been written, the collection counts as uploaded.
        assertTrue(CollectionMgr.isGCUploaded(target, "ll_host_config"));

        new GCUploaderSimple().uploadCollectionResults(Arrays.asList(collection), true,
            new UploadCallBack("db1.example.com", "host", "N/A", "host_configuration", false, null), null);
        // The file sits under ccr/state/upload/external, in the host's object subfolder, named by
        // target type, target name and collection.
        File file = new File(tmp.getRoot(), "ccr/state/upload/external/" + CollectionResultList.getObjectBaseSubDir("db1.example.com")
            + "/host_db1.example.com_ll_host_config.xml");
        String xml = new String(Files.readAllBytes(file.toPath()));
        assertTrue(xml, xml.contains("COLLECTION_TIMESTAMP=\"2024-05-01 10:00:00 -04:00\""));
        assertTrue(xml, xml.contains("DELTA=\"false\"") && xml.contains("HARVESTER_SOURCE=\"GC\""));
        assertTrue(xml, xml.contains("<PROPERTY NAME=\"OLD_HOST_NAME\">old1.example.com</PROPERTY>"));
        assertTrue(xml, xml.contains("<COLUMN NAME=\"base_version\">5.10</COLUMN>"));
        // The waiting file makes only its own collection count as not uploaded; other collections
        // of the target still do.
        assertFalse(CollectionMgr.isGCUploaded(target, "ll_host_config"));
        assertTrue(CollectionMgr.isGCUploaded(target, "other_collection"));

        GCContextManager.setGCContext(new GCContextList(Arrays.asList(new GCContextSimple(true))));
        // A context built with true counts the collection as uploaded even while its file waits.
        assertTrue(CollectionMgr.isGCUploaded(target, "ll_host_config"));
        GCContextManager.setGCContext(new GCContextList(Arrays.asList(new GCContextSimple(false))));
        // Once the file is gone, the collection counts as uploaded again under the ordinary
        // context.
        assertTrue(file.delete());
        assertTrue(CollectionMgr.isGCUploaded(target, "ll_host_config"));
    }

    private String platformVersionId(Metric os, String platformId, String osVersion) throws Exception
    {
        MetricResult rows = new MetricResult();
        ValueRow row = rows.addValueRow();
        // Values are set by column position, with the platform id at index 11, the last one set.
        String[] values = { "SunOS", "Oracle Corporation", osVersion, null, null, null, "64-bit", null, null, null, null, platformId };
        for (int i = 0; i < values.length; i++)
        {
            row.setValue(i, values[i]);
        }
        // The callback writes platform_version_id into the rows in place, so the result is read
        // back from the same row.
        new HostMetricResultCallback().callback(os, rows, "db1.example.com", "host", "ll_host_config",
                                                "db1.example.com", "host", "host_configuration", null);
        return rows.getValueRows().get(0).getValue(os.findColumnId("platform_version_id"));
    }

    @Test
    public void aPre112HostGetsThePlatformVersionOfItsPlatformAndRelease() throws Exception
    {
        OcmHomeFixture.layout(tmp.getRoot());
        File data = tmp.newFile("pre112.sql");
        Files.writeString(data.toPath(), "INSERT INTO mgmt_versions (component_name, version) VALUES ('CORE', '11.1.0.1.0');\n");
        // A CORE version of 11.1.0.1.0 makes compareVersions("11.2", it) return 1, so the host is
        // handled as pre-11.2.
        GCVersion.init(EMRepository.connect(EMRepository.create(data.getPath())));
        Metric os = TargetMetadataUtil.getTargetMetadata("host").getMetric("ECM_OS");
        // A known platform and release pair gets its id; the other pairs asserted here give "-1".
        assertEquals("6136", platformVersionId(os, "23", "5.10"));
        assertEquals("24004", platformVersionId(os, "267", "11"));
        assertEquals("-1", platformVersionId(os, "23", "5.9"));
        assertEquals("-1", platformVersionId(os, "226", "5.10"));
    }
}
