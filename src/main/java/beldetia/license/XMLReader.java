package beldetia.license;

import java.io.InputStream;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Parses licence XML with a time limit, so that an unexpectedly large or endless input cannot
 * block the licence check. Document type declarations and external entities are refused.
 */
final class XMLReader {

    /** Longest time, in milliseconds, that parsing one licence file may take. */
    public static final int LICENSE_READ_TIME_LIMIT = 10000;

    private XMLReader() {
    }

    /**
     * Parses the stream.
     * @throws LicenseProcessingException if the content is not well-formed XML or parsing takes
     *         longer than {@link #LICENSE_READ_TIME_LIMIT}
     */
    static Document read(InputStream in) throws LicenseProcessingException {
        ExecutorService ex = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "license-xml-reader");
            t.setDaemon(true);
            return t;
        });
        try {
            Future<Document> f = ex.submit(() -> newBuilder().parse(in));
            return f.get(LICENSE_READ_TIME_LIMIT, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            LicenseExceptionHandler.getInstance().setLicenseVerificationHasTimeouted(true);
            throw new LicenseProcessingException(LicenseProcessingException.VERIFICATION_FAILED, e);
        } catch (ExecutionException e) {
            Throwable c = e.getCause();
            throw new LicenseProcessingException(LicenseProcessingException.VERIFICATION_FAILED,
                    c instanceof Exception ? (Exception) c : e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new LicenseProcessingException(LicenseProcessingException.VERIFICATION_FAILED, e);
        } finally {
            ex.shutdownNow();
        }
    }

    private static DocumentBuilder newBuilder() throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        dbf.setExpandEntityReferences(false);
        dbf.setNamespaceAware(false);
        return dbf.newDocumentBuilder();
    }
}
