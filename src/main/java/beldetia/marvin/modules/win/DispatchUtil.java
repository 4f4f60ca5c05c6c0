/*
 * Wraps JACOB Dispatch calls so that failures are printed and turned into a default result instead
 * of being thrown. Method calls, property reads and property writes all follow the same pattern.
 * Any returned Variant is released in a finally block after its value has been read.
 */
package beldetia.marvin.modules.win;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

/**
 * Some static utility functions to call ole dispatches.
 */
public class DispatchUtil {
	
	/**
	 * Calls the method by name with the given positional arguments and discards the result. A
	 * failure is only printed, so the caller cannot tell whether the call ran.
	 */
	public static void callForVoid(Dispatch obj, String method, Object... params) {
		try {
			Dispatch.callN(obj, method, params);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Any Throwable yields 0, which looks the same as a genuine 0 result.
	 */
	public static int callForInt(Dispatch obj, String method, Object... params) {
		Variant v = null;
		try {
			v = Dispatch.callN(obj, method, params);
			// The int is taken before the finally block releases the Variant, so the return value
			// no longer depends on it.
			return v.getInt();
		} catch (Throwable t) {
			t.printStackTrace();
			return 0;
		} finally {
			// v is still null when callN threw, and this guard keeps the finally block from
			// throwing a NullPointerException over the original error.
			if (v != null) {
				v.safeRelease();
			}
		}
	}

	public static String callForString(Dispatch obj, String method, Object... params) {
		Variant v = null;
		try {
			v = Dispatch.callN(obj, method, params);
			return v.getString();
		} catch (Throwable t) {
			t.printStackTrace();
			// A failure returns an empty string rather than null.
			return "";
		} finally {
			if (v != null) {
				v.safeRelease();
			}
		}
	}

	public static Dispatch callForDispatch(Dispatch obj, String method, Object... params) {
		Variant v = null;
		try {
			v = Dispatch.callN(obj, method, params);
			return v.getDispatch();
		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		} finally {
			if (v != null) {
				v.safeRelease();
			}
		}
	}
	
	/**
	 * Looks up the dispatch id first and then calls by id, so a failed name lookup also ends in
	 * null.
	 */
	public static Dispatch getDispatchFromDispatch(Dispatch obj, String name, Object... params) {
		Variant v = null;
		try {
			int id = Dispatch.getIDOfName(obj, name);
			v = Dispatch.callN(obj, id, params);
			return v.getDispatch();
		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		} finally {
			if (v != null) {
				v.safeRelease();
			}
		}
	}

	/**
	 * Reads a property through Dispatch.get instead of invoking a method. A failure gives 0.
	 */
	public static int getIntField(Dispatch obj, String name) {
		Variant v = null;
		try {
			v = Dispatch.get(obj, name);
			return v.getInt();
		} catch (Throwable t) {
			t.printStackTrace();
			return 0;
		} finally {
			if (v != null) {
				v.safeRelease();
			}
		}
	}

	public static String getStringField(Dispatch obj, String name) {
		Variant v = null;
		try {
			v = Dispatch.get(obj, name);
			return v.getString();
		} catch (Throwable t) {
			t.printStackTrace();
			return "";
		} finally {
			if (v != null) {
				v.safeRelease();
			}
		}
	}
	
	/**
	 * A failed write is only printed, so the caller cannot tell whether the property changed.
	 */
	public static void putStringField(Dispatch obj, String name, String value) {
		try {
			Dispatch.put(obj, name, value);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	public static void putIntField(Dispatch obj, String name, int value) {
		try {
			Dispatch.put(obj, name, value);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
}
