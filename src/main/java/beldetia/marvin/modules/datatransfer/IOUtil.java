package beldetia.marvin.modules.datatransfer;

import beldetia.marvin.logger.MarvinLogger;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;

import javax.imageio.ImageIO;

/**
 * An Utility class to handle various types of Objects that are pasted to Marvin
 * from the clipboard.
 * 
 */
public class IOUtil {
    /**
     * Method that handles the different types of objects caught from the
     * clipboard using various methods.
     * 
     * @param data
     *            the Object caught from the clipboard
     * @return an InputStream to read the objects structure from
     */
    public static InputStream getInputStreamFromClipboardObject(Object data) {
        InputStream is = null;
        if (data instanceof InputStream) {
            is = handleInputStreamTypeData(data);
        }
        if (data instanceof String) {
            is = handleStringTypeData(data);
        }
        if (data instanceof byte[]) {
            is = handleByteArrayTypeData(data);
        }
        if (data instanceof StringReader) {
            is = handleStringReaderTypeData(data);
        }
        if (data instanceof BufferedImage) {
            is = handlerImageTypeData(data);
        }
        return is;
    }

    private static InputStream handlerImageTypeData(Object data) {
        BufferedImage img = (BufferedImage) data;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            // The image is re-encoded as BMP in memory, so the reader receives image bytes rather
            // than a raw pixel buffer.
            ImageIO.write(img, "bmp", os);
            return new ByteArrayInputStream(os.toByteArray());
        } catch (IOException e) {
            MarvinLogger.getMarvinLogger().throwing(IOUtil.class.getName(),
                    "handlerImageTypeData(Object)", e);
            return null;
        }
    }

    /** Reads the content of the reader as a URL and opens a stream on it. */
    private static InputStream handleStringReaderTypeData(Object data) {
        // The whole reader content is taken as one URL string, and the stream of that connection
        // is returned. A malformed URL, being an IOException, also results in null.
        Reader r = (StringReader) data;
        StringBuilder sb;
        try {
            sb = new StringBuilder();
            int c = 0;
            while ((c = r.read()) != -1) {
                sb.append((char) c);
            }
            URL url = new URL(sb.toString());
            URLConnection conn = url.openConnection();
            return conn.getInputStream();
        } catch (IOException ex) {
            MarvinLogger.getMarvinLogger().throwing(IOUtil.class.getName(),
                    "handleStringReaderTypeData(Object)", ex);
            return null;
        }
    }

    private static InputStream handleByteArrayTypeData(Object data) {
        return new ByteArrayInputStream((byte[]) data);
    }

    private static InputStream handleStringTypeData(Object data) {
        InputStream is;
        try {
            is = new ByteArrayInputStream(((String) data).getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            is = new ByteArrayInputStream(((String) data).getBytes());
        }
        return is;
    }

    private static InputStream handleInputStreamTypeData(Object data) {
        return (InputStream) data;
    }

}
