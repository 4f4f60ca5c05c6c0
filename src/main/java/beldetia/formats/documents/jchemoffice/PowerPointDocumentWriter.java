package beldetia.formats.documents.jchemoffice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.poi.xslf.usermodel.XMLSlideShow;

/**
 * Microsoft PowerPoint 2007 implementation.
 *
 */
class PowerPointDocumentWriter extends MoleculeWriterBase {

    private XMLSlideShow _pptx;
    
    public PowerPointDocumentWriter(String filePath) throws Exception {
        super(filePath);
        loadPPTXDocument();
    }    

    protected PowerPointDocumentWriter(InputStream inputStream, OutputStream outputStream) throws IOException {
        super(inputStream, outputStream);
        loadPPTXDocument();
    }

    protected PowerPointDocumentWriter(OutputStream outputStream) throws IOException {
        super(outputStream);
        loadPPTXDocument();
    }

    /**
     * Creates an empty slide show for a new document, otherwise loads it from the input stream.
     * @throws IOException 
     */
    private void loadPPTXDocument() throws IOException {        
        // A new document starts from an empty slide show, otherwise the existing one is parsed
        // from the input stream.
        if (IsDocumentNew()) {
            _pptx = new XMLSlideShow();
        } else {
            _pptx = new XMLSlideShow(getInputStream());
        }
    }

    /**
     * Writes the slide show to the output stream and closes the streams.
     * @throws IOException Stream error
     */
    @Override
	public void close() throws IOException {
        if (_pptx != null) {
        	// The slide show is written once and then nulled, so a second close does not write
        	// again and later writes throw IOException.
        	_pptx.write(super.getOutputStream());
			_pptx = null;
    	}
    	
		//This will close Streams
        super.close();        
	}

    /**
	 * Create a new slide.
	 * */
    @Override
    protected void AddNewSection() throws IOException{
        // Fails after close, because _pptx is cleared when the document is written.
        if (_pptx == null) throw new IOException("Can not write the PPTX document!");
        _pptx.createSlide();
    }

    /**
     * Creates a PowerPoint table adapter for the given table model.
     * */
    @Override
    protected ITableAdapter CreateTableAdapter(ITableModel tableModel) throws IOException{        
        if (_pptx == null) throw new IOException("Can not write the PPTX document!");
        return new PowerPointTable(_pptx, tableModel);
    }
}
