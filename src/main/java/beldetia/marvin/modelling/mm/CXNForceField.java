/*
 * Builds a molecular-mechanics energy model from a molecule and evaluates its energy and Cartesian
 * gradient for an optimiser. init turns the molecule into a list of components: bonds from the
 * bond table, angles from bond pairs at each atom, then dihedrals and inversions from angle pairs.
 * It also keeps a list of non-bonded atom pairs, which are fed one at a time through a single
 * reusable long-range component. All components read the shared coordinate array crd and add into
 * the shared gradient array and totalEnergy. calc flushes every cached geometry and then evaluates
 * components in list order, so bond vectors are refreshed before the angles and dihedrals that
 * read them. Subclasses supply parameters and energy terms through the abstract factory methods,
 * and the optimiser sees energy and gradient multiplied by SCALE_FOR_OPTIMIZER, optionally
 * restricted to a subset of atoms.
 */
package beldetia.marvin.modelling.mm;

import beldetia.calculations.Ring;
import beldetia.core.util.BondTable;
import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.marvin.modelling.util.NumberFormats;
import beldetia.marvin.modelling.util.SimpleCanceller;
import beldetia.marvin.modelling.util.U;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.beldetia.search.util.ShortestPath;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.List;

public abstract class CXNForceField implements ForceField {
  /**
   * Added to zero-based atom indices in toString output so that labels count from 1; atom 0 prints
   * as 1.
   */
  private static final int ATOM_LABEL_SHIFT = 1;

  /**
   * Codes for energy terms: DISABLE_VDW is used as a bit index into whatToCalc, while
   * DISABLE_ANGLE, DISABLE_DIHEDRAL and DISABLE_INVERSION are passed to the diagnostic observer's
   * isTuneEnabled.
   */
  public static final int DISABLE_BOND = 0;
  public static final int DISABLE_ANGLE = 1;
  public static final int DISABLE_DIHEDRAL = 2;
  public static final int DISABLE_INVERSION = 3;
  public static final int DISABLE_VDW = 4;

  protected FFAtom[] atoms;
  /**
   * Evaluated by calc in insertion order: bonds, then angles, then dihedrals and inversions, then
   * any position restraints. The order matters because bonds fill the vectors that later
   * components read.
   */
  public List<FFComponent> ffComp;
  /**
   * One instance serves every pair in atomPairsForLongRange; calc and toString re-point its two
   * atoms before each evaluation.
   */
  public FFVector vdw;
  protected Molecule mol;
  /**
   * Flat coordinates, x, y, z per atom, so atom i occupies offsets 3i to 3i+2; FFAtom reads and
   * writes it directly.
   */
  protected double[] crd;
  /**
   * Unscaled energy derivatives in the same layout as crd; zeroed at the start of each calc when
   * derivatives are on, then accumulated by every component.
   */
  protected double[] gradient;
  /**
   * gradient multiplied by SCALE_FOR_OPTIMIZER, refreshed lazily by getFunctionGradient.
   */
  protected double[] gradientScaled;
  protected int[][] ctab = null;
  protected BondTable btab = null;
  protected double totalEnergy = 0D;
  /**
   * Dirty flag: calc recomputes only when it is true, so every path that moves coordinates sets
   * it.
   */
  private boolean coordinatesChanged = true;
  protected double cutOffForVDW = 1.4D;
  /**
   * Applied to both the energy and the gradient handed to the optimiser, keeping the two
   * consistent with each other.
   */
  protected double SCALE_FOR_OPTIMIZER = 0.0015936001019904065D;

  private boolean aromatize = false;

  /**
   * Only rings with fewer atoms than this, so at most 6, enter ringsOfAtoms for ring-based pair
   * exclusion.
   */
  int ringsizeToExcludeFromVDW = 7;

  /**
   * Maximum atom count of an all-aromatic shortest path for a pair to be dropped from the
   * non-bonded list.
   */
  int AROMATIC_PATH_TO_EXCLUDE = 8;

  /**
   * For each atom, the indices of the small rings containing it, taken from the Ring.rings list;
   * stays null when no ring list was returned.
   */
  private int[][] ringsOfAtoms;

  /**
   * For each ring, the other rings that share an atom with it through their small-ring
   * memberships.
   */
  private int[][] ringCtab;

  /**
   * For each atom, the molecule bond indices of its bonds, ordered by neighbour atom index.
   */
  protected int[][] bondsOfAtom;

  private boolean wishCheckGradient = false;

  protected boolean wishDerivates = true;

  /**
   * Set by disableEnergyComponent; null means every term is computed.
   */
  protected BitSet whatToCalc;

  /**
   * Non-bonded pairs i<j accepted by isAcceptableVdw, in the order init scanned them.
   */
  List<AtomPair> atomPairsForLongRange;

  protected MMDiagnosticObserver diagnosticObserver = null;

  /**
   * True once gradientScaled matches gradient; cleared whenever calc rebuilds gradient.
   */
  private boolean gradientIsScaled = false;

  /**
   * Limit passed to scaleForAngle when damping dihedrals. With the default 5π/6, bond angles
   * within π/6 of 0 or of π weaken the term.
   */
  private double angleScaleAtDihedralsLimit = (Math.PI - Math.PI / 6);

  /**
   * Same kind of limit for inversions, applied to the lead angle of each inversion.
   */
  private double angleScaleAtInversionLimit = (Math.PI - Math.PI / 6);

  /**
   * Built in init only when the topology speed-up is on; path-mode pair exclusion queries it.
   */
  protected ShortestPath sp = null;

  public void showSteps() {
  };

  public void updateCoords() {
  };

  public double getAngleScaleAtDihedralsLimit() {
    return angleScaleAtDihedralsLimit;
  }

  public boolean isAromatize() {
    return aromatize;
  }

  public void setAromatize(final boolean aromatize) {
    this.aromatize = aromatize;
  }

  @Override
  public void setAngleScaleAtDihedralsLimit(
      final double angleScaleAtDihedralsLimit) {
    this.angleScaleAtDihedralsLimit = angleScaleAtDihedralsLimit;
  }

  public double getAngleScaleAtInverionLimit() {
    return angleScaleAtInversionLimit;
  }

  @Override
  public void setAngleScaleAtInversionLimit(
      final double angleScaleAtInversionLimit) {
    this.angleScaleAtInversionLimit = angleScaleAtInversionLimit;
  }

  /**
   * The observer may be null; every use in this class checks for that.
   */
  public CXNForceField(final MMDiagnosticObserver obs) {
    diagnosticObserver = obs;
  }

  @Override
  public abstract double getEqulibriumBondLength(final int atom1, final int atom2);

  /**
   * Sets mol, ctab and btab before atom typing. calcBondsOfAtom runs before calcAtoms so that
   * bondsOfAtom is ready when createFFAtom is called. With aromatize on, an aromatized clone is
   * used from then on, and all later bond types and getMoleculeWithLastUsedCoordinates refer to
   * that clone.
   */
  public void calculateAtomTypes(final Molecule molecule) {
    if (aromatize) {
      mol = molecule.clone();
      mol.aromatize();
    } else {
      mol = molecule;
    }
    ctab = mol.getCtab();
    btab = mol.getBondTable();
    calcBondsOfAtom();
    calcAtoms();
  }

