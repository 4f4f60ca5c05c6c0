/*
 * Writes the content of a view panel into a PDF file. initSettings fixes the type, forcing 0 when
 * the panel has a single cell. For type 0 it saves and clears the marked atom and enlarges the
 * imageable area. It builds a page format from the printer's default page and asks for the target
 * file. doPrint renders at once or, for type 2, after a background table serialization signals
 * "fileSaveEnd". createPdf keeps the work off the event dispatch thread, and createPdf0 loads the
 * PDF exporter by class name. It drives the exporter through the callbacks createPdfDocument,
 * openPage, closePage and endExport, one page per provider page, then restores the marked atom and
 * reports success.
 */
package beldetia.marvin.modules.print;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.CancelPrintException;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.PrintControl;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

/**
 * Prints the content of a <code>ViewPanel</code> into a PDF file.
 */
public class Print2Pdf implements PrintControl {
    private ViewPanel viewPanel;
    
    /**
     * Print type handed to PrintFactory; initSettings may reset it to 0, and 2 selects the
     * serialized-table path.
     */
    private int type = 0;
    
    private PageFormat pageFormat = null;
    private File outputPdf = null;
    
    /**
     * Marked atom saved for type 0 so that it can be restored after a successful export; -1 means
     * none is saved.
     */
    private int markedAtom = -1;


