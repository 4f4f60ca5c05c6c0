/*
 * Shows a solubility result in two bottom tabs, an HTML summary and a pH-solubility table, both
 * filled by setSolubility. A right click on either tab opens a copy menu. The menu copies the
 * summary as plain text when the first tab is selected and the whole table otherwise. The
 * plain-text copy reads the stored result, so it needs setSolubility to have run first.
 */
package beldetia.calculations.ui.solubility.result;

import beldetia.calculations.ui.FullTableTransferHandler;
import beldetia.calculations.ui.solubility.SolubilityPredictionSettings;
import beldetia.calculations.ui.solubility.SolubilityUtility;
import beldetia.marvin.modules.datatransfer.ClipboardHandler;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.TransferHandler;

public class SolubilityInfoPane extends JTabbedPane{
    private final SolubilityPredictionSettings settings;
    private SolubilityTable table;
    private JTextPane info;
    
    /**
     * These four labels are shared by the HTML summary and the plain-text copy, so both show the
     * same wording.
     */
    private static final String SOLUBILITY_FIRST_PART ="Solubility in Water";
    private static final String SOLUBILITY_SECOND_PART ="Intrinsic solubility: ";
    private static final String SOLUBILITY_THIRD_PART = "Solubility at pH 7.4: ";
    private static final String SOLUBILITY_FOURTH_PART = "Solubility category: ";

    /**
     * Plain-text clipboard lines use the platform separator, while the HTML view uses paragraph
     * tags instead.
     */
    private static final String LINE_SEP = System.getProperty("line.separator");
    /**
     * Last result shown; getSolubilityInformation reads it, and it is null until setSolubility is
     * called.
     */
    private SolubilityResult result;
    
    public SolubilityInfoPane(SolubilityPredictionSettings settings) {
        this.settings = settings;
        // Tabs are added in a fixed order, info at index 0 and table at index 1, and
        // copyCurrentToClipboard relies on that order.
        this.setTabPlacement(JTabbedPane.BOTTOM);
        addTab("Solubility information", new JScrollPane(getInfo()));
        addTab("pH-Solubility table", new JScrollPane(getTable()));
    }
    
    private SolubilityTable getTable(){
        if(table == null){
            table = new SolubilityTable(settings);
            table.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent evt) {
                    if(evt.getButton() == MouseEvent.BUTTON3){
                        getPopUpMenu().show(evt.getComponent(),evt.getX(),evt.getY());
                    }
                }
            });
        }
        return table;
    }
    
    private JTextPane getInfo(){
        if(info == null){
            info = new JTextPane();
            info.setContentType("text/html");
            info.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent evt) {
                    if(evt.getButton() == MouseEvent.BUTTON3){
                        getPopUpMenu().show(evt.getComponent(),evt.getX(),evt.getY());
                    }
                }
            });
        }
        return info;
    }
    
    /**
     * Builds the centred HTML summary and also pushes the result into the table. The pH 7.4 line
     * reads row 74, column 1 of the solubilities array, so the array needs at least 75 rows with
     * at least two columns, or an ArrayIndexOutOfBoundsException is thrown.
     */
    public void setSolubility(SolubilityResult solubilityResult){
        result = solubilityResult;
        StringBuilder html = new StringBuilder();
        html.append("<html><p align=\"center\"><b>");
        html.append(SOLUBILITY_FIRST_PART);
        html.append("</b></p><p align=\"center\">");
        html.append(SOLUBILITY_SECOND_PART);
        html.append(SolubilityUtility.formatter.format(solubilityResult.getIntrinsic()));
        html.append(" ");
        html.append(settings.getUnit().toString());
        html.append("</p><p align=\"center\">");
        html.append(SOLUBILITY_THIRD_PART);
        html.append(SolubilityUtility.formatter.format(solubilityResult.getSolubilities()[74][1]));
        html.append(" ");
        html.append(settings.getUnit().toString());
        html.append("</p><p align=\"center\">");
        html.append(SOLUBILITY_FOURTH_PART);
        html.append(solubilityResult.getCategory().shortName());
        html.append(" ");
        html.append(solubilityResult.getCategory().description());
        html.append("</p></html>");
        
        getInfo().setText(html.toString());
        // The table gets the same result so both tabs stay in step.
        getTable().setSolubility(solubilityResult);
        revalidate();
        repaint();
    }
    
    /**
     * Plain-text mirror of the HTML summary, built from the stored result with the current
     * settings unit. It has the same row 74 requirement as setSolubility.
     */
    private String getSolubilityInformation(){
        StringBuilder text = new StringBuilder();
        
        text.append(SOLUBILITY_FIRST_PART);
        text.append(LINE_SEP);
        text.append(SOLUBILITY_SECOND_PART);
        text.append(SolubilityUtility.formatter.format(result.getIntrinsic()));
        text.append(" ");
        text.append(settings.getUnit().toString());
        text.append(LINE_SEP);
        text.append(SOLUBILITY_THIRD_PART);
        text.append(SolubilityUtility.formatter.format(result.getSolubilities()[74][1]));
        text.append(" ");
        text.append(settings.getUnit().toString());
        text.append(LINE_SEP);
        text.append(SOLUBILITY_FOURTH_PART);
        text.append(result.getCategory().shortName());
        text.append(" ");
        text.append(result.getCategory().description());
        text.append(LINE_SEP);

        return text.toString();
    }
    
    private JPopupMenu getPopUpMenu(){
        JPopupMenu menu = new JPopupMenu("Menu");
        
        Action copyAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                SolubilityInfoPane.this.copyCurrentToClipboard();
            }
        };
        copyAction.putValue(Action.NAME, "Copy to clipboard");
        menu.add(new JMenuItem(copyAction));
        
        return menu;
    }
    
    /**
     * Index 0 is the information tab; any other selection copies the table.
     */
    private void copyCurrentToClipboard(){
        if(getSelectedIndex() == 0){
            ClipboardHandler.putStringToClipboard(getSolubilityInformation());
        }else{
            copyToClipBoard(getTable());
        }
    }
    
    /**
     * Uses FullTableTransferHandler rather than the table's own handler, exporting the target
     * straight to the system clipboard as a copy.
     */
    private void copyToClipBoard(JTable target) {
        TransferHandler th = new FullTableTransferHandler();
        Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
        th.exportToClipboard(target, cb, TransferHandler.COPY);
    }
}
