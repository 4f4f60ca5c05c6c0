/*
 * Answers which structure features each export format can hold, and which features of a given
 * molecule a format would drop. A static initializer builds one FeatureCollection per format
 * family, often by copying an earlier one and then adding, removing or merging sets, and registers
 * them in a map keyed by MFileFormat. Several format constants share one collection object.
 * Lookups by enum or by format string return a new FeatureCollection built from the stored entry.
 * getNonSupportedFeatures subtracts a format's set from the features collected from a molecule.
 */
package beldetia.formats;

import beldetia.struc.Molecule;
import beldetia.struc.SgroupType;
import beldetia.struc.features.AminoAcidSgroupFeature;
import beldetia.struc.features.AtomFeature;
import beldetia.struc.features.BondFeature;
import beldetia.struc.features.DataSgroupFeature;
import beldetia.struc.features.FeatureCollection;
import beldetia.struc.features.FeatureCollector;
import beldetia.struc.features.FeatureType;
import beldetia.struc.features.MoleculeFeature;
import beldetia.struc.features.MoleculeType;
import beldetia.struc.features.MulticenterSgroupFeature;
import beldetia.struc.features.ReactionFeature;
import beldetia.struc.features.RgMoleculeFeature;
import beldetia.struc.features.SgroupFeature;
import beldetia.struc.features.SuperatomSgroupFeature;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * This class defines functions to query the features supported by different formats.
 */
public class Features {
    /**
     * Divides a format name from its options in a format string such as "fmt:opts"; only the first
     * occurrence is used to cut the string.
     */
    private final static char SEPARATOR = ':';
    /**
     * Filled once in the static block and only read afterwards; getFormatFeatures hands out new
     * collections built from these entries rather than the stored objects themselves.
     */
    private final static Map<MFileFormat, FeatureCollection> formatFeatureMapping;

    /**
     * The result is the molecule's own collected features with every feature the format supports
     * removed. For an unrecognised format the format set is empty, so every collected feature of
     * the molecule comes back as unsupported.
     */
    public static FeatureCollection getNonSupportedFeatures(Molecule molecule, String format) {
        FeatureCollection moleculeFeatures = FeatureCollector.collectFeatures(molecule);
        // Goes through the string overload, so option suffixes after the separator do not prevent
        // a match.
        FeatureCollection formatFeatures = getFormatFeatures(format);

        // Removes from moleculeFeatures in place, which is why that same object is returned;
        // formatFeatures is a new collection, not the map entry, so the stored table is not the
        // first argument here.
        FeatureCollector.removeAll(moleculeFeatures, formatFeatures);

        return moleculeFeatures;
    }

    /**
     * Any format without an entry in the map, including formats such as PDB or peptide that the
     * static block never registers, gets an empty collection rather than null.
     */
    public static FeatureCollection getFormatFeatures(MFileFormat mFileFormat) {
        FeatureCollection features = formatFeatureMapping.get(mFileFormat);
        if (features != null) {
            // A new collection is built from the stored one so callers receive their own object
            // instead of the shared map entry.
            return new FeatureCollection(features);
        } else {
            return new FeatureCollection();
        }
    }
    /**
     * Returns the features supported by the given format; options after the separator are ignored.
     */
    public static FeatureCollection getFormatFeatures(String format) {
        MFileFormat[] mff;
        // The whole string is tried first, so a format name that itself matches is accepted as
        // given; only the first match found is used.
        mff = MFileFormatUtil.findFormats(format, 1L, 1L);
        if (mff.length > 0)
            return getFormatFeatures(mff[0]);

        // Reached only when the full string matched nothing. For "fmt:opts", colon is 3 and the
        // lookup below retries with "fmt"; without a colon the same string is retried unchanged.
        int colon = format.indexOf(SEPARATOR);
        //format contains options
        if (colon >= 0)
            //format type is only considered
            format = format.substring(0, colon);

        mff = MFileFormatUtil.findFormats(format, 1L, 1L);
        if (mff.length > 0)
            return getFormatFeatures(mff[0]);

        // Neither the full string nor its name part matched, so no feature counts as supported for
        // this format.
        return new FeatureCollection();
    }