    /**
     * Constructs a <code>Print2Pdf</code> object without content.
     */
    public Print2Pdf() {}
    
    
    /**
     * Constructs a <code>Print2Pdf</code> object with an assigned <code>ViewPanel</code> object.
     */
    public Print2Pdf(ViewPanel viewPanel) {
        setContent(viewPanel);
    }
    
    
    public void setContent(Object content) throws ClassCastException {
        viewPanel = (ViewPanel)content;
    }

    
    /**
     * @throws CancelPrintException if no printing required because of the user or any incorrect situation
     */
    public void initSettings(int t) throws CancelPrintException  {
        type = t;
        
        // With only one cell there is nothing to lay out as a table, so the single-cell provider,
        // type 0, is used.
        if (viewPanel.getCellCount() == 1) {
            type = 0;
        }

        if (type == 0) {
            // The mark is removed so it does not appear in the output, and createPdf0 puts it back
            // only when the export completes.
            markedAtom = viewPanel.getMarkedAtom();
            viewPanel.setMarkedAtom(-1, false);
        }
        
        PrinterJob pjob = PrinterJob.getPrinterJob();
        
        // For type 0 the imageable width and height are multiplied by 4 while the paper size stays
        // the same; an imageable area of 468 by 648 points becomes 1872 by 2592. createPdf0 uses
        // these enlarged values as the PDF page size.
        final int resolutionMag = type == 0 ? 4 : 1;

        pageFormat = pjob.defaultPage();
        Paper defaultPaper = pageFormat.getPaper();
        // The clone lets the new imageable area be set without changing the Paper object that
        // defaultPage returned.
        Paper newPaper = (Paper) defaultPaper.clone();
        newPaper.setSize(defaultPaper.getWidth(), defaultPaper.getHeight());
        newPaper.setImageableArea(defaultPaper.getImageableX(), defaultPaper.getImageableY(),
            defaultPaper.getImageableWidth() * resolutionMag,defaultPaper.getImageableHeight() * resolutionMag);

        pageFormat.setPaper(newPaper);

        outputPdf = openFileChooser();
        // openFileChooser throws when the user cancels, so this fallback to output.pdf in the
        // working directory covers only a null selection.
        if (outputPdf == null) {
            outputPdf = new File("output.pdf");
        }
    }

    
    /**
     * Returns the chosen file with ".pdf" added if it is missing. It throws CancelPrintException
     * on cancel, on a refused overwrite or on a failed delete, and an existing file is deleted
     * here before any PDF is written.
     */
    private File openFileChooser() throws CancelPrintException {
        JFileChooser jfc = new JFileChooser();
        jfc.putClientProperty("FileChooser.readOnly", Boolean.TRUE);
        FileFilter pdff = new FileFilter() {
                public boolean accept(File f) {
                    // Files are matched by a case-sensitive suffix, and directories stay visible
                    // so the user can navigate.
                    return f.getName().endsWith(".pdf") || f.isDirectory();
                }
                public String getDescription() { 
                    return "Adobe Acrobat Document (.pdf)";
                }
            };
        jfc.addChoosableFileFilter(pdff);
        jfc.setFileFilter(pdff);
        int res = jfc.showSaveDialog(viewPanel);
        if (res == JFileChooser.APPROVE_OPTION) {
            File f = jfc.getSelectedFile();
            if (f.exists()) {
                String message = "Are you sure to overwrite\n" + f.getAbsolutePath();
                int confirm = JOptionPane.showConfirmDialog(viewPanel, message);
                // OK_OPTION has the same value as YES_OPTION, so only Yes proceeds, and No, Cancel
                // or closing the dialog aborts.
                if (confirm != JOptionPane.OK_OPTION) {
                    throw new CancelPrintException("The user denied to overwrite "+
                                               f.getAbsolutePath());
                }
                if (!f.delete()) {
                    throw new CancelPrintException("Cannot overwrite "+
                                                   f.getAbsolutePath());
                }
            }
            // A name entered as "results" is saved as "results.pdf".
            if (!f.getAbsolutePath().endsWith(".pdf")) {
                f = new File(f.getAbsolutePath()+".pdf");
            }
            return f;
        }
        throw new CancelPrintException("Print to PDF is canceled by selecting output file");
    }
    
    
    public void doPrint() {
        // For type 2 the PDF is created later by SerializeEndListener, once the serialized file
        // and the molecule count are known.
        if (type == 2) {
            TableSerializer ts = new TableSerializer(viewPanel);
            SerializeEndListener selst = new SerializeEndListener();
            ts.addListener(selst);
            ts.saveViewPanelInBackground();
        }
        else {
            try {
                createPdf(outputPdf, pageFormat, null, -1);
            }
            catch (IOException ioex) {
                viewPanel.getErrorDisplay().error("Print to PDF failed.", ioex);
            }
        }
    }
    
    
    private void createPdf(final File f, final PageFormat pageFormat,
            final File tserialFile, final int tserMolcount) throws IOException {
        // On the event dispatch thread the export runs in a new thread so the interface stays
        // responsive, and any IOException there is only printed. On other threads it runs inline
        // and the exception reaches the caller.
        if (SwingUtilities.isEventDispatchThread()) {
            Runnable r = new Runnable() {
                    public void run() {
                        try {
                            createPdf0(f, pageFormat, tserialFile, tserMolcount);
                        }
                        catch (IOException ioex) {
                            ioex.printStackTrace();
                        }
                    }
                };
            Thread th = new Thread(r);
            th.start();
        }
        else {
            createPdf0(f, pageFormat, tserialFile, tserMolcount);
        }
        
    }
    
    
    private void createPdf0(File f, PageFormat pageFormat, File tserialFile, 
        int tserMolcount) throws IOException {
        Dimension d = new Dimension();
        // Dimension.setSize with doubles rounds up, so an imageable width of 451.3 gives a page
        // width of 452.
        d.setSize(pageFormat.getImageableWidth(), pageFormat.getImageableHeight());
        
        PrintProvider pprovider = null;
        try {
            if (type == 2) {
                pprovider = new PrintFactory(viewPanel, tserialFile, tserMolcount).createPrintProvider(type);
            }
            else {
                pprovider = new PrintFactory(viewPanel).createPrintProvider(type);
            }
        }
        catch (InstantiationException instex) {
            viewPanel.getErrorDisplay().error(instex.getMessage(), instex);
            return;
        }
        
        
        Graphics2D pg2d = null;
        CallbackIface pdfexporter = null;
        try {
            // The exporter is loaded reflectively and reached only through string-named callbacks,
            // so a null result means the module could not be loaded.
            pdfexporter = (CallbackIface) MarvinModule.loadClass(
            	"beldetia.marvin.io.formats.vectgraphics.PdfExport", viewPanel);            
            if (pdfexporter == null) {
                throw new IOException("Cannot instantiate PDF exporter.");
            }
            // The exporter receives a new stream on the target file, the page size and whether the
            // provider has any page, and returns the Graphics2D to draw on. Failing to open the
            // file throws FileNotFoundException out of this method.
            pg2d = (Graphics2D) pdfexporter.callback(
            		"createPdfDocument",
            		new Object [] {
            			new FileOutputStream(f),
            			d,
            			new Boolean(pprovider.hasMorePages())
            		});
            if (pg2d == null) {
            	throw new IOException("Cannot create PDFGraphics2D.");
            }
        }
        catch (SecurityException sex) {
            sex.printStackTrace();
            throw new IOException(sex.getMessage());
        }
        int i = 0;
        
        while (pprovider.hasMorePages()) {
            // Pages are labelled from 1, so index 0 opens page "1". The callbacks report failure
            // by returning an IOException object, which is rethrown here.
            Object res = pdfexporter.callback(
				"openPage",
				new Object [] { pg2d, d, new Integer(i + 1).toString() });
            if (res != null) {
            	throw (IOException) res; 
            }           	
            
            try {
                // If the provider fails on a page, the page is closed and the export ended, and
                // the method returns without restoring the marked atom or showing the success
                // message.
                pprovider.print(pg2d, pageFormat, i);
            }
            catch (PrinterException pex) {
                res = pdfexporter.callback(
                	"closePage", pg2d);	                   
	        	if (res != null) {
	        		throw (IOException) res; 
	        	}                
	        	pdfexporter.callback("endExport", pg2d);
                return;
            }
            
            res = pdfexporter.callback("closePage", pg2d);	                   
        	if (res != null) {
        		throw (IOException) res; 
        	}                
            // The loop stops only when the provider reports no more pages, and i just counts the
            // pages drawn so far.
            i++;
        }

        pdfexporter.callback("endExport", pg2d);
        
        // Restores the mark that initSettings cleared for type 0; for other types it sets -1, the
        // value markedAtom was given.
        viewPanel.setMarkedAtom(markedAtom, false);
        String message = "Printing into PDF format was successful.\nThe output is saved into \n"+f.getAbsolutePath();
        JOptionPane.showMessageDialog(viewPanel, message);
    }

    private class SerializeEndListener implements PropertyChangeListener {

        public void propertyChange(PropertyChangeEvent evt) {
            File tserialFile = null;
            int molcount = -1;
            String name = evt.getPropertyName();
            // Only "fileSaveEnd" starts the export. The listener detaches itself first, so one
            // serialization produces exactly one PDF, written to the file chosen in initSettings.
            if (name != null && name.equals("fileSaveEnd")) {
                TableSerializer tableSerToClose = (TableSerializer) evt.getNewValue();
                tableSerToClose.removeListener(this);
                tserialFile = tableSerToClose.getFile();
                molcount = tableSerToClose.getMolCount();
                
                try {
                    createPdf(outputPdf, pageFormat, tserialFile, molcount);
                }
                catch (IOException ioex) {
                    viewPanel.getErrorDisplay().error("Print to PDF failed.", ioex);
                }
            }
        }
    }
}
