/*
 * Removes salt fragments from a molecule. It runs a full-fragment search for each salt in a list
 * sorted with MoleculeSizeComaparator, deletes the matched atoms, and records which salts were
 * removed as numbered molecule properties. The list is either the dictionary read from a classpath
 * SDF once at class load, or a user list built from the constructor parameters. Each mutator edits
 * the user list, calls validate, and then fires a property change. standardize1 reuses one
 * searcher and resets its target after every removal, because each deletion renumbers the atoms.
 */
package beldetia.standardizer.advancedactions;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.MPropHandler;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.standardizer.AbstractStandardizerAction;
import beldetia.standardizer.Changes;
import beldetia.standardizer.Persistent;
import beldetia.standardizer.StandardizerActionInfo;
import beldetia.standardizer.StandardizerLogger;
import beldetia.standardizer.configuration.ConfigurationIOUtility;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.MoleculeSizeComaparator;

import com.beldetia.search.AromatizationMethod;
import com.beldetia.search.SimpleSearcher;
import com.beldetia.search.SimpleSearcherFactory;
import com.google.common.collect.HashMultiset;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

@StandardizerActionInfo(
        name = "Strip Salts",
        description = "Searchs for salts in the molecule and extracts them",
        actionStringToken = "stripsalts",
        iconPath = "/beldetia/standardizer/actions/icons/strip_salts24.png",
        editorClassName = "beldetia.standardizer.actions.editors.StripSaltsActionEditor",
        xmlToken = "StripSalts",
        helpText = "Searchs for salts in the molecule and extracts them"
)
public class StripSaltsAction extends AbstractStandardizerAction {

    /**
     * property key of the list of {@link Molecule}s representing salts
     */
    public static final String SALT_LIST_KEY = "saltlist";

    /**
     * flag indicating that default salt list was imported from
     * resource.
     */
    public static final String USE_DEFAULT_SALTS_KEY = "usedefaultsalts";

    /**
     * If true, salt will not be stripped from molecule when the molecule only
     * has one structural component left.
     */
    public static final String DONT_REMOVE_LAST_COMPONENT_KEY = "dontremovelastcomponent";

    /**
     * path of default salt dictionary
     */
    public static final String DEFAULT_SALT_DICTIONARY_PATH = "/beldetia/standardizer/resource/salt_dictionary.sdf";
    public static final String SALT_ID_PROPERTY = "ID";
    /**
     * if a stripped salt is in the list of stripped salts then a new property
     * is added to the molecule. prefix of properties added is this contant.
     * Properties will be saltNr+1.
     */
    private static final String SALT_ID_PROPERTY_PREFIX = "salt#";

    /**
     * Stripped salts will be listed as molecule properties. The number of occurrences of a salt
     * is stored in the property with key
     * <code>SALT_ID_PROPERTY_PREFIX + saltNr + SALT_MULTIPLICITY_PROPERTY_POSTFIX</code>
     */
    private static final String SALT_MULTIPLICITY_PROPERTY_POSTFIX = " multiplicity";
    /**
     * Built once at class initialization. Because readSaltDictionary returns whatever it read
     * before an IOException, this list can be partial or empty.
     */
    private static final List<Molecule> DEFAULT_SALT_LIST = sort(readSaltDictionary());

    /**
     * Sorts in place and returns the same list. standardize1 calls it on saltList, so the user
     * list's order, and therefore the indexes used by getMolecule, setSaltID and removeSalt, can
     * change after standardizing.
     */
    private static List<Molecule> sort(List<Molecule> list) {
        Collections.sort(list, new MoleculeSizeComaparator());
        return list;
    }

    /**
     * flag indicating that default beldetia salt dictionary was imported.
     */
    @Persistent(alias = USE_DEFAULT_SALTS_KEY)
    private boolean useDefaultSalts = true;

    /**
     * to store whether the last component of molecule will be removed or not.
     */
    @Persistent(alias = DONT_REMOVE_LAST_COMPONENT_KEY)
    private boolean dontRemoveLastComponent = true;

    /**
     * dictionary of known salts, in this list salts can have distinct names
     * (property <code>ID</code>) or if they have not got one, their structure will stand
     * as their ID.
     */
    private List<Molecule> saltList;

