/*
 * Deletes the editor's current selection and repairs what depends on it. The work runs under two
 * locks in order: the caller-supplied lockObject, then the contained molecule's lock.
 * deleteSelection removes the atoms back to front while collecting sgroups to ungroup and reaction
 * components that were touched. It then ungroups those sgroups, removes the non-structure objects,
 * and splits touched reaction components that became disconnected. Finally it rebuilds the
 * reaction, then either resets the transform or valence-checks what remains, and clears
 * NoStructure markers, arrows and editor state. call then fires the selection event and fixes the
 * reaction, and history is recorded after both locks are released.
 */
package beldetia.marvin.sketch.command;

import beldetia.marvin.modules.reaction.ReactionEditUtils;
import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.command.graphical.arrow.RemoveArrowCommand;
import beldetia.marvin.sketch.modules.AtomActions;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.struc.MObject;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.NoStructure;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MChemicalStruct;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DeleteSelectionCommand extends DefaultCallableSketchCommand {

	/**
	 * This is a lock shared with the caller; synchronizing on it serializes this deletion with
	 * other code that holds the same object.
	 */
	private final Object lockObject;

	public DeleteSelectionCommand(final Object lockObject) {
		this.lockObject = lockObject;
	}

	@Override
	public SketchCommandWorker call(final EditorContext context) {
		final SketchCommandWorker worker = new SketchCommandWorker();

		synchronized (lockObject) {
			if (context.hasSelection()) {
				Molecule mol = context.getContainedMolecule();

				// The molecule lock is taken inside lockObject; code that needs both should take
				// them in this order.
				synchronized (mol.getLock()) {
					deleteSelection(context);
					context.invokeSelectionChangedEvent();
					context.clearLastSelectionToPrepareHistorizing();
					ReactionEditUtils.fixReaction(context.getContainedMolecule(), context.getPainterCommon()
							.isAutomaticReactionEnabled());
				}
				// The tool is reset only when something was selected, but doHistorize below runs
				// in either case.
				worker.resetTool();
			}
		}
		doHistorize(context);
		return worker;
	}

	private void deleteSelection(final EditorContext context) {
		RxnMolecule rxn = RxnMolecule.getReaction(context.getContainedMolecule());
		List<Molecule> conncomps = new ArrayList<Molecule>();
		MSelectionDocument selection = context.getSelection();

		SelectionMolecule s = selection.getMainMoleculeGraph();
		Set<Sgroup> removableSgroups = new HashSet<Sgroup>();

		// For each atom, the sgroup, attachment-point and R-group bookkeeping runs before
		// AtomActions.removeAtom while the atom still has its neighbours.
		for (int j = s.getAtomCount() - 1; j >= 0; --j) {
			MolAtom a = s.getAtom(j);
			SgroupUtilShadow.removeBrokenSgroup(a);
			removableSgroups.addAll(SgroupUtilShadow.getRemovableSgroupOf(a, true, context));
			AtomActions.updateAttachmentPointOrder(a);
			AtomActions.removeRgroupAttachmentPointOnAtomDeletion(a, context);
			AtomActions.removeAtom(context.getDocument(), a);
			// Each reaction component holding a deleted atom is recorded once, for the split step
			// below.
			if (rxn != null) {
				long rxnid = rxn.getComponentID(a);
				if (rxnid != -1) {
					Molecule m = rxn.getComponent(rxnid);
					if (!conncomps.contains(m)) {
						conncomps.add(m);
					}
				}
			}
		}

		// Ungrouping waits until all atoms are gone, and the Set means each sgroup is ungrouped
		// only once even if it is reached from several atoms.
		SgroupUtilShadow.ungroupSgroups(removableSgroups, context);
		s.removeAll();

		for (int i = selection.getObjectCount() - 1; i >= 0; --i) {
			MObject o = selection.getObject(i);
			// MChemicalStruct objects are skipped because their content was already removed atom
			// by atom.
			if (!(o instanceof MChemicalStruct)) {
				AtomActions.removeObject(o, context);
			}
		}

		// When rxn is null, conncomps is empty, so the break only guards the lookups. A component
		// whose id is now -1 is no longer in the reaction and is skipped.
		for (int i = conncomps.size() - 1; i >= 0; --i) {
			if (rxn == null) {
				break;
			}
			Molecule m = conncomps.get(i);
			long rxnid = rxn.getComponentID(m);
			if (rxnid != -1) {
				rxn.splitDisconnectedComponent(rxnid);
			}
		}
		if (rxn != null) {
			rxn.rebuildStructures();
		}

		// An empty document gets the identity transform; otherwise every remaining non-empty
		// molecule is valence-checked.
		if (context.getDocument().isEmpty()) {
			context.setIdentityTransform();
		} else {
			for (Molecule mol : context.getDocument().getAllNonEmptyMolecules()) {
				mol.valenceCheck();
			}
		}

		NoStructure.removeSelectedFrom(context.getDocument());
		NoStructure.removeAllFromDocument(context.getSelection());

		new RemoveArrowCommand().execute(context);
		context.resetEditor();
	}
}