  /**
   * Builds the whole component list; the topology flags must be set beforehand because they are
   * read only here. A non-null atomIndex lists the atoms the optimiser may move, and the
   * coordinates of all other atoms stay fixed. An FFComponentException from a factory stops
   * building after its message is printed, leaving whatever components were already added.
   */
  public void init(final Molecule molecule, final int[] atomIndex) {
    isInit = true;
    calculateAtomTypes(molecule);
    // The shortest-path helper and ring tables must exist before the pair loop below calls
    // isAcceptableVdw.
    if (vdwTopologySpeedUp) {
      sp = new ShortestPath(mol);
    }
    if (vdwTopologySpeedUp && useRingsAtSpeedup) {
      setupRings();
    }

    ffComp = new ArrayList<FFComponent>();
    // All three arrays are sized for every atom even in subset mode, because components address
    // atoms by molecule index.
    crd = new double[mol.getAtomCount() * 3];
    gradient = new double[mol.getAtomCount() * 3];
    gradientScaled = new double[mol.getAtomCount() * 3];
    int cc = 0;
    for (int i = 0; i < mol.getAtomCount(); i++) {
      crd[cc++] = mol.getAtom(i).getX();
      crd[cc++] = mol.getAtom(i).getY();
      crd[cc++] = mol.getAtom(i).getZ();
    }

    // Maps each optimiser variable to its crd offset: atomIndex {2, 5} gives index {6, 7, 8, 15,
    // 16, 17}, so there are six variables.
    if (atomIndex != null) {
      varOpt = new double[atomIndex.length * 3];
      gradOpt = new double[atomIndex.length * 3];
      index = new int[atomIndex.length * 3];
      int c = 0;
      for (int i = 0; i < atomIndex.length; i++) {
        index[c++] = atomIndex[i] * 3;
        index[c++] = atomIndex[i] * 3 + 1;
        index[c++] = atomIndex[i] * 3 + 2;
      }
    } else {
      // With no subset, the optimiser arrays alias crd and gradientScaled directly.
      index = null;
      varOpt = crd;
      gradOpt = gradientScaled;
    }

    try {
      // Filled in pair-scan order here and re-sorted by bond index below.
      FFBond[] bonds = new FFBond[mol.getBondCount()];

      int c = 0;
      atomPairsForLongRange = new ArrayList<AtomPair>();
      // Each unordered pair i<j is visited once. Bonded pairs become bond components and the rest
      // are screened for the long-range list, so directly bonded atoms never interact through the
      // long-range term.
      for (int i = 0; i < mol.getAtomCount() - 1; i++) {
        for (int j = i + 1; j < mol.getAtomCount(); j++) {
          if (btab.getBondIndex(i, j) > -1) {
            bonds[c] = createFFBond(atoms[i], atoms[j], mol.getBond(btab
                .getBondIndex(i, j)).getType(), btab.getBondIndex(i, j));
            ffComp.add(bonds[c++]);
          } else {
            if (isAcceptableVdw(i, j)) {
              atomPairsForLongRange.add(new AtomPair(i, j));
            }
          }
        }
      }

      vdw = createFFLongRange();

      // After sorting, bonds[k] is the bond with molecule index k. The angle loop depends on this
      // because bondsOfAtom stores molecule bond indices.
      Arrays.sort(bonds, new Comparator<FFBond>() {
        @Override
		public int compare(final FFBond o1, final FFBond o2) {
          return o1.getBondSeqInMol() - o2.getBondSeqInMol();
        }
      });
      // Angles occupy ffComp from anglesStart up to anglesStop, and the casts below rely on that
      // range holding only angles.
      int anglesStart = ffComp.size();

      // Creates one candidate angle per unordered pair of bonds at each atom: 3 bonds give 3
      // angles and 4 bonds give 6. A null from the factory skips the pair. Angles sharing a centre
      // are therefore contiguous in the list.
      for (int i = 0; i < bondsOfAtom.length; i++) {
        if (bondsOfAtom[i].length > 1) {
          for (int j = 0; j < bondsOfAtom[i].length - 1; j++) {
            for (int k = j + 1; k < bondsOfAtom[i].length; k++) {
              FFBond b1 = bonds[bondsOfAtom[i][j]];
              FFBond b2 = bonds[bondsOfAtom[i][k]];
              FFAngle fa;
              if ((fa = createFFAngle(b1, b2)) != null) {
                ffComp.add(fa);
              }
            }
          }
        }
      }
      int anglesStop = ffComp.size();
      FFAngle angle1;
      FFAngle angle2;
      FFAngle angle3;
      // Each angle is compared with every later angle. The same centre marks an inversion
      // candidate; different centres with a shared bond mark a dihedral.
      for (int i = anglesStart; i < anglesStop - 1; i++) {
        angle1 = (FFAngle) ffComp.get(i);
        int a1 = angle1.getA2().getID(), a1b1 = angle1.getB1()
            .getBondSeqInMol(), a1b2 = angle1.getB2().getBondSeqInMol();
        angle2 = null;
        angle3 = null;
        boolean invFound = false;
        for (int j = i + 1; j < anglesStop; j++) {
          FFAngle angle = (FFAngle) ffComp.get(j);
          int a2 = angle.getA2().getID();
          if (a1 == a2) {
            // Inversions are built only for centres with exactly 3 neighbours. Because that
            // centre's angles are contiguous, only its first angle sees two later partners and
            // sets invFound; the next one sees only one, so each such centre yields one set.
            if (ctab[a1].length == 3) {
              if (angle2 == null) {
                angle2 = angle;
              } else if (angle3 == null) {
                angle3 = angle;
                invFound = true;
              } else {
                // A further angle at the same centre clears the flag.
                invFound = false;
              }
            }
          } else {
            int a2b1 = angle.getB1().getBondSeqInMol(), a2b2 = angle.getB2()
                .getBondSeqInMol();
            FFDihedral fd;
            // A shared bond must contain both centres, so it is the middle bond of a four-atom
            // chain.
            if (a1b1 == a2b1 || a1b1 == a2b2 || a1b2 == a2b1 || a1b2 == a2b2) {
              if ((fd = createFFDihedral(angle1, angle)) != null) {
                ffComp.add(fd);
              }
            }
          }
        }
        // Adds three inversions, each of the three angles taking the lead position in turn, so
        // each bond at the centre is measured once against the plane of the other two.
        if (invFound) {
          FFInversion inv = createFFInversion(angle1, angle2, angle3);
          if (inv != null) {
            ffComp.add(inv);
            ffComp.add(createFFInversion(angle2, angle1, angle3));
            ffComp.add(createFFInversion(angle3, angle2, angle1));
          }
        }
      }
      // Everything after anglesStop is a dihedral or an inversion. The cast fails for inversions
      // and that exception is swallowed, so only dihedrals get their factor.
      for (int i = anglesStop; i < ffComp.size(); i++) {
        try {
          FFDihedral d = (FFDihedral) ffComp.get(i);
          calcFactorForDihedral(d);
        } catch (ClassCastException e) {
        }
      }
    } catch (FFComponentException e) {
      System.err.println(e.getMessage());
    }
  }

  /**
   * Counts the ctab neighbours of atom whose atomic number equals atomicNum; an atom bonded to two
   * oxygens and one carbon gives 2 for atomicNum 8.
   */
  protected int neighAt(final int atom, final int atomicNum) {
    int b = 0;
    for (int j = 0; j < ctab[atom].length; j++) {
      final MolAtom a = mol.getAtom(ctab[atom][j]);
      if (a.getAtno() == atomicNum) {
        b++;
      }
    }
    return b;
  }

  /**
   * Smooth switching factor in fi: 1 for fi ≤ 0, falling through three cubic pieces to 0 at fi0,
   * and 0 beyond. The pieces meet at fi0/4 with value 11/12 and at 3fi0/4 with value 1/12. At fi =
   * fi0/2 the middle piece gives 2/3 - 2 + 1 + 5/6 = 0.5. Small negative rounding results are
   * clamped to 0.
   */
  protected double scale(double fi, final double fi0) {
    if (fi < 0) {
      return 1D;
    }
    double scale = 0D;
    final double a = 16D / (3D * fi0 * fi0 * fi0) * fi * fi * fi;
    if (fi >= 0D && fi < fi0 / 4D) {
      scale = 1 - a;
    } else if (fi >= fi0 / 4D && fi < 0.75D * fi0) {
      scale = a - 8D / (fi0 * fi0) * fi * fi + 2D / fi0 * fi + 5D / 6D;
    } else if (fi >= 0.75D * fi0 && fi < fi0) {
      scale = -a + 16D / (fi0 * fi0) * fi * fi - 16D / fi0 * fi
          + 16D / 3D;
    }
    if (scale < 0D) {
      if (scale < -1e-12) {
        System.err.println("[INFO] scale < 0 scale=");
      }
      scale = 0D;
    }
    if (scale == 0 && diagnosticObserver != null) {
      diagnosticObserver.isTuneEnabled(DISABLE_ANGLE);
    }
    return scale;
  }

  /**
   * Derivative of scale with respect to fi, piece by piece: -16fi²/fi0³ on the first quarter, and
   * the matching derivatives of the other two pieces. It is 0 for fi < 0 and for fi ≥ fi0, and
   * positive results are clamped to 0.
   */
  protected static double scaleGrad(double fi, final double fi0) {
    double diff = 0D;
    final double a = 16D / (fi0 * fi0 * fi0) * fi * fi;
    if (fi < 0D) {
      diff = 0D;
    } else if (fi >= 0D && fi < fi0 / 4D) {
      diff = -a;
    } else if (fi >= fi0 / 4D && fi < 0.75D * fi0) {
      diff = a - a * fi0 / fi + 2D / fi0;
    } else if (fi >= 0.75D * fi0 && fi < fi0) {
      diff = -a + 2 * a * fi0 / fi - 16D / fi0;
    }
    if (diff > 0) {
      diff = 0D;
    }
    return diff;
  }

  // 1 for sp, 3 for sp3, otherwise the type of the double or aromatic bond
  protected int getHybr(final int atomSeq) {
    // An atom whose only two bonds are both double counts as 1. Otherwise the first triple, double
    // or aromatic bond in bondsOfAtom order decides the result.
    final int[] batom = bondsOfAtom[atomSeq];
    if (batom.length == 2 && mol.getBond(batom[0]).getType() == 2
        && mol.getBond(batom[1]).getType() == 2) {
      return 1;
    }
    for (int j = 0; j < batom.length; j++) {
      final int b = mol.getBond(batom[j]).getType();
      if (b == 3) {
        return 1;
      } else if (b == 2 || b == 4) {
        return b;
      }
    }
    return 3;
  }

  /**
   * Multiplies a by itself |e| times and takes the reciprocal for negative e: intPow(2, -3) = 1/8,
   * and intPow(a, 0) = 1.
   */
  protected static double intPow(final double a, final int e) {
    double r = 1D;
    final int ee = Math.abs(e);
    for (int i = 0; i < ee; i++) {
      r *= a;
    }
    if (e < 0) {
      r = 1 / r;
    }
    return r;
  }

  /**
   * Two passes per atom, counting and then filling, over every atom of the bond table, so the cost
   * is quadratic in atom count. The order of each row follows neighbour index.
   */
  protected void calcBondsOfAtom() {
    bondsOfAtom = new int[mol.getAtomCount()][];
    for (int i = 0; i < btab.getAtomCount(); i++) {
      int c = 0;
      for (int j = 0; j < btab.getAtomCount(); j++) {
        if (btab.getBondIndex(i, j) > -1) {
          c++;
        }
      }
      bondsOfAtom[i] = new int[c];
      c = 0;
      for (int j = 0; j < btab.getAtomCount(); j++) {
        if (btab.getBondIndex(i, j) > -1) {
          bondsOfAtom[i][c++] = btab.getBondIndex(i, j);
        }
      }
    }
  }