    static {
        // The MRV set takes every constant of each feature enum, so for this format
        // getNonSupportedFeatures removes every feature category filled here.
        FeatureCollection MRV = new FeatureCollection();
        MRV.setAminoAcidSgroupFeatures(EnumSet.allOf(AminoAcidSgroupFeature.class));
        MRV.setAtomFeatures(EnumSet.allOf(AtomFeature.class));
        MRV.setBondFeatures(EnumSet.allOf(BondFeature.class));
        MRV.setDataSgroupFeatures(EnumSet.allOf(DataSgroupFeature.class));
        MRV.setMoleculeFeatures(EnumSet.allOf(MoleculeFeature.class));
        MRV.setMoleculeTypes(EnumSet.allOf(MoleculeType.class));
        MRV.setMulticenterFeatures(EnumSet.allOf(MulticenterSgroupFeature.class));
        MRV.setReactionFeatures(EnumSet.allOf(ReactionFeature.class));
        MRV.setSgroupFeatures(EnumSet.allOf(SgroupFeature.class));
        MRV.setSgroupTypes(EnumSet.allOf(SgroupType.class));
        MRV.setSuperatomSgroupFeatures(EnumSet.allOf(SuperatomSgroupFeature.class));
        // Markush features have no setter used here and are stored through put with
        // FeatureType.MARKUSH.
        MRV.put(FeatureType.MARKUSH, EnumSet.allOf(RgMoleculeFeature.class));

        // The SMILES set is a plain whitelist: no coordinates, no S-group types or features and no
        // Markush molecule type are put, so molecules using those report them as unsupported.
        FeatureCollection SMILES = new FeatureCollection();
        SMILES.put(FeatureType.MOLECULE, EnumSet.of(MoleculeFeature.NAME, 
                MoleculeFeature.PROPERTY,
                MoleculeFeature.ABSOLUTE_STEREO));
        SMILES.put(FeatureType.MOLECULE_TYPE, EnumSet.of(MoleculeType.MOLECULE, 
                MoleculeType.REACTION));
        SMILES.put(FeatureType.ATOM, EnumSet.of(AtomFeature.ANY_ATOM,
                AtomFeature.ATOM_MAPPING,
                AtomFeature.ATOM_TYPE,
                AtomFeature.CHARGE,
                AtomFeature.IMPLICIT_HYDROGEN_ON_AROMATIC_N_P_AS,
                AtomFeature.ISOTOPE,
                AtomFeature.PARITY_ALLENE,
                AtomFeature.PARITY_TETRAHEDRAL,
                AtomFeature.PARITY_GLOBAL,
                AtomFeature.PARITY_LOCAL,
                AtomFeature.RADICAL));
        SMILES.put(FeatureType.BOND, EnumSet.of(BondFeature.AROMATIC, 
                BondFeature.DOUBLE,
                BondFeature.SINGLE,
                BondFeature.TRIPLE,
                BondFeature.WEDGE,
                BondFeature.GLOBAL_DOUBLE_BOND_STEREO,
                BondFeature.LOCAL_DOUBLE_BOND_STEREO,
                BondFeature.E_Z_STEREO));
        SMILES.put(FeatureType.REACTION, EnumSet.of(ReactionFeature.AGENTS,
                ReactionFeature.NAME,
                ReactionFeature.ARROW_SINGLE));
        
        // SMARTS starts from the finished SMILES set and gains query atom features; the removal
        // below drops two SMILES atom features that this format does not list.
        FeatureCollection SMARTS = new FeatureCollection(SMILES);
        SMARTS.getAtomFeatures().addAll(EnumSet.of(AtomFeature.HETERO_ATOM, 
                AtomFeature.LIST_ATOM,
                AtomFeature.NOT_LIST_ATOM,
                AtomFeature.QUERY_PROPERTIES,
                AtomFeature.VALENCE_PROPERTY));
        SMARTS.getAtomFeatures().removeAll(EnumSet.of(AtomFeature.IMPLICIT_HYDROGEN_ON_AROMATIC_N_P_AS,
                AtomFeature.RADICAL));
        // These are the query bond kinds that SMILES lacks, such as any-bond and the
        // single/double/aromatic alternatives.
        SMARTS.getBondFeatures().addAll(EnumSet.of(BondFeature.ANY,
                BondFeature.DOUBLE_OR_AROMATIC,
                BondFeature.QUERY_STRING,
                BondFeature.SINGLE_OR_AROMATIC,
                BondFeature.SINGLE_OR_DOUBLE));

        // CXSMILES extends SMILES with Markush molecules and many atom-level extensions, including
        // coordinates, aliases, pseudo and R atoms and link nodes.
        FeatureCollection CXSMILES = new FeatureCollection(SMILES);
        CXSMILES.getMoleculeTypes().addAll(EnumSet.of(MoleculeType.MARKUSH));
        CXSMILES.getAtomFeatures().addAll(EnumSet.of(AtomFeature.HETERO_ATOM, 
                AtomFeature.ATOM_ALIAS,
                AtomFeature.ELECTRON_PROPERTY,
                AtomFeature.ENHANCED_STEREO,
                AtomFeature.ATOM_PROPERTY,
                AtomFeature.COORDINATES,
                AtomFeature.LINK_NODE_REPETITION,
                AtomFeature.LINK_NODE_OUT,
                AtomFeature.EXTRA_LABEL,
                AtomFeature.PSEUDO_ATOM,
                AtomFeature.R_ATOM,
                AtomFeature.R_ATOM_LIGAND_ORDER,
                AtomFeature.R_GROUP_ATTACHMENT_POINT,
                AtomFeature.LOCAL_BICYCLO_STEREO,
                AtomFeature.GLOBAL_BICYCLO_STEREO));
        CXSMILES.getBondFeatures().add(BondFeature.COORDINATE);
        CXSMILES.getMoleculeFeatures().add(MoleculeFeature.HIGHER_ORDER_STEREO);
        CXSMILES.getReactionFeatures().add(ReactionFeature.COMPONENT_GROUPING);
        // complementOf makes every S-group type supported except superatom and amino acid, so a
        // constant later added to SgroupType becomes supported here without editing this line.
        CXSMILES.put(FeatureType.SGROUP_TYPE, EnumSet.complementOf(EnumSet.of(
                SgroupType.SUPERATOM,
                SgroupType.AMINOACID)));
        CXSMILES.put(FeatureType.SGROUP, EnumSet.of(
                SgroupFeature.SRU_CONNECTIVITY,
                SgroupFeature.SRU_BOND_CONNECTION,
                SgroupFeature.SRU_CROSSING_BONDS,
                SgroupFeature.TITLE));
        CXSMILES.put(FeatureType.DATA_SGROUP, EnumSet.of(
                DataSgroupFeature.FIELD_DATA,
                DataSgroupFeature.FIELD_NAME,
                DataSgroupFeature.QUERY_OPTIONS,
                DataSgroupFeature.TAG,
                DataSgroupFeature.UNITS,
                DataSgroupFeature.DATA_DISPLAY_POSITION,
                DataSgroupFeature.DATA_DETACHED));
        CXSMILES.put(FeatureType.MARKUSH, EnumSet.of(
                RgMoleculeFeature.R_GROUP_DEFINITION,
                RgMoleculeFeature.R_LOGIC));
        CXSMILES.put(FeatureType.MULTICENTER_SGROUP, EnumSet.of(MulticenterSgroupFeature.CENTRAL_ATOM));

        // CXSMARTS combines CXSMILES with SMARTS. The removal after the merge is needed because
        // CXSMILES, copied from SMILES, still carries the implicit-hydrogen and radical atom
        // features; removing them last keeps them out whatever the merge adds.
        FeatureCollection CXSMARTS = new FeatureCollection(CXSMILES);
        CXSMARTS.merge(SMARTS);
        CXSMARTS.getAtomFeatures().removeAll(EnumSet.of(AtomFeature.IMPLICIT_HYDROGEN_ON_AROMATIC_N_P_AS,
                AtomFeature.RADICAL));


        // MOL is the base for the MOL, RXN, SDF and RDF families; it has no REACTION molecule type
        // and no PROPERTY molecule feature, which the derived sets add.
        FeatureCollection MOL = new FeatureCollection();
        MOL.put(FeatureType.MOLECULE, EnumSet.of(
                MoleculeFeature.NAME,
                MoleculeFeature.ABSOLUTE_STEREO,
                MoleculeFeature.HIGHER_ORDER_STEREO));
        MOL.put(FeatureType.MOLECULE_TYPE, EnumSet.of(MoleculeType.MOLECULE, MoleculeType.MARKUSH));
        MOL.put(FeatureType.ATOM, EnumSet.of(AtomFeature.ANY_ATOM,
                AtomFeature.IMPLICIT_HYDROGEN_ON_AROMATIC_N_P_AS,
                AtomFeature.COORDINATES,
                AtomFeature.ATOM_ALIAS,
                AtomFeature.ATOM_MAPPING,
                AtomFeature.ATOM_TYPE,
                AtomFeature.ENHANCED_STEREO,
                AtomFeature.EXTRA_LABEL,
                AtomFeature.HETERO_ATOM,
                AtomFeature.ISOTOPE,
                AtomFeature.LIST_ATOM,
                AtomFeature.LINK_NODE_OUT,
                AtomFeature.LINK_NODE_REPETITION,
                AtomFeature.NOT_LIST_ATOM,
                AtomFeature.PARITY_ALLENE,
                AtomFeature.PARITY_TETRAHEDRAL,
                AtomFeature.PARITY_LOCAL,
                AtomFeature.PARITY_GLOBAL,
                AtomFeature.GLOBAL_BICYCLO_STEREO,
                AtomFeature.LOCAL_BICYCLO_STEREO,
                AtomFeature.PSEUDO_ATOM,
                AtomFeature.QUERY_PROPERTIES,
                AtomFeature.R_ATOM,
                AtomFeature.R_ATOM_LIGAND_ORDER,
                AtomFeature.R_GROUP_ATTACHMENT_POINT,
                AtomFeature.REACTION_STEREO,
                AtomFeature.VALENCE_PROPERTY,
                AtomFeature.RESIDUE,
                AtomFeature.CHARGE,
                AtomFeature.RADICAL));
        // EnumSet.of keeps each constant once, so a bond feature listed twice here still appears
        // once in the set.
        MOL.put(FeatureType.BOND, EnumSet.of(BondFeature.AROMATIC, 
                BondFeature.DOUBLE,
                BondFeature.E_Z_STEREO,
                BondFeature.TRIPLE,
                BondFeature.SINGLE,
                BondFeature.HYDROGEN,
                BondFeature.WEDGE,
                BondFeature.COORDINATE,
                BondFeature.DOUBLE_OR_AROMATIC,
                BondFeature.SINGLE_OR_AROMATIC,
                BondFeature.SINGLE_OR_DOUBLE,
                BondFeature.GLOBAL_DOUBLE_BOND_STEREO,
                BondFeature.LOCAL_DOUBLE_BOND_STEREO,
                BondFeature.REACTING_CENTER,
                BondFeature.ANY,
                BondFeature.TRIPLE,
                BondFeature.TOPOLOGY));
        // All S-group types are accepted, but only the feature subsets put below count for each
        // S-group kind.
        MOL.put(FeatureType.SGROUP_TYPE, EnumSet.allOf(SgroupType.class));
        MOL.put(FeatureType.SGROUP, EnumSet.of(
                SgroupFeature.SRU_CONNECTIVITY,
                SgroupFeature.SRU_BOND_CONNECTION,
                SgroupFeature.SRU_CORRESPONDENCE,
                SgroupFeature.SRU_CROSSING_BONDS,
                SgroupFeature.SRU_FLIP,
                SgroupFeature.TITLE,
                SgroupFeature.MULTIPLE_MULTIPLIER));
        MOL.put(FeatureType.SUPERATOM_SGROUP, EnumSet.of(
                SuperatomSgroupFeature.ATTACHMENT_POINT,
                SuperatomSgroupFeature.ATTACHMENT_POINT_ORDER));
        MOL.put(FeatureType.AMINOACID_SGROUP, EnumSet.of(
                AminoAcidSgroupFeature.ONE_LETTER_NAME,
                AminoAcidSgroupFeature.THREE_LETTER_NAME));
        MOL.put(FeatureType.DATA_SGROUP, EnumSet.of(
                DataSgroupFeature.FIELD_DATA,
                DataSgroupFeature.CONTEXT,
                DataSgroupFeature.FIELD_NAME,
                DataSgroupFeature.PLACEMENT,
                DataSgroupFeature.DATA_DETACHED,
                DataSgroupFeature.DATA_DISPLAY_POSITION,
                DataSgroupFeature.DISPLAYED_CHARS,
                DataSgroupFeature.DISPLAYED_LINES,
                DataSgroupFeature.FIELD_TYPE,
                DataSgroupFeature.QUERY_CODE,
                DataSgroupFeature.QUERY_OPTIONS,
                DataSgroupFeature.TAG,
                DataSgroupFeature.TAG,
                DataSgroupFeature.UNIT_DISPLAYED,
                DataSgroupFeature.UNITS));
        MOL.put(FeatureType.MARKUSH, EnumSet.of(RgMoleculeFeature.R_GROUP_DEFINITION, RgMoleculeFeature.R_LOGIC));
        MOL.put(FeatureType.MULTICENTER_SGROUP, EnumSet.of(MulticenterSgroupFeature.CENTRAL_ATOM));

        // RXN is MOL plus the REACTION molecule type and a REACTION feature set, which MOL itself
        // never puts.
        FeatureCollection RXN = new FeatureCollection(MOL);
        RXN.getMoleculeTypes().add(MoleculeType.REACTION);
        RXN.put(FeatureType.REACTION, EnumSet.of(
                ReactionFeature.AGENTS,
                ReactionFeature.COMPONENT_GROUPING,
                ReactionFeature.NAME,
                ReactionFeature.ARROW_SINGLE,
                ReactionFeature.ARROW_2DCOORDINATES));
        // SDF differs from MOL only by adding the PROPERTY molecule feature.
        FeatureCollection SDF = new FeatureCollection(MOL);
        SDF.getMoleculeFeatures().add(MoleculeFeature.PROPERTY);
        // RDF is built after both SDF and RXN are complete, so it is expected to carry SDF's
        // PROPERTY feature together with RXN's reaction support once the merge is applied.
        FeatureCollection RDF = new FeatureCollection(SDF);
        RDF.merge(RXN);



        // CDX is an independent whitelist not derived from any other set, so changes to MOL or
        // SMILES do not reach it.
        FeatureCollection CDX = new FeatureCollection();
        CDX.put(FeatureType.MOLECULE, EnumSet.of(MoleculeFeature.NAME,
                MoleculeFeature.ABSOLUTE_STEREO,
                MoleculeFeature.HIGHER_ORDER_STEREO));
        CDX.put(FeatureType.MOLECULE_TYPE, EnumSet.of(MoleculeType.MOLECULE, MoleculeType.MARKUSH, MoleculeType.REACTION));
        CDX.put(FeatureType.ATOM, EnumSet.of(AtomFeature.ATOM_TYPE,
                AtomFeature.ANY_ATOM,
                AtomFeature.CHARGE,
                AtomFeature.COORDINATES,
                AtomFeature.ENHANCED_STEREO,
                AtomFeature.GLOBAL_BICYCLO_STEREO,
                AtomFeature.LOCAL_BICYCLO_STEREO,
                AtomFeature.HETERO_ATOM,
                AtomFeature.IMPLICIT_HYDROGEN_ON_AROMATIC_N_P_AS,
                AtomFeature.ISOTOPE,
                AtomFeature.LINK_NODE_REPETITION,
                AtomFeature.LINK_NODE_OUT,
                AtomFeature.PSEUDO_ATOM,
                AtomFeature.PARITY_ALLENE,
                AtomFeature.PARITY_GLOBAL,
                AtomFeature.PARITY_LOCAL,
                AtomFeature.PARITY_TETRAHEDRAL,
                AtomFeature.R_ATOM,
                AtomFeature.RADICAL,
                AtomFeature.REACTION_STEREO,
                AtomFeature.R_ATOM_LIGAND_ORDER,
                AtomFeature.R_GROUP_ATTACHMENT_POINT,
                AtomFeature.VALENCE_PROPERTY,
                AtomFeature.ATOM_MAPPING,
                AtomFeature.ATOM_ALIAS));
        CDX.put(FeatureType.BOND, EnumSet.of(BondFeature.AROMATIC,
                BondFeature.ANY,
                BondFeature.COORDINATE,
                BondFeature.DOUBLE,
                BondFeature.DOUBLE_OR_AROMATIC,
                BondFeature.E_Z_STEREO,
                BondFeature.GLOBAL_DOUBLE_BOND_STEREO,
                BondFeature.LOCAL_DOUBLE_BOND_STEREO,
                BondFeature.REACTING_CENTER,
                BondFeature.SINGLE,
                BondFeature.SINGLE_OR_AROMATIC,
                BondFeature.SINGLE_OR_DOUBLE,
                BondFeature.TOPOLOGY,
                BondFeature.TRIPLE,
                BondFeature.WEDGE));
        // Every S-group type except DATA is supported, and no DATA_SGROUP feature set is put for
        // CDX.
        CDX.put(FeatureType.SGROUP_TYPE, EnumSet.complementOf(EnumSet.of(SgroupType.DATA)));
        CDX.put(FeatureType.SGROUP, EnumSet.of(
                SgroupFeature.MULTIPLE_MULTIPLIER,
                SgroupFeature.TITLE,
                SgroupFeature.SRU_CONNECTIVITY));
        CDX.put(FeatureType.SUPERATOM_SGROUP, EnumSet.of(
                SuperatomSgroupFeature.ATTACHMENT_POINT,
                SuperatomSgroupFeature.ATTACHMENT_POINT_ORDER,
                SuperatomSgroupFeature.LEFTNAME,
                SuperatomSgroupFeature.RIGHTNAME));
        CDX.put(FeatureType.AMINOACID_SGROUP, EnumSet.of(
                AminoAcidSgroupFeature.ONE_LETTER_NAME,
                AminoAcidSgroupFeature.THREE_LETTER_NAME));
        CDX.put(FeatureType.MARKUSH, EnumSet.of(RgMoleculeFeature.R_GROUP_DEFINITION, RgMoleculeFeature.R_LOGIC));
        CDX.put(FeatureType.REACTION, EnumSet.of(ReactionFeature.AGENTS,
                ReactionFeature.ARROW_2DCOORDINATES,
                ReactionFeature.ARROW_SINGLE,
                ReactionFeature.COMPONENT_GROUPING));

        // MOL, MOL_V3_OUT and CSMOL_OUT map to the same collection object, as do the SDF, RDF and
        // RXN aliases; any change made to a stored object would show up under every key that
        // shares it.
        formatFeatureMapping = new HashMap<MFileFormat, FeatureCollection>();
        formatFeatureMapping.put(MFileFormat.MRV, MRV);
        formatFeatureMapping.put(MFileFormat.SMILES, SMILES);
        formatFeatureMapping.put(MFileFormat.SMARTS, SMARTS);
        formatFeatureMapping.put(MFileFormat.CXSMILES, CXSMILES);
        formatFeatureMapping.put(MFileFormat.CXSMARTS, CXSMARTS);
        formatFeatureMapping.put(MFileFormat.CDX, CDX);
        formatFeatureMapping.put(MFileFormat.MOL, MOL);
        formatFeatureMapping.put(MFileFormat.MOL_V3_OUT, MOL);
        formatFeatureMapping.put(MFileFormat.CSMOL_OUT, MOL);
        formatFeatureMapping.put(MFileFormat.SDF, SDF);
        formatFeatureMapping.put(MFileFormat.CSSDF_OUT, SDF);
        formatFeatureMapping.put(MFileFormat.RDF, RDF);
        formatFeatureMapping.put(MFileFormat.CSRDF, RDF);
        formatFeatureMapping.put(MFileFormat.RXN, RXN);
        formatFeatureMapping.put(MFileFormat.RXN_V3_OUT, RXN);
        formatFeatureMapping.put(MFileFormat.CSRXN_OUT, RXN);
    }
}
