package beldetia.marvin.sketch.templates;

import java.util.ArrayList;

/**
 * A named group of templates, or (for a directory) of template sets. The identifier is the path
 * or URL the set was made from; the templates are read from it, or from the dictionary, when
 * first asked for, and at most as many as asked are kept.
 */
public class TemplateSet {

    private final String identifier;
    private final String dictionary;
    private int behaviour;
    private String name;
    private String location;
    private boolean editable;
    private boolean containsTemplates = true;
    private ArrayList<Template> templates;
    private int loadedLimit;
    private ArrayList<TemplateSet> templateSets = new ArrayList<TemplateSet>();

    TemplateSet(String identifier, String dictionary, int behaviour) {
        this.identifier = identifier;
        // A null dictionary becomes empty, so load() can test its length directly.
        this.dictionary = dictionary == null ? "" : dictionary;
        this.behaviour = behaviour;
        // Location and name start as the identifier until set otherwise.
        this.location = identifier;
        this.name = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getDictionary() {
        return dictionary;
    }

    public int getBehaviour() {
        return behaviour;
    }

    public void setBehaviour(int behaviour) {
        this.behaviour = behaviour;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Where the set was read from (for a file, "file:" and its path). */
    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public boolean isEditable() {
        return editable;
    }

    /** Makes the set's templates removable by the user (or not). */
    public void setEditable(boolean editable) {
        this.editable = editable;
        // Templates not loaded yet get the flag later, when getTemplates loads them.
        if (templates != null) {
            for (Template t : templates) {
                t.setEditable(editable);
            }
        }
    }

    /** False for a directory, whose entries are sub-sets instead of templates. */
    public boolean isContainsTemplates() {
        return containsTemplates;
    }

    public void setContainsTemplates(boolean b) {
        containsTemplates = b;
    }

    /** The sub-sets of a directory set; empty for a set of templates. */
    public ArrayList<TemplateSet> getTemplateSets() {
        return templateSets;
    }

    public void setTemplateSets(ArrayList<TemplateSet> sets) {
        templateSets = sets != null ? sets : new ArrayList<TemplateSet>();
    }

    /** The sub-set (at any depth) with the given identifier or location, or null. */
    public TemplateSet getTemplateSet(String id) {
        for (TemplateSet s : templateSets) {
            // A null id never matches. The search is depth-first in list order: each sub-set is
            // checked before its own children.
            if (id != null && (id.equals(s.getIdentifier()) || id.equals(s.getLocation()))) {
                return s;
            }
            TemplateSet t = s.getTemplateSet(id);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    /** Replaces the templates (My Templates). */
    public synchronized void setTemplates(ArrayList<Template> list) {
        templates = list;
        // The maximum limit means getTemplates never reloads these and never overwrites them.
        loadedLimit = Integer.MAX_VALUE;
        for (Template t : list) {
            t.setEditable(editable);
        }
    }

    /** All templates of the set; the list is the set's own. */
    public ArrayList<Template> getTemplates() {
        return getTemplates(Integer.MAX_VALUE);
    }

    /** The first (at most) {@code max} templates; the list is the set's own. */
    public synchronized ArrayList<Template> getTemplates(int max) {
        // Reloads when nothing is loaded yet, or when more is asked than before and the last load
        // filled its limit. Example: limit 10 gave 10, so asking for 20 reloads; limit 10 gave 7,
        // so the set is complete and is kept.
        if (templates == null || (loadedLimit < max && templates.size() >= loadedLimit)) {
            templates = load(max);
            loadedLimit = max;
            for (Template t : templates) {
                t.setEditable(editable);
            }
        }
        // The set's own list is returned when it fits. Otherwise the result is a copy of the first
        // max, and changing that copy leaves the set unchanged.
        if (templates.size() <= max) {
            return templates;
        }
        return new ArrayList<Template>(templates.subList(0, max));
    }

    private ArrayList<Template> load(int max) {
        if (!containsTemplates) {
            return new ArrayList<Template>();
        }
        // The dictionary is used only when there is no location. The whole dictionary is
        // converted, then cut to max.
        if (dictionary.length() > 0 && (location == null || location.isEmpty())) {
            ArrayList<Template> all = TemplateSetLocation.convertToTemplates(dictionary, behaviour);
            return all.size() <= max ? all : new ArrayList<Template>(all.subList(0, max));
        }
        // The location wins over the identifier; with neither, the set is empty.
        String path = location != null && !location.isEmpty() ? location : identifier;
        if (path == null || path.isEmpty()) {
            return new ArrayList<Template>();
        }
        return TemplateSetLocation.importTemplates(path, max, behaviour);
    }

    @Override
    public String toString() {
        return name;
    }
}
