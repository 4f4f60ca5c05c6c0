package beldetia.naming.n2s;

import beldetia.formats.MolFormatException;
import beldetia.naming.NameConverter;
import beldetia.naming.NameFormatException;
import beldetia.naming.util.HTTP;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Converter that asks a name to structure web service (option "webservice=url", or the system
 * property "beldetia.naming.n2s.webservice"). The URL holds
 * "%s" where the URL-encoded name goes (else the name is appended); the service answers with
 * the structure as SMILES or in another importable format.
 */
public class WebserviceNameConverter implements NameConverter {

    /**
     * One converter for all threads; volatile, so a change made in one thread is seen by the
     * others.
     */
    private static volatile WebserviceNameConverter instance;

    private final String url;

    WebserviceNameConverter(String url) {
        this.url = url;
    }

    /**
     * Follows the web service of the current options (else of the system property
     * "beldetia.naming.n2s.webservice", which the GUI sets): makes, replaces or drops the converter.
     */
    public static void update() {
        String url = N2S.getOptions().webservice;
        if (url == null) {
            url = System.getProperty("beldetia.naming.n2s.webservice");
        }
        // The field is read once, so the comparison and the replacement use the same converter.
        WebserviceNameConverter cur = instance;
        // An empty URL, like a missing one, drops the converter.
        if (url == null || url.isEmpty()) {
            instance = null;
        } else if (cur == null || !cur.url.equals(url)) {
            instance = new WebserviceNameConverter(url);
        }
    }

    /** The converter of the web service set by {@link #update()}, or null. */
    static WebserviceNameConverter getInstance() {
        return instance;
    }

    String getQueryURL(String name) {
        // URLEncoder encodes spaces as '+', so they are turned into "%20": "acetic acid" gives
        // "acetic%20acid". Every "%s" in the URL is replaced.
        String enc = URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
        return url.contains("%s") ? url.replace("%s", enc) : url + enc;
    }

    @Override
    public Molecule convert(String name) throws NameFormatException {
        String res;
        try {
            res = HTTP.readURL(getQueryURL(name));
        } catch (IOException ex) {
            // A network failure becomes a NameFormatException, so N2S.convert notes it and goes on
            // with the next converters.
            throw new NameFormatException("Name web service failed for " + name, ex);
        }
        // An empty answer means the service does not know the name: null lets the chain go on.
        if (res == null || res.trim().isEmpty()) {
            return null;
        }
        try {
            return Util.parseSmilesOrAny(res.trim());
        } catch (MolFormatException ex) {
            throw new NameFormatException("Unreadable structure from the name web service for " + name, ex);
        }
    }

    @Override
    public boolean setPrefixMode(boolean prefixMode) {
        return false;
    }
}
