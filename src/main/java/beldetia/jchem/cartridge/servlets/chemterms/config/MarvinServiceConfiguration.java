/*
 * Holds a services configuration file together with a string of its content, and sets an
 * Evaluator's services path from the file. The content string takes no part in configure; it only
 * feeds equals, hashCode and toString. So two instances that name the same file but carry
 * different content compare unequal and act as different pool keys.
 */
package beldetia.jchem.cartridge.servlets.chemterms.config;

import beldetia.jep.Evaluator;

import java.io.File;
import java.io.IOException;

/**
 * Configures an {@link Evaluator} instance to be able to communicate with the Marvin services to
 * calculate properties.<br>
 * 
 */
class MarvinServiceConfiguration {

    private File file;

    private String fileContent;

    /**
     * Stores both values as given; the file is not opened or read here.
     */
    MarvinServiceConfiguration(File marvinServiceConfigurationFile, String fileContent) throws IOException {
        this.file = marvinServiceConfigurationFile;
        this.fileContent = fileContent;
    }

    public void configure(Evaluator evaluator) throws IOException {
        // A null file clears the evaluator's services path instead of leaving an earlier value in
        // place.
        if (file == null) {
            evaluator.setServicesConfigurationPath(null);
        } else {
            // getCanonicalPath resolves relative and redundant path parts and can throw
            // IOException, which propagates out of configure.
            evaluator.setServicesConfigurationPath(file.getCanonicalPath());
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((file == null) ? 0 : file.hashCode());
        // Hashing the content alongside the file keeps hashCode consistent with equals, which
        // checks both fields.
        result = prime * result + ((fileContent == null) ? 0 : fileContent.hashCode());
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
        MarvinServiceConfiguration other = (MarvinServiceConfiguration) obj;
        if (file == null) {
            if (other.file != null)
                return false;
        } else if (!file.equals(other.file))
            return false;
        if (fileContent == null) {
            if (other.fileContent != null)
                return false;
        } else if (!fileContent.equals(other.fileContent))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "MarvinServiceConfiguration [file=" + file + ", fileContent=" + fileContent + "]";
    }

}
