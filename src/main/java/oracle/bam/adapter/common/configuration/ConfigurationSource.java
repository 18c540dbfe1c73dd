package oracle.bam.adapter.common.configuration;

/**
 * A null from getProperty means "not here". ConfigurationManager then asks the next source.
 */
interface ConfigurationSource {

    final static String JNDI_DELIMITER = "|";


    /**
     * Regardless of configuration data store, this routine will need to take
     * a string property name and return its value
     * @param propertyName the name of the property to fetch
     */
    public String getProperty(String propertyName) throws Exception;
    
    /**
     * Initialize the configuration data store, if asynchronous (dynamic), or load 
     * the configuration file, if static.
     * @param initStuff store-specific initialization data
     */
    public void initialize(Object initStuff);

}
