package com.beldetia.alchemist.utils.filtering;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps the index of the data to the filtered index by the provided filters.
 *
 * @param <T> The type of the data which to analise.
 */
public class FilteredIndexMap<T> {

    /**
     * Sampling interval: a checkpoint of each filter's pass count is recorded every stepToLog
     * mapped items, so it must be positive or map() divides by zero.
     */
    private final int            stepToLog;
    private int                  dataCount;
    private long[]               filteredIndexes;
    private final Filter<T>[]    filters;
    /**
     * Per filter, checkpoint k holds how many items passed before item k * stepToLog was checked;
     * the first entry is therefore always 0.
     */
    private final Map<Filter<T>, List<Long>> filteredMap;
    private final Map<Filter<T>, Long> filteredDataCount;

    public FilteredIndexMap(int stepToLog, Filter<T>... filters) {
        this.stepToLog = stepToLog;

        this.filteredIndexes = new long[filters.length];

        this.filters = filters;

        filteredMap = new HashMap<Filter<T>, List<Long>>();
        filteredDataCount = new HashMap<Filter<T>, Long>();
        for (Filter<T> filter : filters) {
            this.filteredMap.put(filter, new ArrayList<Long>());
            this.filteredDataCount.put(filter, 0L);
        }
    }

    /**
     * Map the data to its filtered representation.
     * Starts with 0 index.
     * @param data the data to calculate with.
     */
    public void map(T data) {
        int index = 0;
        for (Filter<T> filter : filters) {
            // The checkpoint is taken before this item is checked, so it counts only earlier
            // items. With stepToLog 100, item 200 records the passes among items 0..199.
            if (dataCount % stepToLog == 0) {
                filteredMap.get(filter).add(filteredIndexes[index]);
            }

            if (filter.check(data)) {
                filteredIndexes[index] += 1;

                filteredDataCount.put(filter, filteredDataCount.get(filter) + 1);
            }

            ++index;
        }

        ++dataCount;
    }

    /**
     * Gives the index where to start searching in the original data.
     * @param filterIndex the index of the filter.
     * @param filteredIndex the filtered index where to start searching.
     * @return the start index in the original data and the number of items already passing the filter before it.
     */
    public long[] getStartPointForSearch(int filterIndex, long filteredIndex) {
        return getStartPointForSearch(filters[filterIndex], filteredIndex);
    }

    /**
     * Gives the index where to start searching in the original data.
     * @param filter the filter.
     * @param filteredIndex the filtered index where to start searching.
     * @return the start index in the original data and the number of items already passing the filter before it.
     */
    public long[] getStartPointForSearch(Filter<T> filter, long filteredIndex) {
        List<Long>  indexList = filteredMap.get(filter);

        long startPoint = 0;
        long alreadyFound = 0;
        // Needs at least one mapped item; with an empty checkpoint list get(size - 1) throws.
        // Indexes at or past the last checkpoint fall through to the tail case.
        if (filteredIndex < indexList.get(indexList.size() - 1)) {
            // Jumps near the matching checkpoint, one slot early. As each checkpoint grows by at
            // most stepToLog, index filteredIndex cannot lie before checkpoint filteredIndex /
            // stepToLog - 1.
            int beginAt = Math.max(((int) (filteredIndex / stepToLog)) - 1, 0);
            for (int i = beginAt; i < indexList.size(); ++i) {
                // Finds the first checkpoint that already counts the wanted item; the item then
                // lies between the previous checkpoint and this one.
                if (indexList.get(i) >= filteredIndex + 1) {
                    // At i == 0 the result stays {0, 0}, so the search starts from the beginning
                    // of the data.
                    if (i > 0) {
                        startPoint = stepToLog * (i - 1);
                        alreadyFound = indexList.get(i - 1);
                    }
                    break;
                }
            }
        } else {
            // The wanted item comes after the last checkpoint, so the search starts there. With
            // stepToLog 100 and 5 checkpoints it starts at item 400.
            startPoint = stepToLog * (indexList.size() - 1);
            alreadyFound = indexList.get(indexList.size() - 1);
        }

        return new long[]{startPoint, alreadyFound};
    }

    public long getFilteredDataCount(int filterIndex) {
        return filteredDataCount.get(filters[filterIndex]);
    }

        public long getFilteredDataCount(Filter<T> filter) {
        return filteredDataCount.get(filter);
    }
}
