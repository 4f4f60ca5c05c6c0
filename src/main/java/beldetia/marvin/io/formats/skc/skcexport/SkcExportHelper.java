/*
 * Converts a Molecule, together with its reaction, R-group and document graphics, into an SKC byte
 * stream written through a SkcWriterHelper. The public write method works on a clone. It first
 * reshapes the clone's S-groups and atoms and records their earlier state in instance maps. It
 * then emits the header, structure segments, R-groups, reaction arrows, text boxes, graphics and
 * no-structure boxes, in that order. Segments are trees of atoms, bonds, S-groups and child
 * segments. Every atom, bond or child reference in the output is an index into the enclosing
 * segment's object list, so the list order fixed before export decides those numbers.
 */
package beldetia.marvin.io.formats.skc.skcexport;

import beldetia.marvin.io.formats.peptide.ResidueRecognizer;
import beldetia.marvin.io.formats.skc.utils.ChemUtil;
import beldetia.marvin.io.formats.skc.utils.Coordinate;
import beldetia.marvin.io.formats.skc.utils.MolBondInfo;
import beldetia.marvin.io.formats.skc.utils.Segment;
import beldetia.marvin.io.formats.skc.utils.SgroupBeanInfo;
import beldetia.marvin.io.formats.skc.utils.SgroupUtil;
import beldetia.marvin.io.formats.skc.utils.SuperatomSgroupConversionUtil;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.NoStructure;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MEFlow;
import beldetia.struc.graphics.MEllipse;
import beldetia.struc.graphics.MFont;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MRoundedRectangle;
import beldetia.struc.graphics.MTextAttributes;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.graphics.MTextDocument;
import beldetia.struc.sgroup.AminoAcidSgroup;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.LeavingGroupAtom;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.sgroup.SuperatomSgroupUtil;

import com.google.common.primitives.Ints;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the state of one export. The maps below are filled by the preparation steps at the start
 * of write and read later by the private export methods, which are only reached from write.
 */
public class SkcExportHelper {

    /**
     * Maps each superatom S-group of the clone to whether it was expanded. The values are captured
     * in rebuildSgroupState before expandSgroups changes that state. exportSuperatomSgroup reads
     * the flag to decide whether to write the contract flag, and the map is also handed to
     * SuperatomSgroupConversionUtil.
     */
    private Map<Sgroup, Boolean> sgroupContractOrExpandedFlagMap = new HashMap<Sgroup, Boolean>();
    /**
     * Original multiplier of each multiple S-group, saved before rebuildSgroupState resets it to
     * 1; exportMultipleSgroup writes it back out as flag 244. The map stays null unless the clone
     * had S-groups when preparation began.
     */
    private Map<MultipleSgroup, Integer> multiplieres;
    /**
     * Path id to the atoms of one connected piece of the fragment being segmented. rebuildSegments
     * rebuilds this map for each fragment, and connectPathes replaces merged ids with a new,
     * higher id.
     */
    private Map<Integer, List<MolAtom>> groupsOfConnectedAtoms = new HashMap<>();
    /**
     * Path id to the segment that currently owns that path. After S-groups merge paths, several
     * ids can point at the same segment.
     */
    private Map<Integer, Segment> fragmentMap = new HashMap<>();

    /**
     * Writer that wraps the byte stream; it is created in write before any export method runs.
     */
    private SkcWriterHelper output;
    /**
     * Running index of exported atoms across the whole export, paired with each atom in atomMap;
     * it is never reset inside this class.
     */
    private int atomCount = 0;
    private Map<MolAtom, Integer> atomMap = new HashMap<>();
    /**
     * Document of the original molecule, or a new one built from it, used to look up atom and bond
     * colours, fonts and thickness by set sequence number.
     */
    private MDocument document;
    private Molecule cmolClone;

    private final List<String> pseudoAtoms = ChemUtil.pseudoAtoms;
    /**
     * Subscripts of every superatom S-group, gathered in rebuildSgroupState. exportAtomBaseData
     * uses them to choose between flag 25 and flag 232 for a pseudo-atom alias.
     */
    private List<String> superSubStringList = new ArrayList<>();
    /**
     * Superatom atom to the objects hidden inside it, refreshed from sgroupUtil in exportSegments.
     * An atom that is a key here gets atomic number 0x110 in exportAtom, and its contents are
     * written as a nested block.
     */
    private Map<Object, List<Object>> superAtomMap = new HashMap<>();
    /**
     * Superatom atom to its crossing bonds, refreshed together with superAtomMap;
     * exportSuperAtomProperties writes their indices.
     */
    private Map<MolAtom, List<MolBond>> superAtomBondMap = new HashMap<>();
    private SuperatomSgroupConversionUtil sgroupUtil = null;
    /**
     * Segments that buildFinalSegment found to hold superatom S-groups. If it is non-empty,
     * exportSegments uses the superatom-aware writer, and it is cleared after every fragment so
     * marks never carry over to the next one.
     */
    private Map<Segment, Boolean> sgBoolMap = new HashMap<>();
    /**
     * Static counter written as each atom's number flag. It is incremented before use, so the
     * first atom ever exported writes 34, and the count continues across instances and calls.
     */
    private static int atomNumber = 33;
    /**
     * Locations of every atom and of each superatom's anchor atom, captured before S-groups are
     * expanded, and passed to the conversion utility.
     */
    private Map<Object, DPoint3> originalDPoint3Map = new HashMap<Object, DPoint3>();
        /**
         * Prepares the clone and then writes each section; the stream returned is the
         * ByteArrayOutputStream filled by the writer. The input molecule is only read, apart from
         * building a new MDocument when it has none.
         */
        public OutputStream write(Molecule mol) {
        this.cmolClone = mol.cloneMoleculeWithDocument();

        //expand contracted superatom sgroup if it has crossing bond and it is visible
        for (Sgroup sg : cmolClone.getSgroupArray()) {

            // Crossing bonds are counted for every S-group, but only a visible superatom with at
            // least one crossing bond is expanded, so its atoms are written in place rather than
            // behind an abbreviation.
            int crossingBondCount = sg.findCrossingBonds().length;
            if (sg instanceof SuperatomSgroup && crossingBondCount > 0 && sg.isVisible()) {
                ((SuperatomSgroup) sg).expand(0);
            }
        }

        // Each leaving-group atom is replaced by an ordinary atom wrapped in a new superatom
        // S-group. The subscript carries the "|CXN_LGRP" marker, which exportSuperatomSgroup later
        // strips and turns into the "LGRP" class label. The cast requires the parent S-group of
        // the atom's first ligand to be a SuperatomSgroup.
        for (MolAtom atom : cmolClone.getAtomArray()) {
            if (atom instanceof LeavingGroupAtom) {
                LeavingGroupAtom leavingAtom = (LeavingGroupAtom) atom;
                MolAtom attachmentAtom = leavingAtom.getLigand(0);
                SuperatomSgroup sg = (SuperatomSgroup) attachmentAtom.getAttachParentSgroup();
                MolAtom newAtom = SuperatomSgroupUtil.replaceLeavingGroupAtom(sg, leavingAtom);
                SuperatomSgroup sasg = new SuperatomSgroup(cmolClone);

                // Only hydrogen (atno 1) and oxygen (atno 8) leaving groups get a subscript; any
                // other element leaves the new group without one.
                if (leavingAtom.getAtno() == 1) {
                    sasg.setSubscript("H|CXN_LGRP");
                } else if (leavingAtom.getAtno() == 8) {
                    sasg.setSubscript("OH|CXN_LGRP");
                }
                cmolClone.setSgroupParent(newAtom, sasg, true);
                sasg.calculateAttachmentPoints();
            }
        }
       // This must run before the conversion utility is built, because it fills the two maps the
       // utility receives, and it also adds stereo data groups and flattens multiple S-groups on
       // the clone.
       rebuildSgroupState(cmolClone);
       sgroupUtil = new SuperatomSgroupConversionUtil(sgroupContractOrExpandedFlagMap, originalDPoint3Map);
       // Formatting comes from the original molecule's document, not the clone's, so colour and
       // font lookups use the user's set sequence numbers.
       document = mol.getDocument();
       if (document == null) {
            document = new MDocument(mol);
        }

        OutputStream stream = new ByteArrayOutputStream(ChemUtil.getFactorValue(10));

        output = new SkcWriterHelper(stream);

        // The header's object count comes from getObjectCount, so it counts structures only, not
        // text boxes, graphics or no-structure boxes written later.
        this.exportFileHeadData(cmolClone);
        this.exportSegments(cmolClone);
        this.exportRgroups(cmolClone);
        this.exportReactions(cmolClone);
        this.exportTextBoxes(cmolClone);
        this.exportGraphicsAndLines(cmolClone);
        this.exportNoStructures(cmolClone);
        // The closing flag 20 is the same code that ends each segment block.
        output.outputFlagAndShortData(20);

        return stream;
    }

    /**
     * Each no-structure object becomes a box of fixed size around its location. For a location (0,
     * 0), the corners are (-1.54, -0.77) and (1.54, 0.77) before conversion to SKC coordinates,
     * followed by the label "No Structure" under flag 203.
     */
    private void exportNoStructures(Molecule cmolClone) {
        List<NoStructure> list = NoStructure.getAllFromDocument(cmolClone.getDocument());

        for (NoStructure nos : list) {
            output.outputFeatureFlagData(26);

            MPoint[] points = new MPoint[]{
                    new MPoint(nos.getLocation().x - 1.54d, nos.getLocation().y - 0.77d),
                    new MPoint(nos.getLocation().x + 1.54d, nos.getLocation().y + 0.77d)};
            short x1 = output.convertFloatToShort(Coordinate.getXOfSkc(points[0].getLocation().x));
            short y1 = output.convertFloatToShort(Coordinate.getYOfSkc(points[0].getLocation().y));
            short x2 = output.convertFloatToShort(Coordinate.getXOfSkc(points[1].getLocation().x));
            short y2 = output.convertFloatToShort(Coordinate.getYOfSkc(points[1].getLocation().y));
            Object[] object = {x1, y1, x2, y2};
            output.outputPropertyArrayData(13, object);
            output.outputSymbolData(203, "No Structure");
        }
    }

    /**
     * Writes the format marker byte under flag 1, then the object count under flag 2.
     */
    private void exportFileHeadData(Molecule mol) {

        //File Format: SKC
        output.outputPropertyArrayData(1, new Object[]{output.convertIntToByte(4)});

        output.outputShortAndFlagData(2, output.convertIntToShort(getObjectCount(mol)));
    }

    /**
     * A reaction counts its reactants, products and agents. An R-group molecule counts its root
     * recursively, every member of every R-group, and one more for the R logic segment. Anything
     * else counts as 1. For example, a plain root with R-groups of 2 and 3 members gives 1 + 5 + 1
     * = 7.
     */
    private int getObjectCount(Molecule mol) {

        int objectCount = 0;
        if (mol instanceof RxnMolecule) {
            RxnMolecule rxn = (RxnMolecule) mol;
            objectCount += rxn.getReactantCount();
            objectCount += rxn.getProductCount();
            objectCount += rxn.getAgentCount();
        } else if (mol instanceof RgMolecule) {
            RgMolecule rg = (RgMolecule) mol;
            objectCount += getObjectCount(rg.getRoot());
            for (int i = 0; i < rg.getRgroupCount(); i++) {
                objectCount += rg.getRgroupMemberCount(i);
            }

            // R logic statement needs a seperate segment
            objectCount++;
        } else {
            objectCount = 1;
        }

        return objectCount;

    }

    /**
     * Records the atom's export index, advances the shared atom number, writes the atom and
     * position flags, then writes each property in a fixed order. A superatom key gets atomic
     * number 0x110 (272), which makes exportAtomBaseData skip the symbol and is also passed to the
     * isotope and atom-list writers.
     */
    private void exportAtom(MolAtom atom) {
        atomMap.put(atom, atomCount++);
        atomNumber++;

        //Atom Flag
        output.outputFeatureFlagData(33);

        //atom Position Flag
        output.outputPropertyArrayData(22, new Object[]{Float.valueOf(Coordinate.getXOfSkc(atom.getX())),
                Float.valueOf(Coordinate.getYOfSkc(atom.getY()))});

        int atno = atom.getAtno();
        String alliasName = atom.getAliasstr();
        String symbol = atom.getSymbol();

        //Lgroup
        if (superAtomMap.containsKey(atom)) {
            atno = 0x110;
        }
        this.exportAtomBaseData(atom, atno, alliasName, symbol);
        this.exportAtomIsotope(atom, atno);
        this.exportAtomCharge(atom);
        this.exportAtomValence(atom);
        this.exportAtomRadical(atom);
        this.exportAtomSubstitution(atom);
        this.exportAtomValue(atom);
        this.exportAtomUnsaturated(atom);
        this.exportAtomRingBondCount(atom);
        this.exportAtomImplicitNumber(atom);
        this.exportAtomRetention(atom);
        this.exportAtomRgroupAttachmentPointOrder(atom);
        this.exportAtomListData(atom, atno);
        this.exportAtomMapNumber(atom);
        this.exportAtomFormat(atom.getSetSeq());

    }

    /**
     * Writes flag 23 with the atomic number only when there is an alias or a known symbol for it.
     * The symbol or alias then follows in one of three ways: a pseudo-atom alias, an R# atom, or
     * any other atom. The atom number flag 26 and fixed flags 37 and 208 always follow.
     */
    private void exportAtomBaseData(MolAtom atom, int atno, String alliasName, String symbol) {
        // Atom Symbol Flag
        String atomName = ChemUtil.getAtomSymbolByType(atno);
        if ((alliasName != null) || (atomName != null)) {
            output.outputShortAndFlagData(23, output.convertIntToShort(atno));
        }

        //Atom Symbol and Alias Name
        if (pseudoAtoms.contains(alliasName)) {
            // A pseudo-atom alias that is not also a superatom subscript is written as a symbol
            // (flag 232); one that matches a subscript is written as an alias (flag 25).
            if (!superSubStringList.contains(alliasName)) {
                output.outputSymbolData(232, alliasName);
            } else {
                output.outputSymbolData(25, alliasName);
            }
        } else if (symbol.equals("R#")) {
            int rgroup = atom.getRgroup();
            // An R# atom with a group number is written as the triple 0x113, 1, n under flag 23;
            // for R2 that is 0x113, 1, 2. Without a number, the plain symbol "R" is written
            // instead.
            if (rgroup != 0) {
                ArrayList<Object> rgroupAttachList = new ArrayList<Object>();
                rgroupAttachList.add(Short.valueOf(output.convertIntToShort(0x113)));
                rgroupAttachList.add(Short.valueOf(output.convertIntToShort(1)));
                rgroupAttachList.add(Short.valueOf(output.convertIntToShort(rgroup)));
                output.outputPropertyArrayData(23, rgroupAttachList.toArray());
            } else {
                output.outputSymbolData(232, "R");
            }

            if (alliasName != null) {
                output.outputSymbolData(25, alliasName);
            }
        } else {
            // 272 is the value exportAtom substitutes for superatom keys, so those atoms get no
            // symbol flag, only their alias if present.
            if (atno != 272) {
                output.outputSymbolData(232, symbol);
            }

            if (alliasName != null) {
                output.outputSymbolData(25, alliasName);
            }

        }
        // Atom Number Flag
        output.outputShortAndFlagData(26, output.convertIntToShort(atomNumber));

        //atom Radius Flag
        output.outputShortAndFlagData(37, output.convertIntToShort(4));
        output.outputShortAndFlagData(208, output.convertIntToShort(15));
    }

    /**
     * The mass number is stored relative to the rounded element mass, offset by 19. For carbon
     * (atno 6), mass 12 is written as 0 and mass 13 as 13 + 19 − 12 = 20. A mass number of 0 means
     * unset, and no record is written.
     */
    private void exportAtomIsotope(MolAtom atom, int atno) {
        //atom Isotopic Mass Flag

        int isotope = atom.getMassno();
        // A mass number of 0 means unset, and no flag is written.
        if (isotope != 0) {
            int mass = (int) Math.round(PeriodicSystem.getMass(atno));
            if (isotope == mass) {
                isotope = 0;
            } else {
                isotope += 19 - mass;
            }
            output.outputFlagAndShortAndByteData(29, output.convertIntToByte(isotope));
        }
    }

