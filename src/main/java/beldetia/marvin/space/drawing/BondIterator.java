/*
 * Walks a molecule's bonds lazily and turns each bond that should be drawn into one or two
 * BondData records, each holding end positions, end colors and bond type. The constructor resets
 * the underlying bond iterator and fixes the hydrogen, lone-pair, coloring and chain settings for
 * the whole walk. hasNext does the filtering and building, and next only hands over what hasNext
 * prepared, so callers must call hasNext before every next, as a for-each loop does. A bond split
 * at its midpoint keeps its second half in a spare slot, which the following hasNext/next pair
 * returns.
 */
package beldetia.marvin.space.drawing;

import beldetia.marvin.space.MacroMoleculeComponent;
import beldetia.marvin.space.PolymerVisualizer;
import beldetia.marvin.space.drawing.iface.ISettingsProvider;
import beldetia.marvin.space.util.Palette;
import beldetia.struc.MoleculeIterators;

import java.util.Iterator;

/**
 * Returns all BondData for a molecule or polymer
 * Depending on ColoringType, it decides whether to draw a bond as one or two piece
 */
public class BondIterator implements Iterable<BondIterator.BondData>, Iterator<BondIterator.BondData> {
    
    /**
     * Marker in the per-atom draw-type array; any bond touching an atom with this value is
     * skipped.
     */
    static final int HIDDEN = -1;
    static final int FADED = -2;
    static final int LONE_PAIR_TYPE = 130;
    
    int[] _atomDrawTypes;
    MacroMoleculeComponent.MoleculeVisualizer _moleculeVisualizer;
    Palette _bFactorPalette;
    MoleculeIterators.BondIteratorInterface _bi;
    MoleculeIterators.AtomPropertyInterface _atomProps;
    ISettingsProvider _sp;
    
    /**
     * _next is what next returns; _next2 holds the second half of a split bond until the following
     * hasNext/next pair delivers it.
     */
    BondData _next;
    BondData _next2;
    
    final boolean _drawHydrogens;
    final boolean _drawLonePairs;
    final boolean _smoothStickColoring;
    final int _colorType;
    final int _chainNo;
    
    public BondIterator(MacroMoleculeComponent.MoleculeVisualizer moleculeVisualizer, MoleculeIterators.MoleculeInterface molecule,
            boolean drawHydrogens, boolean drawLonePairs, boolean smoothStickColoring, int colorType, int[] atomDrawTypes, Palette bFactorPalette) {
        _moleculeVisualizer = moleculeVisualizer;
        _bFactorPalette = bFactorPalette;
        
        _bi = molecule.getBondIterator(drawHydrogens);
        _bi.reset();
        _atomProps = molecule.getAtomProperty();
        
        _drawHydrogens = drawHydrogens;
        _drawLonePairs = drawLonePairs;
        _smoothStickColoring= smoothStickColoring;
        _colorType = colorType;
        _atomDrawTypes = atomDrawTypes;
        
        _sp = DrawableFactory.GetSettingsProvider();
        _chainNo = molecule instanceof PolymerVisualizer ? ((PolymerVisualizer) molecule).getChainNumber() : 0;
    }

    /**
     * Returns this same object rather than a fresh iterator, so a second loop continues from where
     * the first stopped.
     */
    @Override
    public Iterator<BondData> iterator() {
        return this;
    }

    public boolean hasNext() {
        // A pending second half skips the bond walk. Clearing the slot stops next from moving
        // _next again, so next returns the half that the previous next call moved into _next.
        if(_next2 != null) {
            _next2 = null;
            return true;
        }
        // Skips bonds to hidden atoms, to atom type 1 when hydrogens are off, and to
        // LONE_PAIR_TYPE atoms when lone pairs are off. Each skip advances the bond iterator and
        // tests the following bond.
        while (_bi.hasNext()) {
            if (_atomDrawTypes[_bi.getAtomIndex(1)] == HIDDEN || _atomDrawTypes[_bi.getAtomIndex(2)] == HIDDEN) {
                _bi.next();
            } else if (!_drawHydrogens && (_bi.getAtomType(1) == 1 || _bi.getAtomType(2) == 1)) {
                _bi.next();
            } else if (!_drawLonePairs && (_bi.getAtomType(1) == LONE_PAIR_TYPE || _bi.getAtomType(2) == LONE_PAIR_TYPE)) {
                _bi.next();
            } else {
                _next = new BondData();
                _next._pos1 = new float[] { _bi.getX(1), _bi.getY(1), _bi.getZ(1)};
                _next._color1 = DefaultSettingsProvider.getColor(_moleculeVisualizer.getColorF(), _bi, _atomProps, 1, _colorType, _chainNo, _bFactorPalette);
                // With smooth coloring the second end takes atom 2's color so the stick blends;
                // otherwise both ends of this first piece get atom 1's color.
                _next._color2 = DefaultSettingsProvider.getColor(_moleculeVisualizer.getColorF(), _bi, _atomProps, _smoothStickColoring ? 2 : 1, _colorType, _chainNo, _bFactorPalette);
                _next._bondType = _bi.getBondType();
                if (DefaultSettingsProvider.drawBondOnePiece(_bi, _colorType, _atomProps) || _smoothStickColoring) {
                    _next._pos2 = new float[] { _bi.getX(2), _bi.getY(2), _bi.getZ(2) };
                } else {
                    // Create 2 bonds
                    _next2 = new BondData();
                    _next2._bondType = _next._bondType;
                    _next2._pos2 = new float[] { _bi.getX(2), _bi.getY(2), _bi.getZ(2) };
                    // Both halves meet at the midpoint and share one array; ends (0,0,0) and
                    // (2,4,6) give (1,2,3).
                    _next._pos2 = _next2._pos1 = _next._pos2 = new float[] { (_next2._pos2[0] + _next._pos1[0]) / 2, (_next2._pos2[1] + _next._pos1[1]) / 2, (_next2._pos2[2] + _next._pos1[2]) / 2, };
                    _next2._color1 = DefaultSettingsProvider.getColor(_moleculeVisualizer.getColorF(), _bi, _atomProps, 2, _colorType, _chainNo, _bFactorPalette);
                    _next2._color2 = DefaultSettingsProvider.getColor(_moleculeVisualizer.getColorF(), _bi, _atomProps, 2, _colorType, _chainNo, _bFactorPalette);
                }
                _bi.next();
                return true;
            }
        }

        return false;
    }

    
    public BondData next() {
        // When a split is pending, moves the second half into _next so the following next call
        // returns it.
        BondData res = _next;
        if(_next2 != null) {
            _next = _next2;
        }
        return res;
    }
    
    public void remove() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    public class BondData {

        public float[] _pos1;
        public float[] _pos2;
        public float[] _color1;
        public float[] _color2;
        public int _bondType;
    }
    
}