  /**
   * Builds ringsOfAtoms and ringCtab from Ring.rings. When no ring list comes back it returns
   * early and leaves both null, and ring-mode exclusion then keeps every pair.
   */
  private void setupRings() {
    final Ring ring = new Ring();
    ring.setMolecule(mol);
    final int[][] r = ring.rings();
    if (r == null) {
      return;
    }
    ringsOfAtoms = new int[mol.getAtomCount()][];
    final int[] sizes = new int[mol.getAtomCount()];
    // The first pass counts small-ring memberships per atom to size the rows; sizes is then reset
    // and reused as a fill cursor for each row.
    for (int i = 0; i < r.length; i++) {
      if (r[i].length < ringsizeToExcludeFromVDW) {
        for (int j = 0; j < r[i].length; j++) {
          sizes[r[i][j]]++;
        }
      }
    }
    for (int i = 0; i < ringsOfAtoms.length; i++) {
      ringsOfAtoms[i] = new int[sizes[i]];
      sizes[i] = 0;
    }
    for (int i = 0; i < r.length; i++) {
      if (r[i].length < ringsizeToExcludeFromVDW) {
        for (int j = 0; j < r[i].length; j++) {
          ringsOfAtoms[r[i][j]][sizes[r[i][j]]++] = i;
        }
      }
    }
    for (int i = 0; i < sizes.length; i++) {
      sizes[i] = 0;
    }
    // Every ring gets a row, including large ones, but neighbour rings are gathered only through
    // small-ring memberships, and the ring itself is cleared from its own row.
    ringCtab = new int[r.length][];
    final BitSet tmp = new BitSet();
    for (int i = 0; i < r.length; i++) {
      tmp.clear();
      for (int k = 0; k < r[i].length; k++) {
        for (int j = 0; j < ringsOfAtoms[r[i][k]].length; j++) {
          tmp.set(ringsOfAtoms[r[i][k]][j], true);
        }
      }
      tmp.set(i, false);
      ringCtab[i] = new int[tmp.cardinality()];
      int count = 0;
      for (int j = 0; j < tmp.length(); j++) {
        if (tmp.get(j)) {
          ringCtab[i][count++] = j;
        }
      }
    }
  }

  private void markBond(final int a1, final int a2) {
  };

  boolean vdwTopologySpeedUp = false;

  boolean useRingsAtSpeedup = false;

  /**
   * In path mode, a pair is excluded only if its shortest path has at most
   * AROMATIC_PATH_TO_EXCLUDE atoms and every bond on it is aromatic (type 4). A missing path
   * yields an empty array and the pair is kept. In ring mode, a pair is excluded when
   * the two atoms, either atom and a neighbour of the other, or any neighbour pair lie in the same
   * small ring or in small rings sharing an atom.
   */
  protected boolean isAcceptableVdw(final int a1, final int a2) {
    if (vdwTopologySpeedUp) {
      if (!useRingsAtSpeedup) {
        // Path mode. An absent path falls back to an empty array; pathLen counts atoms, so a 1-3
        // pair has pathLen 3.
        final int[] path = sp.getPath(a1, a2).or(new int[0]);
        final int pathLen = path.length;
        if (pathLen == 0 || pathLen > AROMATIC_PATH_TO_EXCLUDE) {
          return true;
        }
        // Any non-aromatic bond along the path keeps the pair. For example, a 1-4 pair across a
        // ring whose path bonds are all type 4 has 4 atoms and is dropped.
        for (int i = 0; i < pathLen - 1; i++) {
          if (mol.getBond(btab.getBondIndex(path[i], path[i + 1])).getType() != 4) {
            return true;
          }
        }
        markBond(a1, a2);
        return false;
      } else if (useRingsAtSpeedup && ringsOfAtoms != null) {
        if (!acceptVDWTop(a1, a2)) {
          markBond(a1, a2);
          return false;
        }
        for (int i = 0; i < ctab[a1].length; i++) {
          if (!acceptVDWTop(ctab[a1][i], a2)) {
            markBond(a1, a2);
            return false;
          }
        }
        for (int i = 0; i < ctab[a2].length; i++) {
          if (!acceptVDWTop(ctab[a2][i], a1)) {
            markBond(a1, a2);
            return false;
          }
        }
        for (int i = 0; i < ctab[a1].length; i++) {
          for (int j = 0; j < ctab[a2].length; j++) {
            if (!acceptVDWTop(ctab[a1][i], ctab[a2][j])) {
              markBond(a1, a2);
              return false;
            }
          }
        }
      }
    }
    return true;
  }

  /**
   * Returns false when the two atoms share a small ring, or sit in small rings that ringCtab lists
   * as sharing an atom. An atom in no small ring always passes. Requires ringsOfAtoms to be set.
   */
  private boolean acceptVDWTop(final int a1, final int a2) {
    for (int i = 0; i < ringsOfAtoms[a1].length; i++) {
      for (int j = 0; j < ringsOfAtoms[a2].length; j++) {
        int ring1, ring2;
        if ((ring1 = ringsOfAtoms[a1][i]) == (ring2 = ringsOfAtoms[a2][j])) {
          return false;
        }
        for (int k = 0; k < ringCtab[ring1].length; k++) {
          if (ringCtab[ring1][k] == ring2) {
            return false;
          }
        }
      }
    }
    return true;
  }

  /**
   * Factory hooks for subclasses. init calls createFFAtom once per atom, createFFBond once per
   * bond and createFFLongRange once. A null from createFFAngle, createFFDihedral or the first
   * createFFInversion drops that candidate.
   */
  protected abstract FFAtom createFFAtom(int molAtomSeq);

  protected abstract FFBond createFFBond(FFAtom atom1, FFAtom atom2, int type,
      int bondSeq);

  protected abstract FFAngle createFFAngle(FFBond b1, FFBond b2)
      throws FFComponentException;

  protected abstract FFDihedral createFFDihedral(FFAngle angle1, FFAngle angle2)
      throws FFComponentException;

  /**
   * Called once per dihedral after all dihedrals and inversions exist.
   */
  protected abstract void calcFactorForDihedral(FFDihedral dihedral);

  protected abstract FFVector createFFLongRange();

  protected abstract FFInversion createFFInversion(FFAngle angle1,
      FFAngle angle2, FFAngle angle3) throws FFComponentException;

  protected void calcAtoms() {
    atoms = new FFAtom[mol.getAtomCount()];
    for (int i = 0; i < mol.getAtomCount(); i++) {
      atoms[i] = createFFAtom(i);
    }
  }

  /**
   * Cosine between two vectors taken to be unit length. The dot product is clamped to [-1, 1], so
   * a rounding result such as 1.0000000002 cannot make acos return NaN.
   */
  protected static double myCos(final double[] a, final double[] b) {
    return cleanTrig(V.dot(a, b));
  }

  protected static double cleanTrig(final double trigonometric) {
    return Math.max(-1D, Math.min(1D, trigonometric));
  }

  public static class FFComponentException extends Exception {
    public FFComponentException(final String message) {
      super(message);
    }
  }

  /**
   * Base of every energy term. In each calc, flush drops cached geometry, and calcFF computes e
   * and dE through calc_E_dE, adds e to totalEnergy and, when derivatives are on, spreads dE over
   * atoms into gradient.
   */
  protected abstract class FFComponent {
    /**
     * e is the term energy; dE is its derivative with respect to the term's own geometric
     * variable, which calcFF turns into Cartesian components.
     */
    double e;
    double dE;



    public abstract void calcFF();

    protected abstract void calc_E_dE();

    public abstract void flush();

    public double getDE() {
      return dE;
    }

    public double getE() {
      return e;
    }
  }

  /**
   * Handle for one atom: all coordinate and gradient access goes through atomSeqInMol*3 + axis,
   * with axis 0 to 2.
   */
  public class FFAtom {
    private int atomSeqInMol;

    public FFAtom(final int atomSequenceInMol) {
      atomSeqInMol = atomSequenceInMol;
    }

    public int getID() {
      return atomSeqInMol;
    }

    /**
     * Takes an FFAtom parameter, so it overloads Object.equals rather than overriding it; the
     * components compare atoms through it by index.
     */
    public boolean equals(final FFAtom a) {
      return this.atomSeqInMol == a.getID();
    }

    public void addD(final int i, final double d) {
      addD(i, d, gradient);
    }

    /**
     * Lets a term build a private gradient array, as the damped dihedral and inversion paths do,
     * before adding it into the shared one.
     */
    public void addD(final int i, final double d, final double[] myGradient) {
      myGradient[atomSeqInMol * 3 + i] += d;
    }

    public double getCoordinate(final int i) {
      return crd[atomSeqInMol * 3 + i];
    }

    public void setCoordinate(final int i, final double c) {
      crd[atomSeqInMol * 3 + i] = c;
    }

    public int getPos() {
      return atomSeqInMol * 3;
    }

    @Override
    public String toString() {
      return "AtomSeq: " + (atomSeqInMol + ATOM_LABEL_SHIFT);
    }
  }

  /**
   * Harmonic tether of one atom to a fixed point: E = ½·weight·L², with L the distance from the
   * atom to (x, y, z).
   */
  protected class FFPosRestr extends FFComponent {
    protected FFAtom a1;
    protected double[] vec = new double[3];
    protected double[] normalizedVec = new double[3];
    protected double length = -1;
    protected boolean valuesFilled = false;
    protected double weight = 1D;
    private double x;
    private double y;
    private double z;

    @Override
    public String toString() {
      return "Position restraint on: "
          + (a1.getID() + ATOM_LABEL_SHIFT) + " " + " L:"
          + NumberFormats.format_0_00(length) + " weight: " + weight;
    }

