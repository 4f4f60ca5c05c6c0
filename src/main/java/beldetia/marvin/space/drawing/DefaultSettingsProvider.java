/*
 * Answers drawing questions for one VisibleMolecule. Radii, widths, precisions, the hydrogen and
 * lone-pair switches and the active color type are read from the molecule's fields, and a few
 * volume-data and inset values are fixed. Colors come from lookups keyed by the color type number.
 * These are a static bond lookup that BondIterator calls with settings fixed up front, instance
 * wrappers that fill those settings from the molecule, and atom and bond lookups that also gray
 * out faded atoms and support rainbow coloring. drawBondOnePiece decides whether a bond's two ends
 * get the same color, and GetBondShifting places the lines of double and triple bonds.
 */
package beldetia.marvin.space.drawing;

import beldetia.marvin.space.Colors;
import beldetia.marvin.space.MacroMoleculeComponent;
import beldetia.marvin.space.PolymerVisualizer;
import beldetia.marvin.space.VisibleMolecule;
import beldetia.marvin.space.drawing.iface.ISettingsProvider;
import beldetia.marvin.space.util.Palette;
import beldetia.struc.MacroMolecule;
import beldetia.struc.MoleculeIterators;

/**
 * Provides the drawing settings of a VisibleMolecule.
 */
public class DefaultSettingsProvider implements ISettingsProvider {

    /**
     * Molecule whose fields back every setting here; set once in the constructor.
     */
    VisibleMolecule _visibleMolecule;

    public DefaultSettingsProvider(VisibleMolecule visibleMolecule){
        _visibleMolecule = visibleMolecule;
    }

    private MoleculeIterators.MoleculeInterface GetMoleculeInterface() {
        return _visibleMolecule.molecule;
    }

    private MacroMoleculeComponent.MoleculeVisualizer GetMoleculeVisualizer() {
        return (MacroMoleculeComponent.MoleculeVisualizer) _visibleMolecule.molecule;
    }

    public float GetBondRadius() {
        return (float) _visibleMolecule.bondRadius;
    }

    public float GetJointRadius() {
        return (float) _visibleMolecule.jointRadius;
    }

    /**
     * bondWidth is a percentage of the bond radius; radius 0.2 and width 50 give 0.1.
     */
    public float GetDoubleBondRadius() {
        return GetBondRadius() * _visibleMolecule.bondWidth / 100;
    }

    public float GetStickRadius() {
        return (float) _visibleMolecule.stickRadius;
    }

    public float GetLineWidth() {
        return (float) _visibleMolecule.lineWidth;
    }

    /**
     * Selected lines are drawn one unit wider than normal ones.
     */
    public float GetSelectedLineWidth() {
        return GetLineWidth() + 1;
    }

    public int GetBondDistance() {
        return _visibleMolecule.bondDistance;
    }

    public boolean DisplayBondOrder() {
        return _visibleMolecule.displayBondOrder;
    }

    public float GetIsoPropForVolData() {
        return 0.8f;
    }

    public float GetVolDataScale() {
        return 2.0f;
    }

    public float GetVolDataMargin() {
        return 2.0f;
    }

    public float GetVolDataBin() {
        return 0.28f;
    }

    /**
     * Smooth coloring is the inverse of the molecule's old-style stick coloring flag.
     */
    public boolean SmoothStickColoring() {
        return !_visibleMolecule.oldStyleStickColoring;
    }

    /**
     * Fills in the facing flag, bond distance and bond radius from the molecule.
     */
    public float[] GetBondShifting(int bondNo, int bondType, int drawType) {
        return GetBondShifting(bondNo, bondType, OrthogonalBonds(), GetBondDistance(), GetBondRadius());
    }

    /**
     * Offsets the numbered line (from 1) of a multiple bond by bw = bondDistance * bondRadius /
     * 100; distance 150 and radius 0.2 give bw 0.3. A double bond puts its lines at x -0.3 and
     * 0.3. A triple bond lies flat at -0.45, 0 and 0.45 when facing is on; otherwise its lines
     * form a triangle at (-0.3,-0.3), (0.3,-0.3) and (0,0.3). Single bonds, other types and
     * out-of-range line numbers get a zero offset.
     */
    public static float[] GetBondShifting(int bondNo, int bondType, boolean bondFacing, int bondDistance, float bondRadius) {
        float bw = bondDistance * bondRadius / 100f;
        if (bondType == 2) { // DOUBLE
            switch (bondNo) {
                case 1:
                    return new float[]{-bw, 0, 0};
                case 2:
                    return new float[]{bw, 0, 0};
            }
        } else if (bondType == 3) { // TRIPLE
            if (bondFacing) {
                switch (bondNo) {
                    case 1:
                        return new float[]{-bw * 1.5f, 0, 0};
                    case 2:
                        return new float[]{0, 0, 0};
                    case 3:
                        return new float[]{bw * 1.5f, 0, 0};
                }
            } else {
                switch (bondNo) {
                    case 1:
                        return new float[]{-bw, -bw, 0};

                    case 2:
                        return new float[]{bw, -bw, 0};
                    case 3:
                        return new float[]{0, bw, 0};
                }
            }
        }
        return new float[]{0, 0, 0};
    }

