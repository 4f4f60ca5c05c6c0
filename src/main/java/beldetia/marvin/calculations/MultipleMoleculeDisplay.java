/*
 * Shows a calculator plugin's result structures in a grid view. The grid is wrapped in a MolsFrame
 * when the parent is a MolPanel, and the superclass display is used when a subclass reports the
 * default display. Subclasses steer the display through hooks for fusing, cleaning, animation,
 * limit and cell size. getLimitedResultSource fetches the plugin's source once, records its
 * uncapped record count in maxCount and caps the source to the display limit; store clears both so
 * the next result starts fresh. getRemark combines the remark noting that no result molecules were
 * produced with the warning that compares maxCount to the limit.
 */
package beldetia.marvin.calculations;

import beldetia.common.util.IntRange;
import beldetia.common.util.MProgressMonitor;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.io.CleanedMDocSource;
import beldetia.marvin.io.MDocSource;
import beldetia.marvin.plugin.CalculatorPluginDisplay;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.PluginMDocSource;
import beldetia.marvin.util.MolFragLoader;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.marvin.view.swing.modules.MolsFrame;
import beldetia.marvin.view.swing.modules.MolsView;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Displays structures of the results collection enumerated by a CalculatorPlugin object
 * in a compatible view.
 */
public abstract class MultipleMoleculeDisplay extends CalculatorPluginDisplay {

    /**
     * Display limit for the normal grid; the fused display uses FUSED_LIMIT instead.
     */
    private static final int LIMIT = 100000;

    private static final int FUSED_LIMIT = 100;

    private static final int CELLSIZE = 200;

    private static final int FUSED_CELLSIZE = 400;
    
    private static final String NO_RESULT_MOLECULES_REMARK =
        "No result molecules were generated.";

    /**
     * Wraps another source so that its molecules are loaded through a MolFragLoader into one
     * document, and exposes a single-record source. Seek operations do nothing because the only
     * record comes from nextDoc.
     */
    private static class FusedMDocSource extends MDocSource {

        private MolFragLoader mfl;

        private MDocument nextDoc;

        public FusedMDocSource(MDocSource mds, MolFragLoader mfl) {
            this.mfl = mfl;
            // The range and iterator are set on the loader at construction; the range string is
            // built from FUSED_LIMIT as "-100".
            this.mfl.setRange(new IntRange("-" + Integer.toString(FUSED_LIMIT)));
            this.mfl.setIterator(mds.getMoleculeIterator());
        }

        public int estimateNumRecords() {
            return 1;
        }

        public int getRecordCount() {
            // Reports 0 until nextDoc has built the document and 1 afterwards. isEndReached turns
            // true and skipRecord turns false at that same point.
            return nextDoc == null ? 0 : 1;
        }

        public int getRecordCountMax() {
            return 1;
        }

        public boolean isEndReached() {
            return nextDoc != null;
        }

        public boolean isRewindable() {
            return false;
        }

        /**
         * The first call returns the single document and later calls return null, so
         * read-until-null loops such as getMols end on this source.
         */
        public MDocument nextDoc() throws IOException {
            if (nextDoc != null) {
                return null;
            }
            nextDoc = new MDocument(mfl.loadFrags());
            return nextDoc;
        }

        public void seekRecord(int k, MProgressMonitor pmon)
                throws EOFException, IOException {
        }

        protected void seekVisitedRecord(int k) throws IOException {
        }

        public boolean skipRecord() throws IOException {
            return nextDoc == null;
        }

    }

    /**
     * Set by getResultComponent when the view yields no panel, and read by getRemark.
     */
    private boolean noResultMolecules = false;
    private PluginMDocSource docSource = null;
    /**
     * -1 means no limited source has been fetched since the last store, so getMaxCount asks the
     * plugin directly.
     */
    private long maxCount = -1;

    /**
     * Returns a warning if the number of result structures exceeds 
     * a predefined limit. 
     * @return warning message
     * @exception PluginException if some plugin error occured.
     */
    protected String getWarning() throws PluginException {
        long n = getMaxCount();
        // For example, with limit 100000 and 250000 structures the warning names both numbers. A
        // count equal to the limit gives null.
        return n > getLimit()
               ? "The number of structures (" + n + ") exceeds " + getLimit() + "." +
               "\nThe display will show the first " + getLimit() + " " +
               "structures only." +
               "\nUse batch processing to generate all structures."
               : null;
    }

    protected long getMaxCount() throws PluginException {
        // maxCount is captured before limitRecordCount, so it still holds the uncapped total after
        // capping.
        return maxCount != -1 ? maxCount
                              : getPlugin().getResultSource().getRecordCountMax();
    }

    public String getRemark() throws PluginException {
        String remark = noResultMolecules ? NO_RESULT_MOLECULES_REMARK : null;
        // Messages are joined with a blank line. Default displays skip the overflow warning.
        remark = concatMessages(remark, super.getRemark(), "\n\n");
        if (isDefaultDisplay()) {
            return remark;
        }
        remark = concatMessages(remark, getWarning(), "\n\n");
        return remark;
    }

