/*
 * Adapts the fusion apps pf target type to the converged harvester without adding any snapshot or
 * metric of its own, and reports a fake Oracle home and host for every repository. The Oracle home
 * comes from FAUtil.getApplTop, the host from the admin server lookup, and the target name from
 * FAUtil.getTargetName, which receives no connection.
 */
package oracle.sysman.ccr.gcharvester.ti.fusionapps;

import java.sql.Connection;

import oracle.sysman.ccr.gcharvester.HarvesterException;
import oracle.sysman.ccr.gcharvester.targettype.convergence.ConvergedTargetTypeInfo;

import org.apache.log4j.Category;

public class HarvesterForFusionPf extends ConvergedTargetTypeInfo {

    private static final Category sLog = Category.getInstance(HarvesterForFusionPf.class.getName());

    //constructor
    public HarvesterForFusionPf(String pTargetType) {
        super(pTargetType);
    }

    //implement abstract methods
    @Override
    public boolean hasFakeOracleHome(Connection pRepoConn) throws HarvesterException {
        // Returns true without consulting the connection.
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
        return FAUtil.getAdminserverHost(pTargetName, pHostName, pRepoConn);
    }

    @Override
    public String getTargetName(String pTargetName, String pExistingTargetName,
                                Connection pRepoConn) throws HarvesterException {
        return FAUtil.getTargetName(pTargetName, pExistingTargetName);
    }
}
