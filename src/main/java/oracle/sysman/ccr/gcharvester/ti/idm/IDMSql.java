/*
 * Holds the SQL text that harvesting code runs against the EM repository tables for
 * identity-management targets: DIP, OIF, OID and OVD. Each full query binds :tn and :tt to the
 * name and type of one such target, and most follow its association to a weblogic_domain target.
 * Each product has two queries. An association query returns ASSOCIATION_TYPE, TARGET_NAME,
 * TARGET_TYPE and TARGET_PROPERTY rows. An admin query returns the domain's MachineName, its Port
 * and a farm-style name. DIP and OIF also have a web-application query. Name-rewriting fragments
 * such as WL_TGTNAME_WITH_JRF are either concatenated into the queries or repeated inline.
 */
package oracle.sysman.ccr.gcharvester.ti.idm;

/**
 * Only static final String constants live here, so callers read the fields directly without an
 * instance; the two fragments without a modifier are visible only inside this package.
 */
public class IDMSql {

	/**
	 * SQL expression that turns a weblogic_domain target name into a farm-style name. It takes the
	 * text after the second '/', finds where that text first occurs in the whole name, and
	 * prefixes everything from there with '/Farm_'. For '/pfx_dom/dom' the second '/' is at 9 and
	 * the tail is 'dom', which first occurs at 6, so the result is '/Farm_dom/dom'. The same
	 * expression is written inline as ADMIN_SVR_DOMAIN in the admin queries and as TARGET_NAME in
	 * OID_ASSOC_QUERY and OVD_ASSOC_QUERY.
	 */
	static final String WLDOMAIN_NAME_WITH_JRF =
		  "'/Farm_' || substr(assocTgt.target_name,"
		+ "instr(assocTgt.target_name,"
		+ "substr(assocTgt.target_name,"
		+ "instr(assocTgt.target_name, '/', 1, 2) + 1)))";
	
	/**
	 * Like WLDOMAIN_NAME_WITH_JRF, but for names with a third segment. It takes only the text
	 * between the second and third '/', finds its first occurrence in the whole name and keeps
	 * everything from there. For '/pfx_dom/dom/srv1' the slashes sit at 1, 9 and 13, so the
	 * segment is substr(10, 13-9-1=3) = 'dom', found first at 6, giving '/Farm_dom/dom/srv1'.
	 * Without a third '/' the length goes negative, Oracle's substr yields null and the expression
	 * reduces to '/Farm_'. DIP_ASSOC_QUERY concatenates this; OIF_ASSOC_QUERY repeats it inline.
	 */
	static final String WL_TGTNAME_WITH_JRF =
		 "'/Farm_' || substr(assocTgt.target_name," +
					"instr(assocTgt.target_name," +
					"substr(assocTgt.target_name," +
					"instr(assocTgt.target_name, '/', 1, 2) + 1 ," +
					"instr(assocTgt.target_name, '/', 1, 3) - instr(assocTgt.target_name, '/', 1, 2) - 1)))";

	/**
	 * Extracts the host from a connect descriptor held in props.property_value. It starts 5
	 * characters after 'HOST', skipping 'HOST=', and stops before the second ')' in the string.
	 * For '(PROTOCOL=TCP)(HOST=h1)', HOST is at 16 and the second ')' is at 23, so substr(21,
	 * 23-16-5=2) = 'h1'. The result is right only when the descriptor's second ')' closes the HOST
	 * entry. The same text is inlined in the connects_to branch of OID_ASSOC_QUERY.
	 */
	public final static String GET_HOSTNAME = 
		"substr(props.property_value, instr(props.property_value,'HOST')+5," +
        "instr(props.property_value,')',1,2)-instr(props.property_value,'HOST')-5)";

	/**
	 * Same approach for the service name. It starts 13 characters after 'SERVICE_NAME', skipping
	 * that word and '=', and its length runs to the sixth ')' in the whole value, so that sixth
	 * ')' must directly follow the service name. If the key is absent, instr gives 0 and the start
	 * falls at position 13 of the value. OID_ASSOC_QUERY inlines the same text and joins it to the
	 * host with ':' to form TARGET_PROPERTY.
	 */
	public final static String GET_SID =  
		"substr(props.property_value, instr(props.property_value,'SERVICE_NAME')+13," +
	    "instr(props.property_value,')',1,6)-instr(props.property_value,'SERVICE_NAME')-13)";

