/*
 * Holds the string names of Fusion Applications target types and their configuration snapshot
 * types, plus static helpers that read the source EM database through a connection the caller
 * supplies. Three of the helpers each run one parameterized query, bind the target name as the
 * only parameter, read just the first row, and return the caller's fallback argument when no row
 * comes back. Any SQLException is logged and rethrown as HarvesterException, and each helper
 * passes its statement and result set to JDBCUtil.close before returning. The fourth helper,
 * getTargetName, needs no database: it picks a name and rewrites its farm segment to start with
 * plain Farm.
 */
package oracle.sysman.ccr.gcharvester.ti.fusionapps;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sysman.ccr.gcharvester.HarvesterException;
import oracle.sysman.util.jdbc.JDBCUtil;

import org.apache.log4j.Category;

/**
 * All members are static and every field is final, so the class carries no state between calls
 * beyond its shared logger.
 */
public class FAUtil
{
  /**
   * Shared logger for the helpers; each failure is written here at error level, prefixed with GC
   * OCM Harvester, before the exception is rethrown.
   */
  private static final Category s_log =
    Category.getInstance(FAUtil.class.getName());

  /**
   * Fusion Applications: Infrastructure Target names
   */
  public static final String FUSION_APPS_INSTANCE =
    "fusion_apps_instance";
  /**
   * Used as the target type when HarvesterForFusionClusterApp creates its own configuration
   * snapshot, and the base of FA_CLUSTER_APP_CONFIG_SNAP_TYPE.
   */
  public static final String FUSION_APPS_CLUSTER_APP =
    "fusion_apps_cluster_app";
  /**
   * FA_J2EE_APP_CONFIG_SNAP_TYPE is derived from this value by appending _config, giving
   * fusion_apps_j2ee_app_config.
   */
  public static final String FUSION_APPS_J2EE_APP =
    "fusion_apps_j2ee_app";

  /**
   * Fusion Apps: Target names: PillarFamily & Product Start
   */
  public static final String PREFIX_FUSION_APPS_PF =
    "fusion_apps_pf";
  /**
   * Each pillar-family name is the prefix plus an underscore and a lower-case family suffix, so
   * this one is fusion_apps_pf_atf; all of them match the LIKE 'fusion_apps_pf_%' filter used in
   * the association queries.
   */
  public static final String FUSION_APPS_PF_ATF =
    PREFIX_FUSION_APPS_PF + "_atf";
  public static final String FUSION_APPS_PF_COMMON =
    PREFIX_FUSION_APPS_PF + "_common";
  public static final String FUSION_APPS_PF_CRM =
    PREFIX_FUSION_APPS_PF + "_crm";
  public static final String FUSION_APPS_PF_FINANCIALS =
    PREFIX_FUSION_APPS_PF + "_financials";
  public static final String FUSION_APPS_PF_FSCM =
    PREFIX_FUSION_APPS_PF + "_fscm";
  public static final String FUSION_APPS_PF_GRC =
    PREFIX_FUSION_APPS_PF + "_grc";
  public static final String FUSION_APPS_PF_HCM =
    PREFIX_FUSION_APPS_PF + "_hcm";
  public static final String FUSION_APPS_PF_IC =
    PREFIX_FUSION_APPS_PF + "_ic";
  public static final String FUSION_APPS_PF_PROCUREMENT =
    PREFIX_FUSION_APPS_PF + "_procurement";
  public static final String FUSION_APPS_PF_PROJECTS =
    PREFIX_FUSION_APPS_PF + "_projects";
  public static final String FUSION_APPS_PF_SCM =
    PREFIX_FUSION_APPS_PF + "_scm";
  public static final String FUSION_APPS_PF_SETUP =
    PREFIX_FUSION_APPS_PF + "_setup";

