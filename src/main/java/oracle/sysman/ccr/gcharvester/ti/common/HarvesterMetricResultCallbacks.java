/*
 * Looks up a per-target-type metric result callback in a fixed map that is built when the class
 * loads. Only four type names have callbacks.
 */
package oracle.sysman.ccr.gcharvester.ti.common;

import java.util.HashMap;

import oracle.sysman.ccr.gcharvester.targettype.MetricResultCallback;
import oracle.sysman.ccr.gcharvester.ti.database.DatabaseMetricCallback;
import oracle.sysman.ccr.gcharvester.ti.database.RacMetricCallback;
import oracle.sysman.ccr.gcharvester.ti.exadata.ExadataMetricCallback;
import oracle.sysman.ccr.gcharvester.ti.host.HostMetricResultCallback;

public class HarvesterMetricResultCallbacks
{
	private static HashMap sCallbacks = new HashMap();

	static
	{
		sCallbacks.put("host", new HostMetricResultCallback());
		sCallbacks.put("oracle_cell", new ExadataMetricCallback());
		sCallbacks.put("rac_database", new RacMetricCallback());
		sCallbacks.put("oracle_database", new DatabaseMetricCallback());
	}
	
	public static MetricResultCallback getCallback(String aTargetType)
	{
		// Returns null for any type without a registered callback, so callers must handle null.
		return (MetricResultCallback)sCallbacks.get(aTargetType);
	}
}
