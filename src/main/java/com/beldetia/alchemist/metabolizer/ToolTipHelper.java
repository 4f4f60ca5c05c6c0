package com.beldetia.alchemist.metabolizer;

import beldetia.metabolism.Metabolite;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Helps to get formatted tooltip text for {@code Metabolite} objects.
 */
class ToolTipHelper {

    /**
     * Returns the tooltip text for the specified metabolite in
     * the grid view.
     *
     * @param metabolite the {@code Metabolite} instance.
     * @return the tooltip text.
     */
    static String getGridToolTipText(Metabolite metabolite) {
        return getToolTipText(metabolite, true);
    }

    /**
     * Returns the tooltip text for the specified metabolite in
     * the tree view.
     *
     * @param metabolite the {@code Metabolite} instance.
     * @return the tooltip text.
     */
    static String getTreeToolTipText(Metabolite metabolite) {
        return getToolTipText(metabolite, false);
    }

    /**
     * Creates the tooltip text for the specified metabolite.
     *
     * @param metabolite the {@code Metabolite} instance.
     * @param globalsOnly must be true for the grid view
     * @return the tooltip text.
     */
    private static String getToolTipText(Metabolite metabolite, boolean globalsOnly) {

        // A LinkedHashMap keeps the rows in insertion order in the tooltip table.
        Map<String, String> map = new LinkedHashMap<String, String>();

        if (metabolite.getParent() != null) {

            map.put("Generation", String.valueOf(metabolite.getGeneration()));

            String likelihood = String.valueOf(metabolite.getLikelihood()).toLowerCase();
            // Turns an enum name such as LIKELY into "Likely". An empty name would fail here.
            likelihood = likelihood.substring(0, 1).toUpperCase() + likelihood.substring(1);

            if (metabolite.isEnabled()) {
                map.put("Likelihood", likelihood);

                if (!globalsOnly) {
                    map.put("Production", Metabolite.percentage(metabolite.getProduction(), 3));
                    map.put("Accumulation", Metabolite.percentage(metabolite.getAccumulation(), 3));
                }

                // Global figures are shown in the tree view only when the metabolite has
                // duplicates. The grid view always shows them.
                if ((metabolite.getDuplicateCount() > 0) || globalsOnly) {
                    map.put("Global Production", Metabolite.percentage(metabolite.getGlobalProduction(), 3));
                    map.put("Global Accumulation", Metabolite.percentage(metabolite.getGlobalAccumulation(), 3));
                }
            }

        } else {
            map.put("Substrate", "");
        }

        map.put("Exact Mass", String.valueOf(metabolite.getMolecule().getExactMass()));

        // Terminated means the metabolite is extinct, or it is not dormant and every child is
        // extinct. A non-dormant metabolite with no children also matches, because 0 equals 0.
        if (Metabolite.State.EXTINCT.equals(metabolite.getState())
                || (Metabolite.State.DORMANT.equals(metabolite.getState())
                ? false
                : metabolite.getChildCount(Metabolite.State.EXTINCT) == metabolite.getChildCount())) {

            map.put("Terminated", "");
        }

        if (!metabolite.isEnabled()) {
            map.put("Disabled", "");
        }

        StringBuilder builder = new StringBuilder("<html><body><table style=\"border:0;border-collapse:collapse;\">");
        for (String key : map.keySet()) {
            // Only "<" is escaped in values, and keys are inserted unescaped.
            builder.append("<tr><td><b>").append(key).append("</b></td><td>").append(map.get(key).replaceAll("<", "&lt")).append("</td></tr>");
        }
        builder.append("</table></body></html>");

        return builder.toString();
    }
}
