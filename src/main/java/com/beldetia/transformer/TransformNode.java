/*
 * Pipeline node that applies a reaction schema to each search hit arriving on its input port and
 * sends a one-element Product array on. For every match, the matched target atoms take the
 * schema's atom-map numbers and the remaining target atoms get fresh numbers. The ReactionSchema
 * built from the schema is then applied, and the atoms it reports as changed are collected.
 * Finally, Sgroups touching any changed atom are ungrouped. The target molecule is changed in
 * place and returned inside the Product.
 */
package com.beldetia.transformer;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;

import com.beldetia.convoy.DefaultPacket;
import com.beldetia.convoy.EndPacket;
import com.beldetia.convoy.InputPort;
import com.beldetia.convoy.LinearNode;
import com.beldetia.convoy.OutputPort;
import com.beldetia.convoy.Packet;
import com.beldetia.convoy.Payload;
import com.beldetia.convoy.SimplePullStrategy;
import com.beldetia.mapper.AutoMapper;
import com.beldetia.transformer.util.Product;
import com.beldetia.transformer.util.ReactionSchema;
import com.beldetia.transformer.util.SearchHit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TransformNode extends LinearNode<SearchHit, Product[]> {

	public static final String TARGET_PORT_ID = "targetPort";
	public static final String RESULT_PORT_ID = "resultPort";
	protected final RxnMolecule schema;
	private final ReactionSchema center;

	private boolean keepMapping;

	public TransformNode(RxnMolecule schema) {
		super(new InputPort<SearchHit>(TARGET_PORT_ID, SearchHit.class),
				new OutputPort<Product[]>(RESULT_PORT_ID, Product[].class),
				new SimplePullStrategy());
		this.schema = schema;
		this.center = new ReactionSchema(schema);
	}

	/**
	 * extends mapping pattern on product
	 *
	 * @param molecule
	 *            product
	 */

	private void extendMapping(Molecule molecule) {
		// Fresh numbers start above the largest map in both the product and the schema, so they
		// never clash with schema numbers. Example: product maximum 4 and schema maximum 7 give
		// two unmapped atoms 8 and 9.
		int maxMap = 0;
		for (MolAtom atom : molecule.getAtomArray()) {
			int map = atom.getAtomMap();
			if (map > maxMap) {
				maxMap = map;
			}
		}
		for (MolAtom atom : schema.getAtomArray()) {
			int map = atom.getAtomMap();
			if (map > maxMap) {
				maxMap = map;
			}
		}
		for (MolAtom atom : molecule.getAtomArray()) {
			if (atom.getAtomMap() == 0) {
				maxMap++;
				atom.setAtomMap(maxMap);
			}
		}
	}

	/**
	 * sets whether the atom mapping must be kept.
	 *
	 * @param keepMapping
	 *            if it is true atom mapping must be kept, otherwise the atom
	 *            mapping will be removed.
	 */
	public void setKeepMapping(boolean keepMapping) {
		this.keepMapping = keepMapping;
	}

	/**
	 * returns whether the atom mapping must be kept
	 *
	 * @return whether the atom mapping must be kept
	 */
	public boolean isKeepMapping() {
		return this.keepMapping;
	}

	/**
	 * hit[i] is the target atom index matched to schema atom i, negative for an unmatched schema
	 * atom. The matched atom receives schema atom i's map number before the ReactionSchema is
	 * applied.
	 */
	private void react(RxnMolecule schema, Molecule product,
			Map.Entry<int[], List<MolAtom>> hitEntry) {
		int[] hit = hitEntry.getKey();
		final List<MolAtom> atoms = hitEntry.getValue();
		for (int i = 0; i < hit.length; i++) {
			if (hit[i] >= 0) {
				atoms.get(i).setAtomMap(schema.getAtom(i).getAtomMap());
			}
		}
		extendMapping(product);
		center.apply(product);
	}

	@Override
	protected Payload processNode(Payload input) {
		Payload output = new Payload(RESULT_PORT_ID);
		Packet<? extends SearchHit> packet = (Packet<? extends SearchHit>) input.pop();
		// The end packet is forwarded unchanged so downstream nodes see the end of the stream.
		if (EndPacket.getInstance().equals(packet)) {
			output.push(packet);
			return output;
		}
		SearchHit hit = packet.getData();
		// Exactly one product per search hit, holding the result of all matches on that target.
		Product[] products = new Product[1];
		products[0] = transform(hit.getTarget(), hit.getHits());
		Packet<?> hitPacket = new DefaultPacket<Product[]>(products,
				Product[].class);
		List<Packet<?>> packets = new ArrayList<>();
		packets.add(hitPacket);
		output.push(packets);
		return output;
	}

	/**
	 * A null target or hit list returns a product with no changed atoms. Otherwise every match is
	 * applied in turn to the same target, so later matches act on the already changed molecule.
	 * Matches come from a HashMap keyed by array identity, so their order need not follow the list
	 * and equal arrays are not merged.
	 */
	public Product transform(Molecule target, List<int[]> hits) {
		final Set<MolAtom> changedAtoms = new HashSet<>();
		if (target == null || hits == null) {
			return new Product(target, changedAtoms);
		}
		final Map<int[], List<MolAtom>> hitmMap = getHitMap(target, hits);

		for (Map.Entry<int[], List<MolAtom>> hitEntry : hitmMap.entrySet()) {
			react(this.schema, target, hitEntry);
			// The changed atoms of each step are read from the CHANGED_ATOMS property and then
			// cleared, so the next match starts empty.
			changedAtoms.addAll((Set) target.getPropertyObject("CHANGED_ATOMS"));
			target.setPropertyObject("CHANGED_ATOMS", null);
			// Unless mapping is kept, map numbers are removed after each match, before the next
			// match sets its own.
			if (!this.keepMapping) {
				AutoMapper.unmap(target);
			}
		}
		ungroupChangedGroups(target, changedAtoms);
		return new Product(target, changedAtoms);
	}

	private static void ungroupChangedGroups(Molecule molecule,
			Set<MolAtom> changedAtoms) {
		// Groups are gathered first and ungrouped afterwards, so the index loop does not run while
		// the Sgroup list is being changed.
		final List<Sgroup> changedGroups = new ArrayList<Sgroup>();
		for (int i = 0; i < molecule.getSgroupCount(); ++i) {
			if (hasChangingAtom(molecule.getSgroup(i), changedAtoms)) {
				changedGroups.add(molecule.getSgroup(i));
			}
		}
		for (Sgroup sgroup : changedGroups) {
			molecule.ungroupSgroup(sgroup);
		}
	}

	private static boolean hasChangingAtom(Sgroup group,
			Set<MolAtom> changedAtoms) {
		for (MolAtom molAtom : changedAtoms) {
			if (group.contains(molAtom)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Target indices outside the atom range become null entries, which keeps list positions
	 * aligned with schema atom positions.
	 */
	private static Map<int[], List<MolAtom>> getHitMap(Molecule target,
			List<int[]> hits) {
		final Map<int[], List<MolAtom>> hitMap = new HashMap<int[], List<MolAtom>>();
		for (int[] hit : hits) {
			List<MolAtom> atoms = new ArrayList<MolAtom>();
			for (int n : hit) {
				if (n >= 0 && n < target.getAtomCount()) {
					atoms.add(target.getAtom(n));
				} else {
					atoms.add(null);
				}
			}
			hitMap.put(hit, atoms);
		}
		return hitMap;
	}

}
