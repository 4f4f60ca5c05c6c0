package beldetia.formats.documents.jchemoffice;

import java.io.InputStream;
import java.util.ArrayList;

import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFGroupShape;
import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.openxmlformats.schemas.presentationml.x2006.main.CTPicture;

/**
 * Defines Microsoft PowerPoint 2007 presentation.
 * This represents the opened presentation file.
 */
class PowerPointDocumentReader extends DocumentBase implements IDocumentReader {

    /** 
     * Handles PPT slides. 
     * */
    private XMLSlideShow _pptx;
    
    /**
     * Constructs PPTX document with a given full path name.
     * @param filePath full path name
     * */
    public PowerPointDocumentReader(String filePath) throws Exception {
      super(filePath);
      LoadSlideShow();
    }

    /**
     * Constructs PPTX document based on a stream.
     * @param inputStream stream object
     * */
    public PowerPointDocumentReader(InputStream inputStream) throws Exception {
        super(inputStream);
        LoadSlideShow();
    }
    
    /**
     * Opens the PowerPoint document from the input stream.
     * */
    private void LoadSlideShow() throws Exception {
        try {
            _pptx = new XMLSlideShow(getInputStream());
        }
        catch(Exception ex) {
            throw new Exception("Could not open the document!", ex);
        }
    }
	
    @Override
    public ArrayList<MoleculeMap> getAllStructures() throws Throwable {        
        // Shapes are matched by exact class name, so subclasses of these shape types are skipped.
        final String GROUP   = "org.apache.poi.xslf.usermodel.XSLFGroupShape";
        final String PICTURE = "org.apache.poi.xslf.usermodel.XSLFPictureShape";

        //List of structures in PPT documents to be returned
        ArrayList<MoleculeMap> moleculeInfos = new ArrayList<MoleculeMap>();
        
        int slideNumber = 0;
        for(XSLFSlide slide : _pptx.getSlides()) {
            for (XSLFShape shape : slide.getShapes()) {
                if(!shape.getClass().getName().equals(GROUP)) {
                    continue;
                }
                
                //Collection of shapes stored in the group
                XSLFShape[] innerShapes = null;
                try {
                    innerShapes = ((XSLFGroupShape) shape).getShapes();
                } catch (Exception e) {
                    // Any failure reading the group is reported as ClassCastException, and the
                    // original cause is dropped.
                    throw new ClassCastException("Error during group shape reading!");
                }

                for (XSLFShape innerShape : innerShapes) {
                    if (!innerShape.getClass().getName().equals(PICTURE)) {
                        continue;
                    }
                    
                    try {                      
                        //Reading the molecule code from the picture description
                        CTPicture ctPic = (CTPicture) innerShape.getXmlObject();                        
                        // The picture's description text carries the encoded molecule and format
                        // that CodeGenerator decodes.
                        String code = ctPic.getNvPicPr().getCNvPr().getDescr();                      
                        
                        //The location here is the location of the group (Where to put the molecule)
                        Location location = new Location((int) shape.getAnchor().getMinX(), 
                                                         (int) shape.getAnchor().getMinY(), 
                                                         slideNumber);
                        
                        IMoleculeData moleculeData = new MoleculeData(
                                      CodeGenerator.getMolStringFromCode(code),
                                      CodeGenerator.getMolFormatFromCode(code));
                        
                        moleculeInfos.add(new MoleculeMap(moleculeData, location));                          
                    } catch (Exception e) {
                        throw new ClassCastException("Error during image reading!");
                    }
                }            
            }
            // Slides are counted from zero, including those with no structures.
            ++slideNumber;
        }
        
        return moleculeInfos;
    }
}