	/**
	 * Lists the WebLogic servers a DIP target runs on, one row per match. It follows the DIP
	 * target (:tn, :tt) to its associated weblogic_domain. It keeps weblogic_j2eeserver targets
	 * that are associated with that same domain and whose display_name exactly equals the DIP
	 * target's ServerNames property, then reads each server's OracleHome. TARGET_NAME is the
	 * server name rewritten by WL_TGTNAME_WITH_JRF, and TARGET_PROPERTY is host_name:OracleHome.
	 * DIP_ADMIN_QUERY below uses the same domain link but returns the domain's MachineName, Port
	 * and farm-style name.
	 */
	@SuppressWarnings("nls")
	public final static String DIP_ASSOC_QUERY = 
		  "SELECT 'runs_on' as ASSOCIATION_TYPE, ("+
		  		 WL_TGTNAME_WITH_JRF + ") as TARGET_NAME, "+
		  		 "assocTgt.target_type as TARGET_TYPE, " +
		  		  "assocTgt.host_name || ':' || tgtProp.property_value as TARGET_PROPERTY\n" +
          "FROM mgmt_targets assocTgt, "+
          "mgmt_targets dipTgt, "+
          "mgmt_target_assocs assocdip, "+
          "mgmt_target_assocs assocsvr, "+
          "mgmt_targets tgt, "+
          "mgmt_target_properties props, "+
          "mgmt_target_properties tgtProp\n"+
          "WHERE dipTgt.target_name = :tn "+
          "AND dipTgt.target_type = :tt\n"+ 
          "  AND dipTgt.target_guid = assocdip.source_target_guid "+
          "AND assocdip.assoc_target_guid= tgt.target_guid "+
          "AND tgt.target_type='weblogic_domain'\n"+   
          "  AND props.target_guid = dipTgt.target_guid "+
          "AND props.property_type='INSTANCE' "+
          "AND props.property_name='ServerNames'\n"+  
          "  AND props.property_value = assocTgt.display_name "+
          "AND assocTgt.target_type='weblogic_j2eeserver' \n"+     
          "  AND assocTgt.target_guid = assocsvr.source_target_guid "+
          "AND assocsvr.assoc_target_guid = assocdip.assoc_target_guid\n"+  
          "  AND assocTgt.target_guid = tgtProp.target_guid "+
          "AND tgtProp.property_name = 'OracleHome' "+
          "AND tgtProp.property_type='INSTANCE'\n"
          ;
	
	
    // Following query should return only one row with the columns
    // ADMIN_SVR_JMX_HOST, ADMIN_SVR_JMX_PORT, ADMIN_SVR_DOMAIN.
	@SuppressWarnings("nls")
	public final static String DIP_ADMIN_QUERY =
		  "SELECT hst.property_value AS ADMIN_SVR_JMX_HOST, prt.property_value AS ADMIN_SVR_JMX_PORT, \n"+
		  		 "('/Farm_' || substr(dmnTgt.target_name, instr(dmnTgt.target_name, substr(dmnTgt.target_name, instr(dmnTgt.target_name, '/', 1, 2) + 1)))) AS ADMIN_SVR_DOMAIN\n"+
	      "FROM mgmt_targets dipTgt, mgmt_targets dmnTgt, mgmt_target_assocs assoc, mgmt_target_properties hst, mgmt_target_properties prt\n"+
	         "WHERE dipTgt.target_name = :tn AND dipTgt.target_type = :tt\n"+
	         "  AND dipTgt.target_guid = assoc.source_target_guid AND assoc.assoc_target_guid = dmnTgt.target_guid AND dmnTgt.target_type='weblogic_domain'\n"+
	         "  AND hst.target_guid = dmnTgt.target_guid AND hst.property_type = 'INSTANCE' AND hst.property_name='MachineName'\n"+
	         "  AND prt.target_guid = dmnTgt.target_guid AND prt.property_type = 'INSTANCE' AND prt.property_name='Port'\n"
	         ;
	

