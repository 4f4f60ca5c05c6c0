/*
 * Enumerates the tautomers of a molecule through a Tautomerization object, scores each one with
 * chemical heuristics computed on a Charge object, and keeps the best-scoring form as the
 * canonical tautomer. Option setters only store flags. initCalc or initDomCalc copies them into a
 * fresh Tautomerization when calcCanonicalTautomer starts. That method then loops over generation
 * (createDACouples), per-tautomer scoring (setScoreOfTautomers), selection (getLargestFitIndex)
 * and comparison with the best so far (isMoreFit). getCanonicalTautomer reads the outcome
 * afterwards. Many private predicates report extra results through shared fields such as actAtom,
 * actAlpha, actBeta, actGamma and actVinilOH, so later steps depend on the order in which they are
 * called. calcTautomerScore is a separate entry point that folds the same heuristics into one
 * weighted number per molecule.
 */
package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 *   <B> Calculates all tautomers and selects a canonic one. </B> <P>
 *   <B>IMPORTANT:</B> <BR>
 *   <I>> Do not dearomatize the molecule before the calculation.</I> <BR>
 *   <I>> Set the 2D coordinates of the structure to see the wiggly bond(s).</I> <BR>
 *
 */

public class CanonicTautomer{

 /**
  * Working molecule given to Tautomerization; after each improvement it is replaced by the chosen
  * tautomer so a further cycle can start from it.
  */
 Molecule mol;
 /**
  * The caller's own molecule object; getCanonicalTautomer may dearomatize it or empty and refill
  * it, so the caller sees those changes.
  */
 Molecule molCopy;
 /**
  * Aromatized clone of the best tautomer found; it stays null when no generated form beats the
  * starting scores.
  */
 Molecule canTau;

 /**
  * Number of tautomers from the last createDACouples; index tCount-1 serves as the reference form
  * in the unstable-bond check.
  */
 int tCount;
 Tautomerization canonicStruc;
 /**
  * Recreated by every init call; its cHtab neighbour lists use indices at or above atomCount for
  * implicit hydrogens, which is why nearly every neighbour loop below tests nb < atomCount.
  */
 Charge charge;

 /**
  * Breadth-first visiting order filled by setAtomSphere, padded with -1 after the last visited
  * atom.
  */
 int[] sphere;
 /**
  * Per-atom KNOWN/UNKNOWN marks so that each delocalization island is scored only once per
  * tautomer.
  */
 int[] usedAtom;
 /**
  * Breadth-first distance of each atom from the atom being scored; 0 means not reached.
  */
 int[] sAtom;
 /**
  * Per-tautomer score arrays below are all indexed by tautomer number and compared in
  * getLargestFitIndex.
  */
 double[] polarScore;
 double[] aromScore;
 int[] delocRScore;
 double[] fgScore;
 double[] delocScore;
 double[] radicalScore;
 double[] sumCharge;
 int[] delocProxyScore;
 int[] scoreModifier;
 /**
  * Per tautomer and atom, 1 marks a vinyl or phenol OH recorded by setFGScore; isException reads
  * it to excuse a lost sp3 C-C bond.
  */
 int[][] oneTauHBinfo;

 /**
  * Scores of the candidate picked by getLargestFitIndex in the current cycle.
  */
 double actPolarScore;
 double actAromScore;
 int actDRScore;
 double actFGScore;
 double actRadicalScore;
 double actDelocScore;
 int actDelocProxyScore;
 double actSumChargeScore;

 /**
  * Scores of the best tautomer accepted so far across cycles; isMoreFit compares the candidate
  * against these.
  */
 double bPolarScore;
 double bAromScore;
 int bDelocRScore;
 double bFGScore;
 double bRadicalScore;
 double bDelocScore;
 double bSumChargeScore;
 int bDelocProxyScore;

 int pL = 4;

 boolean showWigglyBond = true;
 int sphereSize;

 int atomCount;
 /**
  * Marker written into usedAtom once an atom's island has been scored.
  */
 final int KNOWN = 1;
 final int UNKNOWN = -1;
 /**
  * Start value for scores where lower is better (radical count and proxy distance), so the first
  * real value always beats it.
  */
 final int MAXi = 10000000;
 boolean structureError;
 Molecule[] taurus;
 boolean CanonicalParentConserved = true;
 /**
  * When true, calcCanonicalTautomer configures the generator through initDomCalc instead of
  * initCalc.
  */
 boolean calcDominantCanonic;
 /**
  * When true, calcCanonicalTautomer runs up to 10 cycles and the generator gets a species cap.
  */
 boolean itAllowed;
 /**
  * Explicit-hydrogen flag read from the generator in the first cycle and restored on it by
  * finishCalc.
  */
 boolean expH;

 boolean protectAromAtomCount = true;
 boolean protectAntiAromAtomCount = true;
 boolean exclChgAtoms = true;
 boolean protectCTInfo;
 boolean excludeSCC;
 boolean excludeCC;
 boolean protectAmideGroups;
 boolean protectAraDiaza;
 boolean protectSulfuracidGroups;
 boolean protectCOOH;
 boolean protectGlyoxim;
 boolean protectNitroso;
 boolean ketenAllowed = true;
 boolean stdCanonic;
 boolean ratTu;

 /**
  * Scratch output of isExocyclicBond: the non-aromatic double-bond partner found, or -1.
  */
 int actExoAtom;
 /**
  * Index of the best tautomer in the generator's list; -1 when the best is the last (reference)
  * form or when none was chosen.
  */
 int bTauIndx;
 int[] catIndx;
 /**
  * Per tautomer and bond index, 1 marks a bond between two sp3 carbons as recorded by
  * countOfSp3CCBond.
  */
 int[][] bondInfo;
 /**
  * Set by setUnstableCCBondFlag; getLargestFitIndex skips flagged tautomers.
  */
 boolean[] unstableForm;
 boolean partialNeutralization;
 /**
  * Charge of the atom currently being scored; the scoring loop sets it before calling setFGScore,
  * which reads it.
  */
 int actCHG;
 int delAtomCount;
 /**
  * Scratch output of isDBonded and several neighbour searches; any later call can overwrite it, so
  * callers read it right after the call that set it.
  */
 int actAtom;
 /**
  * Alpha, beta and gamma atoms of the last keto/vinyl-OH pattern match, read by the caller just
  * after the predicate returns true.
  */
 int actAlpha;
 int actBeta;
 int actGamma;
 int actVinilOH;


   /**
     *   protect the canonical parent of the structure. <BR>
     *   Set <B>pcsc = TRUE</B> if the canonical parent of the <BR>
     *   structure is required. OX:OH groups are allowed to drop if <BR>
     *   pcsc = FALSE <P>
     *   default value: <B>TRUE</B>
     *
     *   @param pcsc   boolean value. <P>
     *
     */


   public void setParentOfCanonicalStructureConserved(boolean pcsc)
   {
    CanonicalParentConserved = pcsc;
   }

   public boolean isParentOfCanonicalStructureConserved()
   {
    return CanonicalParentConserved;
   }
   /**
     *   generately creates canonical tautomers <BR>
     *   <B>true:</B> locally <B>false:</B> globally <BR>
     *   default value: false <P>
     *
     *   @param Ctype  boolean value. <P>
     *
     */
   public void setCanonicType(boolean Ctype)
   {
    // The flag is only read when calcCanonicalTautomer next runs.
    calcDominantCanonic = Ctype;
   }


   public Molecule getCanonicalTautomer()
   {
    // Requires a prior calcCanonicalTautomer, because canonicStruc is only created there.
    catIndx = canonicStruc.getFixedAtomIndexesForPartialClean();
    // No better tautomer was accepted, so the input (or its neutralized form) is returned instead
    // of a tautomer.
    if (canTau == null){
      // The && binds tighter than ||, so the input is returned when it was neither neutralized nor
      // resonant, or when no neutral molecule exists at all.
      if (!canonicStruc.oMolNeutralized && canonicStruc.noResonant || canonicStruc.getNeutraloMol() == null )
      {
       // This dearomatizes the caller's molecule in place, since molCopy is the object passed to
       // setMolecule.
       molCopy.dearomatize();
       return molCopy;
      }
     return canonicStruc.getNeutraloMol();
    }
    else{
      canTau.dearomatize();
      if (canonicStruc.protectExpH){
        // bTauIndx is kept in the generator's unfiltered numbering and must be mapped to the
        // symmetry-filtered list before its explicit hydrogens are applied.
        if (bTauIndx != -1) bTauIndx = canonicStruc.getSymmetriFillteredIndex(bTauIndx);
        canonicStruc.setExplicitHydrogens(canTau,bTauIndx);
        canonicStruc.setParityandRSFlag(canTau);
	// Fixed-atom indexes are fetched again after the explicit hydrogens and parity changed the
	// structure.
	catIndx = canonicStruc.getFixedAtomIndexesForPartialClean();
      }
      if (CanonicalParentConserved){
	// Emptying the caller's molecule and fusing the result into it lets a caller holding the
	// original reference see the canonical tautomer.
	molCopy.removeAll();
	molCopy.fuse(canTau);
	return molCopy;
       }
     return canTau;
    }
   }

   /**
    * The clone is what gets tautomerized; the caller's object is kept only for output.
    */
   public void setMolecule(Molecule m){
     molCopy = m;
     mol = m.cloneMoleculeWithDocument();
    }
   /** If partialNeutralization is true
     * the ionized groups will convert to partially neutralized form.
     *
     *  <BR> default value: partialNeutralization = false.
     * @param    pn boolean value
     */
   public void setPartialNeutralization(boolean pn){
      partialNeutralization = pn;
     }

   public Molecule getMolecule(){
     return molCopy;
    }
   /**
    * Returns the critical error flag (true/false).
    */

   public boolean getCriticalErrorFlag()
   {
     // canonicStruc exists only after calcCanonicalTautomer has run.
     return canonicStruc.getCriticalErrorFlag();
   }

   /**
     * set the path length for finding real tautomerization sites <BR>
     * default value <i>(pathLengthCriteria = 4)</i> <BR>
     *
     * @param p path length
     *
     */
   public void setTautomerPathLengthCriteria(int p){
     // Read by initCalc and initDomCalc, so it must be set before calcCanonicalTautomer.
     pL = p;
    }

   public void setRatTauFlag(boolean rt){
     // When set, polar, delocalization and aromatic scoring are skipped, and tautomers that lose a
     // reference sp3 C-C bond are marked unstable instead.
     ratTu = rt;
    }

   private boolean getRatTauFlag(){
     return ratTu;
    }
   /**
    * default value: true.
    * @param    sWb boolean value: true, false
    */

   public void setWigglyBondVisibility(boolean sWb){
     showWigglyBond = sWb;
    }

   /**
    * Prevents the elementary reaction step:  <BR>
    * <sup><sup/><B>N:C=O ==> N+=C-O-</B> <BR>
    * <B>N</B>: n, o, N, s, <i>Q</i>: R(C), R(N), H, C,... <BR>
    * the 'O' atom is in <B>single bond</B> with 'C'<P>
    *
    * @param     protAG boolean
    * true: the elementary tautomerization reaction is prevented, <BR>
    * false: protectAmideGroups is not considered. <P>
    *
    */

   public void protectAmideGoups(boolean protAG)
   {
     protectAmideGroups = protAG;
   }

   /**
    * Prevents the elementary reaction step:  <BR>
    * <sup><sup/><B>Ara:.or=N:N:H ==> Ara-N=N-H or =N-NH. </B> <P>
    *
    * @param     protAD boolean
    * true: the elementary tautomerization reaction is prevented, <BR>
    * false: protectAraDiaza is not considered. <P>
    *
    */

   public void protectAraDiaza(boolean protAD)
   {
     protectAraDiaza = protAD;
   }

   /**
    * Prevents the elementary reaction step:  <BR>
    * <sup><sup/><B>(XO)S(=O)OH => S(=O)(=O)OXH </B> <P>
    *
    * @param     protSAG boolean
    * true: the elementary tautomerization reaction is prevented, <BR>
    * false: protectSulfurAcidGroups is not considered. <P>
    *
    */

   public void protectSulfurAcidGroups(boolean protSAG)
   {
     protectSulfuracidGroups = protSAG;
   }

