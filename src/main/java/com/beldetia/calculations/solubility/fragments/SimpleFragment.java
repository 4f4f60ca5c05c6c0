/*
 * Wraps a list of queries as a fragment and renders them to SMARTS text on demand.
 */
package com.beldetia.calculations.solubility.fragments;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

class SimpleFragment extends Fragment {

    @Override
    public List<Query> queries() {
        return queries;
    }

    @Override
    public List<String> smarts() {
        // Converts each query molecule with toFormat("smarts") on every call and copies the lazy
        // transformed view into an immutable list, so the result is a snapshot that later changes
        // to queries do not affect.
        return ImmutableList.copyOf(Lists.transform(queries, new Function<Query, String>() {
            @Override
            public String apply(Query input) {
                return input.queryMol().toFormat("smarts");
            }
        }));
    }

    /**
     * Stores the list as given, without copying.
     */
    SimpleFragment(List<Query> queries) {
        this.queries = queries;
    }

    @Override
    public String toString() {
        return "smarts: " + smarts().toString();
    }

    private final List<Query> queries;
}