  /**
   * Product names extend this prefix with a family and a product code, for example
   * fusion_apps_product_hcm_pay for FUSION_APPS_PRODUCT_HCM_PAY.
   */
  public static final String PREFIX_FUSION_APPS_PRODUCT =
    "fusion_apps_product";
  public static final String FUSION_APPS_PRODUCT_ATF_ATK =
    PREFIX_FUSION_APPS_PRODUCT + "_atf_atk";
  /**
   * Identifier casing varies (Common, Financials, Procurement, Projects), but every value stays
   * lower case; this one is fusion_apps_product_common_fnd.
   */
  public static final String FUSION_APPS_PRODUCT_Common_FND =
    PREFIX_FUSION_APPS_PRODUCT + "_common_fnd";
  public static final String FUSION_APPS_PRODUCT_CRM_EMK =
    PREFIX_FUSION_APPS_PRODUCT + "_crm_emk";
  public static final String FUSION_APPS_PRODUCT_CRM_EWM =
    PREFIX_FUSION_APPS_PRODUCT + "_crm_ewm";
  public static final String FUSION_APPS_PRODUCT_CRM_HZ =
    PREFIX_FUSION_APPS_PRODUCT + "_crm_hz";
  public static final String FUSION_APPS_PRODUCT_CRM_MKL =
    PREFIX_FUSION_APPS_PRODUCT + "_crm_mkl";
  public static final String FUSION_APPS_PRODUCT_CRM_MKS =
    PREFIX_FUSION_APPS_PRODUCT + "_crm_mks";
  public static final String FUSION_APPS_PRODUCT_CRM_MKT =
    PREFIX_FUSION_APPS_PRODUCT + "_crm_mkt";
  public static final String FUSION_APPS_PRODUCT_CRM_MOO =
    PREFIX_FUSION_APPS_PRODUCT + "_crm_moo";
  public static final String FUSION_APPS_PRODUCT_CRM_MOP =
    PREFIX_FUSION_APPS_PRODUCT + "_crm_mop";
  public static final String FUSION_APPS_PRODUCT_CRM_MOT =
    PREFIX_FUSION_APPS_PRODUCT + "_crm_mot";
  public static final String FUSION_APPS_PRODUCT_CRM_MOW =
    PREFIX_FUSION_APPS_PRODUCT + "_crm_mow";
  public static final String FUSION_APPS_PRODUCT_CRM_OKC =
    PREFIX_FUSION_APPS_PRODUCT + "_crm_okc";
  public static final String FUSION_APPS_PRODUCT_CRM_QSC =
    PREFIX_FUSION_APPS_PRODUCT + "_crm_qsc";
  public static final String FUSION_APPS_PRODUCT_CRM_ZBS =
    PREFIX_FUSION_APPS_PRODUCT + "_crm_zbs";
  public static final String FUSION_APPS_PRODUCT_CRM_ZCA =
    PREFIX_FUSION_APPS_PRODUCT + "_crm_zca";
  public static final String FUSION_APPS_PRODUCT_CRM_ZCC =
    PREFIX_FUSION_APPS_PRODUCT + "_crm_zcc";
  public static final String FUSION_APPS_PRODUCT_CRM_ZCH =
    PREFIX_FUSION_APPS_PRODUCT + "_crm_zch";
  public static final String FUSION_APPS_PRODUCT_CRM_ZCM =
    PREFIX_FUSION_APPS_PRODUCT + "_crm_zcm";
  public static final String FUSION_APPS_PRODUCT_CRM_ZCP =
    PREFIX_FUSION_APPS_PRODUCT + "_crm_zcp";
  public static final String FUSION_APPS_PRODUCT_CRM_ZCQ =
    PREFIX_FUSION_APPS_PRODUCT + "_crm_zcq";
  public static final String FUSION_APPS_PRODUCT_CRM_ZCX =
    PREFIX_FUSION_APPS_PRODUCT + "_crm_zcx";
  public static final String FUSION_APPS_PRODUCT_CRM_ZMC =
    PREFIX_FUSION_APPS_PRODUCT + "_crm_zmc";
  public static final String FUSION_APPS_PRODUCT_CRM_ZMM =
    PREFIX_FUSION_APPS_PRODUCT + "_crm_zmm";
  public static final String FUSION_APPS_PRODUCT_CRM_ZMS =
    PREFIX_FUSION_APPS_PRODUCT + "_crm_zms";
  public static final String FUSION_APPS_PRODUCT_CRM_ZOC =
    PREFIX_FUSION_APPS_PRODUCT + "_crm_zoc";
  public static final String FUSION_APPS_PRODUCT_CRM_ZOE =
    PREFIX_FUSION_APPS_PRODUCT + "_crm_zoe";
  public static final String FUSION_APPS_PRODUCT_CRM_ZSF =
    PREFIX_FUSION_APPS_PRODUCT + "_crm_zsf";
  public static final String FUSION_APPS_PRODUCT_CRM_ZSP =
    PREFIX_FUSION_APPS_PRODUCT + "_crm_zsp";
  public static final String FUSION_APPS_PRODUCT_Financials_AP =
    PREFIX_FUSION_APPS_PRODUCT + "_financials_ap";
  public static final String FUSION_APPS_PRODUCT_Financials_AR =
    PREFIX_FUSION_APPS_PRODUCT + "_financials_ar";
  public static final String FUSION_APPS_PRODUCT_Financials_CE =
    PREFIX_FUSION_APPS_PRODUCT + "_financials_ce";
  public static final String FUSION_APPS_PRODUCT_Financials_EXM =
    PREFIX_FUSION_APPS_PRODUCT + "_financials_exm";
  public static final String FUSION_APPS_PRODUCT_Financials_FA =
    PREFIX_FUSION_APPS_PRODUCT + "_financials_fa";
  public static final String FUSION_APPS_PRODUCT_Financials_FUN =
    PREFIX_FUSION_APPS_PRODUCT + "_financials_fun";
  public static final String FUSION_APPS_PRODUCT_Financials_GL =
    PREFIX_FUSION_APPS_PRODUCT + "_financials_gl";
  public static final String FUSION_APPS_PRODUCT_Financials_IBY =
    PREFIX_FUSION_APPS_PRODUCT + "_financials_iby";
  public static final String FUSION_APPS_PRODUCT_Financials_IEX =
    PREFIX_FUSION_APPS_PRODUCT + "_financials_iex";
  public static final String FUSION_APPS_PRODUCT_Financials_JE =
    PREFIX_FUSION_APPS_PRODUCT + "_financials_je";
  public static final String FUSION_APPS_PRODUCT_Financials_XCC =
    PREFIX_FUSION_APPS_PRODUCT + "_financials_xcc";
  public static final String FUSION_APPS_PRODUCT_Financials_XLA =
    PREFIX_FUSION_APPS_PRODUCT + "_financials_xla";
  public static final String FUSION_APPS_PRODUCT_Financials_XLE =
    PREFIX_FUSION_APPS_PRODUCT + "_financials_xle";
  public static final String FUSION_APPS_PRODUCT_Financials_XLH =
    PREFIX_FUSION_APPS_PRODUCT + "_financials_xlh";
  public static final String FUSION_APPS_PRODUCT_Financials_ZX =
    PREFIX_FUSION_APPS_PRODUCT + "_financials_zx";
  public static final String FUSION_APPS_PRODUCT_FSCM_ACH =
    PREFIX_FUSION_APPS_PRODUCT + "_fscm_ach";
  public static final String FUSION_APPS_PRODUCT_FSCM_ACJ =
    PREFIX_FUSION_APPS_PRODUCT + "_fscm_acj";
  public static final String FUSION_APPS_PRODUCT_FSCM_ACL =
    PREFIX_FUSION_APPS_PRODUCT + "_fscm_acl";
  public static final String FUSION_APPS_PRODUCT_GRC_GRC =
    PREFIX_FUSION_APPS_PRODUCT + "_grc_grc";
  public static final String FUSION_APPS_PRODUCT_HCM_BEN =
    PREFIX_FUSION_APPS_PRODUCT + "_hcm_ben";
  public static final String FUSION_APPS_PRODUCT_HCM_CMP =
    PREFIX_FUSION_APPS_PRODUCT + "_hcm_cmp";
  public static final String FUSION_APPS_PRODUCT_HCM_CMS =
    PREFIX_FUSION_APPS_PRODUCT + "_hcm_cms";
  public static final String FUSION_APPS_PRODUCT_HCM_FF =
    PREFIX_FUSION_APPS_PRODUCT + "_hcm_ff";
  public static final String FUSION_APPS_PRODUCT_HCM_HRA =
    PREFIX_FUSION_APPS_PRODUCT + "_hcm_hra";
  public static final String FUSION_APPS_PRODUCT_HCM_HRC =
    PREFIX_FUSION_APPS_PRODUCT + "_hcm_hrc";
  public static final String FUSION_APPS_PRODUCT_HCM_HRG =
    PREFIX_FUSION_APPS_PRODUCT + "_hcm_hrg";
  public static final String FUSION_APPS_PRODUCT_HCM_HRS =
    PREFIX_FUSION_APPS_PRODUCT + "_hcm_hrs";
  public static final String FUSION_APPS_PRODUCT_HCM_HRT =
    PREFIX_FUSION_APPS_PRODUCT + "_hcm_hrt";
  public static final String FUSION_APPS_PRODUCT_HCM_HRW =
    PREFIX_FUSION_APPS_PRODUCT + "_hcm_hrw";
  public static final String FUSION_APPS_PRODUCT_HCM_HRX =
    PREFIX_FUSION_APPS_PRODUCT + "_hcm_hrx";
  public static final String FUSION_APPS_PRODUCT_HCM_PAY =
    PREFIX_FUSION_APPS_PRODUCT + "_hcm_pay";
  public static final String FUSION_APPS_PRODUCT_HCM_PER =
    PREFIX_FUSION_APPS_PRODUCT + "_hcm_per";
  public static final String FUSION_APPS_PRODUCT_HCM_PYT =
    PREFIX_FUSION_APPS_PRODUCT + "_hcm_pyt";
  public static final String FUSION_APPS_PRODUCT_HCM_WLM =
    PREFIX_FUSION_APPS_PRODUCT + "_hcm_wlm";
  public static final String FUSION_APPS_PRODUCT_IC_CN =
    PREFIX_FUSION_APPS_PRODUCT + "_ic_cn";
  public static final String FUSION_APPS_PRODUCT_Procurement_PO =
    PREFIX_FUSION_APPS_PRODUCT + "_procurement_po";
  public static final String FUSION_APPS_PRODUCT_Procurement_PON =
    PREFIX_FUSION_APPS_PRODUCT + "_procurement_pon";
  public static final String FUSION_APPS_PRODUCT_Procurement_POR =
    PREFIX_FUSION_APPS_PRODUCT + "_procurement_por";
  public static final String FUSION_APPS_PRODUCT_Procurement_POS =
    PREFIX_FUSION_APPS_PRODUCT + "_procurement_pos";
  public static final String FUSION_APPS_PRODUCT_Procurement_POZ =
    PREFIX_FUSION_APPS_PRODUCT + "_procurement_poz";
  public static final String FUSION_APPS_PRODUCT_Projects_PJB =
    PREFIX_FUSION_APPS_PRODUCT + "_projects_pjb";
  public static final String FUSION_APPS_PRODUCT_Projects_PJC =
    PREFIX_FUSION_APPS_PRODUCT + "_projects_pjc";
  public static final String FUSION_APPS_PRODUCT_Projects_PJF =
    PREFIX_FUSION_APPS_PRODUCT + "_projects_pjf";
  public static final String FUSION_APPS_PRODUCT_Projects_PJO =
    PREFIX_FUSION_APPS_PRODUCT + "_projects_pjo";
  public static final String FUSION_APPS_PRODUCT_Projects_PJS =
    PREFIX_FUSION_APPS_PRODUCT + "_projects_pjs";
  public static final String FUSION_APPS_PRODUCT_SCM_CMR =
    PREFIX_FUSION_APPS_PRODUCT + "_scm_cmr";
  public static final String FUSION_APPS_PRODUCT_SCM_CSE =
    PREFIX_FUSION_APPS_PRODUCT + "_scm_cse";
  public static final String FUSION_APPS_PRODUCT_SCM_CSI =
    PREFIX_FUSION_APPS_PRODUCT + "_scm_csi";
  public static final String FUSION_APPS_PRODUCT_SCM_CST =
    PREFIX_FUSION_APPS_PRODUCT + "_scm_cst";
  public static final String FUSION_APPS_PRODUCT_SCM_DOO =
    PREFIX_FUSION_APPS_PRODUCT + "_scm_doo";
  public static final String FUSION_APPS_PRODUCT_SCM_EGI =
    PREFIX_FUSION_APPS_PRODUCT + "_scm_egi";
  public static final String FUSION_APPS_PRODUCT_SCM_EGO =
    PREFIX_FUSION_APPS_PRODUCT + "_scm_ego";
  public static final String FUSION_APPS_PRODUCT_SCM_EGP =
    PREFIX_FUSION_APPS_PRODUCT + "_scm_egp";
  public static final String FUSION_APPS_PRODUCT_SCM_GBL =
    PREFIX_FUSION_APPS_PRODUCT + "_scm_gbl";
  public static final String FUSION_APPS_PRODUCT_SCM_INV =
    PREFIX_FUSION_APPS_PRODUCT + "_scm_inv";
  public static final String FUSION_APPS_PRODUCT_SCM_JMF =
    PREFIX_FUSION_APPS_PRODUCT + "_scm_jmf";
  public static final String FUSION_APPS_PRODUCT_SCM_MSC =
    PREFIX_FUSION_APPS_PRODUCT + "_scm_msc";
  public static final String FUSION_APPS_PRODUCT_SCM_MSP =
    PREFIX_FUSION_APPS_PRODUCT + "_scm_msp";
  public static final String FUSION_APPS_PRODUCT_SCM_QP =
    PREFIX_FUSION_APPS_PRODUCT + "_scm_qp";
  public static final String FUSION_APPS_PRODUCT_SCM_RCV =
    PREFIX_FUSION_APPS_PRODUCT + "_scm_rcv";
  public static final String FUSION_APPS_PRODUCT_SCM_WSH =
    PREFIX_FUSION_APPS_PRODUCT + "_scm_wsh";
  public static final String FUSION_APPS_PRODUCT_SETUP_ASK =
    PREFIX_FUSION_APPS_PRODUCT + "_setup_ask";
  public static final String FUSION_APPS_PRODUCT_SETUP_ASM =
    PREFIX_FUSION_APPS_PRODUCT + "_setup_asm";
  public static final String FUSION_APPS_PRODUCT_SETUP_ATM =
    PREFIX_FUSION_APPS_PRODUCT + "_setup_atm";
  /**
   * Fusion Apps: Target names: PillarFamily & Product End
   */

