/*
 * Resolves TargetMetadata for a target type from one of two sources. When GCVersion.pre11_2GC() is
 * true, three oracle_vm_* types are built with new TargetMetadata(type, true) and kept in a static
 * cache. Every other type comes from TargetMetadataManager. cleanup() drops the cache and, unless
 * pre11_1GC() holds, reinitializes the manager.
 */
package oracle.sysman.ccr.gcharvester.targettype;

import java.util.HashMap;

import oracle.sysman.ccr.collector.targets.metadata.TargetMetadata;
import oracle.sysman.ccr.collector.targets.metadata.TargetMetadataManager;
import oracle.sysman.ccr.gcharvester.util.GCVersion;

import org.apache.log4j.Category;

public class TargetMetadataUtil
{
  private static final Category sLog = Category.getInstance( TargetMetadataUtil.class.getName() );

  private static HashMap oldMetadataCache = new HashMap();

  /**
   * If building cached metadata throws, this returns null. The failure is logged without the
   * exception and nothing is cached, so the next call tries again.
   */
  public static TargetMetadata getTargetMetadata( String pTargetType )
  {
    TargetMetadata md = null;

    boolean loadOldMD = loadOldMetadata( pTargetType );

    if( loadOldMD )
    {
      if (sLog.isDebugEnabled())
        sLog.debug( "Loading old metadata for " + pTargetType );
      md = (TargetMetadata) oldMetadataCache.get( pTargetType );
      if( md == null )
      {
        try
        {
          md = new TargetMetadata( pTargetType, true );
          oldMetadataCache.put( pTargetType, md );
        }
        catch( Exception e )
        {
          sLog.error( "Error in loading metadata for target type: " + pTargetType );
        }
      }

    }
    else
    {
      if (sLog.isDebugEnabled())
        sLog.debug( "Loading new metadata for " + pTargetType );
      md = TargetMetadataManager.getTargetMetadata(pTargetType);
    }

    return md;
  }

  public static void cleanup()
  {
    // The map is replaced rather than cleared, so later lookups rebuild each cached entry.
    oldMetadataCache = new HashMap();
    if (!GCVersion.pre11_1GC())
      TargetMetadataManager.reinitialize();
  }

  private static boolean loadOldMetadata( String pTargetType )
  {
    if ( GCVersion.pre11_2GC() )
    {
      if ( pTargetType.equals( "oracle_vm_guest" ) || pTargetType.equals( "oracle_vm_server" ) || pTargetType.equals( "oracle_vm_server_pool" ) ) 
        return true;
    }
    
    return false;
  }

}
