/*
 * Holds one target type's name and its converged, fake OH and fake host flags, with no setters,
 * for HarvesterTargetTypeDAO to write.
 */
package oracle.sysman.ccr.gcharvester.targettype;

public class HarvesterTargetTypeDO
{

  private String targetType;
  private boolean converged;
  private boolean fakeOH;
  private boolean fakeHost;

  public HarvesterTargetTypeDO( String pTargetType, boolean pTargetConverged, boolean pTargetFakeOH, boolean pTargetFakeHost )
  {
    targetType = pTargetType;
    converged = pTargetConverged;
    fakeOH = pTargetFakeOH;
    fakeHost = pTargetFakeHost;
  }

  public String getTargetType()
  {
    return targetType;
  }

  public boolean isConverged()
  {
    return converged;
  }

  public boolean hasFakeOH()
  {
    return fakeOH;
  }

  public boolean hasFakeHost()
  {
    return fakeHost;
  }

}
