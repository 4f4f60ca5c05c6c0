/*
 * Posts image bytes through HTTPClient under the name "image", with the file name and MIME type,
 * to a configured service URL, and returns the response text as bytes. The tool counts as
 * available once a service URL is set. Errors are stored rather than thrown and read back through
 * getException after each call.
 */
package beldetia.marvin.io.image.importer.osrtool;

import beldetia.marvin.io.util.HTTPClient;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

class HTTPServiceWrapper implements OSRTool {

    private String serviceURL = null;
    private String fileName = null;
    private String mimeType = null; 
    private IOException exception = null;

    @Override
    public boolean isAvailable() {
        return serviceURL != null;
    }

    @Override
    public byte[] getStructureRepresentation(byte[] data) {
        // Clearing first makes getException report only this call.
        exception = null;
        if (!isAvailable())
            return null;
        StringBuilder result = new StringBuilder();
        try {
            URLConnection conn = new URL(serviceURL).openConnection();
            BufferedReader reader = new BufferedReader(new InputStreamReader(HTTPClient.post(conn, "image", new ByteArrayInputStream(data), fileName, mimeType)));
            String line = null;
            while ((line = reader.readLine()) != null) {
                // Each line gets a "\n", so the response's original line endings are normalised.
                result.append(line).append("\n");
            }
            
        } catch (IOException e) {
            exception = e;
        }
        // On an IOException, whatever text was read so far is returned, possibly empty.
        return result.toString().getBytes();
    }

    @Override
    public IOException getException() {
        return exception;
    }

    void setServiceURL(String serviceURL) {
        this.serviceURL = serviceURL;
    }
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }
}