    public FFPosRestr(final FFAtom atom1, final double weight, final double x,
        final double y, final double z) {
      a1 = atom1;
      this.weight = weight;
      this.x = x;
      this.y = y;
      this.z = z;
    }

    /**
     * Cached until flush. vec points from the atom to the target, so normalizedVec is the pull
     * direction.
     */
    void calcGeom() {
      if (valuesFilled) {
        return;
      }

      vec[0] = x - a1.getCoordinate(0);
      vec[1] = y - a1.getCoordinate(1);
      vec[2] = z - a1.getCoordinate(2);
      length = MolGeom.getLength(vec);

      V.copyV(normalizedVec, vec);
      V.normalizeSafe(normalizedVec);

      valuesFilled = true;
    }

    /**
     * The gradient on the atom is -dE along the pull direction, since moving away from the target
     * raises the energy. With weight 1000 and L = 0.01, e = 0.05 and dE = 10.
     */
    @Override
    public void calcFF() {
      calcGeom();
      calc_E_dE();
      totalEnergy += getE();
      if (wishDerivates) {
        if (getDE() != 0D) {
          a1.addD(0, normalizedVec[0] * getDE() * -1);
          a1.addD(1, normalizedVec[1] * getDE() * -1);
          a1.addD(2, normalizedVec[2] * getDE() * -1);
        }
      }
    }

    @Override
    public void flush() {
      valuesFilled = false;
    }

    @Override
    protected void calc_E_dE() {
      e = 0D;
      dE = 0D;
      e = 0.5D * weight * length * length;
      if (wishDerivates) {
        dE = weight * length;
      }
    }
  }

  /**
   * Two-atom term whose derivative acts along the unit vector from a1 to a2.
   */
  protected abstract class FFVector extends FFComponent {
    protected FFAtom a1, a2;
    protected double[] vec = new double[3];
    protected double[] normalizedVec = new double[3];
    protected double length = -1;
    protected boolean valuesFilled = false;
    protected double weight = 1D;

    @Override
    public String toString() {
      return "between: " + (a1.getID() + ATOM_LABEL_SHIFT) + " "
          + (a2.getID() + ATOM_LABEL_SHIFT) + " L:"
          + NumberFormats.format_0_00(length) + " weight: " + weight;
    }

    public FFVector() {
    }

    public FFVector(final FFAtom atom1, final FFAtom atom2)
    {
      a1 = atom1;
      a2 = atom2;
    }

    public void setA1(final FFAtom a1) {
      this.a1 = a1;
    }

    public void setA2(final FFAtom a2) {
      this.a2 = a2;
    }

    public FFAtom getA1() {
      return a1;
    }

    public FFAtom getA2() {
      return a2;
    }

    public double getLength() {
      return length;
    }

    /**
     * Expects normalizedVec and length to be current before it runs; FFBond's override fills them
     * first. a2 gets +dE along the vector and a1 the opposite, so the two contributions sum to
     * zero.
     */
    @Override
    public void calcFF() {
      calc_E_dE();
      totalEnergy += getE();
      if (wishDerivates) {
        if (getDE() != 0D) {
          a2.addD(0, normalizedVec[0] * getDE());
          a2.addD(1, normalizedVec[1] * getDE());
          a2.addD(2, normalizedVec[2] * getDE());
          a1.addD(0, normalizedVec[0] * getDE() * -1);
          a1.addD(1, normalizedVec[1] * getDE() * -1);
          a1.addD(2, normalizedVec[2] * getDE() * -1);
        }
      }
    }

    @Override
    public void flush() {
      valuesFilled = false;
    }

    private void setWeight(final double d) {
      weight = d;
    }
  }

  /**
   * Bond term. Its vector arrays are also held by reference by the angles, dihedrals and
   * inversions built on it.
   */
  protected abstract class FFBond extends FFVector {
    protected int bondSeqInMol = -1;
    /**
     * Reversed copies of vec and normalizedVec, pointing from a2 to a1, for terms that need the
     * bond directed away from its second atom.
     */
    protected double[] ivec;
    protected double[] inormalizedVec;

    private int type;
    /**
     * Incremented by each dihedral that uses this bond as its central bond.
     */
    protected int dihedralCount = 0;

    @Override
    public String toString() {
      String s = "Bond " + super.toString();
      s += " bondSeqInMol: " + bondSeqInMol + " Type: " + type
          + " dihedralCount: " + dihedralCount;
      return s;
    }

    public FFBond(final FFAtom atom1, final FFAtom atom2, final int type,
        final int bondSeq) {
      super(atom1, atom2);
      this.type = type;
      bondSeqInMol = bondSeq;
      ivec = new double[3];
      inormalizedVec = new double[3];
    }

    public int getDihedralCount() {
      return dihedralCount;
    }

    public void incDihedralCount() {
      dihedralCount++;
    }

    public int getBondSeqInMol() {
      return bondSeqInMol;
    }

    public int getType() {
      return type;
    }

    /**
     * Filled once per calc. The arrays are updated in place, so terms holding references to them
     * see the new values.
     */
    void calcGeom() {
      if (valuesFilled) {
        return;
      }
      vec[0] = a2.getCoordinate(0) - a1.getCoordinate(0);
      vec[1] = a2.getCoordinate(1) - a1.getCoordinate(1);
      vec[2] = a2.getCoordinate(2) - a1.getCoordinate(2);
      length = MolGeom.getLength(vec);
      V.copyV(normalizedVec, vec);
      V.normalizeSafe(normalizedVec);
      MolGeom.cpVec(vec, ivec);
      MolGeom.cpVec(normalizedVec, inormalizedVec);
      MolGeom.mul(inormalizedVec, -1D);
      MolGeom.mul(ivec, -1D);
      valuesFilled = true;
    }

    @Override
    public void calcFF() {
      calcGeom();
      super.calcFF();
    }
  }

  /**
   * Bond angle at a2 between two bonds that share an atom; trigonometric values are cached lazily
   * until flush.
   */
  protected abstract class FFAngle extends FFComponent {
    private FFAtom a1 = null;
    private FFAtom a2 = null;
    private FFAtom a3 = null;
    private boolean invertB1 = false;
    private boolean invertB2 = false;

    private FFBond b1;
    private FFBond b2;
    protected double angle;
    protected double angleCosSq;
    protected double angleSinSq;
    protected double angleCos;
    protected double angleSin;
    protected boolean angleCosSqCalculated = false;
    protected boolean angleSinSqCalculated = false;
    protected boolean angleCosCalculated = false;
    protected boolean angleSinCalculated = false;
    protected boolean angleCalculated = false;
    protected double[] v1Xv2;
    protected boolean v1Xv2Calculated = false;
    boolean calculate = true;
    private double[][] tmp;
    double[] v1;
    double[] v2;

    @Override
    public String toString() {
      return "Angle between: " + (a1.getID() + ATOM_LABEL_SHIFT) + " "
          + (a2.getID() + ATOM_LABEL_SHIFT) + " "
          + (a3.getID() + ATOM_LABEL_SHIFT) + " = "
          + MolGeom.forHumans(getAngle());
    }

    /**
     * Makes the shared atom the centre a2 and orients v1 and v2 from it toward a1 and a3, using a
     * bond's reversed vector when the bond starts at the outer atom. invertB1 and invertB2 record
     * which vectors were reversed. Example: for bonds 0–1 and 1–2, atom 1 is b1's second atom and
     * b2's first, so v1 is b1's reversed vector and invertB1 is set.
     */
    public FFAngle(final FFBond b1, final FFBond b2)
        throws FFComponentException {
      this.b1 = b1;
      this.b2 = b2;
      if (b1.getA1().equals(b2.getA1())) {
        a1 = b1.getA2();
        a2 = b1.getA1();
        a3 = b2.getA2();
        v1 = b1.normalizedVec;
        v2 = b2.normalizedVec;
      } else if (b1.getA1().equals(b2.getA2())) {
        a1 = b1.getA2();
        a2 = b1.getA1();
        a3 = b2.getA1();
        v1 = b1.normalizedVec;
        v2 = b2.inormalizedVec;
        invertB2 = true;
      } else if (b1.getA2().equals(b2.getA1())) {
        a1 = b1.getA1();
        a2 = b1.getA2();
        a3 = b2.getA2();
        v1 = b1.inormalizedVec;
        v2 = b2.normalizedVec;
        invertB1 = true;
      } else if (b1.getA2().equals(b2.getA2())) {
        a1 = b1.getA1();
        a2 = b1.getA2();
        a3 = b2.getA1();
        v1 = b1.inormalizedVec;
        v2 = b2.inormalizedVec;
        invertB1 = true;
        invertB2 = true;
      } else {
        throw new FFComponentException("The two bond has no common atom");
      }
      v1Xv2 = new double[3];
      tmp = new double[3][3];
    }

    public abstract double getEqulibriumAngle();

    @Override
    public void flush() {
      angleCosSqCalculated = false;
      angleSinSqCalculated = false;
      angleCosCalculated = false;
      angleSinCalculated = false;
      angleCalculated = false;
      v1Xv2Calculated = false;
    }

    /**
     * True when a1 and a3 are bonded, meaning the angle lies in a three-membered ring.
     */
    public boolean isA1A3Connected() {
      if (btab.getBondIndex(a1.getID(), a3.getID()) == -1) {
        return false;
      }
      return true;
    }

