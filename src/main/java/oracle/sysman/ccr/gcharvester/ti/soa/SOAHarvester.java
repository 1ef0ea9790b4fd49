/*
 * Adjusts SOA infrastructure targets in two ways. It appends the association metric from SOAUtil
 * to each configuration snapshot of type SOAUtil.SOA_CONFIG_SNAP_TYPE. It also rewrites target
 * names so that the farm prefix in the second "/"-separated segment becomes SOAUtil.FARM_PREFIX.
 */
package oracle.sysman.ccr.gcharvester.ti.soa;

import java.sql.Connection;
import java.util.Iterator;
import java.util.List;

import oracle.sysman.ccr.gcharvester.HarvesterException;
import oracle.sysman.ccr.gcharvester.HarvesterSnapshotMD;
import oracle.sysman.ccr.gcharvester.targettype.convergence.ConvergedTargetTypeInfo;

import org.apache.log4j.Category;

public class SOAHarvester extends ConvergedTargetTypeInfo
{
    
    /**
     * Used only for debug messages about name parsing.
     */
    private final static Category s_log = Category.getInstance(SOAHarvester.class.getName());
    
    public SOAHarvester(String tt)
    {
        super(tt);
    }

    /**
     * The superclass list is changed in place, and each matching snapshot gets a fresh metric from
     * SOAUtil.getAssocMetric.
     */
    public List getHarvesterSnapshotMDs(Connection conn) throws HarvesterException
    {
        List hsmdl = super.getHarvesterSnapshotMDs(conn);
        for (Iterator i = hsmdl.iterator(); i.hasNext(); )
        {
            HarvesterSnapshotMD hsmd = (HarvesterSnapshotMD) i.next();
            if (hsmd.getHarvesterSnapshotType().equals(SOAUtil.SOA_CONFIG_SNAP_TYPE))
                hsmd.addEMMetricMD(SOAUtil.getAssocMetric());
        }

        return hsmdl;
    }

    /**
     * Takes existingTargetName when it is non-null and defaultTargetName otherwise; conn is not
     * used. For example, "/MyFarm_dom1/dom1/soa-infra" gives a second part "MyFarm_dom1" where
     * "dom1" is found last at index 7. The prefix is then substring(0,6) = "MyFarm", and the
     * result is "/Farm_dom1/dom1/soa-infra".
     */
    public String getTargetName(String defaultTargetName,
                                String existingTargetName,
                                Connection conn) throws HarvesterException
    {

        String targetName = existingTargetName;
        if(existingTargetName == null)
            targetName = defaultTargetName;
        
        try
        {
            if (s_log.isDebugEnabled())
                s_log.debug("target name = "+targetName );
            if (targetName != null)
            {
               
               // A leading "/" makes the first element empty, so the farm segment sits at index 1
               // and the domain at index 2.
               String[] nameParts = targetName.split("/");
               if(nameParts.length > 2)
               {
                   String wlsIdentifier = nameParts[1];
                   // If the third part does not occur in the second, lastIndexOf gives -1 and
                   // substring(0,-2) throws. That exception is caught below.
                   String farmprefix = wlsIdentifier.substring(0,wlsIdentifier.lastIndexOf(nameParts[2])-1);
                   if (s_log.isDebugEnabled())
                     s_log.debug("farmprefix = "+farmprefix );
                   // replaceFirst treats farmprefix as a regular expression and replaces its first
                   // match anywhere in the whole name.
                   targetName = targetName.replaceFirst(farmprefix,SOAUtil.FARM_PREFIX);
               }
            }
                
            // A null name, or one with at most two parts, is returned as it came in.
            return targetName;
        }
        catch (Exception e)
        {
            // Any parsing exception is wrapped in HarvesterException. The message names
            // SOAUtil.SOA_TARGET_TYPE whatever type was given to the constructor.
            String errMsg = "Failed to parse em target name - " + targetName + "\t target type - "+SOAUtil.SOA_TARGET_TYPE+" -" +
                e.getMessage();
            
            if (s_log.isDebugEnabled())
                s_log.debug(errMsg);
                        
            throw new HarvesterException(errMsg, e);
        }

    }
}
