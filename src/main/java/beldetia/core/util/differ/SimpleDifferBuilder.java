package beldetia.core.util.differ;

/**
 * Implementation of the DifferBuilder interface.
 * <p/>
 * The primary use of this class is to build the default, chemical,
 * colored graph and topology Differs.
 * <p/>
 * It is also possible to selectively turn off specific
 * features of the back-end StructureDiffer.
 *
 * @see DifferBuilder
 * @see Differ
 * @see StructureDiffer
 */
// todo NOT SYNCHRONIZED
@SuppressWarnings("unused")
public class SimpleDifferBuilder implements DifferBuilder {

    /**
     * Setters and createDiffer mutate shared state without locking, so one instance must not be
     * used from several threads at once.
     */
    private AtomDiffer atom;
    private BondDiffer bond;
    private SgroupDiffer sg;
    private StructureDiffer.ComparisonDirection direction;

    /**
     * Creates the default atom differ.
     *
     * @return a new DefaultAtomDiffer
     */
    public static DefaultAtomDiffer createDefaultAtomDiffer() {
        return new DefaultAtomDiffer();
    }

    /**
     * Creates the default bond differ.
     *
     * @return a new DefaultBondDiffer
     */
    public static DefaultBondDiffer createDefaultBondDiffer() {
        return new DefaultBondDiffer();
    }

    /**
     * Creates the default differ.
     *
     * @return a StructureDiffer built from the default differs
     * @see DefaultAtomDiffer
     */
    public static Differ createDefaultDiffer() {
        return new StructureDiffer(new DefaultAtomDiffer(),
            new DefaultBondDiffer(),
            new DefaultSgroupDiffer(),
            StructureDiffer.ComparisonDirection.CHILD_CLASS,
            new MoleculeGraphDiffer(),
            new MoleculeDiffer(),
            new RgMoleculeDiffer(),
            new RxnMoleculeDiffer(),
            new MDocumentDiffer());
    }

    /**
     * Get the differ builder for the chemical-based differ instance.
     *
     * @return the differ builder
     */
    public static SimpleDifferBuilder getChemicalDifferBuilder() {
        SimpleDifferBuilder b = new SimpleDifferBuilder();
        b.setAtomDiffer(createChemicalAtomDiffer());
        b.setBondDiffer(createChemicalBondDiffer());
        // This also sets the chemical atom differ again, so the call on the line above is
        // repeated.
        setChemicalDifferIgnores(b);
        return b;
    }

    /**
     * Creates the an atom differ limited for atoms only comparison
     * <p/>
     * Checks for atom attributes.
     *
     * @return the differ
     */
    public static DefaultAtomDiffer createChemicalAtomDiffer() {
        DefaultAtomDiffer dad = new DefaultAtomDiffer();
        dad.ignoreSelection(true);
        dad.ignoreSetSeq(true);
        return dad;
    }

    /**
     * Creates a bond differ for bond only comparison
     * <p/>
     * Checks for bond attributes.
     *
     * @return the differ
     */
    public static DefaultBondDiffer createChemicalBondDiffer() {
        return new DefaultBondDiffer();
    }

    /**
     * Builds the chemical differ
     *
     * @return the differ
     */
    public static Differ createChemicalDiffer() {
        return getChemicalDifferBuilder().createDiffer();
    }

    /**
     * Sets the structure-level ignores on the builder; the atom differ set here replaces any atom
     * differ set earlier.
     */
    private static void setChemicalDifferIgnores(SimpleDifferBuilder b) {
        b.ignoreComment(true);
        b.ignoreName(true);
        b.ignoreInputFormat(true);
        b.ignoreDocument(true);
        b.ignoreProperties(true);
        b.ignoreBondDirection(true);
        b.setAtomDiffer(createChemicalAtomDiffer());

    }

    /**
     * Get the differ builder for the colored graph differ instance.
     *
     * @return the differ builder
     */
    public static SimpleDifferBuilder getColoredGraphDifferBuilder() {
        SimpleDifferBuilder b = new SimpleDifferBuilder();

        // The ignores come first because setChemicalDifferIgnores installs the chemical atom
        // differ, which the colored atom differ then replaces; reversing the order would leave the
        // chemical one.
        setColoredGraphDifferIgnores(b);

        DefaultAtomDiffer ad = createColoredAtomDiffer();
        b.setAtomDiffer(ad);

        DefaultBondDiffer bd = createColoredBondDiffer();
        b.setBondDiffer(bd);
        return b;

    }

    /**
     * Builds the colored graph differ
     *
     * @return the differ
     */
    public static Differ createColoredGraphDiffer() {
        return getColoredGraphDifferBuilder().createDiffer();
    }