    public int GetBondWidth() {
        return _visibleMolecule.bondWidth;
    }

    public int GetColorType() {
        return _visibleMolecule.colorType;
    }

    public float GetBallRadius() {
        return (float) _visibleMolecule.ballRadius;
    }

    public int GetBallPrecision() {
        return _visibleMolecule.ballPrecision;
    }

    public int GetSpacefillPrecision() {
        return _visibleMolecule.spacefillPrecision;
    }

    public int GetBondSlicePrecision() {
        return _visibleMolecule.bondSlicePrecision;
    }

    public int GetStickSlicePrecision() {
        return _visibleMolecule.stickSlicePrecision;
    }

    public int GetJointPrecision() {
        return _visibleMolecule.jointPrecision;
    }

    public float GetDefaultInset()
    {
        return 0.1f;
    }

    public float GetARingInset() {
        return GetDefaultInset();
    }

    public float GetARingR1() {
        return GetBondRadius();
    }

    public float GetARingDefaultR2() {
        return 1f;
    }

    public Palette GetFactorPalette() {
        return _visibleMolecule.bfactorPalette;
    }

    public boolean GetDrawHydrogens() {
        return _visibleMolecule.drawHydrogens;
    }

    public boolean GetDrawLonePairs() {
        return _visibleMolecule.drawLonePairs;
    }


    public boolean GetScaledBalls() {
        return _visibleMolecule.scaledBalls;
    }

    /**
     * Returns the bondFacing flag, which GetBondShifting uses to choose the flat triple-bond
     * layout.
     */
    public boolean OrthogonalBonds() {
        return _visibleMolecule.bondFacing;
    }

    private MoleculeIterators.AtomPropertyInterface GetAtomPropertyInterface() {
        return _visibleMolecule.props;
    }

    /**
     * Colors end 'which' of the bond iterator that the molecule returns for the current hydrogen
     * setting; the molecule must be a MoleculeVisualizer, or the cast throws.
     */
    public float[] getColor(int which) {
        return getColor(
                (MacroMoleculeComponent.MoleculeVisualizer) _visibleMolecule.molecule,
                _visibleMolecule.molecule.getBondIterator(GetDrawHydrogens()),
                _visibleMolecule.molecule.getAtomProperty(),
                which);
    }

