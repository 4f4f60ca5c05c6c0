/*
 * Adapts an MGraph cluster hierarchy to Swing's TreeModel by delegating to MWrapNode wrappers.
 */
package beldetia.clustering.gui.component;

import beldetia.clustering.MGraph;
import beldetia.clustering.gui.MWrapNode;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class TreeRendererModel implements TreeModel {

	private MWrapNode root;
	private EventListenerList listenerList = new EventListenerList();

	public TreeRendererModel(MGraph g) {
		// The root wraps the parent of the first top-level cluster; an empty graph gives a null
		// root.
		root = (g.getTopLevelClusterCount() == 0) ? null :
		       new MWrapNode(g.getTopLevelCluster(0).getParent());
	}

	public void onRemove() {
		root = null;
	}

	public void addTreeModelListener(TreeModelListener listener) {
		listenerList.add(TreeModelListener.class, listener);
	}

	public void removeTreeModelListener(TreeModelListener listener) {
		listenerList.remove(TreeModelListener.class, listener);
	}

	public Object getRoot() {
		return root;
	}

	public int getChildCount(Object parent) {
		return ((MWrapNode)parent).getChildCount();
	}

	public boolean isLeaf(Object nod) {
		return getChildCount(nod) == 0;
	}

	public Object getChild(Object parent, int num) {
		return ((MWrapNode)parent).getChild(num);
	}

	public int getIndexOfChild(Object parent, Object child) {
		int numOfChildren = ((MWrapNode)parent).getChildCount();
		for(int i = 0; i < numOfChildren; i++) {
			// Children are compared by reference, so only the object that getChild returned is
			// found; anything else gives -1.
			if(child == ((MWrapNode)parent).getChild(i)) {
				return i;
			}
		}
		return -1;
	}

	public void valueForPathChanged(TreePath path, Object newValue) {}

	public void sortByProperty(String propertyKey) {
		(((MWrapNode)getRoot())).sortRecursively(propertyKey);
	}

	public void sortBySize() {
		(((MWrapNode)getRoot())).sortRecursivelyBySize();
	}
}
