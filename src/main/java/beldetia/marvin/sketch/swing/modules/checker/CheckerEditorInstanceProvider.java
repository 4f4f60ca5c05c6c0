package beldetia.marvin.sketch.swing.modules.checker;

import beldetia.checkers.StructureChecker;
import beldetia.marvin.sketch.swing.checker.editor.CheckerEditor;
import beldetia.marvin.sketch.swing.modules.checker.editors.DefaultCheckerEditor;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

public class CheckerEditorInstanceProvider{

/*CHECKSTYLE:OFF*/
	
	protected static final Map<String, CheckerEditor> EDITOR_CACHE = 
		new HashMap<String, CheckerEditor>();
	
	/**
	 * Returns an instance of the editor of <code>checker</code>. The editor is 
	 * taken from the cache or created and cached, or <code>null</code>
	 * is returned if the descriptor of <code>checker</code> specifies no editor.
	 * 
	 * @param checker The {@link StructureChecker} instance.
	 * @return A {@link CheckerEditor} instance.
	 */
	public static CheckerEditor getEditor(StructureChecker checker){
		
		// An editor class name that is null or empty means the checker has no editor; nothing is
		// looked up or cached for it.
		if(checker.getDescriptor().getEditorClassName() == null ||
				"".equals(checker.getDescriptor().getEditorClassName())){
			return null;
		}
		
		// The cache is keyed by the checker's class name, not the editor class name, so all
		// checkers of one class share a single editor instance.
		CheckerEditor editor = EDITOR_CACHE.get(checker.getClass().getName());
		if(editor == null){
			// A failed creation returns null and caches nothing, so the next call for the same
			// checker class tries again.
			editor = createAndCacheEditor(checker.getClass(),
					checker.getDescriptor().getEditorClassName());
		}
		
		return editor;
	}
	
	/**
	 * Returns an instance of the default editor. The editor is taken from 
	 * the cache, or a new editor instance is created.
	 * @return A {@link CheckerEditor} instance.
	 */
	public static  CheckerEditor getDefaultEditor(){
		
		// The default editor is stored under the StructureChecker class name, a key no concrete
		// checker class can produce.
		CheckerEditor editor = EDITOR_CACHE.get(StructureChecker.class.getName());
		if(editor == null){
			editor = createAndCacheEditor(StructureChecker.class,
					DefaultCheckerEditor.class.getName());
		}
		
		return editor;
	}
	
	/**
	 * Instantiates the given editor class and puts it in the cache if 
	 * successfully created.
	 * @param className The name of a {@link CheckerEditor} implementation.
	 * @return The instance of the created editor class.
	 * 
	 * @see #createAndCacheEditor(Class, String)
	 * 
	 * @deprecated Use {@link #createAndCacheEditor(Class, String)} instead.
	 */
	@Deprecated
	protected static CheckerEditor createAndCacheEditor(String checkerClassName, String className){
		
		CheckerEditor editor = null;
		try{
			// The unchecked cast is not verified here; a name that resolves to a class outside the
			// checker hierarchy fails later when its loader is used. An unknown checker class name
			// yields null silently.
			editor = createAndCacheEditor((Class<? extends StructureChecker>) Class.forName(checkerClassName), className);
		}catch(ClassNotFoundException cnfe){}
		return editor;
	}
	
	/**
	 * Instantiates the given editor class and puts it in the cache if 
	 * successfully created.
	 * 
	 * @param checkerClass The class of the checker implementation for caching the editor.
	 * @param className The classname of a {@link CheckerEditor} implementation.
	 * @return The instance of the created editor class. <code>Null</code> is returned if the editor 
	 * could not be created or if the given classname is not an implementation of {@link CheckerEditor}.
	 */
	protected static CheckerEditor createAndCacheEditor(Class<? extends StructureChecker> checkerClass, String className){
		
		try{
			// The editor is resolved through the checker's own class loader, so editors packaged
			// alongside a checker are found even when this class's loader cannot see them. The
			// class is not initialized until it is instantiated.
			Class<?> clazz = Class.forName(className, false, checkerClass.getClassLoader());
			// Only a public no-argument constructor is accepted; otherwise NoSuchMethodException
			// is printed and null returned.
			Constructor<?> c = clazz.getConstructor();
			Object editor = c.newInstance();
			
			// A class that instantiates but is not a CheckerEditor is discarded without being
			// cached.
			if(!(editor instanceof CheckerEditor)){
				return null;
			}
			EDITOR_CACHE.put(checkerClass.getName(), (CheckerEditor) editor);
			return (CheckerEditor) editor;
		} catch(ClassNotFoundException e){
			System.err.println("Class not found: " + className);
			return null;
		} catch(SecurityException e){
			e.printStackTrace();
		} catch(NoSuchMethodException e){
			e.printStackTrace();
		} catch(IllegalArgumentException e){
			e.printStackTrace();
		} catch(InstantiationException e){
			e.printStackTrace();
		} catch(IllegalAccessException e){
			e.printStackTrace();
		} catch(InvocationTargetException e){
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Clears the editor cache. After calling this method the next 
	 * {@link #getEditor(StructureChecker)} call get a new 
	 * {@link CheckerEditor} instance.
	 */
	public static void clearCache(){
		// The HashMap is not synchronized, so all callers are assumed to run on one thread,
		// normally the Swing event thread.
		EDITOR_CACHE.clear();
	}
	
/*CHECKSTYLE:ON*/
}