   /**
    * Prevents the elementary reaction step:  <BR>
    * <sup><sup/><B>O=CO-H => O=C-O- + H+ </B> <P>
    *
    * @param     protCOOH boolean
    * true: the elementary tautomerization reaction is prevented, <BR>
    * false: protectCOOHGroups is not considered. <P>
    *
    */

   public void protectCOOHGroups(boolean protCOOH)
   {
     protectCOOH = protCOOH;
   }

   /**
    * Prevents the elementary reaction step: <P>
    * <sup><sup/><B>O=CH-C(=N:OH) ==> R-CH(=N:OH)(=OH) </B> <P>
    *
    * @param     protGlyox boolean
    * true: the elementary tautomerization reaction is prevented, <BR>
    * false: protectGlyoximGroups is not considered. <P>
    *
    */

   public void protectGlyoximGroups(boolean protGlyox)
   {
     protectGlyoxim = protGlyox;
   }

   /**
    * Prevents the elementary reaction step:  <P>
    * <sup><sup/><B>H-ON=O <=> HO-NO </B> <P>
    *
    * @param     protNitro boolean
    * true: the elementary tautomerization reaction is prevented, <BR>
    * false: protectNitrosoGroups is not considered. <P>
    *
    */

   public void protectNitrosoGroups(boolean protNitro)
   {
    protectNitroso = protNitro;
   }

   /**
    * If protectAromaticAtomCount is true the number of the aromatic
    * atoms is protected <P>
    * <i> Only local structural changes in a ring are allowed. </i> <P>
    *
    * <i>For example:
    * An aromatic six-membered ring cannot be transformed into a
    * five-membered one. </i> <BR>
    * <i>protectAromaticAtomCount(true) prohibits the change of the
    * number of the aromatic atoms in a ring. </i> <P>
    *
    * <sup><sup/><B>default value: true. </B></sup>
    *
    * @param    protA boolean
    */
   public void protectAromaticAtomCount(boolean protA)
   {
     protectAromAtomCount = protA;
   }

   /**
    * true, if the number of the anti aromatic atoms should be protected. <P>
    *
    * <sup><sup/><B>default value: true. </B></sup>
    *
    * @param    protA boolean
    */
   public void protectAntiAromaticAtomCount(boolean protA)
   {
     protectAntiAromAtomCount = protA;
   }


   /**
    * When ketenAllowed == false the formation of oxoethenylidene group is protected. <P>
    * <sup><sup/><B>OX=CH-CH2 ==> OH-CH=C=CH2</B></sup> <BR>
    * <sup><sup/><B>default value: true. </B></sup>
    *
    * @param    allowKF boolean value
    */
   public void setKetenFormationAllowed(boolean allowKF)
   {
     ketenAllowed = allowKF;
   }


   public void setStdCanonicFlag(boolean stdCan)
   {
     stdCanonic = stdCan;
   }

   /**
    * this value is true, if the stereoinformation of the double bonds
    * should be preserved.
    */

   public void protectCT(boolean delct)
   {
     protectCTInfo = delct;
   }
   /**
    * If 'escc' is true, tautomerization is prohibited on the
    * neighbours of strict chiral centers. <P>
    * <sup><sup/><B>strict chiral center: </B></sup>
    * a chiral center in which each atoms and neighbour branches are
    * different. <P>
    * <sup><sup/><B>default: false </B></sup>
    *
    * @param    escc boolean
    */

   public void excludeStrictChiralCenter(boolean escc)
   {
     excludeSCC = escc;
   }

   /**
    * If 'ecc' is true, tautomerization is prohibited on the
    * neighbours of the chiral centers. <P>
    * default value: false
    *
    * @param    ecc boolean
    */

   public void excludeChiralCenter(boolean ecc)
   {
     excludeCC = ecc;
   }

   /**
    * If exclChg is true, the charged atoms are excluded
    * in real tautomerization.
    * default value: true
    */

   public void excludeChargedAtoms(boolean exclChg)
   {
     exclChgAtoms = exclChg;
   }

   /**
    * Builds a generator for the global search from every option flag; setters called after this
    * point have no effect until the next init.
    */
   private void initCalc(Molecule mm){
      canonicStruc = new Tautomerization();
      canonicStruc.setMolecule(mm);
      // false selects all tautomers rather than dominant ones; initDomCalc passes true.
      canonicStruc.setTakeDominantTautomers(false);
      canonicStruc.setTautomerPathLengthCriteria(pL);
      canonicStruc.setWigglyBondVisibility(showWigglyBond);
      canonicStruc.setProtectAmideGroups(protectAmideGroups);
      canonicStruc.setProtectAraDiaza(protectAraDiaza);
      canonicStruc.setRationalTautomerGeneration(ratTu);
      canonicStruc.setProtectSulfurAcidGroups(protectSulfuracidGroups);
      canonicStruc.setProtectCOOHGroups(protectCOOH);
      canonicStruc.setProtectGlyoximGroups(protectGlyoxim);
      canonicStruc.setProtectNitrosoGroups(protectNitroso);
      canonicStruc.setKetenFormationAllowed(ketenAllowed);
      canonicStruc.setStdCanonicFlag(stdCanonic);
      canonicStruc.setSymmetryFiltering(true);
      canonicStruc.setResChargeCalc(false);
      canonicStruc.setCanTaur(true);
      canonicStruc.setPartialNeutralization(partialNeutralization);
      canonicStruc.protectAromaticity(protectAromAtomCount);
      canonicStruc.excludeAntiAroma(protectAntiAromAtomCount);
      canonicStruc.protectCharge(exclChgAtoms);
      canonicStruc.setProtectDoubleBondStereo(protectCTInfo);
      canonicStruc.setProtectLabeledTetrahedralStereoCenters(excludeSCC);
      canonicStruc.setProtectAllTetrahedralStereoCenters(excludeCC);
      // With iteration enabled each cycle is capped at 100 species; the dominant search uses 200.
      if (itAllowed) canonicStruc.setMaxSpeciesCount(100);
      // A fresh Charge drops the per-molecule state left from scoring earlier tautomers.
      charge = new Charge();
   }

   /**
    * Dominant-tautomer variant of initCalc; it does not pass the resonance-charge,
    * standard-canonic or partial-neutralization settings.
    */
   private void initDomCalc(Molecule mm){
      canonicStruc = new Tautomerization();
      canonicStruc.setMolecule(mm);
      canonicStruc.setTakeDominantTautomers(true);
      canonicStruc.setSymmetryFiltering(true);
      canonicStruc.setCanTaur(true);
      canonicStruc.setTautomerPathLengthCriteria(pL);
      canonicStruc.setWigglyBondVisibility(showWigglyBond);
      canonicStruc.protectAromaticity(protectAromAtomCount);
      canonicStruc.excludeAntiAroma(protectAntiAromAtomCount);
      canonicStruc.protectCharge(exclChgAtoms);
      canonicStruc.setProtectDoubleBondStereo(protectCTInfo);
      canonicStruc.setProtectLabeledTetrahedralStereoCenters(excludeSCC);
      canonicStruc.setProtectAllTetrahedralStereoCenters(excludeCC);
      canonicStruc.setProtectAmideGroups(protectAmideGroups);
      canonicStruc.setProtectAraDiaza(protectAraDiaza);
      canonicStruc.setRationalTautomerGeneration(ratTu);
      canonicStruc.setProtectSulfurAcidGroups(protectSulfuracidGroups);
      canonicStruc.setProtectCOOHGroups(protectCOOH);
      canonicStruc.setProtectGlyoximGroups(protectGlyoxim);
      canonicStruc.setProtectNitrosoGroups(protectNitroso);
      canonicStruc.setKetenFormationAllowed(ketenAllowed);

      if (itAllowed) canonicStruc.setMaxSpeciesCount(200);
      charge  = new Charge();
   }

   /**
    * Restores the generator flags changed for the search and reapplies the explicit-hydrogen
    * protection saved in the first cycle, so later use of canonicStruc in getCanonicalTautomer
    * sees normal settings.
    */
   private void finishCalc(){
     canonicStruc.setResChargeCalc(false);
     canonicStruc.setCanTaur(false);
     canonicStruc.setTakeDominantTautomers(false);
     canonicStruc.protectExplicitHydrogens(expH);
   }

   /**
    * Null until getCanonicalTautomer fills it, and reset to null at the start of each calculation.
    */
   public int[] getcatIndx()
   {
    return catIndx;
   }

  /**
   * Calculates the canonical tautomer.
   *
   */

  public void calcCanonicalTautomer(){

    // Initialization
     bPolarScore = 0; bAromScore = 0; bDelocRScore = 0;bFGScore = 0;
     // Radical and proxy scores are minimized, so they start at MAXi; the maximized scores start
     // at 0, so a candidate must beat these baselines to be accepted.
     bRadicalScore = MAXi; bDelocScore = 0; bDelocProxyScore = MAXi;
     bSumChargeScore = 0;
     boolean find = true;
     int cycle = 0;
     // Cleared so that a previous run's result cannot be returned when this run finds nothing
     // better.
     canTau = null;
     int maxCycle;
     // Without iteration only one generate-and-score pass is made.
     if (calcDominantCanonic){
       initDomCalc(mol);
       if (itAllowed) maxCycle = 10;
       else maxCycle = 1;
     }
     else {
       initCalc(mol);
       if (itAllowed) maxCycle = 10;
       else maxCycle = 1;
     }
    bTauIndx = -1;
    // Generate all tautomerization forms and find the tautomer which
    // has the best score.
    while (find && cycle < maxCycle) {
       // Generates the tautomers of the generator's current molecule.
       canonicStruc.createDACouples();

       tCount = canonicStruc.getTCount();
       // A single form means there is nothing to choose; canTau stays null and
       // getCanonicalTautomer falls back to the input.
       if (cycle == 0 && tCount == 1) {
        finishCalc();
        return;
       }
       // The first cycle saves the explicit-hydrogen flag, turns protection off for the search and
       // fixes atomCount, which sizes every per-atom array in later cycles too.
       if (cycle == 0) {
          expH = canonicStruc.getExplicitHFlag();
          canonicStruc.protectExplicitHydrogens(false);
          atomCount = canonicStruc.getImplicitizedAtomCount();
          catIndx = null;
       }
       if (canonicStruc.getCriticalErrorFlag()) {
        finishCalc();
        return;
       }
       tCount = canonicStruc.getTCount();
       // The loop continues only if this cycle accepts a strictly better tautomer.
       find = false;
       // Calculates the score of the tautomers
       if (tCount > 1) {
        setScoreOfTautomers();
        if (canonicStruc.getCriticalErrorFlag()) {
         finishCalc();
         return;
        }
        // -1 when every form is flagged unstable or none beats the zero baseline, for example when
        // all aromScore values are 0 and all fgScore values are negative.
        int tauInd = getLargestFitIndex();
        // Strict improvement over the best so far is required; a full tie stops the iteration.
        if (isMoreFit(bAromScore,bPolarScore,bFGScore,bDelocScore,
           bDelocProxyScore,bDelocRScore,bRadicalScore,bSumChargeScore,tauInd))
        {
	 bPolarScore = actPolarScore;
         bAromScore = actAromScore;
         bDelocRScore = actDRScore;
         bFGScore = actFGScore;
         bRadicalScore = actRadicalScore;
         bDelocScore = actDelocScore;
         bDelocProxyScore = actDelocProxyScore;
         bSumChargeScore = actSumChargeScore;
         mol = canonicStruc.getTMolecule(tauInd);
         // Aromatized before cloning so the next cycle and canTau both start from the aromatic
         // form.
         mol.aromatize(2);
         canTau = mol.cloneMoleculeWithDocument();
         find = true;
	 // A new generator on the accepted tautomer is needed only when another cycle can follow.
	 if (!calcDominantCanonic){
	  if (itAllowed) initCalc(mol);
         }
	 else {
	   if (itAllowed) initDomCalc(mol);
	 }
         // The last form stands for the generator's own reference, which is stored as -1.
         if (tauInd == tCount-1) bTauIndx = -1;
	 else bTauIndx = tauInd;
        }
       }
       cycle++;
    }
    // The calculation has finished.
    finishCalc();
  }

  // This sub calculates a score for all tautomers.
  // setAtomSphere - calculates the polarizability of the atom spheres.
  // setDelocScore - calculates the number of delocalizable atoms.
  // setAromCountScore - calculates the number of aromatic or SA atoms
  // setFGScore - defines the functional groups weightning factor
  // countOfSp3CCBond - count the single bonded sp3 carbon-carbon bonds