    /**
     * The charge is stored with an offset of 16, so -1 is written as 15 and +2 as 18; a neutral
     * atom writes nothing.
     */
    private void exportAtomCharge(MolAtom atom) {
        //atom Charge Flag
        if (atom.getCharge() != 0) {
            output.outputFlagAndShortAndByteData(27, output.convertIntToByte(16 + atom.getCharge()));
        }
    }

    /**
     * -1 means no valence property and writes nothing. An explicit valence of 0 is written as 15,
     * and any other value is written unchanged, for example 3 as 3.
     */
    private void exportAtomValence(MolAtom atom) {
        //atom Valence State Flag
        int valence = atom.getValenceProp();
        if (valence != -1) {
            if (valence == 0) {
                valence = 15;
            }
            output.outputFlagAndShortAndByteData(30, output.convertIntToByte(valence));
        }
    }

    /**
     * Only radical codes 1, 6 and 10 are mapped, to 2, 1 and 3 respectively. Every other code
     * leaves the value at 0, and the range test then writes nothing.
     */
    private void exportAtomRadical(MolAtom atom) {
        //atom spin multiplicity flag
        int radical = 0;
        if (atom.getRadical() != 0) {
            if (atom.getRadical() == 1) {
                radical = 2;
            } else if (atom.getRadical() == 6) {
                radical = 1;
            } else if (atom.getRadical() == 10) {
                radical = 3;
            }
        }
        if (radical > 0 && radical < 4) {
            output.outputFlagAndShortAndByteData(28, output.convertIntToByte(radical));
        }
    }

    /**
     * Query property "s" is offset by 3 after 0 is mapped to -1. So s = 0 writes 2 and s = 4
     * writes 7, while -1 (absent) writes nothing.
     */
    private void exportAtomSubstitution(MolAtom atom) {
        //atom substitution number flag
        int substitution = atom.getQPropAsInt("s");
        if (substitution != -1) {
            if (substitution == 0) {
                substitution = -1;
            }
            output.outputFlagAndShortAndByteData(32, output.convertIntToByte(substitution + 3));
        }
    }

    private void exportAtomValue(MolAtom atom) {
        //atom value flag
        String value = atom.getExtraLabel();
        if (value != null && !value.equals("")) {
            output.outputSymbolData(36, value);
        }
    }

    /**
     * Any value of query property "u" other than -1 writes the bare flag 35; the value itself is
     * not stored.
     */
    private void exportAtomUnsaturated(MolAtom atom) {
        //atom unsaturated flag
        int unsaturated = atom.getQPropAsInt("u");
        if (unsaturated != -1) {
            output.outputFlagAndShortData(35);
        }
    }

    /**
     * Uses the same mapping as the substitution count: 0 becomes -1 and then 2, and 3 becomes 6.
     * For every value other than -1, the first branch writes the result.
     */
    private void exportAtomRingBondCount(MolAtom atom) {
        //atom ring bond count flag
        int ringBond = atom.getQPropAsInt("rb");
        if (ringBond != -1) {
            if (ringBond == 0) {
                ringBond = -1;
            }
            output.outputFlagAndShortAndByteData(31, output.convertIntToByte(ringBond + 3));
        } else if (ringBond == -4) {
            output.outputFlagAndShortAndByteData(31, output.convertIntToByte(ringBond + 3));
        }
    }

    /**
     * Only a value of exactly 0 writes the bare flag 34; any other value, including the absent -1,
     * writes nothing.
     */
    private void exportAtomImplicitNumber(MolAtom atom) {
        //atom unspecified number of H flag
        int hydrogen = atom.getQPropAsInt("h");
        if (hydrogen != -1 && hydrogen == 0) {
            output.outputFlagAndShortData(34);
        }
    }

    /**
     * A non-zero reaction stereo value is written as a single byte under flag 80.
     */
    private void exportAtomRetention(MolAtom atom) {
        //atom canned rule data flag
        int reaction = atom.getReactionStereo();
        if (reaction != 0) {
            output.outputFlagAndShortAndByteData(80, output.convertIntToByte(reaction));
        }
    }

    /**
     * Only attach values 1, 2 and 3 produce flag 53, each written as the same number; any other
     * value writes nothing.
     */
    private void exportAtomAttachData(MolAtom atom) {
        //atom attach fragment flag
        int attach = atom.getAttach();
        if (attach == 1) {
            output.outputFlagAndShortAndByteData(53, output.convertIntToByte(1));
        } else if (attach == 2) {
            output.outputFlagAndShortAndByteData(53, output.convertIntToByte(2));
        } else if (attach == 3) {
            output.outputFlagAndShortAndByteData(53, output.convertIntToByte(3));
        }
    }

    /**
     * Collects the R-group attachment order of each ligand; the array stays 0 where a ligand has
     * none. If orders 1 and 2 both occur, 3 is written under flag 53, otherwise whichever of them
     * occurs. Example: ligand orders 0, 2, 1 write 3. If only other orders such as 3 occur,
     * nothing is written.
     */
    private void exportAtomRgroupAttachmentPointOrder(MolAtom atom) {
        MolAtom[] ligands = atom.getLigands();

        int[] attachmentPointOrders = new int[ligands.length];
        boolean hasAttachmentPointOrder = false;
        for (int i = 0; i < ligands.length; i++) {
            MolAtom ligand = ligands[i];
            int attachmentPointOrder = ligand.getRgroupAttachmentPointOrder();
            if (attachmentPointOrder != 0) {
                hasAttachmentPointOrder = true;
                attachmentPointOrders[i] = attachmentPointOrder;
            }
        }

        if (hasAttachmentPointOrder) {
            if (Ints.contains(attachmentPointOrders,1) && Ints.contains(attachmentPointOrders, 2)) {
                output.outputFlagAndShortAndByteData(53, output.convertIntToByte(3));
            } else if (Ints.contains(attachmentPointOrders,1)) {
                output.outputFlagAndShortAndByteData(53, output.convertIntToByte(1));
            } else if  (Ints.contains(attachmentPointOrders, 2)) {
                output.outputFlagAndShortAndByteData(53, output.convertIntToByte(2));
            }
        }
    }

    /**
     * An atom list writes flag 23 with one of two values from ChemUtil, depending on whether atno
     * is 0x81. The list length follows as a byte under flag 24, then each list entry as a bare
     * short in list order.
     */
    private void exportAtomListData(MolAtom atom, int atno) {
        //atom list data flag
        int[] list = atom.getList();
        if (list != null) {
            if (atno == 0x81) {
                output.outputShortAndFlagData(23,
                        output.convertIntToShort(ChemUtil.getFactorValue(7, -15)));
            } else {
                output.outputShortAndFlagData(23,
                        output.convertIntToShort(ChemUtil.getFactorValue(7, -14)));
            }

            output.outputFlagAndShortAndByteData(24, output.convertIntToByte(list.length));

            for (int s : list) {
                output.outputShortData(output.convertIntToShort(s));
            }
        }
    }

    /**
     * A map number of 0 means unmapped and is not written.
     */
    private void exportAtomMapNumber(MolAtom atom) {
        //atom map number flag
        int  mapNo =  atom.getAtomMap();
        if ( mapNo  != 0) {
            output.outputShortAndFlagData(96, output.convertIntToShort(mapNo));
        }
    }

    /**
     * -1 from the document means no colour set, so flag 88 is skipped. A font set writes flag 11
     * with the family (Arial when null), ten times the point size, and a style byte with bold as 1
     * and italic as 2. Example: bold italic at 10.5 pt gives 105 and 3. A size of 0 becomes 12,
     * and anything over 72 is capped, so 100 pt writes 720.
     */
    private void exportAtomFormat(int seqNo) {
        //atom color flag
        int rgb = document.getAtomSetRGB(seqNo);
        if (rgb != -1) {
            output.outputFlagAndColorData(88, new Color(rgb));
        }

        //atom text format flag
        MFont mfont = document.getAtomSetFont(seqNo);

        if (mfont != null) {
            String fontName = mfont.getFamily();
            fontName = (fontName == null) ? "Arial" : fontName;
            int value = 0;
            if (mfont.isBold()) {
                value = value | 1;
            }
            if (mfont.isItalic()) {
                value = value | 2;
            }
            double size = mfont.getSizeDouble();
            size = (size == 0.0) ? 12 : size;
            size = (size > 72) ? 72 : size;
            output.outputPropertyArrayData(11, new Object[]{fontName, output
                    .convertDoubleToShort(size * 10.0), output.convertIntToByte(value)

            });
        }
    }

    /**
     * A non-zero thickness is divided by the fixed unit, rounded, and clamped to 1..255. Example:
     * 0.0457 / 0.0091428... is about 4.998, which is written as 5. A very thin line still writes
     * 1, and zero writes nothing.
     */
    private void exportBondFormat(int seqNo) {
        //bond color flag
        int rgb = document.getBondSetRGB(seqNo);

        if (rgb != -1) {
            output.outputFlagAndColorData(88, new Color(rgb));
        }

        //bond thick flag
        if (document.getBondSetThickness(seqNo) != 0) {
            int thickness = (int) Math.round(document.getBondSetThickness(seqNo) / 0.009142857142857144);
            thickness = thickness > 255 ? 255 : thickness;
            thickness = thickness < 1 ? 1 : thickness;
            output.outputFlagAndShortAndByteData(5, output.convertIntToByte(thickness));

        }

    }

    /**
     * A single fragment is used as is; otherwise the molecule is split with findFrags. Each
     * fragment is turned into a segment tree, and the superatom-aware writer is chosen whenever
     * building that tree marked a segment in sgBoolMap. The superatom maps are re-read from the
     * utility at that point because building the segment may have changed them.
     * exportRgroupInforData also calls this for each R-group member.
     */
    private void exportSegments(Molecule mol) {
        MoleculeGraph[] fragments;

        if (mol.getFragCount() == 1) {
            fragments = new Molecule[1];
            fragments[0] = mol;
        } else {
            fragments = mol.findFrags();
        }

        //get the component of each sgroup
        Map<MoleculeGraph, List<List<MolAtom>>> selecMolMap = sgroupUtil.getComponentsOfSeleMolecule(fragments, mol);

        for (MoleculeGraph fragment : fragments) {
            //get the segments of each fragment;
            Segment segment = this.getSegment(fragment, selecMolMap.get(fragment), mol);

            //export all fragment to file
            if (!sgBoolMap.isEmpty()) {
                superAtomBondMap = sgroupUtil.getSuperatomAndAcrossBondMap();
                superAtomMap = sgroupUtil.getSuperAtomMap();
                this.exportSegmentWithSuperSgroup(segment, mol);
            } else {
                this.exportSingleSegment(segment, mol);
            }
            sgBoolMap.clear();
        }
    }

    /**
     * Order matters: S-groups first group the atoms, the utility then adjusts superatom parts
     * using the precomputed components, buildFinalSegment marks and reshapes superatom segments,
     * and data S-groups are finally moved into the child segments that hold their atoms.
     */
    private Segment getSegment(MoleculeGraph sm, List<List<MolAtom>> components, Molecule mol) {
        Segment segment = this.rebuildSegments(sm, mol);
        sgroupUtil.rebuildSpecialSuperSgroup(segment, components);
        this.buildFinalSegment(segment);
        buildSegmentForDataSgroup(segment);
        return segment;
    }

    /**
     * If this level directly holds data S-groups, each is appended to every non-empty child
     * segment that does not already hold it and holds at least one of its atoms, and is then
     * removed from this level. A group whose atoms span two child segments ends up in both. Only
     * when this level holds none does the method recurse into its child segments.
     */
    private void buildSegmentForDataSgroup(Segment segment) {
        List<Object> objects = segment.getObjects();
        List<Sgroup> dataSgroups = this.getDataSgroupsFromCurrentObjects(objects);
        if (!(dataSgroups == null || dataSgroups.isEmpty())) {
            List<Sgroup> needRemoveSgroups = new ArrayList<Sgroup>();
            for (int i = 0; i < dataSgroups.size(); i++) {
                Sgroup sgroup = dataSgroups.get(i);
                for (int j = 0; j < objects.size(); j++) {
                    Object obj = objects.get(j);
                    if (obj instanceof Segment) {
                        List<Object> objs = ((Segment) obj).getObjects();
                        if (!(objs == null || objs.isEmpty() || objs.contains(sgroup))
                                && this.isSegmentContainDataSgroupAtoms(objs, sgroup)) {
                            objs.add(sgroup);
                            needRemoveSgroups.add(sgroup);
                        }
                    }
                }
            }
            objects.removeAll(needRemoveSgroups);
        } else {
            for (int i = 0; i < objects.size(); i++) {
                Object object = objects.get(i);
                if (object instanceof Segment) {
                    buildSegmentForDataSgroup((Segment) object);
                }
            }
        }
    }

    /**
     * True as soon as any direct atom in the list belongs to the S-group. Bonds and nested
     * segments are not searched.
     */
    private boolean isSegmentContainDataSgroupAtoms(List<Object> objects, Sgroup dataSgroup) {
        boolean flag = false;
        List<MolAtom> dataSgroupAtoms = Arrays.asList(dataSgroup.getAtomArray());
        int sameCount = 0;
        for (int i = 0; i < objects.size(); i++) {
            Object o = objects.get(i);
            if ((o instanceof MolAtom) && dataSgroupAtoms.contains((MolAtom) o)) {
                sameCount++;
            }
        }
        if (sameCount != 0) {
            flag = true;
        }
        return flag;
    }

    /**
     * Looks only at direct objects and never returns null; an empty list means this level has no
     * data S-groups.
     */
    private List<Sgroup> getDataSgroupsFromCurrentObjects(List<Object> objects) {
        List<Sgroup> sgroups = new ArrayList<Sgroup>();

        for (Object ob : objects) {
            if (ob instanceof Sgroup) {
                Sgroup sg = (Sgroup) ob;
                if (sg.getType() == Sgroup.ST_DATA)
                {
                    sgroups.add(sg);
                }
            }
        }
        return sgroups;

    }

    /**
     * If this level holds superatom S-groups, the segment is marked and its object list rebuilt.
     * Otherwise each child segment is examined: one that directly holds superatom groups is marked
     * and rebuilt, and any other child is searched recursively.
     */
    private void buildFinalSegment(Segment segment) {

        List<Object> objects = segment.getObjects();
        List<Sgroup> superSgroups = this.getSuperSgroupsFromCurrentObjects(objects);
        if (superSgroups == null || superSgroups.isEmpty()) {
            for (int i = 0; i < objects.size(); i++) {
                Object object = objects.get(i);
                if (object instanceof Segment) {
                    Segment sg = (Segment) object;
                    List<Object> childObjects = sg.getObjects();
                    List<Sgroup> insideSuperSgroups = this.getSuperSgroupsFromCurrentObjects(childObjects);
                    // The helper never returns null, so this branch is taken exactly when the
                    // child directly holds superatom S-groups.
                    if (!(superSgroups == null || insideSuperSgroups.isEmpty())) {
                        sgBoolMap.put(sg, true);
                        this.createNewRelationOfSegment(sg, insideSuperSgroups);
                    } else {
                        this.buildFinalSegment(sg);
                    }
                }
            }

        } else {
            sgBoolMap.put(segment, true);
            createNewRelationOfSegment(segment, superSgroups);
        }
    }

    private List<Sgroup> getSuperSgroupsFromCurrentObjects(List<Object> objects) {
        List<Sgroup> sgroups = new ArrayList<Sgroup>();
        for (Object ob : objects) {
            if (ob instanceof Sgroup) {
                Sgroup sg = (Sgroup) ob;
                if (sg.getType() == Sgroup.ST_SUPERATOM) {
                    sgroups.add(sg);
                }
            }
        }
        return sgroups;

    }

