package oracle.as.jmx.framework.services;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the application server's configuration access service: reads an application's
 * configuration files, named by their relative path, from one folder.
 */
public class ConfigurationAccess {
    private final File m_oDirectory;

    public ConfigurationAccess(File oDirectory) {
        m_oDirectory = oDirectory;
    }

    public boolean isApplicationConfigurationFileAvailable(String strPath) {
        return new File(m_oDirectory, strPath).isFile();
    }

    public InputStream readApplicationConfiguration(String strPath) throws IOException {
        return new FileInputStream(new File(m_oDirectory, strPath));
    }
}
