package beldetia.marvin.space;

import beldetia.common.util.GeomCalc;
import beldetia.marvin.space.util.Palette;
import beldetia.marvin.util.ColorPaletteUtil;
import beldetia.struc.MacroMolecule;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeIterators;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.media.opengl.GL2;
import javax.media.opengl.glu.GLU;

/**
 * A macromolecule of the scene (a PDB entry, for example): one graphic component made of parts,
 * a {@link PolymerVisualizer} per chain, and for the hetero groups an {@link IonVisualizer}, a
 * {@link WaterVisualizer} or a {@link MoleculeComponent} (ligands). The parts share this component's
 * place in the cell and its rotation; each can be shown, hidden, coloured and selected on its own,
 * and is addressed by its index among the parts (the part index of its {@link UOID} and of the
 * {@link ComponentElement}s it hands out).
 */
public class MacroMoleculeComponent extends GraphicComponent {

    /**
     * A part of a macromolecule component: what the component, the selection tree and the event
     * handler do with chains, waters, ions and ligands alike.
     */
    public interface MoleculeVisualizer extends MoleculeIterators.MoleculeInterface {
        MacroMoleculeComponent getMacroMoleculeComponent();

        /** The part as a new molecule. */
        Molecule getMolecule();

        String getName();

        float[] getColorF();

        /** Rebuilds the GL-side data, e.g. after the GL context changed. */
        void reCreate();

        /** Builds the GL-side data; needs the GL set. */
        void initDraw();

        void setGL(GL2 gl, GLU glu);

        void draw();

        boolean hasTransparentPart();

        void drawTransparentPart();

        /** Draws the atoms for picking; in GL_SELECT mode each atom loads its index as a name. */
        void drawAtomSelection(int mode);

        BoundingBox getBoundingBox();

        boolean isVisible();

        void setVisible(boolean v);

        boolean isSelected();

        void select();

        void unSelect();

        boolean isSelectedAtom(int i);

        void selectAtom(int i);

        void unSelectAtom(int i);

        void setDrawProperty(String propertyName, String propertyValue);

        String getDrawProperty(String propertyName);

        void onRemove();
    }

    private final MacroMolecule macroMolecule;
    private final List<MoleculeVisualizer> components = new ArrayList<>();
    /** Whether the parts' GL-side data has been built for the current GL. */
    private boolean partsInitialized;

    /** Builds the parts of the macromolecule; a null macromolecule gives an empty component. */
    public MacroMoleculeComponent(MacroMolecule m) {
        macroMolecule = m;
        // Wire is the drawing style until a draw property changes it.
        drawType = PolymerVisualizer.DRAW_TYPE_WIRE;
        // A null or empty name falls back to "Macromolecule".
        setName(m != null && m.getName() != null && m.getName().length() > 0 ? m.getName() : "Macromolecule");
        if (m == null)
            return;
        // C-alpha atoms are counted over all protein chains so that one rainbow runs across the
        // whole macromolecule rather than restarting in each chain.
        int residues = 0;
        for (int i = 0; i < m.getPolymerCount(); i++) {
            if (m.getPolymer(i) instanceof MacroMolecule.Protein)
                residues += ((MacroMolecule.Protein) m.getPolymer(i)).getCAlphaAtomIterator().getCount();
        }
        // Chains of 100 and 50 residues give the range 0..149, and the second chain starts at 100.
        // With no protein, Math.max keeps the range at 0..0.
        Palette rainbow = new Palette(ColorPaletteUtil.RAINBOW, 0, Math.max(0, residues - 1));
        int start = 0;
        for (int i = 0; i < m.getPolymerCount(); i++) {
            MacroMolecule.Polymer poly = m.getPolymer(i);
            PolymerVisualizer pv = new PolymerVisualizer(poly, this);
            // The chain number is the polymer's index, counting non-protein polymers too.
            pv.setChainNumber(i);
            if (poly instanceof MacroMolecule.Protein) {
                pv.setRainbowPalette(start, rainbow);
                start += ((MacroMolecule.Protein) poly).getCAlphaAtomIterator().getCount();
            }
            components.add(pv);
        }
        // Hetero parts come after all chains, so a hetero part's index is the polymer count plus
        // its hetero index; part indices identify parts in UOIDs and elements.
        for (int i = 0; i < m.getHeteroComponentCount(); i++) {
            MacroMolecule.HeteroComponent hc = m.getHeteroComponent(i);
            if (hc.isWater())
                components.add(new WaterVisualizer(hc, this));
            else if (hc.isIon())
                components.add(new IonVisualizer(hc, this));
            else
                components.add(new MoleculeComponent(hc, this));
        }
        // This runs only once all parts exist, because the palette range comes from every chain.
        setBFactorPalette();
        setBoundingBox();
    }

