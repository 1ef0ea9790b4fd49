/*
 * Adapts the J2EE application target type to the converged harvester, reporting a fake Oracle home
 * and host that FAUtil resolves, with the admin server host used as the host name.
 * getHarvesterSnapshotMDs attaches a freshly built associations metric to each
 * j2ee_application_config snapshot that the parent returns; unlike the instance adapter, it adds
 * no snapshot when none matches. The metric's SQL links the application to its
 * fusion_apps_cluster_app parents and to the hosts of its admin servers.
 */
package oracle.sysman.ccr.gcharvester.ti.fusionapps;

import java.sql.Connection;
import java.util.List;

import oracle.sysman.ccr.gcharvester.HarvesterEMMetricMD;
import oracle.sysman.ccr.gcharvester.HarvesterException;
import oracle.sysman.ccr.gcharvester.HarvesterOCMMetricMD;
import oracle.sysman.ccr.gcharvester.HarvesterSnapshotMD;
import oracle.sysman.ccr.gcharvester.QueryInfo;
import oracle.sysman.ccr.gcharvester.targettype.convergence.ConvergedTargetTypeInfo;

import org.apache.log4j.Category;

public class HarvesterForFusionJ2eeApp extends ConvergedTargetTypeInfo {

    private static final Category sLog = Category.getInstance(HarvesterForFusionJ2eeApp.class.getName());

    //constructor
    public HarvesterForFusionJ2eeApp(String pTargetType) {
        super(pTargetType);
    }

    //check and add new harvester snapshot type for fusion app
    public List getHarvesterSnapshotMDs(Connection connection)
            throws HarvesterException {

        // The parent's list is changed in place; if it holds no matching entry, it is returned as
        // is, without the metric.
        List<HarvesterSnapshotMD> tList = super.getHarvesterSnapshotMDs(connection);

        for (HarvesterSnapshotMD li : tList) {
            // A null snapshot type would throw NullPointerException, since equals is called on it.
            if (li.getHarvesterSnapshotType().equals("j2ee_application_config")) {
                li.addEMMetricMD(getPeriodicMetric());
            }
        }
        return tList;
    }

    /**
     * Each call builds a new metric object, so every matching snapshot gets its own.
     */
    public HarvesterEMMetricMD getPeriodicMetric() {

        HarvesterOCMMetricMD[] tMetricMDs =
            new HarvesterOCMMetricMD[]{
                new HarvesterOCMMetricMD(new QueryInfo() {
                        public String getMetricName() {
                            return "ECM_ASSOCIATIONS";
                        }

                        // target_name is built from the cluster app's name as in the instance
                        // query: /Farm_ followed by that name from the first occurrence of its
                        // third slash-separated segment, so x/y/z/w gives /Farm_z/w.
                        public String getQuery() {
                            // hosttable holds the host of each server associated with the bound
                            // application whose isAdminServer is YES; assocstable holds each
                            // fusion_apps_cluster_app that has the application as its associated
                            // target, tagged member_of, with the application's own applTop. Both
                            // subqueries filter on :tn and :tt, and the join on the application's
                            // name and type yields one row per cluster app and admin server pair,
                            // or no rows when the application has no such server.
                            return "with hosttable as " +
                                "(SELECT assocTgt.host_name, sourceTgt.target_name, sourceTgt.target_type " +
                                " FROM mgmt_targets sourceTgt, mgmt_targets assocTgt, mgmt_target_assocs tgtAssocs, mgmt_target_properties tgtProps " +
                                " WHERE sourceTgt.target_name = :tn and sourceTgt.target_type = :tt " +
                                " AND tgtAssocs.source_target_guid = sourceTgt.target_guid " +
                                " AND tgtAssocs.assoc_target_guid = assocTgt.target_guid " +
                                " AND tgtProps.target_guid = assocTgt.target_guid " +
                                " AND tgtProps.property_name = 'isAdminServer' " +
                                " AND tgtProps.property_value = 'YES'), " +
                                "assocstable as " +
                                "(select a.assoc_target_name as target_name, " +
                                " 'member_of' as association_type, a.source_target_name as assoc_target_name, a.source_target_type as assoc_target_type, " +
                                " a.assoc_target_type as target_type, p.property_value as target_property " +
                                " from mgmt$target_associations a, mgmt$target_properties p " +
                                " where a.assoc_target_name = p.target_name and a.assoc_target_type = p.target_type " +
                                " and a.assoc_target_name = :tn and a.assoc_target_type = :tt " +
                                " and a.source_target_type = 'fusion_apps_cluster_app' and p.property_name = 'applTop') " +
                                "select b.association_type, " +
                                "('/Farm_' || substr(b.assoc_target_name, instr(b.assoc_target_name, substr " +
                                " (substr(b.assoc_target_name, instr(b.assoc_target_name, '/', 1, 2)), 2, " +
                                " (instr((substr(b.assoc_target_name, instr(b.assoc_target_name, '/', 1, 2))),'/',1,2))-2),1))) as target_name, " +
                                " b.assoc_target_type as target_type, a.host_name || ':' || b.target_property as target_property " +
                                " from hosttable a, assocstable b where a.target_name = b.target_name and a.target_type = b.target_type";
                        }

                        // Matches the four selected columns: association_type, target_name,
                        // target_type and target_property.
                        public int getColumnCount() {
                            return 4;
                        }

                        public int getParameterLayout() {
                            return 6;
                        }
                    })
            };

        HarvesterEMMetricMD tEMMetricMD =
            new HarvesterEMMetricMD("MGMT_ECM_ASSOCIATIONS", HarvesterEMMetricMD.Kinds.PERIODIC, 30.0F, tMetricMDs);

        return tEMMetricMD;
    }

    //implement abstract methods
    @Override
    public boolean hasFakeOracleHome(Connection pRepoConn) throws HarvesterException {
        // True for every repository; the connection is not consulted.
        return true;
    }

    @Override
    public String getOracleHome(String pTargetName, String pOracleHome,
                                Connection pRepoConn) throws HarvesterException {
        return FAUtil.getApplTop(pTargetName, pOracleHome, pRepoConn);
    }

    @Override
    public boolean hasFakeHost(Connection pRepoConn) throws HarvesterException {
        return true;
    }

    @Override
    public String getHostName(String pTargetName, String pHostName,
                              Connection pRepoConn) throws HarvesterException {
        //Get the adminserver host
        return FAUtil.getAdminserverHost(pTargetName, pHostName, pRepoConn);
    }

    @Override
    public String getTargetName(String pTargetName, String pExistingTargetName,
                                Connection pRepoConn) throws HarvesterException {
        // The name is derived by FAUtil from the incoming and existing names only; the connection
        // is not passed on.
        return FAUtil.getTargetName(pTargetName, pExistingTargetName);
    }

}
