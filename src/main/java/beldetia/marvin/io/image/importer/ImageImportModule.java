package beldetia.marvin.io.image.importer;

import beldetia.common.util.ByteVector;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.image.importer.osrtool.OSRTool;
import beldetia.marvin.io.image.importer.osrtool.OSRTools;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Wraps the real import module chosen from the structure source that is recovered from an image,
 * either embedded in it or produced by an optical recognition tool. Until initMolImport succeeds,
 * importer is null and the delegating methods return empty defaults.
 */
public class ImageImportModule extends MolImportModule{
    private MolImportModule importer = null; 
    private String serviceURL = null;
    private boolean initialized = false;

    private static final String SERVICE_URL_PARAM_NAME = "imageImportServiceURL";
    
    @Override
    public boolean readMol(Molecule m) throws MolFormatException, IOException {
        return importer == null ? false : importer.readMol(m);
    }

    @Override
    public Molecule createMol() {
        return importer == null ? new Molecule() : importer.createMol();
    }
    
    @Override
    public void setOptions(String optionsString) throws IllegalArgumentException {
        String options = optionsString;
        if (options != null && options.contains(SERVICE_URL_PARAM_NAME)) {
            int idx = options.indexOf(SERVICE_URL_PARAM_NAME);
            int endIdx = options.indexOf(",", idx);
            StringBuilder builder = new StringBuilder();
            builder.append(options.substring(0, idx));
            if (endIdx != -1 && endIdx < options.length() - 1) {
                // keep the import module options that follow the service url
                builder.append(options.substring(endIdx+1));
            }
            serviceURL = options.substring(idx + SERVICE_URL_PARAM_NAME.length() + 1, endIdx == -1 ? options.length() : endIdx);
            options = builder.toString();
        }
        // Options are forwarded only once an importer exists, so options set before initMolImport
        // are not passed to the inner module.
        if (importer != null && options != null && !options.isEmpty()) {
            importer.setOptions(options); 
        }
    }

    @Override
    public void initMolImport(MRecord record, String fname)
            throws IOException, MolFormatException {
        String dataStr = record.getString();
        String enc = record.getEncoding();
        byte[] moldata = enc != null ? dataStr
                .getBytes(record.getEncoding()) : dataStr.getBytes();
        // Create an ByteArrayInputStream using the raw data
        InputStream bais = new ByteArrayInputStream(moldata);

        // Let the import module initialise its internal MolInputStream
        initMolImport(new MolInputStream(bais, record.getFormat(), enc, fname));
    }

    @Override
    public synchronized void initMolImport(MolInputStream is) throws IOException, MolFormatException {
        // Initialization runs only once per instance, and later streams are ignored.
        if(initialized)
            return;
        
        MolInputStream molSourceStream = null;
        List<String> availableFormats = Arrays.asList("osraimage", "jpeg", "png", "svg");
        // For formats outside this list, importer stays null, so the inner initMolImport is
        // skipped and reads return false.
        if (availableFormats.contains(is.getFormat())) {
            byte[] molSource = null;
            IOException ex = null;
            // An osraimage has no embedded source, so it goes straight to recognition.
            if (!is.getFormat().equals("osraimage")) {
                try {
                    // first try to search for embedded source in the file
                    // this may be supported for custom formats, e.g.: SVG image files may contain embedded structure source (MolSource)
                    molSource = readSourceFromImage(is);
                } catch (IOException e) {
                    // in case of not found embedded source or errors, fallback to the image recognition tools:
                    ex = e;
                }
            }
            
            if (molSource == null || molSource.length == 0) {
                // if no embedded source was found, then try to convert the image to a structure source using the optical recognition tool
                List<OSRTool> tools = new ArrayList<OSRTool>(2);
                setupAvailableTools(is, tools);
                if (tools.isEmpty()) {
                    // The earlier embedded-source exception is kept as the cause.
                    ex = new IOException("There are not any Optical Structure Recognizer tool (e.g.: OSRA) available in your envrionment.", ex); 
                } else {
                    for (OSRTool tool : tools) {
                        // Tools are tried in the order they were added, and the first one that
                        // returns non-empty data wins. ex is overwritten by each tool that runs,
                        // so it reflects the last attempt.
                        if (tool.isAvailable() && (molSource == null || molSource.length == 0)) { 
                            // getStreamData resets the stream after reading, so each tool receives
                            // the full image.
                            byte[] streamData = getStreamData(is);
                            molSource = tool.getStructureRepresentation(streamData);
                            ex = tool.getException();
                        }
                    }
                }
            }
            
            // A tool exception counts as failure even if some data was returned.
            if (molSource == null || ex != null || molSource.length == 0) {
                if (ex != null)
                    throw ex;
                else
                    throw new MolFormatException("Molecule could not be imported from this image:"+is.getPath()+" the image recognition returned empty structure.");
            }

            molSourceStream = new MolInputStream(new ByteArrayInputStream(molSource));
            importer = MFileFormatUtil.getFormat(molSourceStream.getFormat()).createImportModule();
        }
        
        if (importer != null) {
            importer.initMolImport(molSourceStream);
        }
        initialized = true;
    }