	/**
	 * Returns PATH, LOADORDER and TYPE for applications on the DIP target's servers, which are
	 * found as in DIP_ASSOC_QUERY. For each server only its current weblogic_j2eeserver_config
	 * snapshot (is_current = 'Y') is used, matched by target_name. Applications are filtered by a
	 * name built from the DIP target's appName property: its first three characters, then '#',
	 * then the text between the first '(' and the first ')'. For 'abcdef(1.0)', '(' is at 7 and
	 * ')' is at 11, so the name is 'abc#1.0'. The Java comments inside the concatenation are not
	 * part of the SQL text.
	 */
	@SuppressWarnings("nls")
	public final static String DIP_WEB_APP_QUERY =  
	  "SELECT app.path as PATH, app.loadorder as LOADORDER, app.type as TYPE \n" +
	  
       //Find the targets that have the WebLogic domain as an associated target -- thus identifying
       //the managed servers.

       "FROM mgmt_targets assocTgt, " +
                   "mgmt_targets dipTgt, " +
                   "mgmt_target_assocs assocdip, " +
                   "mgmt_target_assocs assocsvr, " +
                   "mgmt_targets tgt, " +
                   "mgmt_target_properties props, \n" +
                   
       //For each J2EE server, retrieve the J2EE application information.

       "  mgmt_ecm_gen_snapshot gen_snapshot, " +
                   "mgmt_weblogic_application app, " +
                   "mgmt_target_properties appProps\n" +
                   
       "WHERE dipTgt.target_name = :tn\n" +
       "  AND dipTgt.target_type = :tt\n" +
       "  AND dipTgt.target_guid = assocdip.source_target_guid\n" +
       "  AND assocdip.assoc_target_guid= tgt.target_guid\n" +
       "  AND tgt.target_type='weblogic_domain'\n" +
       "  AND props.target_guid = dipTgt.target_guid \n" +
       "  AND props.property_type='INSTANCE' AND props.property_name='ServerNames' AND props.property_value = assocTgt.display_name \n" +
      
       "  AND assocTgt.target_type='weblogic_j2eeserver' AND assocTgt.target_guid = assocsvr.source_target_guid AND assocsvr.assoc_target_guid" +
                       " = assocdip.assoc_target_guid\n" +

       "  AND gen_snapshot.target_name = assocTgt.target_name\n" +
       "  AND gen_snapshot.snapshot_type = 'weblogic_j2eeserver_config'\n" +
       "  AND gen_snapshot.is_current = 'Y'\n" +
       "  AND app.ecm_snapshot_id = gen_snapshot.snapshot_guid\n" +
       "  AND appProps.target_guid = dipTgt.target_guid AND appProps.property_type='INSTANCE' AND appProps.property_name='appName'\n" +
       "  AND app.name = substr(appProps.property_value,1,3)||'#'||substr(appProps.property_value,instr(appProps.property_value,'(')+1,instr(appProps.property_value,')')-instr(appProps.property_value,'(')-1)\n" 

       ;

    // OIF (Oracle Identity Federation)
	// Data available in the TARGET_PROPERTY column
     
