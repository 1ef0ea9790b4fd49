/*
 * Command-line check that configures log4j from a classpath resource when one exists, connects to
 * the enterprise controller and prints its version level and full version, exiting 0. It exits 1
 * when connect returns null.
 */
package oracle.sysman.ccr.ocharvester;

import java.net.URL;

import org.apache.log4j.PropertyConfigurator;

public class OpsCenterVersion {
    private static final String logProps = "ocharvester-logging.properties";

    public static void main(String args[]) {
	try {
	    // A missing properties file or any error here leaves logging unconfigured.
	    ClassLoader clsL = Class.forName(OpsCenterHarvester.class.getName()).getClassLoader();
	    URL logConfig = clsL.getResource(logProps);
	    if (logConfig != null) {
		PropertyConfigurator.configure(logConfig);
	    }
	} catch (final Exception ex) {
	}

	// Test for EC
	//
	OpsCenterServer ecs = OpsCenterServer.getInstance();
	if (ecs.connect() == null) {
	    System.err.println("Unable to connect to Ops Center enterprise controller");
	    System.exit(1);
	}
	OpsCenterServer.Version_level version_level = ecs.OCVersion();
	String version = ecs.getOpsCenterFullVersion();
	System.out.println(version_level);
	System.out.println(version);
	System.exit(0);
    }
}
