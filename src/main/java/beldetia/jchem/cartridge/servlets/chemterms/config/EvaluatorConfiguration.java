/*
 * Wraps a MarvinServiceConfiguration built from a services config file and that file's text, and
 * forwards configure to it. Equality and hash code come only from the wrapped object. So an equal
 * file and equal content give equal configurations, which in turn makes ChemJepFactory pool keys
 * equal.
 */
package beldetia.jchem.cartridge.servlets.chemterms.config;

import beldetia.jep.Evaluator;

import java.io.File;
import java.io.IOException;

/**
 * Configures an existing {@link Evaluator} instance to behave as configured by the input properties
 * 
 */
public class EvaluatorConfiguration {

    private MarvinServiceConfiguration marvinServiceConfiguration;

    /**
     * Either argument may be null; ChemTermSupport passes (null, null) when no config file path is
     * set.
     */
    public EvaluatorConfiguration(File marvinServiceConfigurationFile, String marvinServiceConfigurationFileContent) throws IOException {
        this.marvinServiceConfiguration = new MarvinServiceConfiguration(marvinServiceConfigurationFile, marvinServiceConfigurationFileContent);
    }

    public void configure(Evaluator evaluator) throws IOException {
        // Any IOException from resolving the file path passes straight through to the caller.
        marvinServiceConfiguration.configure(evaluator);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((marvinServiceConfiguration == null) ? 0 : marvinServiceConfiguration.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        EvaluatorConfiguration other = (EvaluatorConfiguration) obj;
        if (marvinServiceConfiguration == null) {
            if (other.marvinServiceConfiguration != null)
                return false;
        } else if (!marvinServiceConfiguration.equals(other.marvinServiceConfiguration))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "EvaluatorConfiguration [marvinServiceConfiguration=" + marvinServiceConfiguration + "]";
    }

}
