/*
 * Contract for context objects that an expression evaluator calls back by function name while it
 * evaluates.
 */
package beldetia.jep;

import beldetia.marvin.util.CallbackIface;

import java.io.Serializable;

public interface ChemContext extends CallbackIface, Serializable {
	public String[] getContextFunctionNames();

	public Object callback(String name, Object obj);
	
	public void clear();
}
