package beldetia.struc;

/**
 * Compact serializable copy of a molecule: elements, charges, isotopes, radicals, implicit
 * hydrogen counts, coordinates, bonds with their flags, and optionally the name. It is turned back
 * into a molecule with {@link #toMolecule()}.
 */
public class StaticMolecule extends Smolecule {

    private static final long serialVersionUID = -805238916723391042L;

    private int[] charges;
    private int[] massnos;
    private int[] radicals;
    private int[] hcounts;
    private double[] coords;
    private int[] bondFlags;
    private int dim;
    private String name;

    /** Creates an empty copy. */
    public StaticMolecule() {
        charges = new int[0];
        massnos = new int[0];
        radicals = new int[0];
        hcounts = new int[0];
        coords = new double[0];
        bondFlags = new int[0];
    }

    /**
     * Copies the molecule.
     * @param m         the molecule
     * @param withName  whether the name is kept too
     */
    public StaticMolecule(Molecule m, boolean withName) {
        super(m);
        int n = m.getAtomCount();
        charges = new int[n];
        massnos = new int[n];
        radicals = new int[n];
        hcounts = new int[n];
        // Three values per atom: atom i uses coords[3i], coords[3i+1] and coords[3i+2].
        coords = new double[3 * n];
        for (int i = 0; i < n; ++i) {
            MolAtom a = m.getAtom(i);
            // Charges are rounded to whole numbers: 0.5 becomes 1 and -0.5 becomes 0.
            charges[i] = Math.round(a.getCharge());
            massnos[i] = a.getMassno();
            radicals[i] = a.getRadical();
            hcounts[i] = a.getImplicitHcount();
            coords[3 * i] = a.getX();
            coords[3 * i + 1] = a.getY();
            coords[3 * i + 2] = a.getZ();
        }
        // Indexed like the bond arrays of the snapshot, in the molecule's bond order.
        bondFlags = new int[m.getBondCount()];
        for (int i = 0; i < bondFlags.length; ++i) {
            bondFlags[i] = m.getBond(i).getFlags();
        }
        dim = m.getDim();
        // Without the name this is null, and toMolecule() then does not set a name on the new
        // molecule.
        name = withName ? m.getName() : null;
    }

    /** Creates a new molecule from the copy. */
    public Molecule toMolecule() {
        Molecule m = new Molecule();
        int n = getAtomCount();
        MolAtom[] atoms = new MolAtom[n];
        for (int i = 0; i < n; ++i) {
            MolAtom a = new MolAtom(atomTypes[i]);
            a.setCharge(charges[i]);
            a.setMassno(massnos[i]);
            a.setRadical(radicals[i]);
            a.setXYZ(coords[3 * i], coords[3 * i + 1], coords[3 * i + 2]);
            atoms[i] = a;
            m.add(a);
        }
        for (int i = 0; i < getBondCount(); ++i) {
            // Bonds with an end outside the source graph are dropped, so the new molecule may have
            // fewer bonds than getBondCount().
            if (bondAtom1[i] >= 0 && bondAtom2[i] >= 0) {
                MolBond b = new MolBond(atoms[bondAtom1[i]], atoms[bondAtom2[i]]);
                b.setFlags(bondFlags[i]);
                m.add(b);
            }
        }
        // Set after all bonds exist, so the stored counts are the last values written, whatever
        // adding a bond does to them.
        for (int i = 0; i < n; ++i) {
            atoms[i].setImplicitHcount(hcounts[i]);
        }
        m.setDim(dim);
        if (name != null) {
            m.setName(name);
        }
        return m;
    }
}
