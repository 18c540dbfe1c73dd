package oracle.bam.adapter.common.configuration;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * class LoadCommonConfiguration - class responsible for loading the Common-Infrastructure
 * configuration settings.
 */
public class LoadCommonConfiguration {
    
    /**
     * Logger to be used by this class
     */
    private static final Logger m_oLogger  =
        Logger.getLogger(LoadCommonConfiguration.class.getName());
    
    /**
     * Name of the directory containing the XML document
     * to be loaded into the common configuration object.
     */
    
    private static final String defaultConfigDirectoryName = "config";
    
    public LoadCommonConfiguration() {
        
    }
    
    /**
     * Loads common configuration settings from the given configuration file
     * in the default configuration directory.
     */
    public boolean loadCommonConfiguration(ConfigurationManager configManager, 
                                           String strConfigFileName) {

      System.out.println("<<< >>> In LoadCommonConfiguratoin : fileName " + strConfigFileName);    
      
      // With the default directory, "BAMCommonConfig.xml" resolves to
      // "config/BAMCommonConfig.xml".
      return  loadCommonConfiguration(configManager, defaultConfigDirectoryName, strConfigFileName);
    }
    
    /**
     * Loads common configuration settings from the given directory and file.  
     */
    public boolean loadCommonConfiguration(ConfigurationManager configManager,
                                           String directoryName,
                                           String fileName) {
        
      // Returns true only when the resource loaded without an exception. No failure reaches the
      // caller.
      boolean bLoaded = false;
      String resourceName = null;
      InputStream configStream = null;
      
      // A null name is reported and nothing is attempted.
      if ( fileName == null ) {
        m_oLogger.warning( "CommonConfig not loaded - config filename is null." );
        return bLoaded;
      }

      try {
        
        // Joined with "/", the separator class-loader resource names use.
        resourceName = directoryName + "/" + fileName;
        System.out.println("<<< >>> In LoadCommonConfiguratoin : resourceName " + resourceName);    
        configStream = loadConfigFromResource(configManager, resourceName);
        bLoaded = true;
        
      } catch (Exception ex) {
      
        m_oLogger.fine(ex.getMessage());
        
      } finally {
      
        // The stream is closed here, after the manager has read it. It is null when the file-path
        // fallback was used, or when loading threw and loadConfigFromResource closed it; that close
        // failure is caught and logged at finest.
        try { configStream.close(); } 
          catch (Exception ignore) { m_oLogger.finest("configStream did not close successfully: " + ignore.getMessage()); }
      
        // any failure is reported through the return value
        return bLoaded;
      }    
    }
    
    /**
     * Primary method to use to load a specific resource.
     * @param resourceName
     * @throws java.lang.Exception
     * @return the stream the configuration was read from, or null if it was loaded as a file
     */
    private InputStream loadConfigFromResource(ConfigurationManager configManager, 
                                               String resourceName) throws Exception {
    
      if (m_oLogger.isLoggable(Level.FINER)) {
        m_oLogger.finer(MessageFormat.format("attempting to load {0}", 
                                             resourceName));
      }
      
      // Sources are tried in order: the JMX configuration access, then the context class loader,
      // then a plain file path. Only the first that yields something is used.
      InputStream configStream = Configuration.getConfigMBeanInputStream(resourceName);
      
      // A stream that fails to load is closed here, since it never reaches the caller.
      if (configStream != null) {
        try {
          configManager.loadConfiguration(configStream);
        } catch (Exception ex) {
          configStream.close();
          throw ex;
        }
      } else {
        configStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(resourceName);
        if (configStream != null) {
          try {
            configManager.loadConfiguration(configStream);
          } catch (Exception ex) {
            configStream.close();
            throw ex;
          }
        } else {
        // Resolved as a File, so a relative name is taken from the process working directory. The
        // null configStream is what gets returned in this case.
        configManager.loadConfiguration(resourceName);
        }
      } 

      m_oLogger.finer(MessageFormat.format("CommonConfig {0} loaded successfully", 
                                           resourceName));
      
      return configStream;

    }
    
    
}
