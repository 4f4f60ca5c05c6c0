/*
 * Lays out a target molecule in 2D from template molecules. It finds a substructure match of a
 * template, copies the template's coordinates onto the matched atoms, and partially cleans the
 * rest around those fixed atoms. Each template gets its own searcher, which ignores tetrahedral
 * stereo, and a template that is not 2D is replaced by a 2D-cleaned clone. clean(target) first
 * tries with ring classification and retries without it if no hit succeeds. An optional
 * shortest-path check rejects hits whose atoms are closer together in the target than in the
 * template. A hit array maps each template atom index to a target atom index, with negatives for
 * unmatched atoms.
 */
package beldetia.standardizer.advancedactions;

import beldetia.common.util.IntVector;
import beldetia.core.calculations.BondClassifier;
import beldetia.core.util.BondTable;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.EmptyArrays;

import com.beldetia.search.AromatizationMethod;
import com.beldetia.search.SimpleSearcher;
import com.beldetia.search.SimpleSearcherFactory;
import com.beldetia.search.util.ShortestPath;

public class TemplateBasedClean {

  /**
   * Bond-flag bits that are tested, cleared and copied as the template's wedge markers.
   */
  private static final int STEREO1_MASK = 48;

  private SimpleSearcher[] searchers = null;
  private Molecule[] queries = null;

  /**
   * sp, sps and path are only used by the shortest-path check. A null sp disables that check.
   */
  private ShortestPath sp = null;
  private ShortestPath[] sps = null;
  private int[] path = null;
  /**
   * Null analysers disable the ring-aware pass.
   */
  private BondClassifier[] analysers = null;
  private BondClassifier analyser = null;

  public TemplateBasedClean(Molecule template) {
    this(new Molecule[] {template});
  }

  /**
   * Non-2D templates are replaced with cleaned clones inside the caller's array. queries then
   * shares that array.
   */
  public TemplateBasedClean(Molecule[] templates) {
    searchers = new SimpleSearcher[templates.length];
    MolSearchOptions mso = new MolSearchOptions(SearchConstants.SUBSTRUCTURE);
    mso.setIgnoreTetrahedralStereo(true);

    for (int i = 0; i < templates.length; i++) {

      searchers[i] = SimpleSearcherFactory.createAromatizedSearcher(
              AromatizationMethod.GENERAL, mso);
      if (templates[i].getDim() != 2) {
        templates[i] = templates[i].clone();
        templates[i].clean(2, null);
      }
      searchers[i].setQuery(templates[i]);
    }
    queries = templates;

    // Both setters size their arrays from queries, so they must run after queries is assigned.
    setCleanTargetRings(true);
    setShortestPathCheck(true);
  }

  public void setCleanTargetRings(boolean cleanTargetRings) {
    if (cleanTargetRings) {
      analyser = new BondClassifier();
      analysers = new BondClassifier[queries.length];
      for (int i = 0; i < queries.length; i++) {
        analysers[i] = new BondClassifier();
        analysers[i].classify(queries[i]);
      }
    } else {
      analyser = null;
      analysers = null;
    }
  }

  public void setShortestPathCheck(boolean shortestPathCheck) {
    if (shortestPathCheck) {
      // This empty-molecule path finder only marks the check as enabled. clean replaces it with
      // one built for each target.
      sp = new ShortestPath(new Molecule());
      sps = new ShortestPath[queries.length];
      for (int i = 0; i < queries.length; i++) {
        sps[i] = new ShortestPath(queries[i]);
      }
    } else {
      sp = null;
      sps = null;
    }
  }

  /**
   * The ring-aware pass runs first. If it yields no hit and ring handling is on, the whole search
   * is repeated without ring handling. Attempts that fail have already moved coordinates, and may
   * have added hydrogens, so later attempts start from that state.
   */
  public int[] clean(Molecule target) throws SearchException {
    if (sp != null) {
      sp = new ShortestPath(target);
    }
    int[] hit = clean(target, analyser);
    if (hit == null && analyser != null) {
      hit = clean(target, null);
    }
    return hit;
  }

