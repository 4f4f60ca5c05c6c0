/*
 * The code builds Markush structures from a collection of molecules in a fixed sequence started by
 * process(). It standardizes the input copies and groups them greedily into clusters by score,
 * with an optional scaffold cluster first. It then decomposes each cluster into a core plus
 * per-R-group fragment lists, held in ComposerFragmentModel objects. The R-group fragments of
 * every result are re-clustered and composed again into nested R-groups, optionally merged by a
 * list-atom heuristic, standardized, cleaned in 2D, and stripped of stereo when it is unsupported.
 * nextRGroupId is the counter that all these steps share for new R-group numbers, and
 * assignmentMap records which top-level input molecules ended up in each result.
 */
package com.beldetia.markush.composer;

import beldetia.calculations.clean.Cleaner;
import beldetia.calculations.clean.fixers.Fixer2D;
import beldetia.license.LicenseHandler;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import com.beldetia.markush.model.FragmentModel;
import com.beldetia.markush.monitoring.ProgressMonitorSupport;
import com.beldetia.markush.standardizer.ConvertListAtomsToRGroupsAction;
import com.beldetia.markush.standardizer.InlineTrivialRGroupsAction;
import com.beldetia.markush.standardizer.MarkushStandardizer;
import com.beldetia.markush.standardizer.MarkushStandardizerAction;
import com.beldetia.markush.standardizer.MarkushStandardizerUtils;
import com.beldetia.markush.standardizer.MergeDuplicatedRGroupsAction;
import com.beldetia.markush.standardizer.RemoveDuplicatedFragmentsAction;
import com.beldetia.markush.standardizer.ReorderFragmentsAction;
import com.beldetia.markush.standardizer.ReorderRGroupsAction;
import com.beldetia.markush.util.MoleculeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Composes Markush structures from a set of molecules. The input molecules are clustered,
 * decomposed into a common core and substituents, and the substituents of the resulting
 * R-groups are optionally composed further into nested R-groups.
 */