  private void setScoreOfTautomers () {

   // Arrays are reallocated each cycle because tCount changes between cycles; usedAtom is sized by
   // the atomCount fixed in the first cycle.
   polarScore = new double[tCount];
   fgScore = new double[tCount];
   delocScore = new double[tCount];
   delocProxyScore = new int[tCount];
   aromScore = new double[tCount];
   delocRScore = new int[tCount];
   radicalScore = new double[tCount];
   usedAtom = new int[atomCount];
   sumCharge = new double[tCount];
   bondInfo = new int[tCount][];
   unstableForm = new boolean[tCount];
   oneTauHBinfo = new int[tCount][];


    // set scores in all tautomerization forms
   for (int i=0;i<tCount;i++) {
    unstableForm[i] = false;
    Molecule m0 = canonicStruc.getTMolecule(i);
    // Added onto a freshly zeroed array, so this is simply the tautomer's radical count.
    radicalScore[i] += (double)canonicStruc.getRadCount(i);
    // Charge reads the aromatized structure, so the molecule must be aromatized before setMolecule
    // and calcCharges.
    m0.aromatize(2);
    charge.baseInfoAvailable = false;
    charge.setAromatizationType(2);
    charge.setMolecule(m0);
    charge.calcCharges();
    // Bond records are sized before countOfSp3CCBond writes into them.
    initBondInfo(m0,i);
    initHBinfo(i);
    // Must run after calcCharges, because it overwrites delocAble for hyperconjugated atoms so
    // they no longer count as delocalizable.
    excludeHConjAtoms();
    // Any error from the generator or the charge step aborts all scoring; the flag makes
    // calcCanonicalTautomer return too.
    if (canonicStruc.getCriticalErrorFlag()||charge.getCriticalErrorFlag()){
     finishCalc();
     canonicStruc.setCriticalErrorFlag(true);
     return;
    }
    canonicStruc.setUnProtectetedHuckelRings(charge,m0);
    polarScore[i] = 0;
    delocScore[i] = 0;
    delocRScore[i] = 0;
    fgScore[i] = 0;
    delocProxyScore[i] = 0;
    sumCharge[i] = 0;
    // Island marks are reset per tautomer so every island is scored again for this form.
    for (int j=0; j< atomCount; j++) usedAtom[j] = -1;
    delAtomCount = 0;
    for (int j=0;j<atomCount;j++) {
      if (charge.delocAble[j] == 1) {
         delAtomCount ++;
       if (!getRatTauFlag()){
         // Shell count atomCount puts no practical limit on the breadth-first search; 0.75 is the
         // per-shell decay.
         polarScore[i] += setAtomSphere(j, atomCount, 0.75);
         // Reads sphere and sAtom filled by the setAtomSphere call just before, so these two calls
         // must stay in this order.
         delocProxyScore[i] += setDelocProxyScore(j);
         setDelocScore(m0, j, atomCount, i);
         // A ring atom counts here only when it has a double-bonded heavy neighbour.
         if (charge.isInRing()[j] && isDBonded(j)) delocRScore[i]++;
       }
      }
      MolAtom a = m0.getAtom(j);
      // setFGScore branches on actCHG, so it must be set before that call.
      actCHG = a.getCharge();
      if (actCHG != 0) sumCharge[i] += Math.abs(charge.getTotalCharge(j));
      setFGScore(m0,j,i);
      // Aromatic atoms that the generator marks in upari lower the group score by 0.6 each.
      if  (charge.isArA(j) && canonicStruc.upari[j]) fgScore[i] += -0.6;
    }
    if (!getRatTauFlag()) setAromCountScore(m0,i);
    // Each counted sp3 C-C pairing costs 0.1; three pairings subtract 0.3 from fgScore.
    int f = countOfSp3CCBond(m0,i);
    fgScore[i] += (-0.1)*f;
    if (getRatTauFlag()) setUnstableCCBondFlag(i,m0);
   }
   if (getRatTauFlag()){

   }
  }

  /**
   * Marks tautomer ti unstable when any bond index that is sp3 C-C in the reference form is not
   * sp3 C-C here and isException does not excuse it. Comparing by index relies on all tautomers
   * sharing one bond numbering.
   */
  private void setUnstableCCBondFlag(int ti, Molecule m)
  {
   int refIndex = tCount-1;
   // The reference form's bond record is built once, on first use.
   if (bondInfo[refIndex] == null) setReferenceBonds();
   int L = bondInfo[refIndex].length;
   boolean find = false;
   for (int bi=0; bi<L && !find;bi++){
    int ref = bondInfo[refIndex][bi];
    if (ref == 1 && bondInfo[ti][bi] != 1 && !isException(bi,ti,m)){
     unstableForm[ti] = true;
     find = true;
    }
   }
  }

  private void setReferenceBonds()
  {
   int refIndex = tCount-1;
   Molecule m = canonicStruc.getTMolecule(refIndex);
   initBondInfo(m,refIndex);
   countOfSp3CCBond(m,refIndex);
  }
  /**
   * Excuses a lost bond when an end atom has a double-bonded partner (taken from actAtom as set by
   * isDBonded) with a neighbour flagged in oneTauHBinfo as a vinyl or phenol OH for this tautomer.
   */
  private boolean isException(int bIndx, int ti, Molecule m)
  {
   MolBond mb = m.getBond(bIndx);
   MolAtom a1 = mb.getAtom1();
   MolAtom a2 = mb.getAtom2();
   int a1i = m.indexOf(a1);
   int a2i = m.indexOf(a2);
   if (isDBonded(a1i)){
    int L = charge.cHtab[actAtom].length;
    for (int i=0; i<L; i++){
      int nb = charge.cHtab[actAtom][i];
      if (nb < atomCount && oneTauHBinfo[ti][nb] != 0) return true;
    }
   }
   else if (isDBonded(a2i)){
    int L = charge.cHtab[actAtom].length;
    for (int i=0; i<L; i++){
      int nb = charge.cHtab[actAtom][i];
      if (nb < atomCount && oneTauHBinfo[ti][nb] != 0) return true;
    }
   }
   return false;
  }
  private void initBondInfo(Molecule m0, int ti){
   int z = m0.getBondCount();
   bondInfo[ti] = new int[z];
  }

  /**
   * Clears the vinyl-OH marks of one tautomer before setFGScore sets them again.
   */
  private void initHBinfo(int ti)
  {
   oneTauHBinfo[ti] = new int[atomCount];
   for (int i=0; i<atomCount; i++)
   {
    oneTauHBinfo[ti][i] = 0;
   }
  }

  /**
   * Sizes one bond record per molecule for the calcTautomerScore path.
   */
  private void initBondInfo(Molecule[] m){
    for (int i=0; i<m.length; i++){
    int z = m[i].getBondCount();
    bondInfo[i] = new int[z];
    }
  }

  /**
   * Marks the bond between the two atoms, and does nothing if they are not bonded.
   */
  private void setBondInfo(Molecule m, MolAtom[] ma, int ti){
   int z = getBondIndex(m,ma);
   if (z != -1) bondInfo[ti][z] = 1;
  }

  /**
   * Debug output of one tautomer's bond record to standard error.
   */
  private void  printBondInfo(int ti){
   for (int i=0; i<bondInfo[ti].length;i++) System.err.print(bondInfo[ti][i]+", ");
   System.err.println();
  }
 /**
  * Debug output of the unstable flags to standard error.
  */
 private void  printUnstableFlag(){
   for (int i=0; i<unstableForm.length;i++) System.err.print(unstableForm[i]+", ");
   System.err.println();
  }

  // Checks for a double bonded neighbour and stores it in actAtom.
  private boolean isDBonded(int ai){
   // Only the first double-bonded heavy neighbour is reported; on false, actAtom keeps its earlier
   // value.
   for (int i=0; i<charge.cHtab[ai].length;i++){
     int nb = charge.cHtab[ai][i];
     if (nb < atomCount && getBondType(ai, nb) == 2) {
        actAtom = nb;
        return true;
      }
    }
    return false;
   }

  /**
   * Missing hyperconjugation data is recorded as a critical error on the Charge object, and the
   * caller then aborts.
   */
  private void excludeHConjAtoms(){
    for (int i=0; i<atomCount; i++){
     if (charge.hconj == null) {
       charge.setCriticalErrorFlag(true);
       return;
     }
     if (charge.hconj[i] ==1) charge.delocAble[i] = -1;
    }
  }

  /**
   * Sums weights over atoms that have an aromatic bond: 1.0 for a plain aromatic atom, lower
   * weights for atoms carrying certain polar group codes, exocyclic double bonds or NH groups. A
   * benzene ring of six unsubstituted carbons scores 6.0.
   */
  private void setAromCountScore(Molecule m0,int ti){
   m0.aromatize(2);
   aromScore[ti] = 0;
   for (int j=0; j<atomCount;j++){
    MolAtom a = m0.getAtom(j);
    if (a.hasAromaticBond()) {
     if (charge.getPolarGroups().carboxy[j] == 1) aromScore[ti] +=0.5;
     else if (charge.getPolarGroups().carboxy[j] == 2) aromScore[ti] +=1.5;
     else if (charge.getPolarGroups().carboxy[j] == 200 || charge.getPolarGroups().carboxy[j] == 500) aromScore[ti] +=  1.5;
     else if (isExocyclicBond(j)){
       // actExoAtom was set by the isExocyclicBond call in the condition; an exocyclic oxygen
       // scores 0.5 and any other partner 0.25.
       int pc = charge.atomArray[actExoAtom].getAtno();
       if (pc == 8) aromScore[ti] += 0.5;
       else aromScore[ti] += 0.25;
     }
     else if (isNH(j) && !isPyrroleLikeN(j)) aromScore[ti] += 0.5;
     else aromScore[ti] += 1.0;
   }
  }
 }

  /**
   * Picks the stable tautomer that is best in strict priority order: higher aromScore, higher
   * fgScore, lower radicalScore, higher delocRScore, lower delocProxyScore, higher delocScore,
   * higher polarScore, then higher sumCharge. With aromScore 6.0 for two forms and fgScore 1.0 and
   * 2.5, the second wins. On a full tie the earlier index is kept, except that with the rat flag
   * the last form is taken.
   */
  private int getLargestFitIndex(){
   actAromScore = 0; actFGScore = 0; actRadicalScore = MAXi;actPolarScore = 0;
   actDelocScore = 0; actDelocProxyScore = MAXi;actSumChargeScore = 0;
   int maxIndex = -1;
   for (int i=0; i< tCount; i++){
    if (!unstableForm[i]){
     if (aromScore[i] > actAromScore)
      {
        actAromScore = aromScore[i];
        actDRScore = delocRScore[i];
        actFGScore = fgScore[i];
        actRadicalScore = radicalScore[i];
        actDelocScore = delocScore[i];
        actDelocProxyScore = delocProxyScore[i];
        actPolarScore = polarScore[i];
        actSumChargeScore = sumCharge[i];
        maxIndex = i;
      }
     else if (aromScore[i] == actAromScore){
       if (fgScore[i] > actFGScore) {
        actFGScore = fgScore[i];
        actRadicalScore = radicalScore[i];
        actDRScore = delocRScore[i];
        actDelocScore = delocScore[i];
        actDelocProxyScore = delocProxyScore[i];
        actPolarScore = polarScore[i];
        actSumChargeScore = sumCharge[i];
        maxIndex = i;
       }
       else if (fgScore[i] == actFGScore) {
          if (radicalScore[i] < actRadicalScore){
           actRadicalScore = radicalScore[i];
           actDRScore = delocRScore[i];
           actDelocScore = delocScore[i];
           actDelocProxyScore = delocProxyScore[i];
           actPolarScore = polarScore[i];
           actSumChargeScore = sumCharge[i];
           maxIndex = i;
         }
         else if (radicalScore[i] == actRadicalScore){
           if (delocRScore[i] > actDRScore){
            actDRScore = delocRScore[i];
            actDelocScore = delocScore[i];
            actDelocProxyScore = delocProxyScore[i];
            actPolarScore = polarScore[i];
            actSumChargeScore = sumCharge[i];
            maxIndex = i;
           }
           else if (delocRScore[i] == actDRScore){
             if (delocProxyScore[i] < actDelocProxyScore){
              actDelocScore = delocScore[i];
              actDelocProxyScore = delocProxyScore[i];
              actPolarScore = polarScore[i];
              actSumChargeScore = sumCharge[i];
              maxIndex = i;
             }
            else if (delocProxyScore[i] == actDelocProxyScore)
            {
              if (delocScore[i] > actDelocScore){
               actDelocScore = delocScore[i];
               actPolarScore = polarScore[i];
               actSumChargeScore = sumCharge[i];
               maxIndex = i;
              }
             else if (delocScore[i] == actDelocScore){
               if (polarScore[i] > actPolarScore){
                actPolarScore = polarScore[i];
                actSumChargeScore = sumCharge[i];
                maxIndex = i;
               }
               else if (polarScore[i] == actPolarScore){
                 if (sumCharge[i] > actSumChargeScore){
                   actSumChargeScore = sumCharge[i];
                   maxIndex = i;
                  }
                 else if (sumCharge[i] == actSumChargeScore) {
                  // Lets the reference form win a complete tie when rational tautomer generation
                  // is on.
                  if (getRatTauFlag() && tCount == i+1)
                   maxIndex = i;
                 }
                }
               }
            }
          }
         }
        }
       }
      }
     }
      return maxIndex;
  }

