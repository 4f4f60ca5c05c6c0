package com.beldetia.descriptors.fingerprints.maccs;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.virtuallib.sc.model.graph.Compatibility;
import com.beldetia.virtuallib.sc.model.graph.MoleculeConnectivity;
import com.beldetia.virtuallib.sc.model.graph.VerySimpleMatcher;
import com.beldetia.virtuallib.sc.util.IntMatch;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Substructure search using MDL's generic substructure queries. Generic
 * substructures are arbitrary connected pieces and not arbitrary fragments of
 * a substructure query.
 *
 */
public class GsSearch implements Serializable{
  private static final long serialVersionUID = 0;
  private final Log log = LogFactory.getLog(GsSearch.class);
  private final String sma;
  private final Molecule[] queries;

  /**
   * MDL generic substructure query, given as SMARTS which is split into
   * pieces, as SMARTS has no concept of generic substructures.
   *
   * @param generic
   *          the MDL generic substructure query.
   */
  public GsSearch(String generic) {
    // The guard avoids building debug strings when debug logging is off.
    if (log.isDebugEnabled()) log.debug("Construct.");
    this.sma = generic;
    // use smarts as sub-queries. Only accept queries, whose subqueries are all
    // smarts.
    String[] qs = SmaInterpreter.getPieces(generic);
    if (log.isDebugEnabled()) {
      log.debug("    query SMARTS:        " + generic);
      log.debug("    query SMARTS pieces: " + Arrays.toString(qs));
    }
    // compile smarts
    queries = new Molecule[qs.length];
    for (int i = 0; i < qs.length; i++) {
      try {
        queries[i] = MolImporter.importMol(qs[i], "smarts");
      } catch (MolFormatException e) {
        // The whole query is rejected if any single piece fails to parse.
        throw new IllegalArgumentException("Invalid smarts fragment " + qs[i]
            + " from " + generic);
      }
    }
  }

  /* ------------------- matching -------------------- */
  /**
   * Returns true if and only if any piece of the generic substructure query
   * matches the target, false otherwise.
   *
   * @param mol
   *          the target molecule
   *
   * @return true if and only if this Gs query matches the target.
   */
  public boolean matches(final Molecule mol) {
    try{
      return new Matcher(mol, queries).matches();
    }catch (UnsupportedOperationException e) {
      throw new UnsupportedOperationException("Error searching with query "+
              sma +": "+e.getMessage(), e);
    }
  }

  /**
   * Returns the number of embeddings with distinct target atom sets of the
   * generic substructure query in the target. Returns after full search has
   * been completed.
   *
   * @param mol
   *          the target molecule, must be non-null.
   *
   * @return the number of embeddings with distinct target atom sets.
   */
  public int countMatches(final Molecule mol) {
    try{
      return new Matcher(mol, queries).countMatches();
    }catch (UnsupportedOperationException e) {
      throw new UnsupportedOperationException("Error searching with query "+
              sma +": "+e.getMessage(), e);
    }
  }

  /**
   * Counts the number of embeddings with distinct target atom sets of the
   * generic substructure query in the target. Returns after max embeddings have
   * been found or full search has been completed.
   *
   * @param mol
   *          the target molecule, must be non-null.
   * @param max
   *          the maximal number of hits that are searched for during
   *          enumeration.
   *
   * @return the number of embeddings with distinct target atom sets
   */
  public int countMatches(final Molecule mol, final int max) {
    try{
      return new Matcher(mol, queries).countMatches(max);
    }catch (UnsupportedOperationException e) {
      throw new UnsupportedOperationException("Error searching with query "+
              sma +": "+e.getMessage(), e);
    }
  }


  private static class Matcher implements Serializable{
    private static final Log LOG = LogFactory.getLog(Matcher.class);
    private static final long serialVersionUID = 0;

    final Molecule t; // target
    final Molecule[] queries;

    VerySimpleMatcher m = null;