    /**
     * Colors the iterator's current atom; a faded atom is gray whatever the color type.
     */
    public float[] getColor(MoleculeIterators.AtomIteratorInterface ai, MacroMoleculeComponent.MoleculeVisualizer molecule) {
        if (_visibleMolecule.isAtomFaded(ai.current())) {
            return Colors.grayF;
        }

        // Color types: 1 uses the CPK table by atom type, and 3 colors by residue, using the
        // molecule color if the iterator isn't a polymer's. 4 colors by chain, 5 by secondary
        // structure, 11 is rainbow, 12 is B-factor and 2 is the molecule's own color. Any other
        // type, or a branch that finds nothing, falls through to silver.
        if (GetColorType() == 1) {
            return Colors.getCPKColor(ai.getAtomType());
        } else if (GetColorType() == 3) {
            if (!(ai instanceof MacroMolecule.Polymer.AtomIterator)) {
                return molecule.getColorF();
            }
            MacroMolecule.Polymer.AtomIterator atomIterator = (MacroMolecule.Polymer.AtomIterator) ai;
            return Colors.getResidueColor(atomIterator.getResidueType());
        } else if (GetColorType() == 4) {
            // Chain coloring needs a PolymerVisualizer; any other molecule makes this cast throw.
            int cn = ((PolymerVisualizer) molecule).getChainNumber();
            byte[] c = Colors.getChainColor(cn);
            return new float[]{c[0] / 255f, c[1] / 255f, c[2] / 255f};
        } else if (GetColorType() == 5) {
            byte[] c = Colors.getSecondaryTypeColor(ai.getSecondaryStructureType());
            return new float[]{c[0] / 255f, c[1] / 255f, c[2] / 255f};


        } else if (GetColorType() == 11 && ai instanceof MacroMolecule.Protein.AtomIterator) { // rainbow

            if (_visibleMolecule.rainbowPalette != null) {

                // Counts C-alpha atoms until one is in the same residue as the current atom. That
                // count plus startIndex picks the palette entry, so the third residue with
                // startIndex 10 uses entry 12.
                int i = 0; // find current index of residue

                MacroMolecule.Protein protein = (MacroMolecule.Protein) ((PolymerVisualizer) molecule).getPolymer();
                MacroMolecule.Protein.AtomIterator atoms = protein.getCAlphaAtomIterator();
                atoms.reset();
                while (atoms.hasNext()) {
                    if (atoms.sameResidue(atoms.current(), ai.current())) {
                        return _visibleMolecule.rainbowPalette.getColor(_visibleMolecule.startIndex + i);
                    }
                    ;
                    atoms.next();
                    i++;
                }
            }

        } else if (GetColorType() == 12 && _visibleMolecule.bfactorPalette != null) {
            // B-factor of the current atom, mapped through the palette; without a palette this
            // branch isn't taken and the result is silver.
            float bf = ((PolymerVisualizer) molecule).getAtomProperty().getBFactor(ai.current());
                    return _visibleMolecule.bfactorPalette.getColor(bf);
        } else if (GetColorType() == 2) {
            return molecule.getColorF();
        }
        return Colors.silverF;
    }

    /**
     * Static bond-end lookup with every setting passed in, so callers such as BondIterator can fix
     * them once; 'color' is the base color used as a fallback. It has no fading check and no
     * rainbow branch, so type 11 and unknown types give silver.
     */
    public static float[] getColor(float[] color, MoleculeIterators.BondIteratorInterface bi, MoleculeIterators.AtomPropertyInterface api, int which, int COLOR_TYPE, int chainNo, Palette bfactorPalette) {
        if (COLOR_TYPE == 1) {
            return Colors.getCPKColor(bi.getAtomType(which));
        } else if (COLOR_TYPE == 3) {
            if (!(bi instanceof MacroMolecule.Polymer.BondIterator)) {
                return color;
            }
            MacroMolecule.Polymer.BondIterator bondIterator = (MacroMolecule.Polymer.BondIterator) bi;
            return Colors.getResidueColor(bondIterator.getResidueType(which));
        } else if (COLOR_TYPE == 4) {
            // Chain color comes from the caller's chainNo, not from the molecule.
            byte[] c = Colors.getChainColor(chainNo);
            return new float[]{c[0] / 255f, c[1] / 255f, c[2] / 255f};
        } else if (COLOR_TYPE == 5) {
            if (!(bi instanceof MacroMolecule.Polymer.BondIterator)) {
                return color;
            }
            MacroMolecule.Polymer.BondIterator bondIterator = (MacroMolecule.Polymer.BondIterator) bi;
            // Secondary-structure type here is looked up in the secondary-structure color table.
            byte[] c = Colors.getSecondaryTypeColor(bondIterator.getSecondaryStructureType(which));
            return new float[]{c[0] / 255f, c[1] / 255f, c[2] / 255f};
        } else if (COLOR_TYPE == 12 && bfactorPalette != null) {
            // The B-factor is read for the atom at this end's index.
            float bf = api.getBFactor(bi.getAtomIndex(which));
            return bfactorPalette.getColor(bf);
        } else if (COLOR_TYPE == 2) {
            return color;
        }
        return Colors.silverF;
    }

    /**
     * Passes the static lookup a chainNo (0 for molecules that aren't PolymerVisualizers), the
     * molecule color, the color type and the B-factor palette.
     */
    public float[] getColor(MacroMoleculeComponent.MoleculeVisualizer molecule, MoleculeIterators.BondIteratorInterface bi, MoleculeIterators.AtomPropertyInterface api, int which) {
        int chainNo = 0; // For color type chain
        if (molecule instanceof PolymerVisualizer) {
            chainNo = ((PolymerVisualizer) molecule).getChainNumber();
        }
        return DefaultSettingsProvider.getColor(molecule.getColorF(), bi, api, which, GetColorType(), chainNo, GetFactorPalette());
    }

    public boolean drawBondOnePiece(MoleculeIterators.BondIteratorInterface bi) {
        return DefaultSettingsProvider.drawBondOnePiece(bi, GetColorType(), GetAtomPropertyInterface());
    }

