/*
 * Static factories that return BaseMolSearch instances as SimpleSearcher. Each one pairs a
 * transformer, either supplied by the caller or an Aromatizer for the chosen AromatizationMethod,
 * with search options. The WithoutAromatization variants pass AromatizationMethod.NONE.
 */
package com.beldetia.search;

import beldetia.sss.search.BaseMolSearch;
import beldetia.sss.search.MolSearchOptions;

import com.beldetia.search.transformation.Transformer;
import com.beldetia.search.transformation.transformers.Aromatizer;
import com.google.common.base.Preconditions;

public class SimpleSearcherFactory {
    /**
     * Creates a searcher using the given transformer and search options.
     * @param transformer the transformer applied to the molecules, not null
     * @param searchOptions the search options, not null
     * @return the new searcher
     */
    public static SimpleSearcher createSearcher(Transformer transformer, MolSearchOptions searchOptions) {
        // Null arguments throw NullPointerException before any searcher is built.
        Preconditions.checkNotNull(transformer);
        Preconditions.checkNotNull(searchOptions);
        return new BaseMolSearch(transformer, searchOptions);
    }

    public static SimpleSearcher createSearcherWithoutAromatization() {
        return createAromatizedSearcher(AromatizationMethod.NONE);
    }

    public static SimpleSearcher createAromatizedSearcher(AromatizationMethod method) {
        // Unlike the overload that takes options, this one always uses MolSearchOptions(2).
        return new BaseMolSearch(Aromatizer.fromMethod(method), new MolSearchOptions(2));
    }

    public static SimpleSearcher createSearcherWithoutAromatization(MolSearchOptions searchOptions) {
        return createAromatizedSearcher(AromatizationMethod.NONE, searchOptions);
    }

    public static SimpleSearcher createAromatizedSearcher(AromatizationMethod method, MolSearchOptions searchOptions) {
        return new BaseMolSearch(Aromatizer.fromMethod(method), searchOptions);
    }

    /**
     * When the other searcher is a BaseMolSearch, the new one is built from it with the given
     * options. Otherwise otherSearcher is ignored and a fresh searcher with
     * AromatizationMethod.NONE is built.
     */
    public static SimpleSearcher createSearcherWithoutAromatization(SimpleSearcher otherSearcher, MolSearchOptions searchOptions) {
        return  otherSearcher instanceof BaseMolSearch
                ? new BaseMolSearch((BaseMolSearch) otherSearcher, searchOptions)
                : createSearcherWithoutAromatization(searchOptions);
    }
}