    /**
     * Either message may be null; the result is null only when both are.
     */
    private static String concatMessages(String m1, String m2,
                                         String separator) {
        if (m1 != null && m2 != null) {
            return m1.concat(separator).concat(m2);
        }
        if (m1 != null) {
            return m1;
        }
        if (m2 != null) {
            return m2;
        }
        return null;
    }

    private static Molecule[] getMols(MDocSource ds) throws PluginException {
        ArrayList list = new ArrayList();
        MDocument doc = null;
        try {
            // Reads until nextDoc returns null and keeps each document's main molecule graph; an
            // IOException is wrapped as a PluginException.
            while ((doc = ds.nextDoc()) != null) {
                list.add(doc.getMainMoleculeGraph());
            }
        } catch (IOException ex) {
            throw new PluginException(ex);
        }
        Molecule[] mols = new Molecule[list.size()];
        list.toArray(mols);
        return mols;
    }

    public boolean isMultipleDisplay() {
        return false;
    }

    protected boolean isDefaultDisplay() {
        return false;
    }

    protected boolean isFusedMultipleMoleculeDisplay() {
        return false;
    }

    protected MolFragLoader getMolFragLoader() {
        return new MolFragLoader();
    }

    protected boolean isCleanNeeded() {
        return false;
    }

    protected String getCleaningOptions() {
        return null;
    }

    protected boolean isAnimated() {
        return false;
    }

    protected int getViewDim() {
        return getPlugin().getInputMolDim();
    }

    protected boolean isSelectable() {
        // Animated views are not selectable, so their frame gets no Select button.
        return !isAnimated();
    }

    protected int getLimit() {
         return isFusedMultipleMoleculeDisplay() ? FUSED_LIMIT : LIMIT;
    }

    protected int getCellSize() {
         return isFusedMultipleMoleculeDisplay() ? FUSED_CELLSIZE : CELLSIZE;
    }

    /**
     * Stores the plugin's results in the latest cell.
     */
    public void store() throws PluginException {
        if (isDefaultDisplay()) {
            super.store();
        }
        // Cleared so that the next getLimitedResultSource call fetches the plugin's new results
        // instead of the stored source.
        docSource = null;
        maxCount = -1;
    }

    /**
     * Signs the undo of the last cell addition.
     */
    public void pop() {
        if (isDefaultDisplay()) {
            super.pop();
        }
    }

    /**
     * Removes the content of the latest cell.
     */
    public void clear() {
        if (isDefaultDisplay()) {
            super.clear();
        }
    }

    protected PluginMDocSource getLimitedResultSource() throws PluginException {
        // Later calls reuse the same capped source, so the title, remark and view all see one
        // instance.
        if (docSource != null) return docSource;
        docSource = getPlugin().getResultSource();
        maxCount = docSource.getRecordCountMax();
        docSource.limitRecordCount(getLimit());
        return docSource;
    }

    public Component getResultComponent() throws PluginException {
        if (isDefaultDisplay()) {
            return super.getResultComponent();
        }
        MDocSource ds = getLimitedResultSource();
        // Cleaning and fusing exclude each other, and fusing wins when both apply. Cleaning uses
        // the view dimension and the subclass's options.
        if (isCleanNeeded() && !isFusedMultipleMoleculeDisplay()) {
            ds = new CleanedMDocSource(ds, getViewDim(), getCleaningOptions());
        } else if (isFusedMultipleMoleculeDisplay()) {
            ds = new FusedMDocSource(ds, getMolFragLoader());
        }
        // Without a MolPanel parent, the bare ViewPanel is returned instead of a frame.
        MolPanel mpan = (parent instanceof MolPanel) ? (MolPanel) parent : null;
        try {
            MolsView view = new MolsView();
            view.setSize(getCellSize());
            view.setVisibleRows(2);
            view.setCols(2);
            view.setDim(getViewDim());
            if (isAnimated()) {
                // Animation loads every record eagerly through getMols and shows them in one
                // column.
                view.setMols(getMols(ds));
                view.setCols(1);
                view.setAnimation(true);
            } else {
                // The grid is sized by the capped record count; a fused source always reports 1.
                view.setCells(ds.getRecordCountMax());
            }
            ViewPanel vpan = view.createViewPanel();
            if (vpan != null && mpan != null) {
                vpan.setDebug(mpan.getDebug());
            }
            // A null panel is recorded as having no result molecules, which getRemark then
            // reports.
            noResultMolecules = vpan == null;
            if (mpan == null) {
                return vpan;
            }

            MolsFrame frame = new MolsFrame();
            frame.setParent(mpan);
            frame.setTitle(getTitle());
            
            frame.setSize(getCellSize());
            
            if (isSelectable()) {
                frame.setSelectButton("Select");
            }
            frame.setSourceCell(icell);
            frame.setViewPanel(vpan);
            frame.setDocSource(ds);
            frame.build();
            return frame;
        } catch (SecurityException sex) {
            // With a panel, a SecurityException goes to its error display and null is returned;
            // without one, it is wrapped and rethrown.
            if (mpan != null) {
                mpan.getErrorDisplay().firewallError(sex, null);
                return null;
            } else {
                throw new PluginException(sex);
            }
        }
    }

}