  /**
   * Applies the same priority order as getLargestFitIndex to the candidate's act scores against
   * the best values passed in. The parameters are aromatic (p1), polar (p2), group (p3),
   * delocalization (p4), proxy (p5), ring-delocalization (p6), radical (p7) and charge (p8).
   */
  private boolean isMoreFit(double p1,double p2, double p3, double p4,
     int p5, int p6,double p7, double p8,int tauInd)
  {
   if (tauInd == -1) return false;
   if (actAromScore>p1) return true;
   if (actAromScore==p1)
      {
       if (actFGScore>p3) return true;
       if (actFGScore==p3){
        if (actRadicalScore<p7) return true;
        if (actRadicalScore==p7){
         if (actDRScore>p6) return true;
         if (actDRScore == p6){
          if (actDelocProxyScore<p5) return true;
          if (actDelocProxyScore==p5){
           if (actDelocScore>p4) return true;
           if (actDelocScore==p4){
            if (actPolarScore>p2) return true;
            if (actPolarScore==p2){
             if (actSumChargeScore>p8) return true;
            }
           }
          }
         }
        }
       }
      }
     // Equal on every criterion counts as not fitter, which ends the iteration.
     return false;
  }

  // setAtomSphere sets the polarizability of atoms

  private double setAtomSphere(int atom, int shellCount, double dFact){
    // Breadth-first search from atom over the connection table, followed by an estimate of
    // 4*(weighted polarizability sum)^2 divided by the sum of radius terms. Each shell is weighted
    // by dFact^(distance-1): with 0.75, neighbours count 1, second neighbours 0.75, third
    // neighbours 0.5625.
    final int MAXSPHERE = shellCount;
    // This local variable hides the actAtom field, so the search does not disturb the field.
    int actAtom = atom; // current atom standing in the focus of the sphere
    sphereSize = 0;
    int hCount = 0;
    // sAtom and sphere are left in fields because setDelocProxyScore reads them next.
    sAtom = new int[atomCount]; // distance of atoms from the current atom
    sphere = new int[atomCount]; // atoms of the spheres
    for (int i=0; i<atomCount; i++) sphere[i] = -1;
    int distance = 1; // distance from the current atom
    boolean sChange = true;
    double hInc = 0.0;


    // sphere doubles as the queue: index i walks it while new atoms are appended at sphereSize.
    for (int i =0; (distance < MAXSPHERE+1) & sChange; i++){
      sChange = false;
      if (actAtom != -1) {
        int length = charge.cHtab[actAtom].length;
        for (int j=0; j<(length); j++) {
	  int sphereAtom = charge.cHtab[actAtom][j];
          if (sphereAtom < atomCount){
   	   // A zero distance means not yet reached; the start atom also has 0 and is excluded
   	   // explicitly.
   	   if ((sAtom[sphereAtom] == 0)&(sphereAtom != atom)) {
	     sAtom[sphereAtom] = distance;
             sphere[sphereSize] = sphereAtom;
             sphereSize++;
	   }
	  }
          else{
           // implicit hydrogen
           hCount++;
           // An implicit hydrogen found while expanding an atom at distance d-1 gets weight
           // 0.314*dFact^(d-2): 0.314 on the start atom, 0.2355 on a direct neighbour.
           hInc += 0.314*Math.pow(dFact,distance-1);
         }
        }
      }
      // The next atom to expand is the next queued one; a -1 slot means the queue ran out.
      if (sphere[i] != -1) {
        actAtom = sphere[i];
        distance = sAtom[actAtom]+1;
	sChange = true;
      }
      else sChange = false;
          // Stops once every atom slot has been expanded.
          if (i+1 == atomCount) sChange = false;
      }

      double sum1=0,sum2=0;

      // The results of a call: polarizability value & average van der Waals radius of
      // an atom
      double []res = {0,0,0};
      double apol = 0;
      AtomPolarizabilityTautomter atomPol = new AtomPolarizabilityTautomter(charge);
      for (int i=0; i< sphereSize; i++){
        int a = sphere[i];
        distance = sAtom[a];
        res = atomPol.getPolarizabilityParameter(a);
        sum1 += Math.pow(dFact,distance-1)*res[0];sum2+= res[1];
      }
      // Each implicit hydrogen adds 1 to the denominator alongside the heavy atoms' radius terms.
      sum2+= hCount;
      sum1=Math.pow((sum1+hInc),2);
      apol = (4*sum1)/sum2;
      return apol;
  }

  // this sub scores the delocalization island of an atom

  private void setDelocScore(Molecule m0, int ai, int maxDist,int ti){
    // Scores a whole delocalization island only when its start atom is unscored. Members add 1.0
    // to 2.0 by their ring and neighbour situation, and acyclic members with three delocalizable
    // neighbours add 0. The tautomer keeps its largest island score, not the sum: an acyclic
    // four-atom chain without branching scores 4.0.
    double s = 0;
    if (usedAtom[ai] == UNKNOWN)
   {
    charge.getDelocalizationIsland(ai,maxDist);
    s = 0;
    int size = charge.getSphereSize();
    for (int i=0; i< size; i++)
    {
     int a = charge.sAtoms[i];
     int delocNBCount = isCrossAtom(m0, a);
     if (charge.isInRing()[a])
      {
       if (delocNBCount == 3) s += 1.1;
       else if (isThreeRingCentered(a))
       {
	if (isDoubleThreeCentered(m0,a)) s += 2.0;
	else if (delocNBCount == 2) s +=1.2;
	else s += 1.5;
       }
       else if (isRingAliBond(m0, a)) s += 1.2;
       else s += 2.0;

      }
     else{ // acyclic
      //if 3 delocalizable neigbours, add 0
      if (delocNBCount == 3) s+= 0.0;
      else s+= 1.0;
      }
      // Marking every member stops later atoms of the same island from scoring it again.
      usedAtom[a] = KNOWN;
    }
    if (delocScore[ti] < s) delocScore[ti] =s;
   }
  }

  /**
   * For an atom with exactly three connection-table entries (implicit hydrogens included), returns
   * how many of them are delocalizable heavy atoms; any other atom returns 0.
   */
  private int isCrossAtom(Molecule m0, int a){
   int c = 0;
   if (charge.cHtab[a].length != 3) return 0;
   for (int i=0; i< charge.cHtab[a].length; i++)
   {
    int nb = charge.cHtab[a][i];
    if (nb < atomCount && charge.delocAble[nb] == 1) c++;
   }
   if (c == 3) {
         int c1 = 0;int c2 = 0;
         for (int i=0; i< charge.cHtab[a].length; i++){
           int nb = charge.cHtab[a][i];
           if (getBondType(a,nb) ==  1) c1++;
           else if (getBondType(a,nb) ==  2) c2++;
         }
         if (c1 == 2 && c2 == 1) return 3;
    }
    return c;
   }

   /**
    * True only when exactly three heavy neighbours are ring atoms.
    */
   private boolean isThreeRingCentered(int a){
    int c = 0;
    for (int i=0; i< charge.cHtab[a].length; i++)
    {
     int nb = charge.cHtab[a][i];
     if (nb < atomCount &&  charge.isInRing()[nb]) c++;
    }
    if (c == 3) return true;
     return false;
   }

   /**
    * True when a double-bonded, delocalizable ring neighbour is itself surrounded by three ring
    * atoms.
    */
   private boolean isDoubleThreeCentered(Molecule m0, int a){
    for (int i=0; i< charge.cHtab[a].length; i++)
    {
     int nb = charge.cHtab[a][i];
     if (nb < atomCount && charge.delocAble[nb] == 1 && charge.isInRing()[nb] && getBondType(a,nb)==2){
       if (isThreeRingCentered(nb)) return true;
     }
    }
    return false;
   }

   /**
    * True when the atom has a double bond to a delocalizable acyclic neighbour.
    */
   private boolean isRingAliBond(Molecule m0, int a){
    for (int i=0; i< charge.cHtab[a].length; i++)
    {
     int nb = charge.cHtab[a][i];
     if (nb < atomCount && charge.delocAble[nb] == 1 && !charge.isInRing()[nb] && getBondType(a,nb)==2) return true;
    }
    return false;
   }

   /**
    * Finds a double bond to a non-aromatic heavy neighbour; callers read the partner from
    * actExoAtom right after a true result.
    */
   private boolean isExocyclicBond(int a)
   {
    actExoAtom = -1;
    for (int i=0; i< charge.cHtab[a].length; i++)
    {
     int nb = charge.cHtab[a][i];
     if (nb < atomCount && !charge.isArA(nb) && getBondType(a,nb)==2){
       actExoAtom = nb;
       return true;
     }
    }
    return false;
   }