    /**
     * Damping factor from scale. With the default limit 5π/6, fi0 = π/6. An angle of π/2 gives fi
     * = -π/3 and factor 1, an angle of 11π/12 gives fi = π/12 and factor 0.5, and a straight angle
     * gives 0. Angles below fi0 are measured from the other end, so near-zero angles are damped
     * the same way. A negative limit disables damping.
     */
    public double scaleForAngle(final double angleLimit) {
      if (angleLimit < 0d) {
        return 1D;
      }
      final double fi0 = Math.PI - angleLimit;
      final double aa = getAngle();
      double fi = aa - angleLimit;
      if (aa < fi0) {
        fi = fi0 - aa;
      }
      return scale(fi, fi0);
    }

    /**
     * Gradient of that factor: the angle's Cartesian gradient times scaleGrad, negated in the
     * reversed case because there fi shrinks as the angle grows.
     */
    public double[] scaleGradientForAngle(final double angleLimit) {
      final double[] ret = getAngleGradient();
      if (angleLimit < 0d) {
        return ret;
      }
      final double fi0 = Math.PI - angleLimit;
      final double aa = getAngle();
      double fi = aa - angleLimit;
      boolean reversed = false;
      if (aa < fi0) {
        fi = fi0 - aa;
        reversed = true;
      }
      double diff = CXNForceField.scaleGrad(fi, fi0);
      if (reversed) {
        diff *= -1d;
      }
      V.dotWriteBackToA(diff, ret);
      return ret;
    }

    public double[] getNormalizedV1() {
      return v1;
    }

    public double[] getNormalizedV2() {
      return v2;
    }

    public FFAtom getA1() {
      return a1;
    }

    public FFAtom getA2() {
      return a2;
    }

    public FFAtom getA3() {
      return a3;
    }

    public double getLength1() {
      return b1.getLength();
    }

    public double getLength2() {
      return b2.getLength();
    }

    /**
     * acos of the clamped cosine, with the range checks keeping the result in [0, π].
     */
    public double getAngle() {
      if (!angleCalculated) {
        angle = Math.acos(getAngleCos());
        if (angle > Math.PI) {
          angle = Math.PI;
        }
        if (angle < 0d) {
          angle = 0d;
        }
        angleCalculated = true;
      }
      return angle;
    }

    public double getAngleCos() {
      if (!angleCosCalculated) {
        angleCos = CXNForceField.myCos(getNormalizedV1(), getNormalizedV2());
        angleCosCalculated = true;
      }
      return angleCos;
    }

    public double getAngleCosSq() {
      if (!angleCosSqCalculated) {
        angleCosSq = getAngleCos() * getAngleCos();
        angleCosSqCalculated = true;
      }
      return angleCosSq;
    }

    public double getAngleSin() {
      if (!angleSinCalculated) {
        // Taken from 1 - cos², so it is never negative, which matches angles in [0, π].
        angleSin = Math.sqrt(getAngleSinSq());
        angleSinCalculated = true;
      }
      return angleSin;
    }

    public double getAngleSinSq() {
      if (!angleSinSqCalculated) {
        angleSinSq = 1 - getAngleCosSq();
        angleSinSqCalculated = true;
      }
      return angleSinSq;
    }

    public double[] getV1Xv2() {
      if (!v1Xv2Calculated) {
        // Cross product of the two unit vectors, so its length equals the sine of the angle.
        MolGeom.getVector3D(v1, v2, v1Xv2);
        v1Xv2Calculated = true;
      }
      return v1Xv2;
    }

    public boolean isLinear() {
      return Math.abs(getAngleCos()) >= 0.999999D;
    }


    public FFBond getB1() {
      return b1;
    }

    public FFBond getB2() {
      return b2;
    }

    /**
     * With w the unit normal of v1×v2, (v1×w)/|b1| is the angle's derivative for a1 and
     * (w×v2)/|b2| is its derivative for a3. The centre gets minus their sum, so the three
     * contributions sum to zero, and each is multiplied by dE.
     */
    @Override
    public void calcFF() {
      calc_E_dE();
      totalEnergy += getE();
      if (wishDerivates) {
        final double[] w = tmp[0];
        MolGeom.cpVec(getV1Xv2(), w);
        V.normalizeSafe(w);
        final double[] v1w = tmp[1];
        final double[] wv2 = tmp[2];
        MolGeom.getVector3D(v1, w, v1w);
        MolGeom.mul(v1w, 1D / getLength1());
        MolGeom.getVector3D(w, v2, wv2);
        MolGeom.mul(wv2, 1D / getLength2());
        for (int i = 0; i < 3; i++) {
          a1.addD(i, v1w[i] * getDE());
          a2.addD(i, -(v1w[i] + wv2[i]) * getDE());
          a3.addD(i, wv2[i] * getDE());
        }
      }
    }

    /**
     * Computes the same derivatives without dE, written into a fresh full-length array for the
     * damping gradients. It shares the tmp scratch arrays with calcFF.
     */
    public double[] getAngleGradient() {
      final double[] ret = new double[gradient.length];
      final double[] w = tmp[0];
      MolGeom.cpVec(getV1Xv2(), w);
      V.normalizeSafe(w);
      final double[] v1w = tmp[1];
      final double[] wv2 = tmp[2];
      MolGeom.getVector3D(v1, w, v1w);
      MolGeom.mul(v1w, 1D / getLength1());
      MolGeom.getVector3D(w, v2, wv2);
      MolGeom.mul(wv2, 1D / getLength2());
      for (int i = 0; i < 3; i++) {
        a1.addD(i, v1w[i], ret);
        a2.addD(i, -(v1w[i] + wv2[i]), ret);
        a3.addD(i, wv2[i], ret);
      }
      return ret;
    }

    public boolean isInvertB1() {
      return invertB1;
    }

    public boolean isInvertB2() {
      return invertB2;
    }
  }


  /**
   * Torsion a1-a2-a3-a4 built from two angles centred at a2 and a3, with b2 as the bond joining
   * them.
   */
  protected abstract class FFDihedral extends FFComponent {
    protected FFAtom a1 = null;
    protected FFAtom a2 = null;
    protected FFAtom a3 = null;
    protected FFAtom a4 = null;

    protected double[] v1 = null;
    double[] v1v2 = null;
    double[] v2v3 = null;
    protected boolean invertForV1Xv2 = false;
    protected boolean invertForV2Xv3 = false;

    protected FFBond b1;
    protected FFBond b2;
    protected FFBond b3;
    protected double psi;

    protected FFAngle angle1;

    protected FFAngle angle2;

    private boolean v1v2filled = false;
    private boolean v2v3filled = false;

    @Override
    public void flush() {
      v1v2filled = false;
      v2v3filled = false;
    }

    @Override
    public String toString() {
      return "Dihedral between: " + (a1.getID() + ATOM_LABEL_SHIFT) + " "
          + (a2.getID() + ATOM_LABEL_SHIFT) + " "
          + (a3.getID() + ATOM_LABEL_SHIFT) + " "
          + (a4.getID() + ATOM_LABEL_SHIFT) + " = "
          + MolGeom.forHumans(getPsi());
    }

    public FFDihedral() {
      v1v2 = new double[3];
      v2v3 = new double[3];
    }

    public FFDihedral(final FFAngle angle1, final FFAngle angle2)
        throws FFComponentException {
      this();
      init(angle1, angle2);
    }

    /**
     * The four cases cover how angle1's outer atoms match angle2's. Each orders the atoms so that
     * a2 is angle2's centre and a3 is angle1's centre, takes v1 as b1 pointing toward a2, and sets
     * flags so the angles' cached cross products become v1×v2 and v2×v3 along the chain. Any other
     * arrangement throws with the bond and atom indices.
     */
    public void init(final FFAngle angle1, final FFAngle angle2)
        throws FFComponentException {
      this.angle1 = angle1;
      this.angle2 = angle2;
      if (angle1.getA1().equals(angle2.getA2())
          && angle1.getA2().equals(angle2.getA1())) {
        a1 = angle2.getA3();
        a2 = angle2.getA2();
        a3 = angle1.getA2();
        a4 = angle1.getA3();

        b1 = angle2.getB2();
        b2 = angle2.getB1();
        b3 = angle1.getB2();

        invertForV2Xv3 = true;
        if (angle2.isInvertB2()) {
          v1 = b1.normalizedVec;
        } else {
          v1 = b1.inormalizedVec;
        }
      } else if (angle1.getA1().equals(angle2.getA2())
          && angle1.getA2().equals(angle2.getA3())) {
        a1 = angle2.getA1();
        a2 = angle2.getA2();
        a3 = angle1.getA2();
        a4 = angle1.getA3();

        b1 = angle2.getB1();
        b2 = angle2.getB2();
        b3 = angle1.getB2();

        invertForV1Xv2 = true;
        invertForV2Xv3 = true;
        if (angle2.isInvertB1()) {
          v1 = b1.normalizedVec;
        } else {
          v1 = b1.inormalizedVec;
        }
      } else if (angle1.getA2().equals(angle2.getA1())
          && angle1.getA3().equals(angle2.getA2())) {
        a1 = angle2.getA3();
        a2 = angle2.getA2();
        a3 = angle1.getA2();
        a4 = angle1.getA1();

        b1 = angle2.getB2();
        b2 = angle2.getB1();
        b3 = angle1.getB1();

        if (angle2.isInvertB2()) {
          v1 = b1.normalizedVec;
        } else {
          v1 = b1.inormalizedVec;
        }
      } else if (angle1.getA3().equals(angle2.getA2())
          && angle1.getA2().equals(angle2.getA3())) {
        a1 = angle2.getA1();
        a2 = angle2.getA2();
        a3 = angle1.getA2();
        a4 = angle1.getA1();

        b1 = angle2.getB1();
        b2 = angle2.getB2();
        b3 = angle1.getB1();

        invertForV1Xv2 = true;
        if (angle2.isInvertB1()) {
          v1 = b1.normalizedVec;
        } else {
          v1 = b1.inormalizedVec;
        }
      } else {
        String s = "\n" + angle1.getB1().getBondSeqInMol() + " ";
        s += angle1.getB2().getBondSeqInMol() + " ";
        s += angle2.getB1().getBondSeqInMol() + " ";
        s += angle2.getB2().getBondSeqInMol() + "\n Angle1: \n";
        s += angle1.getA1().getID() + " ";
        s += angle1.getA2().getID() + " ";
        s += angle1.getA3().getID() + "\n Angle2: \n";
        s += angle2.getA1().getID() + " ";
        s += angle2.getA2().getID() + " ";
        s += angle2.getA3().getID() + "\n ";
        throw new FFComponentException(
            "Cannot form dihedral form these two angles." + s);
      }
      b2.incDihedralCount();
    }

