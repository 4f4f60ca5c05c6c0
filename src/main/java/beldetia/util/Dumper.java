/*
 * Formats int arrays, nested int arrays, float arrays and lists as debug strings, each prefixed
 * with its element count in parentheses. Example: {1, 2} becomes "(2)[ 1 2 ]". Null arrays print
 * "null".
 */
package beldetia.util;

import java.util.Iterator;
import java.util.List;

public class Dumper {

	public static String dumpIntArray(int[] array) {
		if (array==null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder(100);
		dumpIntArrayToSb(array, sb);
		return sb.toString();
	}


	/**
	 * Each row goes on its own line indented by four spaces; a null row prints "null". Example:
	 * {{1}, null} becomes "(2)[ ", "\n    (1)[ 1 ]", "\n    null", "\n]".
	 */
	public static String dumpIntIntArray(int[][] array) {
		if (array==null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder(100);
		sb.append("(");
		sb.append(array.length);
		sb.append(")[ ");
		for ( int i = 0; i < array.length; i++ ) {
			int[] ints = array[i];
			sb.append("\n    ");
			dumpIntArrayToSb(ints, sb);
		}
		sb.append("\n]");
		return sb.toString();
	}


	private static void dumpIntArrayToSb(int[] array, StringBuilder sb) {
		if (array==null) {
			sb.append("null");
		} else {
			sb.append("(");
			sb.append(array.length);
			sb.append(")[ ");
			for ( int i = 0; i < array.length; i++ ) {
				sb.append(array[i]);
				sb.append(" ");
			}
			sb.append(']');
		}
	}
	

	public static String dumpFloatArray(float[] array) {
		StringBuilder sb = new StringBuilder(100);
		if (array==null) {
			sb.append("null");
		} else {
			sb.append("(");
			sb.append(array.length);
			sb.append(")[ ");
			for ( int i = 0; i < array.length; i++ ) {
				sb.append(array[i]);
				sb.append(" ");
			}
			sb.append(']');
		}
		return sb.toString();
	}
	

	/**
	 * Unlike the array methods there is no null check, so the list and its elements must be
	 * non-null. Example: [a, b] becomes "(2)[a b ]".
	 */
	public static String dump(List<? extends Object> list) {
		StringBuffer sb = new StringBuffer(100);
		sb.append("(" + list.size() + ")[");
		Iterator<? extends Object> it = list.iterator();
		while ( it.hasNext() ) {
			Object o = it.next();
			sb.append(o.toString() + " ");
		}
		sb.append("]");
		return sb.toString();		
	}
}