  /**
   * Adds group-stability increments for one atom. Atoms are taken in this order: ketene carbons,
   * atoms with a polar group code, aromatic atoms, semi-aromatic atoms, cations, atoms with a
   * double bond, hyperconjugated atoms, then overloaded carbons. Only the first matching branch
   * applies. Numeric codes come from charge.getPolarGroups() and are compared as given.
   */
  private void setFGScore(Molecule m0, int ai, int ti)
   {
    if (isKeteneCarbon(m0, ai)) fgScore[ti] += -0.5;
    else if (charge.getPolarGroups().carboxy[ai] != -1)
    {
     int type = charge.getPolarGroups().carboxy[ai]; // carboxy group type
     int prop = charge.getPolarGroups().groupProperty[ai];
     int gType = charge.getPolarGroups().groupType[ai];
     // The checks before the code cascade add on top of whichever code branch follows.
     if (isAlphaDiketo(ai)) fgScore[ti] += -1.5;
     if (isPyrroleLikeN(ai)) fgScore[ti] += getAraAzaInc(ai);
     if (charge.getSymbol(ai).equals("N"))
     {
      fgScore[ti] += getHydrazinAzaInc(ai);
      if (isUnstableYlide(ai,type,gType)) fgScore[ti] +=-3.0;
     }
     if (type==2|| type==1830) fgScore[ti] += 1.0;
     else if (type==100||type==1300) fgScore[ti] += 1.0;
     else if (type== 600||type== 700) {
      if (prop !=3500) fgScore[ti] += 1.0;
     }
     else if (type== 300){
        if (gType== 870) fgScore[ti] += -0.5;
        else  if (prop==600 || prop ==800){}
        else fgScore[ti] += 1.0;
     }
     else if (gType== 850) fgScore[ti] += 1.5;
     else if (type== 1000) {
        fgScore[ti] += 1.0;
        if (isLonelyROR(ai)) fgScore[ti] += -1.0;
     }
     else if (type==400||type== 800) fgScore[ti] += 1.0;
     else if (type== 1700&&prop==3200) fgScore[ti] += -1.0;
     else if (type== 1700&&prop== -1) fgScore[ti] += 0.5;
     else if (type== 200&&prop==409) fgScore[ti] += 1.0;
     else if (type== 500&&(prop==409 ||prop== 410||prop== 411)) {
        fgScore[ti] += 1.0;
        if (isBetaPhenolOH(ai)) fgScore[ti] += 1.5;
     }
     else if (type== 200&&prop==410) fgScore[ti] += 1.0;
     else if (type== 200&&prop==411) fgScore[ti] += 1.0;
     else if (prop== 700) fgScore[ti] += 1.0;
     else if (type== 1) {
       // For a negatively charged atom (unless the property code is 1100), carbon adds nothing and
       // any other element adds 1.0.
       if (actCHG <0&&prop!=1100){if (charge.getSymbol(ai).equals("C")) fgScore[ti] += 0.0; else  fgScore[ti] += 1.0;}
       else{
         fgScore[ti] += 1.0;
         if (isBetaVinilOHExist(ai)) fgScore[ti] += 1.5;
         else if (isLonelyKeto(ai)) fgScore[ti] += -0.25;
         if (isAraBetaNbExist(ai)) fgScore[ti] += 0.5;
         // isRingBetaDiketo sets actBeta, which isBetaHExist then reads; the && order keeps that
         // valid.
         if (isRingBetaDiketo(ai)&& isBetaHExist( actBeta)) fgScore[ti] += 0.5;
         // isGammaVinilOHExist sets actAlpha, actGamma and, through isVinilOH or isPhenolOH,
         // actVinilOH; all three are read in this block.
         if (isGammaVinilOHExist(ai) && !isTheSameRing(actAlpha,actGamma)){
          // Records the OH atom so that isException can later excuse bonds next to it.
          oneTauHBinfo[ti][actVinilOH] = 1;
          // An exocyclic vinyl OH earns 0.5; any other earns 1.5.
          if (isExoCyclicVinilOH( ai, actAlpha, actBeta)) fgScore[ti] += 0.5;
          else fgScore[ti] += 1.5;
         }
       }
      }
     else if (prop== 422) fgScore[ti] += 1.0;
     else if (type== 1600) fgScore[ti] += 1.0;
     else if (type== 1500) fgScore[ti] += 1.0;
     else if (type== 1200) {
        fgScore[ti] += 0.45;
        if (isUnstableNitrozoResonant(ai,gType)) fgScore[ti] += -3.0;
     }
     else if (type== 900) {
       if (isSemiAraEsterCanBeFormed(m0, ai)) fgScore[ti] += -0.5;
       else{
        if (prop == 950) {
         if (isBetaKetoExist(ai)) fgScore[ti] += 1.5;
         else if (isGammaKetoExist( ai)&&!isTheSameRing(actAlpha,actGamma)) fgScore[ti] += 1.5;}
        else{
         if (gType== 2500) {
          if (isGammaElectronSenderExist(ai)) fgScore[ti] += 0.25;
          // isPreAmide costs 3.0, otherwise isPrePhosphine costs 1.0, and the 0.5 below is added
          // either way.
          if (isPreAmide(ai,m0)) fgScore[ti] += -3.0;
          else if (isPrePhosphine(ai,m0)) fgScore[ti] += -1.0;
          fgScore[ti] += 0.5;
          boolean exo = false;
          if (isExoCyclicVinilOH(ai)){fgScore[ti] += -0.5;exo = true;}
          if (isBetaKetoExist(ai)) fgScore[ti] += 1.5;
          else if (isGammaKetoExist(ai)&&!isTheSameRing(actAlpha,actGamma)) {
            if (exo){
             // actGamma is the keto root set by isGammaKetoExist in the condition above.
             if (charge.getPolarGroups().carboxy[actGamma] == 200) fgScore[ti] += 1.5;
             else fgScore[ti] += 0.5;
            }
           else fgScore[ti] += 1.5;
          }
          }else {if  (isInstableXHAlcohol(ai,m0))fgScore[ti] += -2.0;}
         }
        }
     }
     else if (type== 950)  {
       if (gType== 2500  && isGammaKetoExist(ai)&&!isTheSameRing(actAlpha,actGamma)) fgScore[ti] += 1.5;
     }
     else if (type== 880) { if (prop == 550 ) fgScore[ti] += 0.5;}
     else if (type==1100 && charge.isArA(ai)){
      // Scores the atom's smallest aromatic ring by whether any ring atom has an exocyclic double
      // bond to a non-carbon.
      int y = charge.findSmallestAraRing(ai);
      if (isKetoAraRing(y)) fgScore[ti] += 1.0;
     }
    }
    else if (charge.isArA(ai)){
     // Neutral aromatic atoms: an exocyclic double bond earns 0.5, an NH at a three-way aromatic
     // junction 1.5, nitrogen the pyrrole increment, anything else 1.0.
     if (actCHG == 0){
      if (isExocyclicBond(ai)) fgScore[ti] += 0.5;
      else if (isCrossEndedAraNH(ai)) fgScore[ti] += 1.5;
      else if (charge.getSymbol(ai).equals("N")) {fgScore[ti] += getPyrroleInc(ai);}
      else fgScore[ti] += 1.0;
     }
     else if (actCHG != 0){
      if (charge.getSymbol(ai).equals("C")) fgScore[ti] += 0.5;
      else  fgScore[ti] += 0.85;
     }
    else  fgScore[ti] += 0.85;
   }
   else if (charge.sAra[ai] == 1)
    {
     if (actCHG == 0)
     {
      if (isExocyclicBond(ai)) fgScore[ti] += 0.5;
      else fgScore[ti] += 1.0;
     }
     else if (actCHG !=0)
     {
      if (charge.getSymbol(ai).equals("C")) fgScore[ti] += 0.5;
      else  fgScore[ti] += 0.85;
     }
    else  fgScore[ti] += 0.85;
    }

   else if (actCHG > 0)
   {
    if (charge.getSymbol(ai).equals("N"))
    {
       if (isEXoNbExist(ai,m0)) fgScore[ti] += -0.5;
     }
    else{
      // The nested if has no braces: only a non-carbon atom with a double-bonded neighbour and a
      // metal neighbour gains 1.0.
      if (!charge.getSymbol(ai).equals("C") && isDBonded(ai))
      if (isMetalNbExist(ai,m0)) fgScore[ti] += 1.0;
      }
   }
   else if(isDBonded(ai))
   {
    // isKetoNbExist receives the double-bond partner that isDBonded just stored in actAtom.
    if (isKetoNbExist(ai,actAtom, false)) fgScore[ti] += 1.0;
    if (charge.getSymbol(ai).equals("C"))
    {
     if (isEXoAliDBExist(ai, m0)) fgScore[ti] += -0.5;
    }
   }
   else if (charge.hconj[ai] == 1) fgScore[ti] += 0.5;
   else{
     if (isOverLoadedCarbon(ai)) fgScore[ti] += -0.5;
   }
  }


  /**
   * A carbon with four connection entries is overloaded when at least three of its heavy
   * neighbours carry group code 1.
   */
  private boolean isOverLoadedCarbon(int ai)
  {
   if (!charge.getSymbol(ai).equals("C")) return false;
   int L = charge.cHtab[ai].length;
   int type;
   int j =0;
   if (L==4){
    for (int i=0; i<L;i++)
    {
      int nb = charge.cHtab[ai][i];
      if (nb < atomCount){
       type = charge.getPolarGroups().carboxy[nb];
       if (type == 1) j++;
      }
    }
   }
   if (j>=3) return true;
   return false;
  }



  /**
   * For code 1880, requires both a negatively charged non-oxygen neighbour and a neutral oxygen
   * neighbour.
   */
  private boolean isUnstableYlide(int ai, int type, int gType)
  {
   boolean cond1 = false;
   boolean cond2 = false;
   if (type == 1880)
   {
    for (int i=0; i<charge.cHtab[ai].length; i++)
    {
     int nb = charge.cHtab[ai][i];
     if (nb < atomCount){
       if (charge.atomArray[nb].getCharge() < 0){
       if (charge.atomArray[nb].getAtno() != 8) cond1 = true;
      }
      else if (charge.atomArray[nb].getCharge() == 0
        && charge.atomArray[nb].getAtno() == 8) cond2 = true;
      }
     }
    if (cond1 && cond2) return true;

   }
  return false;
 }

  private boolean isUnstableNitrozoResonant(int ai, int gType)
  {

   if (gType == 2200) return true;
   return false;
  }

  /**
   * Three-connected neutral and two-connected anionic nitrogens get the aromatic-aza increment;
   * other nitrogens get 1.0.
   */
  private double getPyrroleInc(int ai)
  {
    int L = charge.cHtab[ai].length;
    int chg = charge.atomArray[ai].getCharge();
    if ((L == 3 && chg == 0)|| (L==2 &&chg==-1)) return getAraAzaInc(ai);
    return 1.0;
  }
  /**
   * Maps isAraAza's result: 1 gives 1.5, 2 gives -0.5, anything else 1.0.
   */
  private double getAraAzaInc(int n)
  {
    int t = isAraAza(n);
    if (t==1) return 1.5;
    if (t==2) return -0.5;
    return 1.0;
  }

 private boolean isBetaHExist(int beta)
   {
    if (charge.atomArray[beta].getImplicitHcount() != 0) return true;
    return false;
  }

  /**
   * The atom must be terminal with a double bond to a ring root, and another keto root two bonds
   * away must lie in the same ring. isBetaRingKetoExist leaves actBeta on the middle atom for the
   * caller.
   */
  private boolean isRingBetaDiketo(int ketoOx)
  {
   int ketoroot1, ketoroot2;
   int L = charge.cHtab[ketoOx].length;
   if (L!= 1) return false;
   for (int i=0; i< L; i++)
   {
    ketoroot1 = charge.cHtab[ketoOx][i];
    if (ketoroot1 < atomCount && ketoroot1 != ketoOx && getBondType(ketoOx,ketoroot1)==2)
     if (isBetaRingKetoExist(ketoroot1))
    {
      ketoroot2 =  actAtom;
      if (isTheSameRing(ketoroot1,ketoroot2)) return true;
    }
   }
   return false;
  }

 /**
  * Searches the ring root's neighbours' neighbours for another ring keto root, and on success
  * fills actAtom, actAlpha, actBeta and actGamma.
  */
 private boolean isBetaRingKetoExist(int ketoroot1)
 {
  if (!charge.isInRing()[ketoroot1]) return  false;
  int ketoroot2;
  int L = charge.cHtab[ketoroot1].length;
  for (int i=0; i<L; i++)
  {
   int nb = charge.cHtab[ketoroot1][i];
   if (nb< atomCount)
      {
        for (int j=0; j< charge.cHtab[nb].length; j++)
        {
         ketoroot2 = charge.cHtab[nb][j];
         if (ketoroot2 < atomCount && ketoroot2 != ketoroot1&& charge.isInRing()[ketoroot2])
          if (isKetoRoot( ketoroot2)) { actAtom = ketoroot2; actAlpha = ketoroot1; actBeta = nb; actGamma =  ketoroot2;return true;}
        }
      }
    }
  return false;
 }

  /**
   * True when any connection entry is a heavy atom other than ai itself.
   */
  private boolean isRingConnected(int ai)
   {
    int root;
    int L = charge.cHtab[ai].length;
    for (int i=0; i<L; i++)
    {
     root = charge.cHtab[ai][i];
     if (root < atomCount && root != ai) return true;
    }
    return false;
   }

  /**
   * Compares smallest-ring indexes: aromatic ring indexes when both atoms are aromatic, ordinary
   * ring indexes when neither is. A mixed pair or a missing index (-1) counts as not the same
   * ring.
   */
  private boolean isTheSameRing(int aIndex1, int aIndex2){
    if (aIndex1 == -1 || aIndex2 == -1) return false;

    if (charge.isArA(aIndex1) && !charge.isArA(aIndex2)) return false;
    if (charge.isArA(aIndex2) && !charge.isArA(aIndex1)) return false;
    if (charge.isArA(aIndex1) && charge.isArA(aIndex2)){
     int ri1 = charge.getSmallestAraRingIndex(aIndex1);
     int ri2 = charge.getSmallestAraRingIndex(aIndex2);
     if (ri1 == -1|| ri2 == -1) return false;
     if (ri1 == ri2) return true;
     return false;
    }
     int ri1 = charge.getSmallestRingIndex(aIndex1);
     int ri2 = charge.getSmallestRingIndex(aIndex2);
     if (ri1 == -1|| ri2 == -1) return false;
     if (ri1 == ri2) return true;
     return false;

  }



