/*
 * Models one reactant fragment as a molecule plus the set of its Z attachment atoms, and
 * enumerates the scaffold extensions that can grow from it. Either constructor builds the
 * connectivity, collects the Z attachments and derives the real atoms as all atom indices minus
 * the attachment atoms; these stay fixed afterwards. Extension enumeration seeds one builder per Z
 * attachment, then processes builders breadth-first from a queue. Builders with no branching atoms
 * are built and kept by SMILES, and the others are cloned once per way of leaving a single
 * neighbour unselected.
 */
package com.beldetia.virtuallib.sc.model.sdf;

import beldetia.formats.MolExporter;
import beldetia.marvin.io.MPropHandler;
import beldetia.struc.Molecule;

import com.beldetia.virtuallib.sc.model.graph.Connectivity;
import com.beldetia.virtuallib.sc.model.graph.MoleculeConnectivity;
import com.beldetia.virtuallib.sc.util.IntListSet;
import com.beldetia.virtuallib.sc.util.IntListSets;
import com.beldetia.virtuallib.sc.util.IntMatch;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RgFrag implements Serializable {

	static final long serialVersionUID = 0L;
	/**
	 * SD property name that the single-argument constructor reads the reactant ID from.
	 */
	public static final String REACTANT_ID_SDFIELD = "Reactant_ID";

	private final Log log = LogFactory.getLog(RgFrag.class);

	private final String reactantId;
	private final Molecule mol;
	private final Connectivity connectivity;
	/**
	 * Indices of atoms that are not Z attachment atoms, computed once at construction.
	 */
	private final IntListSet realAtoms;
	private final IndexedAttachmentGroup zAttachments;

	public RgFrag(Molecule mol, String reactantId, Collection<Attachment> zAttachments) {
		this.mol = mol;
		this.connectivity = new MoleculeConnectivity(mol);
		this.reactantId = reactantId;
		// Null and empty IDs are both rejected here, after the molecule and connectivity are
		// already assigned.
		if (this.reactantId == null || this.reactantId.isEmpty()) {
			throw new IllegalArgumentException("Reactant ID is missing or empty");
		}
		// Each supplied attachment is checked against the molecule as a Z type before grouping.
		for (Attachment a : zAttachments) {
			a.ensureValidRepresentation(mol, "Z");
		}
		this.zAttachments = new IndexedAttachmentGroupImpl(zAttachments);
		// For example, 5 atoms with Z attachment atoms {3,4} give real atoms {0,1,2}.
		this.realAtoms = IntListSets.first(mol.getAtomCount()).without(this.zAttachments.attachmentAtoms());
	}

  /**
	 * Initialize a fragment based on an SD entry.
	 */
  public RgFrag(Molecule mol) {
		this.mol = mol;
		this.connectivity = new MoleculeConnectivity(mol);

    // Only a null ID is rejected on this path; an empty string is accepted.
    this.reactantId = MPropHandler.convertToString(mol.properties(),REACTANT_ID_SDFIELD);
    if (this.reactantId == null) {
			throw new IllegalArgumentException("No reactant ID found.");
		}

    // Bits are keyed by attachment index, not atom index, and serve only to detect a repeated
    // index.
    final BitSet zn = new BitSet( mol.getAtomCount());
    final List<Attachment> attachments = new ArrayList<Attachment>();
    for (int i = 0; i < mol.getAtomCount(); ++i) {
			if (Attachment.isZAtom(mol, i)) {
				final Attachment a = Attachment.forFragmentZ(mol, i);
				// Two Z atoms both carrying index 1 make the second one throw.
				if (zn.get(a.getAttachmentIndex())) {
					throw new IllegalArgumentException(
						"Attachment index "+a.getAttachmentIndex()+" is already present."+
						" Attachment: "+a.toString()
					);
				}
				zn.set(a.getAttachmentIndex());
				attachments.add(a);
			}
		}
    this.zAttachments = new IndexedAttachmentGroupImpl(attachments);
		this.realAtoms = IntListSets.first(mol.getAtomCount()).without(this.zAttachments.attachmentAtoms());
	}

	public IndexedAttachmentGroup zAttachments() {
		return zAttachments;
	}

	public IntListSet getAllNeighborAtoms(int atomIndex) {
		// Reads the molecule's connection table row, so Z attachment atoms are included.
		return IntListSets.of(mol.getCtab()[atomIndex]);
	}

  /**
   * Returns the neighbor atoms which are not part of the Z-type attachments
   */
  public IntListSet getRealNeighborAtoms( int atomIndex) {
    // If atom 2 has neighbours {1,3,5} and 5 is a Z attachment atom, the result is {1,3}.
    return getAllNeighborAtoms( atomIndex).without(zAttachments.attachmentAtoms());
  }

	public IntListSet allAtoms() {
		// Builds a fresh set on each call, unlike the cached realAtoms.
		return IntListSets.first(mol.getAtomCount());
	}

	public IntListSet realAtoms() {
		return realAtoms;
	}

  public int getAtomCount() { return this.mol.getAtomCount(); }

  public int getRealAtomCount() { return this.realAtoms.size(); }

	/**
	 * Construct all combinations of single atom extension
	 * i.e. iterative one step growth on all attachment points
	 * @param base transform over the result
	 */
	public List<ScaffoldExtension> constructSingleAtomExtensions( ScaffoldExtension base) {
		if (log.isDebugEnabled()) {
			log.debug("Enumerate all further extensions over base extension: "+base.getCxSmiles());
		}
		for (IntMatch match : base.fragmentMatches( this)) {
			if (log.isDebugEnabled()) {
				log.debug("    Check fragment match "+match);
			}
		}
		throw new UnsupportedOperationException();
	}

  /**
	 * Construct all valid single atom M_EXT extension
	 * i.e. iterative one step growth on all attachment point
	 *
	 */
  public List<ScaffoldExtension> constructSingleAtomExtensions( int firstR) {
    if (log.isDebugEnabled()) {
      log.debug("Enumerate all possible fragment extensions; Reactant ID: "+this.reactantId);
    }
		/* map of the valid Scaffold Extensions with their SMILES as the keys */
		final Map<String,ScaffoldExtension> ret = new HashMap<String,ScaffoldExtension>();
		// Used as a FIFO queue, so the growth is explored breadth-first.
		final LinkedList<ScaffoldExtensionBuilder> q = new LinkedList<ScaffoldExtensionBuilder>();
    for (Attachment a : this.zAttachments()) {
			if (log.isTraceEnabled()) {
				log.trace("Add single atom growth on attachment: "+a.toString());
			}
      final ScaffoldExtensionBuilder b = new ScaffoldExtensionBuilder( this);
      // Each seed starts from the atom that carries one Z attachment.
      b.keepAtom( a.getAttachedAtomIndex());
      q.add( b);
    }

    while (!q.isEmpty()) {
			final ScaffoldExtensionBuilder b = q.removeFirst();
			if(b.isTerminal()) {
				if (log.isTraceEnabled()) {
					log.trace("Extension is terminal, skik: "+b.toString());
				}
				continue;
			}
			if (log.isTraceEnabled()) {
				log.trace("Check for forbidden: "+b.toString());
			}
			// The builder is built only when this set is empty.
			final IntListSet pa = b.selectedsWithMultipleUnselectedLigands();
			if (pa.isEmpty()) {
				// construct
				if (log.isTraceEnabled()) {
					log.debug("  No forbidden situation, construct:");
				}
				final ScaffoldExtension e = b.build( firstR);
				ret.put( e.getSmiles(), e);
				if (log.isTraceEnabled()) {
					log.debug("  Extension constructed:");
					log.debug(e.toString(true));
				}
			} else {
				if (log.isTraceEnabled()) {
					log.trace("  Multiple unselected neighbors on: "+pa.toString());
				}
				// Only the first such atom is branched in this pass; any others are handled when
				// the clones come back through the queue.
				final int fa = pa.getFirst();
				final IntListSet a = this.getRealNeighborAtoms(fa).without(b.getSelecteds());
				if (log.isTraceEnabled()) {
					log.trace("    Fix atom:             "+fa);
					log.trace("    Unselected neighbors: "+a.toString());
				}
				for (int un : a) {
					// Each clone keeps every unselected real neighbour except un, so exactly one
					// stays unselected; neighbours {4,6,7} give clones keeping {6,7}, {4,7} and
					// {4,6}.
					final IntListSet additional = a.without( un);
					final ScaffoldExtensionBuilder nb = b.clone();
					nb.keepAtoms( additional);
					if (log.isTraceEnabled()) {
						log.trace("      Additionally keep: "+additional);
					}
					q.add( nb);
				}
			}
		}
    // Order follows the HashMap's values and is not specified.
    return ImmutableList.copyOf( ret.values());
  }

  public String toString(boolean multiline) {
    String sep = multiline?"\n":",";
    String ind = multiline?"    ":" ";
    String pfx = multiline?"    ":"";
    StringBuilder ret = new StringBuilder();
    ret.append("Rg fragment").append( sep);
    ret.append( ind).append("Reactant ID: ").append( this.reactantId).append( sep);
    ret.append( ind).append("Z attachments: ").append( sep);
    // The attachment lines use the doubled prefix: eight spaces in multiline form, empty
    // otherwise.
    ret.append( this.zAttachments.toString( multiline, pfx+pfx)).append( sep);
    return ret.toString();
  }

  public String toCxSmiles() {
    try {
      return MolExporter.exportToFormat( this.mol, "cxsmiles");
    } catch ( IOException ex) {
      // The checked export failure is rethrown unchecked, so callers need no IOException handling.
      throw new IllegalStateException( ex);
    }
  }

  @Override
  public String toString() {
    return toString( false);
  }

  public String getReactantId() { return reactantId; }
	public Molecule getMolecule() { return mol; }
	/**
	 * This is the same instance built in the constructor, not a per-call copy.
	 */
	public Connectivity getConnectivity() { return connectivity; }

}