    /** Colours the chains' B-factors blue (lowest) through white to red (highest). */
    private void setBFactorPalette() {
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (MoleculeVisualizer mv : components) {
            if (!(mv instanceof PolymerVisualizer))
                continue;
            MoleculeIterators.AtomIteratorInterface ai = mv.getAtomIterator(true);
            MoleculeIterators.AtomPropertyInterface props = mv.getAtomProperty();
            for (ai.reset(); ai.hasNext(); ai.next()) {
                float bf = props.getBFactor(ai.current());
                min = Math.min(min, bf);
                max = Math.max(max, bf);
            }
        }
        // min > max happens only when the chains have no atoms; then no palette is set.
        if (min > max)
            return;
        Palette p = new Palette(ColorPaletteUtil.BLUE_WHITE_RED, min, max);
        for (MoleculeVisualizer mv : components) {
            if (mv instanceof PolymerVisualizer)
                ((PolymerVisualizer) mv).setBFactorPalette(p);
        }
    }

    /** The whole macromolecule as one new molecule: chains first, then the hetero groups. */
    public Molecule getMolecule() {
        Molecule mol = new Molecule();
        for (MoleculeVisualizer mv : components) {
            Molecule part = mv.getMolecule();
            // The part is fused as a clone, so the result shares no atoms with the molecule the
            // part returned. Null parts are skipped.
            if (part != null)
                mol.fuse(part.cloneMolecule());
        }
        if (getName() != null)
            mol.setName(getName());
        return mol;
    }

    /** The parts, in part index order (live list). */
    public List<MoleculeVisualizer> getComponents() {
        // Adding to or removing from this list shifts the part indices of later parts.
        return components;
    }

    /** Iterates over the parts ({@link MoleculeVisualizer}s). */
    public Iterator getComponentIterator() {
        return components.iterator();
    }

    public MoleculeVisualizer getComponent(int i) {
        return components.get(i);
    }

    public int getComponentCount() {
        return components.size();
    }

    /** The id of a part: this component's cell and component index with the part's index. */
    public UOID getUsableObjectId(MoleculeVisualizer mv) {
        UOID id = getId();
        // A component that has no id yet gets cell 0 and component -1.
        int cell = id == null ? 0 : id.getCellIndex();
        int comp = id == null ? -1 : id.getComponentIndex();
        // indexOf gives -1 for a part that is not in this component.
        return new UOID(cell, comp, components.indexOf(mv));
    }

    /** An element standing for a whole part. */
    public ComponentElement getComponentElement(MoleculeVisualizer mv) {
        ComponentElement ce = new ComponentElement(this, components.indexOf(mv), COMPONENT_TYPE_ENTIRE, 0);
        ce.setDescription(mv.getName());
        return ce;
    }

    @Override
    public UsableObject getUsableObject(UOID id) {
        int part = id.getComponentPartIndex();
        // An index out of range, or a part that is not a UsableObject, resolves to this component.
        if (part >= 0 && part < components.size() && components.get(part) instanceof UsableObject)
            return (UsableObject) components.get(part);
        return this;
    }