  /**
   * True when a heavy neighbour is terminal, non-carbon and double-bonded. isDBonded overwrites
   * actAtom on the way.
   */
  private boolean isKetoRoot( int ketoroot){
   int X;
   int L = charge.cHtab[ketoroot].length;
   for (int i=0; i<L;i++)
   {
    X = charge.cHtab[ketoroot][i];
    if (X < atomCount && isDBonded(X))
       if (charge.cHtab[X].length ==  1)
       if (charge.atomArray[X].getAtno() !=  6) return true;
    }
    return false;
   }

  /**
   * From a terminal double-bonded atom, looks past its root for a vinyl OH (through a double
   * bond), a phenol OH (through an aromatic neighbour), or a beta vinyl OH when the root is
   * acyclic.
   */
  private boolean isGammaVinilOHExist( int ketoOx)
   {
    int ketoroot,nb,nnb, root,L,LL,LLL;
    L = charge.cHtab[ketoOx].length;
    if (L!= 1) return false;
    for (int i=0; i< L; i++)
    {
     ketoroot = charge.cHtab[ketoOx][i];
     if (ketoroot< atomCount && ketoroot != ketoOx && getBondType(ketoOx,ketoroot)==2)
     {
      LL = charge.cHtab[ketoroot].length;
      for (int j=0; j< LL; j++)
      {
       nb = charge.cHtab[ketoroot][j];
       if (nb < atomCount && nb != ketoOx)
         if (isDBonded(nb))
         {
          // The neighbour's double-bond partner, just stored by isDBonded, becomes the gamma
          // candidate.
          root =  actAtom;
          if (isVinilNbExist(root))
             { actAlpha = ketoroot; actBeta = nb; actGamma =  root; return true;}
         }
         else if (charge.isArA(nb))
           {
            LLL = charge.cHtab[nb].length;
            for (int k=0; k<LLL;k++)
            {
             nnb = charge.cHtab[nb][k];
             if (nnb < atomCount && nnb != ketoroot)
             {
              root = nnb;
              if (isPhenolNbExist(root))
                  { actAlpha = ketoroot; actBeta = nb; actGamma =  root; return true;}
             }
            }
           }
           else if (isBetaVinilOH(nb) && !charge.isInRing()[ketoroot])
            { actAlpha = ketoroot; actBeta = nb; root =  actAtom; actGamma =  root;  return true; }
      }
     }
    }
   return false;
  }



  /**
   * True when any heavy neighbour is a vinyl OH; isVinilOH also records it in actVinilOH.
   */
  private boolean isVinilNbExist(int ai)
   {
    int nb;
    int L =  charge.cHtab[ai].length;
    for (int i=0; i< L;i++)
    {
     nb = charge.cHtab[ai][i];
     if (nb <  atomCount)
     if (isVinilOH(nb))  return true;
    }
    return false;
  }

  /**
   * True when any heavy neighbour is an OH-type atom on the aromatic root; isPhenolOH also records
   * it in actVinilOH.
   */
  private boolean isPhenolNbExist(int phenolroot)
   {
    int nb;
    int L = charge.cHtab[phenolroot].length;
    for (int i=0; i<L; i++)
    {
     nb = charge.cHtab[phenolroot][i];
     if (nb<  atomCount)
     if (isPhenolOH(nb, phenolroot)) return true;
    }
    return false;
   }


  /**
   * The terminal atom's double-bonded root must have a vinyl OH two bonds away.
   */
  private boolean isBetaVinilOHExist(int ketoOx)
  {
   int ketoroot;
   int L =  charge.cHtab[ketoOx].length;
   if (L != 1) return false;
   for (int i=0; i< L;i++)
   {
    ketoroot = charge.cHtab[ketoOx][i];
    if (ketoroot < atomCount && ketoroot != ketoOx && getBondType(ketoOx,ketoroot)==2)
     if (isBetaVinilOH(ketoroot)) return true;
   }
   return false;
  }

 /**
  * Walks two bonds out from the root and accepts an OH-type atom whose attachment atom is
  * aromatic.
  */
 private boolean isBetaPhenolOH(int ketoroot)
 {
  int nnb;
  int L = charge.cHtab[ketoroot].length;
  for (int i=0; i<L; i++)
  {
   int nb = charge.cHtab[ketoroot][i];
   if (nb< atomCount)
   {
    for (int j=0; j< charge.cHtab[nb].length; j++)
    {
     nnb = charge.cHtab[nb][j];
     if (nnb < atomCount && nnb != ketoroot)
      if (isPhenolOH(nnb, nb)) return true;
    }
   }
  }
 return false;
 }

 /**
  * Walks two bonds out from the root; on success actAtom holds the middle atom and actVinilOH the
  * OH atom.
  */
 private boolean isBetaVinilOH(int ketoroot)
{
  int nnb;
  int L = charge.cHtab[ketoroot].length;
  for (int i=0; i<L; i++)
  {
   int nb = charge.cHtab[ketoroot][i];
   if (nb< atomCount)
   {
    for (int j=0; j< charge.cHtab[nb].length; j++)
    {
     nnb = charge.cHtab[nb][j];
     if (nnb < atomCount  && nnb != ketoroot)
      if (isVinilOH( nnb)) { actAtom =  nb; return true;}
    }
   }
  }
 return false;
}

 /**
  * Matches carboxy code 900 with group type 2500 and stores the atom in actVinilOH.
  */
 private boolean isVinilOH(int ai)
  {
   int type = charge.getPolarGroups().carboxy[ai];
   int gType = charge.getPolarGroups().groupType[ai];
   if (type == 900&& gType == 2500) { actVinilOH = ai; return true;}
   return false;
  }

  /**
   * True when the OH's acyclic, non-aromatic alpha atom is double-bonded to a ring or aromatic
   * beta atom.
   */
  private boolean isExoCyclicVinilOH(int vinOH)
  {
   int alpha, beta;
   int L = charge.cHtab[vinOH].length;
   for (int i=0; i< L; i++)
   {
    alpha = charge.cHtab[vinOH][i];
    if (alpha < atomCount)
       for (int j=0; j< charge.cHtab[alpha].length; j++)
       {
        beta = charge.cHtab[alpha][j];
        if (beta < atomCount && beta != vinOH && getBondType(beta,alpha)==2)
        if (charge.isArA(beta) || charge.isInRing()[beta])
        if (!charge.isArA(alpha) && !charge.isInRing()[alpha])
         return true;
       }
    }
    return false;
  }

  private boolean isExoCyclicVinilOH(int vinOH, int alpha, int beta)
  {

   // Without known alpha and beta atoms the general neighbour search is used instead.
   if (alpha == -1 || beta == -1) return isExoCyclicVinilOH(vinOH);

   if (getBondType(beta,alpha)==2)
   if (charge.isArA(beta) || charge.isInRing()[beta])
   if (!charge.isArA(alpha) && !charge.isInRing()[alpha])
   return true;
   return false;
  }


  /**
   * Matches carboxy code 900 on an aromatic root and stores the atom in actVinilOH.
   */
  private boolean isPhenolOH(int ai, int root)
  {
   int type = charge.getPolarGroups().carboxy[ai];
   boolean ara = charge.isArA(root);
   if (type == 900 && ara) { actVinilOH = ai; return true;}
   return false;
  }

  /**
   * True when any heavy neighbour of the OH has a keto group next to it; isKetoGroupNb sets
   * actGamma.
   */
  private boolean isBetaKetoExist(int vinilOH)
  {
   int L = charge.cHtab[vinilOH].length;
   int alpha;
   for (int i=0; i< L; i++)
   {
    alpha = charge.cHtab[vinilOH][i];
    if (alpha < atomCount)
    {
     if (isKetoGroupNb(alpha)) return true;
    }
   }
  return false;
  }

  /**
   * Looks for an alpha-beta double bond next to the OH where beta has an electron-sending
   * neighbour; actAlpha is only reset here.
   */
  private boolean isGammaElectronSenderExist(int vinilOH)
  {
   int alpha, beta;
   int L = charge.cHtab[vinilOH].length;
   actAlpha = -1;
   for (int i=0; i< L; i++)
   {
    alpha = charge.cHtab[vinilOH][i];
    if (alpha < atomCount)
       for (int j=0; j< charge.cHtab[alpha].length; j++)
       {
        beta = charge.cHtab[alpha][j];
        if (beta < atomCount && beta != vinilOH && getBondType(beta,alpha)==2)
        {
          if (isESenderNb( beta, alpha)) return true;
        }
       }
    }
    return false;
  }

  /**
   * A neighbour of beta with code 900, 950 or 1000 counts when it has no other polar neighbour;
   * any other neighbour counts when it is a carbon-surrounded carbon bearing hydrogen.
   */
  private boolean isESenderNb(int beta, int alpha)
  {
   int L,nb,t;
   L = charge.cHtab[beta].length;
   for (int i=0; i<L; i++)
   {
    nb = charge.cHtab[beta][i];
    if (nb < atomCount && nb != alpha )
   {
     t = charge.getPolarGroups().carboxy[nb];
     if (t ==900 || t==950||t==1000) {if (isEmptyNb(nb,beta)) return true;}
     else{if (isEHyperCarbon(nb)) return true;}
   }
   }
   return false;
  }

  /**
   * True when no heavy neighbour except beta carries a polar group code.
   */
  private boolean isEmptyNb(int ai, int beta)
  {
   int L = charge.cHtab[ai].length;
   int nb;
   for (int i=0; i<L; i++)
   {
    nb = charge.cHtab[ai][i];
    if (nb< atomCount) if (nb != beta)
    if (charge.getPolarGroups().carboxy[nb] != -1) return false;
   }
   return true;
  }

 /**
  * Needs at least one implicit hydrogen and only carbon heavy neighbours.
  */
 private boolean isEHyperCarbon(int ai)
 {
  if (getHCount(ai) != 0)
  if (isCEnviorement(ai)) return true;
  return false;
 }

  private int getHCount(int ai)
  {
  return charge.atomArray[ai].getImplicitHcount();
 }

  /**
   * True when every heavy neighbour is carbon, including when there are none.
   */
  private boolean isCEnviorement(int ai)
  {
   int nb;
   int L = charge.cHtab[ai].length ;
   for (int i=0; i<L; i++)
   {
    nb = charge.cHtab[ai][i];
    if (nb < atomCount && charge.atomArray[nb].getAtno() != 6)
    return false;
   }
   return true;
  }

  /**
   * Accepts an alpha-beta bond of type 2 or 4 where beta has a keto group next to it; sets
   * actAlpha, and also actBeta for type 4.
   */
  private boolean isGammaKetoExist(int vinilOH)
  {
   int alpha, beta;
   int L = charge.cHtab[vinilOH].length;
   actAlpha = -1;
   for (int i=0; i< L; i++)
   {
    alpha = charge.cHtab[vinilOH][i];
    if (alpha < atomCount)
       for (int j=0; j< charge.cHtab[alpha].length; j++)
       {
        beta = charge.cHtab[alpha][j];
        if (beta < atomCount && beta != vinilOH)
        {
         if (getBondType(beta,alpha)==2) {
          if (isKetoGroupNb( beta)) {actAlpha = alpha; return true;}
         }
         else if (getBondType(beta,alpha)==4){
          if (isKetoGroupNb( beta)) {actAlpha = alpha; actBeta = beta; return true;}
         }

        }
       }
    }
    return false;
  }

  /**
   * Finds a neighbour, joined by a type 1 or 4 bond, that has a terminal non-carbon double-bond
   * partner; that neighbour is stored in actGamma, which is -1 after a miss.
   */
  private boolean isKetoGroupNb(int alpha)
  {
   int L = charge.cHtab[alpha].length;
   actGamma = -1;
   for (int i=0; i< L; i++)
   {
   int ketoroot = charge.cHtab[alpha][i];
   if (ketoroot < atomCount)
     if (getBondType(alpha,ketoroot)==1|| getBondType(alpha,ketoroot)==4)
     if (isDBonded(ketoroot))
    {
     int X =  actAtom;
     if (charge.cHtab[X].length ==  1)
     if (charge.atomArray[X].getAtno() !=  6) {actGamma = ketoroot; return true;}
    }
   }
    return false;
  }

