/*
 * Registration-free context tagged source "OC" that never forces upload.
 */
package oracle.sysman.ccr.gcharvester.gcontext;

public class OCContextImpl extends GCContextSimple {

  public boolean isForceUpload() {
    return false;
  }

  public String getHarvesterSource() {
    return "OC";
  }
}
