/*
 * Registration-free context tagged source "ST" that never forces upload.
 */
package oracle.sysman.ccr.gcharvester.gcontext;

public class STContextImpl extends GCContextSimple {

  public boolean isForceUpload() {
    return false;
  }

  public String getHarvesterSource() {
    return "ST";
  }
}
