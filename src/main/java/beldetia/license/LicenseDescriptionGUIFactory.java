/*
 * Builds read-only Swing tables that list licenses one per row across nine text columns and tint
 * single cells by expiry. A private table model stores a colour per row and column, and a shared
 * text-area renderer reads it back while drawing, so rows and colours must live in the same model.
 * Each create method builds a table, keeps it in a field and fills it; the matching update method
 * later clears and refills that table, so the create call must come first.
 */
package beldetia.license;

import beldetia.common.util.Pair;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

public class LicenseDescriptionGUIFactory {
    /**
     * Order must match getRowVector and the fixed indices used below: 1 Status, 4 Expiration Date,
     * 5 Support Expiration Date, 6 Restriction.
     */
    String[] columnNames = new String[]{"Software", "Status", "License Term", "Licensee", "Expiration Date", "Support Expiration Date", "Restriction", "Number of Users", "Comment"};
    private Font baseFont;
    private JTable licenseTable;
    private JTable licenseOverviewTable;
    private JTable installOverviewTable;
    private long time = 0;

    public LicenseDescriptionGUIFactory(Font baseFont) {
        this.baseFont = baseFont;
    }

    /**
     * Returns a table containing information of the known licenses.
     * @return table of licenses
     */
    public JTable createLicenseTable(String product) {
        // Keeping the table in a field lets updateLicenseTable refill it; calling that method
        // before this one passes a null table and fails on getModel.
        licenseTable = createOverviewTable();
        Collection<License> licenses = LicenseProvider.getAvailableLicenses(product);
        updateLicenseOverviewTable(licenses, licenseTable);
        return licenseTable;
    }

    /**
     * Refreshes the table containing the license information.
     */
    public void updateLicenseTable(String product) {
        Collection<License> licenses = LicenseProvider.getAvailableLicenses(product);
        updateLicenseOverviewTable(licenses, licenseTable);
    }

    /**
     * Creates a table with the overview of every license.
     * @return overview table
     */
    public JTable createLicenseOverviewTable() {
        licenseOverviewTable = createOverviewTable();
        updateLicenseOverviewTable();
        return licenseOverviewTable;
    }

    public JTable createInstallOverviewTable(Collection<License> installedLicenses) {
        installOverviewTable = createOverviewTable();
        updateLicenseOverviewTable(installedLicenses, installOverviewTable);
        return installOverviewTable;
    }

    private JTable createOverviewTable() {
        JTable t_t = new JTable();

        // Cells are read-only and every column reports String.class, so the renderer registered
        // for String below draws every cell.
        DefaultTableModel tmodel = new ColouredDefaultTableModel() {
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return false;
            }

            public Class getColumnClass(int columnIndex) {
                return String.class;
            }

        };

        tmodel.setColumnIdentifiers(columnNames);
        t_t.setModel(tmodel);

        t_t.setFont(baseFont);
        t_t.getColumnModel().getColumn(0).setPreferredWidth(150);
        t_t.getColumnModel().getColumn(1).setPreferredWidth(40);
        t_t.getColumnModel().getColumn(6).setPreferredWidth(200);
        t_t.setDefaultRenderer(String.class, new ColouredMultiLineCellRenderer());
        // Triple row height leaves room for wrapped or multi-line text such as one restriction per
        // line.
        t_t.setRowHeight(t_t.getRowHeight() * 3);