    /**
     * The utility computes the new top-level objects from the atom components and the superatom
     * groups. Non-superatom S-groups found before the rewrite are then appended at the end, so
     * they are kept, and their indices follow all other objects.
     */
    private void createNewRelationOfSegment(Segment segment, List<Sgroup> superSgroups) {

        List<Object> objects = segment.getObjects();
        List<Sgroup> insideOtherSgroups = getOtherSgroupsFromCurrentObjects(objects);
        List<List<MolAtom>> components = this.sgroupUtil.getAllComponentsFromObjects(objects);
        List<Object> newObjects = this.sgroupUtil.getFinalTopObjectsOfSegment(components, superSgroups, segment.getObjects());
        if (!(insideOtherSgroups == null || insideOtherSgroups.isEmpty())) {
            newObjects.addAll(insideOtherSgroups);
        }
        segment.setObjects(newObjects);

    }

    private List<Sgroup> getOtherSgroupsFromCurrentObjects(List<Object> objects) {
        List<Sgroup> sgroups = new ArrayList<Sgroup>();
        for (Object ob : objects) {
            if (ob instanceof Sgroup) {
                Sgroup sg = (Sgroup) ob;
                if (sg.getType() != Sgroup.ST_SUPERATOM) {
                    sgroups.add(sg);
                }
            }

        }
        return sgroups;

    }

    /**
     * Writes the segment header (flag 12, position -1, -1, block start 19, object count), then
     * each object in list order. Unlike exportSingleSegment, bonds are written inline where they
     * occur in the list. A superatom key atom is followed by its crossing-bond list and a nested
     * block of its hidden contents. The chiral flag comes once at the end, and flag 20 closes the
     * block.
     */
    private void exportSegmentWithSuperSgroup(Segment segment, Molecule mol) {

        // segment Object Flag
        output.outputFeatureFlagData(12);
        //segment Position Flag
        output.outputPropertyArrayData(48, new Object[]{
                Short.valueOf(output.convertIntToShort(-1)),
                Short.valueOf(output.convertIntToShort(-1))});

        //SEGMENT GOBLOCK Flag
        output.outputFlagAndShortData(19);

        List<Object> objectList = segment.getObjects();
        //OBJECT NUMBER FLAG
        output.outputShortAndFlagData(2, output.convertIntToShort(objectList.size()));

        for (Object currentObject : objectList) {

            if (currentObject instanceof MolAtom) {
                MolAtom molAtom = (MolAtom) currentObject;
                this.exportAtom(molAtom);
                if (this.superAtomBondMap.containsKey(molAtom)) {
                    this.exportSuperAtomProperties(this.superAtomBondMap.get(molAtom), objectList);
                    // The nested segment holds only the superatom's hidden objects, so indices
                    // inside it count from that list, not from the outer one.
                    Segment insideSegment = new Segment();
                    insideSegment.setObjects(this.superAtomMap.get(molAtom));
                    this.exportSuperAtomObjects(mol, insideSegment);
                }

            }

            if (currentObject instanceof MolBond) {
                this.exportSingleBond((MolBond) currentObject, objectList);
            }
            if (currentObject instanceof Segment) {
                this.exportSegmentWithSuperSgroup((Segment) currentObject, mol);
            }
            if (currentObject instanceof Sgroup) {
                this.exportSgroup(mol, (Sgroup) currentObject, segment);
            }

            // Checked separately from the first atom branch, so a link-node atom gets both its
            // atom flags and, right after them, a link-node S-group entry.
            if (currentObject instanceof MolAtom && ((MolAtom) currentObject).isLinkNode()) {
                this.exportLinkNodeSgroup(cmolClone, (MolAtom) currentObject, segment);
            }
        }
        // The chiral flag is positioned from the whole graph that owns the segment's first atom,
        // and is written only when the molecule has absolute stereo and the segment has atoms.
        if (mol.isAbsStereo() && segment.getMolAtoms().size() > 0) {
            MoleculeGraph m = segment.getMolAtoms().get(0).getParent();
            this.exportChiralFlag(m);
        }
        output.outputFlagAndShortData(20);

    }

    /**
     * Writes a count byte, then the index of each crossing bond in the object list, in reverse
     * order. Example: bonds b0 and b1 at positions 5 and 7 write 2, 7, 5. A missing bond writes
     * -1, and a null or empty list writes just 0.
     */
    private void exportSuperAtomProperties(List<MolBond> mbs, List<Object> objectList) {
        if (!(mbs == null || mbs.isEmpty())) {
            int bondCount = mbs.size();
            ArrayList<Object> list = new ArrayList<Object>(bondCount + 1);
            list.add(Byte.valueOf(output.convertIntToByte(bondCount)));
            for (int i = bondCount - 1; i >= 0; i--) {
                list.add(Short.valueOf(output.convertIntToShort(objectList.indexOf(mbs.get(i)))));
            }
            output.outputPropertyArrayData(60, list.toArray());
        } else {
            output.outputPropertyArrayData(60,
                    new Object[]{Byte.valueOf(output.convertIntToByte(0))});
        }

    }

    /**
     * Writes a nested block without the segment header flags 12 and 48. A null object list writes
     * nothing, not even the block start and end flags.
     */
    private void exportSuperAtomObjects(Molecule mol, Segment segment) {
        List<Object> objectList = segment.getObjects();

        if (objectList != null) {
            //SEGMENT GOBLOCK Flag
            output.outputFlagAndShortData(19);

            //OBJECT NUMBER FLAG
            output.outputShortAndFlagData(2, output.convertIntToShort(objectList.size()));

            for (Object currentObject : objectList) {
                if (currentObject instanceof MolAtom) {
                    MolAtom molAtom = (MolAtom) currentObject;
                    this.exportAtom(molAtom);
                }

                if (currentObject instanceof MolBond) {
                    this.exportSingleBond((MolBond) currentObject, objectList);
                }
                if (currentObject instanceof Segment) {
                    this.exportSegmentWithSuperSgroup((Segment) currentObject, mol);
                }

                if (currentObject instanceof Sgroup) {
                    this.exportSgroup(mol, (Sgroup) currentObject, segment);
                }

                if (currentObject instanceof MolAtom && ((MolAtom) currentObject).isLinkNode()) {
                    this.exportLinkNodeSgroup(cmolClone, (MolAtom) currentObject, segment);
                }
            }

            output.outputFlagAndShortData(20);
        }
    }

    /**
     * Writes the header and object count (which includes S-groups and child segments), then all
     * atoms, then all bonds of the segment. The chiral flag follows, and a second pass writes
     * child segments, S-groups and link nodes. Bond atom indices are looked up in the same object
     * list.
     */
    private void exportSingleSegment(Segment segment, Molecule mol) {
        // segment Object Flag
        output.outputFeatureFlagData(12);
        //segment Position Flag
        output.outputPropertyArrayData(48, new Object[]{
                Short.valueOf(output.convertIntToShort(-1)),
                Short.valueOf(output.convertIntToShort(-1))});

        //SEGMENT GOBLOCK Flag
        output.outputFlagAndShortData(19);

        List<Object> objects = segment.getObjects();

        //OBJECT NUMBER FLAG
        output.outputShortAndFlagData(2, output.convertIntToShort(objects.size()));

        for (Object currentObject : objects) {

            if (currentObject instanceof MolAtom) {
                this.exportAtom((MolAtom) currentObject);
            }

        }

        this.exportBonds(segment.getMolBonds(), segment);
        if (mol.isAbsStereo() && (segment.getMolAtoms().size() > 0)) {

            MoleculeGraph m = segment.getMolAtoms().get(0).getParent();
            this.exportChiralFlag(m);
        }

        for (Object currentObject : objects) {
            if (currentObject instanceof Segment) {
                this.exportSingleSegment((Segment) currentObject, mol);
            }

            if (currentObject instanceof Sgroup) {
                this.exportSgroup(mol, (Sgroup) currentObject, segment);
            }

            if (currentObject instanceof MolAtom && ((MolAtom) currentObject).isLinkNode()) {
                this.exportLinkNodeSgroup(cmolClone, (MolAtom) currentObject, segment);
            }
        }

        output.outputFlagAndShortData(20);
    }

    /**
     * Collects the S-groups that touch this fragment, plus every S-group with no atoms. Without
     * any, a plain segment is returned. Otherwise the fragment is split into connected paths, and
     * S-groups are processed bottom-up, each only after all its children. Paths an S-group covers
     * only partly are merged into one segment; paths it covers fully become child segments of that
     * segment.
     */
    private Segment rebuildSegments(MoleculeGraph sm, Molecule cmol) {
        Sgroup[] sgroupsOfTotal = cmol.getSgroupArray();
        Segment toReturn = new Segment(sm);
        final List<Sgroup> sgroups = new ArrayList<Sgroup>();
        for (Sgroup s : sgroupsOfTotal) {
            MolAtom[] atomsOfSgroup = s.getAtomArray();
            for (MolAtom a : atomsOfSgroup) {
                if (sm.contains(a)) {
                    sgroups.add(s);
                    break;
                }
            }
            // An S-group with no atoms cannot touch any path, so it is added unconditionally and
            // given an empty path map.
            if (atomsOfSgroup.length == 0) {
                sgroups.add(s); //for data sgroup attached to bond or without atoms
            }
        }
        if (sgroups.size() == 0) {
            return toReturn;

        }
        groupsOfConnectedAtoms = new HashMap<>();
        fragmentMap = new HashMap<>();
        Segment fragment = null;
        // Each connected piece gets path id i, equal to its position, with its own segment in
        // fragmentMap.
        MoleculeGraph[] segments = sm.findFrags(MoleculeGraph.class);
        for (int i = 0; i < segments.length; i++) {
            Segment segment = new Segment(segments[i]);
            groupsOfConnectedAtoms.put(i, Arrays.asList(segments[i].getAtomArray()));
            fragmentMap.put(i, segment);
        }


        List<Sgroup> needProcessed = new ArrayList<>();
        Map<Sgroup, SgroupBeanInfo> sgroupInfos = new HashMap<>();
        if (sgroups != null && sgroups.size() > 0) {

            for (Sgroup sgroup : sgroups) {
                needProcessed.add(sgroup);
                SgroupBeanInfo sgroupInfo = new SgroupBeanInfo();
                sgroupInfo.setSgroup(sgroup);
                MolAtom[] cAtomsOfSgroup = sgroup.getAtomArray();
                // For each path, records which of the S-group's atoms lie in it; paths with none
                // of its atoms are left out.
                Map<Integer, List<MolAtom>> pathes = new HashMap<Integer, List<MolAtom>>();
                Set<Integer> connectedPathes = this.groupsOfConnectedAtoms.keySet();
                for (Integer ci : connectedPathes) {
                    List<MolAtom> atoms = this.groupsOfConnectedAtoms.get(ci);
                    List<MolAtom> atomsInSgroup = new ArrayList<MolAtom>();

                    for (MolAtom cAtom : cAtomsOfSgroup) {
                        if (atoms.contains(cAtom)) {
                            atomsInSgroup.add(cAtom);
                        }
                    }
                    if (!atomsInSgroup.isEmpty()) {
                        pathes.put(ci, atomsInSgroup);
                    }
                }
                sgroupInfo.setPathes(pathes);
                sgroupInfos.put(sgroup, sgroupInfo);
            }
            // Links each S-group's info to the infos of its children that are among the collected
            // groups, which is what isChildrenProcessed waits on.
            for (Sgroup sgroup : sgroups) {
                SgroupBeanInfo sgroupInfo = sgroupInfos.get(sgroup);
                int childrenCount = sgroup.getChildSgroupCount();
                for (int i = 0; i < childrenCount; i++) {
                    Sgroup child = sgroup.getChildSgroup(i);
                    if (sgroupInfos.get(child) != null)
                        sgroupInfo.addChildSgroupInfo(sgroupInfos.get(child));
                }
            }

            // Each pass over the list processes every S-group whose children are done, so nested
            // groups are handled inner first. Passes repeat until the pending list is empty.
            while (!needProcessed.isEmpty()) {
                for (Sgroup s : sgroups)
                {
                    SgroupBeanInfo si = sgroupInfos.get(s);
                    if (!si.isProcessed() && si.isChildrenProcessed()) {
                        si.setProcessed(true);
                        needProcessed.remove(s);
                        // For paths the S-group covers only in part, the segment of the first such
                        // path becomes the S-group's segment, and the atoms and bonds of the
                        // others are copied into it.
                        Map<Integer, List<MolAtom>> indexes = this.getSgroupPathesOfPart(si);
                        Segment sgroupFragment = null;
                        for (Integer i : indexes.keySet()) {
                            if (sgroupFragment == null) {
                                sgroupFragment = this.fragmentMap.get(i);
                            } else {
                                Segment remove1 = this.fragmentMap.get(i);
                                if (remove1.getMolAtoms() != null)
                                {
                                    for (MolAtom a : (ArrayList<MolAtom>) (ArrayList) remove1.getMolAtoms()) {
                                        sgroupFragment.addAtom(a);
                                    }
                                }
                                if (remove1.getMolBonds() != null)
                                {
                                    for (MolBond b : (ArrayList<MolBond>) (ArrayList) remove1.getMolBonds()) {
                                        sgroupFragment.addBond(b);
                                    }
                                }
                            }
                        }

                        // Paths covered completely are attached as child segments. If there was no
                        // partial path, a fresh segment is created for them. Each such path id is
                        // then redirected to the S-group's segment, so an enclosing group picks up
                        // the whole subtree.
                        indexes = this.getSgroupPathes(si);
                        for (Integer i : indexes.keySet()) {
                            if (sgroupFragment == null) {
                                sgroupFragment = new Segment();
                            }

                            sgroupFragment.addChildSegment(this.fragmentMap.get(i));
                            this.fragmentMap.put(i, sgroupFragment);
                        }
                        // Only a group that covered some path gets a segment. An atom-less data
                        // group does not, which is why addChildDataSgroupWithoutAtom places such
                        // groups with their parent.
                        if (sgroupFragment != null) {
                            sgroupFragment.addSgroup(s);
                            this.addChildDataSgroupWithoutAtom(s, sgroupFragment);
                            fragment = sgroupFragment;
                        }

                        // The maximum key is taken before merging, so the merged path gets a fresh
                        // id. Example: full paths 0 (3 atoms) and 1 (2 atoms) both covered by one
                        // group become path 2 with 5 atoms.
                        int max = getMax(this.groupsOfConnectedAtoms.keySet());
                        //link the pathes if the sgroup covers more than one path
                        if (indexes.size() > 1) {
                            this.connectPathes(indexes.keySet(), max + 1);
                            for (Sgroup ss : needProcessed) {
                                // Pending S-groups get the same merge, so an enclosing group sees
                                // the merged path as a single full path.
                                sgroupInfos.get(ss).connectPathes(indexes.keySet(), max + 1);
                            }
                            this.fragmentMap.put(max + 1, sgroupFragment);
                        }

                    }
                }
            }
        }

        // The segment of the last S-group processed is returned, so the root of the tree is the
        // group handled in the final pass.
        if (fragment != null) {
            return fragment;
        } else {
            return toReturn;
        }
    }

    /**
     * Data child groups with no atoms have no path of their own, so they are added to the parent
     * S-group's segment here; children with atoms are placed through their own paths.
     */
    private void addChildDataSgroupWithoutAtom(Sgroup s, Segment sgroupFragment) {
        int childSgroupCount = s.getChildSgroupCount();
        if (childSgroupCount != 0) {
            for (int i = 0; i < childSgroupCount; i++) {
                Sgroup childSgroup = s.getChildSgroup(i);
                if (childSgroup.getType() == Sgroup.ST_DATA && childSgroup.getAtomCount() == 0) {
                    sgroupFragment.addSgroup(childSgroup);
                }
            }
        }
    }

    /**
     * Each bond looks up its atom indices in the segment's full object list.
     */
    private void exportBonds(List<MolBond> bonds, Segment segment) {

        for (int i = 0; i < bonds.size(); i++) {
            MolBond bond = bonds.get(i);
            List<Object> objects = segment.getObjects();
            this.exportSingleBond(bond, objects);
        }
    }