    private static void setColoredGraphDifferIgnores(SimpleDifferBuilder b) {
        // The chemical ignores are the base, so anything ignored by the chemical differ is also
        // ignored here.
        setChemicalDifferIgnores(b);
        b.ignoreBondDirection(true);
        b.ignoreDimension(true);
        b.ignoreDoubleBondStereo(true);
        b.ignoreParity(true);
        b.ignoreReactionArrow(true);
        b.ignoreMultiStepReaction(true);
        b.ignoreSuperatom(true);
        b.ignoreSgroups(true);

    }

    /**
     * Get the differ builder for the topology-based differ instance.
     * <p/>
     * Uses the colored graph ignores with a topology atom differ, which
     * also ignores the atomic number, and a topology bond differ.
     *
     * @return the differ builder
     */
    public static SimpleDifferBuilder getTopologyDifferBuilder() {
        SimpleDifferBuilder b = new SimpleDifferBuilder();
        // The atom differ that this installs is replaced on the next line by the topology one.
        setColoredGraphDifferIgnores(b);
        b.setAtomDiffer(createTopologyAtomDiffer());
        b.setBondDiffer(createTopologyBondDiffer());
        return b;
    }

    /**
     * Creates the an atom differ limited for atoms only comparison
     * <p/>
     * Ignores the atomic number.
     *
     * @return the differ
     */
    public static DefaultAtomDiffer createTopologyAtomDiffer() {
        // Starts from the colored atom differ, so everything it ignores stays ignored, and the
        // atomic number is added.
        DefaultAtomDiffer dad = createColoredAtomDiffer();
        dad.ignoreAtomicNumber(true);
        return dad;
    }

    /**
     * Creates a bond differ for bond only comparison
     * <p/>
     * Checks for bond attributes.
     *
     * @return the differ
     */
    public static DefaultBondDiffer createTopologyBondDiffer() {
        return new DefaultBondDiffer();
    }

    /**
     * Builds the topology differ
     *
     * @return the differ
     */
    public static Differ createTopologyDiffer() {
        return getTopologyDifferBuilder().createDiffer();
    }

    /**
     * Creates an atom differ for the colored graph comparison
     * <p/>
     * Ignores most atom attributes, but compares the set sequence.
     *
     * @return the differ
     */
    public static DefaultAtomDiffer createColoredAtomDiffer() {
        DefaultAtomDiffer ad = new DefaultAtomDiffer();
        ad.ignoreCoordinates(true);
        ad.ignoreAliasString(true);
        ad.ignoreAtomMap(true);
        ad.ignoreAtomStereo(true);
        ad.ignoreBicycloStereoDescriptors(true);
        ad.ignoreCharge(true);
        ad.ignoreChirality(true);
        ad.ignoreElectronProperty(true);
        ad.ignoreExtraLabel(true);
        ad.ignoreExtraLabelColor(true);
        ad.ignoreExtraLabel(true);
        ad.ignoreHybridizationState(true);
        ad.ignoreImplicitHCount(true);
        ad.ignoreLabelCenter(true);
        ad.ignoreLeftName(true);
        ad.ignoreNonQueryImplicitHCount(true);
        ad.ignoreParity(true);
        ad.ignoreProperties(true);
        ad.ignoreQueryProperties(true);
        ad.ignoreQueryString(true);
        ad.ignoreRadical(true);
        ad.ignoreRadicalCount(true);
        ad.ignoreReactionStereo(true);
        ad.ignoreRightName(true);
        ad.ignoreStereoGroupNumber(true);
        ad.ignoreStereoGroupType(true);
        ad.ignoreValenceProperty(true);
        ad.ignoreSelection(true);
        // The set sequence stays compared, so atoms in different sets count as different.
        ad.ignoreSetSeq(false);
        return ad;
    }

    /**
     * Creates a bond differ for the colored graph comparison
     * <p/>
     * Ignores the display, query, reacting center and stereo bond attributes.
     *
     * @return the differ
     */
    public static DefaultBondDiffer createColoredBondDiffer() {
        DefaultBondDiffer bd = new DefaultBondDiffer();
        bd.ignoreBoldProperty(true);
        bd.ignoreHashedProperty(true);
        bd.ignoreDynamicType(true);
        bd.ignoreQueryStringProperties(true);
        bd.ignoreReactingCenterProperties(true);
        bd.ignoreStereo1Properties(true);
        bd.ignoreStereo2Properties(true);
        bd.ignoreStereoQueryProperties(true);
        return bd;
    }

    /**
     * These differs are created per builder and are handed to every differ that createDiffer
     * builds, so ignore calls made after createDiffer still affect differs already built.
     */
    private final MoleculeGraphDiffer mg;
    private final MoleculeDiffer mol;
    private final RgMoleculeDiffer rg;
    private final RxnMoleculeDiffer rxn;
    private final MDocumentDiffer doc;

