package beldetia.alchemist.configbuilder.configuration.marshalling;

import java.io.Serializable;

/**
 * Castor-style bean naming the properties resource (class path) that holds
 * the texts, icons and help of the configuration's elements.
 */
public class Bundle implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Class path of the properties resource; null until set or read from the XML.
     */
    private String base;

    /**
     * Public no-argument constructor, as Castor needs to create the bean.
     */
    public Bundle() {
        super();
    }

    /**
     * @return class path of the properties resource
     */
    public String getBase() {
        return base;
    }

    public void setBase(String base) {
        this.base = base;
    }
}