    /** Removes a part; the component's box shrinks to the remaining parts. */
    public void removeGraphicComponent(MoleculeVisualizer mv) {
        // Removal shifts every later part down by one, so ids and elements handed out earlier for
        // those parts now point at the next part.
        if (components.remove(mv)) {
            // A part whose GL-side data was never built has nothing to release.
            if (partsInitialized)
                mv.onRemove(); // releases the GL-side data built on the first draw
            setBoundingBox();
        }
    }

    /** Recomputes the bounding box from the boxes of the visible parts. */
    public void setBoundingBox() {
        boundingBox.clear();
        for (MoleculeVisualizer mv : components) {
            // Hidden parts do not count towards the box.
            if (mv.isVisible())
                boundingBox.setWithCondition(mv.getBoundingBox());
        }
        boundingBox.ready();
    }

    @Override
    public void setGL(GL2 gl, GLU glu) {
        super.setGL(gl, glu);
        for (MoleculeVisualizer mv : components)
            mv.setGL(gl, glu);
    }

    /** Builds the parts' GL-side data the first time the component is drawn. */
    private void initParts() {
        // Without a GL there is nothing to build on; the next draw tries again.
        if (partsInitialized || gl == null)
            return;
        for (MoleculeVisualizer mv : components) {
            // The GL is set again for parts added after setGL was last called.
            mv.setGL(gl, glu);
            mv.initDraw();
        }
        partsInitialized = true;
    }

    @Override
    public void draw() {
        initParts();
        for (MoleculeVisualizer mv : components) {
            if (mv.isVisible())
                mv.draw();
        }
    }

    @Override
    public boolean hasTransparentPart() {
        // The parts are built here too, since this can be called before draw.
        initParts();
        for (MoleculeVisualizer mv : components) {
            if (mv.isVisible() && mv.hasTransparentPart())
                return true;
        }
        return false;
    }

    @Override
    public void drawTransparentPart() {
        // This does not build the parts; draw or hasTransparentPart builds them.
        for (MoleculeVisualizer mv : components) {
            if (mv.isVisible() && mv.hasTransparentPart())
                mv.drawTransparentPart();
        }
    }

    /** Draws the atoms of the visible parts for picking, under the part index as the outer name. */
    @Override
    protected void drawSelection(int mode) {
        initParts();
        for (int i = 0; i < components.size(); i++) {
            MoleculeVisualizer mv = components.get(i);
            if (!mv.isVisible())
                continue;
            // Names are pushed only in GL_SELECT mode; other modes draw the atoms without names.
            if (mode == GL2.GL_SELECT)
                gl.glPushName(i);
            mv.drawAtomSelection(mode);
            if (mode == GL2.GL_SELECT)
                gl.glPopName();
        }
    }

    /** Keeps the hit atom nearest to the eye; the hit record holds the part index, then the atom. */
    @Override
    protected void pickObject(int offset, double[] maxZ, float[] modelview) {
        // The part name sits just before the atom name, matching the push order in drawSelection:
        // part index outside, atom index inside.
        int part = selectBuf.get(offset - 1);
        int atom = selectBuf.get(offset);
        if (part < 0 || part >= components.size())
            return;
        MoleculeIterators.AtomPropertyInterface props = components.get(part).getAtomProperty();
        // GeomCalc vectors are int handles and must be deleted after use. The atom is moved into
        // eye space, where a larger z is nearer the eye.
        int v = GeomCalc.newVector(props.getX(atom), props.getY(atom), props.getZ(atom));
        GeomCalc.multVectorWithMatrix(v, modelview);
        float z = GeomCalc.getZ(v);
        GeomCalc.deleteVector(v);
        // -1 in maxZ[0] means that no atom has been kept yet.
        if (maxZ[0] == -1 || z > maxZ[0]) {
            pickedItem = new ComponentElement(this, part, MoleculeComponent.COMPONENT_TYPE_ATOM, atom);
            pickedItem.setDescription(components.get(part).getName() + " " + props.getLabel(atom));
            maxZ[0] = z;
        }
    }

