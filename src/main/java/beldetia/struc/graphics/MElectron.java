package beldetia.struc.graphics;

import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;

/**
 * One electron of an {@link MElectronContainer}, drawn as a dot at a fixed offset from the atom.
 */
public class MElectron extends DerivedPoint {
    private static final long serialVersionUID = 1L;

    /**
     * Not final, because a container's clone points each copied electron at the new container.
     */
    MElectronContainer container;
    private final double dx;
    private final double dy;

    /**
     * @param container the container
     * @param dx offset from the atom along x
     * @param dy offset from the atom along y
     */
    MElectron(MElectronContainer container, double dx, double dy) {
        this.container = container;
        this.dx = dx;
        this.dy = dy;
    }

    @Override
    DPoint3 computeLocation() {
        DPoint3 p = container.getAtom().getLocation();
        // The offset applies in x and y only, and z stays the atom's. Example: an atom at (1, 2)
        // with dx 0.45 and dy 0 gives (1.45, 2).
        return new DPoint3(p.x + dx, p.y + dy, p.z);
    }

    @Override
    public boolean containsAtom(MolAtom a) {
        return container.getAtom() == a;
    }

    @Override
    public boolean isChildOf(MObject o) {
        // An electron is a child of its container only, not of the atom.
        return o == container;
    }
}