  /**
   * Templates are tried in order and hits in search order, and the first hit whose cleaning
   * succeeds is returned. The returned array keeps negative entries even where clean added a
   * hydrogen.
   */
  private int[] clean(Molecule target, BondClassifier tanalyser) throws SearchException {
    BondClassifier qanalyser;
    for (int i = 0; i < searchers.length; i++) {

      searchers[i].setTarget(target);

      SearchHit searchHit;
      while ((searchHit = searchers[i].findNextHit()) != null) {
        int[] singleHit = searchHit.getSingleHit();

        if (sp != null && !check(target, sps[i], singleHit)) {
          continue;
        }
        // The template's ring classification is only used when the target is classified too.
        qanalyser = (tanalyser != null) ? analysers[i] : null;
        if (clean(target, queries[i], qanalyser, tanalyser, singleHit)) {
          return singleHit;
        }
      }
    }
    return null;
  }

  /**
   * For each pair of matched template atoms, graph distances are compared, with -1 when there is
   * no path. For example, template atoms two bonds apart that map to target atoms one bond apart
   * fail. If both distances are 2, the middle atom of the target's shortest path must also be a
   * hit atom.
   */
  private boolean check(Molecule target, ShortestPath qsp, int[] hit) {
    for (int i = 1; i < hit.length; i++) {
      if (hit[i] < 0) {
        continue;
      }
      for (int j = 0; j < i; j++) {
        if (hit[j] < 0) {
          continue;
        }

        int queryDist = qsp.getDistance(i, j).or(-1);
        int targetDist = sp.getDistance(hit[i], hit[j]).or(-1);

        if (targetDist < queryDist) {
          return false;
        } else if (targetDist == queryDist) {
          if (path == null || path.length < targetDist + 1) {
            path = new int[targetDist + 1];
          }
          path = sp.getPath(hit[i], hit[j]).or(EmptyArrays.INT);
          // Only interior path atoms are checked, because the endpoints are hit atoms by
          // construction.
          for (int k = targetDist - 1; k >= 1; k--) {
            if (!contains(hit, path[k])) {
              return false;
            }
          }
        }
      }
    }
    return true;
  }

