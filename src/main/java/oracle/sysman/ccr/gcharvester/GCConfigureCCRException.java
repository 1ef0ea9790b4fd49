package oracle.sysman.ccr.gcharvester;

// General CCR Configuration Exception

public class GCConfigureCCRException 
 extends Exception
{
  /**
   * Thrown when CCR configuration cannot proceed; messages name the failing step or input.
   */
  public GCConfigureCCRException(String msg,
                                 Throwable t)
  {
    super(msg,
          t);
  }//GCConfigureCCRException - Constructor

  public GCConfigureCCRException(Throwable t)
  {
    super(t);
  }//GCConfigureCCRException - Constructor
  
  public GCConfigureCCRException(String msg)
  {
    super(msg);
  }//GCConfigureCCRException - Constructor
  
}//GCConfigureCCRException
