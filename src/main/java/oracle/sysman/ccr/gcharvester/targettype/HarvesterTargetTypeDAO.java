/*
 * Reads and writes target-type rows for the harvester through plain JDBC.
 * insertOrUpdateTargetTypes walks a map of type name to HarvesterTargetTypeDO and upserts each
 * entry with its own commit. The two read methods return lists of type names. One lists types that
 * are merged but not yet marked converged in EM_OCM_TARGET_TYPES, kept only when their loaded
 * metadata says converged. The other lists types already marked converged. Each SQLException is
 * logged and rethrown as HarvesterException, and statements are closed in finally blocks.
 */
package oracle.sysman.ccr.gcharvester.targettype;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import oracle.sysman.ccr.collector.targets.metadata.TargetMetadata;
import oracle.sysman.ccr.gcharvester.HarvesterException;
import oracle.sysman.ccr.gcharvester.util.HarvesterUtil;
import oracle.sysman.util.jdbc.JDBCUtil;

import org.apache.log4j.Category;

public class HarvesterTargetTypeDAO
{
  private static final Category sLog = Category.getInstance( HarvesterTargetTypeDAO.class.getName() );


  /**
   * Keys must be Strings and values HarvesterTargetTypeDO, or the casts fail. Each entry commits
   * on its own, so a failure partway leaves earlier entries committed and stops at the failing
   * one. An empty map does nothing.
   */
  public static void insertOrUpdateTargetTypes( HashMap pTargetTypeMD, Connection pConnection ) throws HarvesterException
  {
    Iterator targetTypes = pTargetTypeMD.keySet().iterator();
    while( targetTypes.hasNext() )
    {
      String targetType = (String) targetTypes.next();
      HarvesterTargetTypeDO targetTypeMD = (HarvesterTargetTypeDO) pTargetTypeMD.get( targetType );
      insertOrUpdateTargeType( targetTypeMD, pConnection );
    }

  }

  /**
   * Returns the pending query's types minus those with no metadata or with unconverged metadata.
   * The list may be empty but is not null.
   */
  public static List getPendingConvergedTargetType( Connection pConnection ) throws HarvesterException
  {
    List converged = new ArrayList();
    PreparedStatement ps = null;
    ResultSet rs = null;
    try
    {
      ps = pConnection.prepareStatement( HarvesterTargetTypeSql.PENDING_CONVERGED_TARGET_TYPES );
      rs = ps.executeQuery();
      while ( rs.next() ) 
      {
        String targetType = rs.getString( 1 );
        // For some types on older servers this loads cached older metadata; a null result is
        // treated as the type being absent.
        TargetMetadata targetMetadata = TargetMetadataUtil.getTargetMetadata( targetType );
        if( targetMetadata == null )
        {
          if( sLog.isDebugEnabled() )
            sLog.debug( "Target Type " + targetType + " not present in OCM, so ignoring for this harvester run" );
          continue;
        }

        if( !targetMetadata.isMetadataConverged() )
        {
          if( sLog.isDebugEnabled() )
            sLog.debug( "Target Type " + targetType + " not converged in OCM, so ignoring for this harvester run" );
          continue;
        }

        converged.add( targetType );
      }
    }
    catch( SQLException e )
    {
      String msg = "Error while getting pending converged target type";
      HarvesterUtil.logErrorMessage( sLog, e, msg );
      throw new HarvesterException( msg, e );
    }
    finally
    {
      JDBCUtil.close( ps );
      JDBCUtil.close( rs );
    }
    return converged;

  }

  /**
   * Unlike getPendingConvergedTargetType, this returns the stored names with no metadata check.
   */
  public static List getConvergedTargetTypes( Connection pConnection ) throws HarvesterException
  {
    List converged = new ArrayList();
    PreparedStatement ps = null;
    ResultSet rs = null;
    try
    {
      ps = pConnection.prepareStatement( HarvesterTargetTypeSql.CONVERGED_TARGET_TYPES );
      rs = ps.executeQuery();
      while ( rs.next() ) converged.add( rs.getString( 1 ) );
    }
    catch( SQLException e )
    {
      String msg = "Error while getting the converged target type";
      HarvesterUtil.logErrorMessage( sLog, e, msg );
      throw new HarvesterException( msg, e );
    }
    finally
    {
      JDBCUtil.close( ps );
      JDBCUtil.close( rs );
    }
    return converged;

  }

  /**
   * Each value is bound twice because the MERGE has one set of placeholders for the match test and
   * update and another for the insert. Slots 1 and 5 take the type name, and 2–4 and 6–8 take the
   * converged, fake OH and fake host flags. The commit follows right after the update. On failure
   * the transaction is rolled back before rethrowing.
   */
  private static void insertOrUpdateTargeType( HarvesterTargetTypeDO pTargetTypeDO, Connection pConnection ) throws HarvesterException
  {
    PreparedStatement ps = null;
    String targetType = pTargetTypeDO.getTargetType();
    int converged = bolToInt( pTargetTypeDO.isConverged() );
    int fakeOH = bolToInt( pTargetTypeDO.hasFakeOH() );
    int fakeHost = bolToInt( pTargetTypeDO.hasFakeHost() );

    try
    {
      ps = pConnection.prepareStatement( HarvesterTargetTypeSql.INSERT_OR_UPDATE_TARGET_TYPE );
      ps.setString( 1, targetType );
      ps.setInt( 2, converged );
      ps.setInt( 3, fakeOH );
      ps.setInt( 4, fakeHost );
      ps.setString( 5, targetType );
      ps.setInt( 6, converged );
      ps.setInt( 7, fakeOH );
      ps.setInt( 8, fakeHost );
      ps.executeUpdate();
      pConnection.commit();
    }
    catch( SQLException e )
    {
      JDBCUtil.forceTransactionRollback( pConnection );
      String msg = "Error while updating/inserting target type: " + targetType;
      HarvesterUtil.logErrorMessage( sLog, e, msg );
      throw new HarvesterException( msg, e );
    }
    finally
    {
      JDBCUtil.close( ps );
    }

  }

  /**
   * Maps true to 1 and false to 0 for the flag columns, which the read queries compare with 1.
   */
  private static int bolToInt( boolean b )
  {
    return b ? 1 : 0;
  }
}
