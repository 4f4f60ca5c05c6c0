/*
 * Exchanges Molfile text with the clipboard in the MDLCT layout, where each line is a length byte
 * followed by that many characters. getDataToClipboard encodes the molecule string for every
 * flavor except the plain string flavor. getInputStreamFromClipboard decodes incoming data back
 * into newline-separated text. registerNativeNames maps extraFlavor to a platform-dependent native
 * name in both directions.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import beldetia.common.util.BasicEnvironment;
import beldetia.marvin.logger.MarvinLogger;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MDLTransferable extends StructureTransferable {
    /**
     * Converts the Molfile text to MDLCT format (<counts><line><line>...)
     */
    private byte[] convertMolfileToMDLCT(String text) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        int prev = 0;
        for (int i = 0; i < text.length(); i++) {
            // CR, LF, CRLF and LFCR each end one line, so "ab\r\ncd" becomes the bytes
            // 2,a,b,2,c,d; os.write stores only the low 8 bits of each count and character.
            int c = text.charAt(i);
            if (c == '\n' || c == '\r') {
                os.write(i - prev);
                for (int j = prev; j < i; j++) {
                    os.write(text.charAt(j));
                }
                if (i < text.length() - 1) {
                    int cc = text.charAt(i + 1);
                    // Two equal breaks such as "\n\n" are not merged and produce an empty line
                    // with count 0.
                    if (cc == '\n' || cc == '\r') {
                        if (cc != c) {
                            i++; // Discard second char in newline sequence
                        }
                    }
                }
                prev = i + 1;
            }
        }
        // A last line without a trailing break is still emitted.
        if (prev < text.length()) {
            os.write(text.length() - prev);
            for (int j = prev; j < text.length(); j++) {
                os.write(text.charAt(j));
            }
        }
        return os.toByteArray();
    }
    
    /**
     * Converts the MDLCT InputStream text to Molfile text.
     * @param is
     * @return
     * @throws IOException
     */
    private static byte[] convertMDLCTtoMolfile(InputStream is) throws IOException {
        byte[] buf = new byte[256];
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        int len;
        // Each record is one count byte followed by that many bytes, and the line gets a newline
        // appended, so 2,a,b yields "ab\n"; the 256-byte buffer covers the largest one-byte count.
        while((len = is.read()) != -1) {
            is.read(buf, 0,len);
            os.write(buf, 0, len);
            os.write('\n');
        }
        return os.toByteArray();
    }
    
    /**
     * Registers MDL Reaction/MOL native names.
     */
    public void registerNativeNames(String defaultnative) {
        String mdlnativename = defaultnative;
        if (BasicEnvironment.isWindows()) mdlnativename = "MDLCT";
        if (BasicEnvironment.isMacOs()) mdlnativename = "swsC";
        SystemFlavorMap map = (SystemFlavorMap)SystemFlavorMap.getDefaultFlavorMap();

        // Mapping both directions lets the flavor be offered and recognised under the same native
        // name.
        map.addUnencodedNativeForFlavor(extraFlavor, mdlnativename);
        map.addFlavorForUnencodedNative(mdlnativename, extraFlavor);
    }
    
    /**
     * Returns the Molfile in MDLCT format (<counts><line><line>...) format.
     */
    @Override
    protected Object getDataToClipboard(DataFlavor dataFlavor) {
        // Only the plain string flavor is left to the superclass; any other flavor receives the
        // encoded bytes.
        if (dataFlavor.equals(DataFlavor.stringFlavor)) {
            return super.getDataToClipboard(dataFlavor);
        } else {
            return new ByteArrayInputStream(convertMolfileToMDLCT(getMoleculeString()));
        }
    }
    
    @Override
    protected InputStream getInputStreamFromClipboard() {
        InputStream is = super.getInputStreamFromClipboard();
        try {
            byte[] b = convertMDLCTtoMolfile(is);
            if (b == null) {
                return null;
            }
            return new ByteArrayInputStream(b);
        } catch(IOException e) {
            // Decoding errors are logged and reported as a null stream.
            MarvinLogger.getMarvinLogger().throwing(getClass().getName(), "getInputStreamFromClipboard()", e);
            return null;
        } 
    }
}
