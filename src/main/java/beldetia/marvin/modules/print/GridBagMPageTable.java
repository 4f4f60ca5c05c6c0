/*
 * Prints a molecule grid page by page; each page is a table of rowPerPage rows by the view's
 * visible column count, and each cell shows a structure drawing with an optional record-number
 * header and text lines for name, generated name, SMILES and selected fields. The document storage
 * holds a window of records starting at shift, the table model reads from that window, and the
 * renderer adds shift back to number each cell. At construction the texts of the first page's
 * records are cached so the renderer can size its text areas from the longest ones, and then the
 * window is reset to the first page. print builds the table panel on its first call, moves the
 * window forward once for each new page index, and paints the panel.
 */
package beldetia.marvin.modules.print;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolExporter;
import beldetia.license.LicenseHandler;
import beldetia.marvin.io.MPropHandlerUtil;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.swing.CellFiller;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.MProp;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * Relies on viewPanel, docStorage, rowPerPage, shift, maxrec and previousPage from the superclass;
 * shift is the index of the first record on the current page.
 */
class GridBagMPageTable extends MultiPageTable {

    private PageTableModel tableModel  = null;
    private JTable table;
    private JPanel tablePanel = null;

    private int cols;
    
    /**
     * Per-slot texts for the records of the first page, indexed like the page cells; a slot stays
     * null when its field is hidden or its record could not be read. The renderer only uses them
     * to find the longest string for layout sizing.
     */
    String[] cachedMolNames = null;
    String[] cachedGenNames = null;
    String[] cachedSMILES = null;
    String[] cachedSelectedFields = null;
    
    
    /**
     * Order matters: the column count and model must exist before initDocStorage, and initFields
     * reads from the storage that call prepares.
     */
    public GridBagMPageTable(ViewPanel viewPanel, File f, Integer molcount) {
        super(viewPanel, f, molcount);
        
        cols = viewPanel.getVisibleCols();
        
        tableModel = new PageTableModel();
        
        initDocStorage();
        
        initFields();
    }
    