    {
        mg = new MoleculeGraphDiffer();
        mol = new MoleculeDiffer();
        rg = new RgMoleculeDiffer();
        rxn = new RxnMoleculeDiffer();
        doc = new MDocumentDiffer();

    }

    /**
     * Create a differ based on the current parameters, using defaults
     * for the ones not set
     *
     * @return the differ created based on the parameters
     */
    @Override
    public Differ createDiffer() {
        // Unset differs and the direction are filled with defaults and stored, so later calls
        // reuse the same atom, bond and sgroup differ instances.
        if (atom == null) {
            atom = new DefaultAtomDiffer();
        }
        if (bond == null) {
            bond = new DefaultBondDiffer();
        }
        if (sg == null) {
            sg = new DefaultSgroupDiffer();
        }
        if (direction == null) {
            // CHILD_CLASS matches the direction used by createDefaultDiffer.
            direction = StructureDiffer.ComparisonDirection.CHILD_CLASS;
        }
        return new StructureDiffer(atom, bond, sg, direction, mg, mol, rg, rxn, doc);
    }


    /**
     * Returns the internal AtomDiffer
     *
     * @return the AtomDiffer of this
     */
    public AtomDiffer getAtomDiffer() {
        return atom;
    }

    /**
     * Returns the internal BondDiffer
     *
     * @return the BondDiffer of this
     */
    public BondDiffer getBondDiffer() {
        return bond;
    }

    /**
     * Sets the AtomDiffer of this
     *
     * @param differ the AtomDiffer to set
     */
    public void setAtomDiffer(AtomDiffer differ) {
        this.atom = differ;
    }

    /**
     * Sets the BondDiffer of this
     *
     * @param differ the BondDiffer to set
     */
    public void setBondDiffer(BondDiffer differ) {
        this.bond = differ;
    }

    /**
     * Sets the SgroupDiffer of this
     *
     * @param differ the SgroupDiffer to set
     */
    public void setSgroupDiffer(SgroupDiffer differ) {
        this.sg = differ;
    }

    /**
     * Sets the comparison direction
     *
     * @param m the direction type
     * @see beldetia.core.util.differ.StructureDiffer.ComparisonDirection
     */
    public void setComparisonDirection(StructureDiffer.ComparisonDirection m) {
        this.direction = m;
    }

    /**
     * Ignore name in all Differs
     *
     * @param b bit
     */
    public void ignoreName(boolean b) {
        mg.ignoreName(b);
        mol.ignoreName(b);
        rg.ignoreName(b);
        rxn.ignoreName(b);
    }

    /**
     * Ignore dimension in all Differs
     *
     * @param b bit
     */
    public void ignoreDimension(boolean b) {
        mg.ignoreDimension(b);
        mol.ignoreDimension(b);
        rg.ignoreDimension(b);
        rxn.ignoreDimension(b);
    }

    /**
     * Ignore bond count in all Differs
     *
     * @param b bit
     */
    public void ignoreBondCount(boolean b) {
        mg.ignoreBondCount(b);
        mol.ignoreBondCount(b);
        rg.ignoreBondCount(b);
        rxn.ignoreBondCount(b);
    }

    /**
     * Ignore atom count in all Differs
     *
     * @param b bit
     */
    public void ignoreAtomCount(boolean b) {
        mg.ignoreAtomCount(b);
        mol.ignoreAtomCount(b);
        rg.ignoreAtomCount(b);
        rxn.ignoreAtomCount(b);
    }

    /**
     * Ignore atoms in all Differs
     *
     * @param b bit
     */
    public void ignoreAtoms(boolean b) {
        mg.ignoreAtoms(b);
        mol.ignoreAtoms(b);
        rg.ignoreAtoms(b);
        rxn.ignoreAtoms(b);
    }

    /**
     * Ignore bonds in all Differs
     *
     * @param b bit
     */
    public void ignoreBonds(boolean b) {
        mg.ignoreBonds(b);
        mol.ignoreBonds(b);
        rg.ignoreBonds(b);
        rxn.ignoreBonds(b);
    }

    /**
     * Ignore bond direction in all Differs
     *
     * @param b bit
     */
    public void ignoreBondDirection(boolean b) {
        mg.ignoreBondDirection(b);
        mol.ignoreBondDirection(b);
        rg.ignoreBondDirection(b);
        rxn.ignoreBondDirection(b);
    }

    /**
     * Ignore properties in all Differs
     *
     * @param b bit
     */
    public void ignoreProperties(boolean b) {
        mg.ignoreProperties(b);
        mol.ignoreProperties(b);
        rg.ignoreProperties(b);
        rxn.ignoreProperties(b);
    }