	@SuppressWarnings("nls")
	public final static String OIF_ASSOC_QUERY = 
		  "SELECT 'runs_on' as ASSOCIATION_TYPE, "+
		  	"('/Farm_' || substr(assocTgt.target_name,instr(assocTgt.target_name,substr(assocTgt.target_name,instr(assocTgt.target_name, '/', 1, 2) + 1 ,"
					+ "instr(assocTgt.target_name, '/', 1, 3) - instr(assocTgt.target_name, '/', 1, 2) - 1)))) as TARGET_NAME, "+
		  		 "assocTgt.target_type as TARGET_TYPE, " +
		  		  "assocTgt.host_name || ':' || tgtProp.property_value as TARGET_PROPERTY\n" +
          "FROM mgmt_targets assocTgt, "+
          "mgmt_targets oifTgt, "+
          "mgmt_target_assocs assocoif, "+
          "mgmt_target_assocs assocsvr, "+
          "mgmt_targets tgt, "+
          "mgmt_target_properties props, "+
          "mgmt_target_properties tgtProp\n"+
          "WHERE oifTgt.target_name = :tn "+
          "AND oifTgt.target_type = :tt\n"+ 
          "  AND oifTgt.target_guid = assocoif.source_target_guid "+
          "AND assocoif.assoc_target_guid= tgt.target_guid "+
          "AND tgt.target_type='weblogic_domain'\n"+   
          "  AND props.target_guid = oifTgt.target_guid "+
          "AND props.property_type='INSTANCE' "+
          "AND props.property_name='ServerNames'\n"+  
          "  AND props.property_value = assocTgt.display_name "+
          "AND assocTgt.target_type='weblogic_j2eeserver' \n"+     
          "  AND assocTgt.target_guid = assocsvr.source_target_guid "+
          "AND assocsvr.assoc_target_guid = assocoif.assoc_target_guid\n"+  
          "  AND assocTgt.target_guid = tgtProp.target_guid "+
          "AND tgtProp.property_name = 'OracleHome' "+
          "AND tgtProp.property_type='INSTANCE'\n";
	
	
    // Following query should return only one row with the columns
    // ADMIN_SVR_JMX_HOST, ADMIN_SVR_JMX_PORT, ADMIN_SVR_DOMAIN.
	@SuppressWarnings("nls")
	public final static String OIF_ADMIN_QUERY =
		 "SELECT hst.property_value AS ADMIN_SVR_JMX_HOST, prt.property_value AS ADMIN_SVR_JMX_PORT, \n"+
		  		 "('/Farm_' || substr(dmnTgt.target_name, instr(dmnTgt.target_name, substr(dmnTgt.target_name, instr(dmnTgt.target_name, '/', 1, 2) + 1)))) AS ADMIN_SVR_DOMAIN\n"+
	      "FROM mgmt_targets oifTgt, mgmt_targets dmnTgt, mgmt_target_assocs assoc, mgmt_target_properties hst, mgmt_target_properties prt\n" +
	         "WHERE oifTgt.target_name = :tn AND oifTgt.target_type = :tt\n" +
	         "  AND oifTgt.target_guid = assoc.source_target_guid AND assoc.assoc_target_guid = dmnTgt.target_guid AND dmnTgt.target_type='weblogic_domain'\n" +
	         "  AND hst.target_guid = dmnTgt.target_guid AND hst.property_type = 'INSTANCE' AND hst.property_name='MachineName'\n" +
	         "  AND prt.target_guid = dmnTgt.target_guid AND prt.property_type = 'INSTANCE' AND prt.property_name='Port'\n";
	         
	/**
	 * Same SQL as DIP_WEB_APP_QUERY with only the aliases changed, bound to an OIF target;
	 * OIF_ASSOC_QUERY and OIF_ADMIN_QUERY above likewise mirror their DIP counterparts. Below,
	 * OID_ASSOC_QUERY unions two row shapes. A member_of row names the associated domain, and its
	 * TARGET_PROPERTY is the OID target's own MachineName:Port plus the domain target name.
	 * Connects_to rows have a null TARGET_NAME and carry host:service parsed from
	 * ConnectDescriptor. UNION drops duplicate rows. OVD_ASSOC_QUERY has only the member_of part,
	 * and the OID and OVD admin queries match DIP_ADMIN_QUERY.
	 */
	@SuppressWarnings("nls")
	public final static String OIF_WEB_APP_QUERY =  
	  "SELECT app.path as PATH, app.loadorder as LOADORDER, app.type as TYPE \n" +
	  
       //Find the targets that have the WebLogic domain as an associated target -- thus identifying
       //the managed servers.

       "FROM mgmt_targets assocTgt, " +
                   "mgmt_targets oifTgt, " +
                   "mgmt_target_assocs assocoif, " +
                   "mgmt_target_assocs assocsvr, " +
                   "mgmt_targets tgt, " +
                   "mgmt_target_properties props, \n" +
                   
       //For each J2EE server, retrieve the J2EE application information.

       "  mgmt_ecm_gen_snapshot gen_snapshot, " +
                   "mgmt_weblogic_application app, " +
                   "mgmt_target_properties appProps\n" +
                   
       "WHERE oifTgt.target_name = :tn\n" +
       "  AND oifTgt.target_type = :tt\n" +
       "  AND oifTgt.target_guid = assocoif.source_target_guid\n" +
       "  AND assocoif.assoc_target_guid= tgt.target_guid\n" +
       "  AND tgt.target_type='weblogic_domain'\n" +
       "  AND props.target_guid = oifTgt.target_guid \n" +
       "  AND props.property_type='INSTANCE' AND props.property_name='ServerNames' AND props.property_value = assocTgt.display_name \n" +
      
