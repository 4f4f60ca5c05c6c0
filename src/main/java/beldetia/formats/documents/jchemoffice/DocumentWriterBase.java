package beldetia.formats.documents.jchemoffice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

abstract class DocumentWriterBase extends DocumentBase implements IDocumentWriter  {


    private OutputStream _outputStream;

    protected DocumentWriterBase(String filePath) throws IOException {
        super(filePath);
        // An existing file is not opened for writing here, because it is still being read;
        // getOutputStream opens it later.
        if (IsDocumentNew()){
            _outputStream = new FileOutputStream(filePath);
        }
    }

    protected DocumentWriterBase(InputStream inputStream, OutputStream outputStream) throws IOException {
        super(inputStream);
        _outputStream = outputStream;
    }

    protected DocumentWriterBase(OutputStream outputStream) throws IOException{
        // An empty stream makes the base treat the document as new.
        super(new ByteArrayInputStream(new byte[0]));
        _outputStream = outputStream;
    }

    
    /**
     * It allows to create and customize a new table before adding ot the existing document
     * @param rowCount Initial row count of the model
     * @param columnCount Initial column count of the model
     * @return Returns with the created model associated with the current version of the data
     */
    public ITableModel createTableModel(int rowCount, int columnCount){
        return new TableModel(rowCount, columnCount);
    }

    
    /**
     * Identifies the output stream of the document
     * @return The actual output stream of the document
     */
    protected OutputStream getOutputStream() throws IOException{
        // The input is closed before the same path is reopened for writing, since FileOutputStream
        // truncates the file.
        if (_outputStream == null){
            if (getInputStream() != null){
                getInputStream().close();
            }
            if (StringUtil.IsNullOrEmpty(getFilePath())){
                // With no path this returns a new buffer on every call and does not keep it, so
                // output written to it is discarded.
                return new ByteArrayOutputStream();
            }
            _outputStream = new FileOutputStream(getFilePath());
        }
        return _outputStream;
    }
    
     /**
     * Closes the input stream, then flushes and closes the output stream
     * @Throws IOException
     */
    public void close() throws IOException{
        // Input is closed first; if that throws, the output stream is neither flushed nor closed.
        super.close();
        if (_outputStream != null){
            try{
                _outputStream.flush();
                _outputStream.close();
            }catch(IOException exception){
                throw new IOException("Can not close the output stream!", exception);
            }            
        }
    }
    

}
