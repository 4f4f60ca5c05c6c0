package beldetia.marvin.io.formats.pdb;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Export module of the PDB format: a molecule as HETATM records (residue "UNL", atom names of
 * element and number), with CONECT records for its bonds (a double bond listed twice, a triple
 * thrice, as PDB viewers read bond orders). Options: "-c" no CONECT records, "-h" no header.
 */
public class PdbExport extends MolExportModule {

    private boolean conect;
    private boolean header;

    @Override
    public Object open(String fmtopts) throws MolExportException {
        // Reset on each open, since options can only switch them off.
        conect = true;
        header = true;
        return super.open(fmtopts);
    }

    @Override
    protected int parseOption(String opts, int i) {
        int j;
        // A result beyond i means the option matched; parsing continues there.
        if ((j = nextOpt(opts, i, "-c")) > i) {
            conect = false;
            return j;
        }
        if ((j = nextOpt(opts, i, "-h")) > i) {
            header = false;
            return j;
        }
        return super.parseOption(opts, i);
    }

    @Override
    public Object convert(Molecule mol) throws MolExportException {
        Molecule m = preconvert(mol);
        StringBuilder sb = new StringBuilder();
        if (header && m.getName() != null && !m.getName().isEmpty()) {
            sb.append("COMPND    ").append(m.getName().replace('\n', ' ')).append('\n');
        }
        // One counter per atomic number. Out-of-range numbers share the last slot.
        int[] count = new int[140];
        for (int i = 0; i < m.getAtomCount(); ++i) {
            MolAtom a = m.getAtom(i);
            int z = a.getAtno();
            // Atomic numbers outside 1-118 are written as "X".
            String sym = z > 0 && z <= 118 ? PeriodicSystem.getSymbol(z) : "X";
            // Names count per element: C1, C2, O1.
            String name = sym + (++count[Math.min(z, count.length - 1)]);
            String charge = a.getCharge() == 0 ? "" : Math.abs(a.getCharge()) + (a.getCharge() > 0 ? "+" : "-");
            // Names under 4 characters get a leading space, as PDB aligns element names. Charge is
            // written as "2+". %n is replaced so every platform writes "\n".
            sb.append(String.format(Locale.ROOT, "HETATM%5d %-4s UNL     1    %8.3f%8.3f%8.3f  1.00  0.00          %2s%-2s%n",
                    i + 1, name.length() < 4 ? " " + name : name, a.getX(), a.getY(), a.getZ(),
                    sym.toUpperCase(Locale.ROOT), charge).replace(System.lineSeparator(), "\n"));
        }
        if (conect) {
            for (int i = 0; i < m.getAtomCount(); ++i) {
                MolAtom a = m.getAtom(i);
                List<Integer> partners = new ArrayList<Integer>();
                for (int k = 0; k < a.getBondCount(); ++k) {
                    MolBond b = a.getBond(k);
                    // Types other than 1-3 are listed once.
                    int t = b.getType() >= 1 && b.getType() <= 3 ? b.getType() : 1;
                    for (int r = 0; r < t; ++r) {
                        // The partner's index + 1 equals the serial its HETATM record was given.
                        partners.add(m.indexOf(b.getOtherAtom(a)) + 1);
                    }
                }
                // At most four partners per line; more continue on lines with the same serial. Six
                // partners give lines of 4 and 2.
                for (int k = 0; k < partners.size(); k += 4) {
                    sb.append(String.format(Locale.ROOT, "CONECT%5d", i + 1));
                    for (int j = k; j < Math.min(k + 4, partners.size()); ++j) {
                        sb.append(String.format(Locale.ROOT, "%5d", partners.get(j)));
                    }
                    sb.append('\n');
                }
            }
        }
        sb.append("END\n");
        return sb.toString();
    }
}
