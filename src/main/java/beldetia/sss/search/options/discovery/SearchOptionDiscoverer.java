/*
 * Looks up the option descriptions of a search options class by option name, ignoring case.
 * Descriptions are collected once per runtime class into a static cache, and the whole
 * check-and-fill step runs while synchronized on that cache. Every discoverer built for the same
 * class shares the same map instance. Keys are stored lower-cased, and lookups lower-case the name
 * the same way.
 */
package beldetia.sss.search.options.discovery;

import beldetia.sss.search.SearchOptions;
import beldetia.sss.search.options.annotations.Option;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;

public class SearchOptionDiscoverer {

    /**
     * Keyed by the runtime class of the options object; entries are only added here, never
     * removed.
     */
    private static final Map<Class<? extends SearchOptions>, Map<String, SearchOptionDescription>> OPTION_DESCRIPTIONS_MAP_CACHE = Maps.newHashMap();

    private final Map<String, SearchOptionDescription> optionDescriptionsByOptionName;


    public SearchOptionDiscoverer(final SearchOptions searchOptions) {
        final Class<? extends SearchOptions> searchOptionsClass = searchOptions.getClass();
        // The check and the insert happen under one lock, so two threads cannot both collect the
        // same class.
        synchronized (OPTION_DESCRIPTIONS_MAP_CACHE) {
            final Map<String, SearchOptionDescription> cachedDescriptions = OPTION_DESCRIPTIONS_MAP_CACHE.get(searchOptionsClass);
            if (cachedDescriptions == null) {
                final Map<String, SearchOptionDescription> searchOptionsDescriptorsByName = Maps.newHashMap();
                try {
                    final Collection<SearchOptionDescription> allDescriptions = SearchOptionDescriptionCollector.getOptionDescriptions(searchOptionsClass);
                    for (final SearchOptionDescription descriptions : allDescriptions) {
                        // If two descriptions have the same name apart from case, the one
                        // collected later replaces the earlier one.
                        searchOptionsDescriptorsByName.put(descriptions.getOptionAnnotation().name().toLowerCase(), descriptions);
                    }
                    optionDescriptionsByOptionName = searchOptionsDescriptorsByName;
                    OPTION_DESCRIPTIONS_MAP_CACHE.put(searchOptionsClass, searchOptionsDescriptorsByName);
                } catch (Exception e) {
                    // Any collection failure is rethrown wrapped, and nothing is cached, so a
                    // later construction tries again.
                    throw new IllegalArgumentException(e);
                }
            } else {
                optionDescriptionsByOptionName = cachedDescriptions;
            }
        }
    }

    public SearchOptionDescription getSearchOptionDescriptionByOptionName(final String name) {
        // A null name throws NullPointerException; an unknown name returns null.
        return optionDescriptionsByOptionName.get(name.toLowerCase());
    }

    public ImmutableCollection<Option> getAllOptions() {
        final ImmutableList.Builder<Option> resultBuilder = ImmutableList.builder();

        // The order follows the hash map's iteration order, not the order in which options were
        // declared.
        for (final SearchOptionDescription searchOptionDescription : optionDescriptionsByOptionName.values()) {
            resultBuilder.add(searchOptionDescription.getOptionAnnotation());
        }

        return resultBuilder.build();
    }
}