    /**
     * v1×v2 for the chain, copied from angle2's cached cross product and negated when that angle's
     * orientation runs the other way.
     */
    public double[] getV1v2() {
      if (!v1v2filled) {
        int j = 1;
        if (invertForV1Xv2) {
          j = -1;
        }
        v1v2[0] = j * angle2.getV1Xv2()[0];
        v1v2[1] = j * angle2.getV1Xv2()[1];
        v1v2[2] = j * angle2.getV1Xv2()[2];
        v1v2filled = true;
      }
      return v1v2;
    }

    /**
     * v2×v3, taken in the same way from angle1.
     */
    public double[] getV2v3() {
      if (!v2v3filled) {
        int j = 1;
        if (invertForV2Xv3) {
          j = -1;
        }
        v2v3[0] = j * angle1.getV1Xv2()[0];
        v2v3[1] = j * angle1.getV1Xv2()[1];
        v2v3[2] = j * angle1.getV1Xv2()[2];
        v2v3filled = true;
      }
      return v2v3;
    }

    public FFAtom getA1() {
      return a1;
    }

    public FFAtom getA2() {
      return a2;
    }

    public FFAtom getA3() {
      return a3;
    }

    public FFAtom getA4() {
      return a4;
    }

    public double getPsi() {
      return psi;
    }

    /**
     * Damps by both angles, since sin² of each appears in the denominators below and vanishes as
     * an angle nears linear. If an observer is present and DISABLE_DIHEDRAL tuning is off, both
     * factors are reset to 1. A zero factor skips the term entirely and leaves psi at its previous
     * value.
     */
    @Override
    public void calcFF() {
      double s1 = angle1.scaleForAngle(angleScaleAtDihedralsLimit);
      double s2 = angle2.scaleForAngle(angleScaleAtDihedralsLimit);
      if (diagnosticObserver != null && (s1 != 1D || s2 != 1D)
          && !diagnosticObserver.isTuneEnabled(DISABLE_DIHEDRAL)) {
        s1 = 1D;
        s2 = 1D;
      }
      if (s1 == 0D || s2 == 0D) {
        return;
      }

      // psi = atan2(v1·(v2×v3), (v1×v2)·(v2×v3)), which lies in (-π, π].
      final double y = V.dot(v1, getV2v3());
      final double x = V.dot(getV1v2(), getV2v3());

      psi = Math.atan2(y, x);

      calc_E_dE();
      double E = getE();
      if (wishDerivates) {
        double component1 = 0;
        double component2 = 0;
        double component3 = 0;
        final double cosV1 = angle2.getAngleCos();
        final double cosV3 = angle1.getAngleCos();
        final double sinSqV1 = angle2.getAngleSinSq();
        final double sinSqV3 = angle1.getAngleSinSq();
        // With damping, the raw gradient goes into myGrad and the product rule is applied one
        // factor at a time. After the first step myGrad = ∇(E·s1) and E becomes E·s1, so the
        // second step yields ∇(E·s1·s2).
        if (s1 < 1D || s2 < 1D) {
          final double[] myGrad = new double[gradient.length];
          for (int i = 0; i < 3; i++) {
            // The end atoms get a chain normal divided by bond length and by sin² of the adjacent
            // angle, and the middle atoms get balancing terms; -c1 + (c1 - c3) + (-c2 + c3) + c2 =
            // 0, so the total is zero.
            component1 = getV1v2()[i] / b1.getLength() / sinSqV1 * getDE();
            component2 = getV2v3()[i] / b3.getLength() / sinSqV3 * getDE();
            component3 = (getV1v2()[i] * cosV1 / (b2.getLength() * sinSqV1) + getV2v3()[i]
                * cosV3 / (b2.getLength() * sinSqV3))
                * getDE();
            a1.addD(i, -component1, myGrad);
            a2.addD(i, component1 - component3, myGrad);
            a3.addD(i, -component2 + component3, myGrad);
            a4.addD(i, component2, myGrad);
          }

          if (s1 < 1D) {
            final double[] s1g = angle1
                .scaleGradientForAngle(angleScaleAtDihedralsLimit);
            V.dotWriteBackToA(s1, myGrad);
            V.plusWriteBackToa(myGrad, V.dot(E, s1g));
            E *= s1;
          }
          if (s2 < 1D) {
            final double[] s2g = angle2
                .scaleGradientForAngle(angleScaleAtDihedralsLimit);
            V.dotWriteBackToA(s2, myGrad);
            V.plusWriteBackToa(myGrad, V.dot(E, s2g));
            E *= s2;
          }
          V.plusWriteBackToa(gradient, myGrad);
        } else {
          for (int i = 0; i < 3; i++) {
            component1 = getV1v2()[i] / b1.getLength() / sinSqV1 * getDE();
            component2 = getV2v3()[i] / b3.getLength() / sinSqV3 * getDE();
            component3 = (getV1v2()[i] * cosV1 / (b2.getLength() * sinSqV1) + getV2v3()[i]
                * cosV3 / (b2.getLength() * sinSqV3))
                * getDE();
            a1.addD(i, -component1);
            a2.addD(i, component1 - component3);
            a3.addD(i, -component2 + component3);
            a4.addD(i, component2);
          }
        }
      } else {
        // Without derivatives, only the energy is damped.
        E *= s1 * s2;
      }
      totalEnergy += E;
    }
  }

  /**
   * Out-of-plane term at a centre with three neighbours: measures bond a2–a4 against the plane of
   * a1, a2 and a3 given by angle1.
   */
  protected abstract class FFInversion extends FFComponent {
    protected FFAtom a1 = null;
    protected FFAtom a2 = null;
    protected FFAtom a3 = null;
    protected FFAtom a4 = null;
    private double[] v1 = null;
    private double[] v2 = null;
    private double[] v3 = null;

    protected FFBond b1;
    protected FFBond b2;
    protected FFBond b3;

    protected FFAngle angle1;

    protected FFAngle angle2;

    protected FFAngle angle3;

    protected double invCos;
    protected double invSin;

    private double[][] tmp;

    @Override
    public String toString() {
      return "Inversion around " + (a1.getID() + ATOM_LABEL_SHIFT) + " "
          + (a2.getID() + ATOM_LABEL_SHIFT) + " "
          + (a3.getID() + ATOM_LABEL_SHIFT) + " "
          + (a4.getID() + ATOM_LABEL_SHIFT) + " Angle(deg)= "
          + MolGeom.forHumans(Math.acos(invCos));
    }

    /**
     * angle1 is the lead. Of the other two angles, the one containing a3 becomes angle3 and the
     * one containing a1 becomes angle2, and a4 is angle2's remaining atom. v1 and v2 are the
     * outward vectors angle1 uses and v3 is the bond to a4, with invertV3Xv1 and invertV2Xv3
     * recording sign flips. Angles without a common centre throw.
     */
    public FFInversion(final FFAngle ang1, final FFAngle ang2,
        final FFAngle ang3) throws FFComponentException {
      angle1 = ang1;
      if (angle1.getA2().equals(ang2.getA2())
          && angle1.getA2().equals(ang3.getA2())) {
        if (angle1.getA3().equals(ang2.getA1())
            || angle1.getA3().equals(ang2.getA3())) {
          angle3 = ang2;
        } else if (angle1.getA1().equals(ang2.getA1())
            || angle1.getA1().equals(ang2.getA3())) {
          angle2 = ang2;
        }
        if (angle1.getA3().equals(ang3.getA1())
            || angle1.getA3().equals(ang3.getA3())) {
          angle3 = ang3;
        } else if (angle1.getA1().equals(ang3.getA1())
            || angle1.getA1().equals(ang3.getA3())) {
          angle2 = ang3;
        }
        a1 = angle1.getA1();
        a2 = angle1.getA2();
        a3 = angle1.getA3();

        b1 = angle1.getB1();
        b2 = angle1.getB2();

        if (angle1.isInvertB1()) {
          v1 = b1.inormalizedVec;
        } else {
          v1 = b1.normalizedVec;
        }
        if (angle1.isInvertB2()) {
          v2 = b2.inormalizedVec;
        } else {
          v2 = b2.normalizedVec;
        }

        if (a1.equals(angle2.getA3()) && !a3.equals(angle2.getA1())) {
          a4 = angle2.getA1();
          b3 = angle2.getB1();
          if (angle2.isInvertB1()) {
            v3 = b3.inormalizedVec;
          } else {
            v3 = b3.normalizedVec;
          }
        } else if (a1.equals(angle2.getA1()) && !a3.equals(angle2.getA3())) {
          a4 = angle2.getA3();
          b3 = angle2.getB2();
          invertV3Xv1 = true;
          if (angle2.isInvertB2()) {
            v3 = b3.inormalizedVec;
          } else {
            v3 = b3.normalizedVec;
          }
        }
        if (a3.equals(angle3.getA3()) && !a1.equals(angle3.getA1())) {
          invertV2Xv3 = true;
        }
      } else {
        String s = "angle1.getA1(): " + angle1.getA1().getID() + "\n";
        s += "angle1.getA2(): " + angle1.getA2().getID() + "\n";
        s += "angle1.getA3(): " + angle1.getA3().getID() + "\n";
        s += "angle2.getA1(): " + ang2.getA1().getID() + "\n";
        s += "angle2.getA2(): " + ang2.getA2().getID() + "\n";
        s += "angle2.getA3(): " + ang2.getA3().getID() + "\n";
        throw new FFComponentException(
            "Cannot form inversion form these two angles.\n" + s);
      }
      tmp = new double[3][3];
    }

