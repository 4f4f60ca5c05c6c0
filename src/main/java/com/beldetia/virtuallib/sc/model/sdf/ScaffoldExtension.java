package com.beldetia.virtuallib.sc.model.sdf;

import beldetia.formats.MolExporter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.virtuallib.sc.model.graph.Compatibility;
import com.beldetia.virtuallib.sc.model.graph.Connectivity;
import com.beldetia.virtuallib.sc.model.graph.MoleculeConnectivity;
import com.beldetia.virtuallib.sc.model.graph.VerySimpleMatcher;
import com.beldetia.virtuallib.sc.util.IntListSet;
import com.beldetia.virtuallib.sc.util.IntListSets;
import com.beldetia.virtuallib.sc.util.IntMatch;
import com.beldetia.virtuallib.sc.util.IntMatchBuilder;
import com.beldetia.virtuallib.sc.util.IntMatches;
import com.beldetia.virtuallib.sc.util.Molecules;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterators;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Scaffold extension representation.
 * Consist of an attached molecule fragment of a reactant.
 */
public class ScaffoldExtension implements Serializable {

	static final long serialVersionUID = 0L;
	private static final Log LOG = LogFactory.getLog( ScaffoldExtension.class);

	private final Molecule extension;
	private final Connectivity connectivity;
	private final IndexedAttachmentGroup zattachments;
	private final IndexedAttachmentGroup rattachments;
	private final String cxSmiles;
	private final String smiles;

	/**
	 * Returns a new fragment with the matched target atoms cut out; every R attachment of this
	 * extension becomes a new Z attachment on the kept atom it stands for, unless it lies over a
	 * hydrogen of the fragment.
	 */
	public RgFrag reduceFragment( RgFrag frag, IntMatch match) {
		final IntListSet atomsToKeep
			= IntListSets.first(frag.getAtomCount()).without(match.target()).ascending();
		final Molecule mol = frag.getMolecule().cloneMolecule();
		Molecules.subset(mol, atomsToKeep.toBitSet());
		final Collection<Attachment> newZAttachments = new ArrayList<>();
		for (Attachment a : frag.zAttachments()) {
			if (!atomsToKeep.contains(a.getAttachmentAtomIndex())) {
				continue;
			}
			// Existing Z attachments are renumbered to the atom indices of the reduced molecule.
			newZAttachments.add(a.transform(atomsToKeep));
		}
		// find the next z-group index
		int nextz = frag.zAttachments().maxAttachmentIndex() + 1;
		for (Attachment a : rattachments) {
			final int z = nextz++;
			// 1. find the new index of the kept atom the R atom stands for: the neighbour of the matched
			// attached atom outside the match (none where the R lies over a hydrogen of the fragment)
			for (int kept : frag.getAllNeighborAtoms(match.target(a.getAttachedAtomIndex())).without(match.target())) {
				int attachedIndex = atomsToKeep.indexOf(kept);
				// Z with the new transformed index
				Attachment na = Attachment.addZAttachment(mol, attachedIndex, z, a.getBondOrder());
				newZAttachments.add(na);
			}
		}
		return new RgFrag(mol, frag.getReactantId(), newZAttachments);
	}

	public int calculateImplicitHSubstitutionCount( RgFrag frag, IntMatch m) {
		// The match must cover every real and Z atom of the extension; R attachment atoms are not
		// matched.
		if (m.size() != getRealAtomCount()+getZAttachmentCount()) {
			throw new IllegalArgumentException("Invalid match");
		}
		int ret = 0;
		int[][] queryCtab = extension.getCtab();
		int[][] targetCtab = frag.getMolecule().getCtab();
		for (IntMatch.Entry e : m) {
			int ql = queryCtab[e.q()].length;
			int tl = targetCtab[e.t()].length;
			// A target atom with more neighbors than its query atom throws, since the difference
			// would be negative.
			if (tl > ql) {
				// AP is not clear here
				throw new IllegalArgumentException();
			}
			// Counts neighbors the query atom has beyond the target atom, e.g. query 3 and target
			// 1 add 2.
			ret += ql - tl;
		}
		return ret;
	}

	/**
	 * Iterates over all the fragment matches that are compatible with {@link this} extension in some way.
	 * Compatible means:
	 * 1. converting the target moecule to a reaction fragment would result in an extension which is structurally
	 *    a match to this extension
	 * This means that for a full match, all the query atoms (atoms to be matched) should be matched and
	 * the match should conform with the R attachment properties.
	 *    
	 * @param frag              Fragment model object to compared to.
	 * @return                  An {@link Iterable} object for the fragment matches
	 */
	public Iterable<IntMatch> fragmentMatches(RgFrag frag) {
		return new Iterable<IntMatch>() {
			@Override
			public Iterator<IntMatch> iterator() {
				return iterateFragmentMatches(frag);
			}
		};
	}

