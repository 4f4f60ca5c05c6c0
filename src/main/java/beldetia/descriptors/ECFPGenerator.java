package beldetia.descriptors;

import beldetia.core.calculations.BondClassifier;
import beldetia.formats.MolExporter;
import beldetia.jep.ChemJEP;
import beldetia.jep.context.AtomContext;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.iterator.IteratorFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An implementation of {@link MDGenerator} to generate Extended Connectivity
 * Fingerprints (or Morgan descriptors).
 * <p>
 * Basic usage (the simplest ECFP):
 * <ul>
 *
 * <li> Creating a new MolecularDescriptor with {@link MolecularDescriptor#createObject(String)} ("ECFP")
 * <li> Setting the license (using {@link LicenseHandler})
 * <li> Creating a new generator
 * <li> Calling {@link MDGenerator#generate(Molecule, MolecularDescriptor)} to get the fingerprint
 *
 * </ul>
 */

public class ECFPGenerator extends MDGenerator implements Licensable {

    private final Log log = LogFactory.getLog(ECFPGenerator.class);

    /* The number of iterations of the generation process (half of the diameter). */
    private int maxIter;
    /* The number of atoms in the molecule. */
    private int atomCount;
    /* The number of bonds in the molecule. */
    private int bondCount;
    /* Flag variable to indicate whether the bond sets fit into a single long (at most 64 bonds). */
    private boolean smallFeatures;
    /* Contains the number of neighbours for every atom, indexed by the atom position in the molecule. */
    private int[] nbCount;
    /* Contains the features of the current ECFP. */
    private Feature[] features;
    /* Contains the features of the current ECFP, after duplication filtering. */
    private ArrayList<Feature> filteredFeatures;
    /* Responsible to classify the bonds in the current molecule for ring atoms
     * if necessary.
     */
    private BondClassifier classifier;
    /* The utility that generates an iterator for atoms and bonds in a given molecule. */
    private IteratorFactory itFactory;
    /* The environment for licensing. */
    private String licenseEnvironment = "";

    /**
     * Checks the licence and throws a {@link LicenseException} if missing.
     * @throws LicenseException if the plugin is not licensed
     */
    private void checkLicense() throws LicenseException {
	    LicenseHandler.getInstance().checkLicense("ECFP/FCFP", licenseEnvironment);
    }

    @Override
    public boolean isLicensed() {
	    return LicenseHandler.getInstance().isLicensed("ECFP/FCFP", licenseEnvironment);
    }

    @Override
    public void setLicenseEnvironment(String env) {
	    licenseEnvironment = env;
    }


    /**
     * Generates an ECFP.
     * @param mol The {@link Molecule} for which the ECFP is computed.
     * @param descr The {@link MolecularDescriptor} to be filled.
     * @return Always returns {@code null}. For technical reasons only.
     * @throws MDGeneratorException If the generation fails.
     */
    @Override
    public String[] generate(final Molecule mol, MolecularDescriptor descr) 
        throws MDGeneratorException {

        ECFPParameters params = (ECFPParameters)descr.getParameters();
        ECFP ecfp = (ECFP)descr;

        if (log.isTraceEnabled()) {
            log.trace("Generate");
            log.trace("    input molecule: " + molToString(mol));
        }

        Molecule stdMol = params.standardize(mol);

        if (log.isTraceEnabled()) {
            log.trace("    standardized:   " + molToString(stdMol));
        }

        generateECFP(stdMol, ecfp, params);

        if (createStatistics) {
            // FreqCount collection
            updateStatistics(descr);
        }
        return null;
       
    }

    /**
     * Converts arbitrary identifiers into ordinal digits in [0..modulo-1]
     * @param id Input integer identifier.
     * @param params The {@link ECFPParameters} object which describes the
     * ECFP configuration and contains the modulo value.
     * @return The bit position in the fingerprint.
     */
    static int getBitPosition(int id, ECFPParameters params) {
        // Masking with 0xffffffffL reads the identifier as unsigned before the modulo, so negative
        // hash values still land in [0..modulo-1]; e.g. id -1 with modulo 1024 gives 4294967295 %
        // 1024 = 1023.
        return (int)((id & 0xffffffffL) % params.getModulo());
    }

    @Override
    protected int calcFreqCount(MolecularDescriptor d) {
        ECFP ecfp = (ECFP) d;
        ecfp.requireBinaryVector();

        for(int i = 0; i < ecfp.fp.length; i++) {

            // FreqCount calculation
            int bi = 1;
            // Bits are read from the lowest upwards while b counts down, so the lowest bit of
            // fp[i] is counted at position 32*i + 31 and the highest bit at 32*i; freqCount must
            // hold at least 32 * fp.length entries.
            for(int b = 31; b >= 0; b--) {
                if ((ecfp.fp[i] & bi) != 0)
                    freqCount[32*i + b] ++;
                bi <<= 1;
            }
        }
        return ecfp.getBrightness();
    }


    /**
     * Generates hashcode for an array of integers. This is implemented to get a hashcode from different primitive arrays.
     * The already implemented hashCode() for Arrays in java.util.Arrays does not start from the length of the array
     * which is sufficient for our cases, but not generally.
     * See {@link Arrays#hashCode}.
     * @param array The array of integers.
     * @return The hashcode of the input.
     */
    private static int getHashCode(int[] array) {
       // Starting from the length makes arrays of different sizes hash differently even when one
       // is a prefix of the other; the multiply wraps on overflow, which Java defines, so the
       // result is the same on every run.
       int result = array.length;
       for (int i : array) {
	       result = result * 691 ^ i;
       }
       return result;
    }

    /**
     * Generates hashcode for an array of integers. This is implemented to get a hashcode from different primitive arrays.
     * The already implemented hashCode() for Arrays in java.util.Arrays does not start from the length of the array
     * which is sufficient for our cases, but not generally. See {@link Arrays#hashCode}.
     * @param array The array of integers.
     * @return The hashcode of the integer array.
     */
    private static int getHashCode(ArrayList<Integer> array) {
       // Must stay the same formula as the int[] version and GeneralFeature.updateHashCode, so
       // identifiers and bond-set hashes are computed the same way everywhere.
       int result = array.size();
       for (Integer i : array) {
	       result = result * 691 ^ i;
       }
       return result;
   }

    /**
     * Returns an integer value for an atom property. The atom is specified by the atom itself and its position in the molecule.
     * The requested property is defined by the property code argument.
     * @param property The property code for which the value must be calculated for the atom.
     * @param a The {@link MolAtom} instance.
     * @param index The position of the atom in the molecule.
     * @return The integer value of the property.
     */
    private int getStandardAtomProperty(int property, MolAtom a, int index) {
        switch(property) {
	        case 0:
	            return a.getAtno();
	        case 1:
	            // Property 1 adds implicit hydrogens to the neighbour count, while property 2
	            // subtracts explicit hydrogens from it, giving the heavy-atom degree.
	            return nbCount[index] + a.getImplicitHcount();
	        case 2:
	            return nbCount[index] - a.getExplicitHcount();
	        case 3:
	            return a.getExplicitHcount() + a.getImplicitHcount();
            case 4:
                return a.getValence();
            case 5:
                return a.getCharge();
            case 6:
                return (int)a.getMass();
            case 7:
                return a.getMassno();
            case 8:
                return ((a.hasAromaticBond()) ? 1 : 0);
            case 9:
                return ((nbCount[index] == 1) ? 1 : 0);
            case 10:
                // classifier is only built by startInitialAtomIdCalc when property 10 is listed,
                // so this case must not be reached without that setup.
                return ((classifier.isRingAtom(index)) ? 1 : 0);
	        case 11:
	            int mask = 0x0040;
	            return (((a.getFlags() & mask) != 0) ? 1 : 0);
            // Unknown property codes add a 0 to the hashed array rather than failing, so they
            // still change the array length and so the hash.
            default:
                return 0;
	    }
    }

    /**
     * Returns integer value for a user-given atom property calculation formulae.
     * The values will be calculated for the atom in the given position, available with the brutto formula variables and the atom position variable.
     * This is actually a wrapper for ChemJEP objects. See {@link ChemJEP}.
     * @param jep The calculator object which is responsible to evaluate a numeric property.
     * @param mol The {@link Molecule} instance on which the atom property is calculated.
     * @param index The position of the atom in the molecule.
     * @return The calculated integer value, or 0 if the evaluation fails.
     */
    private int getCustomAtomProperty(ChemJEP jep, final Molecule mol, int index) {
        AtomContext ctx = new AtomContext();
        ctx.setMolecule(mol);
        ctx.setAtom(index);
        // A failed evaluation contributes 0; the double result is truncated toward zero, so 2.9
        // and -2.9 give 2 and -2.
        double val = 0;
        try {
            val = jep.evaluate_double(ctx);
        } catch (Exception e){
            // ignore exception
        }
        return (int)val;
    }

    /**
     * Prepares for the initial identifier calculation for the atoms.
     * In the current version, initiates the classifier for determining whether an atom is in a ring or not.
     * @param mol The {@link Molecule} for which the atom properties are calculated.
     * @param params The current configuration parameters, specified by {@link ECFPParameters}.
     */
    private void startInitialAtomIdCalc(final Molecule mol, ECFPParameters params) {
        // The ring classification is done once per molecule, and only when property 10 is
        // requested.
        for (Integer i : params.stdProperties){
            if (i.intValue() == 10) {
                classifier = new BondClassifier();
                classifier.classify(mol);
                return;
            }
        }
    }

    /**
     * Calculates and returns the initial atom identifier for the atom, on the 0th level.
     * @param mol The {@link Molecule}
     * @param atom The {@link MolAtom} the initial identifier is calculated for.
     * @param index The position of the atom in the molecule.
     * @param params The {@link ECFPParameters} that describes the current configuration.
     * @return The initial identifier of the atom.
     */
    private int getInitialAtomId(final Molecule mol, MolAtom atom, int index, ECFPParameters params) {
        if (log.isTraceEnabled()) log.trace("Initial for a #" + index);

        ArrayList<Integer> array = new ArrayList<Integer>();
        for (Integer i : params.stdProperties){
            array.add(Integer.valueOf(getStandardAtomProperty(i, atom, index)));
            if (log.isTraceEnabled()) log.trace("    Standard property " + i + ": " + (array.get(array.size() - 1)));
        }

        for (ChemJEP jep : params.customProperties){
            array.add(Integer.valueOf(getCustomAtomProperty(jep, mol, index)));
            if (log.isTraceEnabled()) log.trace("    Custom property:     " + (array.get(array.size() - 1)));
        }
	    return getHashCode(array);
    }


    /* Helper class for comparing neighbour description (bond type, endpoint identifier) pairs.
     * This class will be used for ordering the neighbourhood of atoms, which is necessary during
     * the stereo invariant identifier generation.
     */
    private static class LigandData implements Comparable {

        /* A code describing the bond type between the parent atom and the neighbour, which is
         * to be described in the current instance.
         */
        int bond;
        /* Identifier of the neighbour, corresponding to {@code bond} in the current instance. */
        int id;

        /**
         * LigandData constructor.
         * @param bond A code describing the bond type between the parent atom and the neighbour.
         * @param id Identifier of the neighbour.
         */
        public LigandData(int bond, int id) {
            this.bond = bond;
            this.id = id;
        }

        /**
         * Performs the lexicographical comparison between two instances: first of their {@code bond}s,
         * and of their {@code id}s then. If {@code bond}s or {@code id}s are the same, the two instances
         * will be considered as equal in the given field.
         * @param o The {@link LigandData} instance to compare with.
         * @return {@code this.bond - o.bond} if the bonds differ, otherwise -1, 0 or 1
         *         according to the {@code id}s.
         */
        @Override
        public int compareTo(Object o) {

            LigandData other = (LigandData)o;

            // The subtraction cannot overflow only while bond type codes stay small; identifiers
            // can span the full int range, so they are compared explicitly.
            if (bond != other.bond) 
                return bond - other.bond;

            if (id != other.id) 
                return id < other.id ? -1 : 1;

            return 0;
        }
    }


    /* Base class for different representations of ECFP features (its descendants are used to
     * represent ECFP features in the features[] array in the generator).
     */
    private static class Feature implements Comparable {

        /* The iteration index the feature belongs to (could be 0 ... maxIter). */
        int iter;
        /* The starting atom of the feature (some non-negative number less than the number of atoms in
         * the molecule).
         */
        int atom;
        /* The actual value of the identifier. */
        int value;

        public Feature(int iter, int atom, int value) {
            this.iter = iter;
            this.atom = atom;
            this.value = value;
        }

        public void addToSet(int bond) {}
        public void addToSet(Feature other) {}

        /* We do not implement this for this base class as this will be implemented by the
         * synonym in the derived class.
         */
        @Override
        public int compareTo(Object o) { return 0; }
    }


    /* Feature class to be used for ECFP of molecules with at most 64 bonds. */
    private static class SmallFeature extends Feature {

        /* Contains the bond set. Its i.th bit indicates whether the i.th bond within the molecule
         * belongs to this feature or not.  Only 64 bonds are supported; if more bonds are involved,
         * a GeneralFeature is used.
         */
        long set = 0;

        public SmallFeature(int iter, int atom, int value) {
            super(iter, atom, value);
        }

        @Override
        public void addToSet(int bond) {
            set |= (1L << bond);
        }

        @Override
        public void addToSet(Feature other) {
            set |= ((SmallFeature)other).set;
        }

        @Override
        public int compareTo(Object o) {

            SmallFeature other = (SmallFeature)o;

            // Ordering by the bond set first brings equal sets together for the duplicate filter;
            // within a set, lower iterations sort first.
            if (set != other.set) 
                return set < other.set ? -1 : 1;
            if (iter != other.iter) 
                return iter - other.iter;
            if (value != other.value) 
                return value < other.value ? -1 : 1;

            return 0;
        }
    }


    /* This feature class will be used when the whole molecule contains more than 'small' number of
     * bonds.
     */
    private static class GeneralFeature extends Feature {

        /* Contains the bond set. The individual elements of the bond index array contain bond
         * indices, i.e. the bonds belonging to this feature.
         */
        TreeSet<Integer> set = new TreeSet<Integer>();
        /* Calculated from the size of the bond set and the bond indices within the set.
         * Features with equal hashcodes are further compared by their bond sets.
         */
        int hash = 0;

        public GeneralFeature(int iter, int atom, int value) {
            super(iter, atom, value);
        }

        @Override
        public void addToSet(int bond) {
            set.add(Integer.valueOf(bond));
        }

        @Override
        public void addToSet(Feature other) {
            set.addAll(((GeneralFeature)other).set);
        }

        @Override
        public int compareTo(Object o) {

            GeneralFeature other = (GeneralFeature)o;

            if (hash != other.hash) 
                return hash < other.hash ? -1 : 1;
            if (iter != other.iter) 
                return iter - other.iter;
            if (value != other.value) 
                return value < other.value ? -1 : 1;

            return 0;
        }

        public void updateHashCode() {
            hash = set.size();
            for (Integer x : set) hash = (hash * 691) ^ x.intValue();
        }
    }


    /**
     * Generates the initial (0. level) identifiers. During the generation process the features of the atoms
     * are stored in the {@link #features} attribute, where {@code features[i]} corresponds to the atom calculated
     * from the {@code i % atomCount}th atom.
     * @param mol The {@link Molecule} for which the ECFP is computed.
     * @param params The {@link ECFPParameters} which contains the description of the calculation configuration.
     * @return {@code true} if the calculation may continue.
     */
    private boolean generateInitialIdentifiers(Molecule mol, ECFPParameters params) {

        checkLicense();

        // Integer division: an odd diameter is rounded down, so diameter 5 runs the same 2
        // iterations as diameter 4.
        maxIter = params.getDiameter() / 2;
        atomCount = mol.getAtomCount();
        bondCount = mol.getBondCount();
        // A bond set fits in one long only while every bond index is below 64, so up to 64 bonds
        // use SmallFeature and larger molecules use GeneralFeature with a TreeSet.
        smallFeatures = bondCount <= 64;

        // An empty molecule or a diameter below 0 yields no features; callers then return an empty
        // fingerprint or empty identifier matrix.
        if ((atomCount <= 0) || (maxIter < 0)) {
            return false;
        }

        itFactory = new IteratorFactory(mol, 14, 0);

        // One slot per atom per level, levels 0 to maxIter; e.g. diameter 4 gives maxIter 2 and,
        // for 10 atoms, 30 slots.
        features = new Feature[(maxIter + 1) * atomCount];
        Arrays.fill(features, null);

        nbCount = new int[atomCount];
        Arrays.fill(nbCount, 0);
        startInitialAtomIdCalc(mol, params);

        /* Generating iterator for checking atoms */
        for(IteratorFactory.AtomIterator ait = itFactory.createAtomIterator(); ait.hasNext();) {

            MolAtom a = ait.next();
            int i = mol.indexOf(a);
            int cnt = 0;

            for(IteratorFactory.BondNeighbourIterator nit = itFactory.createBondNeighbourIterator(a); nit.hasNext(); nit.next())
                cnt++;

            // The count is stored before getInitialAtomId runs, because standard properties 1, 2
            // and 9 read nbCount for this atom.
            nbCount[i] = cnt;
            int initId = getInitialAtomId(mol, a, i, params);

            if (smallFeatures)
	            features[i] = new SmallFeature(0, i, initId);
            else
	            features[i] = new GeneralFeature(0, i, initId);
        }

        return true;
    }


    /**
     * Performs the ECFP generation. The initial features must have been computed before this method is run,
     * since the computed features will be based on these initial ones.
     * @param mol The {@link Molecule} for which the ECFP is computed.
     */
    private void performIterations(Molecule mol) {

        int iter = 1;
        int base = 0;
        int curr = atomCount;

        // Level k is stored in features[k * atomCount .. (k+1) * atomCount - 1]; base points at
        // level k-1 and curr at level k, and both move forward by atomCount each round.
        while(iter <= maxIter) {

            /* Generating iterator for checking atoms */
            for(IteratorFactory.AtomIterator ait = itFactory.createAtomIterator(); ait.hasNext();) {

                MolAtom a = ait.next();
                int i = mol.indexOf(a);

                // The array is sized from the neighbour count taken in generateInitialIdentifiers
                // with the same iterator settings, so the loop below fills exactly nbCount[i]
                // slots.
                LigandData[] ldata = new LigandData[nbCount[i]];
                int nc = 0;

                for(IteratorFactory.BondNeighbourIterator nit = itFactory.createBondNeighbourIterator(a); nit.hasNext(); ) {

                    MolBond nb = nit.next();
                    MolAtom na = nb.getOtherAtom(a);
                    // Neighbour identifiers come from the previous level, which starts at base;
                    // reading from curr would mix in identifiers already computed on this level
                    // and make the result depend on atom order.
                    ldata[nc++] = new LigandData(nb.getType(), features[base + mol.indexOf(na)].value);
                }

                // Sorting the (bond type, neighbour identifier) pairs makes the hash independent
                // of the order in which neighbours are iterated, so equivalent atoms get the same
                // identifier.
                Arrays.sort(ldata);

                // Layout of the hashed array: iteration number, the atom's own previous
                // identifier, then one bond type and neighbour identifier pair per neighbour in
                // sorted order; e.g. an atom with 2 neighbours gives 6 entries.
                int hdata[] = new int[2 + 2 * ldata.length];

                hdata[0] = iter;
                hdata[1] = features[base + i].value;

                for(int j = 0; j != ldata.length; j++) {
                    hdata[2 * j + 2] = ldata[j].bond;
                    hdata[2 * j + 3] = ldata[j].id   ;
                }

                if (smallFeatures)
                    features[curr + i] = new SmallFeature(iter, i, getHashCode(hdata));
                else
                    features[curr + i] = new GeneralFeature(iter, i, getHashCode(hdata));

                for(IteratorFactory.BondNeighbourIterator nit = itFactory.createBondNeighbourIterator(a); nit.hasNext();) {

                    MolBond nb = nit.next();
                    MolAtom na = nb.getOtherAtom(a);

                    features[curr + i].addToSet(mol.indexOf(nb));
                    // The new feature's bond set is the union of the bonds to each neighbour and
                    // the previous-level sets of those neighbours, so at level k it covers all
                    // bonds within k bonds of the atom.
                    features[curr + i].addToSet(features[base + mol.indexOf(na)]);
                }

            }
            iter++;
            base += atomCount;
            curr += atomCount;
        }

        // Both arrays are only needed while identifiers are built; clearing them lets a reused
        // generator drop per-molecule state, and startInitialAtomIdCalc recreates the classifier
        // only when property 10 is requested.
        nbCount = null;
        classifier = null;

    }


    /**
     * Removes duplicated incidence sets in the {@link #features} attribute. The remaining features are
     * collected in the {@link #filteredFeatures} list.
     */
    @SuppressWarnings("unchecked")
    private void removeSetDuplications() {

        int fcount = 0;
        for(Feature f : features)
            if (f != null)
                fcount++;

        // GeneralFeature.compareTo reads hash, so the hashes must be filled in before the sort
        // below; SmallFeature compares its long set directly and needs no such step.
        if (!smallFeatures)
            for(Feature f : features)
                if (f != null)
                    ((GeneralFeature)f).updateHashCode();

    	Feature[] sortedFeatures = null;
	
        // Every slot is filled after the iterations, so the copy is needed only when some atom was
        // not visited by the atom iterator and its slot stayed null.
        if (fcount == features.length)
            sortedFeatures = features;
        else {
            sortedFeatures = new Feature[fcount];
            fcount = 0;
            for(Feature f : features)
                if (f != null)
                    sortedFeatures[fcount++] = f;
        }

        // Sorting here uses the subclass compareTo, which orders by bond set or its hash first,
        // then iteration, then value; for equal sets the lower iteration comes first, so the first
        // and smallest feature covering a bond set is the one kept.
        Arrays.sort(sortedFeatures);

        filteredFeatures = new ArrayList<Feature>();

        if (sortedFeatures.length == 0)
            return;

        if (smallFeatures) {

            int cnt = 0;

            filteredFeatures.add(sortedFeatures[0]);
            cnt++;

            for(int i = 1; i != sortedFeatures.length; i++) {
                Feature cf = sortedFeatures[i];
                // Sorting puts equal bond sets next to each other, so comparing with the last kept
                // feature is enough to drop a repeat; level 0 features are always kept, because
                // they all have an empty bond set and would otherwise collapse into one.
                if (cf.iter == 0 || ((SmallFeature)cf).set != ((SmallFeature)filteredFeatures.get(cnt - 1)).set) {
                    filteredFeatures.add(cf);
                    cnt++;
                }
            }
        } else {

            int cnt = 0, block = 0;

            filteredFeatures.add(sortedFeatures[0]);
            cnt++;

            for(int i = 1; i != sortedFeatures.length; i++) {

                Feature cf = sortedFeatures[i];

                // Sorting is by hash first, so features with the same hash form a contiguous block
                // starting at index block of the filtered list; a new feature is compared by full
                // bond set only against that block, since equal hashes do not imply equal sets.
                if (((GeneralFeature)cf).hash == ((GeneralFeature)filteredFeatures.get(block)).hash) {
                    if (cf.iter != 0) {
                        boolean ins = true;
                        for(int j = block; j != cnt; j++)
                            if (((GeneralFeature)cf).set.equals(((GeneralFeature)filteredFeatures.get(j)).set)) {
                                ins = false;
                                break;
                            }

                        if (ins) {
                            filteredFeatures.add(cf);
                            cnt++;
                        }
                    } else {
                        filteredFeatures.add(cf);
                        cnt++;
                    }
                } else {
                    // A new hash value starts a new block; the feature is kept without a set
                    // comparison because no earlier kept feature can share its hash.
                    block = cnt;
                    filteredFeatures.add(cf);
                    cnt++;
                }
            }
        }
    }
    
    /**
     * Removes duplicated identifier values in the {@link #filteredFeatures} list.
     * These will be the bit positions in the fingerprint.
     * @return The remaining identifiers (to be used with {@link ECFP#fromIdentiferSet(Set)}).
     */
    private Set<Integer> removeValueDuplications() {
        TreeSet<Integer> idSet = new TreeSet<Integer>();
        for(int i = 0; i != filteredFeatures.size(); i++)
            idSet.add(Integer.valueOf(filteredFeatures.get(i).value));
        return idSet;
    }

    /**
     * Generates the fingerprint of a given molecule for {@link ECFP}.
     * No value duplication checks take place if 
     * {@link ECFPParameters#getKeepCounts() keepCounts} is {@code true}.
     * @param mol The {@link Molecule} to compute the fingerprint for.
     * @param ecfp The {@link ECFP} to set the fingerprint of.
     * @param params The {@link ECFPParameters} which describes the calculation configuration.
     */
    private void generateECFP(Molecule mol, ECFP ecfp, ECFPParameters params) {

        /* Generation is done iteratively:
         * Level 0: Initial identifier calculation
         * Level k: based on the level (k-1) features.
         * The basic algorithm:
         * - Cycle over the prescribed number of iterations.
         * - For cycle over the atoms of the molecule and compute features based on features of the previous layer.
         * After the cycle over the layers is done, filtering will be run.
         */
        boolean valid = generateInitialIdentifiers(mol, params);
        if (valid) {
            performIterations(mol);
            removeSetDuplications();

            // With keepCounts, identifiers that occur for more than one kept bond set are passed
            // on as repeats; otherwise they are reduced to a set of unique values.
            if (params.getKeepCounts()) {
                int[] ids = new int[filteredFeatures.size()];
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = filteredFeatures.get(i).value;
                }
                ecfp.fromIntArray(ids);
            } else {
                ecfp.fromIdentiferSet(removeValueDuplications());
            }
        } else {
            ecfp.fromIntArray(new int[0]);
        }
    }

    /**
     * Generates the identifiers for a given molecule.
     * @param mol The {@link Molecule} for which the identifiers are computed.
     * @param params The {@link ECFPParameters} that describes the calculation configuration.
     * @return A matrix: {@code ids[iter][atomIdx]} contains the identifier of the
     *         {@code atomIdx} atom on level {@code iter}.
     */
    Integer[][] generateIdentifiers(Molecule mol, ECFPParameters params) {

        boolean valid = generateInitialIdentifiers(mol, params);

        if (valid) {

            performIterations(mol);
            removeSetDuplications();

            Integer ids[][] = new Integer[maxIter + 1][];
            for(int i = 0; i <= maxIter; i++) {
                ids[i] = new Integer[atomCount];
                Arrays.fill(ids[i], null);
            }
            // Features removed as duplicates leave null at their [iter][atom] position in the
            // returned matrix.
            for(Feature f : filteredFeatures)
                ids[f.iter][f.atom] = Integer.valueOf(f.value);
            return ids;
        }

        // When generation stopped early because of the diameter, no levels exist; when it stopped
        // because the molecule had no atoms, each level gets an empty row.
        if (maxIter < 0)
            return new Integer[0][];

        Integer ids[][] = new Integer[maxIter + 1][];
        for(int i = 0; i <= maxIter ; i++) {
            ids[i] = new Integer[0];
        }
        return ids;
    }

    /**
     * Stringifies a molecule as SMILES.
     * Needs for the logging.
     * It calls MolExporter.
     * @param m The {@link Molecule} to convert.
     * @return The molecule as a SMILES string, or a fallback description.
     */
    private static String molToString(Molecule m) {
        // Used only for trace logging, so each export failure falls back to a less strict format
        // and finally to a plain count, never throwing.
        try {
            return MolExporter.exportToFormat(m, "smiles");
        } catch (Exception e) {
            try {
                return "(cxsmiles): " + MolExporter.exportToFormat(m, "cxsmiles");
            } catch (Exception f) {
                try {
                    return "(cxsmarts): " + MolExporter.exportToFormat(m, "cxsmarts");
                } catch (Exception g) {
                    return "A molecule with " + m.getAtomCount()+ " atoms and " + m.getBondCount() + " bonds.";
                }
            }
        }
    }

}
