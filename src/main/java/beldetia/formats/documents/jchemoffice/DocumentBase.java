package beldetia.formats.documents.jchemoffice;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

abstract class DocumentBase {

    private InputStream _inputStream;
    
    protected DocumentBase(String filePath) throws IOException{
        // Rejects null and empty paths before any file access.
        if (StringUtil.IsNullOrEmpty(filePath)){
            throw new IOException("File name is empty!");
        }
        _filePath = filePath;
        File file = new File(filePath);
        // An existing file is opened for reading and treated as a document to extend; a missing
        // path marks the document as new with no input stream.
        if (file.exists()){ 
            _inputStream = new FileInputStream(filePath);
            _isDocumentNew = false;
        }
        else{
            _isDocumentNew = true;
        }
        
    }

    protected DocumentBase(InputStream inputStream) throws IOException{
        if (inputStream == null){
            throw new IOException("The input stream is null!");
        }
        // available() of 0 counts as a new document, and the stream is then not kept, so close()
        // will not close it.
        if (inputStream.available() == 0){
            _isDocumentNew = true;
        }
        else{
            _inputStream = inputStream;
            _isDocumentNew = false;
        }
    }
    
    /**
     * Field initializers run before the constructor body, so this default is overwritten by the
     * path constructor.
     */
    private String _filePath = StringUtil.Empty;

    /**
     * File path of the opened or created document
     * @return Returns with the file path string
     */
    protected String getFilePath(){
        return _filePath;
    }
    
    private boolean _isDocumentNew;
    
    /**
     * Is true if the document is new otherwise it was alredy existed and just preloaded
     * <returns>Returns with true of new document otherwise false</returns>
     */
    protected boolean IsDocumentNew(){
        return _isDocumentNew;
    }
    
    /**
     * It identifies the input stream
     * @return Input stream of the file
     */
    protected InputStream getInputStream(){
        return _inputStream;
    }
    
    /**
     * Closes the input stream of the writer
     */
    public void close() throws IOException {
        if (_inputStream != null){
            try{
                _inputStream.close();
            }
            catch(IOException exception){
                throw new IOException("Could not close the input stream!", exception);
            }
        }
    }
    
    /**
     * Closes streams at garbage collection as a last resort; callers should still call close().
     */
    public void finalize() throws Throwable {
        close();
        super.finalize();
    }
}