	/**
	 * Implementation for {@link #fragmentMatches(RgFrag)}
	 * @see #fragmentMatches(RgFrag)
	 * @param frag              Fragment model object to compared to.
	 */
	public Iterator<IntMatch> iterateFragmentMatches(final RgFrag frag) {

		// Quick reject: the fragment needs at least as many atoms as the extension has without its
		// R attachment atoms.
		if (frag.getAtomCount() < extension.getAtomCount()-rattachments.attachmentIndices().size()) {
			return Iterators.emptyIterator();
		}
		// instead of analyzing all the matching fragment Z attachment configurations manually
		// we only check here that the fragment has attachments which match to all the extension Z attachments

		// later if we want to use this output as extensions instead of only query for col, we will need to analyze
		// het extra Z attachments which are matched in the structure but not present on the extension.
		// this is intended not done here
		if (!frag.zAttachments().attachmentIndices().containsAll(zattachments.attachmentIndices())) {
			return Iterators.emptyIterator();
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug("compatibleWithFragment(): Graph based matching");
		}
		if (LOG.isTraceEnabled()) {
			LOG.trace("THIS (QUERY) extension:");
			LOG.trace(toString(true));
			LOG.trace("OTHER (TARGET) fragment:");
			LOG.trace(frag.toString(true));
		}
		final Connectivity queryConnectivity = connectivity;        // THIS
		final Connectivity targetConnectivivy = frag.getConnectivity(); // OTHER


		final Compatibility edgeCompatibility = new Compatibility() {
			@Override
			public boolean isCompatible(int target, int query) {
				return extension.getBond(query).getType()
					== frag.getMolecule().getBond(target).getType();
			}

			@Override
			public String toString() {
				return "Edge compatibility";
			}
		};
		final Compatibility nodeCompatibility = new Compatibility() {
			@Override
			public boolean isCompatible(int target, int query) {
				boolean qr = rattachments.attachmentAtoms().contains(query);
				boolean qz = zattachments.attachmentAtoms().contains(query);
				boolean qc = !qr && !qz;
				boolean tz = frag.zAttachments().attachmentAtoms().contains(target);
				boolean tc = !tz;
				// Two plain atoms must share atomic number, and the query's bond types must fit
				// into the target's explicit bonds plus implicit hydrogens.
				if (qc && tc) { // two C atoms
					// the neighborhood of the query atom has to be a subset of the
					// neighborhood of the target
					final MolAtom queryAtom = extension.getAtom(query);
					final MolAtom targetAtom = frag.getMolecule().getAtom(target);
					if (queryAtom.getAtno() != targetAtom.getAtno()) {
						return false;
					}
					// Counter per bond type, indexed by getType(); bond types must stay below 16.
					final int[] tbct = new int[16];
					final int impHCount = frag.getMolecule().getImplicitHCount(targetAtom);
					// implicit hydrogens count as single bonds
					tbct[1] += impHCount;
					for (int tbi : targetConnectivivy.etab()[target]) {
						final MolBond tb = frag.getMolecule().getBond(tbi);
						tbct[tb.getType()]++;
					}
					for (int qbi : queryConnectivity.etab()[query]) {
						final MolBond qb = extension.getBond(qbi);
						int qbt = qb.getType();
						// Each query bond uses one target bond of the same type; going below zero
						// means the query needs a bond the target lacks.
						tbct[qbt]--;
						if (tbct[qbt] < 0) {
							return false;
						}
					}
					// Certainly the lhs is a subset of the rhs
					// Now only checking that the remained lhs bonds on the target atom are all hydrogens
					tbct[1] = Math.max(0, tbct[1]-impHCount);
					for (int i : tbct) {
						if (i > 0) {
							return false;
						}
					}
					return true;
				} else if (qz && tz) { // two Z attachments
					Attachment qa = zattachments.byAtom(query);
					Attachment ta = frag.zAttachments().byAtom(target);
					return qa.getBondOrder() == ta.getBondOrder()
						&& qa.getAttachmentIndex() == ta.getAttachmentIndex();
				} else {
					return false;
				}
			}
		};
		final IntMatchBuilder matchb = IntMatches.builder();
		// Z atoms with the same index are paired before the search, which fixes where the
		// extension sits on the fragment.
		for (int z : zattachments.attachmentIndices()) {
			matchb.add(
				frag.zAttachments().byIndex(z).getAttachmentAtomIndex(),
				zattachments.byIndex(z).getAttachmentAtomIndex()
			);
		}
		final IntMatch match = matchb.build();
		return VerySimpleMatcher
			.initial(targetConnectivivy, queryConnectivity, nodeCompatibility, edgeCompatibility)
			.addPresetNodeMatch( match)
			.addExcludedQueryNodes( rattachments.attachmentAtoms())
			.iterateMatches();
	}