    /**
     * Ignore doubleBondStereo in all Differs
     *
     * @param b bit
     */
    public void ignoreDoubleBondStereo(boolean b) {
        mg.ignoreDoubleBondStereo(b);
        mol.ignoreDoubleBondStereo(b);
        rg.ignoreDoubleBondStereo(b);
        rxn.ignoreDoubleBondStereo(b);
    }

    /**
     * Ignore parity in all Differs
     *
     * @param b bit
     */
    public void ignoreParity(boolean b) {
        mg.ignoreParity(b);
        mol.ignoreParity(b);
        rg.ignoreParity(b);
        rxn.ignoreParity(b);
    }

    /**
     * Ignore ligand order in all Differs
     *
     * @param b bit
     */
    public void ignoreLigandOrder(boolean b) {
        mg.ignoreLigandOrder(b);
        mol.ignoreLigandOrder(b);
        rg.ignoreLigandOrder(b);
        rxn.ignoreLigandOrder(b);
    }

    /**
     * Ignore link nodes; the reaction Differ ignores atoms instead
     *
     * @param b bit
     */
    public void ignoreLinkNode(boolean b) {
        mg.ignoreLinkNode(b);
        mol.ignoreLinkNode(b);
        rg.ignoreLinkNode(b);
        // The reaction differ has no link-node switch here, so it ignores all atoms instead, which
        // is broader than link nodes alone.
        rxn.ignoreAtoms(b);
    }

    /**
     * The graph differ is not told, so it keeps its own input-format setting.
     */
    public void ignoreInputFormat(final boolean ignore) {
        mol.ignoreInputFormat(ignore);
        rg.ignoreInputFormat(ignore);
        rxn.ignoreInputFormat(ignore);
    }

    public void ignoreComment(final boolean ignore) {
        mol.ignoreComment(ignore);
        rg.ignoreComment(ignore);
        rxn.ignoreComment(ignore);
    }

    public void ignoreSgroupCount(final boolean ignore) {
        mol.ignoreSgroupCount(ignore);
        rg.ignoreSgroupCount(ignore);
        rxn.ignoreSgroupCount(ignore);
    }

    public void ignoreSgroups(final boolean ignore) {
        mol.ignoreSgroups(ignore);
        rg.ignoreSgroups(ignore);
        rxn.ignoreSgroups(ignore);
    }

    /**
     * Only the R-group differ is affected.
     */
    public void ignoredRgroup(final boolean b) {
        rg.ignoreRgroups(b);
    }

    public void ignoreMultiStepReaction(final boolean b) {
        rxn.ignoreMultiStepReaction(b);
    }

    public void ignoreReactionArrow(final boolean b) {
        rxn.ignoreReactionArrow(b);
    }

    /**
     * This and the other atom and bond set display switches reach only the document differ.
     */
    public void ignoreAtomSetColorMode(final boolean ignore) {
        doc.ignoreAtomSetColorMode(ignore);
    }

    public void ignoreAtomSetColors(final boolean ignore) {
        doc.ignoreAtomSetColors(ignore);
    }

    public void ignoreAtomSetFonts(final boolean ignore) {
        doc.ignoreAtomSetFonts(ignore);
    }

    // No-op.
    public void ignoreAtomSelection(final boolean ignore) {
    }

    public void ignoreBondSetColorMode(final boolean ignore) {
        doc.ignoreBondSetColorMode(ignore);
    }

    public void ignoreBondSetColors(final boolean ignore) {
        doc.ignoreBondSetColors(ignore);
    }

    public void ignoreBondSetThickness(final boolean ignore) {
        doc.ignoreBondSetThickness(ignore);
    }

    /**
     * The document differ itself is left out; only the four structure differs change.
     */
    public void ignoreDocument(boolean b) {
        mg.ignoreDocument(b);
        mol.ignoreDocument(b);
        rg.ignoreDocument(b);
        rxn.ignoreDocument(b);

    }

    public void ignoreSgroupGraph(boolean ignore) {
        mol.ignoreSgroupGraph(ignore);
        rg.ignoreSgroupGraph(ignore);
        rxn.ignoreSgroupGraph(ignore);
    }

    public void ignoreSuperatom(boolean ignore) {
        mol.ignoreSuperatom(ignore);
        rg.ignoreSuperatom(ignore);
        rxn.ignoreSuperatom(ignore);
    }

    public void ignoreSgroups(int sgroupType, boolean ignore) {
        mol.ignoreSgroups(sgroupType, ignore);
        rg.ignoreSgroups(sgroupType, ignore);
        rxn.ignoreSgroups(sgroupType, ignore);
    }
}
