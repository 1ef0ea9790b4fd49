package oracle.sysman.ccr.gcharvester;

/**
 * This interface contains all of the possible parameter layout
 * constants that can be used. These define how the parameters
 * will be passed to the query
 * 
 */
public interface ParameterLayout
{

   /**
    *  The parameters are 
    * (1) a name string
    * (2) a target type string
    * (3) a host name string
    */
   public final int TN_ST_TTHP = 1;

   /**
    * The parameters are
    * (1) a target type
    * (2) host
    * (3) port
    */
   public final int TN_TTHP = 2;

   /**
    * the parameters are:
    * <name of VIP> <name of VIP> <name of known good address>
    */
   public final int TNTT_TNTT_TNTT = 3;

   /**
    * The parameters are:
    * (1) host name
    * (2) agent target name
    * (3) transferd target name
    */
   public final int HALTED_GVM_TYPE = 4;

   /**
    * The parameters are:
    * (1) gvm target name
    * (2) emd_url
    */
   public final int GVM_TN = 5;

   /**
    * The parameters are:
    * (1) os command
    * (2) working directory
    */
   public final int TNTT_TNTT = 6;

   /**
    * The parameters are:
    * (1) os command
    * (2) command arguments
    * (3) environment arguments
    * (4) working directory
    */
   public final int TNTT_TNTT_TNTT_TNTT = 7;

   /**
    * The parameters are:
    * (1) public location
    * (2) host
    * (3) port
    */
   public final int TN_TTHP_TTHP = 8;

   /**
    * The maximum parameter layout expected.
    */
   public final int MAX_PARAMETER_LAYOUT = 8;
}
