/*
 * Maps config element classes to editor classes and creates each editor lazily, one per editor
 * class. put registers a mapping, and get looks up the editor class, builds it through its public
 * no-argument constructor and caches it. Later lookups that lead to the same editor class reuse
 * that instance. The size, containsKey and isEmpty queries read both maps.
 */
package beldetia.alchemist.configbuilder;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * A map from config element class to the corresponding config element editor class.
 * 
 */
public class ConfigElementPresentationChooser {

	private final Map<Class<?>, Class<?>> classMap;
	private final Map<Class<?>, ConfigElementEditor> instanceMap;

	public ConfigElementPresentationChooser(){
		
		classMap = new HashMap<Class<?>, Class<?>>();
		instanceMap = new HashMap<Class<?>, ConfigElementEditor>();
		
	}
    
	public void put(Class<?> key, Class<?> value){
		
		classMap.put(key, value);
		
	}

	/**
	 * Returns null when the key has no mapping or the editor class has no public no-argument
	 * constructor. A failed instantiation is rethrown as IllegalArgumentException with the
	 * original cause.
	 */
	public ConfigElementEditor get(Class<?> key) throws IllegalArgumentException{
		
		Class<?> value = classMap.get(key);
		
		if(value == null){
			
			return null;
			
		} else if(instanceMap.containsKey(value)){
			
			return instanceMap.get(value);
			
		} else {
			
			Constructor<?> constructors[] = (Constructor[])value.getConstructors();

			for(int i=0; i<constructors.length; i++){

				if(constructors[i].getParameterTypes().length == 0){
					
					try {
						
						ConfigElementEditor newEditorInstance = (ConfigElementEditor)constructors[i].newInstance((Object[])null);

						// The cache is keyed by editor class, so if classes A and B both map to
						// editor E, both lookups return the same E instance.
						instanceMap.put(value, newEditorInstance);
						
						return newEditorInstance;
						
					} catch (Exception e) {
						
						throw (IllegalArgumentException)new IllegalArgumentException().initCause(e);
						
					}
					
				}
				
			}
			
			
		}
		
		return null;
		
	}

	public boolean isEmpty() {

		return classMap.isEmpty() && instanceMap.isEmpty();
		
	}

	public void clear() {
		
		classMap.clear();
		instanceMap.clear();
		
	}

	public boolean containsKey(Class<?> key) {
		return classMap.containsKey(key) || instanceMap.containsKey(key);
	}

	public Class<?> remove(Class<?> key) {
		
		if(classMap.containsKey(key)){
			
			return classMap.remove(key);
			
		} else {
			
			return instanceMap.remove(key).getClass();
			
		}
		
	}

	public int size() {

		// One mapping whose editor has already been created counts as 2, one in each map.
		return classMap.size() + instanceMap.size();
		
	}

	/**
	 * Holds only editors that get has already created.
	 */
	public ConfigElementEditor[] getEditorInstances() {

		return instanceMap.values().toArray(new ConfigElementEditor[instanceMap.size()]);
		
	}
	
}
