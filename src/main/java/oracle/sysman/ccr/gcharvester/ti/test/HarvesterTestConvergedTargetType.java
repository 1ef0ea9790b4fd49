/*
 * Converged target type used to exercise the override hooks. It adds the test metrics to the
 * "test_target_1_config" snapshot, using the same metrics and flag check as
 * HarvesterTestTargetType.getTestSnapshot. Its name, host and home overrides return recognisable
 * marked values.
 */
package oracle.sysman.ccr.gcharvester.ti.test;

import java.sql.Connection;
import java.util.Iterator;
import java.util.List;

import oracle.sysman.ccr.gcharvester.HarvesterException;
import oracle.sysman.ccr.gcharvester.HarvesterSnapshotMD;
import oracle.sysman.ccr.gcharvester.targettype.convergence.ConvergedTargetTypeInfo;
import oracle.sysman.ccr.gcharvester.util.GCHarvesterEnv;

public class HarvesterTestConvergedTargetType extends ConvergedTargetTypeInfo
{
    // Test hooks:
    //        The name override methods simply append the string "overrideAppend" to an argument
    //        The hasFake* type methods simply return true
    
    public HarvesterTestConvergedTargetType(String tt)
    {
        super(tt);
    }

    /**
     * Snapshots are changed in place. Only "test_target_1_config" gets the historical metric, and
     * it also gets the periodic one when the environment flag is set.
     */
    public List getHarvesterSnapshotMDs(Connection conn) throws HarvesterException
    {
        List hsmdl = super.getHarvesterSnapshotMDs(conn);
        for (Iterator i = hsmdl.iterator(); i.hasNext(); )
        {
            HarvesterSnapshotMD hsmd = (HarvesterSnapshotMD) i.next();
            if (hsmd.getHarvesterSnapshotType().equals("test_target_1_config"))
            {
                hsmd.addEMMetricMD(HarvesterTestTargetType.getEMMetric());
                if (GCHarvesterEnv.testPeriodicMetric())
                    hsmd.addEMMetricMD(HarvesterTestTargetType.getPeriodicMetric());
            }
        }
        return hsmdl;
    }
    
    public String getTargetName(String targetName, String existingTargetName, Connection conn) 
            throws HarvesterException {
        // existingTargetName and conn are ignored. A null targetName yields "nulloverrideAppend"
        // through string concatenation.
        return targetName + "overrideAppend";
    }
    
    public boolean hasFakeHost(Connection conn) throws HarvesterException {
        return true;
    }
        
    public String getHostName(String targetName, String hostName, Connection conn) 
            throws HarvesterException {
        // Only the hostName argument is marked; targetName and conn are ignored.
        return hostName + "overrideAppend";
    }
    
    public boolean hasFakeOracleHome(Connection conn) throws HarvesterException {
        return true;
    }
    
    public String getOracleHome(String targetName, String oracleHome, Connection conn) 
            throws HarvesterException {
        // Only the oracleHome argument is marked; a null value yields "nulloverrideAppend".
        return oracleHome + "overrideAppend";
    }
}