    /**
     * True when both ends get one color: the same atom type for type 1, the same residue type for
     * type 3 and equal B-factors for type 12. Chain, secondary structure and every other type
     * always count as one piece. Under type 1, a bond between atom types 6 and 8 returns false, so
     * the callers split it at the midpoint.
     */
    public static boolean drawBondOnePiece(MoleculeIterators.BondIteratorInterface bi, int COLOR_TYPE, MoleculeIterators.AtomPropertyInterface api) {
        if (COLOR_TYPE == 1) {
            return bi.getAtomType(1) == bi.getAtomType(2);
        } else if (COLOR_TYPE == 3) {
            return bi.getResidueType(1) == bi.getResidueType(2);
        } else if (COLOR_TYPE == 4) {
            return true;
        } else if (COLOR_TYPE == 5) {
            return true;
        } else if (COLOR_TYPE == 12) {
            return api.getBFactor(bi.getAtomIndex(1)) == api.getBFactor(bi.getAtomIndex(2));
        }
        return true;
    }

    /**
     * Bond-end variant of the atom lookup. Fading is checked on this end's atom, and rainbow
     * always locates the residue of atom 1, so both ends share a color. Color type 2 and any other
     * unmatched case return gray rather than silver.
     */
    public float[] setGetColor(MoleculeIterators.BondIteratorInterface bi, int which, MoleculeIterators.MoleculeInterface molecule) {
        if (_visibleMolecule.isAtomFaded(bi.getAtomIndex(which))) {
            return Colors.grayF;
        }

        if (GetColorType() == 1) {
            return Colors.getCPKColor(bi.getAtomType(which));
        } else if (GetColorType() == 3) {
            if (!(bi instanceof MacroMolecule.Polymer.BondIterator)) {
                return ((MacroMoleculeComponent.MoleculeVisualizer) molecule).getColorF();
            }
            MacroMolecule.Polymer.BondIterator bondIterator = (MacroMolecule.Polymer.BondIterator) bi;
            return Colors.getResidueColor(bondIterator.getResidueType(which));
        } else if (GetColorType() == 4) {
            int cn = 0;
            cn = ((PolymerVisualizer) molecule).getChainNumber();
            byte[] c = Colors.getChainColor(cn);
            return new float[]{c[0] / 255f, c[1] / 255f, c[2] / 255f};
        } else if (GetColorType() == 5) {
            byte[] c = Colors.getSecondaryTypeColor(bi.getSecondaryStructureType(which));
            return new float[]{c[0] / 255f, c[1] / 255f, c[2] / 255f};
        } else if (GetColorType() == 11 && bi instanceof MacroMolecule.Protein.BondIterator) { // rainbow

            if (_visibleMolecule.rainbowPalette != null) {

                int i = 0; // find current index of residue

                MacroMolecule.Protein protein = (MacroMolecule.Protein) ((PolymerVisualizer) molecule).getPolymer();
                MacroMolecule.Protein.AtomIterator atoms = protein.getCAlphaAtomIterator();
                atoms.reset();
                while (atoms.hasNext()) {
                    if (atoms.sameResidue(atoms.current(), bi.getAtomIndex(1))) {
                        return _visibleMolecule.rainbowPalette.getColor(_visibleMolecule.startIndex + i);
                    }
                    atoms.next();
                    i++;
                }
            }

        } else if (GetColorType() == 12 && _visibleMolecule.bfactorPalette != null) {
            float bf = ((PolymerVisualizer) molecule).getAtomProperty().getBFactor(bi.getAtomIndex(which));
            return _visibleMolecule.bfactorPalette.getColor(bf);
        }

        return Colors.grayF;
    }



    public float[] getSelectedColor() {
        return Colors.selectedF;
    }

    public boolean isSelectedAtom(int ai) {
        return _visibleMolecule.isSelectedAtom(ai);
    }

    public int getDrawType() {
        return _visibleMolecule.drawType;
    }

    /**
     * Parses a number in any form Integer.decode accepts (decimal, 0x, # or leading-0 octal) and
     * keeps its low 24 bits as red, green and blue; "0x336699" gives 0.2, 0.4 and 0.6. A malformed
     * string throws NumberFormatException.
     */
    public static float[] decodeColor(String color) {
        Integer i = Integer.decode(color);
        return new float[]{((i >> 16) & 0x000000ff) / 255f, ((i >> 8) & 0x000000ff) / 255f, (i & 0x000000ff) / 255f};
    }

}