       "  AND assocTgt.target_type='weblogic_j2eeserver' AND assocTgt.target_guid = assocsvr.source_target_guid AND assocsvr.assoc_target_guid" +
                       " = assocoif.assoc_target_guid\n" +

       "  AND gen_snapshot.target_name = assocTgt.target_name\n" +
       "  AND gen_snapshot.snapshot_type = 'weblogic_j2eeserver_config'\n" +
       "  AND gen_snapshot.is_current = 'Y'\n" +
       "  AND app.ecm_snapshot_id = gen_snapshot.snapshot_guid\n" +
       "  AND appProps.target_guid = oifTgt.target_guid AND appProps.property_type='INSTANCE' AND appProps.property_name='appName'\n" +
       "  AND app.name = substr(appProps.property_value,1,3)||'#'||substr(appProps.property_value,instr(appProps.property_value,'(')+1,instr(appProps.property_value,')')-instr(appProps.property_value,'(')-1)\n" ;

     // OID
  	// Data available in the TARGET_PROPERTY column
  	@SuppressWarnings("nls")
  	public final static String OID_ASSOC_QUERY = 
  		  "SELECT 'member_of' as ASSOCIATION_TYPE, "+
  		   "('/Farm_' || substr(assocTgt.target_name,instr(assocTgt.target_name,substr(assocTgt.target_name,instr(assocTgt.target_name, '/', 1, 2) + 1))))"
  		   + " as TARGET_NAME, " +
  		   "assocTgt.target_type as TARGET_TYPE, \n"+
  		     "tgtProp1.property_value || ':' || tgtProp2.property_value || ':' || assocTgt.target_name as TARGET_PROPERTY\n"+
         " FROM mgmt_targets assocTgt, "
           +"mgmt_target_assocs asso,"
           +" mgmt_targets oidTgt, "
           +"mgmt_target_properties tgtProp1,"
           +" mgmt_target_properties tgtProp2 \n"
         +"WHERE oidTgt.target_name = :tn "
           +"AND oidTgt.target_type = :tt\n"
         +" AND oidTgt.target_guid = asso.source_target_guid "
           +"AND asso.assoc_target_guid= assocTgt.target_guid "
           +"AND assocTgt.target_type='weblogic_domain'\n"
         +" AND tgtProp1.target_guid = oidTgt.target_guid "
           +"AND tgtProp1.property_type = 'INSTANCE' "
           +"AND tgtProp1.property_name = 'MachineName'\n"
         +" AND tgtProp2.target_guid = oidTgt.target_guid "
           +"AND tgtProp2.property_type = 'INSTANCE' "
           +"AND tgtProp2.property_name = 'Port'\n"
          +"\n"+
           
           "UNION\n"
           +"\n"+
           
           "SELECT 'connects_to' as ASSOCIATION_TYPE, null "
        		   +"as TARGET_NAME, 'oracle_database' as TARGET_TYPE, "
                   
                   +"(substr(props.property_value, instr(props.property_value,'HOST')+5,instr(props.property_value,')',1,2)-instr(props.property_value,'HOST')-5)"
                   +"||':'||substr(props.property_value, instr(props.property_value,'SERVICE_NAME')+13,"
                   +"instr(props.property_value,')',1,6)-instr(props.property_value,'SERVICE_NAME')-13)"
                   +") as TARGET_PROPERTY\n"
                +"FROM mgmt_target_properties props, "
                   +"mgmt_targets oidTgt\n"
                +"WHERE oidTgt.target_name = :tn "
                   +"and oidTgt.target_type = :tt\n"
                +"  and oidTgt.target_guid = props.target_guid "
                   +"and props.property_type = 'INSTANCE' "
                   +"and props.property_name='ConnectDescriptor'\n"
                ;
     	
         
       // Following query should return only one row with the columns
   	// ADMIN_SVR_JMX_HOST, ADMIN_SVR_JMX_PORT, ADMIN_SVR_DOMAIN.
   	@SuppressWarnings("nls")
   	public final static String OID_ADMIN_QUERY =
   		 "SELECT hst.property_value AS ADMIN_SVR_JMX_HOST, prt.property_value AS ADMIN_SVR_JMX_PORT, \n"+
   		  		 "('/Farm_' || substr(dmnTgt.target_name, instr(dmnTgt.target_name, substr(dmnTgt.target_name, instr(dmnTgt.target_name, '/', 1, 2) + 1)))) AS ADMIN_SVR_DOMAIN\n"+
   	      "FROM mgmt_targets oidTgt, mgmt_targets dmnTgt, mgmt_target_assocs assoc, mgmt_target_properties hst, mgmt_target_properties prt\n"+
   	         "WHERE oidTgt.target_name = :tn AND oidTgt.target_type = :tt\n"+
   	         "  AND oidTgt.target_guid = assoc.source_target_guid AND assoc.assoc_target_guid = dmnTgt.target_guid AND dmnTgt.target_type='weblogic_domain'\n"+
   	         "  AND hst.target_guid = dmnTgt.target_guid AND hst.property_type = 'INSTANCE' AND hst.property_name='MachineName'\n"+
   	         "  AND prt.target_guid = dmnTgt.target_guid AND prt.property_type = 'INSTANCE' AND prt.property_name='Port'\n"
   	         ;

