package beldetia.license;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the licences of a licence file and keeps those whose signature verifies.
 * <p>
 * A licence file is XML: a {@value License#ROOT} root holding {@value License#LICENSE_TAG}
 * elements; each holds {@code <Field name=".." value=".."/>} and
 * {@code <Restriction name=".." value=".."/>} elements and one {@code <Signature>} element with
 * the Base64 SHA256withRSA signature of the licence's {@link License#getLicenseData()} text in
 * UTF-8.
 * <p>
 * Signatures are checked against the public keys of the class-path resource
 * {@value #TRUSTED_KEYS_RESOURCE} (PEM {@code PUBLIC KEY} blocks), which the licence issuer
 * provides with the distribution. Without that resource no licence verifies.
 */
class XMLVerifier {

    /** Class-path resource with the trusted public keys. */
    static final String TRUSTED_KEYS_RESOURCE = "/beldetia/license/license-keys.pem";

    private static final String ALGORITHM = "SHA256withRSA";
    private static final Pattern PEM = Pattern.compile(
            "-----BEGIN PUBLIC KEY-----([A-Za-z0-9+/=\\s]+)-----END PUBLIC KEY-----");

    private final Signature signature;
    private final List<PublicKey> trustedKeys;

    /**
     * @throws NoSuchAlgorithmException if the signature algorithm is not available
     */
    XMLVerifier() throws NoSuchAlgorithmException {
        signature = Signature.getInstance(ALGORITHM);
        trustedKeys = loadTrustedKeys(KeyFactory.getInstance("RSA"));
    }

    private static List<PublicKey> loadTrustedKeys(KeyFactory kf) {
        List<PublicKey> keys = new ArrayList<>();
        try (InputStream in = XMLVerifier.class.getResourceAsStream(TRUSTED_KEYS_RESOURCE)) {
            if (in == null) {
                return keys;
            }
            Matcher m = PEM.matcher(new String(in.readAllBytes(), StandardCharsets.US_ASCII));
            while (m.find()) {
                byte[] der = java.util.Base64.getMimeDecoder().decode(m.group(1).trim());
                keys.add(kf.generatePublic(new X509EncodedKeySpec(der)));
            }
        } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
            keys.clear();
        }
        return keys;
    }

    /**
     * Reads the licences of the stream and returns those with a valid signature; the others are
     * logged and left out.
     * @param in the licence file content
     * @param logger logger of the verification
     * @throws LicenseProcessingException if the content is not a licence file
     */
    Collection<License> verifyXML(InputStream in, Logger logger) throws LicenseProcessingException {
        Document doc = XMLReader.read(in);
        Element root = doc.getDocumentElement();
        if (!License.ROOT.equals(root.getTagName())) {
            throw new LicenseProcessingException("Not a license file: root element is <"
                    + root.getTagName() + ">");
        }
        if (trustedKeys.isEmpty()) {
            logger.warning("No trusted license verification key is installed ("
                    + TRUSTED_KEYS_RESOURCE + "); no license can be verified");
        }
        List<License> result = new ArrayList<>();
        NodeList nodes = root.getElementsByTagName(License.LICENSE_TAG);
        for (int i = 0; i < nodes.getLength(); i++) {
            License lic = parse((Element) nodes.item(i));
            if (verify(lic)) {
                logger.fine("License verified: " + lic.getSoftware());
                result.add(lic);
            } else {
                logger.warning("License signature is not valid: " + lic.getSoftware()
                        + " (" + lic.getLicensee() + ")");
            }
        }
        return result;
    }

    private static License parse(Element e) {
        License.LicenseBuilder b = License.builder();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) {
                continue;
            }
            Element c = (Element) n;
            switch (c.getTagName()) {
                case "Field":
                    b.setField(c.getAttribute("name"), c.getAttribute("value"));
                    break;
                case License.RESTRICTION:
                    b.setRestriction(c.getAttribute("name"), c.getAttribute("value"));
                    break;
                case License.SIGNATURE:
                    b.setSignature(c.getTextContent().trim());
                    break;
                default:
                    break;
            }
        }
        return b.build();
    }

    private boolean verify(License lic) {
        if (lic.getSignature() == null || lic.getSignature().isEmpty()) {
            return false;
        }
        byte[] sig;
        try {
            sig = java.util.Base64.getMimeDecoder().decode(lic.getSignature());
        } catch (IllegalArgumentException e) {
            return false;
        }
        byte[] data = lic.getLicenseData().getBytes(StandardCharsets.UTF_8);
        for (PublicKey key : trustedKeys) {
            try {
                signature.initVerify(key);
                signature.update(data);
                if (signature.verify(sig)) {
                    return true;
                }
            } catch (GeneralSecurityException e) {
                // try the next key
            }
        }
        return false;
    }
}
