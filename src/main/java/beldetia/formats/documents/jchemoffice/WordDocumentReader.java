/*
 * Opens a Word document and lists the molecules encoded in picture descriptions inside its tables.
 * getAllStructures visits every run of every paragraph in every table cell. It takes the
 * description from the run's embedded pictures or, failing that, from the docPr element of the
 * run's raw drawing XML. It keeps only descriptions that CodeGenerator recognizes as a molecule
 * format, and turns each into a MoleculeMap with a location.
 */
package beldetia.formats.documents.jchemoffice;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFPicture;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.drawingml.x2006.picture.CTPicture;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class WordDocumentReader extends DocumentBase implements IDocumentReader {
    
    XWPFDocument _wordDoc = null;
    
    private final String DRAWING_NODE = "drawing";
    private final String INLINE_NODE = "inline";
    private final String DOCPR_NODE = "docPr";
    private final String DESCR_ATTRIBUTE = "descr";
    
    public WordDocumentReader(String filePath) throws Exception{
        super(filePath);
        LoadWordDocument();
    }
    
    public WordDocumentReader(InputStream inputStream) throws Exception{
        super(inputStream);
        LoadWordDocument();
    }
    
    /**
     * Any failure while opening the stream is rethrown as one Exception with the original as its
     * cause; this method reads getInputStream, so both constructors call it only after super.
     */
    private void LoadWordDocument() throws Exception {
        try {
            _wordDoc = new XWPFDocument(this.getInputStream());

        } catch (Exception exception) {
            throw new java.lang.Exception("Could not open the document!", exception); //NOI18N
        }
    }
    
    @Override
    public ArrayList<MoleculeMap> getAllStructures() throws Throwable {
        ArrayList<MoleculeMap> moleculeInfos = new ArrayList<>();
        int tableSize = _wordDoc.getTables().size();
        for (XWPFTable table : _wordDoc.getTables()) {
            List<XWPFTableRow> tableRow = table.getRows();
            for (XWPFTableRow row : tableRow) {
                List<XWPFTableCell> cells = row.getTableCells();
                for (XWPFTableCell cell : cells) {
                    for (XWPFParagraph paragraph : cell.getParagraphs()) {
                        for (XWPFRun run : paragraph.getRuns()) {
                            // code is reset for each run; when a run holds several embedded
                            // pictures, the last picture's description wins.
                            String code = null;
                            for (XWPFPicture pic : run.getEmbeddedPictures()) {
                                CTPicture ctPicture = pic.getCTPicture();
                                code = ctPicture.getNvPicPr().getCNvPr().getDescr();
                            }
                            // Fallback for runs whose description wasn't found through the
                            // embedded-picture API: walk the run's own DOM children, from drawing
                            // to inline to docPr, and read the descr attribute.
                            if(StringUtil.IsNullOrEmpty(code)){
                                NodeList childNodes = run.getCTR().getDomNode().getChildNodes();
                                
                                for (int i = 0; i < childNodes.getLength(); i++) {
                                    Node drawingNode = childNodes.item(i);
                                    // getLocalName can be null for text nodes; such nodes are
                                    // skipped.
                                    if(DRAWING_NODE.equals(drawingNode.getLocalName())){
                                        for (int j = 0; j < drawingNode.getChildNodes().getLength(); j++) {
                                           Node inlineNode = drawingNode.getChildNodes().item(j);
                                           // Only the inline name is compared ignoring case; a
                                           // drawing whose child has another name, such as an
                                           // anchor, yields no code here.
                                           if(INLINE_NODE.equalsIgnoreCase(inlineNode.getLocalName())){
                                               for (int k = 0; k < inlineNode.getChildNodes().getLength(); k++) {
                                                  Node docPrNode = inlineNode.getChildNodes().item(k);
                                                  if(DOCPR_NODE.equals(docPrNode.getLocalName())){
                                                      NamedNodeMap attributes = docPrNode.getAttributes();
                                                      for (int l = 0; l < attributes.getLength(); l++) {
                                                          Node descrAttribute = attributes.item(l);
                                                          // Only the attribute whose local name is descr is
                                                          // taken, and the loop stops at the first match.
                                                          if(descrAttribute.getLocalName().equals(DESCR_ATTRIBUTE)){
                                                              code = descrAttribute.getNodeValue();
                                                              break;
                                                          }
                                                      }
                                                      break;
                                                  }
                                               }
                                               break;
                                           }
                                        }
                                        break;
                                    }
                                }
                            }
                            if (!StringUtil.IsNullOrEmpty(code)) {
                                // A null format means the description is not a recognized molecule
                                // code, so the run is skipped.
                                String moleculeFormat = CodeGenerator.getMolFormatFromCode(code);
                                if (moleculeFormat != null) {
                                    String moleculeString = CodeGenerator.getMolStringFromCode(code);
                                    IMoleculeData moleculeData = new MoleculeData(moleculeString, moleculeFormat);
                                    // The page number recorded is the table's position from
                                    // getPosOfTable, so every structure found in the same table
                                    // gets the same value.
                                    int tablePosition = _wordDoc.getPosOfTable(table);
                                    Location location = new Location();
                                    location.setPageNumber(tablePosition);

                                    MoleculeMap molInfo = new MoleculeMap(moleculeData, location);
                                    moleculeInfos.add(molInfo);
                                }
                            }
                        }
                    }
                }
            }
        }
        return moleculeInfos;
    }
}
