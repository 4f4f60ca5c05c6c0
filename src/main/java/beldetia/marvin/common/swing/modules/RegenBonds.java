package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.modules.BondsFromCoords;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.awt.GridLayout;
import java.util.Arrays;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The "Regenerate Bonds" dialog: it rebuilds the bonds of a cell's structure from the atom coordinates
 * ({@link BondsFromCoords}) with the cutoff factor, bond type guessing and per-element bond limits the
 * user gives. The values used last are read back with the getters.
 */
public class RegenBonds {

    private double bondFudge = BondsFromCoords.DEFAULT_BOND_CUTOFF;
    private boolean guessBonds;
    private int[] maxBonds;

    /**
     * Shows the dialog with the given values and, on OK, regenerates the bonds of the cell's document.
     * @param maxBonds the bond limit per atomic number ({@link Integer#MAX_VALUE}: none)
     */
    public void show(MolPanel panel, int icell, double fudge, boolean guess, int[] maxBonds) {
        // Stored first, so after Cancel the getters return the values given.
        this.bondFudge = fudge;
        this.guessBonds = guess;
        this.maxBonds = maxBonds;
        JTextField fudgeField = new JTextField(Double.toString(fudge), 6);
        JCheckBox guessBox = new JCheckBox("Guess bond types", guess);
        JTextField limits = new JTextField(formatLimits(maxBonds), 12);
        // Two columns. The check box fills the last row alone.
        JPanel p = new JPanel(new GridLayout(0, 2, 6, 4));
        p.add(new JLabel("Cutoff factor:"));
        p.add(fudgeField);
        p.add(new JLabel("Max. bonds (e.g. C4 N3):"));
        p.add(limits);
        p.add(guessBox);
        int r = JOptionPane.showConfirmDialog(panel, p, "Regenerate Bonds", JOptionPane.OK_CANCEL_OPTION,
                                              JOptionPane.PLAIN_MESSAGE);
        if (r != JOptionPane.OK_OPTION) {
            return;
        }
        // NumberFormatException is an IllegalArgumentException, so bad numbers and bad limit
        // tokens share this message. The bonds are then left as they are.
        try {
            bondFudge = Double.parseDouble(fudgeField.getText().trim());
            this.maxBonds = parseLimits(limits.getText());
        } catch (IllegalArgumentException ex) {
            JOptionPane.showMessageDialog(panel, ex.getMessage(), "Regenerate Bonds", JOptionPane.ERROR_MESSAGE);
            return;
        }
        guessBonds = guessBox.isSelected();
        MDocument doc = panel.getDocument(icell);
        Molecule mol = doc != null ? doc.getPrimaryMolecule() : null;
        if (mol != null) {
            // Existing bonds are removed, so afterwards only the computed bonds remain.
            mol.removeAllBonds();
            // The guess flag is passed as 1 or 0.
            BondsFromCoords.calc(mol, bondFudge, guessBonds ? 1 : 0, this.maxBonds);
            panel.repaintMolComponent(icell);
        }
    }

    /** Limits as "C4 N3": an element symbol followed by its largest bond count. */
    static int[] parseLimits(String s) {
        // Indexed by atomic number. Integer.MAX_VALUE means no limit, which is also what an empty
        // string gives.
        int[] lim = new int[256];
        Arrays.fill(lim, Integer.MAX_VALUE);
        // Tokens are separated by blanks, commas or semicolons. An empty input gives one empty
        // token, which is skipped.
        for (String t : s.trim().split("[\\s,;]+")) {
            if (t.isEmpty()) {
                continue;
            }
            int k = 0;
            // The leading letters are the symbol and the rest is the count, e.g. "C4" gives carbon
            // 4. Tokens "4" and "C" are rejected, and "C4x" fails in parseInt.
            while (k < t.length() && Character.isLetter(t.charAt(k))) {
                k++;
            }
            int atno = k > 0 ? PeriodicSystem.findAtomicNumber(t.substring(0, k)) : -1;
            // A symbol whose atomic number is not above 0, or a symbol with no count, is rejected.
            if (atno <= 0 || k == t.length()) {
                throw new IllegalArgumentException("Bad bond limit: " + t);
            }
            lim[atno] = Integer.parseInt(t.substring(k));
        }
        return lim;
    }

    static String formatLimits(int[] lim) {
        StringBuilder sb = new StringBuilder();
        // Index 0 is skipped and null gives "". The output, e.g. "C4 N3", is what parseLimits
        // reads.
        for (int i = 1; lim != null && i < lim.length; i++) {
            if (lim[i] != Integer.MAX_VALUE) {
                sb.append(sb.length() > 0 ? " " : "").append(PeriodicSystem.getSymbol(i)).append(lim[i]);
            }
        }
        return sb.toString();
    }

    public double getBondFudge() {
        return bondFudge;
    }

    public boolean getGuessBonds() {
        return guessBonds;
    }

    public int[] getMaxBonds() {
        return maxBonds;
    }
}