    /**
     * Flags go through Boolean.parseBoolean, so any value other than a case-insensitive "true"
     * gives false. params must be non-null here because containsKey is called on it before
     * createSaltList.
     */
    public StripSaltsAction(Map<String, String> params) {
        super(params);
        if (params.containsKey(USE_DEFAULT_SALTS_KEY)) {
            useDefaultSalts = Boolean.parseBoolean(params.get(USE_DEFAULT_SALTS_KEY));
        }
        if (params.containsKey(DONT_REMOVE_LAST_COMPONENT_KEY)) {
            dontRemoveLastComponent = Boolean.parseBoolean(params.get(DONT_REMOVE_LAST_COMPONENT_KEY));
        }
        saltList = createSaltList(params);
    }

    /**
     * Every key except the reserved ones is taken as a salt ID, and its value is decoded in
     * "format" (cxsmarts by default). For example, a key "chloride" mapped to an encoded structure
     * yields one salt whose ID property is "chloride". Keys are visited in sorted order.
     */
    private List<Molecule> createSaltList(Map<String, String> params) {
        List<Molecule> list = new ArrayList<Molecule>();
        if (params != null) {
            String format = "cxsmarts";
            if (params.containsKey("format")) {
                format = params.get("format");
            }
            ArrayList<String> sortedKeys = new ArrayList<String>();
            sortedKeys.addAll(params.keySet());
            Collections.sort(sortedKeys);
            for (String key : sortedKeys) {
                // Reserved keys are compared case-insensitively, so "Format" or "ID" are not
                // treated as salts.
                if (!"id".equalsIgnoreCase(key)
                        && !"configPath".equalsIgnoreCase(key)
                        && !"format".equalsIgnoreCase(key)
                        && !USE_DEFAULT_SALTS_KEY.equalsIgnoreCase(key)
                        && !DONT_REMOVE_LAST_COMPONENT_KEY.equalsIgnoreCase(key)) {
                    String name = key;
                    Molecule value = null;
                    try {
                        value = ConfigurationIOUtility.decodeMolecule(params.get(key), format);
                        value.setProperty(SALT_ID_PROPERTY, name);
                        list.add(value);
                    } catch (IOException e) {
                        // A value that fails to decode is logged and skipped, and the remaining
                        // keys are still processed.
                        StandardizerLogger.getLogger().log(Level.SEVERE, "Salt can not be loaded: \"" + params.get(key) + "\"", e);
                    }
                }
            }
        }
        return list;
    }

    public boolean isUseDefaultSalts() {
        return useDefaultSalts;
    }

    /**
     * validate runs before the event. With an empty user list the flag is forced back to true,
     * while the event still carries the requested value.
     */
    public void setUseDefaultSalts(boolean importSaltResource) {
        boolean old = useDefaultSalts;
        this.useDefaultSalts = importSaltResource;
        validate();
        support.firePropertyChange(USE_DEFAULT_SALTS_KEY, old, importSaltResource);
    }

    /**
     * The ID is written onto the caller's molecule itself, which is then stored in the list.
     */
    public void addSalt(String saltID, Molecule molecule) {
        molecule.setProperty(SALT_ID_PROPERTY, saltID);
        saltList.add(molecule);
        validate();
        // Passing null as the old value makes the event fire even though the list object is
        // unchanged.
        support.firePropertyChange(SALT_LIST_KEY, null, saltList);
    }

    public void setSaltID(int index, String saltID) {
        saltList.get(index).setProperty(SALT_ID_PROPERTY, saltID);
        validate();
        support.firePropertyChange(SALT_LIST_KEY, null, saltList);
    }

    public boolean isDontRemoveLastComponent() {
        return dontRemoveLastComponent;
    }

    public void setDontRemoveLastComponent(boolean dontRemoveLastComponent) {
        boolean old = this.dontRemoveLastComponent;
        this.dontRemoveLastComponent = dontRemoveLastComponent;
        validate();
        support.firePropertyChange(DONT_REMOVE_LAST_COMPONENT_KEY, old, dontRemoveLastComponent);
    }

