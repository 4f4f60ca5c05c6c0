package beldetia.util;

import beldetia.calculations.clean.Cleaner;
import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.sss.screen.ScreenMol;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import com.beldetia.util.BinaryDataUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Class for working with 2D and 3D molecules in Java bindings.
 * 
 * 
 */
public class MolHandler extends MolHandlerBase {

    /** 
     * Molecule aligner. 
     */
    MolAligner molAligner = null;
    
    /**
     * Is the pattern of molAligner set to the current molecule.
     */
    protected boolean molAlignerSet = false;

    /**
     * Creates an empty MolHandler.
     */
    public MolHandler() {
        // No molecule is set, so most methods throw NullPointerException until a molecule is
        // given.
        mol = null;
    }

    /**
     * Creates a MolHandler for the specified mol.
     * 
     * @param mol
     *            a {@link Molecule}
     */
    public MolHandler(Molecule mol) {
        this.mol = mol;
    }

    /**
     * Creates a MolHandler for the specified molecule source.
     * 
     * @param molecule
     *            a {@link String}
     * @throws MolFormatException if an import error occurs
     */
    public MolHandler(String molecule) throws MolFormatException {
        setMolecule(molecule);
    }

    /**
     * Creates a MolHandler for the specified molecule source and sets the query
     * mode to the specified value.
     * 
     * @param molecule
     *            a {@link String}
     * @param queryMode
     *            a <code>boolean</code> indicating if the molecule should be
     *            imported in query mode
     * @throws MolFormatException if an import error occurs
     */
    public MolHandler(String molecule, boolean queryMode)
            throws MolFormatException {
        setQueryMode(queryMode);
        setMolecule(molecule);
    }

    /**
     * Creates a MolHandler for the specified molecule source.
     * 
     * @param molecule
     *            a {@link byte}[]
     * @throws MolFormatException if an import error occurs
     */
    public MolHandler(byte[] molecule) throws MolFormatException {
        setMolecule(molecule);
    }

    /**
     * Creates a MolHandler for the specified molecule source and sets the query
     * mode to the specified value.
     * 
     * @param molecule
     *            a {@link byte}[]
     * @param queryMode
     *            a <code>boolean</code> indicating if the molecule should be
     *            imported in query mode
     * @throws MolFormatException if an import error occurs
     */
    public MolHandler(byte[] molecule, boolean queryMode)
            throws MolFormatException {
        setQueryMode(queryMode);
        setMolecule(molecule);
    }
    
