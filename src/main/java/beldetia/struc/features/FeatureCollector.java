package beldetia.struc.features;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.AminoAcidSgroup;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.stereo.EZConfiguration;

import java.util.EnumSet;
import java.util.Map;

/**
 * Collects the features a structure uses, to compare them with what a file format can express.
 */
public class FeatureCollector {

    /**
     * Only static methods, so there are no instances.
     */
    private FeatureCollector() {
    }

    /**
     * Returns the features of the molecule: its type, name and properties, the atom and bond
     * features of its atoms and bonds, its S-group types and S-group details, R-group definitions
     * and reaction details. Only types with at least one feature get an entry.
     */
    public static FeatureCollection collectFeatures(Molecule mol) {
        FeatureCollection fc = new FeatureCollection();
        collectMolecule(mol, fc);
        for (int i = 0; i < mol.getAtomCount(); i++) {
            collectAtom(mol, i, fc.getAtomFeatures());
        }
        for (int i = 0; i < mol.getBondCount(); i++) {
            collectBond(mol, mol.getBond(i), fc.getBondFeatures());
        }
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            collectSgroup(mol.getSgroup(i), fc);
        }
        // Only types with at least one feature remain, so an empty result means the structure uses
        // no features.
        fc.values().removeIf(EnumSet::isEmpty);
        return fc;
    }

    /**
     * Removes from the first collection every feature the second one holds; types left without
     * features are dropped, so {@code from.isEmpty()} tells whether everything was covered.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void removeAll(FeatureCollection from, FeatureCollection covered) {
        // Types missing from the covered collection stay in from untouched.
        for (Map.Entry<FeatureType, EnumSet<?>> e : covered.entrySet()) {
            EnumSet<?> s = from.get(e.getKey());
            if (s != null) {
                ((EnumSet) s).removeAll(e.getValue());
            }
        }
        // Without this, types emptied by the removal would stay as empty entries.
        from.values().removeIf(EnumSet::isEmpty);
    }

    private static void collectMolecule(Molecule mol, FeatureCollection fc) {
        EnumSet<MoleculeFeature> mf = fc.getMoleculeFeatures();
        // An empty name counts as no name. The same check decides the reaction NAME feature.
        boolean named = mol.getName() != null && !mol.getName().isEmpty();
        if (named) {
            mf.add(MoleculeFeature.NAME);
        }
        if (mol.properties().size() > 0) {
            mf.add(MoleculeFeature.PROPERTY);
        }
        if (mol.isAbsStereo()) {
            mf.add(MoleculeFeature.ABSOLUTE_STEREO);
        }
        EnumSet<MoleculeType> types = fc.getMoleculeTypes();
        // A reaction is tested first, and the else-if chain gives each structure exactly one
        // molecule type.
        if (mol instanceof RxnMolecule) {
            RxnMolecule rxn = (RxnMolecule) mol;
            types.add(MoleculeType.REACTION);
            EnumSet<ReactionFeature> rf = fc.getReactionFeatures();
            if (rxn.getAgentCount() > 0) {
                rf.add(ReactionFeature.AGENTS);
            }
            if (named) {
                rf.add(ReactionFeature.NAME);
            }
            if (rxn.getReactionArrowType() == RxnMolecule.REGULAR_SINGLE) {
                rf.add(ReactionFeature.ARROW_SINGLE);
            }
            if (rxn.getReactionArrow(false) != null) {
                rf.add(ReactionFeature.ARROW_2DCOORDINATES);
            }
        } else if (mol instanceof RgMolecule && ((RgMolecule) mol).getRgroupCount() > 0) {
            RgMolecule rg = (RgMolecule) mol;
            types.add(MoleculeType.MARKUSH);
            EnumSet<RgMoleculeFeature> rgf = fc.getRgMoleculeFeatures();
            rgf.add(RgMoleculeFeature.R_GROUP_DEFINITION);
            for (int i = 0; i < rg.getRgroupCount(); i++) {
                // Any single R-group with non-zero logic or a non-empty range adds R_LOGIC.
                if (rg.getRlogic(i) != 0 || !rg.getRlogicRange(i).isEmpty()) {
                    rgf.add(RgMoleculeFeature.R_LOGIC);
                }
            }
        } else {
            types.add(MoleculeType.MOLECULE);
        }
    }

    private static void collectAtom(Molecule mol, int i, EnumSet<AtomFeature> af) {
        MolAtom a = mol.getAtom(i);
        int atno = a.getAtno();
        switch (atno) {
            case MolAtom.ANY:
                af.add(AtomFeature.ANY_ATOM);
                break;
            case MolAtom.HETERO:
                af.add(AtomFeature.HETERO_ATOM);
                break;
            case MolAtom.LIST:
                af.add(AtomFeature.LIST_ATOM);
                break;
            case MolAtom.NOTLIST:
                af.add(AtomFeature.NOT_LIST_ATOM);
                break;
            case MolAtom.PSEUDO:
                af.add(AtomFeature.PSEUDO_ATOM);
                break;
            case MolAtom.RGROUP:
                af.add(AtomFeature.R_ATOM);
                // An R atom with more than one bond needs its ligand order.
                if (a.getBondCount() > 1) {
                    af.add(AtomFeature.R_ATOM_LIGAND_ORDER);
                }
                break;
            case MolAtom.RGROUP_ATTACHMENT:
                af.add(AtomFeature.R_GROUP_ATTACHMENT_POINT);
                break;
            default:
                // Only positive atom numbers below MolAtom.LIST count as ordinary elements. Zero,
                // negative numbers and unlisted special numbers add no type feature.
                if (atno > 0 && atno < MolAtom.LIST) {
                    af.add(AtomFeature.ATOM_TYPE);
                }
        }
        // A non-zero attachment adds the attachment point feature to any atom, whatever its
        // number.
        if (a.getAttach() != 0) {
            af.add(AtomFeature.R_GROUP_ATTACHMENT_POINT);
        }
        if (a.getCharge() != 0) {
            af.add(AtomFeature.CHARGE);
        }
        if (a.getMassno() != 0) {
            af.add(AtomFeature.ISOTOPE);
        }
        if (a.getRadical() != 0) {
            af.add(AtomFeature.RADICAL);
        }
        if (a.getAtomMap() != 0) {
            af.add(AtomFeature.ATOM_MAPPING);
        }
        // Pseudo atoms are excluded, so their alias never adds ATOM_ALIAS.
        if (atno != MolAtom.PSEUDO && a.getAliasstr() != null && !a.getAliasstr().isEmpty()) {
            af.add(AtomFeature.ATOM_ALIAS);
        }
        if (a.propertyCount() > 0) {
            af.add(AtomFeature.ATOM_PROPERTY);
        }
        if (a.getExtraLabel() != null) {
            af.add(AtomFeature.EXTRA_LABEL);
        }
        // An atom at the origin on all three axes counts as having no coordinates.
        if (a.getX() != 0 || a.getY() != 0 || a.getZ() != 0) {
            af.add(AtomFeature.COORDINATES);
        }
        if (a.getElectronProp() != 0) {
            af.add(AtomFeature.ELECTRON_PROPERTY);
        }
        // Zero counts as a valence property; only negative values mean none.
        if (a.getValenceProp() >= 0) {
            af.add(AtomFeature.VALENCE_PROPERTY);
        }
        if (a.isQuery()) {
            af.add(AtomFeature.QUERY_PROPERTIES);
        }
        // Atomic numbers 7, 15 and 33 (N, P, As), with implicit hydrogens and at least one
        // aromatic bond.
        if ((atno == 7 || atno == 15 || atno == 33) && a.getImplicitHcount() > 0 && hasAromaticBond(a)) {
            af.add(AtomFeature.IMPLICIT_HYDROGEN_ON_AROMATIC_N_P_AS);
        }
        if (a.getStereoGroupType() != 0) {
            af.add(AtomFeature.ENHANCED_STEREO);
        }
        if (a.getReactionStereo() != 0) {
            af.add(AtomFeature.REACTION_STEREO);
        }
        if (a.getBicycloStereo() != null) {
            af.add(AtomFeature.LOCAL_BICYCLO_STEREO);
        }
        // Anything other than exactly one repetition, as minimum or maximum, marks a link node.
        if (a.getMaxRepetitions() != 1 || a.getMinRepetitions() != 1) {
            af.add(AtomFeature.LINK_NODE_REPETITION);
        }
        // A negative first outer atom index means the atom is not a link node.
        if (a.getLinkNodeOuterAtom(0) >= 0) {
            af.add(AtomFeature.LINK_NODE_OUT);
        }
        if (a.getResidueType() != 0) {
            af.add(AtomFeature.RESIDUE);
        }
        // Parity is asked only for ordinary elements with three or more bonds in a structure with
        // coordinates. Only parities 1 and 2 count.
        if (atno > 0 && atno < MolAtom.LIST && a.getBondCount() >= 3 && mol.getDim() != 0) {
            int p = mol.getParity(i);
            if (p == 1 || p == 2) {
                af.add(AtomFeature.PARITY_TETRAHEDRAL);
            }
        }
    }

    private static boolean hasAromaticBond(MolAtom a) {
        for (int i = 0; i < a.getBondCount(); i++) {
            if (a.getBond(i).getType() == MolBond.AROMATIC) {
                return true;
            }
        }
        return false;
    }

    private static void collectBond(Molecule mol, MolBond b, EnumSet<BondFeature> bf) {
        // Types not listed add no type feature, but their flags are still checked below.
        switch (b.getType()) {
            case MolBond.SINGLE:
                bf.add(BondFeature.SINGLE);
                break;
            case MolBond.DOUBLE:
                bf.add(BondFeature.DOUBLE);
                // E/Z is asked only when there are coordinates; results other than E or Z add
                // nothing.
                if (mol.getDim() != 0) {
                    EZConfiguration ez = mol.getEZStereo(b);
                    if (ez == EZConfiguration.E || ez == EZConfiguration.Z) {
                        bf.add(BondFeature.E_Z_STEREO);
                    }
                }
                break;
            case MolBond.TRIPLE:
                bf.add(BondFeature.TRIPLE);
                break;
            case MolBond.AROMATIC:
                bf.add(BondFeature.AROMATIC);
                break;
            case MolBond.COORDINATE:
                bf.add(BondFeature.COORDINATE);
                break;
            case MolBond.ANY:
                bf.add(BondFeature.ANY);
                break;
            case MolBond.SINGLE_OR_DOUBLE:
                bf.add(BondFeature.SINGLE_OR_DOUBLE);
                break;
            case MolBond.SINGLE_OR_AROMATIC:
                bf.add(BondFeature.SINGLE_OR_AROMATIC);
                break;
            case MolBond.DOUBLE_OR_AROMATIC:
                bf.add(BondFeature.DOUBLE_OR_AROMATIC);
                break;
            default:
                break;
        }
        int f = b.getFlags();
        // Any non-null query string counts, even an empty one.
        if (b.getQuerystr() != null) {
            bf.add(BondFeature.QUERY_STRING);
        }
        if ((f & MolBond.TOPOLOGY_MASK) != 0) {
            bf.add(BondFeature.TOPOLOGY);
        }
        if ((f & MolBond.REACTING_CENTER_MASK) != 0) {
            bf.add(BondFeature.REACTING_CENTER);
        }
        if ((f & StereoConstants.STEREO1_MASK) != 0) {
            bf.add(BondFeature.WEDGE);
        }
    }

    private static void collectSgroup(Sgroup sg, FeatureCollection fc) {
        // Every S-group adds its type, whatever its class.
        fc.getSgroupTypes().add(sg.getSgroupType());
        EnumSet<SgroupFeature> sf = fc.getSgroupFeatures();
        // This check is outside the else-if chain below, so its features add to whatever the chain
        // finds for the same S-group.
        if (sg instanceof AminoAcidSgroup) {
            AminoAcidSgroup aa = (AminoAcidSgroup) sg;
            EnumSet<AminoAcidSgroupFeature> af = fc.getAminoAcidSgroupFeatures();
            if (aa.getOneLetterName() != null && !aa.getOneLetterName().isEmpty()) {
                af.add(AminoAcidSgroupFeature.ONE_LETTER_NAME);
            }
            if (aa.getThreeLetterName() != null && !aa.getThreeLetterName().isEmpty()) {
                af.add(AminoAcidSgroupFeature.THREE_LETTER_NAME);
            }
        }
        if (sg instanceof SuperatomSgroup) {
            SuperatomSgroup sup = (SuperatomSgroup) sg;
            EnumSet<SuperatomSgroupFeature> supf = fc.getSuperatomSgroupFeatures();
            if (sup.getAttachmentPointCount() > 0) {
                supf.add(SuperatomSgroupFeature.ATTACHMENT_POINT);
            }
            // Order matters only with two or more attachment points.
            if (sup.getAttachmentPointCount() > 1) {
                supf.add(SuperatomSgroupFeature.ATTACHMENT_POINT_ORDER);
            }
            String sub = sup.getSubscript();
            // A '|' in the subscript splits it into left and right names, so both features are
            // added together.
            if (sub != null && sub.indexOf('|') >= 0) {
                supf.add(SuperatomSgroupFeature.LEFTNAME);
                supf.add(SuperatomSgroupFeature.RIGHTNAME);
            }
        } else if (sg instanceof DataSgroup) {
            collectData((DataSgroup) sg, fc.getDataSgroupFeatures());
        } else if (sg instanceof MultipleSgroup) {
            sf.add(SgroupFeature.MULTIPLE_MULTIPLIER);
        } else if (sg instanceof MulticenterSgroup) {
            if (((MulticenterSgroup) sg).getCentralAtom() != null) {
                fc.getMulticenterFeatures().add(MulticenterSgroupFeature.CENTRAL_ATOM);
            }
        } else if (sg instanceof RepeatingUnitSgroup) {
            RepeatingUnitSgroup sru = (RepeatingUnitSgroup) sg;
            sf.add(SgroupFeature.SRU_CONNECTIVITY);
            if (sru.getHeadCrossingBonds() != null || sru.getTailCrossingBonds() != null) {
                sf.add(SgroupFeature.SRU_CROSSING_BONDS);
            }
            if (!sru.getMergedBrackets().isEmpty()) {
                sf.add(SgroupFeature.SRU_CORRESPONDENCE);
            }
            if (sru.isFlipped()) {
                sf.add(SgroupFeature.SRU_FLIP);
            }
        } else if (sg.getSubscript() != null && !sg.getSubscript().isEmpty()) {
            sf.add(SgroupFeature.TITLE);
        }
    }

    private static void collectData(DataSgroup d, EnumSet<DataSgroupFeature> df) {
        if (notEmpty(d.getFieldName())) {
            df.add(DataSgroupFeature.FIELD_NAME);
        }
        if (notEmpty(d.getData())) {
            df.add(DataSgroupFeature.FIELD_DATA);
        }
        if (d.getFieldType() != DataSgroup.FT_FORMATTED) {
            df.add(DataSgroupFeature.FIELD_TYPE);
        }
        if (notEmpty(d.getUnits())) {
            df.add(DataSgroupFeature.UNITS);
        }
        if (d.isUnitDisplayed()) {
            df.add(DataSgroupFeature.UNIT_DISPLAYED);
        }
        if (notEmpty(d.getContext())) {
            df.add(DataSgroupFeature.CONTEXT);
        }
        // A space or char 0 counts as no tag.
        if (d.getTag() != ' ' && d.getTag() != 0) {
            df.add(DataSgroupFeature.TAG);
        }
        if (d.isAbsolutePlacement()) {
            df.add(DataSgroupFeature.PLACEMENT);
        }
        if (d.isDataDetached()) {
            df.add(DataSgroupFeature.DATA_DETACHED);
        }
        // A position at (0, 0) counts as no display position.
        if (d.getX() != 0 || d.getY() != 0) {
            df.add(DataSgroupFeature.DATA_DISPLAY_POSITION);
        }
        if (d.getDisplayedChars() > 0) {
            df.add(DataSgroupFeature.DISPLAYED_CHARS);
        }
        if (d.getDisplayedLines() > 0) {
            df.add(DataSgroupFeature.DISPLAYED_LINES);
        }
        if (notEmpty(d.getQueryCode())) {
            df.add(DataSgroupFeature.QUERY_CODE);
        }
        if (notEmpty(d.getQueryOp())) {
            df.add(DataSgroupFeature.QUERY_OPTIONS);
        }
    }

    /**
     * Both null and "" count as absent.
     */
    private static boolean notEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}
