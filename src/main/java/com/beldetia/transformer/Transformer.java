/*
 * Composite pipeline node that finds a reaction schema's reactant pattern in a target and applies
 * the reaction there. The constructor maps the schema and fuses all reactants into one query. It
 * then chains a search node, a hydrogen handler node and a TransformNode, taking the first node's
 * input port and the last node's output port as its own. transform drives one molecule through
 * that chain using a temporary start node and end node.
 */
package com.beldetia.transformer;

import beldetia.sss.search.MolSearchOptions;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import com.beldetia.convoy.AbstractNode;
import com.beldetia.convoy.EndNode;
import com.beldetia.convoy.InputPort;
import com.beldetia.convoy.OutputPort;
import com.beldetia.convoy.Payload;
import com.beldetia.convoy.StartNode;
import com.beldetia.mapper.AutoMapper;
import com.beldetia.mapper.Mapper;
import com.beldetia.transformer.util.HydrogenHandlerNode;
import com.beldetia.transformer.util.MolSearchNode;
import com.beldetia.transformer.util.Product;

public class Transformer extends AbstractNode {

	public static final String TARGET_PORT_ID = "targetPort";
	public static final String RESULT_PORT_ID = "resultPort";

	private final MolSearchNode searchNode;
	private final HydrogenHandlerNode hNode;
	private final TransformNode transformNode;

	/**
	 * Creates a new Transformer object.
	 *
	 * @param reactionSchema
	 *            A valid reaction schema.
	 */
	public Transformer(RxnMolecule reactionSchema) {
		this(reactionSchema, null);
	}

	/**
	 * Creates a new Transformer object.
	 *
	 * @param reactionSchema
	 *            A valid reaction schema.
	 * @param options
	 *            A valid search options setting.
	 */
	public Transformer(RxnMolecule reactionSchema, MolSearchOptions options) {
		super(null);
		// Complete mapping that keeps existing map numbers is needed because TransformNode copies
		// schema map numbers onto matched target atoms.
		AutoMapper.mapReaction(new AutoMapper.Options().
				setKeepMapping(true).
				setMappingStyle(Mapper.MappingStyle.COMPLETE).
				setMarkBonds(false),
				reactionSchema);

		// All reactants are fused into one molecule so a single search covers the whole reactant
		// side.
		Molecule reactant = new Molecule();
		for (int i = 0; i < reactionSchema.getReactantCount(); i++) {
			reactant.fuse(reactionSchema.getReactant(i));
		}
		searchNode = new MolSearchNode(reactant, options, false);
		hNode = new HydrogenHandlerNode();
		transformNode = new TransformNode(reactionSchema);

		searchNode.connect(hNode);
		hNode.connect(transformNode);
		addInputPort(searchNode.getInputPort());
		addOutputPort(transformNode.getOutputPort());
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected Payload processNode(Payload input) {
		// Returns null because the work is done by the inner nodes.
		return null;
	}

	@Override
	public synchronized void start() {
		// Inner nodes are started, and stopped below, in pipeline order.
		searchNode.start();
		hNode.start();
		transformNode.start();
	}

	@Override
	public synchronized void stop() {
		searchNode.stop();
		hNode.stop();
		transformNode.stop();
	}

	/**
	 * Returns false for a null target or when the reaction changed no atoms, and true otherwise.
	 * Throws IllegalStateException if the ports are already connected, and
	 * IllegalArgumentException when no products arrive.
	 */
	public boolean transform(Molecule target) throws IllegalStateException {
		if (target == null) {
			return false;
		} else {
			StartNode<Molecule> startNode = new StartNode<>(
					new OutputPort<>("START", Molecule.class));
			EndNode<Product[]> endNode = new EndNode<>(new InputPort<>("RESULT",
					Product[].class));
			if (!startNode.connect("START", this, TARGET_PORT_ID)
					|| !connect(RESULT_PORT_ID, endNode, "RESULT")) {
				throw new IllegalStateException(
						"The node is already connected");
			}
			start();
			startNode.sendData(target);
			// The products are read first. The start node is then stopped and a second receive is
			// taken before both temporary connections are undone, leaving the ports free for the
			// next call.
			Product[] products = endNode.recieveData();
			startNode.stop();
			endNode.recieveData();
			startNode.disconnect();
			disconnect();
			if (products == null) {
				throw new IllegalArgumentException("Error during process");
			} else {
				if (products[0].getChangedAtoms().isEmpty()) {
					return false;
				} else {
					return true;
				}
			}
		}
	}
}
