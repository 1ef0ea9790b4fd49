/*
 * Adds a periodic association metric to the OMS configuration snapshot. getHarvesterSnapshotMDs
 * takes the snapshot list built by the superclass and appends the metric from getPeriodicMetric to
 * each snapshot of type "oracle_oms_config". It then returns that same list. The metric runs one
 * query that returns four columns per row and binds the target name and type as :tn and :tt.
 */
package oracle.sysman.ccr.gcharvester.ti.self_monitor;

import java.sql.Connection;
import java.util.Iterator;
import java.util.List;

import oracle.sysman.ccr.gcharvester.HarvesterEMMetricMD;
import oracle.sysman.ccr.gcharvester.HarvesterException;
import oracle.sysman.ccr.gcharvester.HarvesterOCMMetricMD;
import oracle.sysman.ccr.gcharvester.HarvesterSnapshotMD;
import oracle.sysman.ccr.gcharvester.QueryInfo;
import oracle.sysman.ccr.gcharvester.targettype.convergence.ConvergedTargetTypeInfo;

public class HarvesterForOmsTarget extends ConvergedTargetTypeInfo
{
    public HarvesterForOmsTarget(String tt)
    {
        super(tt);
    }

    /**
     * The superclass's list and its snapshot objects are changed in place, not copied. Each
     * matching snapshot gets its own newly built metric, and snapshots of any other type pass
     * through untouched.
     */
    public List getHarvesterSnapshotMDs(Connection conn) throws HarvesterException
    {
        List hsmdl = super.getHarvesterSnapshotMDs(conn);
        for (Iterator i = hsmdl.iterator(); i.hasNext(); )
        {
            HarvesterSnapshotMD hsmd = (HarvesterSnapshotMD) i.next();
            // The match is exact and case-sensitive on the snapshot type string.
            if (hsmd.getHarvesterSnapshotType().equals("oracle_oms_config"))
                hsmd.addEMMetricMD(getPeriodicMetric());
        }
        return hsmdl;
    }

    // Periodic metric collecting the association information of the OMS
    public HarvesterEMMetricMD getPeriodicMetric() {
        // Builds a PERIODIC metric named MGMT_ECM_ASSOCIATIONS with interval value 30.0. It holds
        // a single query-based OCM metric.
        return new HarvesterEMMetricMD("MGMT_ECM_ASSOCIATIONS", HarvesterEMMetricMD.Kinds.PERIODIC, 30.0f,
            new HarvesterOCMMetricMD[] {
                new HarvesterOCMMetricMD(new QueryInfo()
                {
                    public String getMetricName()
                    {
                        return "ECM_ASSOCIATIONS";
                    }

                    public String getQuery()
                    {
                        // The first UNION branch yields one 'connects_to' row for the repository
                        // target, with target_property built as MachineName:Port:SID; for example
                        // "h", "1521" and "orcl" give "h:1521:orcl". This branch uses no bind
                        // variables. The second branch yields a 'depends_on' row for each
                        // weblogic_j2eeserver that the OMS's "<name>_PBS" application is deployed
                        // on, with its DOMAIN_HOME as the property. UNION also drops duplicate
                        // rows.
                        return "select 'connects_to' assoc_type " +
                                     ", null target_name" +
				     ", tgt.target_type target_type" +
				     ", prop3.property_value||':'|| prop2.property_value ||':'|| prop.property_value target_property " +					 
			         "from mgmt_targets tgt,mgmt_target_properties prop,mgmt_target_properties prop2,mgmt_target_properties prop3 " +
				        "where tgt.target_guid = mgmt_admin_data.get_em_repos_target_guid " +
					    " and tgt.target_guid = prop.target_guid " +
				        " and tgt.target_guid = prop2.target_guid " +
				        " and tgt.target_guid = prop3.target_guid " +
				        " and prop.property_name = 'SID' " +
				        " and prop2.property_name = 'Port' " +
				        " and prop3.property_name = 'MachineName' " +
					" UNION " +
				    " select 'depends_on' assoc_type" +
					", wls_tgt.target_name" +
					",wls_tgt.target_type" +
					",prop.property_value target_property   " +
					"from gc$assoc_instances assoc,mgmt_targets wls_tgt,mgmt_target_properties prop,mgmt_targets oms_tgt  " +
					 "where assoc.source_me_guid = mgmt_admin_data.GET_J2EE_APP_GUID(oms_tgt.target_name||'_PBS','oracle_oms_pbs') " +
					 "  and assoc.assoc_type = 'deployed_on' " +
					 "  and wls_tgt.target_type = 'weblogic_j2eeserver' " +
					 "  and wls_tgt.target_guid = dest_me_guid " +
					 "  and wls_tgt.target_guid = prop.target_guid " +
					 "  and prop.property_name = 'DOMAIN_HOME' " +
					 "  and oms_tgt.target_name = :tn and oms_tgt.target_type = :tt";
                    }

                    // The query binds :tn and :tt, and the other query-based metrics here that
                    // bind the same pair also return 2.
                    public int getParameterLayout()
                    {
                        return 2;
                    }

                    // Must equal the four columns that both UNION branches select in order:
                    // assoc_type, target_name, target_type, target_property.
                    public int getColumnCount()
                    {
                        return 4;
                    }
                })
            });
    }	
}
