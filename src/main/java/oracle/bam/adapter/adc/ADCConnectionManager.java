/*
 * Implements a minimal ConnectionManager with no pooling, used when no container manager exists.
 * Each allocateConnection call creates a new managed connection and returns its handle. It is
 * Serializable, so a factory that holds it can be serialised along with it.
 */
package oracle.bam.adapter.adc;

import java.io.Serializable;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;

public class ADCConnectionManager implements ConnectionManager, Serializable {

    private static final long serialVersionUID = 1L;

    public ADCConnectionManager() {
        super();
    }

    @Override
    public Object allocateConnection(ManagedConnectionFactory mcf, ConnectionRequestInfo cri) throws ResourceException {
        System.out.println("In ADCConnectionManager -> allocateConnection() Default ConnectionManager<<<jdoe>>");

        // No Subject is passed, so credentials are left to the factory's own settings or to the
        // request info.
        ManagedConnection mc = mcf.createManagedConnection(null, cri);

        return mc.getConnection(null, cri);
    }

}