  /**
   * Fusion Apps: Known Constants Start
   */
  public static final String FARM_PREFIX =
    "Farm";
  /**
   * Fusion Apps: Known Constants End
   */

  /**
   * Fusion Apps: OCM Snapshot Type Start
   */
  public static final String FA_INSTANCE_CONFIG_SNAP_TYPE =
    FUSION_APPS_INSTANCE + "_config";
  /**
   * A single snapshot type, fusion_apps_pf_config, shared by every pillar family because it is
   * built from the prefix rather than from one family's name.
   */
  public static final String FA_PF_CONFIG_SNAP_TYPE =
    PREFIX_FUSION_APPS_PF + "_config";
  /**
   * Likewise one type for all products: fusion_apps_product_config.
   */
  public static final String FA_PRODUCT_CONFIG_SNAP_TYPE =
    PREFIX_FUSION_APPS_PRODUCT + "_config";
  /**
   * Equals fusion_apps_cluster_app_config; HarvesterForFusionClusterApp looks for this type among
   * inherited snapshots and adds it when it is absent.
   */
  public static final String FA_CLUSTER_APP_CONFIG_SNAP_TYPE =
    FUSION_APPS_CLUSTER_APP + "_config";
  public static final String FA_J2EE_APP_CONFIG_SNAP_TYPE =
    FUSION_APPS_J2EE_APP + "_config";
  /**
   * Unlike the other snapshot types here, this one is a fixed literal and is not built from a
   * Fusion Apps target name.
   */
  public static final String J2EE_APP_CONFIG_SNAP_TYPE =
    "j2ee_application_config";
  /**
   * Fusion Apps: OCM Snapshot Type End
   */

