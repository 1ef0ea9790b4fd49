/*
 * Stand-in for HarvesterClientAction of Oracle Configuration Manager's collector library
 * (emCCR.jar): a registration that the OCM server asks the GC harvester to sync up, one
 * tab-separated line of the server's answer (type, host, home, config home, CSI, cipher text).
 */
package oracle.sysman.ccr.netmgr;

import java.util.Arrays;

public class HarvesterClientAction
{
    private final String[] mFields;

    HarvesterClientAction(String line)
    {
        mFields = Arrays.copyOf(line.split("\t", -1), 6);
    }

    private String field(int i)
    {
        return (mFields[i] == null || mFields[i].length() == 0) ? null : mFields[i];
    }

    public String getRegistrationType()
    {
        return field(0);
    }

    public String getHost()
    {
        return field(1);
    }

    public String getHome()
    {
        return field(2);
    }

    public String getConfigHome()
    {
        return field(3);
    }

    public String getCSI()
    {
        return field(4);
    }

    public String getCipherText()
    {
        return field(5);
    }
}