  /**
   * A non-terminal atom is lonely when no heavy neighbour is aromatic or double-bonded.
   */
  private boolean isLonelyROR(int oxy)
   {
    int root;
    int L = charge.cHtab[oxy].length;
    if (L ==  1) return false;
    for (int i=0; i<L;i++)
    {
     root = charge.cHtab[oxy][i];
     if (root < atomCount)
     { if (charge.isArA(root))  return false;
       if (isDBonded(root)) return false;
     }
    }
    return true;
   }

  /**
   * Every neighbour not joined by a double bond must be a carbon with at least four connection
   * entries; a terminal atom is never lonely.
   */
  private boolean isLonelyKeto(int ketoroot)
{
 int L = charge.cHtab[ketoroot].length;
 if (L ==  1) return false;
 for (int i=0; i<L;i++){
   int alpha = charge.cHtab[ketoroot][i];
   if (alpha < atomCount)
   if (getBondType(ketoroot,alpha) != 2) {
    if (charge.getAtno(alpha) !=  6) return false;
    if (charge.cHtab[alpha].length <  4) return false;
  }
 }
 return true;
}

   /**
    * Requires a non-carbon atom double-bonded to a root whose other neighbour has a terminal
    * non-carbon double-bond partner.
    */
   private boolean isAlphaDiketo(int ketoOx1){

    int ketoroot1, ketoroot2;
    int L = charge.cHtab[ketoOx1].length;
    for (int i=0; i<L; i++)
    {
     ketoroot1 = charge.cHtab[ketoOx1][i];
     if (ketoroot1 < atomCount &&  getBondType(ketoOx1,ketoroot1)==2)
     if (charge.atomArray[ketoOx1].getAtno() !=  6)
      for (int j=0; j< charge.cHtab[ketoroot1].length; j++)
       {
        ketoroot2 = charge.cHtab[ketoroot1][j];
        if (ketoroot2 < atomCount && ketoroot2!= ketoOx1)
         if (isDBonded(ketoroot2))
          if (charge.cHtab[actAtom].length ==  1)
          if (charge.atomArray[actAtom].getAtno() !=  6) return true;
      }
     }
     return false;
   }

   /**
    * True when a terminal atom's double-bonded root has an aromatic neighbour.
    */
   private boolean isAraBetaNbExist(int ketoOx){

    int L = charge.cHtab[ketoOx].length;
    if (L != 1) return false;
    for (int i=0; i<L; i++)
    {
     int alpha = charge.cHtab[ketoOx][i];
     if (alpha < atomCount &&  getBondType(ketoOx,alpha)==2)
      for (int j=0; j< charge.cHtab[alpha].length; j++)
       {
        int beta = charge.cHtab[alpha][j];
        if (beta < atomCount && beta != ketoOx)
          if (charge.isArA(beta)) return true;
      }
     }
     return false;
   }

   /**
    * True when any atom of the aromatic ring has an exocyclic double bond to a non-carbon.
    */
   private boolean isKetoAraRing(int rIndex)
   {
    for (int i=0; i<charge.aAtoms[rIndex].length; i++)
    {
      int ra = charge.aAtoms[rIndex][i];
      if (isExocyclicBond( ra))
        if (charge.atomArray[actExoAtom].getAtno() !=  6) return true;
     }
     return false;
   }

  /**
   * True when any heavy neighbour is oxygen.
   */
  private boolean isAlphaOHExist(int ai)
  {
   for (int i=0; i<charge.cHtab[ai].length; i++)
   {
    int nb = charge.cHtab[ai][i];
    if (nb < atomCount)
    {
     int pc = charge.atomArray[nb].getAtno();
     if (pc == 8) return true;
    }
   }
   return false;
  }



  /**
   * True when the double-bond partner aiNb is a carbon with an acyclic, non-aromatic,
   * hydrogen-bearing neighbour (other than ai), and ai has a neighbour with group code 1.
   */
  private boolean isKetoNbExist(int ai, int aiNb, boolean vinOH){
   boolean cond1 = false;
   boolean cond2 = false;
   boolean cond0 = false;
   if (!vinOH && isAlphaOHExist(ai)) {}
   if (charge.getSymbol(aiNb).equals("C"))
   {
     if (isXHExist(aiNb, ai) ==  2) cond2 = true;
     else  if (isXHExist(aiNb, ai) ==  1) cond1 = true;
   }
   if (cond1 || cond2){
    for (int i=0; i<charge.cHtab[ai].length; i++)
    {
     int nb = charge.cHtab[ai][i];
     if (nb <  atomCount)
     {
      int t = charge.getPolarGroups().carboxy[nb];
      if (t == 1) cond0 = true;
     }
    }
   }
   if (cond0) return true; return false;
  }

   /**
    * Returns 1 at the first acyclic carbon neighbour with four entries and a hydrogen, 2 at the
    * first such non-carbon with a hydrogen, and -1 when none qualifies.
    */
   private int isXHExist( int ai, int ii){

    for (int i=0; i<charge.cHtab[ai].length; i++)
    {
     int nb = charge.cHtab[ai][i];
     if (nb < atomCount && nb != ii && !charge.isInRing()[nb] && !charge.isArA(nb))
      if (charge.getSymbol(nb).equals("C")) {
       if (charge.cHtab[nb].length == 4) if (isHExist(nb)) return 1;}
       else if (isHExist(nb)) return 2;
    }
    return -1;
   }

   /**
    * True when the OH is attached to phosphorus with five entries, or four with only single bonds
    * to non-carbons, or to sulfur with six entries, or five with only single bonds to non-carbons.
    */
   private boolean isInstableXHAlcohol(int oh,Molecule m){

    for (int i=0; i<charge.cHtab[oh].length; i++)
    {
     int nb = charge.cHtab[oh][i];
     if (nb <  atomCount)
     {
      MolAtom a = m.getAtom(nb);
      int pc = a.getAtno();
      if (pc == 15){
       if (charge.cHtab[nb].length == 5) return true;
       if (charge.cHtab[nb].length == 4)
        if (isSingleBondedX(a)) return true;
      }
      else if (pc == 16)
      {
       if (charge.cHtab[nb].length == 5)
       {
        if (isSingleBondedX(a))  return true;
       }
       else if (charge.cHtab[nb].length == 6)
            return true;
      }
     }
    }
    return false;
  }

 /**
  * Needs a carbon alpha atom; group type 870 qualifies directly, and type 2500 qualifies when the
  * carbon is double-bonded to nitrogen.
  */
 private boolean isPreAmide(int oh, Molecule m)
 {
  int alpha = getAlphaAtom(oh);
  if (alpha == -1) return false;
  if (!charge.getSymbol(alpha).equals("C")) return false;
  int gType =  charge.getPolarGroups().groupType[oh];
  if (gType ==870) return true;
  if (gType  != 2500) return false;
  if (isDBonded(alpha))
  {
   MolAtom a =  m.getAtom(actAtom);
   int pc =  a.getAtno();
   if (pc ==  7) return true;
  }
  return false;
 }


 /**
  * Needs a phosphorus alpha atom; property 9000 qualifies directly, and type 2500 qualifies when
  * the phosphorus is double-bonded to carbon.
  */
 private boolean isPrePhosphine(int oh, Molecule m)
 {
  int alpha = getAlphaAtom(oh);
  if (alpha == -1) return false;
  if (!charge.getSymbol(alpha).equals("P")) return false;
  int gProp =  charge.getPolarGroups().groupProperty[oh];
  if (gProp == 9000) return true;

  int gType =  charge.getPolarGroups().groupType[oh];
  if (gType  != 2500) return false;
  if (isDBonded(alpha))
  {
   MolAtom a =  m.getAtom(actAtom);
   int pc =  a.getAtno();
   if (pc ==  6) return true;
  }
  return false;
 }


 /**
  * Returns the first heavy neighbour. It returns -1 only when ai has no connection entries; with
  * hydrogens only it returns the last hydrogen index.
  */
 private int getAlphaAtom(int ai)
  {
   int nb = -1;
   for (int i=0; i<charge.cHtab[ai].length; i++)
   {
     nb = charge.cHtab[ai][i];
     if (nb <  atomCount) return nb;
   }
   return nb;
  }

 /**
  * Any bond to a non-carbon atom must be single.
  */
 private boolean isSingleBondedX(MolAtom a)
 {
  for (int i=0; i<a.getBondCount(); i++)
  {
   MolBond b = a.getBond(i);
   MolAtom aa = b.getOtherAtom(a);
   if (aa.getAtno() != 6 && b.getType()  != 1) return false;
  }
  return true;
 }

  /**
   * Connection entries at or above atomCount are implicit hydrogens.
   */
  private boolean isHExist(int ai){
    for (int i=0; i< charge.cHtab[ai].length; i++)
    {
     int nb = charge.cHtab[ai][i];
     if (nb >= atomCount) return true;
    }
    return false;
  }


  /**
   * Delegates the metal test for each heavy neighbour to CriticalErrorCalculation.isMetal.
   */
  private boolean isMetalNbExist(int ai, Molecule m)
  {
   int L = charge.cHtab[ai].length;
   for (int i=0; i<L; i++)
   {
    int nb = charge.cHtab[ai][i];
    if (nb <  atomCount)
    {
     MolAtom a = m.getAtom(nb);
     int pc = a.getAtno();
     if (beldetia.calculations.CriticalErrorCalculation.isMetal(pc,a)) return true;
    }
   }
   return false;
  }


  /**
   * True when a double-bonded neighbour itself has a double bond to a non-aromatic atom.
   */
  private boolean isEXoNbExist(int ai, Molecule m)
  {
   int L = charge.cHtab[ai].length;
   for (int i=0; i<L; i++)
   {
    int nb = charge.cHtab[ai][i];
    if (nb <  atomCount && getBondType(ai,nb) == 2)
     if (isExocyclicBond(nb)) return true;
   }
   return false;
  }

  /**
   * An acyclic, non-aromatic atom double-bonded to a non-aromatic ring atom.
   */
  private boolean isEXoAliDBExist(int ai, Molecule m)
  {
   int L = charge.cHtab[ai].length;
   if (charge.isArA(ai)) return false;
   if (charge.isInRing()[ai]) return false;
   for (int i=0; i<L; i++)
   {
    int nb = charge.cHtab[ai][i];
    if (nb <  atomCount && getBondType(ai,nb) == 2 && charge.isInRing()[nb] && !charge.isArA(nb)) return true;
   }
   return false;
  }

 /**
  * Counts neutral aromatic atoms two bonds away through aromatic neighbours: three-connected
  * carbons and two-connected nitrogens in c, and O, S, Se or Te in x. Exactly one of each gives
  * true.
  */
 private boolean isSemiAraEsterCanBeFormed(Molecule m0,int ai)
 {
  int pc,nnb;
  int c = 0;
  int x = 0;
  int chg;
  int L;
  for (int i=0; i<charge.cHtab[ai].length; i++)
  {
   int nb = charge.cHtab[ai][i];
   if (nb <  atomCount && charge.isArA(nb))
   {
    for (int j=0; j<charge.cHtab[nb].length; j++)
    {
     nnb = charge.cHtab[nb][j];
     if (nnb <  atomCount)
     if (charge.isArA(nnb))
      {
       pc = charge.atomArray[nnb].getAtno();
       chg = charge.atomArray[nnb].getCharge();
       L = charge.cHtab[nnb].length;

       if (chg == 0){
       if (pc  ==  6)
        {if (L  ==  3 ) c++;}
       else if (pc  ==  7)
       {if (L  ==  2)  c++;}
       else if (pc ==8 || pc==16|| pc==34|| pc==52)  x++;
       }
      }
    }
   }
  }
 if (c ==1 && x == 1) return true;
 return false;
 }

  /**
   * A non-aromatic carbon with two connection entries, both double bonds.
   */
  private boolean isKeteneCarbon(Molecule m0,int ai){

   if (charge.cHtab[ai].length  ==  2 && charge.atomArray[ai].getAtno() == 6  && !charge.isArA(ai)) {
    int c = 0;
    for (int i=0; i<charge.cHtab[ai].length; i++){
     int nb = charge.cHtab[ai][i];
     if (nb <  atomCount) { int t = getBondType(ai,nb); if (t == 2) c++;}
    }
    if (c == 2) return true; else return false;
   }
   else return false;
  }

