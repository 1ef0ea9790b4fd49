package oracle.sysman.ccr.gcharvester;

/**
 * Implementations return a ParameterLayout constant, and getColumnCount must match the column
 * count that layout expects.
 */
public interface QueryInfo
{

   /**
    * This is the metric name in OCM
    */
   public String getMetricName();

   /**
    * This is the query for retrieval 
    */
   public String getQuery();

   /**
    * This is called when extracting the parametered layout information
    * @return the layout of the parameters to the query
    */
   public int getParameterLayout();

   /**
    * This is paired to a parameter layout in that the column
    * count words with that layout should be returned
    * @return the number of columns to return
    */
   public int getColumnCount();

}
