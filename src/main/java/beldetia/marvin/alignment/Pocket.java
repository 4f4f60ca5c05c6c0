/*
 * Splits a molecule into fragments and sorts them into water molecules and one fused protein. A
 * fragment counts as water when it is a lone atom with atomic number 8, or has three atoms whose
 * first atom has atomic number 8 after hydrogen conversion. Every other fragment is fused into the
 * protein. All waters are fused into one molecule lazily, once, and each getWatersOrig call
 * returns a clone of it. getWatersToShow falls back to that clone until setWatersToShow supplies
 * another molecule.
 */
package beldetia.marvin.alignment;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.Molecule;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.util.ArrayList;
import java.util.List;

/**
 * A protein together with the water molecules found around it.
 */
public final class Pocket {
    private final List<Molecule> waters;
    private final Molecule protein;
    /**
     * Guava memoizes the fusion of the waters list on the first get(). Later changes to the list
     * returned by getWaters are therefore not reflected in it.
     */
    private final Supplier<Molecule> watersFusedOrig;
    private Molecule watersToShow;
    
    Pocket(final List<Molecule> waters, final Molecule protein) {
        this.waters = waters;
        this.protein = protein;
        watersFusedOrig = Suppliers.memoize(new Supplier<Molecule>() {
            @Override
            public Molecule get() {
                final Molecule ret = new Molecule();
                for (final Molecule molecule : waters) {
                    ret.fuse(molecule);
                }
                return ret;
            }
        });
    }
    
    public List<Molecule> getWaters() {
        return waters;
    }
    
    /**
     * 
     * @return cloned molecule of waters
     */
    public Molecule getWatersOrig() {
        // Returns cloneMolecule() of the memoized fusion, never the cached molecule itself.
        return watersFusedOrig.get().cloneMolecule();
    }
    
    public Molecule getProtein() {
        return protein;
    }
    
    public static Pocket createFrom(Molecule m) {
        Molecule protein = new Molecule();
        List<Molecule> waters = new ArrayList<>();
        for (Molecule molecule : MolGeom.breakMol(m)) {
            int atomCount = molecule.getAtomCount();
            // Lone atom with atomic number 8: convertImplicitHToExplicit is applied to the
            // fragment before it is stored as water.
            if (atomCount == 1 && molecule.getAtom(0).getAtno() == 8) {
                Hydrogenize.convertImplicitHToExplicit(molecule);
                waters.add(molecule);
            } else if (atomCount == 3) {
                // The atom-number test runs on a clone, so the fragment stored in waters is never
                // passed to the hydrogen conversion.
                Molecule clone = molecule.cloneMolecule();
                Hydrogenize.convertExplicitHToImplicit(clone);
                if (clone.getAtom(0).getAtno() == 8) { // oxygen first
                    waters.add(molecule);
                } else {
                    protein.fuse(molecule);
                }
            } else {
                protein.fuse(molecule);
            }
        }
        return new Pocket(waters, protein);
    }
    
    public void setWatersToShow(Molecule m) {
        this.watersToShow = m;
    }
    
    public Molecule getWatersToShow() {
        // Null, whether never set or reset through setWatersToShow(null), is replaced by a fresh
        // getWatersOrig() result, which is then kept.
        if (watersToShow == null) {
            watersToShow = getWatersOrig();
        }
        return watersToShow;
    }
}
