package oracle.as.jmx.framework;

import java.io.File;

import oracle.as.jmx.framework.services.ConfigurationAccess;

/**
 * Stand-in for the application server's management framework, which gives an application access
 * to its configuration files. Here the files are read from the folder that the system property
 * "adc.configuration.access.dir" names; while it is unset there is no framework, as for a
 * standalone program, and getConfigurationAccess throws ClassNotFoundException.
 */
public class PortableMBeanFactory {
    public static final String DIRECTORY_PROPERTY = "adc.configuration.access.dir";

    public ConfigurationAccess getConfigurationAccess() throws ClassNotFoundException {
        String strDirectory = System.getProperty(DIRECTORY_PROPERTY);
        if (strDirectory == null) {
            throw new ClassNotFoundException("No configuration access: " + DIRECTORY_PROPERTY + " is not set.");
        }
        return new ConfigurationAccess(new File(strDirectory));
    }
}
