/*
 * Reads the process environment by running a shell command ("set" through command.com or cmd.exe
 * on Windows, "env" elsewhere) and parsing its NAME=VALUE lines, setting PLATFORM as a side
 * effect. getEnvArray turns the result into an environment array for child processes. The static
 * initializer stores one such array in environment and derives the Windows flags from PLATFORM.
 * getEnvVar answers single lookups from a separately cached snapshot.
 */
package oracle.sysman.ccr.gcharvester.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.log4j.Category;

public class Platform {
  static String PERL5LIB;
  static String LDLIB; 
  static String[] environment;

  static boolean onWindows;

  public static final int UNIX = 0;
  public static final int LINUX = 1;
  public static final int WINDOWS = 2;
  /**
   * Starts as LINUX and is overwritten on every getEnvVars call, before the command runs, so it is
   * set even if reading the environment fails.
   */
  public static int PLATFORM = Platform.LINUX;

  private static final Category sLog = Category.getInstance(Platform.class.getName());

  public static final boolean IS_WINDOWS;
  static Properties allEnvs;

  // Runs after PLATFORM and sLog are initialized; getEnvArray() updates PLATFORM.
  static
  {
    PERL5LIB = null;
    LDLIB = null;
    environment = getEnvArray();
    // These read PLATFORM only after getEnvArray has set it; placed above that call they would
    // always see the LINUX default.
    onWindows = (PLATFORM == WINDOWS);
    IS_WINDOWS = PLATFORM == WINDOWS;
    allEnvs = null;
  }
 
  /**
   * Gets the system environment variables as a Properties object and
   * sets PLATFORM from the OS name.
   * it has code to work under Windows too.
   * @return Properties object with Environment variables and values
   */
  private static Properties getEnvVars()
  {
    Properties envList = new Properties();

    Process process = null;

    try
    {
      Runtime r = Runtime.getRuntime();
      // The name is lower-cased, so every check below ignores case; any name starting with
      // "windows" or containing "nt" is treated as Windows.
      String osname = System.getProperty("os.name").toLowerCase();

      if(osname.indexOf("windows 9") > -1)
      {
        PLATFORM = WINDOWS;
        process = r.exec("command.com /c set");
      }
      else if ((osname.startsWith("windows") || (osname.indexOf("nt") > -1))
          || (osname.indexOf("windows 2000") > -1)
          || (osname.indexOf("windows xp") > -1))
      {
        PLATFORM = WINDOWS;
        process = r.exec("cmd.exe /c set");
      }
      else if( osname.indexOf("linux") > -1 )
      {
        PLATFORM = LINUX;
        process = r.exec("env");
      }
      else
      {
        PLATFORM = UNIX;
        process = r.exec("env");
      }

      BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
      String s;
      while ((s = br.readLine()) != null)
      {
        // Splits at the first '=', so "A=b=c" gives key A and value "b=c"; lines without '=' are
        // skipped.
        int idx = s.indexOf('=');
        if (idx > -1)
          envList.setProperty(s.substring(0, idx), s.substring(idx + 1));
      }
    }
    catch(Exception e)
    {
      // On failure the variables read so far are returned, possibly none.
      sLog.error("GC OCM Harvester: Error while reading the environment: " + e.getMessage());
    }
    finally
    {
      if (process != null)
        process.destroy();
    }

    return envList;
  }

  /**
   * Fetches the environment variables and returns
   * them as a String array.
   *
   * @return the environment variables (String[])
   */
  public static String[] getEnvArray()
  {
    Properties envVars = getEnvVars();
    ArrayList envarrayList = new ArrayList();
    Enumeration envProperties = envVars.propertyNames();
    String name, value;
    while (envProperties.hasMoreElements())
    {
      name = (String) envProperties.nextElement();
      value = envVars.getProperty(name);
      if(name.equalsIgnoreCase("ORACLE_CONFIG_HOME"))
      {
        // Don't pass this env to the configCCR command.
        if (sLog.isDebugEnabled())
        {
          sLog.debug("ORACLE_CONFIG_HOME env variable present with " + name +"="+value+". " 
                     + "This env variable will not be passed to the cmd.");
        }
      }
      else
      {
        if(PLATFORM == WINDOWS)
        {
          String SYSTEMROOT = "%SystemRoot%";
          // Each ';'-separated Path entry is trimmed, its first %SystemRoot% is replaced by the
          // SystemRoot variable, and the entry is followed by ';'; e.g. "%SystemRoot%\system32;
          // C:\bin" with SystemRoot=C:\Windows becomes "C:\Windows\system32;C:\bin;".
          if( name.equalsIgnoreCase("Path") && (value.indexOf(SYSTEMROOT) > -1) )
          {
            // substitute the systemroot
            StringTokenizer st = new StringTokenizer(value, ";");
            String newValue = "";
            while(st.hasMoreTokens())
            {
              String tempValue = st.nextToken().trim();
              int jj=tempValue.indexOf(SYSTEMROOT);
              if(jj > -1)
              {
                tempValue = tempValue.substring(0,jj) + envVars.getProperty("SystemRoot") + tempValue.substring(jj+SYSTEMROOT.length());
              }
              newValue=newValue + tempValue + ";";
            }
            value = newValue;
          }
        }
        envarrayList.add(name  + "=" + value);
      }
    }
    // Appended after all inherited variables on every call.
    envarrayList.add("NEED_EXIT_CODE=TRUE");
    return((String[])envarrayList.toArray(new String[0]));
  }


  /**
   * A null or empty name gives null. The first lookup fills allEnvs, later lookups reuse it, and
   * matching is case-sensitive.
   */
  static String getEnvVar(String name)
  {
    if( name == null || name.length()==0 ) return null;

    if( allEnvs == null )
      allEnvs = getEnvVars();

    return( allEnvs.getProperty(name) );
  }
}
