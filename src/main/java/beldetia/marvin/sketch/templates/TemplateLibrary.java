/*
 * Singleton registry of template set locations in display order, including an optional editable
 * "My Templates" set whose position is tracked in myTemplatesIndex. A lazily built list of
 * template sets mirrors the locations and is dropped on structural changes, so the next
 * getTemplateSets call rebuilds it. Listeners are held through weak references. Adding, removing
 * or reordering sets fires templateSetStructureChanged, and a content change to one set fires
 * templateSetChanged with that set's position. The My Templates operations do nothing while
 * TemplateHandler.myTemplatesEnabled is false, and they save the set after changing it.
 */
package beldetia.marvin.sketch.templates;

import beldetia.marvin.sketch.swing.templates.TemplateHandler;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TemplateLibrary {

	/**
	 * Ordered list; a position here is what listeners receive and what myTemplatesIndex refers to.
	 */
	private ArrayList<TemplateSetLocation> templateSetLocations;

	/**
	 * Cache of each location's template set in the same order; null means it must be rebuilt.
	 */
	private ArrayList<TemplateSet> templateSets = null;

	/**
	 * Position of My Templates in templateSetLocations; -1 until addCustomTemplateSet or
	 * setMyTemplatesProperty adds it.
	 */
	private int myTemplatesIndex = -1;

	/**
	 * Set only when addCustomTemplateSet registered a valid My Templates set;
	 * setMyTemplatesProperty then leaves that set alone.
	 */
	private boolean myTemplatesFound = false;
	
	/**
	 * Weak references let listeners be garbage collected without being removed; the copy-on-write
	 * list lets firing iterate while listeners are added.
	 */
	private List<WeakReference<TemplateLibraryListener>> listenerList;
	/**
	 * Receives the references whose listener was collected; clearListeners drains it.
	 */
	private ReferenceQueue<TemplateLibraryListener> queue;
	
	private TemplateLibrary(){
		try {
			// An exception from init is printed so the singleton is still created.
			init();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void clear() {
		// Replaces the locations, listeners and queue with empty ones and drops the cache;
		// myTemplatesIndex and myTemplatesFound keep their values.
		init();
	}

	public int getTemplateSetCount() {
		return templateSetLocations.size(); 
	}

	public TemplateSet getTemplateSet(int i) {
		assert i < templateSetLocations.size();
		assert i >= 0; 
		return templateSetLocations.get(i).getTemplateSet();
	}
	
	/**
	 * Duplicate check used by addCustomTemplateSet: both name and location must match one entry.
	 */
	private boolean containsLocation(String name, String location) {
		for(int i=0; i<templateSetLocations.size(); i++) {
			if(templateSetLocations.get(i).getName().equals(name) &&
					templateSetLocations.get(i).getLocation().equals(location)) {
				return true;
			}
		}
		return false;
	}

	public TemplateSetLocation getTemplateSetLocation(String name) {					
		for(int i=0; i<templateSetLocations.size(); i++) {
			if(templateSetLocations.get(i).getName().equals(name)) {
				return templateSetLocations.get(i);				
			}
		}
		return null;
	}

	/**
	 * Compares the set's identifier with each location string and returns the first match or null.
	 */
	public TemplateSetLocation getTemplateSetLocation(TemplateSet set) {					
		for(int i=0; i<templateSetLocations.size(); i++) {
			if(templateSetLocations.get(i).getLocation().equals(set.getIdentifier())) {
				return templateSetLocations.get(i);				
			}
		}
		return null;
	}
	
	public int getTemplateSetLocationIndex(TemplateSet set) {					
		for(int i=0; i<templateSetLocations.size(); i++) {
			if(templateSetLocations.get(i).getLocation().equals(set.getIdentifier())) {
				return i;				
			}
		}
		return -1;
	}
	
	public TemplateSetLocation getTemplateSetLocation(int i) {
		return templateSetLocations.get(i);
	}

	/**
	 * Swaps two entries along with their stored indices, then looks up My Templates by name again
	 * because it may have been one of them.
	 */
	public void replaceTemplateSets(int index1, int index2) {
		TemplateSetLocation tloc1 = getTemplateSetLocation(index1);	
		TemplateSetLocation tloc2 = getTemplateSetLocation(index2);
		templateSetLocations.set(index1, tloc2);
		templateSetLocations.set(index2, tloc1);
		tloc1.setIndex(index2);
		tloc2.setIndex(index1);
		fixMyTemplatesIndex();
		fireTemplateStructureChanged();
	}

	/**
	 * An index at or past the end appends. The My Templates slot moves My Templates to the end and
	 * puts the new location in its place. Any other index replaces in place. Example: with four
	 * sets and My Templates at 1, setting index 1 gives [0, new, 2, 3, My Templates] and
	 * myTemplatesIndex 4.
	 */
	public void setTemplateSet(int i, String name,  String path, String dictionary) {
		TemplateSetLocation location = new TemplateSetLocation(name, path, dictionary);
		location.setIndex(i);
		if(i >= getTemplateSetCount()) {
			templateSetLocations.add(location);
			if(templateSets != null){
				templateSets.add(location.getTemplateSet());
			}
		} else if(i == myTemplatesIndex) {
			// My Templates is appended before its slot is overwritten, so the entry is kept.
			templateSetLocations.add(templateSetLocations.get(myTemplatesIndex));
			templateSetLocations.set(i, location);
			myTemplatesIndex = getTemplateSetCount()-1;
			if(templateSets != null){
				templateSets.set(i, location.getTemplateSet());
				// getMyTemplates already reads the updated index, so the cache also ends with My
				// Templates.
				templateSets.add(getMyTemplates());
			}
		} else {
			templateSetLocations.set(i, location); 
			if(templateSets != null) {
				templateSets.set(i, location.getTemplateSet());	
			}
		}
		fireTemplateSetChanged(i);
	}

	public ArrayList<TemplateSet> getTemplateSets() {
		// Rebuilt on the first call after a structural change; callers get the cached list itself.
		if(templateSets == null) {
			templateSets = new ArrayList<TemplateSet>();
			for(TemplateSetLocation loc : templateSetLocations){
				templateSets.add(loc.getTemplateSet());
			}
		}
		return templateSets;
	}


	private void init() {
		templateSetLocations = new ArrayList<TemplateSetLocation>();
		listenerList = new CopyOnWriteArrayList<WeakReference<TemplateLibraryListener>>();
		queue = new ReferenceQueue<TemplateLibraryListener>();
		templateSets = null;
	}


	/**
	 * Replaces the contents of My Templates and writes them to storage only when save is true; an
	 * IOException is printed and not passed on.
	 */
	public void setMyTemplates(ArrayList<Template> templates, boolean save) {
		if(!isMyTemplatesEnabled()) {
			return;
		}
		getMyTemplatesSet().setTemplates(templates);
		if (!save) {
			return;
		}
		try {
			getMyTemplatesSet().save();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public boolean isMyTemplatesEnabled(){
		return TemplateHandler.myTemplatesEnabled;
	}

	public void setMyTemplatesProperty(String molString) {
		if(!isMyTemplatesEnabled()) {
			return;
		}
		// Seeds My Templates from the property only when no valid stored set was found; with the
		// index still unset, an editable My Templates set is added at the next slot (the current
		// count).
		if (!myTemplatesFound) {
			if (myTemplatesIndex == -1) {
				myTemplatesIndex = templateSetLocations.size();
				templateSetLocations.add(new TemplateSetLocation("My Templates", "marvin.mytemplates", "", true));
				fireTemplateStructureChanged();
			}
			// Saves the converted templates, so the seeded set is also written to storage.
			setMyTemplates(TemplateSetLocation.convertToTemplates(molString,
					0), true);
		}
	}

	/**
	 * Appends a new editable template built with the set's behaviour, saves, then notifies
	 * listeners with the My Templates position.
	 */
	public void addToMyTemplates(Molecule m) {
		if(!isMyTemplatesEnabled()) {
			return;
		}
		ArrayList<Template> templates = getMyTemplates().getTemplates();
		Template template = Template.createTemplate(m, getMyTemplates().getBehaviour());
		template.setEditable(true);
		templates.add(template);
		setMyTemplates(templates, true);
		fireTemplateSetChanged(myTemplatesIndex);
	}

	public void removeMyTemplate(Template t) {
		if(!isMyTemplatesEnabled()) {
			return;
		}
		ArrayList<Template> templates = getMyTemplates().getTemplates();
		// Saves and notifies only if t was in the list.
		if (templates.remove(t)) {
			setMyTemplates(templates, true);
			fireTemplateSetChanged(myTemplatesIndex);
		}
	}

	/**
	 * Saves the current contents again and notifies listeners without changing them.
	 */
	public void resetMyTemplates() {
		if(!isMyTemplatesEnabled()) {
			return;
		}
		setMyTemplates(getMyTemplates().getTemplates(), true);
		fireTemplateSetChanged(myTemplatesIndex);
	}

	public TemplateSetLocation getMyTemplatesSet() {
		if(!isMyTemplatesEnabled()) {
			return null;
		}
		// Requires My Templates to have been added; with the index still -1 the lookup throws.
		return templateSetLocations.get(myTemplatesIndex);
	}
	
	/**
	 * A position, not a stable id; it changes when sets are reordered or removed.
	 */
	public int getMyTemplatesIdentifier() {
		return myTemplatesIndex;
	}

	public TemplateSet getMyTemplates() {
		TemplateSetLocation loc = getMyTemplatesSet();
		if(loc!=null){
			return loc.getTemplateSet();
		}
		return null;
	}

	private static class SingletonHolder {
		public final static TemplateLibrary INSTANCE = new TemplateLibrary();
	}

	public static TemplateLibrary getInstance() {
		return SingletonHolder.INSTANCE;
	}

	/**
	 * The set must be registered. Its entry is replaced by a new location with the same name,
	 * location and dictionary, and a structure change is fired.
	 */
	public void refreshTemplates(TemplateSet set) {
		int tsi = getTemplateSetLocationIndex(set);
		TemplateSetLocation templateSet = templateSetLocations.get(tsi);
		TemplateSetLocation newSet = new TemplateSetLocation(templateSet.getName(), templateSet.getLocation(), templateSet.getDictionary());
		templateSetLocations.set(tsi, newSet);
		fireTemplateStructureChanged();
	}
	
	private void fireTemplateSetChanged(int id){
		// Listeners that were already collected are skipped.
		for(WeakReference<TemplateLibraryListener> ref : listenerList)	{
			TemplateLibraryListener listener = ref.get();
			if(listener != null) {
				listener.templateSetChanged(id);
			}
		}
	}

	private void fireTemplateStructureChanged(){
		// Dropping the cache makes the next getTemplateSets call rebuild it from the current
		// locations.
		templateSets = null;
		for(WeakReference<TemplateLibraryListener> ref : listenerList)	{
			TemplateLibraryListener listener = ref.get();
			if(listener != null) {
				listener.templateSetStructureChanged();
			}
		}
	}
	
	public void addTemplateLibraryListener(TemplateLibraryListener listener){
		if(listener == null){return;}
		listenerList.add(new WeakReference<TemplateLibraryListener>(listener, queue));
		// Each add also purges entries whose listeners were collected.
		clearListeners();
	}
	private void clearListeners(){
		Reference<?> ref;
		while((ref = queue.poll()) != null){
			listenerList.remove(ref);
		}
	}
	
	public void removeTemplateLibraryListener(TemplateLibraryListener listener){
		if(listener==null)	{ 
			return; 
		}
		// Searches from the end and removes only the latest registration of this exact listener,
		// compared by identity.
		synchronized(listenerList) {
			for(int i=listenerList.size()-1; i>=0; i--) {
				if(listenerList.get(i).get() == listener){
					listenerList.remove(i);
					break;
				}
			}
		}
		clearListeners();
	}
	
	public void addCustomTemplateSet(String name, String path, String dictionary, int index){
		addCustomTemplateSet(name, path, dictionary, index, 0);
	}

	/**
	 * Ignored when the same name and path are already registered. Otherwise the location is
	 * appended at the end, and index is only stored on it. A set named "My Templates" becomes the
	 * editable My Templates slot.
	 */
	public void addCustomTemplateSet(String name, String path, String dictionary, int index, int behaviour) {
		if(	containsLocation(name, path) ) { 
			return; 
		}
		TemplateSetLocation loc = new TemplateSetLocation(name, path, dictionary, false, behaviour);
		loc.setIndex(index);
		templateSetLocations.add(loc);
		if("My Templates".equals(name)) {
			myTemplatesIndex = templateSetLocations.size()-1;
			loc.setEditable(true);
			if(loc.isValidTemplateSet()) {
				myTemplatesFound = true;
			}
		}
		fireTemplateStructureChanged();
	}
	
	public void sortTemplateSets(){
		// Uses TemplateSetLocation's natural order and then finds My Templates by name again; no
		// event is fired.
		Collections.sort(templateSetLocations);
		fixMyTemplatesIndex();
	}
	
	/**
	 * Takes the first entry named "My Templates"; if none exists, the index is left as it was.
	 */
	private void fixMyTemplatesIndex() {
		if(!isMyTemplatesEnabled()) {
			return;
		}
		for(int i=0; i<templateSetLocations.size(); i++){
			if("My Templates".equals(templateSetLocations.get(i).getName())){
				myTemplatesIndex = i;
				return;
			}
		}
	}

	public void removeTemplateSet(TemplateSet set) {
		// Looks up by name, so the first location with that name is removed.
		TemplateSetLocation loc = getTemplateSetLocation(set.getName());
		templateSetLocations.remove(loc);
		fireTemplateStructureChanged();
	}

	public void removeTemplateSet(int i) {
		templateSetLocations.remove(i);
		// My Templates is found by name again, then both events are fired, the first with the
		// removed position.
		fixMyTemplatesIndex();
		fireTemplateSetChanged(i);
		fireTemplateStructureChanged();
	}

}