    /**
     * Sets the molecule source.
     * @param molecule source to set
     */
    public void setMolecule(Molecule molecule) {
        mol = molecule;
        // Any change of the current molecule clears molAlignerSet, so the next align() hands the
        // new or modified molecule to the aligner as its pattern.
        molAlignerSet = false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setMolecule(String molecule) throws MolFormatException {
        super.setMolecule(molecule);
        // The base class imports the molecule; this override only adds the reset of the aligner
        // flag.
        molAlignerSet = false;
    }
    
    /**
     * Sets a molecule source.
     * @param molecule source to set
     * @throws MolFormatException if an import error occurs
     */
    public void setMolecule(byte[] molecule) throws MolFormatException {
        // The byte array is imported in the current query mode. A null array gives a null molecule
        // and an empty array gives an empty molecule.
        mol = importMol(molecule);
        molAlignerSet = false;
    }

    /**
     * Returns the number of atoms in the molecule.
     * 
     * @return the number of atoms in the molecule
     */
    public int getAtomCount() {
        return mol.getAtomCount();
    }

    /**
     * Returns the number of heavy atoms in the molecule.
     * 
     * @return the number of heavy atoms in the molecule
     */
    public int getHeavyAtomCount() {
        int count = mol.getAtomCount();
        int atCount = 0;
        for (int i = 0; i < count; i++) {
            MolAtom atom = mol.getAtom(i);
            // Every atom that is not hydrogen is counted, including pseudo atoms and any other
            // non-H atom.
            if (atom.getAtno() != PeriodicSystem.H) {
                atCount++;
            }
        }
        return atCount;
    }

    /**
     * Adds all implicit hydrogens to the molecule.
     */
    public void addHydrogens() {
        Hydrogenize.convertImplicitHToExplicit(mol);
        molAlignerSet = false;
    }

    /**
     * Adds explicit hydrogens to the implicit hydrogens of non-carbon heavy
     * atoms whose first bond is aromatic.
     */
    public void addHydrogensToAromaticHeteroAtoms() {
        int count = mol.getAtomCount();
        for (int i = 0; i < count; i++) {
            MolAtom atom = mol.getAtom(i);
            // Only the first bond is checked, so an atom whose aromatic bond is not bond 0 is
            // passed over.
            if (atom.getAtno() != PeriodicSystem.H &&
                atom.getAtno() != PeriodicSystem.C && atom.getBondCount() > 0 &&
                atom.getBond(0).getType() == MolBond.AROMATIC) {
                // The implicit count is read once, before any H is added, because adding explicit
                // H atoms changes what later calls would return.
                int implicitH = atom.getImplicitHcount();
                for (int j = 0; j < implicitH; j++) {
                    // The new atoms are appended after the current count, so the loop never visits
                    // them.
                    MolAtom h = new MolAtom(PeriodicSystem.H);
                    mol.add(h);
                    MolBond bond = new MolBond(atom, h);
                    mol.add(bond);
                }
                if (implicitH > 0) {
                    atom.valenceCheck();
                }
            }
        }
        molAlignerSet = false;
    }

    /**
     * Converts explicit hydrogen atoms of the molecule to implicit ones.
     */
    public void removeHydrogens() {
        Hydrogenize.convertExplicitHToImplicit(mol);
        molAlignerSet = false;
    }

    /**
     * Removes all hydrogens from carbons.
     */
    public void removeHydrogensFromCarbons() {
        int count = mol.getAtomCount();
        // Atoms are copied first because removeAtom shifts the indices of the molecule; iterating
        // over the copy visits each original atom exactly once.
        MolAtom[] atoms = new MolAtom[count];
        for (int i = 0; i < count; i++) {
            MolAtom atom = mol.getAtom(i);
            atoms[i] = atom;
        }
        for (int i = 0; i < count; i++) {
            MolAtom atom = atoms[i];
            // Only terminal hydrogens with a single bond to carbon are removed. Bridging or
            // isolated hydrogens stay.
            if (atom.getAtno() == PeriodicSystem.H && atom.getBondCount() == 1) {
                MolAtom neighbor = atom.getLigand(0);
                if (neighbor.getAtno() == PeriodicSystem.C) {
                    mol.removeAtom(atom);
                    neighbor.valenceCheck();
                }
            }
        }
        molAlignerSet = false;
    }

    /**
     * Tests if the molecule contains explicit hydrogen atoms.
     *
     * @return <code>true</code> if the molecule contains explicit hydrogen
     * atoms; <code>false</code> otherwise
     */
    public boolean containsHydrogens() {
        int count = mol.getAtomCount();
        for (int i = 0; i < count; i++) {
            MolAtom atom = mol.getAtom(i);
            if (atom.getAtno() == PeriodicSystem.H) {
                return true;
            }
        }
        return false;
    }    
    
    /**
     * Aromatizes the molecule.
     */
    public void aromatize() {
        // Aromatization does not reset molAlignerSet, so the aligner keeps its current pattern
        // setup.
        mol.aromatize();
    }

    /**
     * Aromatizes the molecule using the given method.
     * @param method aromatization method
     * @see Molecule#aromatize(int) 
     */
    public void aromatize(int method) {
        mol.aromatize(method);
    }    
    
    /**
     * Returns the average mass of the molecule.
     * @return molecule average mass
     */
    public float calcMolWeight() {
        return (float) calcMolWeightInDouble();
    }

    /**
     * Returns the average mass of a molecule in double precision.
     * @return molecule average mass in double precision
     */
    public double calcMolWeightInDouble() {
        return mol.getMass();
    }

    /**
     * Returns the molecular formula of the molecule.
     * 
     * @return the molecular formula of the molecule
     */
    public String calcMolFormula() {
        return mol.getFormula();
    }

    /**
     * Runs 2D cleaning on the molecule.
     * @param always forces the cleanup even if the molecule already has
     *            coordinates
     * @param options options to be applied by cleaner
     * @see Cleaner#clean
     */
    public void clean(boolean always, String options) {
        if (always || mol.getDim() == 0) {
            // A 2D clean runs if it is forced or if the molecule has no coordinates; in both cases
            // the aligner pattern is marked as out of date.
            Cleaner.clean(mol, 2, options);
        }
        molAlignerSet = false;
    }

    /**
     * Converts the molecule to a string that represents the molecule in the
     * specified molecule format.
     * 
     * @return the string for the molecule in the specified molecule format
     * @param format
     *            a {@link String}
     */
    public String toFormat(String format) {
        try {
            return MolExporter.exportToFormat(getMolecule(), format);
        } catch (IOException e) {
            // Export failures are rethrown unchecked, wrapping the original IOException.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Converts the molecule to a byte[] which represents the molecule in the
     * specified binary molecule format.
     * 
     * @return the byte array for the molecule in the specified binary molecule format
     * @param format
     *            a {@link String}
     */
    public byte[] toBinFormat(String format) {
        try {
            return MolExporter.exportToBinFormat(getMolecule(), format);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Generates a fingerprint for the molecule.
     *  
     * @param numberOfInts the length of the result array
     * @param numberOfOnes number of the fingerprint bits set to 1
     * @param numberOfBonds number of the bonds to consider for each atom
     * @return the integer array containing the fingerprint  
     * @see ScreenMol#fingerprint
     */
    public int[] generateFingerprintInInts(int numberOfInts, int numberOfOnes,
            int numberOfBonds) {
        byte[] fpb = generateFingerprintInBytes(numberOfInts, numberOfOnes,
                numberOfBonds);
        // The byte fingerprint holds numberOfInts*4 bytes. Int i is read from its 4-byte group;
        // for example, 2 ints come from 8 bytes.
        int[] fingerprint = new int[numberOfInts];
        for (int i = 0; i < numberOfInts; i++) {
            fingerprint[i] = BinaryDataUtil.getFingerprintInInt(fpb, i);
        }
        return fingerprint;
    }

    /**
     * Generates a fingerprint for the molecule.
     * @param numberOfInts the fingerprint length in ints (4 bytes each)
     * @param numberOfOnes number of the fingerprint bits set to 1
     * @param numberOfBonds number of the bonds to consider for each atom
     * @return the byte array containing the fingerprint  
     * @see ScreenMol#fingerprint
     */
    public byte[] generateFingerprintInBytes(int numberOfInts, int numberOfOnes, int numberOfBonds) {
        // numberOfOnes and numberOfBonds are passed in the opposite order to this method's own
        // parameter list.
        return(ScreenMol.fingerprint(mol,numberOfInts*4,numberOfBonds,numberOfOnes,-1,true));
    }

    /**
     * Returns the implicit H count of the molecule.
     * @return the implicit H count
     */
    public int getImplicitHCount() {
        int ac = mol.getAtomCount();
        int count = 0;
        for (int i = 0; i < ac; i++) {
            MolAtom atom = mol.getAtom(i);
            // Only implicit hydrogens are summed; explicit H atoms are not included.
            count += atom.getImplicitHcount();
        }
        return count;
    }
    
    /**
     * Aligns a molecule to the current molecule. This molecule (the align
     * target) will be the fix point.
     * 
     * @param mol
     *            the molecule to align
     * @param indexes
     *            hit atom indices, indexed by the atoms of the current
     *            molecule, holding the matching atom indices of the
     *            molecule which will be aligned
     * @return the RMSD value of the alignment
     */
    public double align(Molecule mol, int[] indexes)
            throws IllegalArgumentException {
        // The aligner is created lazily and reused, so its pattern is set again only when the
        // current molecule has changed.
        if(molAligner == null) {
            molAligner = new MolAligner();
        }
        if(!molAlignerSet) {
            molAligner.setPatternMolecule(this.mol);
            molAlignerSet = true;
        }

        // The target is set on every call, which expands its Sgroups and cleans it if it has no
        // coordinates. The given molecule is modified in place.
        molAligner.setTargetMolecule(mol);
        
        molAligner.align(indexes);
        // The error is the summed RMSD of the rotated fragments, or a huge value if a 2D alignment
        // failed.
        return molAligner.getError();
    }
    
    /**
     * Returns the query search mode state.
     * @return query search mode status
     */
    public boolean getQueryMode() {
        return queryMode;
    }
    
    /**
     * Queries if the given atom is a plain hydrogen atom.
     * @param atom atom to query
     * @return <code>true</code> if the given atom is a plain hydrogen atom, 
     * otherwise <code>false</code>
     */
    public static boolean isPlainH(MolAtom atom) {
        // Only hydrogens without an isotope mass number and without a charge count as plain.
        return atom.getAtno() == PeriodicSystem.findAtomicNumber("H") &&
            atom.getMassno() == 0 && atom.getCharge() == 0;
    }

    public static void main(String[] args) throws MolFormatException, IOException {
        // The input is a single space, so this runs an import of blank input and prints whatever
        // the importer returns.
        InputStream is = new ByteArrayInputStream(" ".getBytes());
        MolInputStream mis = new MolInputStream(is);
        try {
            MolImporter mi = new MolImporter(mis);
            try {
                mi.setQueryMode(false);
                System.err.println(MolExporter.exportToFormat(mi.read(),
                        "mrv"));
            } finally {
                mi.close();
            }
        } finally {
            mis.close();
        }
    }
}
