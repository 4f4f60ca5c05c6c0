package beldetia.marvin.space.gui;

import beldetia.license.LicenseException;
import beldetia.marvin.alignment.Alignment;
import beldetia.marvin.alignment.AlignmentException;
import beldetia.marvin.alignment.AlignmentMolecule;
import beldetia.marvin.alignment.AlignmentProperties;
import beldetia.marvin.space.GraphicCell;
import beldetia.marvin.space.GraphicComponent;
import beldetia.marvin.space.GraphicScene;
import beldetia.marvin.space.MSpaceEventHandler;
import beldetia.marvin.space.MoleculeComponent;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.swing.JOptionPane;

/**
 * Aligns the molecules of the active cell of a MarvinSpace scene in 3D (shape and pharmacophore
 * overlap, see {@link Alignment}): the selected molecules, or all of them when fewer than two are
 * selected. The first one is the reference. The result is shown as one new component holding the
 * aligned molecules; the source molecules are hidden. The "3D Alignment" licence is checked by
 * the alignment itself; a refusal is shown to the user.
 */
public class AlignmentForMSpace {

    /** Which molecules may change their conformation during the alignment. */
    public enum AlignmentFlexMode {
        /** All molecules keep their conformation. */
        ALL_RIGID,
        /** All molecules may change their conformation. */
        ALL_FLEX,
        /** The reference keeps its conformation, the others may change theirs. */
        REFERENCE_RIGID
    }

    /**
     * The result of an alignment in the scene: the aligned molecules as one molecule of
     * fragments, with the alignment's molecules (for shape volumes), named by the overlap score.
     */
    public static class AlignmentResultMoleculeComponent extends MoleculeComponent {
        private final Collection<AlignmentMolecule> molecules;
        private final AlignmentProperties.ColoringScheme coloringScheme;

        public AlignmentResultMoleculeComponent(Molecule aligned, Collection<AlignmentMolecule> molecules,
                                                AlignmentProperties.ColoringScheme coloringScheme, double tanimoto) {
            super(aligned);
            // A copy, so later changes to the given collection do not alter what this component
            // reports.
            this.molecules = new ArrayList<>(molecules);
            this.coloringScheme = coloringScheme;
            // Locale.US keeps a decimal point whatever the default locale is. A score of 0.8567
            // gives "Alignment (volume Tanimoto 0.857)".
            setName(String.format(Locale.US, "Alignment (volume Tanimoto %.3f)", tanimoto));
        }

        /** The molecules as the alignment saw them, in input order. */
        public Collection<AlignmentMolecule> getMolecules() {
            return molecules;
        }

        public AlignmentProperties.ColoringScheme getColoringScheme() {
            return coloringScheme;
        }
    }

    private final GraphicScene graphicScene;

    public AlignmentForMSpace(GraphicScene graphicScene) {
        this.graphicScene = graphicScene;
    }

    /** The molecule components to align: the selected ones, or all if fewer than two are selected. */
    List<MoleculeComponent> moleculesToAlign() {
        // Order follows the cell's component iterator. The first entry becomes the reference.
        List<MoleculeComponent> all = new ArrayList<>();
        List<MoleculeComponent> selected = new ArrayList<>();
        GraphicCell cell = graphicScene.getActiveCell();
        // With no active cell the list is empty, and align reports that there are too few
        // molecules.
        if (cell == null)
            return all;
        for (Iterator i = cell.getComponentIterator(); i.hasNext();) {
            Object o = i.next();
            // Hidden components and earlier results are skipped. After an alignment the sources
            // are hidden, so aligning again does not pick them up or the result itself.
            if (o instanceof MoleculeComponent && ((MoleculeComponent) o).isVisible()
                    && !(o instanceof AlignmentResultMoleculeComponent)) {
                all.add((MoleculeComponent) o);
                if (((MoleculeComponent) o).isSelected())
                    selected.add((MoleculeComponent) o);
            }
        }
        // A single selected molecule is ignored and all molecules are used.
        return selected.size() >= 2 ? selected : all;
    }

    /**
     * Aligns the molecules with the given settings and shows the result.
     * @return the new result component, or null if there was nothing to align or it failed
     */
    public AlignmentResultMoleculeComponent align(AlignmentProperties props, AlignmentFlexMode mode) {
        List<MoleculeComponent> comps = moleculesToAlign();
        MSpaceEventHandler handler = graphicScene.getEventHandler();
        if (comps.size() < 2) {
            handler.handleMyErrors("At least two molecules are needed for the alignment.", "Alignment",
                    JOptionPane.INFORMATION_MESSAGE);
            return null;
        }
        handler.startOperation("Aligning molecules");
        try {
            Alignment alignment = new Alignment(props);
            for (int i = 0; i < comps.size(); i++) {
                // Index 0 is the reference and is never flexible in REFERENCE_RIGID mode.
                boolean flexible = mode == AlignmentFlexMode.ALL_FLEX || (mode == AlignmentFlexMode.REFERENCE_RIGID && i > 0);
                alignment.addMolecule(comps.get(i).getMolecule().cloneMolecule(), flexible, i > 0);
            }
            alignment.align();
            Molecule result = alignment.getAlignedMoleculesAsFragments();
            AlignmentResultMoleculeComponent arc = new AlignmentResultMoleculeComponent(result,
                    alignment.getMolecules(), props.getColor(), alignment.tanimoto());
            // Sources are hidden only after the result exists. On any exception they stay visible.
            for (MoleculeComponent mc : comps)
                mc.setVisible(false);
            handler.addComponent(arc, true, (GraphicComponent) null, true);
            return arc;
        } catch (AlignmentException | LicenseException e) {
            handler.handleMyErrors(e.getMessage(), "Alignment", JOptionPane.ERROR_MESSAGE);
        } catch (Exception e) {
            handler.handleMyErrors(e, "Alignment failed");
        } finally {
            // Runs after the return too, so the operation is always finished and the scene
            // refreshed.
            handler.finishOperation();
            handler.refresh();
        }
        // Reached only after a caught exception.
        return null;
    }
}