  /**
   * Counts atoms that are not yet marked and have an sp3 carbon neighbour, marks both atoms and
   * records the bond. For a chain C1-C2-C3, C1 pairs with C2, C2 is skipped, and C3 pairs with C2
   * again, giving 2.
   */
  private int countOfSp3CCBond(Molecule m,int ti){
   MolAtom []ma;
   int aC = m.getAtomCount();
   int []u = new int[aC];
   int g = 0;

   for (int i=0; i<aC; i++)
   {
    if (u[i]!=  1)
    if (isHasSp3CarbonCarbonBond(i,m))
            {
       // actAtom holds the partner found by isHasSp3CarbonCarbonBond just before.
       u[i] = 1;u[actAtom] = 1;
       ma = new MolAtom[2];
       ma[0] = m.getAtom(i);
       ma[1] = m.getAtom(actAtom);
       setBondInfo(m,ma,ti);
       g++;
      }
   }
  return g;
  }


 /**
  * Reports the first sp3 carbon neighbour in actAtom.
  */
 private boolean isHasSp3CarbonCarbonBond(int ai,Molecule m){

  int k;
  MolBond mb;
  MolAtom aa;
  MolAtom a = m.getAtom(ai);
  if (!isSp3Carbon(a)) return false;
  for (k=0; k<a.getBondCount(); k++)
       {
      mb = a.getBond(k);
      aa = mb.getOtherAtom(a);
      if (isSp3Carbon(aa))
      {actAtom =  m.indexOf(aa);  return true;}
   }

   return false;
 }

  /**
   * A carbon whose explicit bonds plus implicit hydrogens total four.
   */
  private boolean isSp3Carbon(MolAtom a){

 int c;
 int L = a.getBondCount()+a.getImplicitHcount();
  if (L !=  4) return false;
 c = a.getAtno();
 if (c !=  6 ) return false;
 return true;
 }

 /**
  * Finds the bond from the first atom to the second and returns its index in m, or -1 when they
  * are not bonded.
  */
 private int  getBondIndex(Molecule m,MolAtom[] ma){
  int i;
  MolBond mb;
   for (i=0; i<ma[0].getBondCount(); i++){
     mb = ma[0].getBond(i);
     if (mb.getOtherAtom(ma[0]).equals(ma[1])){
       return getBondIndex(m,mb);
     }
   }
   return -1;
 }

 private int getBondIndex(Molecule m,MolBond mb){
   int i =0;
   int g = m.getBondCount();
   while (!(m.getBond(i).equals(mb)) && i<g) i++;
   return i;
 }

 /**
  * An aromatic nitrogen counts when its smallest aromatic ring has odd size (five atoms gives 5&1
  * = 1). A non-aromatic ring nitrogen counts when its ring has semi-aromatic code 100 or 200, has
  * odd size, and the nitrogen is three-connected neutral or two-connected anionic.
  */
 private boolean isPyrroleLikeN(int ai)
 {
  if (!charge.isInRing()[ai] && !charge.isArA(ai)) return false;
  if (!charge.getSymbol(ai).equals("N")) return false;
  if (charge.cHtab[ai].length ==  2 && charge.atomArray[ai].getCharge() ==  0) return false;
  if (charge.cHtab[ai].length ==  3 && charge.atomArray[ai].getCharge() ==  1) return false;

  if (charge.isArA(ai)){
   int ri = charge.findSmallestAraRing(ai);
   if (ri !=  -1){
    int L = charge.aAtoms[ri].length;
    if ((L & 1)  == 1) return true;
   }
  }
  int ri = charge.getNonARingIndex(ai);
  int s = 0;
  if (ri !=  -1)
  {
   s =  charge.isSemiAromaticRing(ri);
   if (s == 100|| s == 200) {
    int L = charge.nonAring[ri].length;
    if ((L & 1)  == 1) {
     if (charge.cHtab[ai].length == 3 && charge.atomArray[ai].getCharge() ==  0) return true;
     if (charge.cHtab[ai].length == 2 && charge.atomArray[ai].getCharge() ==  -1) return true;
    }
   }
  }
  return false;
 }

 /**
  * Looks at aromatic nitrogen neighbours joined by a type 4 bond: two-connected neutral or
  * three-connected cationic ones give 1, the other two forms give 2 unless ai has code 500. The
  * last matching neighbour decides, and -1 means none matched.
  */
 private int isAraAza(int ai)
 {
   int nb,t,type;
   t = -1;
   type = charge.getPolarGroups().carboxy[ai];
   for (int i=0; i<charge.cHtab[ai].length; i++)
   {
    nb = charge.cHtab[ai][i];
    if (nb <  atomCount && charge.isArA(nb))
    {
      if (charge.atomArray[nb].getAtno() ==  7)
       if (getBondType(nb,ai) == 4)
       {
        if (charge.cHtab[nb].length == 2 && charge.atomArray[nb].getCharge() ==  0)  t =  1;
        else if (charge.cHtab[nb].length == 3 && charge.atomArray[nb].getCharge() ==  1)  t =  1;
        else if (charge.cHtab[nb].length == 3 && charge.atomArray[nb].getCharge() ==  0)
        {
            if (type != 500) t =  2;
        }
        else if (charge.cHtab[nb].length == 2 && charge.atomArray[nb].getCharge() ==  -1)
        {
          if (type != 500) t =  2;
        }

       }
    }
   }
  return t;
 }

 /**
  * For a non-aromatic nitrogen with a single-bonded non-aromatic nitrogen neighbour, returns 0.5
  * when one nitrogen is three-connected and the other two-connected (both neutral), and 0
  * otherwise.
  */
 private double getHydrazinAzaInc(int n1){
  int t = 0;
  if (charge.isArA(n1)) return 0.0;
  if (charge.getAtno(n1) != 7 ) return 0.0;
  for (int i=0; i<charge.cHtab[n1].length; i++){
   int nb = charge.cHtab[n1][i];
   if (nb <  atomCount  && !charge.isArA(nb) &&
       charge.atomArray[nb].getAtno() ==  7 && getBondType(nb,n1)==1)
   {
    if (charge.cHtab[n1].length == 3 && charge.atomArray[n1].getCharge() ==  0)
       {
        if (charge.cHtab[nb].length == 3 && charge.atomArray[nb].getCharge() ==  0)  {t = 1; return 0.0;}
        else if (charge.cHtab[nb].length == 2 && charge.atomArray[nb].getCharge() ==  0) {t = 2; return 0.5;}
       }
    else if (charge.cHtab[n1].length == 2 && charge.atomArray[n1].getCharge() ==  0){
     if (charge.cHtab[nb].length == 3 && charge.atomArray[nb].getCharge() ==  0)   {t = 2;return 0.5;}
     else if (charge.cHtab[nb].length == 2 && charge.atomArray[nb].getCharge() ==  0)  return 0.0;
    }
   }
  }
  return 0.0;
 }

 /**
  * A nitrogen with an implicit hydrogen or charge -1 counts when a type 4 neighbour has exactly
  * three aromatic type 4 neighbours.
  */
 private boolean isCrossEndedAraNH(int araNH)
 {
  int nb,t;
  int c = 0;
  if (charge.atomArray[araNH].getAtno() !=  7)  return false;
  if (!isHExist(araNH) && charge.atomArray[araNH].getCharge() != -1)   return false;
  for (int i=0; i<charge.cHtab[araNH].length;i++)
   {
    nb = charge.cHtab[araNH][i];
    if (nb <  atomCount)
    {
     t = getBondType(araNH, nb);
     if (t == 4)
      if (isCrossed(nb)) return true;
     }
   }
  return false;
 }

 private boolean isCrossed(int q)
 {
  int nb,t;
  int c = 0;
  for (int i=0; i<charge.cHtab[q].length;i++)
  {
   nb = charge.cHtab[q][i];
   if (nb < atomCount  && charge.isArA(nb))
   {
     t = getBondType(q,nb);
     if (t == 4) c++;
   }
  }
  if (c == 3) return true;
 return false;
 }


 /**
  * Three-connected neutral or two-connected anionic nitrogen.
  */
 private boolean isNH(int ai){

  if (charge.getSymbol(ai).equals("N"))
  {
    if (charge.cHtab[ai].length == 2){
     if (charge.atomArray[ai].getCharge() == -1) return true;
     else return false;
    }
    else
     if (charge.cHtab[ai].length == 3 && charge.atomArray[ai].getCharge() == 0) return true;
  }
  return false;
 }


 /**
  * Sums the breadth-first distances of the other delocalizable atoms from the last setAtomSphere
  * call; two of them at distances 1 and 2 give 3, and lower is better.
  */
 private int setDelocProxyScore(int ai){
  int a,sumDist;
  sumDist = 0;
  for (int i=0; i< sphereSize; i++){
   a  = sphere[i];
   if (charge.delocAble[a] == 1 && a != ai) sumDist+=sAtom[a];
  }
  return sumDist;
 }


  /**
   * Scores each molecule independently and returns one combined number per tautomer; atomCount is
   * reset for every molecule.
   */
  public double[] calcTautomerScore(Molecule[] m, Tautomerization t){
    tCount = t.getTCount();
    double[] score = new double[tCount];
    bondInfo = new int[tCount][];
    initBondInfo(m);
    oneTauHBinfo = new int[tCount][];
    polarScore = new double[tCount];
    fgScore = new double[tCount];
    delocScore = new double[tCount];
    delocProxyScore = new int[tCount];
    aromScore = new double[tCount];
    delocRScore = new int[tCount];
    sumCharge = new double[tCount];
    for (int i=0;i<tCount;i++) {
     atomCount = m[i].getAtomCount();
     initHBinfo(i);
     score[i] = calcTautomerScore(m[i], t, i);
    }
   return score;
  }

  /**
   * Uses a new Charge and replaces molCopy with m. The result is 0.25*(polar + delocalization +
   * ring delocalization) plus the group, aromatic and charge scores. With polar 8, deloc 4, delocR
   * 0, fg 2, arom 6 and charge 0 it gives 0.25*12+2+6 = 11.0.
   */
  public double calcTautomerScore(Molecule m, Tautomerization t, int ti){
    molCopy = m;
    Molecule m0 = m.cloneMoleculeWithDocument();
    double score = 0.0;
     atomCount = m0.getAtomCount();
     usedAtom = new int[atomCount];

    charge = new Charge();
    m0.aromatize(2);
    charge.setMolecule(m0);
    charge.baseInfoAvailable = false;
    charge.setAromatizationType(2);
    charge.setChargeCalcType(true);
    charge.calcCharges();
    t.setUnProtectetedHuckelRings(charge,m0);
    for (int k=0; k<atomCount; k++){
     // Returns 0.0 when hyperconjugation data is missing.
     if (charge.hconj ==null) return score;
     if (charge.hconj[k] ==1)  charge.delocAble[k] = -1;
    }
    polarScore[ti] = 0;
    delocScore[ti] = 0;
    delocRScore[ti] = 0;
    fgScore[ti] = 0;
    sumCharge[ti] = 0;
    delocProxyScore[ti] = 0;
    for (int j=0; j< atomCount; j++) usedAtom[j] = -1;
    delAtomCount = 0;
    for (int j=0;j<atomCount;j++) {
      if (charge.delocAble[j] == 1) {
         delAtomCount ++;
         polarScore[ti] += setAtomSphere(j, atomCount, 0.75);
         delocProxyScore[ti] += setDelocProxyScore(j);
         setDelocScore(m0, j, atomCount, ti);
         if (charge.isInRing()[j] && isDBonded(j)) delocRScore[ti]++;
      }
      MolAtom a = m0.getAtom(j);
      actCHG = a.getCharge();
      if (actCHG !=0) sumCharge[ti] += Math.abs(charge.getTotalCharge(j));
      setFGScore(m0,j,ti);
      if  (charge.isArA(j) && t.upari[j]) fgScore[ti] += -0.6;
    }
    if (!getRatTauFlag()) setAromCountScore(m0,ti);
    int f = countOfSp3CCBond(m0,ti);
    fgScore[ti] += (-0.1)*f;
    score = 0.25*(polarScore[ti]+delocScore[ti]+delocRScore[ti])+
            fgScore[ti]+aromScore[ti]+sumCharge[ti];
    return score;
  }

/* The function returns the bond type. */

private int getBondType(int atom1, int atom2) {
    // Indices refer to the atoms of the Charge object's current molecule.
    return (charge.getBondType(atom1, atom2));
}
}