     //   OVD (Oracle Virtual Directory)
   //	Data available in the TARGET_PROPERTY column
    	@SuppressWarnings("nls")
    	public final static String OVD_ASSOC_QUERY = 
    		  "SELECT 'member_of' as ASSOCIATION_TYPE, "+
    		   "('/Farm_' || substr(assocTgt.target_name,instr(assocTgt.target_name,substr(assocTgt.target_name,instr(assocTgt.target_name, '/', 1, 2) + 1))))"
    		   + " as TARGET_NAME, " +
    		   "assocTgt.target_type as TARGET_TYPE, \n"+
    		     "tgtProp1.property_value || ':' || tgtProp2.property_value || ':' || assocTgt.target_name as TARGET_PROPERTY\n"+
           " FROM mgmt_targets assocTgt, "
             +"mgmt_target_assocs asso,"
             +" mgmt_targets ovdTgt, "
             +"mgmt_target_properties tgtProp1,"
             +" mgmt_target_properties tgtProp2 \n"
           +"WHERE ovdTgt.target_name = :tn "
             +"AND ovdTgt.target_type = :tt\n"
             +"  AND ovdTgt.target_guid = asso.source_target_guid "
             +"AND asso.assoc_target_guid= assocTgt.target_guid "
             +"AND assocTgt.target_type='weblogic_domain'\n"
           +" AND tgtProp1.target_guid = ovdTgt.target_guid "
             +"AND tgtProp1.property_type = 'INSTANCE' "
             +"AND tgtProp1.property_name = 'MachineName'\n"
           +" AND tgtProp2.target_guid = ovdTgt.target_guid "
             +"AND tgtProp2.property_type = 'INSTANCE' "
             +"AND tgtProp2.property_name = 'Port'\n"
             ;
                    
          // Following query should return only one row with the columns
      	// ADMIN_SVR_JMX_HOST, ADMIN_SVR_JMX_PORT, ADMIN_SVR_DOMAIN.
      	@SuppressWarnings("nls")
      	public final static String OVD_ADMIN_QUERY =
      		 "SELECT hst.property_value AS ADMIN_SVR_JMX_HOST, prt.property_value AS ADMIN_SVR_JMX_PORT, \n"+
      		  		 "('/Farm_' || substr(dmnTgt.target_name, instr(dmnTgt.target_name, substr(dmnTgt.target_name, instr(dmnTgt.target_name, '/', 1, 2) + 1)))) AS ADMIN_SVR_DOMAIN\n"+
      	      "FROM mgmt_targets ovdTgt, mgmt_targets dmnTgt, mgmt_target_assocs assoc, mgmt_target_properties hst, mgmt_target_properties prt\n"+
      	         "WHERE ovdTgt.target_name = :tn AND ovdTgt.target_type = :tt\n"+
      	         "  AND ovdTgt.target_guid = assoc.source_target_guid AND assoc.assoc_target_guid = dmnTgt.target_guid AND dmnTgt.target_type='weblogic_domain'\n"+
      	         "  AND hst.target_guid = dmnTgt.target_guid AND hst.property_type = 'INSTANCE' AND hst.property_name='MachineName'\n"+
      	         "  AND prt.target_guid = dmnTgt.target_guid AND prt.property_type = 'INSTANCE' AND prt.property_name='Port'\n"
      	         ;
 
}
