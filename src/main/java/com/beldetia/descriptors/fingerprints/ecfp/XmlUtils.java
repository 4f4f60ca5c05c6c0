package com.beldetia.descriptors.fingerprints.ecfp;

import com.google.common.annotations.Beta;

import java.io.StringReader;
import java.net.URL;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.SAXException;

/**
 * XML helpers of the ECFP parameters: schema validation of configuration strings.
 */
@Beta
final class XmlUtils {

    private XmlUtils() {
    }

    /**
     * A validator of the XML schema stored as a class path resource (an absolute resource name).
     *
     * @throws IllegalArgumentException if there is no such resource
     * @throws SAXException if the schema is invalid
     */
    static Validator xsdFromResource(Class<?> owner, String resource) throws SAXException {
        // A name starting with "/" is resolved from the class path root; a relative name is
        // resolved against the owner's package.
        URL url = owner.getResource(resource);
        if (url == null) {
            throw new IllegalArgumentException("Missing schema resource " + resource);
        }
        SchemaFactory f = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
        // An empty value allows no protocol, so the schema cannot load external DTDs or schemas;
        // anything it needs must be in the resource itself.
        f.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        f.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        Validator v = f.newSchema(url).newValidator();
        // The validator gets the same limits, so documents being validated cannot pull in external
        // DTDs or schemas either.
        v.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        v.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        return v;
    }

    /** The XML text as a source to validate or transform. */
    static Source sourceFromString(String xml) {
        // The text is read as characters, so any encoding declared in the XML header plays no
        // part.
        return new StreamSource(new StringReader(xml));
    }
}
