/*
 * Scans SVG text for a structure source embedded after a line starting with "MolSource:",
 * collecting the following lines up to the one holding the closing cml tag, then rewinds the
 * stream so the inherited recognition path can still read it.
 */
package beldetia.marvin.io.image.importer;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class SvgImport extends ImageImportModule {
    
    @Override
    protected byte[] readSourceFromImage(InputStream input) throws IOException {
        InputStream stream = input;
        
        if(!stream.markSupported())
            stream = new BufferedInputStream(stream);
        
        // The mark limit is the largest possible so that reset still works after the reader has
        // buffered ahead by any amount.
        stream.mark(Integer.MAX_VALUE);
        
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        
        String line = null;
        boolean readingmol = false;
        boolean molSourceRead = false;
        
        StringBuilder builder = new StringBuilder();
        
        // The marker line itself is never collected, because readingmol is only switched on after
        // the append check for that line; only the first embedded block is taken.
        while(!molSourceRead && (line = reader.readLine()) != null) {
            if(readingmol) {
                builder.append(line);
                builder.append("\n");
                if(line.contains("</cml>")) {
                    molSourceRead = true;
                    if(!line.endsWith("</cml>")) {
                        // cut the text after the closing tag together with the appended line break
                        int indexOfCMLEnd = line.indexOf("</cml>") + "</cml>".length() - 1; 
                        // Example: line "a</cml>xy" has length 9, so indexOfCMLEnd is 1+6-1=6 and
                        // the builder is cut by 3 characters, removing "xy" and the appended
                        // newline.
                        builder.setLength(builder.length() - (line.length() - indexOfCMLEnd));
                    }
                }
            }
            
            if(line.startsWith("MolSource:") ) {
                readingmol = true;
            }
        }
        
        stream.reset();
        // With no marker the result is an empty array, which the caller treats as no embedded
        // source.
        return builder.toString().getBytes();
    }

}
