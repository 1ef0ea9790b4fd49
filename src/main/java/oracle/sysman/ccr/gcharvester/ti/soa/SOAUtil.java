/*
 * Holds the SOA target type, snapshot type and farm prefix constants that SOAHarvester checks
 * against. It also builds the periodic metric whose query lists 'runs_on' associations from an SOA
 * target to the WebLogic servers it runs on, rewriting each server name under a "/Farm_" prefix.
 */
package oracle.sysman.ccr.gcharvester.ti.soa;

import oracle.sysman.ccr.gcharvester.HarvesterEMMetricMD;
import oracle.sysman.ccr.gcharvester.HarvesterOCMMetricMD;
import oracle.sysman.ccr.gcharvester.QueryInfo;

public class SOAUtil
{

    public static final String SOA_TARGET_TYPE          = "oracle_soainfra";
    public static final String SOA_CONFIG_SNAP_TYPE     = "oracle_soainfra_config";
    /**
     * Replacement text that SOAHarvester.getTargetName writes in place of the parsed farm prefix.
     */
    public static final String FARM_PREFIX              = "Farm";
    /**
     * TARGET_NAME keeps the server name from the first occurrence of its domain segment, which is
     * the text between the second and third "/". For "/X_dom1/dom1/server1" the second "/" is at
     * position 8, giving "/dom1/server1" and the segment "dom1". The result is
     * "/Farm_dom1/dom1/server1". TARGET_PROPERTY joins the host of the target's managedBy admin
     * server with the target's WebLogicHome property. :tn and :tt select the SOA target itself.
     */
    public static final String ASSOC_QUERY              =
        "SELECT 'runs_on' as ASSOCIATION_TYPE, " +
        "('/Farm_' || " +
        "substr(assocTgt.target_name, " +
        "instr(assocTgt.target_name, " +
        "substr ( " +
        "substr(assocTgt.target_name, " +
        "instr(assocTgt.target_name, '/', 1, 2)), " +
        "2, " +
        "(instr((substr(assocTgt.target_name, " +
        "instr(assocTgt.target_name, '/', 1, 2))),'/',1,2))-2),1))) as TARGET_NAME, " +
        "'weblogic_j2eeserver' as TARGET_TYPE, " +
        "adminSrvr.host_name || ':' || trgtProp.property_value as TARGET_PROPERTY " +

        " FROM mgmt_targets assocTgt," +
        " mgmt_targets app," +
        " mgmt_target_assocs assocs," +
        " mgmt_target_properties trgtProp," +
        " mgmt_target_assocs adminServerAssocs," +
        " mgmt_target_assoc_defs assocDef," +
        " mgmt_targets adminSrvr" +


        " WHERE" +
        " app.target_name = :tn" +
        " and app.target_type = :tt" +
        " and assocs.assoc_target_guid = app.target_guid" +
        " and assocTgt.target_guid = assocs.source_target_guid" +
        " and assocTgt.target_type = 'weblogic_j2eeserver'" +
        " and app.target_guid  = trgtProp.target_guid" +
        " and trgtProp.property_name = 'WebLogicHome'" +
        " and adminServerAssocs.source_target_guid = app.target_guid" +
        " and adminServerAssocs.assoc_target_guid = adminSrvr.target_guid" +
        " and adminServerAssocs.assoc_guid = assocDef.assoc_guid" +
        " and assocDef.assoc_def_name = 'managedBy'";

    /**
     * Package-private and builds a new metric on each call. The metric name and OCM name match the
     * OMS association metric, so both feed MGMT_ECM_ASSOCIATIONS.
     */
    static HarvesterEMMetricMD getAssocMetric()
    {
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
                            return ASSOC_QUERY;
                        }

                        public int getParameterLayout()
                        {
                            // ASSOC_QUERY binds :tn and :tt, the same pair as the other
                            // query-based metrics that return 2.
                            return 2;
                        }

                        public int getColumnCount()
                        {
                            // Must equal the four selected columns: ASSOCIATION_TYPE, TARGET_NAME,
                            // TARGET_TYPE, TARGET_PROPERTY.
                            return 4;
                        }
                    })
                });
    }

}