	/**
	 * Determines if this extension matches <b>to</b> the other extension in any ways.
	 * Note that this is not symmetric!
	 *
	 * Matching factors:
	 * 1. The number of potential bindings
	 * 2. The position of the potential bindings (matching follows)
	 * 3. Structural similarity of the extension
	 *
	 * @return true if at least one match exists
	 */
	public boolean matchesToExtension( ScaffoldExtension other) {

		// Cheap checks first: equal R attachment counts and the same set of Z indices, before any
		// graph search.
		if (this.rattachments.attachmentIndices().size()!=other.rattachments.attachmentIndices().size()) {
			return false;
		}
		if (!this.zattachments.attachmentIndices().equalElements(other.zattachments.attachmentIndices())) {
			return false;
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("matchesToExtension(): Graph based matching");
		}
		if (LOG.isTraceEnabled()) {
			LOG.trace("THIS (QUERY) extension:");
			LOG.trace(this.toString(true));
			LOG.trace("OTHER (TARGET) extension:");
			LOG.trace(other.toString(true));
		}
		final Connectivity queryConnectivity = connectivity;
		final Connectivity targetConnectivivy = other.connectivity;
		final Compatibility nodeCompatibility = new Compatibility() {
			@Override
			public boolean isCompatible(int target, int query) {
				boolean qr = rattachments.isAttachmentAtom(query); // atom query atom type
				boolean qz = zattachments.isAttachmentAtom(query);
				boolean qc = !qr && !qz;
				boolean tr = other.rattachments.isAttachmentAtom(target);
				boolean tz = other.zattachments.isAttachmentAtom(target);
				boolean tc = !tr && !tz;
				// Plain atoms compare only atomic number here, with no neighborhood check, unlike
				// fragment matching.
				if (qc && tc) { // two C atoms
					return extension.getAtom(query).getAtno()
						== other.extension.getAtom(target).getAtno();
				} else if (qr && tr) { // two R attachments
					Attachment qa = rattachments.byAtom(query);
					Attachment ta = other.rattachments.byAtom(target);
					return qa.getBondOrder() == ta.getBondOrder();
				} else if (qz && tz) { // two Z attachments
					Attachment qa = zattachments.byAtom(query);
					Attachment ta = other.zattachments.byAtom(target);
					return qa.getBondOrder() == ta.getBondOrder()
						&& qa.getAttachmentIndex() == ta.getAttachmentIndex();
				} else {
					return false;
				}
			}

			@Override
			public String toString() {
				return "Node compatibility";
			}
		};
		final Compatibility edgeCompatibility = new Compatibility() {
			@Override
			public boolean isCompatible(int target, int query) {
				return extension.getBond(query).getType()
					== other.extension.getBond(target).getType();
			}

			@Override
			public String toString() {
				return "Edge compatibility";
			}
		};
		final IntMatchBuilder matchb = IntMatches.builder();
		for (int z : zattachments.attachmentIndices()) {
			matchb.add(
				other.zattachments.byIndex(z).getAttachmentAtomIndex(),
				zattachments.byIndex(z).getAttachmentAtomIndex()
			);
		}
		final IntMatch match = matchb.build();
		return VerySimpleMatcher
			.initial(targetConnectivivy, queryConnectivity, nodeCompatibility, edgeCompatibility)
			.addPresetNodeMatch(match)
			.iterateMatches()
			.hasNext();
	}

	public ScaffoldExtension(Molecule extension, Collection<Attachment> zattachments, Collection<Attachment> rattachments) {
		Preconditions.checkNotNull(extension);
		Preconditions.checkNotNull(zattachments);
		Preconditions.checkNotNull(rattachments);

		this.extension = extension;
		this.connectivity = new MoleculeConnectivity(extension);
		this.zattachments = new IndexedAttachmentGroupImpl(zattachments);
		this.rattachments = new IndexedAttachmentGroupImpl(rattachments);
		// An atom cannot be both an R and a Z attachment; the check throws if the sets overlap.
		this.zattachments.attachmentAtoms().checkNoIntersection(
			this.rattachments.attachmentAtoms(),
			"Atoms both R and Z attachments"
		);
		try {
			// Export failure becomes IllegalArgumentException; the SMILES string is later used as
			// the dedupe key in RgFrag.
			this.cxSmiles = MolExporter.exportToFormat(extension, "cxsmiles:u");
			this.smiles = MolExporter.exportToFormat(extension, "smiles:u");
		} catch ( IOException ex) {
			throw new IllegalArgumentException( ex);
		}

	}

	public String toString(boolean multiline) {
		String sep = multiline ? "\n" : ",";
		String ind = multiline ? "    " : " ";
		String pfx = multiline ? "    " : "";
		StringBuilder ret = new StringBuilder();
		ret.append("R extension").append(sep);
		ret.append(ind).append("Structure: ").append(cxSmiles).append(sep);
		ret.append(ind).append("Z attachments:").append(sep);
		ret.append(zattachments.toString(multiline, pfx + pfx)).append(sep);
		ret.append(ind).append("R attachments:").append(sep);
		ret.append(rattachments.toString(multiline, pfx + pfx)).append(sep);
		return ret.toString();
	}

	public String getCxSmiles() {
		return cxSmiles;
	}

	public String getSmiles() {
		return smiles;
	}

	@Override
	public String toString() {
		return toString(false);
	}

	public int getRealAtomCount() {
		// Assumes each attachment has its own atom, e.g. 8 atoms with 2 R and 1 Z give 5 real
		// atoms.
		return extension.getAtomCount() - rattachments.size() - zattachments.size();
	}

	public int getRAttachmentCount() {
		return rattachments.size();
	}

	public int getZAttachmentCount() {
		return zattachments.size();
	}
}
