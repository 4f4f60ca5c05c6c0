package beldetia.marvin.io.formats.name.nameexport;

import beldetia.license.LicenseHandler;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

/**
 * Export module of the "name" format, behind the "Structure to Name Plugin" licence. The naming
 * engine here is {@link GeneralFusedRingSystem}: it names a structure that is one mancude fused
 * ring system of two components (e.g. furo[3,2-b]pyridine) and refuses any other. Options:
 * "ascii" (the names are ASCII), "t" (traditional names, which the engine has none of).
 */
public class NameExport extends MolExportModule {

    /** The licence the name export is behind. */
    public static final String LICENSE = "Structure to Name Plugin";

    private boolean traditional;

    @Override
    public Object open(String fmtopts, MPropertyContainer guiProps) throws MolExportException {
        // Checked on every open, before super.open.
        LicenseHandler.getInstance().checkLicense(LICENSE);
        // Reset so that a "t" from an earlier open does not carry over.
        traditional = false;
        return super.open(fmtopts, guiProps);
    }

    @Override
    protected int parseOption(String opts, int i) {
        // "ascii" is accepted and has no further effect here.
        int j = nextOpt(opts, i, "ascii");
        if (j > i) {
            return j;
        }
        j = nextOpt(opts, i, "t");
        // Once set, it stays set until the next open.
        traditional |= j > i;
        return j > i ? j : super.parseOption(opts, i);
    }

    @Override
    public boolean isCleanable() {
        return false;
    }

    @Override
    public Object convert(Molecule mol) throws MolExportException {
        // With "t" the engine is not run, so every conversion fails, with the extra message part.
        String name = traditional ? null : name(preconvert(mol));
        if (name == null) {
            throw new MolExportException("Cannot name the structure: the structure to name engine covers"
                    + " only fused ring systems of two mancude rings" + (traditional ? ", by systematic names" : ""));
        }
        return name + "\n";
    }

    /** The name of a molecule that is one fused ring system the engine covers, or null. */
    static String name(Molecule mol) {
        Molecule m = mol.cloneMolecule();
        // Hydrogens are made implicit first so that hydrogen atoms, which lie in no ring, do not
        // fail the check below.
        m.implicitizeHydrogens(0);
        int[] map = new int[m.getAtomCount()];
        boolean[] inRing = new boolean[map.length];
        // Identity map: the part's atoms are the molecule's own.
        for (int i = 0; i < map.length; i++) {
            map[i] = i;
        }
        for (int[] ring : m.getSSSR()) {
            for (int a : ring) {
                inRing[a] = true;
            }
        }
        // Any atom in no SSSR ring, such as a substituent or chain, means the structure is not a
        // bare ring system.
        for (boolean r : inRing) {
            if (!r) {
                return null;
            }
        }
        // An empty molecule is refused without calling the engine.
        SimplePart p = map.length == 0 ? null : GeneralFusedRingSystem.create(m, map, new RingSystem(m));
        return p == null ? null : p.nameDescriptor(null, null, false, false);
    }
}
