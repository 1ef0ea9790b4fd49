/*
 * Example of the OMS's part in running the GC harvester job (stand-in for the OMS job
 * system): opens the EM repository stand-in on a data file that a user writes (SQL
 * statements, see stubs/emrep/), makes the CommandManager, calls
 * GCHarvesterImpl.harvesterMain, and prints what it returned or threw, then the
 * harvester error, the metadata rows, the tracking rows of the targets' metrics and the
 * registrations with the OCM server (11.2+) that the job left in the repository. The repository is kept in the folder that the
 * system property emrep.dir names (stubs/start: the OCM work folder's emrep), so that a
 * next run finds it; without it, it is made anew in memory.
 *   stubs/start oracle.sysman.emSDK.job.GCHarvesterJobExample DATAFILE
 */
package oracle.sysman.emSDK.job;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import oracle.sysman.ccr.gcharvester.GCHarvesterImpl;
import oracle.sysman.util.jdbc.EMRepository;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class GCHarvesterJobExample
{
    public static void main(String[] args) throws Exception
    {
        BasicConfigurator.configure();
        Logger.getRootLogger().setLevel(Level.INFO);

        String url = EMRepository.create(args[0], System.getProperty("emrep.dir"));
        try
        {
            new GCHarvesterImpl().harvesterMain(new HashMap(), new CommandManager(url));
            System.out.println("harvesterMain returned");
        }
        catch (Exception e)
        {
            System.out.println("harvesterMain threw " + e);
        }

        try (Connection conn = EMRepository.connect(url);
             Statement stmt = conn.createStatement())
        {
            ResultSet rs = stmt.executeQuery(
                "SELECT (SELECT str_value FROM mgmt_ocm_upl_props WHERE name = 'harv_error'),"
                + " (SELECT COUNT(*) FROM mgmt_ocm_upl_md_tbls),"
                + " (SELECT COUNT(*) FROM mgmt_ocm_upl_periodic_full) FROM dual");
            rs.next();
            System.out.println("harv_error: " + rs.getString(1));
            System.out.println("metadata rows: " + rs.getInt(2) + " in mgmt_ocm_upl_md_tbls, "
                + rs.getInt(3) + " in mgmt_ocm_upl_periodic_full");

            rs = stmt.executeQuery(
                "SELECT target_name, target_type, snapshot_type, table_name, addl_target_info, is_changed"
                + " FROM mgmt_ocm_upl_metrics ORDER BY target_name, addl_target_info NULLS FIRST, table_name");
            while (rs.next())
            {
                System.out.println("tracking " + rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3)
                    + " " + rs.getString(4) + (rs.getString(5) == null ? "" : " " + rs.getString(5))
                    + " is_changed " + rs.getInt(6));
            }

            rs = stmt.executeQuery(
                "SELECT r.rgtr_typ, r.hostname, r.oracle_home, r.rgtr_status, r.is_authenticated, r.csi,"
                + " (SELECT COUNT(*) FROM stub_em_credentials c WHERE c.cred_guid = r.client_key),"
                + " (SELECT c.attr_value FROM stub_em_credentials c WHERE c.cred_guid = r.gc_rgtr_key)"
                + " FROM em_ocm_registrations r ORDER BY r.rgtr_id");
            while (rs.next())
            {
                System.out.println("registration " + rs.getString(1) + " " + rs.getString(2) + ":" + rs.getString(3)
                    + " " + rs.getString(4) + ", " + (rs.getInt(5) == 1 ? "authenticated" : "anonymous")
                    + ", CSI " + rs.getString(6) + ", client key in the credential store: " + (rs.getInt(7) > 0 ? "yes" : "no")
                    + (rs.getString(8) == null ? "" : ", GC registration GUID " + rs.getString(8)));
            }
        }
        // The OMS goes on running; the example ends, though the 11.2+ uploader's thread would not.
        System.exit(0);
    }
}