  public static String getAdminserverHost(
    String targetName,
    String host,
    Connection sourceEMDBConnection) throws HarvesterException
  {
    // Joins the target named by the parameter to every target associated with it and keeps only
    // associated targets whose isAdminServer property is YES. The source is matched by name alone,
    // so same-named targets of different types all take part.
    String query =
      "SELECT assocTgt.host_name"
      + " FROM mgmt_targets sourceTgt, mgmt_targets assocTgt,"
      + " mgmt_target_assocs tgtAssocs, mgmt_target_properties tgtProps"
      + " WHERE"
      + " sourceTgt.target_name = ?"
      + " AND tgtAssocs.source_target_guid = sourceTgt.target_guid"
      + " AND tgtAssocs.assoc_target_guid = assocTgt.target_guid"
      + " AND tgtProps.target_guid = assocTgt.target_guid"
      + " AND tgtProps.property_name = 'isAdminServer'"
      + " AND tgtProps.property_value = 'YES'";

    PreparedStatement ps = null;
    ResultSet rs = null;
    try
    {
      ps = sourceEMDBConnection.prepareStatement(query);
      // Binding the name as a parameter instead of concatenating it means quotes inside a target
      // name cannot change the SQL text.
      ps.setString(1, targetName);
      rs = ps.executeQuery();
      // Only the first row is read. With no row, the caller's host argument is returned unchanged;
      // without ORDER BY, the database decides which of several admin servers comes first.
      if (rs.next())
        host = rs.getString(1);
    }
    catch (SQLException e)
    {
      // The message combines the target name with the driver's message, and the SQLException stays
      // attached as the cause of the HarvesterException.
      String errorMessage =
        "Getting Adminserver host for targetName : " + targetName
        + e.getMessage();
      s_log.error("GC OCM Harvester: " + errorMessage);
      throw new HarvesterException(errorMessage, e);
    }
    finally
    {
      // Runs on success and failure alike, including when prepareStatement threw and ps and rs are
      // still null.
      JDBCUtil.close(ps, rs);
    }

    // Either the queried host or, when nothing matched, the value passed in, which may itself be
    // null.
    return host;
  }