    Matcher(Molecule target, Molecule[] queries) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Construct");
        try {
          LOG.debug("    Target as SMILES: "
              + MolExporter.exportToFormat(target, "smiles"));
          for (int i = 0; i < queries.length; i++) {
            LOG.debug("    Query " + i + " as SMARTS: "
                + MolExporter.exportToFormat(queries[i], "smarts"));
          }
        } catch (IOException ex) {
          LOG.debug("Error converting: " + ex.getMessage(), ex);
        }
      }
      this.t = target;
      this.queries = queries;
    }

    /**
     * Stops at the first piece with at least one embedding; with no pieces it returns false.
     */
    boolean matches() {
      for (int i = 0; i < queries.length; i++) {
        m = VerySimpleMatcher.initial(new MoleculeConnectivity(t),
                              new MoleculeConnectivity(queries[i]), nodec(queries[i]),
                              edgec(queries[i]));
        if (m.iterateMatches().hasNext())
          return true;
      }
      return false;
    }

    int countMatches() {
      return countMatches(Integer.MAX_VALUE);
    }

    /**
     * Embeddings are keyed by their target atom set, so two embeddings over the same atoms count
     * once. The count is the size of the current piece's map only, so the last piece searched sets
     * the result rather than a sum over pieces.
     */
    int countMatches(int max) {
      int count = 0;
      for (int i = 0; i < queries.length; i++) {

        // matches keyed by their set of target atoms, so that matches
        // covering the same atoms are counted only once.
        HashMap<BitSet, IntMatch> matchMap
              = new HashMap<BitSet, IntMatch>();

        m = VerySimpleMatcher.initial(
                      new MoleculeConnectivity(t),
                      new MoleculeConnectivity(queries[i]),
                      nodec(queries[i]),
                      edgec(queries[i]));

        Iterator<IntMatch> cmi = m.iterateMatches();

        BitSet keySet;
        while(cmi.hasNext()){
          keySet = new BitSet();

          IntMatch tmp = cmi.next();

          keySet = tmp.target().toBitSet();
          matchMap.put(keySet, tmp);

          count = matchMap.size();

          // The count is capped: the search stops once max distinct atom sets have been found.
          if(count >= max)break;
        }

        // break if max is reached
        if(count >= max)break;
      }

      return count;
    }

    /**
     * Fresh compatibility objects per piece mean ring caches are rebuilt for each search.
     */
    Compatibility nodec(Molecule q) {
        return new PrivateNC(q , t);
    }

    Compatibility edgec(Molecule q) {
        return new PrivateEC(q, t);
    }

  }


  /*
   * Node compatibility class.
   */
  private static class PrivateNC
  implements Compatibility, Serializable{
    private static final long serialVersionUID = 0;
    Molecule qc, tc;
    RingAtomBs ringAtomS = null;

    /**
     * @param qc
     *          the query.
     * @param tc
     *          the target.
     */
    PrivateNC(Molecule qc, Molecule tc) {
        this.qc = qc;
        this.tc = tc;
    }

    /* target -> Molecule, query -> Molecule */
    @Override
    public boolean isCompatible(int target, int query) {
      MolAtom qa = qc.getAtom(query);
      MolAtom ta = tc.getAtom(target);

      if (!qa.isQuery()) {
        return qa.getAtno() == ta.getAtno();
      }

      return queryAtomCompatible(qa, target);
    }

    public boolean queryAtomCompatible(MolAtom qAtom, int tAtom) {
        int tAtno= tc.getAtom(tAtom).getAtno();

         // opt prop names in ChemTerms (qAtom.getQPropAsInt(PROPERTYNAME)
        String[] opt = {"H", "X", "D", "R", "h",
          "r", "a", "c", "s", "rb", "u"};

        String qi = qAtom.getQueryString();

        if(qi != null){
          if(!queryStringMatches(tc.getAtom(tAtom), qi))return false;
        }

        for (int i = 0; i < opt.length; i++) {
          int res = qAtom.getQPropAsInt(opt[i]);
          if (res != -1) {
            switch (i) {
            case 0: //H
              if (res != (tc.getAtom(tAtom).getImplicitHcount() +
                                  tc.getAtom(tAtom).getExplicitHcount()))
                return false;
              break;
            case 3: //R
              if (ringAtomS == null)
                ringAtomS = new RingAtomBs(tc);
              // RingAtomBs is built once per PrivateNC on the first R query and then reused for
              // every target atom of this target.
              if (!ringAtomS.get().get(tAtom))
                return false;
              break;
            case 6: // a
                if (res > 0){
                    if(!tc.getAtom(tAtom).hasAromaticBond())
                        return false;
                }else{
                    if(tc.getAtom(tAtom).hasAromaticBond())
                        return false;
                }
              break;
            // Only the H, R and a options are handled; any other option set on the query atom
            // makes the whole search fail rather than be ignored.
            default:
              throw new UnsupportedOperationException(
                        "Internal consistency error with query option: " +
                                        opt[i] +  res);
            }
          }
        }
        // The checks below run only after every option check above has passed, so an "any atom"
        // query still honours H, R and a constraints.
        if (qAtom.getAtno() == 131) return true; // any atom
        // Hetero here means any element except carbon and hydrogen.
        if (qAtom.getAtno() == 132) return (tAtno != 6) && (tAtno != 1); // hetero atom
        if (qAtom.isPseudo()) {
          //all Rxx types mean halogens only
          qAtom.getAliasstr();

          // Pseudo atoms match only F, Cl, Br or I, whatever their alias says.
          if ((tAtno != 9) && (tAtno != 17) && (tAtno != 35) && (tAtno != 53))
            return false;
          return true;
        }
        if (qAtom.getAtno() == 128) { // atom list
            int[] list = qAtom.getList();
            boolean hit = false;
            for (int i = 0; i < list.length; i++)
                if (tAtno == list[i])
                    hit = true;
            return hit;
        }
        if (qAtom.getAtno() == 129) { // not list
            int[] list = qAtom.getList();
            for (int i = 0; i < list.length; i++)
                if (tAtno == list[i]) {
                    return false;
                }
            return true;
        }

        // Symbols are compared case-insensitively, so an aromatic lower-case query symbol also
        // matches the upper-case target symbol.
        return tc.getAtom(tAtom).getSymbol().equalsIgnoreCase(qAtom.getSymbol());
    }

    /**
     * Only the fixed query strings below are understood; any other string throws instead of
     * matching nothing.
     */
    private boolean queryStringMatches(MolAtom at, String qi){
      if(qi == null)
        throw new NullPointerException("Null qStr in queryStringMatches.");

      if(qi.equalsIgnoreCase("[!+0]")){
        return at.getCharge() == 0 ? false : true;
      }else if(qi.equalsIgnoreCase("[!0]")){
        return at.getMassno() == 0 ? false : true;
      }else if(qi.equalsIgnoreCase("[!H0]")){
        if(at.getExplicitHcount() + at.getImplicitHcount() <= 0){
          return false;
        }else{
          return true;
        }
      }else if(qi.equalsIgnoreCase("[!H0!H1]")){
        if(at.getExplicitHcount()
            + at.getImplicitHcount() <= 1){
          return false;
        }else{
          return true;
        }
      }else if(qi.equalsIgnoreCase("[H2,H3]")){
        return
          (at.getExplicitHcount() + at.getImplicitHcount()) == 2 ||
          (at.getExplicitHcount() + at.getImplicitHcount()) == 3;
      }else if(qi.equalsIgnoreCase("[H3,H4]")){
        // Three or more hydrogens match, for example 5 also passes because the second test is >=4.
        return
          (at.getExplicitHcount() + at.getImplicitHcount()) == 3 ||
          (at.getExplicitHcount() + at.getImplicitHcount()) >= 4;
      }else if (qi.equalsIgnoreCase("[!D0!D1!D2]")) {
        // Degree is taken from the number of ligands, so "[!D0!D1!D2]" needs at least 3
        // neighbours.
        MolAtom[] bonds = at.getLigands();
        if (bonds.length > 2) return true;
        return false;
      }else if (qi.equalsIgnoreCase("[!D0!D1!D2!D3]")) {
        MolAtom[] bonds = at.getLigands();
        if(bonds.length > 3) return true;
        return false;
      }else{
        throw new IllegalArgumentException(
                "Query string " + qi + " was not processed.");
      }

    }
  }

  /*
   * Edge compatibility class.
   */
  private static class PrivateEC
  implements Compatibility, Serializable{
    private static final long serialVersionUID = 0;
    Molecule q, t;
    BitSet ringBonds = null;

    PrivateEC(Molecule q, Molecule t) {
        this.q = q;
        this.t = t;
    }

    /* target is Molecule, query is Molecule */
    @Override
    public boolean isCompatible(int target, int query) {
      MolBond tb = t.getBond(target);
      MolBond qb = q.getBond(query);
      // bits: type, topology, ---, ----
      int qType = (qb.getFlags() & 0x000f);
      int qTop  = (qb.getFlags() & 0x0c00);
      // A plain bond matches only the same bond type, ignoring the flags.
      if (qb.isQuery() == false)
        return tb.getType() == qb.getType();

      // bond types: 1 single, 2 double, 3 triple, 4 aromatic
      String qs = qb.getQuerystr();
      // A query string decides the match alone: type and topology flags are not checked, and an
      // unknown string throws.
      if (qs != null){
        if (qs.equalsIgnoreCase("!:"))
            return (tb.getType() != 4);
        if (qs.equalsIgnoreCase("!-"))
            return (tb.getType() != 1);
        if (qs.equalsIgnoreCase("!="))
            return (tb.getType() != 2);
        if (qs.equalsIgnoreCase("!#"))
            return (tb.getType() != 3);
        throw new UnsupportedOperationException(
                        "Query string \""+qs+"\" is not recognized. Error.");
      }

      switch(qType){
        case 0: // unspecified - no constraint on bond type
            break;
        case 1: // single
            if(tb.getType() != 1)
                return false;
            break;
        case 2: // double
            if(tb.getType() != 2)
                return false;
            break;
        case 3: // triple
            if(tb.getType() != 3)
                return false;
            break;
        case 4: // aromatic
            if(tb.getType() != 4)
                return false;
            break;
        case 5: // sing or doub
            if(!(tb.getType() == 2 ||
                 tb.getType() == 1))
                       return false;
            break;
        case 6: // single or arom
            if(!(tb.getType() == 1 ||
                 tb.getType() == 4))
                       return false;
            break;
        case 7: // double or aromatic
            if(!(tb.getType() == 2 ||
                 tb.getType() == 4))
                       return false;
            break;
        default:
            throw new UnsupportedOperationException(
                    "Type "+qType+" is not recognized. Error.");
      }

      // qTop is masked with 0x0c00, so its only values are 0, 1024, 2048 or 3072; 3072 (both bits)
      // throws.
      switch(qTop){
        case 0:// any
            break;
        case 1024:// ring
            // Ring bonds are computed once per PrivateEC on first need and reused for later bonds
            // of the same target.
            if (ringBonds == null) {
                RingBondBs bS = new RingBondBs(t);
                ringBonds = bS.get();
                ringBonds = bS.get();
            }
            if (ringBonds.get(target) == false)
                return false;
            break;
        case 2048: // chain
            if (ringBonds == null) {
                RingBondBs bS = new RingBondBs(t);
                ringBonds = bS.get();
            }
            if (ringBonds.get(target) == true)
                return false;
            break;
        default:
            throw new UnsupportedOperationException(
                    "Query bond topology of type "+ qTop +" is not processed.");
      }

      return true;
    }
  }
}
