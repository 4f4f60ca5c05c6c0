package beldetia.alchemist.configbuilder.configuration.marshalling;

import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;
import org.exolab.castor.xml.Validator;

/**
 * Castor-style root of an element configuration of the configuration
 * builder: the resource bundle of the element texts and the list of
 * elements offered.
 */
public class Configuration implements Serializable {

    private static final long serialVersionUID = 1L;

    private Bundle bundle;
    private ElementList elementList;

    public Configuration() {
        super();
    }

    public Bundle getBundle() {
        return bundle;
    }

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    public ElementList getElementList() {
        return elementList;
    }

    public void setElementList(ElementList elementList) {
        this.elementList = elementList;
    }

    public void marshal(final Writer out) throws MarshalException, ValidationException {
        // Writes this bean and its bundle and element list as XML through Castor.
        Marshaller.marshal(this, out);
    }

    /**
     * Reads a configuration.
     *
     * @param reader the XML
     * @return the configuration
     * @throws MarshalException if the XML can not be read
     * @throws ValidationException if it does not describe a configuration
     */
    public static Configuration unmarshal(final Reader reader) throws MarshalException, ValidationException {
        // The cast holds because the target class is passed to the unmarshaller.
        return (Configuration) Unmarshaller.unmarshal(Configuration.class, reader);
    }

    public void validate() throws ValidationException {
        // Throws ValidationException when the bean breaks its Castor descriptors' constraints.
        new Validator().validate(this);
    }

    /**
     * @return false if validation fails
     */
    public boolean isValid() {
        // Only the outcome is kept. Call validate() to get the exception that explains the
        // failure.
        try {
            validate();
        } catch (ValidationException e) {
            return false;
        }
        return true;
    }
}
