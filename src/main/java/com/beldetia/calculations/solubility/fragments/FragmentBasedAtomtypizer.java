/*
 * Assigns each atom of a target molecule at most one fragment by substructure search. The result
 * has one slot per atom index. Fragments are tried in list order and later hits overwrite earlier
 * ones, so the last fragment in the list that covers an atom wins. The shared searcher holds the
 * target for a whole calculateAtomtypes call and is given a new query for each fragment query.
 */
package com.beldetia.calculations.solubility.fragments;

import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.struc.Molecule;

import com.beldetia.search.AromatizationMethod;
import com.beldetia.search.SimpleSearcher;
import com.beldetia.search.SimpleSearcherFactory;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class FragmentBasedAtomtypizer<F extends Fragment>
{
	private final SimpleSearcher searcher;
	private final List<F> fragments;
	
	/* package */ FragmentBasedAtomtypizer(SimpleSearcher searcher, List<F> fragments) {
		this.searcher = searcher;
		this.fragments = fragments;
	}
	
	public FragmentBasedAtomtypizer(List<F> fragments) {
		this(SimpleSearcherFactory.createAromatizedSearcher(AromatizationMethod.GENERAL), fragments);
	}
	
	/**
	 * For all atoms in molecule try find maximal fragment it belongs to.
	 * For all atoms for which no fragment was found Optional.absent() is
	 * inserted in the result. That allows access by atom index.
	 * @param target the molecule to be atomtypized
	 * @return list of fragment for atoms
	 */
	public List<Optional<F>> calculateAtomtypes(Molecule target) {
		// Pre-filled with absent values so that set(index) can place a fragment at any atom index.
		List<Optional<F>> types = newArrayList(Optional.<F>absent(), target.getAtomCount());
		searcher.setTarget(target);
		
		for (F fragment : fragments) {
			// All queries of a fragment are combined, so an atom hit by any of them gets that
			// fragment.
			for (int index : findAll(fragment.queries())) {
				types.set(index, Optional.of(fragment));
			}
		}
		
		// Returns an immutable copy, so callers cannot change the types.
		return ImmutableList.copyOf(types);
	}
	
	public List<F> getFragments() {
		return fragments;
	}
	
	public int getFragmentCount() {
		return fragments.size();
	}
	
	private Set<Integer> findAll(List<Query> queries) {
		ImmutableSet.Builder<Integer> builder = new ImmutableSet.Builder<Integer>();
		for (Query query : queries) {
			Set<Integer> hits = find(query);
			builder.addAll(hits);
		}
		return builder.build();
	}
	
	private Set<Integer> find(Query query) {
		searcher.setQuery(query.queryMol());
		try {
			ImmutableSet.Builder<Integer> builder = new ImmutableSet.Builder<Integer>();
			SearchHit hit;
			while ((hit = searcher.findNextHit()) != null) {
				// Each hit maps query atoms to target atoms; the central query atom's entry gives
				// the target atom to type, and the set drops repeats when several hits share it.
				builder.add(hit.getSingleHit()[query.centralAtomIndex()]);
			}
			return builder.build();
		} catch (SearchException se) {
			throw new IllegalArgumentException("Exception in fragment search.", se);
		}
	}
	
	/**
	 * Builds a list of the given size with every entry set to the same value.
	 */
	private static <T> List<T> newArrayList(T value, int size) {
		List<T> list = new ArrayList<T>(size);
		for (int i = 0; i < size; i++) {
			list.add(value);
		}
		return list;
	}
}
