/*
 * Holds the package-private SQL text used by HarvesterTargetTypeDAO.
 */
package oracle.sysman.ccr.gcharvester.targettype;

public class HarvesterTargetTypeSql
{
  /**
   * Upserts one row keyed by target type using a MERGE against dual. It takes eight placeholders:
   * the key and three flags for the match and update, then the same four for the insert.
   */
  static final String INSERT_OR_UPDATE_TARGET_TYPE = "MERGE INTO EM_OCM_TARGET_TYPES p " +
                                                      "USING dual " +
                                                      "ON ( target_type = ? ) " +
                                                      "WHEN MATCHED THEN " +
                                                      "UPDATE SET p.is_converged = ?, " +
                                                      "p.has_fake_oh = ?, " +
                                                      "p.has_fake_host = ? " +
                                                      "WHEN NOT MATCHED THEN " +
                                                      "INSERT (target_type,is_converged, has_fake_oh,has_fake_host) VALUES (?,?,?,?)";

  /**
   * Selects types with ocm_gc_merged = 1 that have no EM_OCM_TARGET_TYPES row with is_converged =
   * 1, so a type whose row holds 0 is still pending.
   */
  static final String PENDING_CONVERGED_TARGET_TYPES = "select target_type from mgmt_target_types ty where ty.ocm_gc_merged = 1 and not exists ( select 'x' from EM_OCM_TARGET_TYPES " +
                                                       "where target_type = ty.target_type and is_converged = 1)";

  static final String CONVERGED_TARGET_TYPES = "select target_type from EM_OCM_TARGET_TYPES where is_converged = 1";

}
