/*
 * Builds per-atom label text in one of two ways: the atom's position plus an offset, or an IUPAC
 * number string from the first IUPACNumberingIFace found by MarvinServiceLoader. setMol stores the
 * graph, and it computes the numbering only if IUPAC mode is already selected. So setNumberingType
 * must be called before setMol. appendLabel then finds each atom's string through indexOf on the
 * stored graph.
 */
package beldetia.marvin.modules;

import beldetia.marvin.io.IUPACNumberingIFace;
import beldetia.marvin.paint.internal.AtomLabelProp;
import beldetia.spi.MarvinServiceLoader;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;

import java.util.List;

public class AtomIndexLabeller extends AtomLabelProp {

    /**
     * There is no numbering
     */
    public static final int ATOM_NUMBERING_OFF = 0;

    /**
     * Labelling index is the order of atoms in the molecule
     */
    public static final int ATOM_NUMBERING_DEFAULT = 1;

    /**
     * Labelling index follows IUPAC numbering
     */
    public static final int ATOM_NUMBERING_IUPAC = 2;

    /**
     * Added to the zero-based index; with the default of 1, the atom at index 0 is labelled "1;".
     */
    private int indexOffset = 1;

    private int numberingType = ATOM_NUMBERING_OFF;

    /**
     * One string per atom, in the order of the graph given to setMol; stays null if no
     * implementation is found or numbering fails.
     */
    private String[] IUPACIndeces = null;

    private MoleculeGraph moleculeGraph;

    private IUPACNumberingIFace iupacNumberer = null;

    public AtomIndexLabeller() {
    }


    @Override
    public void appendLabel(StringBuilder sb, MolAtom a, int index) {
        if (numberingType == ATOM_NUMBERING_IUPAC) {
            try {
                // Any exception here, such as a null array or an index out of range, is swallowed,
                // and the atom gets no text at all.
                sb.append(IUPACIndeces[moleculeGraph.indexOf(a)]);
                sb.append(";");
            } catch (Exception e) {
                // we do nothing
            }
        } else {
            // Every type other than IUPAC, including ATOM_NUMBERING_OFF, takes this branch.
            sb.append(index + indexOffset);
            sb.append(";");
        }
    }

    public void setIndexOffset(int offset) {
        this.indexOffset = offset;
    }

    public void setNumberingType(int type) {
        this.numberingType = type;
    }

    @Override
    public void setMol(MoleculeGraph mol) {
        moleculeGraph = mol;
        if (numberingType == ATOM_NUMBERING_IUPAC) {
            try {
                if (mol instanceof Molecule) {
                    IUPACIndeces = computeIUPACNumbering((Molecule)mol);
                } else
                if (mol instanceof SelectionMolecule) {
                    // The numberer takes a Molecule, so a SelectionMolecule is rebuilt from the
                    // atoms and bonds of a clone. Any other graph type leaves the previous array
                    // in place.
                    Molecule m = new Molecule();
                    MoleculeGraph clonedMol = mol.clone();
                    for (MolAtom a : clonedMol.getAtomArray()) {
                        m.add(a);
                    }
                    for (MolBond b : clonedMol.getBondArray()) {
                        m.add(b);
                    }
                    IUPACIndeces = computeIUPACNumbering(m);
                }
            } catch (Exception e) {
                // we do nothing
            }
        }
    }

    private String[] computeIUPACNumbering(Molecule m) {
        // The implementation is found once and cached; if none is found, the lookup is tried again
        // on the next call.
        if (null == iupacNumberer) {
            iupacNumberer = getIUPACNumberingImp();
        }
        return null != iupacNumberer ? iupacNumberer.numberMolecule(m) : null;
    }
    
    private IUPACNumberingIFace getIUPACNumberingImp() {
        List<IUPACNumberingIFace> numbering = MarvinServiceLoader.loadService(IUPACNumberingIFace.class, false);
        if (numbering.size() > 0) {
            return numbering.get(0);
        }
        return null;        
    }

    @Override
    public boolean isVisible(MolAtom a) {
        return true;
    }
}