    /**
     * Writes the bond flag and formatting, then the two atom indices (each -1 if the atom is not
     * in the list) and the topology. Stereo care is written only when both atoms carry it. A bold
     * bond writes flag 82 and stereo value 1 instead of its stereo and order, and a
     * reacting-centre status is written only when non-zero.
     */
    private void exportSingleBond(MolBond bond, List<Object> objects) {
        //Bond Data Falg
        output.outputFeatureFlagData(32);

        //bond format flag
        this.exportBondFormat(bond.getSetSeq());

        //atom index
        MolAtom atom1 = bond.getAtom1();
        MolAtom atom2 = bond.getAtom2();
        int index1 = objects.indexOf(atom1);
        int index2 = objects.indexOf(atom2);
        output.outputPropertyArrayData(39, new Object[]{
                Short.valueOf(output.convertIntToShort(index1)),
                Short.valueOf(output.convertIntToShort(index2))});

        //Bond Topology Flag
        output.outputFlagAndFeatureData(43, MolBondInfo.getTopology(bond.getFlags()));

        //Steroeo Care flag
        if (atom1.getStereoCare() && atom2.getStereoCare()) {
            output.outputFlagAndShortData(45);
        }

        //Bond Order and Stereochemistry Flag
        if (bond.isBold()) {
            output.outputFlagAndShortAndByteData(82, output.convertIntToByte(1));

            output.outputFlagAndFeatureData(41, 1);

        } else {
            output.outputFlagAndFeatureData(41, MolBondInfo.getBondStereo(bond.getFlags()));
            output.outputFlagAndFeatureData(40, MolBondInfo.getBondOrder(bond.getType()));
        }

        //Bond REACTING CENTER STATUS Flag
        int reactingCenter = MolBondInfo.getSkcBondReactionStatus(bond.getFlags());
        if (reactingCenter != 0) {
            output.outputFlagAndFeatureData(44, output.convertIntToShort(reactingCenter));
        }
    }

    /**
     * The arrow and the reactant and product text objects are written when the molecule is a
     * reaction, or an R-group molecule whose root is one.
     */
    private void exportReactions(Molecule mol) {
        Molecule molecule = null;
        if (mol instanceof RxnMolecule) {
            molecule = mol;
        } else if (mol instanceof RgMolecule) {
            molecule = ((RgMolecule) mol).getRoot();
        }

        if (molecule != null && molecule instanceof RxnMolecule) {
            RxnMolecule rxnMol = (RxnMolecule) molecule;
            this.exportReactionReactant(rxnMol);
            this.exportReactionProuct(rxnMol);
            this.exportReactionArrow(rxnMol);
        }

    }

    /**
     * Needs at least two arrow points. The arrow type picks direction, style and size: type 0
     * gives direction 1 and style 1; type 1 gives direction 3 and style 1; type 2 gives direction
     * 1, style 0x11 and size 108 by 62; type 3 gives direction 4, style 0xE and size 100 by 50.
     * Any other type keeps 0, 0 and 30 by 66.
     */
    private void exportReactionArrow(RxnMolecule rxnMol) {
        DPoint3[] ps = rxnMol.getReactionArrow();

        //reaction Object Flag
        output.outputFeatureFlagData(14);
        //reaction Position Flag
        output.outputPropertyArrayData(48, new Object[]{
                Short.valueOf(output.convertIntToShort(-1)),
                Short.valueOf(output.convertIntToShort(-1))});

        short x1 = output.convertFloatToShort(Coordinate.getXOfSkc(ps[0].x));
        short y1 = output.convertFloatToShort(Coordinate.getYOfSkc(ps[0].y));
        short x2 = output.convertFloatToShort(Coordinate.getXOfSkc(ps[1].x));
        short y2 = output.convertFloatToShort(Coordinate.getYOfSkc(ps[1].y));

        // SEGMENT OBJECT POSITION Flag
        output.outputPropertyArrayData(13, new Object[]{
                Short.valueOf(x1),
                Short.valueOf(y1),
                Short.valueOf(x2),
                Short.valueOf(y2)});

        //Arrow Direction Flag
        //Dir,  Type , Pos, stroke, Width and Lenght
        int arrowDir = 0;
        int arrowStyle = 0;
        double widthValue = 30.0;
        double lengthValue = 66.0;

        if (rxnMol.getReactionArrowType() == 0) {
            arrowDir = 1;
            arrowStyle = 1;
        } else if (rxnMol.getReactionArrowType() == 2) {
            arrowDir = 1;
            arrowStyle = 0x11;
            widthValue = 108.0;
            lengthValue = 62.0;
        } else if (rxnMol.getReactionArrowType() == 1) {
            arrowDir = 3;
            arrowStyle = 1;
        } else if (rxnMol.getReactionArrowType() == 3) {
            arrowDir = 4;
            arrowStyle = 0xE;
            widthValue = 100.0;
            lengthValue = 50.0;
        }
        output.outputPropertyArrayData(56, new Object[]{output.convertIntToByte(arrowDir)});

        //Arrow Style Flag
        output.outputPropertyArrayData(57, new Object[]{getSkcArrowStyle(arrowStyle)});

        // The size flag lists length before width, followed by two zero bytes.
        Object[] arrowSizeArray = new Object[]{output.convertDoubleToShort(lengthValue),
                output.convertDoubleToShort(widthValue), output.convertIntToByte(0),
                output.convertIntToByte(0)};

        //Arrow Size Flag
        output.outputPropertyArrayData(229, arrowSizeArray);

        //Arrow Shape Flag
        byte byte1 = arrowStyle == 0x11 ? output.convertIntToByte(2) : output.convertIntToByte(0);
        byte byte2 = (arrowStyle == 0xf) || (arrowStyle == 0x10) ? output.convertIntToByte(3) : byte1;
        byte resultByte = arrowDir == 4 ? output.convertIntToByte(4) : byte2;
        output.outputFlagAndShortAndByteData(220, resultByte);

        //Arrow Double Line Flag
        if (arrowStyle == 0x10) {
            output.outputFlagAndShortAndByteData(9, output.convertIntToByte(1));
        }

        // Type 2 (style 17) and type 3 (direction 4) add the shaft space flag with 50.0; types 0
        // and 1 do not.
        if (isArrowNeededShaftSpace(arrowDir, arrowStyle)) {
            //Arrow Shaft Space Flag
            output.outputPropertyArrayData(230,
                    new Object[]{Float.valueOf(50.0f), Byte.valueOf(output.convertIntToByte(0))});
        }

    }

    /**
     * Styles 15 and 16 map to 4, 17 maps to 3, and every other style, such as 1 or 0xE, is written
     * unchanged.
     */
    private byte getSkcArrowStyle(int arrowStyle) {

        switch (arrowStyle) {
            case (15):
            case (16):
                return output.convertIntToByte(4);
            case (17):
                return output.convertIntToByte(3);
            default:
                return output.convertIntToByte(arrowStyle);
        }

    }

    /**
     * With n reactants, one text object is written midway between each neighbouring pair, n - 1 in
     * total, followed by a single flag 8. Fewer than two reactants write nothing.
     */
    private void exportReactionReactant(RxnMolecule rxnMol) {

        int rc = rxnMol.getReactantCount();
        if (rc >= 2) {

            for (int i = 0; i < rc - 1; i++) {
                Coordinate p1 = getMolCenter(rxnMol.getReactant(i));
                Coordinate p2 = getMolCenter(rxnMol.getReactant(i + 1));
                this.exportReactantOrProduct(p1, p2);

            }
            output.outputFlagAndShortData(8);
        }
    }

    private void exportReactionProuct(RxnMolecule rxnMol) {
        int pc = rxnMol.getProductCount();
        if (pc >= 2) {
            for (int i = 0; i < pc - 1; i++) {
                Coordinate p1 = getMolCenter(rxnMol.getProduct(i));
                Coordinate p2 = getMolCenter(rxnMol.getProduct(i + 1));

                this.exportReactantOrProduct(p1, p2);
            }
            output.outputFlagAndShortData(8);
        }

    }

    /**
     * Both corners are the same midpoint. Example: centres (0, 0) and (4, 2) give (2, 1) twice.
     * The y value is negated here and negated again by convertCoordinateForY, so it is written
     * with its original sign.
     */
    private void exportReactantOrProduct(Coordinate p1, Coordinate p2) {

        Coordinate coordinate = new Coordinate((p1.getX() + p2.getX()) / 2.0, (p1.getY() + p2.getY()) / 2.0);

        //reactant or product text object flag
        output.outputFeatureFlagData(9);

        //reactant or product Position Flag
        output.outputPropertyArrayData(48, new Object[]{
                Short.valueOf(output.convertIntToShort(-1)),
                Short.valueOf(output.convertIntToShort(-1))});

        //Segment Position Flag
        short x1 = output.convertDoubleToShort(convertCoordinateForX(coordinate.getX()));
        short y1 = output.convertDoubleToShort(convertCoordinateForY(coordinate.getY() * -1.00));
        short x2 = output.convertDoubleToShort(convertCoordinateForX(coordinate.getX()));
        short y2 = output.convertDoubleToShort(convertCoordinateForY(coordinate.getY() * -1.00));

        output.outputPropertyArrayData(13, new Object[]{
                Short.valueOf(x1), Short.valueOf(y1), Short.valueOf(x2), Short.valueOf(y2)});
        //free text object data
        this.exportReactionBaseData();
    }

    /**
     * Patches two bytes of ChemUtil's base reaction array, which this code writes to in place,
     * from the short value 180, then writes the whole array under flag 21.
     */
    private void exportReactionBaseData() {


            byte[] byteArrayData = ChemUtil.baseReactionData;
            short size = output.convertIntToShort(180);
            int v1 = size & ChemUtil.getFactorValue(7, 0x1);
            byteArrayData[ChemUtil.getFactorValue(5, 0x3)] = output.convertIntToByte(v1);

            int v2 = (size & ChemUtil.getFactorValue(15, ChemUtil.getFactorValue(7))) >> ChemUtil.getFactorValue(2);
            byteArrayData[ChemUtil.getFactorValue(5, 0x2)] = output.convertIntToByte(v2);

        output.outputFlagAndByteArrayData(21, byteArrayData);

    }

    /**
     * Shaft space is needed for arrow directions 4 and 5 and for styles 15, 16 and 17.
     */
    private boolean isArrowNeededShaftSpace(int type, int flag) {
        if (type == 4) {
            return true;
        } else if (type == 5) {
            return true;
        } else if (flag == 15) {
            return true;
        } else if (flag == 16) {
            return true;
        } else if (flag == 17) {
            return true;
        }
        return false;
    }

    /**
     * Superatom and data groups have their own writers. The polymer-like types share the
     * bracket-based writer plus connectivity, component order, SRU label and bracket format, and
     * multiple groups write their own entry plus bracket format. Any other type writes nothing.
     */
    private void exportSgroup(Molecule mol, Sgroup currentSgroup, Segment segment) {

        switch (currentSgroup.getType()) {

            case Sgroup.ST_SUPERATOM:
                this.exportSuperatomSgroup(currentSgroup, segment);
                break;

            case Sgroup.ST_DATA:
                this.exportDataSgroup(currentSgroup, segment);
                break;

            case Sgroup.ST_SRU:
            case Sgroup.ST_MONOMER:
            case Sgroup.ST_MER:
            case Sgroup.ST_COPOLYMER:
            case Sgroup.ST_CROSSLINK:
            case Sgroup.ST_MODIFICATION:
            case Sgroup.ST_MIXTURE:
            case Sgroup.ST_FORMULATION:
            case Sgroup.ST_ANY:
            case Sgroup.ST_GENERIC:
            case Sgroup.ST_COMPONENT:
            case Sgroup.ST_GRAFT:
                this.exportBaseSgroup(currentSgroup, segment);
                this.exportSgroupConnectivity(currentSgroup);
                this.exportComSgroupOrder(currentSgroup);
                this.exportSruSgroupLabel(currentSgroup);
                this.exportSgroupBreaketFormat(currentSgroup);
                break;

            case Sgroup.ST_MULTIPLE:
                this.exportMultipleSgroup(currentSgroup, segment);
                this.exportSgroupBreaketFormat(currentSgroup);
                break;

            default:
                break;
        }

    }

    /**
     * The position is shifted by 0.5 in SKC units. Stereo data groups created in
     * rebuildSgroupState are placed relative to their atom instead and carry a text and field name
     * built from the stereo type and group number. Example: type 2, group 1 writes "or1" and
     * "MDL_STEREL1".
     */
    private void exportDataSgroup(Sgroup currentSgroup, Segment segment) {
        DataSgroup dataSgroup = (DataSgroup) currentSgroup;
        //data sgroup Position Flag
        short pointX = output.convertFloatToShort(Coordinate.getXOfSkc(dataSgroup.getX()) + 0.5f);
        short pointY = output.convertFloatToShort(Coordinate.getYOfSkc(dataSgroup.getY()) + 0.5f);
        String fieldName = dataSgroup.getFieldName();
        List<Short> shortList = new ArrayList<Short>();
        output.outputFeatureFlagData(35);

        //Stereo Data Sgroups Flag
        if (stereoDataSgroups.contains(dataSgroup)) {
            MolAtom ma = atomStereoMap.get(dataSgroup);
            pointX = output.convertFloatToShort(Coordinate.getXOfSkc(ma.getX()) - 100.5f);
            pointY = output.convertFloatToShort(Coordinate.getYOfSkc(ma.getY()) + 1.5f);
            int stereoGroupNumber = ma.getStereoGroupNumber();
            int stereoType = ma.getStereoGroupType();
            switch (stereoType) {
                case 1:
                    output.outputTextContentData("abs", 1, 1.0f);
                    break;
                case 2:
                    output.outputTextContentData("or" + stereoGroupNumber, 1, 1.0f);
                    break;
                case 3:
                    output.outputTextContentData("&" + stereoGroupNumber, 1, 1.0f);
                    break;
                default:
                    break;
            }
            switch (stereoType) {
                case 1:
                    fieldName = "MDL_STEABS";
                    output.outputSymbolData(252, fieldName);
                    break;
                case 2:
                    fieldName = "MDL_STEREL" + stereoGroupNumber;
                    output.outputSymbolData(252, fieldName);
                    break;
                case 3:
                    fieldName = "MDL_STERAC" + stereoGroupNumber;
                    output.outputSymbolData(252, fieldName);

                    break;
                default:
                    break;
            }

            // A stereo label refers only to its atom's index, and uses 0 in flag 253 where an
            // ordinary data group uses 4.
            shortList.add(Short.valueOf(output.convertIntToShort(segment.getObjects().indexOf(ma))));
            output.outputShortAndFlagData(250, output.convertIntToShort(shortList.size()));
            output.outputShortArrayData(251, shortList);
            output.outputFlagAndShortAndByteData(253, output.convertIntToByte(0));

            output.outputSymbolData(254, "");

            output.outputFlagAndShortAndByteData(255, output.convertIntToByte(1));
        }
        //Normal Data Sgroups Flag
        else {
            // The shown text joins the query operator and data, then prefixes the tag with "=".
            // Example: operator "<", data "5" and tag 'A' give "A=< 5". A blank tag adds no
            // prefix.
            String data = dataSgroup.getData();
            String dataOperator = dataSgroup.getQueryOp();
            String dataText = "";
            if (dataOperator != null) {
                dataText = dataOperator + " " + data;
            } else {
                dataText = data;
            }
            char tagText = dataSgroup.getTag();
            if (tagText != ' ') {
                dataText = String.valueOf(tagText) + "=" + dataText;
            }
            List<MolAtom> dataSgroupAtoms = Arrays.asList(dataSgroup.getAtomArray());
            if (dataSgroupAtoms != null) {
                List<MolBond> dataSgroupBonds = new ArrayList<MolBond>();
                // Lists the index of each group atom, then each bond touching a group atom whose
                // two ends are both in the group, once each.
                for (MolAtom atom : dataSgroupAtoms) {
                    shortList.add(Short.valueOf(output.convertIntToShort(segment.getObjects().indexOf(atom))));
                    for (int i = 0; i < atom.getBondCount(); i++) {
                        MolBond mb = atom.getBond(i);
                        if (!dataSgroupBonds.contains(mb)) dataSgroupBonds.add(mb);
                    }
                }
                for (MolBond bond : dataSgroupBonds) {
                    MolAtom ma1 = bond.getAtom1();
                    MolAtom ma2 = bond.getAtom2();
                    if (dataSgroupAtoms.contains(ma1) && dataSgroupAtoms.contains(ma2)) {
                        shortList.add(Short.valueOf(output.convertIntToShort(segment.getObjects().indexOf(bond))));
                    }

                }
            }
            output.outputTextContentData(dataText, 0x1, 1.0f);
            // The parent S-group's index is appended last; when it is not in this segment's list,
            // -1 is replaced by 0.
            if (dataSgroup.getParentSgroup() != null) {
                Short sh = output.convertIntToShort(segment.getObjects().indexOf(dataSgroup.getParentSgroup()));
                if (sh < 0) {
                    sh = 0;
                }
                shortList.add(sh);
            }
            output.outputShortAndFlagData(250, output.convertIntToShort(shortList.size()));
            output.outputShortArrayData(251, shortList);
            output.outputSymbolData(252, fieldName);
            output.outputFlagAndShortAndByteData(253, output.convertIntToByte(4));

            output.outputSymbolData(254, "");

            output.outputFlagAndShortAndByteData(255, output.convertIntToByte(1));
        }

        output.outputPropertyArrayData(13, new Object[]{Short.valueOf(pointX),
                Short.valueOf(pointY), Short.valueOf(pointX), Short.valueOf(pointY)});

    }

