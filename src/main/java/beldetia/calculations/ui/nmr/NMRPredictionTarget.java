package beldetia.calculations.ui.nmr;

import beldetia.calculations.ui.nmr.tautomers.TautomerInfo;
import beldetia.struc.Molecule;

import java.beans.PropertyChangeSupport;
import java.util.List;

/**
 * This class stores the molecule to be calculated and its calculated tautomers.
 */
public class NMRPredictionTarget {

    public static final String PROPERTY_KEY_TAUTOMERS = "tautomersChanged";
    public static final String PROPERTY_KEY_SOLVENTS = "solventsChanged";
    public static final String PROPERTY_KEY_SELECTION = "selectionChanged";
    public static final String PROPERTY_KEY_MOLECULE = "moleculeChanged";

    private List<TautomerInfo> tautomers;
    private List<String> solvents;
    private int selectedIndex;
    private final PropertyChangeSupport support = new PropertyChangeSupport(this);

    private Molecule baseMolecule;

    public NMRPredictionTarget() {
        selectedIndex = -1;
    }

    /**
     * Sets the molecule's tautomers.
     * If {@code tautomers} is null or empty, the base molecule is reset and no tautomer is selected.
     * Otherwise sets the {@link NMRPredictionTarget#selectedIndex} to 0.
     *
     * @param tautomers list of {@link TautomerInfo}s
     */
    public void setTautomers(final List<TautomerInfo> tautomers) {
        // Clearing the tautomers first restores the base molecule, which fires a molecule-change
        // event before the tautomer event.
        if ((tautomers == null || tautomers.isEmpty()) && baseMolecule != null) {
            setMolecule(baseMolecule);
        }
        if (tautomers == null || tautomers.isEmpty()) {
            selectedIndex = -1;
        } else {
            selectedIndex = 0;
        }
        this.tautomers = tautomers;
        // The event's old value is null, so PropertyChangeSupport fires even when the same list is
        // set again.
        support.firePropertyChange(PROPERTY_KEY_TAUTOMERS, null, tautomers);
    }


    /**
     * Sets the base molecule (value has to be null for no molecule) and clears tautomers.
     * @param molecule base molecule, or null to set no molecule
     */
    public void setMolecule(final Molecule molecule) {
        final Molecule oldValue = this.baseMolecule;
        selectedIndex = -1;
        baseMolecule = molecule;
        tautomers = null;
        support.firePropertyChange(PROPERTY_KEY_MOLECULE, oldValue, baseMolecule);
    }

    public void setSolvents(final List<String> solvents) {
        final List<String> oldValue = this.solvents;
        this.solvents = solvents;
        // Solvent changes are announced under the solvent key.
        support.firePropertyChange(PROPERTY_KEY_SOLVENTS, oldValue, solvents);
    }

    /**
     * Sets the index to selected tautomer in {@code tautomers}.
     * Fires a {@link PropertyChangeSupport} if selection is valid.
     *
     * @param selectedIndex selected tautomer
     */
    public void setSelected(final int selectedIndex) {
        if (tautomers != null && selectedIndex >= 0 && selectedIndex < tautomers.size()) {
            final int oldValue = this.selectedIndex;
            this.selectedIndex = selectedIndex;
            support.firePropertyChange(PROPERTY_KEY_SELECTION, oldValue, selectedIndex);
        } else if (selectedIndex < 0) {
            this.selectedIndex = selectedIndex;
        }
    }

    public PropertyChangeSupport getSupport() {
        return support;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public List<TautomerInfo> getTautomers() {
        return tautomers;
    }

    public List<String> getSolvents() {
        return solvents;
    }

    public Molecule getMolecule() {
        // A selected tautomer takes priority over the base molecule. A selectedIndex of -1 falls
        // back to the base molecule.
        if (tautomers != null && selectedIndex >= 0) {
            return tautomers.get(selectedIndex).getTautomer();
        } else if (baseMolecule != null) {
            return baseMolecule;
        } else {
            return null;
        }
    }
}
