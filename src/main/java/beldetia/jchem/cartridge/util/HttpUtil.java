/*
 * Sends an HTTP request to a URL, optionally with Basic authentication and a PUT body, and returns
 * the whole response body as bytes.
 */
package beldetia.jchem.cartridge.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {

	public static byte[] callUrl(String urlString, String username, String password) throws Exception {
		return callUrl(urlString, username, password, null);
	}

	public static byte[] callUrl(String urlString, String username, String password, byte[] contentToPut) throws Exception {
		System.err.println("url: " + urlString);
    	URL url = new URL(urlString);
     
    	HttpURLConnection con = (HttpURLConnection)url.openConnection();
    	con.setDoInput(true);
    	con.setDoOutput(true);
    	con.setAllowUserInteraction(false);
    	// Without content the connection keeps its default request method; only a non-null body
    	// turns it into PUT.
    	if (contentToPut != null) {
        	con.setRequestMethod("PUT");
    	}
    	// The Authorization header is added only when both username and password are non-null.
    	if (username != null && password != null) {
    		con.setRequestProperty("Authorization", "Basic " + BasicAuth.encode(username, password));
    	}
    	
    	con.connect();
    	if (contentToPut != null) {
    		OutputStream out = con.getOutputStream();
    		out.write(contentToPut);
    		out.flush();
    		out.close();
    	}
    	
    	// The response is read fully into memory in 4096-byte chunks, and the stream is closed
    	// even if reading fails.
    	InputStream in = con.getInputStream();
    	try {
    		ByteArrayOutputStream bout = new ByteArrayOutputStream();
    		byte[] buffer = new byte[4096];
    		int readCount = in.read(buffer);
    		while (readCount != -1) {
    			bout.write(buffer, 0, readCount);
    			readCount = in.read(buffer);
    		}
    		return bout.toByteArray();
    	} finally {
    		in.close();
    	}
	}

}