    /**
     * Bracket coordinates are written as a count byte and four shorts per pair, with the second
     * list from getBracketPointList first. The attachment list then follows: with crossing bonds,
     * each entry is the bond index, the paired crossing atom's index and three zero bytes. Without
     * crossing bonds, each child segment gives -1, its index, 0, 0, 1. Type 16, the saved
     * multiplier and the first bracket's style complete the entry.
     */
    private void exportMultipleSgroup(Sgroup currentSgroup, Segment segment) {
        List<Object> brackets = new ArrayList<Object>();
        ArrayList pointList1 = (ArrayList) getBracketPointList(currentSgroup).get(1);
        ArrayList pointList2 = (ArrayList) getBracketPointList(currentSgroup).get(0);

        brackets.add(Byte.valueOf(output.convertIntToByte(pointList1.size())));
        for (int i = 0; i < pointList1.size(); i++) {
            Coordinate p3d1 = (Coordinate) pointList1.get(i);
            Coordinate p3d2 = (Coordinate) pointList2.get(i);

            brackets.add(Short.valueOf(output.convertDoubleToShort(p3d1.getX())));
            brackets.add(Short.valueOf(output.convertDoubleToShort(p3d1.getY())));
            brackets.add(Short.valueOf(output.convertDoubleToShort(p3d2.getX())));
            brackets.add(Short.valueOf(output.convertDoubleToShort(p3d2.getY())));
        }

        // atch flag
        List<Object> valueList = new ArrayList<Object>();
        MolBond[] crossingBonds = currentSgroup.findCrossingBonds();
        MolAtom[] crossingAtoms = currentSgroup.getCrossingAtoms(crossingBonds);
        List<Object> objectList = segment.getObjects();
        if (crossingBonds != null && crossingBonds.length > 0) {
            valueList
                    .add(Byte.valueOf(crossingAtoms != null ? output.convertIntToByte(crossingAtoms.length) : (byte) 0));
            valueList
                    .add(Byte.valueOf(crossingBonds != null ? output.convertIntToByte(crossingBonds.length) : (byte) 0));

            for (int i = 0; i < crossingBonds.length; i++) {
                valueList.add(Short.valueOf(output.convertIntToShort(objectList.indexOf(crossingBonds[i]))));
                valueList.add(Short.valueOf(output.convertIntToShort(objectList.indexOf(crossingAtoms[i]))));
                valueList.add(Byte.valueOf(output.convertIntToByte(0)));
                valueList.add(Byte.valueOf(output.convertIntToByte(0)));
                valueList.add(Byte.valueOf(output.convertIntToByte(0)));
            }
        } else {
            valueList.add(Byte.valueOf(output.convertIntToByte((segment.getChildren().size()))));
            valueList.add(Byte.valueOf(output.convertIntToByte(0)));

            for (Object currentObject : objectList) {

                if (currentObject instanceof Segment) {
                    valueList.add(Short.valueOf(output.convertIntToShort(-1)));
                    valueList.add(Short.valueOf(output.convertIntToShort(objectList.indexOf(currentObject))));
                    valueList.add(Byte.valueOf(output.convertIntToByte(0)));
                    valueList.add(Byte.valueOf(output.convertIntToByte(0)));
                    valueList.add(Byte.valueOf(output.convertIntToByte(1)));
                }
            }
        }
        // The multiplier comes from the map filled in rebuildSgroupState, so the group must be one
        // that existed when that map was built.
        MultipleSgroup msg = (MultipleSgroup) currentSgroup;
        output.outputFeatureFlagData(34);
        output.outputPropertyArrayData(164, valueList.toArray());
        output.outputFlagAndShortAndByteData(54, output.convertIntToByte(16));
        output.outputShortAndFlagData(249, output.convertIntToShort(10));
        output.outputPropertyArrayData(242, brackets.toArray());
        output.outputShortAndFlagData(244, output.convertIntToShort(multiplieres.get(msg)));
        output.outputFlagAndShortAndByteData(247, output
                .convertIntToByte(currentSgroup.getBrackets().get(0).getType() == MBracket.SQUARE ? 0 : 1));
    }

    /**
     * Writes the S-group type and the first bracket's style; bracket coordinates are added only
     * for group types 3 to 0x12. The attachment list counts crossing atoms plus child segments as
     * entries. Each crossing atom is paired with the crossing bond at the same position, or -1
     * with link byte 1 when there are fewer bonds. Example: two atoms and one bond give a header
     * of 2, 1 and a second entry of -1, index, 0, 0, 1.
     */
    private void exportBaseSgroup(Sgroup currentSgroup, Segment segment) {

        byte groupType = SgroupUtil.getSkcGroupType(currentSgroup);
        output.outputFeatureFlagData(34);
        output.outputShortAndFlagData(249, output.convertIntToShort(10));

        output.outputFlagAndShortAndByteData(247, output
                .convertIntToByte(currentSgroup.getBrackets().get(0).getType() == MBracket.SQUARE ? 0 : 1));

        output.outputFlagAndShortAndByteData(54, groupType);

        if (groupType >= 3 && groupType <= 0x12) {
            List<Object> brackets = new ArrayList<Object>();
            List<Coordinate> pointList1 = getBracketPointList(currentSgroup).get(1);
            List<Coordinate> pointList2 = getBracketPointList(currentSgroup).get(0);

            brackets.add(Byte.valueOf(output.convertIntToByte(pointList1.size())));
            for (int i = 0; i < pointList1.size(); i++) {
                Coordinate pointd2 = pointList1.get(i);
                Coordinate pointd3 = pointList2.get(i);

                brackets.add(Short.valueOf(output.convertDoubleToShort(pointd2.getX())));
                brackets.add(Short.valueOf(output.convertDoubleToShort(pointd2.getY())));
                brackets.add(Short.valueOf(output.convertDoubleToShort(pointd3.getX())));
                brackets.add(Short.valueOf(output.convertDoubleToShort(pointd3.getY())));



            }

                output.outputPropertyArrayData(242, brackets.toArray());

        }

        MolBond[] crossingBonds = currentSgroup.findCrossingBonds();
        MolAtom[] crossingAtoms = currentSgroup.getCrossingAtoms(crossingBonds);

        List<Segment> childrenSegment = segment.getChildren();

        ArrayList<Object> sgroupDataList = new ArrayList<Object>();

        sgroupDataList.add(Byte.valueOf(output.convertIntToByte((crossingAtoms.length
                + (childrenSegment != null ? childrenSegment.size() : 0)))));

        sgroupDataList.add(Byte.valueOf(output.convertIntToByte((crossingBonds.length))));

        int size = crossingAtoms.length;
        List<Object> objectList = segment.getObjects();
        for (int count = 0; count < size; count++) {
            MolAtom currentAtom = crossingAtoms[count];
            MolBond currentBond =  ((count >= crossingBonds.length) ? null : crossingBonds[count]);
            sgroupDataList.add(Short.valueOf(getBondIndexOfObjectList(objectList, currentBond)));
            sgroupDataList.add(Short.valueOf(getAtomIndexOfObjectList(objectList, currentAtom)));
            sgroupDataList.add(Byte.valueOf(output.convertIntToByte(0)));
            sgroupDataList.add(Byte.valueOf(output.convertIntToByte(0)));
            //link node or not
            sgroupDataList.add(Byte.valueOf(getByteValueForLinkNode(currentBond)));
        }
        // Each child segment adds an entry of -1, its index in the object list, 0, 0, 1.
        if (childrenSegment != null) {
            for (Segment child : childrenSegment) {
                sgroupDataList.add(Short.valueOf(output.convertIntToShort(-1)));
                sgroupDataList.add(Short.valueOf(output.convertIntToShort(segment.getObjects().indexOf(child))));
                sgroupDataList.add(Byte.valueOf(output.convertIntToByte(0)));
                sgroupDataList.add(Byte.valueOf(output.convertIntToByte(0)));
                sgroupDataList.add(Byte.valueOf(output.convertIntToByte(1)));
            }
        }
        output.outputPropertyArrayData(164, sgroupDataList.toArray());
    }

    /**
     * Only HT, HH and EU are written, as 0, 1 and 2; any other connectivity writes nothing.
     */
    private void exportSgroupConnectivity(Sgroup currentSgroup) {

        String connectivity = SgroupUtil.getSkcConnectivity(currentSgroup);
        int v = -1;
        if (connectivity.equals("HT")) {
            v = 0;
        } else if (connectivity.equals("HH")) {
            v = 1;
        } else if (connectivity.equals("EU")) {
            v = 2;
        }
        if (v > -1) {
            output.outputPropertyArrayData(241,
                    new Object[]{Byte.valueOf(output.convertIntToByte(v))});
        }

    }

    /**
     * Every 'c' is removed from the subscript and the rest parsed as the order. "c3" writes 3, and
     * an empty rest writes 0. A non-numeric rest makes parseInt throw NumberFormatException.
     */
    private void exportComSgroupOrder(Sgroup currentSgroup) {
        if (currentSgroup.getType() == Sgroup.ST_COMPONENT) {
            String order = currentSgroup.getSubscript().replace("c", "");
            int v = 0;
            if (!order.equals("")) {
                v = Integer.parseInt(order);
            }
            output.outputShortAndFlagData(245, output.convertIntToShort(v));
        }

    }

    private void exportSruSgroupLabel(Sgroup currentSgroup) {
        if (currentSgroup.getType() == Sgroup.ST_SRU) {
            String label = currentSgroup.getSubscript();
            output.outputSymbolData(248, label);
        }

    }

    /**
     * Uses only the first bracket and writes nothing when brackets are hidden or absent. The
     * thickness is truncated rather than rounded, a result of exactly 17 (0x11) writes no
     * thickness flag, and larger results are capped at 255.
     */
    private void exportSgroupBreaketFormat(Sgroup currentSgroup) {

        if (currentSgroup.getBrackets() != null && currentSgroup.isBracketVisible()) {
            MBracket mb = currentSgroup.getBrackets().get(0);

            if (mb == null) {
                return;
            }
            int thickness = (int) (mb.getThickness() / 0.009142857142857144);
            if (thickness != 0x11) {
                thickness = (thickness > 255) ? 255 : thickness;
                output.outputFlagAndShortAndByteData(5, output.convertIntToByte(thickness));
            }

            int style = mb.getType() == MBracket.SQUARE ? 0 : 1;

            output.outputFlagAndShortAndByteData(247,
                    output.convertIntToByte(style));
            output.outputFlagAndColorData(88, mb.getLineColor());


        }



    }

    /**
     * Writes the S-group type and the subscript with the leaving-group marker removed; the removal
     * also changes the clone's S-group. A class label follows: LGRP for a wrapped leaving group,
     * XLINKAA or AA for an amino acid, DNA or RNA as recognised. The amino acid, DNA and RNA cases
     * also switch the attachment entries to residue order bytes. A group recorded as not expanded
     * gets the contract flag 61.
     */
    private void exportSuperatomSgroup(Sgroup currentSgroup, Segment segment) {
        SuperatomSgroup superSgroup = (SuperatomSgroup) currentSgroup;
        output.outputFeatureFlagData(34);

        byte groupType = SgroupUtil.getSkcGroupType(currentSgroup);
        output.outputFlagAndShortAndByteData(54, groupType);

        String subscript = superSgroup.getSubscript();
        boolean lgrp = subscript.contains("|CXN_LGRP");
        boolean residue = false;

        superSgroup.setSubscript(
                superSgroup.getSubscript().replace("|CXN_LGRP", ""));

        output.outputSymbolData(52, superSgroup.getSubscript());

        if (lgrp) {
            output.outputSymbolData(202, "LGRP");

        } else if (currentSgroup instanceof AminoAcidSgroup) {
            // An amino acid whose third of three attachment points is taken is labelled XLINKAA;
            // otherwise AA.
            if (superSgroup.getAttachmentPointCount() == 3 && !superSgroup.getAttachmentPoint(3).isFree()) {
                output.outputSymbolData(202, "XLINKAA");
            } else {
                output.outputSymbolData(202, "AA");
            }
            residue = true;
        } else if (ResidueRecognizer.isDNA(superSgroup)) {
            output.outputSymbolData(202, "DNA");
            residue = true;
        } else if (ResidueRecognizer.isRNA(superSgroup)) {
            output.outputSymbolData(202, "RNA");
            residue = true;
        }
        // The map lookup requires the S-group to be a superatom recorded in rebuildSgroupState.
        if (!this.sgroupContractOrExpandedFlagMap.get(currentSgroup).booleanValue()) {
            //bracket contract flag
            output.outputFlagAndShortData(61);
        }

        MolBond[] crossingBondsTemp = currentSgroup.findCrossingBonds();
        MolAtom[] crossingAtomsTemp = currentSgroup.getCrossingAtoms(crossingBondsTemp);
        List<MolBond> crossingBonds = Arrays.asList(crossingBondsTemp);
        List<MolAtom> crossingAtoms = Arrays.asList(crossingAtomsTemp);

        List<Segment> childrenSegment = segment.getChildren();

        List<Object> objectList = segment.getObjects();

        List<Object> valueList = new ArrayList<Object>();

        if (crossingAtoms.size() > 0
                || childrenSegment.size() > 0) {

            valueList.add(Byte.valueOf(output.convertIntToByte((crossingAtoms.size() + childrenSegment.size()))));
            valueList.add(Byte.valueOf(output.convertIntToByte((crossingBonds.size()))));

            int size = crossingAtoms.size();
            for (int count = 0; count < size; count++) {
                MolAtom currentAtom = crossingAtoms.get(count);
                MolBond currentBond = ((count >= crossingBonds.size()) ? null : crossingBonds.get(count));

                // With two or more crossing bonds, each is replaced by the utility's abbreviation
                // bond when one exists, so the index points at the bond actually written in this
                // segment.
                if (currentBond != null && crossingBonds.size() >= 2) {
                    currentBond = (sgroupUtil.getAbbreviationBond(currentBond) != null)
                            ? sgroupUtil.getAbbreviationBond(currentBond)
                            : currentBond;
                }

                valueList.add(Short.valueOf(getBondIndexOfObjectList(objectList, currentBond)));
                valueList.add(Short.valueOf(getAtomIndexOfObjectList(objectList, currentAtom)));
                if (residue) {
                    // Only the first attachment order of the atom counts. Order 1 writes 0x41 and
                    // 2, order 2 writes 0x42 and 1, and order 3 writes 0x43 and 3; other orders
                    // add no bytes, which shortens that entry.
                    List<Integer> orders = ((SuperatomSgroup) currentSgroup).getAttachmentPointOrders(currentAtom);
                    switch (orders.get(0)) {
                        case 1:
                            valueList.add(Byte.valueOf(output.convertIntToByte(0x41)));
                            valueList.add(Byte.valueOf(output.convertIntToByte(0x2)));
                            break;
                        case 2:
                            valueList.add(Byte.valueOf(output.convertIntToByte(0x42)));
                            valueList.add(Byte.valueOf(output.convertIntToByte(0x1)));
                            break;
                        case 3:
                            valueList.add(Byte.valueOf(output.convertIntToByte(0x43)));
                            valueList.add(Byte.valueOf(output.convertIntToByte(0x3)));
                            break;
                    }

                } else {
                    //If the explicitly  zero, near atom is determined automatically
                    valueList.add(Byte.valueOf(output.convertIntToByte(0)));
                    valueList.add(Byte.valueOf(output.convertIntToByte(0)));
                }

                valueList.add(Byte.valueOf(getByteValueForLinkNode(currentBond)));
            }

            for (Segment childSegment : childrenSegment) {
                valueList.add(Short.valueOf(output.convertIntToShort(-1)));
                valueList.add(Short.valueOf(output.convertIntToShort(objectList.indexOf(childSegment))));
                valueList.add(Byte.valueOf(output.convertIntToByte(0)));
                valueList.add(Byte.valueOf(output.convertIntToByte(0)));
                valueList.add(Byte.valueOf(output.convertIntToByte(1)));
            }
        }else if (crossingAtoms.size() == 0 && childrenSegment.size() == 0) {
            valueList.add(Byte.valueOf(output.convertIntToByte(0x1)));
            valueList.add(Byte.valueOf(output.convertIntToByte((crossingBonds.size()))));

            valueList.add(Short.valueOf(output.convertIntToShort(-1)));
            valueList.add(Short.valueOf(output.convertIntToShort(0)));
            valueList.add(Byte.valueOf(output.convertIntToByte(0)));
            valueList.add(Byte.valueOf(output.convertIntToByte(0)));
            valueList.add(Byte.valueOf(output.convertIntToByte(1)));
        }

        output.outputPropertyArrayData(164,valueList.toArray());

    }