    /**
     * Keeps the replaced entry's ID and copies it onto the incoming molecule, so only the
     * structure changes.
     */
    public void setMolecule(int index, Molecule molecule) {
        String saltID = MPropHandler.convertToString(saltList.get(index).properties(), SALT_ID_PROPERTY);
        molecule.setProperty(SALT_ID_PROPERTY, saltID);
        saltList.set(index, molecule);
        validate();
        support.firePropertyChange(SALT_LIST_KEY, null, saltList);
    }

    public int getSaltCount() {
        return saltList.size();
    }

    public Molecule getMolecule(int index) {
        return saltList.get(index);
    }

    public String getSaltID(int index) {
        return MPropHandler.convertToString(saltList.get(index).properties(),SALT_ID_PROPERTY);
    }

    public void removeSalt(int index) {
        saltList.remove(index);
        validate();
        support.firePropertyChange(SALT_LIST_KEY, null, saltList);
    }

    /**
     * Removes more then one salts from the salt list. The indexes are sorted before removal.
     *
     * @param indexes indexes to remove from salt list
     */
    public void removeSalts(int... indexes) {
        // Sorting and then removing from the highest index down keeps earlier removals from
        // shifting the indexes still to be removed. For example, {3,1} becomes {1,3}, which
        // removes index 3 and then index 1. A duplicate such as {2,2} removes two neighbouring
        // entries.
        Arrays.sort(indexes);
        for (int i = indexes.length - 1; i >= 0; i--) {
            // An int argument selects List.remove(int), so this removes by position, not by
            // object.
            saltList.remove(indexes[i]);
        }
        validate();
        support.firePropertyChange(SALT_LIST_KEY, null, saltList);
    }

    public void removeAllSalts() {
        saltList.clear();
        validate();
        support.firePropertyChange(SALT_LIST_KEY, null, saltList);
    }

    @Override
    protected Changes standardize1(Molecule molecule) throws
            IllegalArgumentException {
        // Reactions are left untouched, and null is returned instead of an empty Changes.
        if (molecule instanceof RxnMolecule) return null;
        Changes changes = new Changes(molecule);
        // When defaults are on, the user list is ignored entirely.
        List<Molecule> currentList = useDefaultSalts ? DEFAULT_SALT_LIST : sort(saltList);

        // A FULL_FRAGMENT search only matches a salt that forms a whole fragment of the target,
        // never part of a larger fragment.
        MolSearchOptions searchOptions = new MolSearchOptions(SearchConstants.FULL_FRAGMENT);
        searchOptions.setChargeMatching(1);

        SimpleSearcher search = SimpleSearcherFactory.createAromatizedSearcher(AromatizationMethod.GENERAL, searchOptions);
        search.setTarget(molecule);
        // Counts how many times each salt ID was removed. The counts become the multiplicity
        // properties below.
        HashMultiset<String> strippedSalts = HashMultiset.create();
		try {
			for (Molecule salt : currentList) {
				search.setQuery(salt.clone());
				// With dontRemoveLastComponent set, one fragment is always left. For example, a
				// target with two matching fragments loses only the first, because the count then
				// drops to 1 and the loop stops.
				int numberOfNonRemovableComponents = dontRemoveLastComponent ? 1 : 0;
				SearchHit hit;
				// Because of &&, no further search runs once the fragment limit is reached. The
				// same salt is searched repeatedly until it has no more hits.
				while (molecule.getFragCount(1) > numberOfNonRemovableComponents
						&& (hit = search.findNextHit()) != null) {
					changes.removeAllAtoms(
							removeSaltFromMolecule(molecule,
									hit.getSingleHit()), false);
					String saltId = MPropHandler.convertToString(salt.properties(),
							SALT_ID_PROPERTY);
					// A blank or missing ID falls back to the salt's SMILES export, so unnamed
					// salts are still reported.
					String saltIdPropertyValue = (saltId != null && saltId
							.trim().length() > 0) ? saltId : MolExporter
							.exportToFormat(salt, "smiles");
					strippedSalts.add(saltIdPropertyValue);
					// Resetting the target makes the searcher see the molecule after the deletion,
					// so the next hit's indexes match the current atoms.
					search.setTarget(molecule);
				}
			}
		} catch (SearchException e) {
			StandardizerLogger.getLogger().log(Level.WARNING,
					"Search failed.", e);
		} catch (IOException e) {
			StandardizerLogger.getLogger().log(Level.WARNING,
					"Export failed.", e);
		}
        // Properties are numbered from 1 in alphabetical order of ID. For example, "A" removed
        // twice and "B" once give salt#1=A, "salt#1 multiplicity"=2, salt#2=B and "salt#2
        // multiplicity"=1.
        int saltIndex = 1;
        ArrayList<String> sortedKeys = new ArrayList<String>();
        sortedKeys.addAll(strippedSalts.elementSet());
        Collections.sort(sortedKeys);
        Iterator<String> iterator = sortedKeys.iterator();
        while (iterator.hasNext()) {
            String saltID = iterator.next();

            molecule.setProperty(SALT_ID_PROPERTY_PREFIX + saltIndex, saltID);
            molecule.setProperty(SALT_ID_PROPERTY_PREFIX + saltIndex + SALT_MULTIPLICITY_PROPERTY_POSTFIX, Integer.toString((strippedSalts.count(saltID))));
            saltIndex++;
        }
        return changes;
    }

