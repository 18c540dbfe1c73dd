package oracle.bam.adapter.adc.security;

import javax.resource.spi.ManagedConnectionFactory;
import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;

/**
 * Finds the credential that the container mapped into a subject for one managed connection
 * factory.
 */
public class CredentialMappingInfo {

    /**
     * Returns the subject's private PasswordCredential whose factory equals mcf, or null when it
     * holds none.
     */
    public static PasswordCredential getCredential(Subject subject, ManagedConnectionFactory mcf) {
        for (PasswordCredential oCredential : subject.getPrivateCredentials(PasswordCredential.class)) {
            if (mcf.equals(oCredential.getManagedConnectionFactory())) {
                return oCredential;
            }
        }
        return null;
    }
}