    /**
     * Writes flag 20 and builds the R logic list: the group count, then for each R-group its id,
     * range text, a rest-H byte and an if-then byte. The logic point ends up as the one computed
     * for the last member of the last R-group.
     */
    private void exportRgroups(Molecule mol) {

        if (mol instanceof RgMolecule) {
            RgMolecule rgMol = (RgMolecule) mol;

            if ((rgMol.getRgroupCount() <= 0)) {
                return;
            }

            //Rgroup  flag
            output.outputFeatureFlagData(20);

            List<Object> list = new ArrayList<Object>();
            list.add(Byte.valueOf(output.convertIntToByte(rgMol.getRgroupCount())));
            MPoint rlogicPoint = null;
            for (int i = 0; i < rgMol.getRgroupCount(); i++) {
                int rgroupNumber = rgMol.getRgroupId(i);
                list.add(Byte.valueOf(output.convertIntToByte(rgroupNumber)));
                String occurence = rgMol.getRlogicRange(i);
                list.add(occurence);

                int restH = 0;
                int f = rgMol.getRlogic(i);

                // Rest-H is the sign bit of the logic word. If-then is read from bits 16 to 30
                // only when bit 0x8000 is set. Example: 0x00038000 gives if-then 3 and rest-H 0.
                if ((f & 0x80000000) != 0) {
                    restH = 1;
                } else {
                    restH = 0;
                }
                list.add(Byte.valueOf(output.convertIntToByte(restH)));
                int thenR = 0;
                if ((f & 0x8000) != 0) {
                    thenR = ((f >> 0x10) & 0x7fff);
                }
                list.add(Byte.valueOf(output.convertIntToByte(thenR)));

                Molecule tempRgroup = null;
                int rmc = rgMol.getRgroupMemberCount(i);
                for (int j = 0; j < rmc; j++) {
                    tempRgroup = rgMol.getRgroupMember(i, j);
                    List<MolAtom> tempMolAtomsInAllRgroup = new ArrayList<MolAtom>();
                    for (int k = 0; k < tempRgroup.getAtomArray().length; k++) {
                        tempMolAtomsInAllRgroup.add(tempRgroup.getAtomArray()[k]);
                    }
                    rlogicPoint = getPoint3DForRgoup(tempMolAtomsInAllRgroup);
                }
            }

            this.exportRgroupInforData(rgMol, list, rlogicPoint);

        }

    }

    /**
     * The logic text is placed 5 units right of and 5 below the logic point. Each R-group then
     * gets a segment with flag 59 = 2 and an object count of its members plus one, one nested
     * segment block per member through exportSegments, and a text object carrying the R-group id
     * placed left of all member atoms.
     */
    private void exportRgroupInforData(RgMolecule rgMol, List list, MPoint rlogicPoint) {

        //Position Flag
        output.outputPropertyArrayData(13, new Object[]{
                Short.valueOf(output.convertDoubleToShort(Coordinate.getXOfSkc(rlogicPoint.getLocation().x + 5))),
                Short.valueOf(output.convertDoubleToShort(Coordinate.getYOfSkc(rlogicPoint.getLocation().y - 5))),
                Short.valueOf(output.convertDoubleToShort(Coordinate.getXOfSkc(rlogicPoint.getLocation().x + 5))),
                Short.valueOf(output.convertDoubleToShort(Coordinate.getYOfSkc(rlogicPoint.getLocation().y - 5)))});

        //R logic flag
        output.outputPropertyArrayData(50, list.toArray(), true);

        for (int i = 0; i < rgMol.getRgroupCount(); i++) {
            //Rgroup segment flag
            output.outputFeatureFlagData(12);

            output.outputPropertyArrayData(48, new Object[]{Short.valueOf(output.convertIntToShort(-1)),
                    Short.valueOf(output.convertIntToShort(-1))});
            output.outputPropertyArrayData(59, new Object[]{Byte.valueOf(output.convertIntToByte(2))});
            output.outputFlagAndShortData(19);

            int rmc = rgMol.getRgroupMemberCount(i);
            Molecule rgroup = null;
            List<MolAtom> molAtomsInAllRgroup = new ArrayList<MolAtom>();
            output.outputPropertyArrayData(2, new Object[]{
                    Short.valueOf(output.convertIntToShort(rmc + 1))
            });
            for (int j = 0; j < rmc; j++) {
                rgroup = rgMol.getRgroupMember(i, j);
                this.exportSegments(rgroup);
                for (int k = 0; k < rgroup.getAtomArray().length; k++) {
                    molAtomsInAllRgroup.add(rgroup.getAtomArray()[k]);
                }
            }

            // R text flag
            output.outputFeatureFlagData(17);

            output.outputPropertyArrayData(48, new Object[]{Short.valueOf(output.convertIntToShort(-1)),
                    Short.valueOf(output.convertIntToShort(0))});
            MPoint xyz = getPoint3DForRgoup(molAtomsInAllRgroup);
            output.outputPropertyArrayData(13, new Object[]{
                    Short.valueOf(output.convertDoubleToShort(Coordinate.getXOfSkc(xyz.getLocation().x))),
                    Short.valueOf(output.convertDoubleToShort(Coordinate.getYOfSkc(xyz.getLocation().y))),
                    Short.valueOf(output.convertDoubleToShort(Coordinate.getXOfSkc(xyz.getLocation().x))),
                    Short.valueOf(output.convertDoubleToShort(Coordinate.getYOfSkc(xyz.getLocation().y)))});

            output.outputFlagAndShortAndByteData(49, output.convertIntToByte(rgMol.getRgroupId(i)));
            output.outputFlagAndShortData(20);

        }

    }

    /**
     * Uses the leftmost atom's x and the mean of its y and the topmost atom's y, then moves 2.5
     * units left. Example: atoms (1, 0), (3, 4) and (2, 1) give (-1.5, 2). Atoms with equal
     * coordinates keep the last one in the maps, and an empty list makes the index size - 1
     * invalid.
     */
    private MPoint getPoint3DForRgoup(List<MolAtom> matoms) {
        int size = matoms.size();
        double[] xarr = new double[size];
        double[] yarr = new double[size];
        Map<Double, MolAtom> xmap = new HashMap<>();
        Map<Double, MolAtom> ymap = new HashMap<>();
        for (int i = 0; i < size; i++) {
            MolAtom molAtom = matoms.get(i);
            double x = molAtom.getX();
            xarr[i] = x;
            xmap.put(x, molAtom);
            double y = molAtom.getY();
            yarr[i] = y;
            ymap.put(y, molAtom);
        }
        Arrays.sort(xarr);
        Arrays.sort(yarr);
        MolAtom ml = xmap.get(xarr[0]);
        MolAtom mt = ymap.get(yarr[size - 1]);
        double x = ml.getX();
        double y = (ml.getY() + mt.getY()) / 2d;
        double z = ml.getZ();
        return new MPoint(x - 2.5d, y, z);
    }

    /**
     * Only polylines are written, and brackets owned by an S-group are skipped. Rectangles and
     * their subtypes go to processRectangle, electron flows to exportMEFlow, and other polylines
     * to processFlow with the line colour (fill colour when null) and the thickness.
     */
    private void exportGraphicsAndLines(Molecule mol) {

        MDocument mDocument = mol.getDocument();
        if (mDocument == null) {
            mDocument = new MDocument(mol);
        }

        for (int i = 0; i < mDocument.getObjectCount(); i++) {

            MObject o =  mol.getDocument().getObject(i);
            if (o instanceof MBracket && SgroupUtilShadow.findContainingSgroup((MBracket) o, mol) != null) {
                continue; // written with its S-group
            }



            if (o instanceof MPolyline) {

                MPolyline mPolyline = (MPolyline) o;
                Color lineColor = mPolyline.getLineColor();
                Color color = (lineColor == null) ? mPolyline.getColor() : lineColor;
                int mPolylineThickness = output.convertDoubleToInt(mPolyline.getThickness() / 0.009142857142857144);
                // A thickness of exactly 17 (0x11) is kept as is; anything else is capped at 255.
                mPolylineThickness  = (mPolylineThickness  != 0x11) ? ((mPolylineThickness > 255) ? 255 : mPolylineThickness) : mPolylineThickness ;
                if (o instanceof MRectangle) {
                    this.processRectangle(o);
                }else if (o instanceof MEFlow)
                {
                    MEFlow meFlow = (MEFlow)o ;
                    this.exportMEFlow(meFlow);
                }
                else
                {
                    this.processFlow(mPolyline,color,mPolylineThickness);
                }


            }
        }

    }

    private void processFlow(MPolyline mPolyline, Color color, int mPolylineThickness)  {
        if (mPolyline.getArcAngle() == 0.0)
        {
            MPoint[] mPoints = mPolyline.getPoints();

            for (int j = 0; j < mPoints.length; j++) {
                Coordinate top = new Coordinate().getSkcPoint3d(mPoints[j].getLocation().x, mPoints[j].getLocation().y, mPoints[j].getLocation().z);
                Coordinate bottom = new Coordinate().getSkcPoint3d(mPoints[j+1].getLocation().x, mPoints[j+1].getLocation().y, mPoints[j+1].getLocation().z);

                //line Object Flag
                output.outputFeatureFlagData(4);


                output.outputFlagAndColorData(88, color);


                //POLYLINE LINE THICK FLAG
                output.outputFlagAndShortAndByteData(5, output.convertIntToByte(mPolylineThickness));

                this.exportArrowProperties(mPolyline);

                output.outputPropertyArrayData(48, new Object[]{
                       Short.valueOf(output.convertIntToShort(-1)),
                       Short.valueOf(output.convertIntToShort(-1))});

                Object[] propArray = new Object[]{output.convertDoubleToShort(top.getX()), output.convertDoubleToShort(top.getY()),
                        output.convertDoubleToShort(bottom.getX()), output.convertDoubleToShort(bottom.getY())};
                output.outputPropertyArrayData(13, propArray);
                if (j == mPoints.length - 2){
                    break;
                }
            }
        }else
        {
            this.exportMEFlow(mPolyline);
        }


    }

    /**
     * Points 0 and 2 are opposite corners. Subtypes are tested before the plain rectangle so each
     * gets its own entry. Text boxes write nothing here because exportTextBoxes handles them.
     */
    private void processRectangle(MObject o) {
        MRectangle mRectangle = (MRectangle) o;
        MPoint[] mPoints = mRectangle.getPoints();
        Coordinate top = new Coordinate().getSkcPoint3d(mPoints[0].getLocation().x, mPoints[0].getLocation().y, mPoints[0].getLocation().z);
        Coordinate bottom = new Coordinate().getSkcPoint3d(mPoints[2].getLocation().x, mPoints[2].getLocation().y, mPoints[2].getLocation().z);

        if (o instanceof MBracket) {
            this.exportBracket(o);
        } else if (o instanceof MTextBox) {
            return;
        } else if (o instanceof MEllipse) {
            this.exprotEllipse(mRectangle, top, bottom);
        } else if (o instanceof MRoundedRectangle) {
            this.exportRoundedRectangle(o, mRectangle, top, bottom);
        } else {
            this.exportRectangleFormat(mRectangle, top, bottom);
        }
    }

    /**
     * Colour is written only when a line or fill colour exists, and fill style is 1 exactly when
     * there is a background. The thickness is truncated, 17 kept, others capped at 255, and zero
     * or negative results are not written.
     */
    private void exportRectangleFormat(MRectangle mRectangle, Coordinate top, Coordinate bottom) {
        output.outputFeatureFlagData(2);

        if (mRectangle.getLineColor() != null || mRectangle.getColor() != null) {
            output.outputFlagAndColorData(88,
                         (mRectangle.getLineColor() == null) ? mRectangle.getColor() : mRectangle.getLineColor());
        }

        if (mRectangle.getBackground() != null) {
            output.outputFlagAndColorData(89, mRectangle.getBackground());
        }

        int fillStyle = 0;
        if (mRectangle.getBackground() != null) {
            fillStyle = 1;
        } else {
            fillStyle = 0;
        }
        output.outputFlagAndShortAndByteData(9, output.convertIntToByte(fillStyle));

        int thickness = (int) (mRectangle.getThickness() / 0.009142857142857144);
        if (thickness != 0x11) {
            thickness = (thickness > 255) ? 255 : thickness;
        }
        if (thickness > 0) {
            output.outputFlagAndShortAndByteData(5, output.convertIntToByte(thickness));

        }

        if ((top != null) && (bottom != null)) {
            Object[] coordinateArray = new Object[]{output.convertDoubleToShort(top.getX()),
                    output.convertDoubleToShort(top.getY()), output.convertDoubleToShort(bottom.getX()),
                    output.convertDoubleToShort(bottom.getY())};
            output.outputPropertyArrayData(13, coordinateArray);
        }
    }