  public static String getFusionInstanceHost(
    String targetName,
    String host,
    Connection sourceEMDBConnection) throws HarvesterException
  {
    // The assocstable step finds pillar-family targets (type like fusion_apps_pf_%) associated
    // with the fusion_apps_instance named by the parameter that also carry an applTop property.
    // The outer query then returns the host of an admin-server target associated with any of those
    // families. The rownum < 2 condition stops after one row, so at most one host comes back even
    // if several families have admin servers.
    String query =
      "with assocstable as (select a.source_target_name as target_name, "
      + " 'contains' as association_type,"
      + " a.assoc_target_name as assoc_target_name,"
      + " a.assoc_target_type as assoc_target_type, "
      + " a.source_target_type as target_type,"
      + " p.property_value as target_property "
      + " from mgmt$target_associations a, mgmt$target_properties p "
      + " where a.assoc_target_name = p.target_name"
      + " and a.assoc_target_type = p.target_type "
      + "  and a.source_target_name = ?"
      + " and a.source_target_type = 'fusion_apps_instance' "
      + " and assoc_target_type like 'fusion_apps_pf_%'"
      + " and p.property_name = 'applTop') "
      + "Select assocTgt.host_name "
      + " FROM mgmt_targets sourceTgt, mgmt_targets assocTgt,"
      + " mgmt_target_assocs tgtAssocs, "
      + " mgmt_target_properties tgtProps, assocstable a "
      + " WHERE  tgtAssocs.source_target_guid = sourceTgt.target_guid "
      + " AND tgtAssocs.assoc_target_guid = assocTgt.target_guid "
      + " AND tgtProps.target_guid = assocTgt.target_guid "
      + " AND tgtProps.property_name = 'isAdminServer' "
      + " AND tgtProps.property_value = 'YES' "
      + " AND a.assoc_target_name = sourceTgt.target_name "
      + " AND a.assoc_target_type = sourceTgt.target_type"
      + " and rownum < 2";

    PreparedStatement ps = null;
    ResultSet rs = null;
    try
    {
      ps = sourceEMDBConnection.prepareStatement(query);
      ps.setString(1, targetName);
      rs = ps.executeQuery();
      // As in getAdminserverHost, an empty result leaves the host argument as the return value.
      if (rs.next())
        host = rs.getString(1);
    }
    catch (SQLException e)
    {
      String errorMessage =
        "Getting Adminserver host for targetName : " + targetName
        + e.getMessage();
      s_log.error("GC OCM Harvester: " + errorMessage);
      throw new HarvesterException(errorMessage, e);
    }
    finally
    {
      JDBCUtil.close(ps, rs);
    }

    return host;
  }

