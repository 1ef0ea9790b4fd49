/*
 * Checks the rules behind the harvest: how Ops Center versions map to levels, and whether the
 * harvester runs for each level. It also checks how OS descriptions split into a base version and
 * an update level, and how the OS and hardware metric fetchers fill their columns by name. Version
 * cases run the programs in separate JVMs against a copy of the inventory with the version line
 * replaced. Metric cases call the fetchers in this JVM on OperatingSystem and Server values built
 * with EnterpriseController.value.
 */
package oracle.sysman.ccr.ocharvester;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.hss.domain.types.CpuInfo;
import com.sun.hss.domain.types.CpuInfoSet;
import com.sun.hss.domain.types.HardDiskInfo;
import com.sun.hss.domain.types.HardDiskInfoSet;
import com.sun.hss.domain.types.MemoryInfo;
import com.sun.hss.domain.types.MemoryInfoSet;
import com.sun.hss.type.os.OperatingSystem;
import com.sun.hss.type.server.Server;
import com.sun.xvm.EnterpriseController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import oracle.sysman.ccr.OcmHomeFixture;
import oracle.sysman.ccr.collector.collectionMgr.CollectionResult;
import oracle.sysman.ccr.collector.collectionMgr.CollectionResults;
import oracle.sysman.ccr.collector.fetchlets.ValueRow;
import oracle.sysman.ccr.collector.targets.metadata.Metric;
import oracle.sysman.ccr.collector.targets.metadata.TableDescriptor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OpsCenterRulesTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Rule
    public OpsCenterFixture opsCenter = new OpsCenterFixture();

    /**
     * Copies the shared inventory with only its version changed. If "version=12.3.3.1310" is not
     * found, replace changes nothing and the copy keeps the original version.
     */
    private String inventoryOfVersion(String version) throws Exception
    {
        File file = tmp.newFile();
        String inventory = new String(Files.readAllBytes(Paths.get(OpsCenterFixture.INVENTORY)));
        Files.write(file.toPath(), inventory.replace("version=12.3.3.1310", "version=" + version).getBytes());
        return file.getPath();
    }

    @Test
    public void versionLevelsDecideWhetherAndHowTheHarvestRuns() throws Exception
    {
        String echelon = inventoryOfVersion("11.1.5.1234");
        OcmHomeFixture.Output run = OpsCenterFixture.run(echelon, OpsCenterVersion.class);
        assertEquals("ECHELON\n11.1.5.1234\n", run.out);
        String unknown = inventoryOfVersion("2.5.0.1");
        assertEquals("UNKNOWN\n2.5.0.1\n", OpsCenterFixture.run(unknown, OpsCenterVersion.class).out);

        // an Echelon controller is harvested without reconfiguring OCM (no -r)
        File home = OcmHomeFixture.layout(tmp.newFolder("ocm"));
        // Clears any ORACLE_HOME property in this JVM, as OpsCenterProgramsTest does before its
        // runs.
        System.clearProperty("ORACLE_HOME");
        OpsCenterFixture.connection(true);
        run = OpsCenterFixture.run(echelon, OpsCenterHarvester.class, "INFO", home.getPath());
        assertEquals(run.err, 0, run.exit);
        // The log must not mention reconfiguring OCM, yet sol01 is still harvested.
        assertFalse(run.err, run.err.contains("reconfigure"));
        assertTrue(run.err, run.err.contains("Harvested sol01.example.com"));

        // For an unknown version, asking to reconfigure with -r ends the run with exit 1.
        run = OpsCenterFixture.run(unknown, OpsCenterHarvester.class, "-r", "INFO", home.getPath());
        assertEquals(1, run.exit);
        assertTrue(run.err, run.err.contains("Unrecognized or unsupported version of Ops Center"));
    }

    private static OperatingSystem os(String type, String arch, String description)
    {
        // The Hostname is fixed at db01.example.com. The hardware test relies on it to get
        // hostname "db01" and domain "example.com".
        return EnterpriseController.value(OperatingSystem.class, "Type", type, "CpuArchitecture", arch,
                                          "Description", description, "Hostname", "db01.example.com");
    }

    @Test
    public void osDescriptionsGiveBaseVersionAndUpdateLevel()
    {
        // Solaris 10 takes the "8/11" after the base version as its update, and Solaris 11 keeps
        // "Update 3" whole. The Red Hat release 5.8 splits at the dot into 5 and 8. The SUSE "SP2"
        // gives an empty update. An OS type with no rule, such as Windows, gives two nulls.
        assertArrayEquals(new String[] { "10", "8/11" },
            OpsCenterHarvesterUtil.os_base_and_update(os("Solaris", "sparc", "Oracle Solaris 10 8/11 s10s_u10wos_17b SPARC")));
        assertArrayEquals(new String[] { "11", "Update 3" },
            OpsCenterHarvesterUtil.os_base_and_update(os("Solaris", "x86", "Oracle Solaris 11 Update 3 X86")));
        assertArrayEquals(new String[] { "5", "8" },
            OpsCenterHarvesterUtil.os_base_and_update(os("Linux", "x86", "Red Hat Enterprise Linux Server release 5.8 (Tikanga)")));
        assertArrayEquals(new String[] { "11", "" },
            OpsCenterHarvesterUtil.os_base_and_update(os("Linux", "x86", "SUSE Linux Enterprise Server 11 SP2 x86_64")));
        assertArrayEquals(new String[] { null, null },
            OpsCenterHarvesterUtil.os_base_and_update(os("Windows", "x86", "Windows Server 2008 R2")));
    }

    private static ValueRow fetch(MetricFetcher fetcher, Server srv, OperatingSystem os, String... columns)
    {
        // The target path is "/ocm". Columns are matched by name in the order given, so
        // getValue(i) is the value for columns[i]. Only the first row is returned.
        CollectionResult result = fetcher.fetch(srv, os, "/ocm", new Metric(false, new TableDescriptor(columns)), null);
        return CollectionResults.rows(result).getValueRows().get(0);
    }

    @Test
    public void osMetricMapsVendorAndPlatformByColumnName()
    {
        // Column "unknown" matches nothing, and the assertion below expects null in that place.
        String[] columns = { "platform_version_id", "unknown", "platform_id", "vendor_name", "base_version", "update_level" };
        ValueRow solaris = fetch(new Metric_ECM_OS(), null, os("Solaris", "x86", "Oracle Solaris 11 Update 1 X86"), columns);
        assertEquals("24004", solaris.getValue(0));
        assertNull(solaris.getValue(1));
        assertEquals("267", solaris.getValue(2));
        assertEquals("Oracle Corporation", solaris.getValue(3));
        assertEquals("11", solaris.getValue(4));
        assertEquals("Update 1", solaris.getValue(5));

        ValueRow suse = fetch(new Metric_ECM_OS(), null, os("Linux", "x86", "SUSE Linux Enterprise Server 10 SP3 i586"), columns);
        // This SUSE row has no platform_version_id but still gets a platform_id and a vendor.
        assertNull(suse.getValue(0));
        assertEquals("226", suse.getValue(2));
        assertEquals("Attachmate", suse.getValue(3));

        // An OS type with no rule gets platform_id -999, and its base_version is the whole
        // description.
        ValueRow unknown = fetch(new Metric_ECM_OS(), null, os("HP-UX", "ia64", "HP-UX B.11.31"), columns);
        assertEquals("-999", unknown.getValue(2));
        assertEquals("HP-UX B.11.31", unknown.getValue(4));
    }

    @Test
    public void hardwareMetricsMapServerValuesByColumnName()
    {
        // The values hold spaces, zeros and missing fields on purpose: the model and disk serial
        // have leading and trailing spaces, the first CPU has speed 0, and the second memory
        // module has no name.
        Server srv = EnterpriseController.value(Server.class, "Model", " Sun Fire X4170 ",
            "CpuInfos", EnterpriseController.value(CpuInfoSet.class, "Values", new CpuInfo[] {
                EnterpriseController.value(CpuInfo.class, "Speed", 0, "CoreCount", 4),
                EnterpriseController.value(CpuInfo.class, "Speed", 2930, "CoreCount", 4) }),
            "MemoryInfos", EnterpriseController.value(MemoryInfoSet.class, "Values", new MemoryInfo[] {
                EnterpriseController.value(MemoryInfo.class, "Name", " DIMM0 ", "Size", 8L * 4096 * 1048576),
                EnterpriseController.value(MemoryInfo.class, "Size", 8L * 4096 * 1048576) }),
            "HardDiskSet", EnterpriseController.value(HardDiskInfoSet.class, "Values", new HardDiskInfo[] {
                EnterpriseController.value(HardDiskInfo.class, "Name", "HDD0", "Manufacturer", "HGST",
                                           "SizeInBytes", 3L * 1073741824, "SerialNumber", " S1 ") }));

        // The results worked out from the server above: cpu_count 8 is 4 cores times 2 CPUs, and
        // physical_cpu_count is 2. The frequency is 2930, not the first CPU's 0. The disk's
        // 3221225472 bytes give local_disk_space_in_gb 3. Each memory Size of 8 × 4096 × 1048576
        // comes back as 4294967296 bytes per module (see below), and the two modules add up to
        // 8192 MB. The hostname and domain come from splitting db01.example.com, and the model is
        // trimmed.
        ValueRow hw = fetch(new Metric_ECM_HW(), srv, os("Linux", "x86", ""), "cpu_count", "domain", "memory_size_in_mb",
                            "clock_freq_in_mhz", "hostname", "local_disk_space_in_gb", "physical_cpu_count", "system_config");
        assertArrayEquals(new String[] { "8", "example.com", "8192", "2930", "db01", "3", "2", "Sun Fire X4170" },
                          new String[] { hw.getValue(0), hw.getValue(1), hw.getValue(2), hw.getValue(3),
                                         hw.getValue(4), hw.getValue(5), hw.getValue(6), hw.getValue(7) });

        // This call passes a null OperatingSystem, so only the Server is read.
        CollectionResult components = new Metric_ECM_HW_COMPONENT().fetch(srv, null, "/ocm",
            new Metric(false, new TableDescriptor(new String[] { "serial_number", "size_in_bytes", "name", "component_type" })), null);
        // the disk, then the memory module that has a name
        assertEquals(2, CollectionResults.rows(components).getValueRows().size());
        ValueRow disk = CollectionResults.rows(components).getValueRows().get(0);
        // The serial " S1 " comes back trimmed, and 3 × 1073741824 gives 3221225472 bytes.
        assertArrayEquals(new String[] { "S1", "3221225472", "HDD0", "Disk Drive" },
                          new String[] { disk.getValue(0), disk.getValue(1), disk.getValue(2), disk.getValue(3) });
        ValueRow memory = CollectionResults.rows(components).getValueRows().get(1);
        // The memory row has no serial. Its 4294967296 bytes are an eighth of the Size given to
        // the module.
        assertArrayEquals(new String[] { null, "4294967296", "DIMM0", "Memory" },
                          new String[] { memory.getValue(0), memory.getValue(1), memory.getValue(2), memory.getValue(3) });
    }
}