    /**
     * Like the plain rectangle but with flag 3 and an unconditional colour. The arc width and
     * height attributes are parsed and multiplied by 288, so "0.5" writes 144; a missing or
     * non-numeric attribute makes the Double constructor throw.
     */
    private void exportRoundedRectangle(MObject o, MRectangle mRectangle, Coordinate top, Coordinate bottom) {

        MRoundedRectangle mRoundedRectangle = (MRoundedRectangle) o;
        output.outputFeatureFlagData(3);

        output.outputFlagAndColorData(88,
                (mRectangle.getLineColor() == null) ? mRectangle.getColor() : mRectangle.getLineColor());

        if (mRectangle.getBackground() != null) {
            output.outputFlagAndColorData(89, mRectangle.getBackground());
        }
        int fillStyle = 0;
        if (mRectangle.getBackground() != null) {
            fillStyle = 1;
        } else {
            fillStyle = 0;
        }
        output.outputFlagAndShortAndByteData(9, output.convertIntToByte(fillStyle));

        int thickness = output.convertDoubleToInt(mRectangle.getThickness() / 0.009142857142857144);

        if (thickness != 0x11) {
            thickness = (thickness > 255) ? 255 : thickness;
        }
        if (thickness > 0) {
            output.outputFlagAndShortAndByteData(5, output.convertIntToByte(thickness));
        }

        if ((top != null) && (bottom != null)) {
            Object[] coordinates = new Object[]{output.convertDoubleToShort(top.getX()),
                    output.convertDoubleToShort(top.getY()), output.convertDoubleToShort(bottom.getX()),
                    output.convertDoubleToShort(bottom.getY())};
            output.outputPropertyArrayData(13, coordinates);
        }

        Coordinate roundedRectCurve = new Coordinate(new Double(mRoundedRectangle.getAttribute("arcWidth"))
                .doubleValue() * 288.0, new Double(mRoundedRectangle
                .getAttribute("arcHeight")).doubleValue() * 288.0);

        output.outputCoordinateData(15, roundedRectCurve);

    }

    /**
     * Same colour, fill and thickness rules as the plain rectangle, under flag 6, with the
     * bounding corners as position.
     */
    private void exprotEllipse(MRectangle mRectangle, Coordinate top, Coordinate bottom) {
        output.outputFeatureFlagData(6);

        output.outputFlagAndColorData(88,
                (mRectangle.getLineColor() == null) ? mRectangle.getColor() : mRectangle.getLineColor());

        if (mRectangle.getBackground() != null) {
            output.outputFlagAndColorData(89, mRectangle.getBackground());
        }

        int fillStyle = 0;
        if (mRectangle.getBackground() != null) {
            fillStyle = 1;
        } else {
            fillStyle = 0;
        }
        output.outputFlagAndShortAndByteData(9, output.convertIntToByte(fillStyle));

        int thickness = (int) (mRectangle.getThickness() / 0.009142857142857144);
        if (thickness != 0x11) {
            thickness = (thickness > 255) ? 255 : thickness;
        }
        if (thickness > 0) {
            output.outputFlagAndShortAndByteData(5, output.convertIntToByte(thickness));
        }

        if ((top != null) && (bottom != null)) {
            Object[] coordinateList = new Object[]{output.convertDoubleToShort(top.getX()),
                    output.convertDoubleToShort(top.getY()), output.convertDoubleToShort(bottom.getX()),
                    output.convertDoubleToShort(bottom.getY())};
            output.outputPropertyArrayData(13, coordinateList);
        }
    }

    /**
     * A free bracket is written as an S-group of type 0x11 with no attachments. Orientation 5
     * gives two coordinate pairs (points 0 with 3, and 2 with 1). Orientation 4 gives one pair
     * (points 3 with 0), and any other orientation writes a count of 0.
     */
    private void exportBracket(MObject o) {
        MBracket mBracket = (MBracket) o;

        output.outputFeatureFlagData(34);

        output.outputShortAndFlagData(249, output.convertIntToShort(10));

        output.outputFlagAndShortAndByteData(247,
                output.convertIntToByte(mBracket.getType() == MBracket.SQUARE ? 0 : 1));

        output.outputFlagAndShortAndByteData(54, output.convertIntToByte(0x11));

        ArrayList<Coordinate> ap1 = new ArrayList<Coordinate>();
        ArrayList<Coordinate> ap2 = new ArrayList<Coordinate>();
        Coordinate pp = new Coordinate();
        if (mBracket.getBracketOrientation() == 5) {
            ap1.add(0, pp.getSkcPoint3d(mBracket.getPoints()[3].getLocation().x, mBracket.getPoints()[3].getLocation().y, 0.0));
            ap1.add(1, pp.getSkcPoint3d(mBracket.getPoints()[1].getLocation().x, mBracket.getPoints()[1].getLocation().y, 0.0));
            ap2.add(0, pp.getSkcPoint3d(mBracket.getPoints()[0].getLocation().x, mBracket.getPoints()[0].getLocation().y, 0.0));
            ap2.add(1, pp.getSkcPoint3d(mBracket.getPoints()[2].getLocation().x, mBracket.getPoints()[2].getLocation().y, 0.0));

        } else if (mBracket.getBracketOrientation() == 4) {
            ap1.add(pp.getSkcPoint3d(mBracket.getPoints()[0].getLocation().x, mBracket.getPoints()[0].getLocation().y, 0.0));
            ap2.add(pp.getSkcPoint3d(mBracket.getPoints()[3].getLocation().x, mBracket.getPoints()[3].getLocation().y, 0.0));

        }
        List<Object> brackets = new ArrayList<Object>();
        brackets.add(Byte.valueOf(output.convertIntToByte(ap2.size())));
        for (int j = 0; j < ap2.size(); j++) {
            Coordinate pointd2 = ap2.get(j);
            Coordinate pointd3 = ap1.get(j);

            brackets.add(Short.valueOf(output.convertDoubleToShort(pointd2.getX())));
            brackets.add(Short.valueOf(output.convertDoubleToShort(pointd2.getY())));
            brackets.add(Short.valueOf(output.convertDoubleToShort(pointd3.getX())));
            brackets.add(Short.valueOf(output.convertDoubleToShort(pointd3.getY())));
        }

        output.outputPropertyArrayData(242, brackets.toArray());

        List<Object> newAtchList = new ArrayList<Object>();

        newAtchList.add(Byte.valueOf(output.convertIntToByte(0)));
        newAtchList.add(Byte.valueOf(output.convertIntToByte(0)));
        output.outputPropertyArrayData(164, newAtchList.toArray());
    }

    /**
     * The centre is computed from end, start and angle, and the bounding square spans the centre
     * plus and minus the radius. Example: centre (0, 0) with radius 1 gives corners (-1, 1) and
     * (1, -1) before conversion. The arc flag lists end, start, a point on the arc and the centre.
     * An angle beyond 360 in magnitude writes nothing.
     */
    private void exportMEFlow(MPolyline mPolyline) {
        Color lineColor = mPolyline.getLineColor();
        Color color = (lineColor == null) ? mPolyline.getColor() : lineColor;
        int mPolylineThickness = (int) (mPolyline.getThickness() / 0.009142857142857144);

        mPolylineThickness = (mPolylineThickness != 0x11) ? ((mPolylineThickness > 255) ? 255
                : mPolylineThickness) : mPolylineThickness;
        MPoint[] mPoints = mPolyline.getPoints();
        double arcRadius = mPolyline.getArcRadius(null);
        Coordinate start = new Coordinate().getSkcPoint3d(mPoints[0].getLocation().x, mPoints[0].getLocation().y,
                mPoints[0].getLocation().y);
        Coordinate end = new Coordinate().getSkcPoint3d(mPoints[1].getLocation().x, mPoints[1].getLocation().y,
                mPoints[1].getLocation().y);

        DPoint3 centerDPoint3 = MPolyline.getArcCenter(mPoints[1].getLocation(), mPoints[0].getLocation(),
                mPolyline.getArcAngle());

        Coordinate centerPoint3D = new Coordinate().getSkcPoint3d(centerDPoint3.x, centerDPoint3.y, centerDPoint3.y);

        Coordinate midPointOnArc = new Coordinate().getSkcPoint3d(mPolyline.getMidPointLocation(0, null).x,
                mPolyline.getMidPointLocation(0, null).y, mPolyline.getMidPointLocation(0, null).y);

        Coordinate leftOnRectangle = new Coordinate().getSkcPoint3d(centerDPoint3.x - arcRadius,
                centerDPoint3.y + arcRadius, centerDPoint3.y + arcRadius);

        Coordinate rightOnRectangle = new Coordinate().getSkcPoint3d(centerDPoint3.x + arcRadius,
                centerDPoint3.y - arcRadius, centerDPoint3.y - arcRadius);

        //arc Object Flag
        if (Math.abs(mPolyline.getArcAngle()) > 360) {
            return;
        }
        output.outputFeatureFlagData(24);

        //COLOR FLAG
        output.outputFlagAndColorData(88, color);

        //POLYLINE LINE THICK FLAG
        output.outputFlagAndShortAndByteData(5, output.convertIntToByte(mPolylineThickness));

        Object[] coordinateList1 = new Object[]{
                output.convertDoubleToShort(leftOnRectangle.getX()),
                output.convertDoubleToShort(leftOnRectangle.getY()),
                output.convertDoubleToShort(rightOnRectangle.getX()),
                output.convertDoubleToShort(rightOnRectangle.getY())};

        output.outputPropertyArrayData(13, coordinateList1);

        this.exportArrowProperties(mPolyline);

        //ARC FLAG
        output.outputPropertyArrayData(205, new Object[]{
                Short.valueOf(output.convertDoubleToShort(end.getX())),
                Short.valueOf(output.convertDoubleToShort(end.getY())),
                Short.valueOf(output.convertDoubleToShort(start.getX())),
                Short.valueOf(output.convertDoubleToShort(start.getY())),
                Short.valueOf(output.convertDoubleToShort(midPointOnArc.getX())),
                Short.valueOf(output.convertDoubleToShort(midPointOnArc.getY())),
                Short.valueOf(output.convertDoubleToShort(centerPoint3D.getX())),
                Short.valueOf(output.convertDoubleToShort(centerPoint3D.getY()))});

    }

    /**
     * Each text box with content writes a text object: corners 0 and 2 as position, the text from
     * getTextContent, the alignment value, and one tenth of the font scale. Background and colour
     * follow when set.
     */
    private void exportTextBoxes(Molecule mol) {
         MDocument doc = mol.getDocument();
        if (doc == null) {
            doc = new MDocument(mol);
        }
        for (int i = 0; i < doc.getObjectCount(); i++) {
            MObject o = doc.getObject(i);
            if (o instanceof MTextBox) {
                MTextBox tb = (MTextBox) o;

                String text = this.getTextContent(tb);

                int factorValue = this.getTextFactorValue(tb);
                if (text != null && text.length() > 0) {
                    output.outputFeatureFlagData(9);
                    MPoint[] points = tb.getPoints();
                    if (points != null && points[0] != null && points[2] != null) {
                        short x1 = output.convertFloatToShort(Coordinate.getXOfSkc(points[0].getLocation().x));
                        short y1 = output.convertFloatToShort(Coordinate.getYOfSkc(points[0].getLocation().y));
                        short x2 = output.convertFloatToShort(Coordinate.getXOfSkc(points[2].getLocation().x));
                        short y2 = output.convertFloatToShort(Coordinate.getYOfSkc(points[2].getLocation().y));

                        Object[] object = {x1, y1, x2, y2};
                        output.outputPropertyArrayData(13, object);
                    }
                    //Text Data
                    output.outputTextContentData(text, factorValue,
                            output.convertDoubleToFloat(tb.getFontScale() / 10.0));

                    if (tb.getBackground() != null) {
                        output.outputFlagAndColorData(89, tb.getBackground());
                    }
                    if (tb.getColor() != null) {
                        output.outputFlagAndColorData(88, tb.getColor());
                    }
                }

            }
        }
    }

    /**
     * Adds an alignment bit to a base value from ChemUtil. Horizontal alignment 1 sets 2,
     * alignment 2 sets 4, and 0 or any unknown alignment sets 1.
     */
    private int getTextFactorValue(MTextBox tb) {

        int value = ChemUtil.getFactorValue(3);

        int textAlignType = 0;
        switch (tb.getHorizontalAlignment()) {
            case 0:
                textAlignType = 0x3;
                break;
            case 1:
                textAlignType = 0x2;
                break;
            case 2:
                textAlignType = 0x4;
                break;
        }
        switch (textAlignType) {
            case 0x2:
                value = value | 2;
                break;
            case 0x4:
                value = value | 4;
                break;
            default:
                value = value | 1;
        }
        return value;
    }


    /**
     * Builds an RTF string: the header, a font table with one entry per family, where each index
     * is used both as font number and charset, then the section text and a closing brace. A box
     * using only Arial yields the table entry " {\f0\fcharset0 Arial;}". Table order follows
     * HashMap iteration, while indices follow first use.
     */
    private String getTextContent(MTextBox tb) {


        StringBuilder baseText = new StringBuilder();
        Map<String, Integer> fontFamilies = this.populateTextHeadContent(tb, baseText);
        StringBuilder charsets = new StringBuilder();
        for (String name : fontFamilies.keySet()) {

            charsets.append(" {\\f").append(fontFamilies.get(name));
            charsets.append("\\fcharset").append(fontFamilies.get(name));
            charsets.append(" ").append(name).append(";}\n");

        }
        charsets.append("}");

        StringBuilder textSB = new StringBuilder("{\\rtf1\\defformat\\pc \n{\\fonttbl \n");
        textSB.append(charsets).append(baseText);
        textSB.append("}");

        return textSB.toString();
    }

    /**
     * The default font gets index 0, and each new family in a section gets the next index. Each
     * section starts with \plain, then font, size in half points, bold and italic. The size is
     * truncated before doubling, so 10.5 pt writes \fs20. A section without its own font uses the
     * default font only when its attribute set is 0.
     */
    private Map<String, Integer> populateTextHeadContent(MTextBox tb, StringBuilder baseText) {

        MTextDocument td = tb.getTextDocument();

        MFont baseFont = td.getDefaultFont();
        int count = 0;
        Map<String, Integer> fontFamilies = new HashMap<String, Integer>();
        fontFamilies.put(baseFont.getFamily(), count++);

        for (int j = 0; j < td.getSectionCount(); j++) {
            MTextDocument.Section s = tb.getTextDocument().getSection(j);
            MTextAttributes attris = s.getAttributes();
            MFont fontFamily = attris.getBaseFont();
            if (fontFamily != null && !fontFamilies.containsKey(fontFamily.getFamily())) {
                fontFamilies.put(fontFamily.getFamily(), count++);
            }

            baseText.append("\n\\plain \n");
            if (fontFamily != null) {
                baseText.append("\\f").append(fontFamilies.get(fontFamily.getFamily()));
                baseText.append("\\fs").append((int) fontFamily.getSizeDouble() * 2 + " ");
                if (fontFamily.isBold()) {
                    baseText.append("\\b ");
                }
                if (fontFamily.isItalic()) {
                    baseText.append("\\i ");
                }
            } else if (attris.getSet() == 0) {
                baseText.append("\\f").append(fontFamilies.get(baseFont.getFamily()));
                baseText.append("\\fs").append((int) baseFont.getSizeDouble() * 2 + " ");
                if (baseFont.isBold()) {
                    baseText.append("\\b ");
                }
                if (baseFont.isItalic()) {
                    baseText.append("\\i ");
                }

            }
            // A sub level of -1 adds \sub and 1 adds \super; other levels add neither.
            if (attris.getSubLevel() == -1) {
                baseText.append("\\sub ");
            }
            if (attris.getSubLevel() == 1) {
                baseText.append("\\super ");
            }

            // Braces are escaped and each newline becomes \par, so the section text cannot close
            // or open RTF groups.
            baseText.append(s.getString().replaceAll("\\{", "\\\\{").replaceAll("\\}", "\\\\}")
                    .replaceAll("\\n", "\\\\par "));
        }
        return fontFamilies;

    }

