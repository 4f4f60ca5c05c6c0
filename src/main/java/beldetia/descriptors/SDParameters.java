package beldetia.descriptors;

import org.dom4j.Element;

/**
 * Parameters of a scalar descriptor configuration: the concrete descriptor type is the
 * {@code Type} attribute of its first element that has one.
 */
public class SDParameters {

    private final String type;

    public SDParameters(String xml) throws MDParametersException {
        // Takes the first element in document order, at any depth, that has a Type attribute. The
        // result is null when there is none.
        Element e = (Element) MDParameters.parse(xml).selectSingleNode("//*[@Type]");
        if (e == null) {
            throw new MDParametersException("Scalar descriptor type missing.");
        }
        type = e.attributeValue("Type");
    }

    public String getType() {
        return type;
    }
}