	/**
	 * Atom objects are collected before anything is removed, because removing by index would shift
	 * the indexes of the hit atoms that come later.
	 */
	private List<MolAtom> removeSaltFromMolecule(Molecule molecule, int[] hit) {
        List<MolAtom> toRemove = new ArrayList<MolAtom>();
        for (int index : hit) {
            toRemove.add(molecule.getAtom(index));
        }
        for (MolAtom atom : toRemove) {
            molecule.removeAtom(atom);
        }
        return toRemove;
    }

    /**
     * Reads molecules until read returns null. An IOException ends reading silently and keeps what
     * was read so far, and a failure while closing is only logged.
     */
    public static final List<Molecule> readSaltDictionary() {
        List<Molecule> result = new ArrayList<Molecule>();
        InputStream saltStream = null;
        MolImporter importer = null;
        try {
            saltStream = StripSaltsAction.class.getResourceAsStream(DEFAULT_SALT_DICTIONARY_PATH);
            importer = new MolImporter(saltStream);
            Molecule current = null;
            while ((current = importer.read()) != null) {
                result.add(current);
            }
        } catch (IOException e) {
            //silently close if exception occured.
        } finally {
            try {
                if (importer != null) importer.close();
                if (saltStream != null) saltStream.close();
            } catch (Exception e) {
                StandardizerLogger.getLogger().log(Level.WARNING, "Can not close salt dictionary.");
            }
        }
        return result;
    }

    /**
     * Returns a new list, but the molecules in it are the same objects as in saltList.
     */
    public List<Molecule> getSaltList() {
        return new ArrayList<Molecule>(saltList);
    }

    /**
     * Salts are cloned one by one, so editing the clone's molecules or list leaves this action
     * unchanged.
     */
    @Override
    public StripSaltsAction clone() throws CloneNotSupportedException {
        StripSaltsAction clone = (StripSaltsAction) super.clone();
        clone.useDefaultSalts = useDefaultSalts;
        if (saltList != null) {
            clone.saltList = new ArrayList<Molecule>();
            for (Molecule salt : saltList) {
                clone.saltList.add(salt.clone());
            }
        }
        return clone;
    }


    /**
     * Salts are appended as cxsmarts with no separator between them. A salt that fails to export
     * is skipped after its stack trace is printed.
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder(super.toString());
        result.append("[useDefaults=");
        result.append(useDefaultSalts);
        result.append(", salt count=");
        result.append(saltList == null ? 0 : saltList.size());
        if (saltList != null) {
            result.append(", saltList=");
            for (Molecule salt : saltList) {
                try {
                    result.append(MolExporter.exportToFormat(salt, "cxsmarts"));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        result.append("]");
        return result.toString();
    }

    /**
     * An empty user list forces the default dictionary on, so the action always has salts to use.
     */
    private void validate() {
        if (getSaltList().isEmpty()) {
            useDefaultSalts = true;
        }
    }

    @Override
    protected List<Molecule> getComponents(Molecule molecule) {
        return null;
    }
}