  private boolean clean(Molecule target, Molecule query, BondClassifier qanalyser,
                        BondClassifier tanalyser, int[] hit) {
    if (tanalyser != null) {
      tanalyser.classify(target);
    }

    // Parities are saved before any coordinate changes so that setParity at the end can reimpose
    // the original values.
    int[] parities = new int[target.getAtomCount()];

    for (int i = 0; i < parities.length; i++) {
      parities[i] = target.getParity(i);
    }

    // For each bond with cis/trans reference atoms, the result of getStereo2 is stored in the bond
    // flags before the geometry changes.
    for (int i = target.getBondCount() - 1; i >= 0; i--) {
      MolBond bond = target.getBond(i);
      MolAtom ctAtom1 = bond.getCTAtom1();
      MolAtom ctAtom4 = bond.getCTAtom4();

      if (ctAtom1 != null && ctAtom4 != null) {
        int stereo = target.getStereo2(bond, ctAtom1, ctAtom4, false);
        bond.setFlags(stereo, 448);
      }
    }

    IntVector fixed = new IntVector();
    IntVector hitsCorrectedWithAddedH = new IntVector();
    boolean expHAdded = false;


    for (int i = 0; i < hit.length; i++) {
      int hitIdx = hit[i];


      if (hitIdx >= 0) {
        // corresponding atom found in target:
        if (tanalyser == null || qanalyser.isRingAtom(i) || !tanalyser.isRingAtom(hitIdx)) {
          MolAtom qatom = query.getAtom(i);
          target.getAtom(hitIdx).setXY(qatom.getX(), qatom.getY());
          fixed.add(hitIdx);
        }
      } else {
        //corresponding atom in target not found
        MolAtom qatom = query.getAtom(i);
        // Only the first bond and the first neighbour of an unmatched template atom are used.
        MolBond qbond = qatom.getBond(0);

        int ligandIdx = query.indexOf(qatom.getLigand(0));
        int targetIdx = -1;

        if (ligandIdx >= 0) {
          targetIdx = hit[ligandIdx];
        }

        if (targetIdx >= 0) {
          MolAtom tatom = target.getAtom(targetIdx);
          // An explicit hydrogen is added at the template position only if the matched neighbour
          // has implicit hydrogens. It copies the template bond's flags and direction and is fixed
          // in place.
          if (tatom.getImplicitHcount() > 0) {
            expHAdded = true;

            MolAtom hydrogen = new MolAtom(1, qatom.getX(), qatom.getY(), 0.0);
            target.add(hydrogen);

            MolBond b = (qbond.getAtom1() == qatom) ?
                    new MolBond(hydrogen, tatom, qbond.getFlags()) :
                    new MolBond(tatom, hydrogen, qbond.getFlags());
            target.add(b);
            hitIdx = target.indexOf(hydrogen);

            fixed.add(hitIdx);
          }
        }
      }
      // The corrected hit holds the new hydrogen's index, while other unmatched entries stay
      // negative.
      hitsCorrectedWithAddedH.add(hitIdx);
    }

    if (expHAdded) {
      hit = hitsCorrectedWithAddedH.toArray();

      // New hydrogens get parity 0, the array default, so the saved values still line up with the
      // original atoms.
      int[] parityCopy = new int[target.getAtomCount()];
      System.arraycopy(parities, 0, parityCopy, 0, parities.length);
      parities = parityCopy;
    }

    boolean queryHasWedge = false;

    for (int i = 0; i < query.getBondCount() && !queryHasWedge; i++) {
      MolBond queryBond = query.getBond(i);
      queryHasWedge = (queryBond.getFlags() & STEREO1_MASK) != 0;
    }

    // Target wedges are cleared so that afterwards only the wedges copied from the template
    // remain.
    if (queryHasWedge) {
      for (int k = 0; k < target.getBondCount(); k++) {
        MolBond targetBond = target.getBond(k);
        targetBond.setFlags(0, STEREO1_MASK);
      }
    }

    boolean success = target.partialClean(2, fixed.toArray(), "p");

    // Template wedges are copied only for 2D templates. Templates that went through the
    // constructor are always 2D.
    if (queryHasWedge && query.getDim() == 2) {
      BondTable targetBtab = null;
      int bc = query.getBondCount();

      for (int k = 0; k < bc; k++) {
        MolBond qb = query.getBond(k);

        if ((qb.getFlags() & STEREO1_MASK) != 0) {
          MolAtom atom1 = qb.getAtom1();
          MolAtom atom2 = qb.getAtom2();
          int queryIdx1 = query.indexOf(atom1);
          int queryIdx2 = query.indexOf(atom2);
          int ti1 = hit[queryIdx1];
          int ti2 = hit[queryIdx2];

          if (ti1 >= 0 && ti2 >= 0) {
            if (targetBtab == null) {
              targetBtab = target.getBondTable();
            }
            // Assumes the two mapped atoms are bonded. Swapping makes the target bond start at the
            // atom matching the template bond's first atom, which keeps the wedge pointing the
            // same way.
            MolBond tb = target.getBond(targetBtab.getBondIndex(ti1, ti2));
            if (target.indexOf(tb.getAtom1()) != ti1) {
              tb.swap();
            }
            tb.setFlags(qb.getFlags() & STEREO1_MASK, STEREO1_MASK);
          }
        }
      }
    }

    // A partial parity restore only prints a warning and does not change the returned success.
    if (!target.setParity(parities)) {
      System.err.println("Warning: Partial parity information is applied.");
    }
    return success;
  }

  private static boolean contains(int[] array, int element) {
    for (int i = 0; i < array.length; i++) {
      if (array[i] == element) {
        return true;
      }
    }
    return false;
  }
}