public final class MarkushComposerMain
        extends ProgressMonitorSupport {

  private final List<Molecule> inputMolecules;
  private final MarkushComposerOptions options;
  private final Molecule scaffold;
  private final Molecule standardizedScaffold;
  private final MarkushStandardizerAction[] standardizerActions;
  /**
   * Next unused R-group number. It starts one above the largest R number on the scaffold, and
   * every new R atom takes it and then increments it, so ids created anywhere in a run do not
   * collide.
   */
  private int nextRGroupId;
  /**
   * Stays null until composeMarkushStructures assigns it, so getResults and getBestResultIndex
   * need process to have run first.
   */
  private List<ComposerFragmentModel> results;
  /**
   * Maps each top-level fragment model to the input molecules placed into it. Nested clusters
   * never add entries here (see processNextMol).
   */
  private final Map<FragmentModel, List<Molecule>> assignmentMap;

  public MarkushComposerMain(Collection<Molecule> molecules,
                             MarkushComposerOptions options) {
    this(molecules, options, null);
  }

  public MarkushComposerMain(Collection<Molecule> molecules,
                             MarkushComposerOptions options,
                             Molecule scaffold) {
    LicenseHandler.getInstance().checkLicense("Markush Composer");
    this.options = options;
    this.scaffold = scaffold;
    standardizedScaffold = ComposerUtils.getStandardizedScaffold(scaffold);
    // This call reads scaffold, so it must come after the field is assigned.
    initNextRGroupId();
    inputMolecules = MoleculeUtils.cloneMolecules(molecules);
    // This must follow the standardizedScaffold assignment, because protectScaffold marks that
    // molecule.
    standardizerActions = initStandardizerActions();
    results = null;
    assignmentMap = new HashMap<FragmentModel, List<Molecule>>();
  }

  /**
   * Example: a scaffold carrying R1 and R3 gives max 3, so numbering continues at 4. With no valid
   * scaffold the max stays 0 and numbering starts at 1.
   */
  private void initNextRGroupId() {
    nextRGroupId = 0;
    if (hasValidScaffold()) {
      for (MolAtom atom : MoleculeUtils.collectRAtoms(scaffold)) {
        nextRGroupId = Math.max(nextRGroupId, atom.getRgroup());
      }
    }
    nextRGroupId++;
  }

  private boolean hasValidScaffold() {
    return scaffold != null && !scaffold.isEmpty();
  }

  @Override
  protected void process() {
    composeMarkushStructures();
  }

  public List<RgMolecule> getResults() {
    List<RgMolecule> list = new ArrayList<RgMolecule>();
    for (FragmentModel model : results) {
      RgMolecule markush = model.getMarkush();
      markush.valenceCheck();
      list.add(markush);
    }
    return list;
  }

  /**
   * Picks the result with the most assigned input molecules. The strict comparison keeps the
   * earlier index on ties, for example sizes [2, 5, 5] give 1, and a list of size 0 or 1 gives 0.
   */
  public int getBestResultIndex() {
    int best = 0;
    for (int i = 1; i < results.size(); i++) {
      if (assignmentMap.get(results.get(i)).size() >
              assignmentMap.get(results.get(best)).size()) {
        best = i;
      }
    }
    return best;
  }

  /**
   * Action order is kept in the returned array. Converting list atoms to R-groups happens first
   * and only when list-atom support is disabled, and merging duplicated R-groups is added only
   * when enabled.
   */
  private MarkushStandardizerAction[] initStandardizerActions() {
    if (hasValidScaffold()) {
      protectScaffold();
    }
    List<MarkushStandardizerAction> actions = new ArrayList<MarkushStandardizerAction>();
    if (options.getListAtomSupport().isDisabled()) {
      actions.add(new ConvertListAtomsToRGroupsAction());
    }
    actions.add(new InlineTrivialRGroupsAction());
    if (options.isMergingRGroupsEnabled()) {
      actions.add(new MergeDuplicatedRGroupsAction());
    }
    actions.add(new RemoveDuplicatedFragmentsAction());
    actions.add(new ReorderFragmentsAction());
    actions.add(new ReorderRGroupsAction());
    return actions.toArray(new MarkushStandardizerAction[actions.size()]);
  }

  /**
   * Marks the standardized scaffold and each of its atoms as protected. standardizeResults clears
   * these markers with unmark after each model is standardized.
   */
  private void protectScaffold() {
    MarkushStandardizerUtils.markProtected(standardizedScaffold);
    for (MolAtom atom : standardizedScaffold.getAtomArray()) {
      // Every scaffold atom gets a protection marker as well
      MarkushStandardizerUtils.markProtected(atom);
    }
  }

  private void composeMarkushStructures() {
    progressMonitor.startPhase("Markush Composer: Initializing", 0);
    standardizeInputMolecules();
    progressMonitor.startPhase("Markush Composer: Clustering molecules", inputMolecules.size());
    List<Cluster> clusters = calculateClusters(inputMolecules, RGroupContext.EMPTY);
    progressMonitor.startPhase("Markush Composer: Processing molecules", inputMolecules.size());
    results = compose(clusters);
    // The step total is the R-group count before nesting. composeNestedRGroups(fragModel) advances
    // only for R-group ids that existed before nesting started, so the two counts stay in step.
    if (options.isNestedRGroupEnabled()) {
      progressMonitor.startPhase("Markush Composer: Constructing nested R-groups", getTotalRGroupCount());
    } else {
      progressMonitor.startPhase("Markush Composer: Refining R-groups", getTotalRGroupCount());
    }
    composeNestedRGroups();
    // The list-atom heuristic runs when either list-atom support or nesting is enabled.
    if (options.getListAtomSupport().isEnabled() || options.isNestedRGroupEnabled()) {
      progressMonitor.startPhase("Markush Composer: Merging similar fragments", 0);
      performListAtomHeuristic();
    }
    progressMonitor.startPhase("Markush Composer: Standardizing results", 0);
    standardizeResults();
    fixResultsIn2D();
    if (!options.isStereoSupported()) {
      removeStereoFromResults();
    }
  }

  private void removeStereoFromResults() {
    for (FragmentModel fragModel : results) {
      for (Molecule mol : fragModel) {
        removeStereo(mol);
      }
    }
  }

  private void removeStereo(Molecule mol) {
    for (MolBond bond : mol.getBondArray()) {
      // Clears the STEREO1_MASK bits of every bond, and the next line drops the absolute-stereo
      // flag, leaving no stereo information on the molecule.
      bond.setFlags(0, MolBond.STEREO1_MASK);
    }
    mol.setAbsStereo(false);
  }

  private void standardizeInputMolecules() {
    for (Molecule mol : inputMolecules) {
      ComposerUtils.standardizeInputMol(mol);
    }
  }

  /**
   * Makes a single greedy pass: each molecule joins the highest-scoring existing cluster, and ties
   * go to the earlier cluster. Because bestScore starts at -1 and the test is strict, a cluster
   * scoring -1 or less is never chosen, and the molecule then seeds a new ComposerCluster, so
   * input order shapes the clusters. The scaffold cluster and progress steps apply only at top
   * level, where the context is empty.
   */
  private List<Cluster> calculateClusters(List<Molecule> molecules,
                                          RGroupContext context) {
    List<Cluster> clusters = new ArrayList<Cluster>();
    if (context.isEmpty() && hasValidScaffold()) {
      clusters.add(new ScaffoldCluster(options, standardizedScaffold));
    }
    for (Molecule mol : molecules) {
      Cluster clusterCandidate = null;
      int bestScore = -1;
      for (Cluster cluster : clusters) {
        int score = cluster.getScore(mol);
        if (score > bestScore) {
          bestScore = score;
          clusterCandidate = cluster;
        }
      }
      if (clusterCandidate != null) {
        clusterCandidate.add(mol);
      } else {
        clusters.add(new ComposerCluster(mol, options, context));
      }
      if (context.isEmpty()) {
        progressMonitor.nextStep();
      }
    }
    return clusters;
  }

  private List<ComposerFragmentModel> compose(List<Cluster> clusters) {
    List<ComposerFragmentModel> fragModels = new ArrayList<ComposerFragmentModel>();
    for (Cluster cluster : clusters) {
      fragModels.addAll(compose(cluster));
    }
    return fragModels;
  }

  private List<ComposerFragmentModel> compose(Cluster cluster) {
    // A lone molecule without predefined R-groups skips decomposition and becomes a fragment model
    // of itself.
    if (cluster.size() == 1 && !cluster.hasPredifinedRGroups()) {
      Molecule mol = cluster.getMolecules().get(0);
      ComposerFragmentModel fragModel = new ComposerFragmentModel(mol);
      processNextMol(cluster, mol, fragModel);
      return Arrays.asList(fragModel);
    }
    List<ComposerFragmentModel> fragModels = new ArrayList<ComposerFragmentModel>();
    List<Molecule> skippedMolecules = new ArrayList<Molecule>();
    PositionVariationHeuristic posVarHeuristic = PositionVariationHeuristic.create(options);
    // Predefined R-groups come from the scaffold cluster. Its model is created first, so molecules
    // can be assigned to it, and it sits at index 0 of this list.
    if (cluster.hasPredifinedRGroups()) {
      fragModels.add(cluster.createFragmentModel());
    }
    for (Molecule mol : cluster.getMolecules()) {
      List<DecompositionModel> decompModels = calculateDecompModels(cluster, mol);
      // Molecules with no feasible hit against the core are deferred. They become standalone
      // models only after the position-variation heuristic has run.
      if (decompModels.isEmpty()) {
        skippedMolecules.add(mol);
        continue;
      }
      DecompositionAssignment assignmentCandidate = null;
      // The search covers every decomposition against every existing model and keeps the feasible
      // assignment with the highest score, with the first one winning ties. If none is feasible, a
      // new model is built from the first decomposition only.
      int bestScore = Integer.MIN_VALUE;
      for (ComposerFragmentModel fragModel : fragModels) {
        for (DecompositionModel decompModel : decompModels) {
          DecompositionAssignment assignment =
              DecompositionAssignment.assign(decompModel, fragModel, options);
          if (assignment.isFeasible() && assignment.getAssignmentScore() > bestScore) {
            bestScore = assignment.getAssignmentScore();
            assignmentCandidate = assignment;
          }
        }
      }
      ComposerFragmentModel fragModel;
      if (assignmentCandidate != null) {
        fuseDecompModelIntoFragModel(assignmentCandidate);
        fragModel = assignmentCandidate.getFragmentModel();
        posVarHeuristic.add(assignmentCandidate, nextRGroupId);
      } else {
        fragModel = convertDecompModelToFragModel(cluster.getCore(), decompModels.get(0));
        fragModels.add(fragModel);
        posVarHeuristic.add(fragModel);
      }
      processNextMol(cluster, mol, fragModel);
    }
    // Runs once, after every decomposable molecule of the cluster has been placed.
    posVarHeuristic.run();
    for (Molecule mol : skippedMolecules) {
      ComposerFragmentModel fragModel = new ComposerFragmentModel(mol);
      fragModels.add(fragModel);
      processNextMol(cluster, mol, fragModel);
    }
    return fragModels;
  }

  private void processNextMol(Cluster cluster, Molecule mol, FragmentModel fragModel) {
    // Only top-level clusters record assignments and progress, so nested composition leaves
    // assignmentMap and the clustering-phase count untouched.
    if (cluster.isTopLevel()) {
      List<Molecule> list = assignmentMap.get(fragModel);
      if (list == null) {
        list = new ArrayList<Molecule>();
        assignmentMap.put(fragModel, list);
      }
      list.add(mol);
      progressMonitor.nextStep();
    }
  }

  private List<DecompositionModel> calculateDecompModels(Cluster cluster,
                                                         Molecule mol) {
    RGroupContext context = cluster.getRGroupContext();
    // Both core and molecule are transformed by the cluster's R-group context before hits are
    // searched. The DecompositionModel still keeps the untransformed molecule.
    Molecule trCore = context.transform(cluster.getCore());
    Molecule trMol = context.transform(mol);
    List<DecompositionModel> decompModels = new ArrayList<DecompositionModel>();
    for (int[] hit : DecompositionChecker.findFeasibleHits(trCore, trMol, options)) {
      decompModels.add(new DecompositionModel(mol, hit));
    }
    return decompModels;
  }

  /**
   * Each fragment gets a new R atom with a fresh id, bonded to the cloned core at the fragment's
   * attachment positions. Example: with nextRGroupId 4 and two fragments, the core gains R4 and R5
   * and the counter ends at 6. The clone leaves the cluster's core unchanged.
   */
  private ComposerFragmentModel convertDecompModelToFragModel(Molecule core,
                                                              DecompositionModel decompModel) {
    ComposerFragmentModel fragModel = new ComposerFragmentModel();
    Molecule currentCore = core.clone();
    List<DecompositionFragment> fragments = decompModel.getFragments();
    for (DecompositionFragment frag : fragments) {
      MolAtom newRAtom = new MolAtom(MolAtom.RGROUP);
      newRAtom.setRgroup(nextRGroupId);
      currentCore.add(newRAtom);
      for (int j = 0; j < frag.getAttachmentCount(); j++) {
        int attPos = frag.getAttachmentPosition(j);
        int bondType = frag.getAttachmentBondType(j);
        // attPos is used as an atom index into currentCore.
        MolBond bond = new MolBond(newRAtom, currentCore.getAtom(attPos), bondType);
        currentCore.add(bond);
      }
      fragModel.addFragment(nextRGroupId, frag.getMol());
      nextRGroupId++;
    }
    fragModel.setScaffold(currentCore);
    return fragModel;
  }

  /**
   * Handles three cases. A matched fragment joins its R atom's group. An R atom with no fragment
   * in this molecule gets a hydrogen, so the group stays valid for it. A fragment with no R atom
   * gets a new R atom on the scaffold, holding both a hydrogen, which covers molecules already in
   * the model, and the fragment itself.
   */
  private void fuseDecompModelIntoFragModel(DecompositionAssignment assignment) {
    ComposerFragmentModel fragModel = assignment.getFragmentModel();
    Map<DecompositionFragment, MolAtom> assignmentMap = assignment.getAssignmentMap();
    for (Map.Entry<DecompositionFragment, MolAtom> entry : assignmentMap.entrySet()) {
      Molecule fragment = entry.getKey().getMol();
      int rGroupId = entry.getValue().getRgroup();
      fragModel.addUniqueFragment(rGroupId, fragment, false);
    }
    for (MolAtom rAtom : assignment.getUnmatchedRAtoms()) {
      fragModel.addUniqueFragment(rAtom.getRgroup(), createHFragment(), false);
    }
    for (DecompositionFragment fragment : assignment.getUnmatchedFragments()) {
      Molecule scaffold = fragModel.getScaffold();
      MolAtom newRAtom = new MolAtom(MolAtom.RGROUP);
      scaffold.add(newRAtom);
      for (int j = 0; j < fragment.getAttachmentCount(); j++) {
        int attPos = fragment.getAttachmentPosition(j);
        int bondType = fragment.getAttachmentBondType(j);
        MolBond bond = new MolBond(newRAtom, scaffold.getAtom(attPos), bondType);
        scaffold.add(bond);
      }
      newRAtom.setRgroup(nextRGroupId);
      fragModel.setScaffold(scaffold);
      fragModel.addUniqueFragment(nextRGroupId, createHFragment(), false);
      fragModel.addUniqueFragment(nextRGroupId, fragment.getMol(), false);
      nextRGroupId++;
    }
  }

  /**
   * Builds a one-atom hydrogen fragment that carries an R-group attachment point, so it can fill
   * an R-group like any other substituent.
   */
  private static Molecule createHFragment() {
    Molecule fragment = new Molecule();
    MolAtom hAtom = new MolAtom(1); // Hydrogen
    fragment.add(hAtom);
    hAtom.addRgroupAttachmentPoint(1, 1);
    return fragment;
  }

  private int getTotalRGroupCount() {
    int count = 0;
    for (FragmentModel fragModel : results) {
      count += fragModel.getRGroupCount();
    }
    return count;
  }

  private void composeNestedRGroups() {
    for (ComposerFragmentModel fragModel : results) {
      composeNestedRGroups(fragModel);
    }
  }

  private void composeNestedRGroups(ComposerFragmentModel fragModel) {
    // The loop bound is re-read each pass, so ids created by nesting during this loop are visited
    // too. Progress advances only for ids up to origMaxRGroupId, which matches the phase total.
    int origMaxRGroupId = nextRGroupId - 1;
    for (int rGroupId = 1; rGroupId < nextRGroupId; rGroupId++) {
      if (fragModel.containsRGroup(rGroupId)) {
        composeNestedRGroups(fragModel, rGroupId);
        if (rGroupId <= origMaxRGroupId) {
          progressMonitor.nextStep();
        }
      }
    }
  }

  private void composeNestedRGroups(ComposerFragmentModel fragModel, int rGroupId) {
    List<Molecule> fragments = fragModel.getFragments(rGroupId);
    // With zero or one fragment there is nothing to compose.
    if (fragments.size() <= 1) {
      return;
    }
    RGroupContext context = searchContext(fragModel, rGroupId);
    List<Cluster> clusters = calculateClusters(fragments, context);
    // With nesting disabled, the group is rewritten only when all its fragments fall into one
    // cluster and one model. Otherwise the R-group is left as it is.
    if (clusters.size() > 1 && !options.isNestedRGroupEnabled()) {
      return;
    }
    List<ComposerFragmentModel> nestedFragModels = compose(clusters);
    if (nestedFragModels.size() > 1 && !options.isNestedRGroupEnabled()) {
      return;
    }
    // The old fragment list is replaced by each nested model's scaffold, and the nested R-groups'
    // fragments are added under their own ids.
    fragModel.removeRGroup(rGroupId);
    for (FragmentModel nestedFragModel : nestedFragModels) {
      fragModel.addFragment(rGroupId, nestedFragModel.getScaffold());
      for (int nestedRGroupId : nestedFragModel.getRGroupIds()) {
        fragModel.addFragments(nestedRGroupId, nestedFragModel.getFragments(nestedRGroupId));
      }
    }
  }

  /**
   * Searches every molecule of the model for the R atom with this id. The break leaves only the
   * inner loop, so a match in a later molecule overrides an earlier one, and both values stay null
   * when none is found.
   */
  private RGroupContext searchContext(FragmentModel fragModel, int rGroupId) {
    Molecule parentMoleculeOfRGroup = null;
    MolAtom rAtom = null;
    for (Molecule fragment : fragModel) {
      for (MolAtom atom : fragment.getAtomArray()) {
        if (atom.getAtno() == MolAtom.RGROUP && atom.getRgroup() == rGroupId) {
          parentMoleculeOfRGroup = fragment;
          rAtom = atom;
          break;
        }
      }
    }
    return new RGroupContext(parentMoleculeOfRGroup, rAtom);
  }

  private void performListAtomHeuristic() {
    // One heuristic instance is reused for every result.
    ListAtomHeuristic listAtomHeuristic = new ListAtomHeuristic(options, false);
    for (FragmentModel fragModel : results) {
      listAtomHeuristic.run(fragModel);
    }
  }

  private void standardizeResults() {
    // Only index 0 can hold the scaffold-cluster model. It is dropped when it has predefined
    // R-groups but ended with no R-groups.
    if (results.size() > 0
            && results.get(0).hasPredifinedRGroups()
            && results.get(0).getRGroupCount() == 0) {
      results.remove(0);
    }
    for (FragmentModel fragModel : results) {
      new MarkushStandardizer(fragModel, standardizerActions).run();
      MarkushStandardizerUtils.unmark(fragModel);
    }
  }

  private void fixResultsIn2D() {
    for (FragmentModel fragModel : results) {
      // The scaffold is fixed with Fixer2D, while each R-group fragment is cleaned separately in
      // 2D.
      Fixer2D.fixStructure(fragModel.getScaffold());
      for (int rGroupId : fragModel.getRGroupIds()) {
        for (Molecule frag : fragModel.getFragments(rGroupId)) {
          Cleaner.clean(frag, 2); // 2D mode
        }
      }
    }
  }

}