    public FFAtom getA1() {
      return a1;
    }

    public FFAtom getA2() {
      return a2;
    }

    public FFAtom getA3() {
      return a3;
    }

    public FFAtom getA4() {
      return a4;
    }

    /**
     * Field initializers run before the constructor body whatever their textual position, so the
     * constructor's assignments to these flags stand.
     */
    private boolean invertV3Xv1 = false;
    private boolean invertV2Xv3 = false;

    /**
     * s1 damps by the lead angle, as for dihedrals, and can be reset to 1 by the observer in the
     * same way.
     */
    @Override
    public void calcFF() {
      double s1 = angle1.scaleForAngle(angleScaleAtInversionLimit);
      if (diagnosticObserver != null && s1 != 1D
          && !diagnosticObserver.isTuneEnabled(DISABLE_INVERSION)) {
        s1 = 1D;
      }
      if (s1 == 0D) {
        return;
      }
      final double[] norm_v1xv2 = tmp[0];
      MolGeom.cpVec(angle1.getV1Xv2(), norm_v1xv2);
      MolGeom.mul(norm_v1xv2, 1D / MolGeom.getLength(angle1.getV1Xv2()));
      // invSin is the cosine between v3 and the unit plane normal, which is the sine of the
      // out-of-plane angle; invCos is its non-negative cosine.
      invSin = CXNForceField.myCos(v3, norm_v1xv2);
      invCos = Math.sqrt(1D - invSin * invSin);

      double s2 = 1D;
      double s2d = 0D;
      final double cos85 = 0.08715574274765818D;
      // When invCos is at most cos85, a second factor s2 damps by how far |invAngle| exceeds
      // invAngleLimit, falling to 0 over a width of π/40. s2d is its derivative, with the sign
      // flipped for negative angles.
      if (invCos <= cos85) {
        final double invAngleLimit = 1.4922565104551517D;
        final double invAngle = Math.asin(invSin);
        s2 = scale(Math.abs(invAngle) - invAngleLimit, Math.PI / 40D);
        if (wishDerivates) {
          s2d = scaleGrad(Math.abs(invAngle) - invAngleLimit, Math.PI / 40D);
          if (invAngle < 0) {
            s2d *= -1D;
          }
        }
      }
      if (s2 == 0D) {
        return;
      }
      calc_E_dE();
      double E = getE();
      if (wishDerivates) {
        double[] v2v3;
        if (invertV2Xv3) {
          v2v3 = tmp[1];
          MolGeom.cpVec(angle3.getV1Xv2(), v2v3);
          MolGeom.mul(v2v3, -1D);
        } else {
          v2v3 = angle3.getV1Xv2();
        }
        double[] v3v1;
        if (invertV3Xv1) {
          v3v1 = tmp[2];
          MolGeom.cpVec(angle2.getV1Xv2(), v3v1);
          MolGeom.mul(v3v1, -1D);
        } else {
          v3v1 = angle2.getV1Xv2();
        }
        // t1, tanT and t2 are shared factors of the out-of-plane derivative. The a2 component is
        // minus the sum of the other three, keeping the total zero.
        final double t1 = 1D / (invCos * angle1.getAngleSin());
        final double tanT = invSin / invCos;
        final double t2 = tanT / angle1.getAngleSinSq();
        // With damping the product rule gives ∇(E·s1·s2) = s1·s2·∇E + E·(s2·∇s1 + s1·∇s2). s2g
        // holds ∇s2, built from the same per-atom components times s2d.
        if (s1 < 1D || s2 < 1D) {
          final double[] myGrad = new double[gradient.length];
          final double[] s2g = new double[gradient.length];
          for (int i = 0; i < 3; i++) {
            final double component_a4 = (t1 * angle1.getV1Xv2()[i] - tanT
                * v3[i])
                / b3.getLength();
            final double component_a1 = (t1 * v2v3[i] - t2
                * (v1[i] - angle1.getAngleCos() * v2[i])) / b1.getLength();
            final double component_a3 = (t1 * v3v1[i] - t2
                * (v2[i] - angle1.getAngleCos() * v1[i])) / b2.getLength();
            final double component_a2 = -(component_a1 + component_a4 + component_a3);
            a1.addD(i, component_a1 * getDE(), myGrad);
            a2.addD(i, component_a2 * getDE(), myGrad);
            a3.addD(i, component_a3 * getDE(), myGrad);
            a4.addD(i, component_a4 * getDE(), myGrad);
            a1.addD(i, component_a1 * s2d, s2g);
            a2.addD(i, component_a2 * s2d, s2g);
            a3.addD(i, component_a3 * s2d, s2g);
            a4.addD(i, component_a4 * s2d, s2g);
          }
          final double[] s1g = angle1
              .scaleGradientForAngle(angleScaleAtInversionLimit);
          V.dotWriteBackToA(s1 * s2, myGrad);
          V.plusWriteBackToa(myGrad, V.dot(E,
              V.plus(V.dot(s2, s1g), V.dot(s1, s2g))));
          V.plusWriteBackToa(gradient, myGrad);
        } else {
          for (int i = 0; i < 3; i++) {
            final double component_a4 = (t1 * angle1.getV1Xv2()[i] - tanT
                * v3[i])
                / b3.getLength();
            final double component_a1 = (t1 * v2v3[i] - t2
                * (v1[i] - angle1.getAngleCos() * v2[i])) / b1.getLength();
            final double component_a3 = (t1 * v3v1[i] - t2
                * (v2[i] - angle1.getAngleCos() * v1[i])) / b2.getLength();
            final double component_a2 = -(component_a1 + component_a4 + component_a3);
            a1.addD(i, component_a1 * getDE());
            a2.addD(i, component_a2 * getDE());
            a3.addD(i, component_a3 * getDE());
            a4.addD(i, component_a4 * getDE());
          }
        }
        // The energy is damped in both branches; with s1 = s2 = 1 the product leaves it unchanged.
        E *= s1 * s2;
      } else {
        E *= s1 * s2;
      }
      totalEnergy += E;
    }

    @Override
    public void flush() {
    }
  }

  /**
   * Central differences with h = 1e-5: each coordinate is nudged up and down and (e1 - e2)/(2h) is
   * stored. Each coordinate therefore costs two full evaluations; e1 = 10.00002 and e2 = 10.00000
   * give 1.0. Derivatives stay off meanwhile and are restored afterwards. The last reset leaves
   * coordinatesChanged true, so the next calc recomputes at the original geometry.
   */
  @Override
  public double[] getNumericDerivates() {
    final double[] numDer = new double[gradient.length];
    final double small = 1.0E-5D;
    boolean currentlyDerivates = wishDerivates;
    wishDerivates = false;
    int c = 0;
    for (int i = 0; i < atoms.length; i++) {
      final FFAtom at = atoms[i];
      for (int icrd = 0; icrd < 3; icrd++) {
        final double xyz = at.getCoordinate(icrd);
        at.setCoordinate(icrd, xyz + small);
        coordinatesChanged = true;
        final double e1 = getEnergy();
        at.setCoordinate(icrd, xyz - small);
        coordinatesChanged = true;
        final double e2 = getEnergy();
        numDer[c++] = (e1 - e2) / (2D * small);
        at.setCoordinate(icrd, xyz);
        coordinatesChanged = true;
      }
    }
    wishDerivates = currentlyDerivates;
    return numDer;
  }

  /**
   * In this class only the DISABLE_VDW bit is read, by calc and by toString.
   */
  @Override
  public void disableEnergyComponent(final BitSet whatToCalc) {
    this.whatToCalc = whatToCalc;
  }

  @Override
  public void setCrd(final double[] crd1dim) {
    setVariables(crd1dim);
  }

  private SimpleCanceller canceller = null;

  @Override
  public void setCanceller(final SimpleCanceller c) {
    canceller = c;
  }

  /**
   * Evaluating components here adds into totalEnergy and gradient outside calc. coordinatesChanged
   * is therefore set at the end so the next calc starts again from zero.
   */
  @Override
  public String toString() {
    final StringBuffer sb = new StringBuffer();
    for (int i = 0; i < atoms.length; i++) {
      sb.append(atoms[i].toString());
    }
    if (ffComp != null) {
      for (int i = 0; i < ffComp.size(); i++) {
        final FFComponent f = ffComp.get(i);
        f.calcFF();
        sb.append(i + ".\t" + f.toString() + "\n");
      }
      if (whatToCalc == null || !whatToCalc.get(DISABLE_VDW)) {
        for (int i = 0; i < atomPairsForLongRange.size(); i++) {
          vdw.setA1(atoms[atomPairsForLongRange.get(i).atom1]);
          vdw.setA2(atoms[atomPairsForLongRange.get(i).atom2]);
          vdw.calcFF();
          sb.append(vdw.toString() + "\n");
        }
      }
      coordinatesChanged = true;
    }
    return sb.toString();
  }