        return t_t;
    }


    /**
     * Values are added in columnNames order; a missing field gives a null cell, which the renderer
     * shows as empty.
     */
    private Vector<String> getRowVector(License lic) {
        Vector<String> v = new Vector<String>();

        v.add(lic.getSoftware());
        v.add(lic.getValidationState().getText());
        v.add(lic.getLicenseTerm());
        v.add(lic.getLicensee());
        v.add(lic.getExpirationDate());
        v.add(lic.getSupportExpirationDate());
        v.add(lic.getRestrictions());
        v.add(lic.getLicensedUnitCount());
        v.add(lic.getFieldValue(License.COMMENT));

        return v;
    }


    public void updateLicenseOverviewTable() {
        updateLicenseOverviewTable(LicenseProvider.getAvailableLicenses(), licenseOverviewTable);
    }

    public void updateLicenseOverviewTable(Collection<License> licenses, JTable table) {
        // The cast needs a table made by createOverviewTable; any other model throws
        // ClassCastException.
        ColouredDefaultTableModel model = (ColouredDefaultTableModel) table.getModel();
        // Rows are cleared straight in the data vector, which DefaultTableModel does not report as
        // a change; revalidate and repaint at the end redraw the table.
        model.getDataVector().clear();
        time = System.currentTimeMillis();

        // Colours are keyed by row index, so they go with the rows; otherwise a new row would
        // inherit the colour of the old row at the same index.
        model.clearColurings();
        for (License lic : licenses) {
            Vector<String> licenseData = getRowVector(lic);
            model.getDataVector().add(licenseData);

            // Both dates are yyyy-MM-dd strings, whose string order matches date order, so
            // compareTo below zero means support has lapsed; "Never" starts with a letter that
            // sorts after every digit and is never tinted.
            String currentDate = new SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
            String supportExpirationDate = lic.getSupportExpirationDate();
            int currentRow = model.getRowCount() - 1;
            if (supportExpirationDate.compareTo(currentDate) < 0) {
                model.setBackgroundColor(currentRow, 5,
                        ColouredDefaultTableModel.ERROR_COLOR);
            }
            // In the Expiration Date column red marks an expired license and yellow one about to
            // expire; other states keep the default white.
            if(lic.getValidationState() == LicenseValidationState.EXPIRED) {
                model.setBackgroundColor(currentRow, 4,
                        ColouredDefaultTableModel.ERROR_COLOR);
            } else if (lic.getValidationState() == LicenseValidationState.ABOUT_TO_EXPIRE){
                model.setBackgroundColor(currentRow, 4,
                        ColouredDefaultTableModel.SOON_TO_BE_EXPIRED);
            }
        }
        table.setModel(model);
        table.revalidate();
        table.repaint();
    }

    /**
     * Overwrites the Status cell of every row with the given text, removing then inserting at
     * index 1 so the other columns keep their positions; the next update rebuilds the rows with
     * computed states.
     */
    public void setCustomLicenseState(JTable table, String state) {
        DefaultTableModel model = (DefaultTableModel) table.getModel();
        Vector rows = model.getDataVector();
        for (int i = 0; i < rows.size(); i++) {
            Object row = rows.get(i);
            if (row instanceof Vector) {
                Vector rowVector = (Vector)row;
                rowVector.remove(1);
                rowVector.add(1, state);
            }
        }
        table.setModel(model);
        table.revalidate();
        table.repaint();
    }

    /**
     * One wrapping text area serves every cell; each call resets its text and background, so
     * nothing from an earlier cell carries over.
     */
    private class ColouredMultiLineCellRenderer extends JTextArea implements TableCellRenderer {
        public ColouredMultiLineCellRenderer() {
            setLineWrap(true);
            setWrapStyleWord(true);
            setOpaque(true);
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                                                       int row, int column) {
            setText((value == null) ? "" : value.toString());

            ColouredDefaultTableModel model = (ColouredDefaultTableModel) table.getModel();
            setBackground(model.getBackgroundColor(row, column));

            return this;
        }
    }

    private static class ColouredDefaultTableModel extends DefaultTableModel {

        private Map<Pair<Integer,Integer>, Color> coluredCells =
                new HashMap<Pair<Integer,Integer>, Color>();

        private static final Color ERROR_COLOR = new Color(0xf78181);
        private static final Color SOON_TO_BE_EXPIRED = new Color(0xf7e652);
        private static final Color DEFAULT_COLOR = Color.WHITE;

        /**
         * Cells never given a colour, including all of them after clearColurings, draw in white.
         */
        public Color getBackgroundColor(int row, int column){
            Color color = coluredCells.get(new Pair<>(row, column));
            if (color == null) return DEFAULT_COLOR;
            return color;
        }

        public void setBackgroundColor(int row, int column, Color color) {
            coluredCells.put(new Pair<>(row, column), color);
        }

        public void clearColurings() {
            coluredCells.clear();
        }
    }
}