    @Override
    public void getCoordinates(ComponentElement ce, float[] c) {
        // Elements of other components, and elements that are not atoms, fall back to the
        // superclass.
        if (ce != null && ce.getComponent() == this && ce.getComponentPartId() >= 0
                && ce.getElementType() == MoleculeComponent.COMPONENT_TYPE_ATOM) {
            MoleculeIterators.AtomPropertyInterface props =
                    components.get(ce.getComponentPartId()).getAtomProperty();
            c[0] = props.getX(ce.getElementIndex());
            c[1] = props.getY(ce.getElementIndex());
            c[2] = props.getZ(ce.getElementIndex());
        } else {
            super.getCoordinates(ce, c);
        }
    }

    @Override
    public void setVisible(boolean visible) {
        // Every part takes the component's visibility, overriding any per-part setting; the box is
        // then rebuilt from the visible parts.
        super.setVisible(visible);
        for (MoleculeVisualizer mv : components)
            mv.setVisible(visible);
        setBoundingBox();
    }

    /** Selects the component with all its parts. */
    @Override
    public void select() {
        super.select();
        for (MoleculeVisualizer mv : components)
            mv.select();
    }

    /** Selects the picked atom of a part, or the whole part. */
    @Override
    public void select(ComponentElement ce) {
        // An element of another component, or one with an out-of-range part index, acts on the
        // whole component.
        MoleculeVisualizer mv = partOf(ce);
        if (mv == null)
            select();
        else if (ce.getElementType() == MoleculeComponent.COMPONENT_TYPE_ATOM)
            mv.selectAtom(ce.getElementIndex());
        else
            mv.select();
    }

    @Override
    public void unSelect() {
        super.unSelect();
        for (MoleculeVisualizer mv : components)
            mv.unSelect();
    }

    @Override
    public void unSelect(ComponentElement ce) {
        MoleculeVisualizer mv = partOf(ce);
        if (mv == null)
            unSelect();
        else if (ce.getElementType() == MoleculeComponent.COMPONENT_TYPE_ATOM)
            mv.unSelectAtom(ce.getElementIndex());
        else
            mv.unSelect();
    }

    @Override
    public boolean isSelected(ComponentElement ce) {
        MoleculeVisualizer mv = partOf(ce);
        if (mv == null)
            return isSelected();
        if (ce.getElementType() == MoleculeComponent.COMPONENT_TYPE_ATOM)
            return mv.isSelectedAtom(ce.getElementIndex());
        return mv.isSelected();
    }

    @Override
    public boolean hasSelectedElements() {
        for (MoleculeVisualizer mv : components) {
            if (mv.isSelected())
                return true;
        }
        return super.hasSelectedElements();
    }

    /** Sets the draw property on the component and on every part. */
    @Override
    public void setDrawProperty(String name, String value) throws Exception {
        // The superclass goes first; if it throws, no part receives the property.
        super.setDrawProperty(name, value);
        for (MoleculeVisualizer mv : components)
            mv.setDrawProperty(name, value);
    }

    @Override
    public void onRemoveGraphicComponent() {
        super.onRemoveGraphicComponent();
        // Parts release GL-side data only if it was built. Clearing the list makes every later
        // part index lookup miss.
        if (partsInitialized) {
            for (MoleculeVisualizer mv : components)
                mv.onRemove();
        }
        components.clear();
    }

    /**
     * Returns null for a null element, an element of another component, or a part index outside
     * the list.
     */
    private MoleculeVisualizer partOf(ComponentElement ce) {
        if (ce == null || ce.getComponent() != this)
            return null;
        int part = ce.getComponentPartId();
        return part >= 0 && part < components.size() ? components.get(part) : null;
    }
}