  public static String getApplTop(
    String targetName,
    String applTop,
    Connection sourceEMDBConnection) throws HarvesterException
  {
    // Reads the applTop property of any target with this name, whatever its type; when several
    // targets share the name, the first row returned wins.
    String query =
      "select property_value from mgmt$target_properties "
      + " where target_name = ?"
      + " and property_name = 'applTop'";

    PreparedStatement ps = null;
    ResultSet rs = null;
    try
    {
      ps = sourceEMDBConnection.prepareStatement(query);
      ps.setString(1, targetName);
      rs = ps.executeQuery();
      // With no row, the applTop argument is the result, so
      // HarvesterForFusionClusterApp.getOracleHome gets back the oracle home it passed in.
      if (rs.next())
        applTop = rs.getString(1);
    }
    catch (SQLException e)
    {
      String errorMessage =
        "Getting ApplTop host for targetName : " + targetName
        + e.getMessage();
      s_log.error("GC OCM Harvester: " + errorMessage);
      throw new HarvesterException(errorMessage, e);
    }
    finally
    {
      JDBCUtil.close(ps, rs);
    }
    return applTop;
  }

  /**
   * Chooses emName over defaultName, then normalizes the farm segment. A name needs at least three
   * slash-separated pieces to be changed, so a name like a/b passes through untouched.
   */
  public static String getTargetName(
    String defaultName,
    String emName) throws HarvesterException
  {
    String targetName = emName;
    // A null emName falls back to defaultName; if both are null, null is returned without error.
    if (emName == null)
    {
      targetName = defaultName;
    }

    // replaces Farm_<host-name> with 'Farm'
    try
    {
      if (targetName != null)
      {
        String targets[] = targetName.split("/");
        // split keeps an empty first piece for a leading slash, so /Farm_host1_dom/dom/app becomes
        // an empty piece, Farm_host1_dom, dom, app, and targets[1] is the farm segment.
        if (targets.length > 2)
        {
          String tmp = targets[1];
          // Cuts the farm segment one character before the last place where the next segment
          // appears inside it. In Farm_host1_dom, dom last starts at index 11, so part is
          // Farm_host1 (indices 0 to 9), and the separating underscore is dropped as well.
          String part =
            tmp.substring(0, tmp.lastIndexOf(targets[2]) - 1);
          // replaceFirst treats part as a regular expression and swaps only its first match,
          // turning the example into /Farm_dom/dom/app.
          targetName = targetName.replaceFirst(part, "Farm");
        }
      }
    }
    catch (Exception e)
    {
      // If the next segment does not occur in the farm segment, lastIndexOf gives -1 and
      // substring(0, -2) throws; that case, or a match at index 0, lands here and is rethrown as
      // HarvesterException.
      String errorMessage =
        "Failed to parse em target name - " + targetName + ": "
        + e.getMessage();
      s_log.error("GC OCM Harvester: " + errorMessage);
      throw new HarvesterException(errorMessage, e);
    }
    return targetName;
  }

}