    /**
     * Collects usable tools in priority order: the HTTP service first, then local OSRA.
     */
    private void setupAvailableTools(MolInputStream is, List<OSRTool> tools) throws IOException {
        // first search if an URL is set if so we will use the HTTPServiceWrapper tool to convert image to a structure source
        String fileName = "";
        if (is.getPath() != null) {
            String path = is.getPath().replace("\\", "/");
            if (path.lastIndexOf("/") != -1)
                fileName = path.substring(path.lastIndexOf("/")+1);
            else
                fileName = path;
        }
        // The content type is guessed from the file extension, falling back to the stream's
        // leading bytes. The stream-based guess requires mark support.
        String mimeType = URLConnection.guessContentTypeFromName(fileName);
        if (mimeType == null || mimeType.isEmpty())
            mimeType = URLConnection.guessContentTypeFromStream(is);
        // Only the service tool receives the file name and mime type, which it sends with the
        // upload.
        OSRTool tool = OSRTools.getOSRTool(serviceURL, fileName, mimeType);
        if (tool.isAvailable()) {
            tools.add(tool);
        }
        // then check the OSRA availability
        tool = OSRTools.getOSRTool(); 
        if (tool.isAvailable()) {
            tools.add(tool);
        }
    }

    /**
     * Returns the image source data as a byte array from the {@code input stream}.
     * Subclasses can process custom image sources if they have embedded source.
     * Default implementation returns {@code null} to divert the process to the OSRA or other optical structure recognition tool.
     * 
     * @param stream the stream containing the image
     * @return the source in some byte[], or {@code null} if cannot find embedded source.
     * @throws IOException
     */
    protected byte[] readSourceFromImage(InputStream stream) throws IOException {
        return null;
    }
    
    @Override
    public boolean isDocumentImporter() {
        return importer == null ? false : importer.isDocumentImporter();
    }
    
    @Override
    public MDocument readDocument(MDocument doc) throws IOException {
        return importer == null ? null : importer.readDocument(doc);
    }
    
    @Override
    public int getLineCount() {
        return importer == null ? 0 : importer.getLineCount();
    }
    
    /**
     * Returns the stream data as a byte array
     * 
     * @param inputStream the stream containing data
     * @return the stream data in some byte[]
     * @throws IOException
     */

    protected byte[] getStreamData(InputStream inputStream) throws IOException {
        InputStream stream = inputStream;
        ByteVector v = new ByteVector();

        if (!stream.markSupported()) {
            stream = new BufferedInputStream(stream);
        }
        stream.mark(Integer.MAX_VALUE);

        byte[] buf = new byte[100];

        int bytesRead;
        while ((bytesRead = stream.read(buf)) != -1) {
            // Only the filled part of a partial read is copied, so stale bytes from an earlier
            // read are not added.
            v.addAll(bytesRead == buf.length ? buf : Arrays.copyOf(buf, bytesRead));
        }
        stream.reset();
        return v.toArray();
    }

}