    /**
     * Reads one page worth of records and fills the caches for each visible text kind; nothing is
     * read when no text kind is shown. A record that fails to load is reported and its slots stay
     * null, so layout sizing simply ignores it.
     */
    private void initFields() {
        
        CellFiller cf = viewPanel.getViewHandler().getCellFiller();
        boolean isMolNameShown = cf.isMolNameShown();
        boolean isGenNameShown = cf.isGenNameShown() && LicenseHandler.getInstance().isLicensed("Structure to Name Plugin");
        boolean isSMILESShown  = cf.isSMILESShown();
        boolean isSelectedFieldsShown = cf.getFieldsShown();
        boolean isAnyField = isMolNameShown || isGenNameShown || isSMILESShown || isSelectedFieldsShown;
        
        // This local count shadows the inherited maxrec limit; here it is the page capacity, for
        // example 4 rows times 3 columns gives 12.
        int maxrec = getMaxRecPerPage();
        
        cachedMolNames = new String [maxrec];
        cachedGenNames = new String [maxrec];
        cachedSMILES = new String [maxrec];
        cachedSelectedFields = new String [maxrec];
                
        if (isAnyField) {        
            //store field values
            for (int i=0; i<maxrec; ++i) {
                try {
                    MDocument doc = docStorage.getDoc(i, null, null);

                    if (isMolNameShown)
                        cachedMolNames[i] = getMolName(doc);
                    if (isGenNameShown)
                        cachedGenNames[i] = getGenName(doc);
                    if (isSMILESShown)
                        cachedSMILES[i] = getSMILES(doc);
                    if (isSelectedFieldsShown) {
                        cachedSelectedFields[i] = getSelectedFields(doc, viewPanel.getViewHandler().getCellFiller());
                    }
                } catch (MDocStorage.RecordUnavailableException e) {
                    e.printStackTrace();
                } catch (MDocStorage.CancellationException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // revert the first page
            docStorage.setDocSource(docStorage.getDocSource(), 0, getMaxRecPerPage());
        }
    }
    
    
    /**
     * Uses the name stored on the main molecule graph; may be null.
     */
    private  static String getMolName(MDocument doc) {
        return doc.getMainMoleculeGraph().getName();
    }
    
    /**
     * Returns null when the naming feature is not licensed. On an export failure the loop walks
     * the cause chain and keeps the message of the innermost cause, so the cell shows that text
     * instead of a name.
     */
    private static String getGenName(MDocument doc) {
        String s = null;
        if (LicenseHandler.getInstance().isLicensed("Structure to Name Plugin")) {
            Molecule mol = doc.getPrimaryMolecule();
            try {
                s = MolExporter.exportToFormat(mol.getDocument(), "name");
            } catch (IOException ex) {
                for(Throwable t = ex; t != null;
                                t = t.getCause())
                    s = t.getMessage();
            }
        }
        return s;
    }
    
    /**
     * Takes the first string of the conversion result. Any Throwable is caught and replaced by the
     * innermost cause's message, as in getGenName.
     */
    private static String getSMILES(MDocument doc) {
        String s = null;
        try {
            String [] res = MFileFormatUtil.convertToSmilingFormat(doc.getPrimaryMolecule());
            s = res[0];
        }
        catch(Throwable ex) {
            for(Throwable t = ex; t != null;
                                t = t.getCause())
                    s = t.getMessage();
        }
        return s;
    }
    
    /**
     * Returns null when the main molecule carries no properties at all, which leaves the text area
     * empty for that record.
     */
    private static String getSelectedFields(MDocument doc, CellFiller cf) {                
        String s = null;
        
        Molecule mainmol = (Molecule)doc.getMainMoleculeGraph() ;

        if (mainmol.getPropertyCount() > 0) {
            s = getFields(mainmol, cf.getSelectedFields());
        }
        
        return s;
    }
    
    
    //returns the max record number per page
    public int getMaxRecPerPage() {
        // Record capacity of one page, rows times columns; also the step by which shift moves
        // between pages.
        return rowPerPage * cols;
    }
    
    //returns true if the current page is the first page
    public boolean isFirstPage() {
        return shift == 0;
    }
    
    //displays the next page
    public void nextPage() {
        
        boolean visible = tablePanel.isVisible();
        if(visible) {
            tablePanel.setVisible(false);
        }
        else{
            tablePanel.invalidate();
        }
        
        hasMorePages();
        
        // Example: with 12 records per page, shift goes 0, 12, 24 for pages one to three.
        shift += getMaxRecPerPage();
        
        // The cache is set to two pages of records before the window is moved to the new offset.
        docStorage.setCacheCapacity(getMaxRecPerPage() * 2);
        docStorage.setDocSource(docStorage.getDocSource(), shift, getMaxRecPerPage());
        
        if ( maxrec != -1 && shift > maxrec ) {
            docStorage.setSize(shift - maxrec);
        }
        hasMorePages();
        
        if(visible) {
            tablePanel.setVisible(true);
        }
        else{
            tablePanel.validate();
        }
    }
    
    //displays the previous page
    public void previousPage() {
        // Moves the window back by one page; no bound is applied here, so isFirstPage can be
        // checked first.
        shift -= getMaxRecPerPage();

        docStorage.setCacheCapacity(getMaxRecPerPage() * 2);
        docStorage.setDocSource(docStorage.getDocSource(), shift, getMaxRecPerPage());
    }
    
    //returns true if there are more pages
    public boolean hasMorePages() {
        // Uses the last printed page index, not shift. Example: 12 per page and maxrec 30: after
        // page 0, 12 < 30 is true; after page 2, 36 < 30 is false.
        return (previousPage + 1) * getMaxRecPerPage() < maxrec;
    }

    //initializing tablePanel
    protected void initTablePanel(int paperWidth, int paperHeight) {

        tablePanel = new JPanel();
        table = new JTable(tableModel);
        tablePanel.setLayout(new BorderLayout());
        tablePanel.add(table, BorderLayout.CENTER);

        int defaultRowHeight = paperHeight / rowPerPage;

        tablePanel.setPreferredSize(new Dimension(paperWidth, paperHeight));

        //set table border
        table.setRowHeight(defaultRowHeight);
        table.setGridColor(Color.black);
        table.setBorder(BorderFactory.createLineBorder(Color.WHITE));

        //set CustomCellRenderer
        MViewCellRenderer cellRenderer = new MViewCellRenderer();
        // Registered for MDocument because the model reports that class for every column.
        table.setDefaultRenderer(MDocument.class, cellRenderer);

        tablePanel.validate();
    }

    /**
     * Packs a frame around the panel without showing it, so the panel is displayable and laid out
     * before it is painted in print.
     */
    private void displayTablePanel() {
        JFrame frame = new JFrame();
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.getContentPane().add(tablePanel);

        frame.pack();
    }

    //handles print action
    public int print(Graphics g, PageFormat pageFormat, int pageIndex) throws PrinterException {

        Graphics2D graphics = (Graphics2D) g;

        // A repeated call for the same page index renders the page again without moving the
        // window, so the shift is advanced only once per page.
        if(pageIndex == previousPage && tablePanel != null) {
            tablePanel.print(graphics);
            return Printable.PAGE_EXISTS;
        }
        // hasMorePages still sees the previous index here, so this asks whether records exist
        // beyond the last printed page.
        if (!hasMorePages()) {
            return Printable.NO_SUCH_PAGE;
        }
        previousPage = pageIndex;
        
        Dimension d = new Dimension();
        d.setSize(pageFormat.getImageableWidth(), pageFormat.getImageableHeight());

        // The first new page builds the panel at the imageable size; the first page's records are
        // already in the window, so only later pages call nextPage.
        if (tablePanel == null) {            
            initTablePanel(d.width, d.height);
            displayTablePanel();
        } else {
            nextPage();
        }
        tablePanel.print(graphics);
        return Printable.PAGE_EXISTS;
    }
    
    /**
     * Joins "key: value" lines for each requested key in order, for example "MW: 180.2\nLogP:
     * 1.2"; the last newline is cut, and the result is empty when no key has a value.
     */
    private static String getFields(Molecule mol, String[] incFields){
        
        StringBuilder sb = new StringBuilder();
           
        for (int i=0; i<incFields.length; ++i)
            appendField(mol, incFields[i], sb);
        
        sb.setLength(sb.length()==0? 0 : sb.length()-1); //cuts the last \n sign
        return sb.toString();
    }
    
    /**
     * Supports MProp values, converted to text, and plain String values; any other property type,
     * or a missing key, adds nothing.
     */
    private static String appendField(Molecule mol, String key, StringBuilder sb) {
        String value;
        Object property = mol.getPropertyObject(key);
        if (property instanceof MProp) {
            value = new MPropHandlerUtil().convertToString((MProp) property, null);
        } else {
            if (property instanceof String) {
                value = (String) property;
            } else {
                value = null;
            }
        }
        if (value != null) {
            // Numbers are normalised by reparsing: " 007 " becomes "7" and "1.50" becomes "1.5";
            // text that parses as neither number is kept trimmed as it is.
            value = value.trim();
            try {
                Integer inum = Integer.valueOf(value);
                value = inum.toString();
            } catch (NumberFormatException ex) {
                try {
                    Double dnum = Double.valueOf(value);
                    value = dnum.toString();
                } catch (NumberFormatException nfex2) {
                }
            }
            // Blank values are skipped so they do not leave empty lines. The returned value is not
            // used by getFields.
            if (!value.equals("")) {
                sb.append(key + ": " + value + "\n");
            }
        }
        return value;
    }
    
    
    /**
     * Subtracts one pixel per vertical grid line (cols + 1 lines) before sharing the width.
     * Example: 600 wide with 3 columns gives (600 - 4) / 3 = 198.
     */
    private int getPreferredCellWidth() {        
        int cols = tableModel.getColumnCount();
        return (int)(tablePanel.getPreferredSize().getWidth()-(cols+1)) / cols;           
    }
    
    /**
     * Skips null entries and keeps the first of equal-length strings; returns null for a null
     * array or one with only nulls.
     */
    private static String findLongestString(String[] ss) {
        if ( ss == null )
            return null;
        String longest = null;
        for (int i=0; i<ss.length; ++i) {
            if ( ss[i] == null )
                continue;
            if ( longest == null )
                longest = ss[i];
            else if ( longest.length() < ss[i].length() )
                longest = ss[i];
        }
        return longest;
    }

    
    /**
     * One shared cell component is built once, sized from the longest cached texts, and refilled
     * with each record's data before it is returned, so all cells share one layout.
     */
    class MViewCellRenderer implements TableCellRenderer {
        
        private ViewPanel viewpanel = null;
        private JLabel jlabel = null;
        private JTextArea molNameComp = null;
        private JTextArea genNameComp = null;
        private JTextArea smilesComp = null;        
        private JTextArea fieldsComp = null;
        
        private JPanel cellcomp = null;
        
        public MViewCellRenderer() {            
            viewpanel = new ViewPanel(null, 2, null);
            initLayout();
        }
        
        /**
         * Loads the properties text on top of a copy of the persistent user settings, so keys in
         * the text override them; with "" only the persistent settings are applied.
         */
        private void setParams(String s) {
            ByteArrayInputStream bais = new ByteArrayInputStream(s.getBytes());
            
            Properties props = new Properties();
            props.putAll(viewpanel.getUserSettings().getPropertyMap("persistent"));
            
            try {
                props.load(bais);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            
            viewpanel.setProperties(props);
        }
        
        private float DEFAULTFONT_SIZE = 10f;
        private int TEXT_MARGIN_LEFT = 2;
        private int TEXT_MARGIN_RIGHT = 1;
        
        /**
         * Splits the row height between the header label, the structure view and the text areas.
         * The header is one label line, dropped when a page holds a single record, and the view
         * keeps at least three label lines of height. The text areas share what is left, in order:
         * name, generated name, SMILES, then fields.
         */
        private void initLayout() {
            int headerHeight;
            CellFiller cf = viewPanel.getViewHandler().getCellFiller();
            boolean isMolNameShown = cf.isMolNameShown();
            boolean isGenNameShown = cf.isGenNameShown() && LicenseHandler.getInstance().isLicensed("Structure to Name Plugin");
            boolean isSMILESShown  = cf.isSMILESShown();
            boolean isSelectedFieldsShown = cf.getFieldsShown();
            
            int cellWidth = getPreferredCellWidth();
            Dimension cellSize = new Dimension(cellWidth, table.getRowHeight());

            jlabel = new JLabel("#", SwingConstants.CENTER);
            Font f = jlabel.getFont();
            f = f.deriveFont(DEFAULTFONT_SIZE);
            jlabel.setFont(f);
            headerHeight = jlabel.getPreferredSize().height; //single line header
            
            //if only one record per page then no header needed
            if ( getMaxRecPerPage() == 1) {
                headerHeight = 0;        
            }
            
            int viewMinHeight = jlabel.getPreferredSize().height * 3; //min 3 line               
            
            setParams("");
            viewpanel.setBackground(table.getBackground());
            viewpanel.setMolbg(table.getBackground());
            
            Dimension viewMinSize = new Dimension(cellWidth, viewMinHeight);
            int restHeight = cellSize.height;
            
            restHeight -= headerHeight;
            
            // create a gridbag layout panel which contains all text components
            // and the header will be a label
            JPanel buttomPane = new JPanel();
            buttomPane.setLayout(new GridBagLayout());
 
            GridBagConstraints bgbc = new GridBagConstraints();
            bgbc.fill = GridBagConstraints.HORIZONTAL;
            bgbc.weightx = 1.0d;
            bgbc.weighty = 0d;
            bgbc.gridx = 0;
            bgbc.gridy = GridBagConstraints.RELATIVE;
            
            double textHeight = 0d;
            
            
            // Example: row 180, header 16, view minimum 48 leaves 116 pixels for text. addComp
            // lowers this shared height after each area it adds, so later areas get less room.
            Dimension textMaxSize = new Dimension(cellWidth,restHeight-viewMinSize.height);
            Color borderColor = jlabel.getBackground();
            
            if (isMolNameShown) {
                molNameComp = createJTextArea(findLongestString(GridBagMPageTable.this.cachedMolNames), DEFAULTFONT_SIZE, textMaxSize, borderColor);
                if ( addComp(buttomPane, bgbc, molNameComp, textMaxSize) )
                    textHeight += molNameComp.getMinimumSize().getHeight();
            }
            
            if(isGenNameShown) {                
                genNameComp = createJTextArea(findLongestString(GridBagMPageTable.this.cachedGenNames), DEFAULTFONT_SIZE, textMaxSize, borderColor);
                if ( addComp(buttomPane, bgbc, genNameComp, textMaxSize) )
                    textHeight += genNameComp.getMinimumSize().getHeight();
            }
            
            if(isSMILESShown) {                
                smilesComp = createJTextArea(findLongestString(GridBagMPageTable.this.cachedSMILES), DEFAULTFONT_SIZE, textMaxSize, borderColor);
                if ( addComp(buttomPane, bgbc, smilesComp, textMaxSize) )
                    textHeight += smilesComp.getMinimumSize().getHeight();
            }
            
            String[] fields = cf.getSelectedFields();
            
            // The fields area is only built when field names are selected, even if showing fields
            // is switched on.
            if(isSelectedFieldsShown && fields != null && fields.length>0) {                  
                String lest = findLongestString(GridBagMPageTable.this.cachedSelectedFields);
                fieldsComp = createJTextArea(lest, DEFAULTFONT_SIZE, textMaxSize, borderColor);
                if ( addComp(buttomPane, bgbc, fieldsComp, textMaxSize) )
                    textHeight += fieldsComp.getMinimumSize().getHeight();
            }

            cellcomp = new JPanel();            
            cellcomp.setLayout(new BorderLayout());
            
            // create grid pane form label pane and view pane
            if ( headerHeight > 0) {
                JPanel topPane = createGridBagRenderedPane(jlabel, viewpanel);
                cellcomp.add(topPane, BorderLayout.NORTH);
            } else
                cellcomp.add(viewpanel, BorderLayout.NORTH);
        
            // add gridbag layout with text fields at the end of the cellcomponent if textcomponents exists
            if ( textHeight > 0d ) {
                cellcomp.add(buttomPane, BorderLayout.CENTER);
             
                // The view gets the height left after the header and the added text areas.
                // Example: 180 - 16 - 40 gives 140.
                viewMinSize.height = cellSize.height - headerHeight - (int)textHeight;
                viewpanel.setMinimumSize(viewMinSize);
                viewpanel.setPreferredSize(viewMinSize);
            }
            else {
                viewMinSize.height = cellSize.height - headerHeight;
                viewpanel.setPreferredSize(viewMinSize);
            }   
        }

        //return true if the component fill in the panel
        private boolean addComp(JPanel panel, GridBagConstraints gbc, JTextArea textArea, Dimension maxSize) {
            //check if string fill in the component area
            
            Dimension d = textArea.getMinimumSize();
            double h = maxSize.getHeight()-d.height;
            
            if(h < 0) {
                //cut the string
                FontMetrics fm = textArea.getFontMetrics(textArea.getFont());
                int fh = fm.getAscent() + fm.getDescent();
                
                while (maxSize.getHeight()<d.height) {
                    d.height -= fh;
                }

                if(d.height <= fh)
                    return false;
                
                textArea.setMinimumSize(d);
            }
            
            panel.add(textArea, gbc);
            
            maxSize.height -= textArea.getMinimumSize().height;
            return true;
        }

        /**
         * Returns null when no record has this text. The area is packed in a temporary frame to
         * get a layout-computed preferred size for the longest string, which is stored as its
         * minimum size; addComp and initLayout read that minimum as the area's height.
         */
        private JTextArea createJTextArea (String longestString, float fontsize, Dimension maxSize, Color borderColor) {
            if ( longestString == null )
                return null;
            JTextArea textArea = new JTextArea(longestString);

            textArea.setEditable(false);
            textArea.setLineWrap(true);
            textArea.setBackground(Color.WHITE);

            textArea.setAlignmentX((float)0.5);
            textArea.setAlignmentY((float)0.5);
            
            //set borders
            Border emptyborder = BorderFactory.createEmptyBorder(
                    0, TEXT_MARGIN_LEFT, 0, TEXT_MARGIN_RIGHT);
            Border matteborder = BorderFactory.createMatteBorder(1, 0, 0, 0, borderColor);
            Border border = BorderFactory.createCompoundBorder(matteborder, emptyborder);
            textArea.setBorder(border);
            
            Font f = textArea.getFont();
            f = f.deriveFont(fontsize);
            textArea.setFont(f);
            
            JFrame frame = new JFrame();
            frame.getContentPane().add(textArea);
            frame.setSize(maxSize);
            frame.pack();
            
            Dimension d = textArea.getPreferredSize();
            frame.invalidate();
            frame.getContentPane().remove(textArea);
            
            textArea.setMinimumSize(d);
            
            return textArea;
        }
        
        //create a gridbag layout panel with two components: a label and a viewpanel
        private JPanel createGridBagRenderedPane(JLabel label, ViewPanel vpan) {
            
            JPanel panel = new JPanel();
            
            panel.setLayout(new GridBagLayout());

            GridBagConstraints gbc = new GridBagConstraints();
            
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.weightx = 1.0d;
            gbc.weighty = 1.0d;
            gbc.gridx = 0;
            gbc.gridy = GridBagConstraints.RELATIVE;

            gbc.anchor = GridBagConstraints.CENTER;
            panel.add(label, gbc);

            gbc.fill = GridBagConstraints.BOTH;
            gbc.weighty = 0.5d;

            gbc.anchor = GridBagConstraints.CENTER;
            panel.add(vpan, gbc);

            gbc.weighty = 0.3d;
            gbc.fill = GridBagConstraints.HORIZONTAL;                    
            
            return panel;
        }
        
        //find and return the keyvalue  
        private String getKeyValue(int index, MDocument document, String key) {                    
            String s = null;
            
            if ( "$index".equals(key)) {
                s = Integer.toString(index+1);
            }
            else if ( "$molname".equals(key) ) {
                s = document.getMainMoleculeGraph().getName();
                // A blank replaces a missing name so the text area still has content.
                if ( s == null )  s = " ";  // for centered display
            }
            else if ( "$genname".equals(key) ) {
                s = getGenName(document);
            }
            else if ( "$smiles".equals(key) ) {
                s = getSMILES(document);
            }
            else if ( "$fields".equals(key) ) {
                s = getSelectedFields(document, GridBagMPageTable.this.viewPanel.getViewHandler().getCellFiller());
            } 
            return s;
        }
        
        //called before render
        private void fillCell(int index, MDocument document) {

            Molecule m = (Molecule)document.getMainMoleculeGraph();
            viewpanel.setM(0, m);
            
            String label = getKeyValue(index, document, "$index");
            jlabel.setText(label);

            updateTextComp(molNameComp, getKeyValue(index, document, "$molname"));
            updateTextComp(genNameComp, getKeyValue(index, document, "$genname"));            
            updateTextComp(smilesComp, getKeyValue(index, document, "$smiles"));
            updateTextComp(fieldsComp, getKeyValue(index, document, "$fields"));
        }
        
        /**
         * Does nothing for an area that was not built. The stored minimum size is set as the
         * preferred size, so a longer text for one record does not change the cell layout; a null
         * text clears the area.
         */
        private void updateTextComp(JTextArea comp, String txt) {
            if ( comp == null )
                return;
            
            Dimension d = comp.getMinimumSize();            
            comp.setText(null);
            StringBuilder text = new StringBuilder();
            if ( txt != null )
                text.append(txt);            
            comp.setText(text.toString());
            comp.invalidate();
            comp.setPreferredSize(d);
            comp.validate();
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object doc, boolean isSelected, boolean hasFocus, int rowIndex, int columnIndex) {
            
            // A null document means an empty cell, for example past the last record, and nothing
            // is drawn.
            if(doc == null) {
                return null; //empty renderer
            }
            
            int rh = table.getRowHeight(rowIndex);
            int cellwidth = table.getWidth() / cols;
            
            cellcomp.setPreferredSize(new Dimension(cellwidth,rh));
            
            MDocument document = (MDocument) doc;
            // Global record index. Example: shift 12, 3 columns, row 1, column 2 gives 12 + 3 + 2
            // = 17, shown as "18".
            int index = shift + rowIndex * cols + columnIndex;
            
            fillCell( index, document);
            return cellcomp;
        }

    }
    
    /**
     * Exposes the current storage window as a grid; every column holds MDocument cells so the
     * MDocument renderer is used.
     */
    class PageTableModel extends AbstractTableModel{
             
        public Class<?> getColumnClass(int columnIndex) {
            return MDocument.class;
        }

        public int getColumnCount() {
            return cols;
        }

        /**
         * Caps the storage size at the records still left below maxrec when a limit is set (maxrec
         * not -1), and never reports fewer than one row.
         */
        public int getRowCount() {            
            int rc = docStorage.getSize();
            
            if( maxrec != -1 ) {
                rc = Math.min(rc, maxrec - shift);
            }
            
            if( rc == 0 ) {
                ++rc;
            }
            
            return rc;
        }

        /**
         * The index is relative to the window start, not to shift. Any read failure gives null,
         * which the renderer draws as an empty cell.
         */
        public Object getValueAt(int rowIndex, int columnIndex) {
            MDocument doc = null;            
            try {
                int index = rowIndex*cols+columnIndex;
                doc = docStorage.getDoc(index , null , null);
            } catch (Exception ex) {
                //ok
            }
            return doc;
        }
       
    }
}
