package com.beldetia.markush.standardizer;

import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import com.beldetia.markush.model.BasicFragmentModel;
import com.beldetia.markush.model.FragmentModel;

/**
 * Standardizer for Markush structures. The standardizer performs the actions given during
 * construction in the given order on the input Markush structure or fragment model.
 * 
 */
public final class MarkushStandardizer implements Runnable {

    public enum Action {
        INLINE_TRIVIAL_RGROUPS(InlineTrivialRGroupsAction.class),
        CONVERT_LIST_ATOMS_TO_RGROUPS(ConvertListAtomsToRGroupsAction.class),
        MERGE_DUPLICATED_RGROUPS(MergeDuplicatedRGroupsAction.class),
        REMOVE_DUPLICATED_FRAGMENTS(RemoveDuplicatedFragmentsAction.class),
        REMOVE_UNUSED_RGROUPS(RemoveUnusedRGroupsAction.class),
        REORDER_RGROUPS(ReorderRGroupsAction.class),
        REORDER_FRAGMENTS(ReorderFragmentsAction.class),
        FIXER_2D(Fixer2DAction.class);

        private final Class<? extends MarkushStandardizerAction> clazz;

        private Action(Class<? extends MarkushStandardizerAction> clazz) {
            this.clazz = clazz;
        }

        /**
         * Requires a public no-arg constructor; any reflection failure is wrapped in a
         * RuntimeException.
         */
        MarkushStandardizerAction newInstance() {
            try {
                return clazz.getConstructor().newInstance();
            } catch (Exception e) {
                throw new RuntimeException("Cannot instantiate action class "
                                                   + clazz.getCanonicalName() + ".", e);
            }
        }
    }

    final FragmentModel fragModel;
    final MarkushStandardizerAction[] actions;

    /**
     * Create a Markush standardizer operating on the given input Markush structure by performing
     * the given actions.
     * 
     * @param markush
     *        Markush structure to standardize
     * @param actions
     *        actions to perform
     */
    public MarkushStandardizer(Molecule markush, Action... actions) {
        this(new BasicFragmentModel(markush), actions);
    }

    /**
     * Create a Markush standardizer operating on the given input Markush structure by performing
     * the given actions.
     * 
     * @param markush
     *        Markush structure to standardize
     * @param actions
     *        actions to perform
     */
    public MarkushStandardizer(Molecule markush, MarkushStandardizerAction... actions) {
        this(new BasicFragmentModel(markush), actions);
    }

    /**
     * Create a Markush standardizer operating on the given input fragment model by performing
     * the given actions.
     * 
     * @param fragModel
     *        fragment model to standardize
     * @param actions
     *        actions to perform
     */
    public MarkushStandardizer(FragmentModel fragModel, Action... actions) {
        this(fragModel, instantiateActions(actions));
    }

    /**
     * Create a Markush standardizer operating on the given input fragment model by performing
     * the given actions.
     * 
     * @param fragModel
     *        fragment model to standardize
     * @param actions
     *        actions to perform
     */
    public MarkushStandardizer(FragmentModel fragModel, MarkushStandardizerAction... actions) {
        this.fragModel = fragModel;
        this.actions = actions;
        // The fields are assigned before this check, but the exception still prevents the object
        // from being constructed.
        if (actions.length == 0) {
            throw new IllegalArgumentException("At least one action must be specified.");
        }
    }

    private static MarkushStandardizerAction[] instantiateActions(Action[] actions) {
        MarkushStandardizerAction[] implementations = new MarkushStandardizerAction[actions.length];
        for (int i = 0; i < actions.length; i++) {
            implementations[i] = actions[i].newInstance();
        }
        return implementations;
    }

    @Override
    public void run() {
        for (MarkushStandardizerAction action : actions) {
            // Actions run in order on the same model, so each action sees the changes made by
            // earlier ones, and order affects the result; for example, inlining before merging
            // changes which R-groups end up duplicated.
            action.run(fragModel);
        }
    }

    /**
     *
     * @return the fragment model of this standardizer
     */
    public FragmentModel getFragmentModel() {
        return fragModel;
    }

    /**
     * @return the standardized version of the input Markush molecule or fragment model
     */
    public RgMolecule getMarkushMolecule() {
        // This returns the model's current Markush state, so it shows the standardized result only
        // after run() has been called.
        return fragModel.getMarkush();
    }
}