    /**
     * Returns the first-point list followed by the second-point list; callers read index 1 first.
     * One bracket of orientation 5 gives points 3 and 1 in the first list and 0 and 2 in the
     * second. Orientation 4 appends point 0 and point 3, and other orientations add nothing.
     */
    private ArrayList<ArrayList<Coordinate>> getBracketPointList(Sgroup group) {
        ArrayList<ArrayList<Coordinate>> p = new ArrayList<ArrayList<Coordinate>>();
        ArrayList<Coordinate> ap1 = new ArrayList<Coordinate>();
        ArrayList<Coordinate> ap2 = new ArrayList<Coordinate>();
        ArrayList<MBracket> mBrackets = group.getBrackets();
        if (mBrackets != null) {
            for (MBracket mBracket : mBrackets) {
                Coordinate pp = new Coordinate();
                if (mBracket.getBracketOrientation() == 5) {
                    ap1.add(0, pp.getSkcPoint3d(mBracket.getPoints()[3].getLocation().x,
                            mBracket.getPoints()[3].getLocation().y, 0.0D));
                    ap1.add(1, pp.getSkcPoint3d(mBracket.getPoints()[1].getLocation().x,
                            mBracket.getPoints()[1].getLocation().y, 0.0D));
                    ap2.add(0, pp.getSkcPoint3d(mBracket.getPoints()[0].getLocation().x,
                            mBracket.getPoints()[0].getLocation().y, 0.0D));
                    ap2.add(1, pp.getSkcPoint3d(mBracket.getPoints()[2].getLocation().x,
                            mBracket.getPoints()[2].getLocation().y, 0.0D));
                } else if (mBracket.getBracketOrientation() == 4) {
                    ap1.add(pp.getSkcPoint3d(mBracket.getPoints()[0].getLocation().x,
                            mBracket.getPoints()[0].getLocation().y, 0.0D));
                    ap2.add(pp.getSkcPoint3d(mBracket.getPoints()[3].getLocation().x,
                            mBracket.getPoints()[3].getLocation().y, 0.0D));
                }
            }
        }
        p.add(ap1);
        p.add(ap2);
        return p;
    }

    /**
     * Data S-groups created for atoms in stereo groups, and the atom each one labels;
     * exportDataSgroup uses both to write abs, or and & labels.
     */
    private List<DataSgroup> stereoDataSgroups = new ArrayList<DataSgroup>();
    private Map<DataSgroup, MolAtom> atomStereoMap = new HashMap<DataSgroup, MolAtom>();

    /**
     * Records every atom's location and gives each atom of stereo group type 1, 2 or 3 its own
     * data S-group. Coordinate bonds are replaced by new MolBond objects between the same atoms.
     * The S-group array is taken before the stereo groups are added, so the superatom loop sees
     * only the original groups.
     */
    private void rebuildSgroupState(Molecule cmol) {
        Sgroup[] sgroupArray = cmol.getSgroupArray();
        for (MolAtom molAtom : cmol.getAtomArray()) {
            this.originalDPoint3Map.put(molAtom, molAtom.getLocation());
            int stereoGroupType = molAtom.getStereoGroupType();
            if (stereoGroupType == 1 || stereoGroupType == 2 || stereoGroupType == 3) {
                DataSgroup dataSgroup = new DataSgroup(cmol);
                stereoDataSgroups.add(dataSgroup);
                atomStereoMap.put(dataSgroup, molAtom);
                dataSgroup.setUnitDisplayed(true);
                cmol.setSgroupParent(molAtom, dataSgroup, true);
            }

        }

        MolBond[] mbArray = cmol.getBondArray();
        if (mbArray != null && mbArray.length > 0) {
            for (int i = 0; i < mbArray.length; i++) {
                MolBond mb = mbArray[i];
                if (mb.getType() == MolBond.COORDINATE) {
                    cmol.replaceBond(mb, new MolBond(mb.getAtom1(), mb.getAtom2()));
                }
            }
        }

        if (sgroupArray != null && sgroupArray.length > 0) {

            for (Sgroup sgroup : sgroupArray) {
                // The expanded state, subscript and anchor location of each superatom are captured
                // here because expandSgroups is called right after and changes them.
                if (sgroup instanceof SuperatomSgroup) {
                    this.sgroupContractOrExpandedFlagMap.put(sgroup, SgroupUtil.isSgroupExpanded(sgroup));
                    this.superSubStringList.add(sgroup.getSubscript());
                    DPoint3 dp3 = ((SuperatomSgroup) sgroup).getSuperAtom().getLocation();
                    this.originalDPoint3Map.put(sgroup, dp3);
                }

            }

            // After expanding, each multiple S-group keeps its multiplier in the map and is set to
            // multiplier 1 and contracted, so exportMultipleSgroup writes its original value from
            // the map.
            multiplieres = new HashMap<>();
            cmol.expandSgroups();
            for (Sgroup sg : cmol.getSgroupArray()) {
                if (sg instanceof MultipleSgroup) {
                    MultipleSgroup msg = (MultipleSgroup) sg;
                    multiplieres.put(msg, msg.getMultiplier());
                    msg.setMultiplier(1);
                    msg.contract(8);

                }

            }

        }

    }

    /**
     * Returns the centre already converted to SKC coordinates.
     */
    private Coordinate getMolCenter(Molecule mol) {
        DPoint3 center = mol.calcCenter();
        return new Coordinate().getSkcPoint3d(center.x, center.y, center.z);
    }

    private float convertCoordinateForX(double x) {
        return (float) x * 1.0F;
    }

    private float convertCoordinateForY(double y) {
        return (float) (-1.0 * y * 1.0);
    }

    /**
     * A path counts as fully covered when the S-group holds as many of its atoms as the path has.
     * Example: a 4-atom path with 4 group atoms is full, and one with 2 is partial.
     */
    private Map<Integer, List<MolAtom>> getSgroupPathes(SgroupBeanInfo si) {
        Map<Integer, List<MolAtom>> pathes = si.getPathes();
        Map<Integer, List<MolAtom>> pathes1 = new HashMap<Integer, List<MolAtom>>();
        for (Integer i : pathes.keySet()) {
            if (pathes.get(i).size() == this.groupsOfConnectedAtoms.get(i).size()) {
                pathes1.put(i, pathes.get(i));
            }
        }
        return pathes1;
    }

    /**
     * The complement of getSgroupPathes: paths where the S-group holds some atoms but fewer than
     * the whole path.
     */
    private Map<Integer, List<MolAtom>> getSgroupPathesOfPart(SgroupBeanInfo si) {
        Map<Integer, List<MolAtom>> pathes = si.getPathes();
        Map<Integer, List<MolAtom>> pathes1 = new HashMap<Integer, List<MolAtom>>();
        for (Integer i : pathes.keySet()) {
            if (pathes.get(i).size() != this.groupsOfConnectedAtoms.get(i).size()) {
                pathes1.put(i, pathes.get(i));
            }
        }
        return pathes1;
    }

    /**
     * Returns 0 for an empty key set; path ids start at 0, so the next id is never below 1.
     */
    private int getMax(Set<Integer> keys) {
        int max = 0;
        for (Integer i : keys) {
            if (max < i) {
                max = i;
            }
        }

        return max;
    }

    /**
     * Removes every listed path and stores the union of their atoms under the new id. An empty map
     * is left unchanged.
     */
    private void connectPathes(Set<Integer> pathIdes, Integer newPathId) {
        if (this.groupsOfConnectedAtoms != null && !this.groupsOfConnectedAtoms.isEmpty()) {
            List<MolAtom> newPath = new ArrayList<MolAtom>();
            for (Integer i : pathIdes) {
                if (this.groupsOfConnectedAtoms.keySet().contains(i)) {
                    newPath.addAll(this.groupsOfConnectedAtoms.get(i));
                    this.groupsOfConnectedAtoms.remove(i);
                }
            }
            this.groupsOfConnectedAtoms.put(newPathId, newPath);
        }
    }

    /**
     * Writes a type 1 S-group with the atom's maximum repetitions. The atom is listed twice as
     * crossing atom, paired with the bonds of the whole molecule that touch it, in bond array
     * order. Example: an atom with bonds b0 and b1 writes counts 2, 2 and two entries of bond
     * index, atom index, 0, 0, 0.
     */
    private void exportLinkNodeSgroup(Molecule mol, MolAtom atom, Segment segment) {
        //Link Node Data Flag
        output.outputFeatureFlagData(34);

        //Sgroup Type Flag

        output.outputFlagAndShortAndByteData(54, output.convertIntToByte(1));

        //Sgroup Subscript Flag: maximum repetitions of the link node
        short linkNodeMaxValue = output.convertIntToShort(atom.getMaxRepetitions());
        output.outputShortAndFlagData(244, linkNodeMaxValue);

        //segment attach list
        List<MolAtom> crossMolAtoms = new ArrayList<>();
        crossMolAtoms.add(atom);
        crossMolAtoms.add(atom);

        List<MolBond> crossMolBonds = new ArrayList<>();
        int molBondCount = 0;
        MolBond[] molBonds = mol.getBondArray();
        molBondCount = molBonds.length;
        for (int i = 0; i < molBondCount; i++) {
            if (molBonds[i].getAtom1().equals(atom) || molBonds[i].getAtom2().equals(atom)) {
                crossMolBonds.add(molBonds[i]);
            }
        }

        this.exportLinkNodeData(segment, crossMolAtoms, crossMolBonds);

    }

    /**
     * Entries follow the atom list. A position without a bond gets bond index -1 and link byte 1,
     * and bonds beyond the number of atoms only raise the bond count.
     */
    private void exportLinkNodeData(Segment segment, List<MolAtom> crossMolAtoms, List<MolBond> crossMolBonds) {

        List<Object> list = new ArrayList<Object>();
        list.add(Byte.valueOf(output.convertIntToByte((crossMolAtoms.size()))));
        list.add(Byte.valueOf(output.convertIntToByte((crossMolBonds.size()))));
        int size = crossMolAtoms.size();
        List<Object> objectList = segment.getObjects();
        for (int poistion = 0; poistion < size; poistion++) {
            MolAtom currentAtom = crossMolAtoms.get(poistion);
            MolBond currentBond = ((poistion >= crossMolBonds.size()) ? null : crossMolBonds.get(poistion));
            list.add(Short.valueOf(getBondIndexOfObjectList(objectList, currentBond)));
            list.add(Short.valueOf(getAtomIndexOfObjectList(objectList, currentAtom)));
            list.add(Byte.valueOf(output.convertIntToByte(0)));
            list.add(Byte.valueOf(output.convertIntToByte(0)));
            list.add(Byte.valueOf(getByteValueForLinkNode(currentBond)));
        }

        output.outputPropertyArrayData(164,list.toArray());

    }

    /**
     * 0 means the entry has a bond and 1 means it has none.
     */
    private byte getByteValueForLinkNode(MolBond currentBond) {
        return (currentBond != null) ? output.convertIntToByte(0) : output.convertIntToByte(1);
    }

    /**
     * End 1 is the head and end 0 the tail. Each end with a non-zero length or width writes a
     * direction, a style and a size. Head flag 0 writes direction 1 and style 1, flags 2 or 4
     * write 1 and 11, flag 1 writes 2 and 1, and any other flag writes 2 and 11.
     */
    private void exportArrowProperties(MPolyline mPolyline) {
        double headLength = mPolyline.getArrowLength(1) * 10.0d;
        double headWidth = mPolyline.getArrowWidth(1) * 10.0d;

        double tailLength = mPolyline.getArrowLength(0) * 10.0d;
        double tailWidth = mPolyline.getArrowWidth(0) * 10.0d;

        int arrowNumber = 0;
        double compValue = 0.0;
        if (headLength != compValue || headWidth != compValue) {
            if (mPolyline.getArrowFlags(1) == 0) {
                arrowNumber++;
                output.outputFlagAndShortAndByteData(56, output.convertIntToByte(1));
                output.outputFlagAndShortAndByteData(57, output.convertIntToByte(1));
            } else if (mPolyline.getArrowFlags(1) == 2 || mPolyline.getArrowFlags(1) == 4) {
                arrowNumber++;
                output.outputFlagAndShortAndByteData(56, output.convertIntToByte(1));
                output.outputFlagAndShortAndByteData(57,
                        output.convertIntToByte(11));
            } else if (mPolyline.getArrowFlags(1) == 1) {
                arrowNumber++;
                output.outputFlagAndShortAndByteData(56, output.convertIntToByte(2));
                output.outputFlagAndShortAndByteData(57, output.convertIntToByte(1));
            } else {
                arrowNumber++;
                output.outputFlagAndShortAndByteData(56, output.convertIntToByte(2));
                output.outputFlagAndShortAndByteData(57,
                        output.convertIntToByte(11));
            }

            // Lengths were already multiplied by 10 and are multiplied again here, so an arrow
            // length of 0.3 is written as 30.
            Object[] tempObjectArry = new Object[]{output
                    .convertDoubleToShort(headLength * 10.0),
                    output.convertDoubleToShort(headWidth * 10.0),
                    output.convertIntToByte(0), output.convertIntToByte(0)};

            output.outputPropertyArrayData(229, tempObjectArry);

        }

        // The tail's direction depends on whether it is the first or second arrow written. Flags
        // 1, 3 and 5 give 2 when first, while flag 0 and other flags give 1; every flag gives 3
        // when second. Flags 3, 5 and unknown flags use style 11, and flags 0 and 1 use style 1.
        if (tailLength != compValue || tailWidth != compValue) {
            if (mPolyline.getArrowFlags(0) == 1) {
                arrowNumber++;
                if (arrowNumber == 1) {
                    output.outputFlagAndShortAndByteData(56, output.convertIntToByte(2));
                } else if (arrowNumber == 2) {
                    output.outputFlagAndShortAndByteData(56, output.convertIntToByte(3));
                }
                output.outputFlagAndShortAndByteData(57, output.convertIntToByte(1));
            } else if (mPolyline.getArrowFlags(0) == 3 || mPolyline.getArrowFlags(0) == 5) {
                arrowNumber++;
                if (arrowNumber == 1) {
                    output.outputFlagAndShortAndByteData(56, output.convertIntToByte(2));
                } else if (arrowNumber == 2) {
                    output.outputFlagAndShortAndByteData(56, output.convertIntToByte(3));
                }
                output.outputFlagAndShortAndByteData(57,
                        output.convertIntToByte(11));
            } else if (mPolyline.getArrowFlags(0) == 0) {
                arrowNumber++;
                if (arrowNumber == 1) {
                    output.outputFlagAndShortAndByteData(56, output.convertIntToByte(1));
                } else if (arrowNumber == 2) {
                    output.outputFlagAndShortAndByteData(56, output.convertIntToByte(3));
                }
                output.outputFlagAndShortAndByteData(57, output.convertIntToByte(1));

            } else {
                arrowNumber++;
                if (arrowNumber == 1) {
                    output.outputFlagAndShortAndByteData(56, output.convertIntToByte(1));
                } else if (arrowNumber == 2) {
                    output.outputFlagAndShortAndByteData(56, output.convertIntToByte(3));
                }
                output.outputFlagAndShortAndByteData(57,
                        output.convertIntToByte(11));
            }

            Object[] tempObjectArry = new Object[]{output
                    .convertDoubleToShort(tailLength * 10.0),
                    output.convertDoubleToShort(tailWidth * 10.0),
                    output.convertIntToByte(0), output.convertIntToByte(0)};

            output.outputPropertyArrayData(229, tempObjectArry);

        }
    }

    /**
     * An atom not in the list gives -1.
     */
    private short getAtomIndexOfObjectList(List<Object> objectList, MolAtom currentAtom) {
        return output.convertIntToShort(objectList.indexOf(currentAtom));
    }

    /**
     * A null bond gives -1; a bond not in the list also gives -1 through indexOf.
     */
    private short getBondIndexOfObjectList(List<Object> objectList,
                                           MolBond currentBond) {
        return currentBond == null ? output.convertIntToShort(-1)
                : output.convertIntToShort(objectList.indexOf(currentBond));
    }

    /**
     * Places the flag above the graph, at its centre raised by half its height plus 1. It writes
     * flag 19, special flag 13, the value 10, and that point twice, with the casts truncating the
     * coordinates to whole shorts.
     */
    private void exportChiralFlag(MoleculeGraph m) {
        DPoint3 center = m.calcCenter();
        center.y += m.calcHeight() / 2.0 + 1.0;
        Coordinate p2d = new Coordinate(Coordinate.getXOfSkc(center.x),
                Coordinate.getYOfSkc(center.y));

        output.outputFeatureFlagData(19);
        output.outputSpecialFlag(13);
        output.outputShortData((short) 10);
        output.outputShortData((short) p2d.getX());
        output.outputShortData((short) p2d.getY());
        output.outputShortData((short) p2d.getX());
        output.outputShortData((short) p2d.getY());

    }
}