  class AtomPair {
    final int atom1;
    final int atom2;

    AtomPair(final int atom1, final int atom2) {
      this.atom1 = atom1;
      this.atom2 = atom2;
    }
  }

  @Override
  public boolean isCancelled() {
    if (canceller == null) {
      return false;
    }
    return canceller.isCancelled();
  }

  private boolean forceFieldCorrupted = false;

  /**
   * calc sets this when coordinates, gradient or energy fail U.isDoubleOK; it stays set until
   * clearForceFieldCorrupted is called.
   */
  protected void setForceFieldCorrupted() {
    forceFieldCorrupted = true;
  }

  @Override
  public void clearForceFieldCorrupted() {
    forceFieldCorrupted = false;
  }

  @Override
  public boolean isForceFieldCorrupted() {
    return forceFieldCorrupted;
  }

  private boolean isInit = false;

  @Override
  public boolean isInit() {
    return isInit;
  }

  /**
   * Same as init(molecule, null), so every atom is movable; always returns true.
   */
  @Override
  public boolean init(final Molecule molecule) {
    init(molecule, null);
    return true;
  }

  /**
   * Optimiser-facing arrays: subset copies when an atom index was given, otherwise aliases of crd
   * and gradientScaled.
   */
  double[] varOpt;
  double[] gradOpt;

  private int[] index;

  /**
   * In subset mode, gathers the movable coordinates from crd. step counts the calls and appears in
   * gradient-check messages.
   */
  @Override
  public double[] getVariables() {
    if (index != null) {
      for (int i = 0; i < index.length; i++) {
        varOpt[i] = crd[index[i]];
      }
    }
    step++;
    return varOpt;
  }

  int step = 0;

  @Override
  public double getFunctionValue() {
    return getEnergy() * SCALE_FOR_OPTIMIZER;
  }

  @Override
  public double getEnergy() {
    calc();
    return totalEnergy;
  }

  /**
   * Lazy: does nothing unless the coordinates changed. Every component is flushed before any
   * calcFF, because angles and dihedrals read bond vectors that bonds refresh only after a flush,
   * and list order makes bonds refresh first. Non-finite input or output only sets the corrupted
   * flag; evaluation still runs.
   */
  protected void calc() {
    if (!coordinatesChanged) {
      return;
    }
    if (!U.isDoubleOK(crd)) {
      setForceFieldCorrupted();
    }
    if (wishDerivates) {
      Arrays.fill(gradient, 0D);
      gradientIsScaled = false;
    }
    totalEnergy = 0D;
    for (int i = 0; i < ffComp.size(); i++) {
      final FFComponent f = ffComp.get(i);
      f.flush();
    }
    for (int i = 0; i < ffComp.size(); i++) {
      final FFComponent f = ffComp.get(i);
      f.calcFF();
    }
    if (whatToCalc == null || !whatToCalc.get(DISABLE_VDW)) {
      // The shared long-range instance is re-pointed to each accepted pair in turn, after all list
      // components have been summed.
      for (int i = 0; i < atomPairsForLongRange.size(); i++) {
        vdw.setA1(atoms[atomPairsForLongRange.get(i).atom1]);
        vdw.setA2(atoms[atomPairsForLongRange.get(i).atom2]);
        vdw.calcFF();
      }
    }
    coordinatesChanged = false;
    if (wishDerivates) {
      if (!U.isDoubleOK(gradient)) {
        setForceFieldCorrupted();
      }
    }
    if (!U.isDoubleOK(totalEnergy)) {
      setForceFieldCorrupted();
    }
  }

  /**
   * Scaling is redone only after calc has rebuilt the gradient. In full mode, gradOpt is
   * re-pointed at gradientScaled.
   */
  @Override
  public double[] getFunctionGradient() {
    getForceFieldGradient();
    if (!gradientIsScaled) {
      for (int i = 0; i < gradient.length; i++) {
        gradientScaled[i] = gradient[i] * SCALE_FOR_OPTIMIZER;
      }
      gradientIsScaled = true;
    }

    if (index != null) {
      for (int i = 0; i < index.length; i++) {
        gradOpt[i] = gradientScaled[index[i]];
      }
    } else {
      gradOpt = gradientScaled;
    }
    return gradOpt;
  }

  private void centerCoordinates() {
    double cX = 0.0;
    double cY = 0.0;
    double cZ = 0.0;

    final int l = crd.length / 3;

    int j = 0;
    for (int i = 0; i < l; i++) {
      cX = cX + crd[j++];
      cY = cY + crd[j++];
      cZ = cZ + crd[j++];
    }
    cX = cX / ((double) crd.length / 3);
    cY = cY / ((double) crd.length / 3);
    cZ = cZ / ((double) crd.length / 3);
    j = 0;
    int j2 = 0;
    for (int i = 0; i < l; i++) {
      this.crd[j++] -= cX;
      this.crd[j++] -= cY;
      this.crd[j++] -= cZ;
    }
  }

  /**
   * Throws when derivatives are off. With checking on, each analytic component is compared with
   * the numeric one. With a the larger and b the smaller, a mismatch means b/a < 0.9 and a - b >
   * 1e-4. Numeric 1.0 against analytic 0.8 gives ratio 0.8 and difference 0.2, so it is printed,
   * and one exception is thrown after every component has been checked.
   */
  @Override
  public double[] getForceFieldGradient() {
    if (!wishDerivates) {
      throw new UnsupportedOperationException("wishDerivates is false !!!");
    }
    calc();
    if (wishCheckGradient) {
      final double[] numDer = getNumericDerivates();
      boolean error = false;
      for (int i = 0; i < gradient.length; i++) {
        double a = numDer[i];
        double b = gradient[i];
        if ((a) < (b)) {
          b = numDer[i];
          a = gradient[i];
        }
        final int atom = i / 3;
        if ((b / a) < 0.9d) {
          if (a - b > 0.0001) {
            System.err.println(atom + " Error: " + numDer[i] + "\t" + gradient[i] + "\t ratio: " + (b / a) + " " + step);
            error = true;
          }
        }
        if (!U.isDoubleOK(gradient)) {
          setForceFieldCorrupted();
        }
      }
      if (error) {
        throw new UnsupportedOperationException("Analitic derivates mismatch");
      }
    }
    return gradient;
  }

  /**
   * Marks the coordinates dirty before the new values go into crd.
   */
  public void copyCoordinatesFrom(final double[] values) {
    coordinatesChanged = true;
    MolGeom.arrayCopy(values, crd);
  }

  /**
   * In subset mode, values are kept as varOpt and each entry is scattered to its crd offset; full
   * mode copies all coordinates through JLinAlg.VectCopy. Non-finite input sets the corrupted flag
   * but is still applied. Always returns true.
   */
  @Override
  public boolean setVariables(final double[] values) {
    updateCoords();
    if (!U.isDoubleOK(values)) {
      setForceFieldCorrupted();
    }

    coordinatesChanged = true;
    if (index != null) {
      varOpt = values;
      for (int i = 0; i < index.length; i++) {
        crd[index[i]] = varOpt[i];
      }
    } else {
      if (crd == null) {
        crd = values;
      } else {
        crd = JLinAlg.VectCopy(values, crd);
      }
    }
    return true;
  }

  @Override
  public void print() {
    print(null);
  }

  @Override
  public void print(final String msg) {
  }

  public boolean isWishCheckGradient() {
    return wishCheckGradient;
  }

  public boolean isWishDerivates() {
    return wishDerivates;
  }

  public void setCheckGradient(final boolean checkGradient) {
    wishCheckGradient = checkGradient;
  }

  public void setWishDerivates(final boolean wishDerivates) {
    this.wishDerivates = wishDerivates;
  }

  public double getCutOffForVDW() {
    return cutOffForVDW;
  }

  public void setCutOffForVDW(final double cutOffForVDW) {
    this.cutOffForVDW = cutOffForVDW;
  }

  @Override
  public double getScaleForOptimizer() {
    return SCALE_FOR_OPTIMIZER;
  }

  @Override
  public void setScaleForOptimizer(final double scaleForOptimizer) {
    SCALE_FOR_OPTIMIZER = scaleForOptimizer;
  }

  /**
   * Writes the current crd into the atoms of mol and returns mol itself, which is the aromatized
   * clone when aromatize is on.
   */
  @Override
  public Molecule getMoleculeWithLastUsedCoordinates() {
    int j = 0;
    for (int i = 0; i < mol.getAtomCount(); i++) {
      mol.getAtom(i).setX(crd[j++]);
      mol.getAtom(i).setY(crd[j++]);
      mol.getAtom(i).setZ(crd[j++]);
    }
    return mol;
  }

  /**
   * Tethers atom i with weight 1000 to its position in mol, which is the init-time geometry unless
   * getMoleculeWithLastUsedCoordinates has written crd back. Requires init to have built atoms and
   * ffComp.
   */
  public void addPositionRestraint(final int i) {
    final MolAtom a = mol.getAtom(i);
    final FFPosRestr p = new FFPosRestr(atoms[i], 1000.0d, a.getX(), a.getY(), a.getZ());
    ffComp.add(p);

  }

  /**
   * Read only by init, so it must be set before init to affect pair screening.
   */
  public void setVdwTopologySpeedUp(final boolean vdwTopologySpeedUp) {
    this.vdwTopologySpeedUp = vdwTopologySpeedUp;
  }

}
