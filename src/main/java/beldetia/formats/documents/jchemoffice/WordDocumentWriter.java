/*
 * Writes molecule structures into a Word document through the MoleculeWriterBase hooks. A blank
 * document is created when the base reports the document as new; otherwise the existing one is
 * read from the input stream. AddNewSection supplies page breaks, and CreateTableAdapter supplies
 * WordTable adapters over the same document. Every entry point that may place several structures
 * per page switches the page to landscape first, and the document is written to the output stream
 * only in close.
 */
package beldetia.formats.documents.jchemoffice;

import beldetia.formats.MolFormatException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

import org.apache.poi.xwpf.usermodel.BreakType;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBody;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageSz;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STPageOrientation;

class WordDocumentWriter extends MoleculeWriterBase {

    /**
     * The width is the larger value, so the page comes out wider than tall, matching the landscape
     * orientation that setOrientation applies with these values.
     */
    final BigInteger _width = new BigInteger("15840");
    final BigInteger _height = new BigInteger("12240");
    XWPFDocument _wordDoc = null;

    public WordDocumentWriter(String filePath) throws IOException {
        super(filePath);
        loadWordDocument();
    }

    protected WordDocumentWriter(InputStream inputStream, OutputStream outputStream) throws IOException {
        super(inputStream, outputStream);
        loadWordDocument();
    }

    protected WordDocumentWriter(OutputStream outputStream) throws IOException {
        super(outputStream);
        loadWordDocument();
    }

    private void loadWordDocument() throws IOException {
        if (IsDocumentNew()) {
            _wordDoc = new XWPFDocument();
        } else {
            _wordDoc = new XWPFDocument(this.getInputStream());
        }
    }
    
    @Override
    public void close() throws IOException {
        // The document is serialized here and nowhere else, so nothing reaches the output stream
        // until close runs.
        if(_wordDoc != null){ 
            _wordDoc.write(super.getOutputStream());
        }
        super.close();        
    }
    
    @Override
    protected void AddNewSection() throws IOException{
        if (_wordDoc != null) {
            // An empty paragraph holding a page break makes the content added next start on a new
            // page.
            XWPFParagraph p = _wordDoc.createParagraph();
            XWPFRun r = p.createRun();
            r.addBreak(BreakType.PAGE);
        } else {
            throw new IOException("Can not write the Word document!");
        }
    }

    @Override
    protected ITableAdapter CreateTableAdapter(ITableModel tableModel) throws IOException {
        if (_wordDoc != null) {
            return new WordTable(_wordDoc, tableModel);
        } else {
            throw new IOException("Can not write the Word document!");
        }
    }

    @Override
    public void addStructure(IMoleculeData molecule, Location location) throws MolFormatException, IOException{
        // A single structure passes 1, which leaves the page orientation unchanged.
        setOrientation(1);
        super.addStructure(molecule, location);       
    }

    @Override
    public void addStructures(IMoleculeData[] molecules, Location location, int structurePerPage) throws MolFormatException, IOException{
        setOrientation(structurePerPage);
        super.addStructures(molecules, location, structurePerPage);       
   }

    @Override
    public void load(String filePath, int structurePerPage) throws MolFormatException, IOException {
        setOrientation(structurePerPage);
        super.load(filePath, structurePerPage);        
    }

    @Override
    public void load(InputStream stream, int structurePerPage) throws MolFormatException, IOException {
        setOrientation(structurePerPage);
        super.load(stream, structurePerPage);        
    }

    private void setOrientation(int structurePerPage){
        // Only more than one structure per page changes the layout; for 1 or less, the section is
        // left as it is.
        if(structurePerPage > 1){
            CTBody body = _wordDoc.getDocument().getBody();          
            CTSectPr section = body.getSectPr();
            // The body's section properties and page size are created when missing, so a blank
            // document can be switched to landscape too.
            if(section == null){
                section = body.addNewSectPr();
            }
            CTPageSz pageSize = section.getPgSz();
            if(pageSize == null){
                pageSize = section.addNewPgSz();
            }
            pageSize.setOrient(STPageOrientation.LANDSCAPE);
            
            pageSize.setH(_height);
            
            pageSize.setW(_width);
        }        
    }
}
