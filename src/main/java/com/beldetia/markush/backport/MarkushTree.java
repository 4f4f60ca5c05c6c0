/*
 * Displays a Markush model as a Swing tree whose nodes carry R-group ids, with -1 standing for the
 * scaffold, and keeps the tree and the model in step in both directions. Model events arrive in
 * modelChanged, which replaces the root, refreshes the molecules of matching nodes, or collapses
 * and re-expands nodes. Re-expanding refills their children, because ExpandListener is the only
 * place that fills a node from the data provider. Tree selection flows back through
 * SelectionListener into the model's selection model and into the tagged-border highlight. Key,
 * mouse and popup handlers open the shared editor frame, clear groups, or create and remove
 * bridges on the fragment model.
 */
package com.beldetia.markush.backport;

import beldetia.marvin.util.CleanUtil;
import beldetia.struc.Molecule;
import beldetia.struc.RgroupBridgeId;

import com.beldetia.icons.Icons;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreePath;

/**
 * A JTree component rendering the Markush Structure model.
 */
public final class MarkushTree 
		extends JTree 
		implements FragmentModelCheckListener, FragmentEditor {

	/**
	 * Integer division gives indents of 110 / 3 = 36 and 110 / 6 = 18 pixels, used only while
	 * structures are shown.
	 */
	private static final int NODE_SIZE = 110;
	private static final int NODE_HEIGHT_WITHOUT_STRUCTURE = 26;
	private static final int NODE_LEFT_CHILD_INDENT = NODE_SIZE / 3;
	private static final int NODE_RIGHT_CHILD_INDENT = NODE_SIZE / 6;
	
	/**
	 * The shared editor frame is used both to edit the scaffold or an R-group and is hidden before
	 * a context menu opens.
	 */
	private final EditorFrame editorFrame = EditorFrame.getInstance();
	/**
	 * Supplies the root node and fresh child lists, and refreshes a node's molecule info.
	 */
	private final MarkushTreeDataProvider dataProvider;
	private final GuiFragmentModel fragmentModel;
	/**
	 * Read by the cell renderer through isDisplayStructures to choose the row layout.
	 */
	private boolean displayStructures;

	/**
	 * Creates a new MarkushTree based on the given {@code GuiFragmentModel}.
	 * @param model the Markush model to render
	 */
	public MarkushTree(GuiFragmentModel model) {
		// JTree creates a DefaultTreeModel with a null root here, so the tree stays empty until
		// the first MarkushChangedEvent and the later DefaultTreeModel casts hold.
		super(null, false);
		fragmentModel = model;
		dataProvider = new MarkushTreeDataProvider(model);
		
		addTreeSelectionListener(new SelectionListener());
		addTreeWillExpandListener(new ExpandListener());
		model.addFragmentModelListener(this);
		
		// Sets the row height and indents before the renderer is installed, so the first layout
		// already uses the 110-pixel rows.
		setDisplayStructures(true);
		setCellRenderer(new MarkushTreeCellRenderer());
		setExpandsSelectedPaths(true);
		setShowsRootHandles(true);
		setScrollsOnExpand(true);
		setRootVisible(true);
		// A toggle click count of 0 stops double-clicks from expanding or collapsing, leaving
		// double-click free for editing and the space key for toggling.
		setToggleClickCount(0);
		((DefaultTreeModel) treeModel).setAsksAllowsChildren(true);
		
		addKeyListener(new KeyAdapterImpl());
		addMouseListener(new MouseAdapterImpl());
	}

	@Override
	public void modelChanged(final FragmentModelEvent e) {
		// The whole structure was replaced, so the tree gets a new root from the provider and the
		// root is then selected.
		if (e instanceof MarkushChangedEvent) {
			MarkushTreeNode rootNode = dataProvider.getRootNode();

			((DefaultTreeModel) treeModel).setRoot(rootNode);

			MarkushTreeNode root = (MarkushTreeNode) treeModel.getRoot();

			TreePath rootPath = new TreePath(root.getPath());

			// Collapsing and then expanding makes treeWillExpand discard the root's children and
			// load them again from the provider.
			collapsePath(rootPath);
			root.updateNode();
			expandPath(rootPath);
			selectionModel.setSelectionPath(rootPath);

		} else if (e instanceof FragmentChangedEvent) {

			int rGroupId = ((FragmentChangedEvent) e).getRGroupId();

			// A scaffold change refreshes the root and its dependents, then selects row 0, which
			// is the root because the root is visible.
			if (rGroupId == -1) {
				MarkushTreeNode root = (MarkushTreeNode) treeModel.getRoot();
				dataProvider.updateMolInfo(root);
				updateDependentNodes(root);
				setSelectionPath(getPathForRow(0));
				repaint();
				return;
			}

			// For an R-group change, only visible rows whose node has the changed id are
			// refreshed.
			for (int i = 0; i < getRowCount(); ++i) {

				TreePath path = getPathForRow(i);
				MarkushTreeNode selectedNode = (MarkushTreeNode) path.getLastPathComponent();

				if (selectedNode.getRGroupId() == rGroupId) {
					dataProvider.updateMolInfo(selectedNode);
					updateDependentNodes(selectedNode);
				}
			}
		} else if (e instanceof BridgeInsertedEvent) {

			// After a bridge is inserted, each expanded node whose provider children include the
			// bridge's R-group is re-expanded, and the new child is scrolled to and selected.
			BridgeInsertedEvent event = (BridgeInsertedEvent) e;
			RgroupBridgeId bridgeId = event.getBridgeId();
			int rGroupId = fragmentModel.getRGroupId(bridgeId);

			MarkushTreeNode rootNode = (MarkushTreeNode) getModel().getRoot();
			Enumeration<MarkushTreeNode> enumeration = (Enumeration) rootNode.depthFirstEnumeration();

			while (enumeration.hasMoreElements()) {

				MarkushTreeNode element = enumeration.nextElement();

				TreePath elementPath = new TreePath(element.getPath());

				// The listed children come straight from the data provider and are not the nodes
				// now in the tree, so the childPath below is built from the rebuilt tree node.
				if (isExpanded(elementPath)) {

					List<MarkushTreeNode> children = dataProvider.getTreeData(element);

					for (MarkushTreeNode child : children) {
						if (child.getRGroupId() == rGroupId) {
							// The collapse and expand rebuild element's children through
							// ExpandListener, so getChildAt below returns the newly added nodes.
							collapsePath(elementPath);
							expandPath(elementPath);

							for (int i = 0; i < element.getChildCount(); i++) {
								MarkushTreeNode treeChild = (MarkushTreeNode) element.getChildAt(i);
								if (treeChild.getRGroupId() == rGroupId) {
									TreePath childPath = new TreePath(treeChild.getPath());
									scrollPathToVisible(childPath);
									setSelectionPath(childPath);
								}
							}
						}
					}
				}
			}

		} else if (e instanceof BridgeRemovedEvent) {

			// After a bridge is removed, the expanded parents of nodes with that id are
			// re-expanded so that their child lists are reloaded, and the selection is then
			// cleared.
			BridgeRemovedEvent event = (BridgeRemovedEvent) e;
			int rGroupId = event.getRGroupId();

			MarkushTreeNode rootNode = (MarkushTreeNode) getModel().getRoot();
			Enumeration<MarkushTreeNode> enumeration = (Enumeration) rootNode.depthFirstEnumeration();

			while (enumeration.hasMoreElements()) {

				MarkushTreeNode element = enumeration.nextElement();

				if (element.getRGroupId() == rGroupId) {
					TreePath parentPath = new TreePath(element.getParent().getPath());

					if (isExpanded(parentPath)) {
						collapsePath(parentPath);
						expandPath(parentPath);
					}
				}
			}

			setSelectionPath(null);
		} else if(e instanceof HitColoringChangedEvent) {
			// Recoloring covers only the rows currently visible and is followed by a refresh of
			// each node's molecule info.
			for (int i = 0; i < getRowCount(); ++i) {
				final TreePath path = getPathForRow(i);
				final MarkushTreeNode node = (MarkushTreeNode) path.getLastPathComponent();
				fragmentModel.getHitColoringController().colorTreeNode(node);
				dataProvider.updateMolInfo(node);
			}
			repaint();
		}
	}

	@Override
	public void modelValidated(GuiFragmentModel fragmentModel) {
		
		// Before the first MarkushChangedEvent there is no root, so there is nothing to color.
		MarkushTreeNode rootNode = (MarkushTreeNode) getModel().getRoot();
		if (rootNode == null) {
			return;
		}
		Enumeration<MarkushTreeNode> enumeration = (Enumeration) rootNode.depthFirstEnumeration();
		HitColoringController coloringController = fragmentModel.getHitColoringController();
		while (enumeration.hasMoreElements()) {
			MarkushTreeNode node = enumeration.nextElement();
			coloringController.colorTreeNode(node);
		}
		repaint();
	}

	/**
	 * Opens the editor for the lead selected node: the scaffold editor for id -1, otherwise the
	 * R-group editor for that id.
	 */
	private void editSelectedNode() {
		MarkushTreeNode editedNode = getLastSelectedNode();
		if (editedNode != null) {
			int rGroupId = editedNode.getRGroupId();
			if (rGroupId == -1) {
				editorFrame.editScaffold(fragmentModel);
			} else {
				editorFrame.editRGroup(fragmentModel, rGroupId);
			}
		}
	}

	/**
	 * Returns the last selected {@code MarkushTreeNode} in the Tree.
	 * @return The last (lead) in the JTree's selection.
	 */
	MarkushTreeNode getLastSelectedNode() {
		
		// The lead path is the most recently selected one, and it is null when nothing is
		// selected.
		TreePath leadSelectionPath = getSelectionModel().getLeadSelectionPath();
		
		if(leadSelectionPath != null) {
			return (MarkushTreeNode) leadSelectionPath.getLastPathComponent();
		} 
		
		return null;
	}

	/**
	 * Collects the R-group ids of all selected nodes, then walks every node breadth-first,
	 * untagging each one and re-tagging it with the selected border color if its id is among them.
	 * Selecting one node with id 2 therefore tags every node with id 2 wherever it appears. The
	 * renderer gives a tagged color priority over plain selection.
	 */
	private void updateRGroupHighlight() {
		TreePath[] selectionPaths = selectionModel.getSelectionPaths();
		Set<Integer> selectedRGroups = new HashSet<Integer>();
		
		if(selectionPaths != null){
		
			for (TreePath selectionPath : selectionPaths) {
				
				MarkushTreeNode selectedNode = (MarkushTreeNode) selectionPath
						.getLastPathComponent();
				
				selectedRGroups.add(selectedNode.getRGroupId());
			}
		}

		MarkushTreeNode root = (MarkushTreeNode) treeModel.getRoot();
		Enumeration<MarkushTreeNode> enumeration = (Enumeration) root.breadthFirstEnumeration();

		while (enumeration.hasMoreElements()) {
			MarkushTreeNode nextElement = enumeration.nextElement();
			nextElement.setTagged(false);
			
			if(selectedRGroups.contains(nextElement.getRGroupId())){
				nextElement.setTaggedBorderColor(MarkushTreeNode.SELECTED_BORDER_COLOR);
				nextElement.setTagged(true);
			}
		}
		
		repaint();
	}

	/**
	 * The edited node's molecule is pushed to every node with the same id. The scaffold case
	 * instead rebuilds the root's children with a collapse and re-expand.
	 */
	private void updateDependentNodes(MarkushTreeNode editedNode) {
		
		Molecule molecule = editedNode.getMolecule();
		Integer editedRGroupId = editedNode.getRGroupId();
		MarkushTreeNode root = (MarkushTreeNode) treeModel.getRoot();
		
		CleanUtil.arrangeComponents(molecule, true, true);
		
		if (editedNode.getRGroupId() == -1) { // scaffold
			TreePath rootPath = new TreePath(root.getPath());
			collapsePath(rootPath);
			root.updateNode();
			expandPath(rootPath);
			
		} else {
			Enumeration<MarkushTreeNode> enumeration = (Enumeration) root.depthFirstEnumeration();

			while (enumeration.hasMoreElements()) {
				
				MarkushTreeNode nextElement = enumeration.nextElement();

				if (nextElement.getRGroupId() == editedRGroupId) {
					
					TreePath path = new TreePath(nextElement.getPath());
					// Collapsing first means the node's children are loaded again from the
					// provider on its next expansion. nodeStructureChanged then tells the model's
					// listeners that the node has changed.
					collapsePath(path);
					nextElement.setMolecule(molecule);
					nextElement.updateNode();
					((DefaultTreeModel) treeModel).nodeStructureChanged(nextElement);
				}
			}
		}
	}

	/**
	 * Expands all nodes in this tree.
	 */
	public void expandAllNodes() {
		// The row count is read again on every pass, so rows revealed by expanding row i are
		// reached later in the same loop.
		for (int i = 0; i < getRowCount(); i++) {
			expandRow(i);
		}
	}

	/**
	 * Collapses all nodes in this tree.
	 */
	public void collapseAllNodes() {
		
		// Rows are collapsed from the bottom up, so collapsing a row does not shift the indexes of
		// rows that have not been visited yet.
		for (int i = getRowCount() - 1; i >= 0; i--) {
			collapseRow(i);
		}
	}

	/**
	 * Listening to the selection changed events occurring on the Markush tree
	 * and passing the selected R-groups on to the fragment model's selection model.
	 */
	private class SelectionListener implements TreeSelectionListener {
		
		@Override
		public void valueChanged(TreeSelectionEvent e) {
			
			// Every R-group id plus -1 starts as unselected, and each selected node's id is
			// removed from that set. An id is marked selected only when the model holds no
			// selection for it yet, so an existing selection inside that group is left alone. For
			// example, with ids {1, 2} and a fresh click on a node with id 2, the selected set is
			// {2} and the unselected set is {1, -1}.
			updateRGroupHighlight();
			SelectionModel selectionModel = fragmentModel.getSelectionModel();
			TreePath[] selectionPaths = getSelectionPaths();

			if(selectionPaths != null){
				
				Set<Integer> selectedRGroups = new HashSet<Integer>();				
				Set<Integer> unselectedRGroups = new HashSet<Integer>(fragmentModel.getRGroupIdSet());
				unselectedRGroups.add(-1);
				
				for (TreePath selectionPath : selectionPaths) {
					
					MarkushTreeNode selectedNode = (MarkushTreeNode) selectionPath.getLastPathComponent();
					unselectedRGroups.remove(selectedNode.getRGroupId());
					int[] selection = selectionModel.getSelection(selectedNode.getRGroupId());
					
					if(selection.length == 0){
						selectedRGroups.add(selectedNode.getRGroupId());
					}					
				}
				
				selectionModel.setSelection(selectedRGroups, unselectedRGroups);
			}
			else{
				selectionModel.clearSelection();
			}
		}
	}

	/**
	 * When a Markush Tree node is about to be expanded this listener 
	 * adds the children to the expanded tree node.
	 */
	private class ExpandListener implements TreeWillExpandListener {
		
		/**
		 * Each expansion throws away the node's current children and loads a fresh list from the
		 * provider. This is why a collapse followed by an expand works as a refresh elsewhere in
		 * the class. The highlight is reapplied at the end so the new nodes are tagged.
		 */
		@Override
		public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {	
			MarkushTreeNode expandingNode = (MarkushTreeNode) event.getPath().getLastPathComponent();
			expandingNode.removeAllChildren(); // clear
			List<MarkushTreeNode> treeData = dataProvider.getTreeData(expandingNode);
			
			for (MarkushTreeNode newNode : treeData) {
				expandingNode.add(newNode);
				newNode.updateNode();
			}
			
			((DefaultTreeModel) treeModel).nodeStructureChanged(expandingNode);
			updateRGroupHighlight();
		}
		
		/**
		 * Collapsing is never vetoed, and the children stay attached until the next expansion
		 * replaces them.
		 */
		@Override
		public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
		}		
	}

	/**
	 * Listens to the key events occurring on the MarkushTree. 
	 */
	private class KeyAdapterImpl extends KeyAdapter {
		
		@Override
		public void keyReleased(KeyEvent e) {
			// Space toggles the lead path, which is needed because clicking does not toggle; Enter
			// edits only when the model is editable.
			if (e.getKeyCode() == KeyEvent.VK_SPACE) {
				TreePath leadSelectionPath = getLeadSelectionPath();
				if (leadSelectionPath != null) {
					if (isExpanded(leadSelectionPath)) {
						collapsePath(leadSelectionPath);
					} else {
						expandPath(leadSelectionPath);
					}
				}
			} else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
				if (fragmentModel.isEditable()) {
					editSelectedNode();
				}
			}
		}
	}

	/**
	 * Listens to the mouse events occurring on the MarkushTree. 
	 */
	private class MouseAdapterImpl extends MouseAdapter {
		
		@Override
		public void mousePressed(MouseEvent e) {
			doPopUp(e);
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			doPopUp(e);
		}

		/**
		 * Called on both press and release because Swing platforms differ in which of the two
		 * reports the popup trigger. Clicks outside any node, or on a read-only model, are
		 * ignored.
		 */
		private void doPopUp(MouseEvent e) {
			TreePath path = getPathForLocation(e.getX(), e.getY());

			if (!fragmentModel.isEditable() || (path == null)) {
				return;
			}

			if (e.isPopupTrigger()) { //right-click
				
				editorFrame.setVisible(false);
				RGroupPopUp rGroupPopUp = new RGroupPopUp(e);
				rGroupPopUp.show(MarkushTree.this, e.getX(), e.getY());
			
			} else if (e.getClickCount() == 2) {
				// The double-click is consumed, and the node selected by the first click is then
				// edited.
				e.consume();
				editSelectedNode();
			}
		}
	}

	/**
	 * Context menu being accessible through a right-click on a Markush Tree Node.
	 */
	private class RGroupPopUp extends JPopupMenu {
		
		/**
		 * The node under the right-click, captured when the menu is built, is the path that
		 * narrowSelection restores.
		 */
		final TreePath path;
		final JMenuItem selectPath = new JMenuItem("Select parent R-groups"); 
		final JMenuItem editRGroup = new JMenuItem("Edit R-group...", Icons.getIcon("marvin/sketch_mode16.png"));
		final JMenuItem clearRGroup = new JMenuItem("Clear R-group", Icons.getIcon("common/delete16.png"));
		final JMenuItem createBridge = new JMenuItem("Create R-group Bridge");
		final JMenuItem removeBridge = new JMenuItem("Remove R-group Bridge");

		RGroupPopUp(MouseEvent mouseEvent) {
			
			add(editRGroup);
			add(clearRGroup);
			add(createBridge);
			add(removeBridge);
			addSeparator();
			add(selectPath);
						
			editorFrame.setVisible(false);
			path = getPathForLocation(mouseEvent.getX(), mouseEvent.getY());
			
			final TreePath[] selectionPaths = getSelectionPaths();
			
			// Create Bridge is enabled only for exactly two selected nodes that share a parent and
			// are not bridges themselves. Its action creates the bridge only if that id does not
			// exist yet.
			createBridge.setEnabled(false);
			
			if (selectionPaths != null && selectionPaths.length == 2) {
				final MarkushTreeNode node1 = (MarkushTreeNode) selectionPaths[0].getLastPathComponent();
				final MarkushTreeNode node2 = (MarkushTreeNode) selectionPaths[1].getLastPathComponent();
				boolean bridgeable = node1.getParent() == node2.getParent();
				bridgeable &= !fragmentModel.isBridge(node1.getRGroupId());
				bridgeable &= !fragmentModel.isBridge(node2.getRGroupId());
				createBridge.setEnabled(bridgeable);
				
				createBridge.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						RgroupBridgeId bridgeId = new RgroupBridgeId(node1.getRGroupId(), node2.getRGroupId());
						if (!fragmentModel.getBridgeIds().contains(bridgeId)) {
							fragmentModel.createBridge(bridgeId);
						}
					}
				});
			}

			// When no bridge can be made, the selection is cut down to the clicked node right
			// away, so the getLastSelectedNode calls below refer to that node.
			if (!createBridge.isEnabled()) {
				narrowSelection();
			}
						
			// The remove item stays in the menu only when the lead node is a bridge; otherwise it
			// is taken out.
			if (fragmentModel.isBridge(getLastSelectedNode().getRGroupId())) {

				removeBridge.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						MarkushTreeNode node = narrowSelection();
						fragmentModel.removeRGroup(node.getRGroupId());
					}
				});

			} else {
				remove(removeBridge);
			}

			// For the scaffold (id -1) the items are relabelled and Select parent R-groups is
			// disabled.
			if (getLastSelectedNode().getRGroupId() == -1) {
				editRGroup.setText("Edit scaffold...");
				clearRGroup.setText("Clear scaffold");
				selectPath.setEnabled(false);
			}

			// Clearing replaces the scaffold with an empty Molecule, or removes every fragment of
			// the R-group.
			clearRGroup.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					MarkushTreeNode editedNode = narrowSelection();
					if (editedNode != null) {
						int rGroupId = editedNode.getRGroupId();
						if (rGroupId == -1) {
							fragmentModel.setScaffold(new Molecule());
						} else {
							fragmentModel.removeFragments(rGroupId);
						}
					}
				}
			});

			editRGroup.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					narrowSelection();
					editSelectedNode();
				}
			});

			selectPath.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					
					// Adds each ancestor except the root to the selection, and tells the model's
					// selection model about the clicked node. The node's path is then removed and
					// added again so that it ends up as the lead selection.
					MarkushTreeNode node = narrowSelection();
					MarkushTreeNode parent = node.getParent();

					while(parent != null){
						
						if(!parent.isRoot()){ // the root is skipped
							
							TreePath parentPath = new TreePath(parent.getPath());
							addSelectionPath(parentPath);
						}
						
						parent = parent.getParent();
					}
					
					fragmentModel.getSelectionModel().updateSelection(node);
					
					TreePath nodePath = new TreePath(node.getPath());
					removeSelectionPath(nodePath);
					addSelectionPath(nodePath);
										
				}
			});
		}

		/*
		 * Narrows the selection to the node being the parameter of this context menu in the constructor.
		 */
		private MarkushTreeNode narrowSelection() {
			// Replaces the whole selection with the clicked path and returns its node through the
			// lead selection.
			setSelectionPath(path);
			return getLastSelectedNode();
		}
	}
		
	@Override
	public GuiFragmentModel getFragmentModel() {
		return fragmentModel;
	}
	
	/**
	 * @return The size of the slot of a single node in the tree. This is needed by the cell renderer.
	 */
	int getNodeSize() {
		// The renderer uses this width for the caption and for the molecule drawing area.
		return NODE_SIZE;
	}

	/**
	 * Turns the structure rendering of the tree nodes on/off. 
	 * @param displayStructures If {@code true} structure rendering is on.
	 */
	public void setDisplayStructures(boolean displayStructures) {
		// With structures on, rows are 110 pixels high and tooltips are turned off; with them off,
		// rows are 26 pixels high. The indents are changed only when switching on, so they keep
		// the wide values after switching off.
		this.displayStructures = displayStructures;
		if (displayStructures) {
			setToolTipText(null);
			setRowHeight(NODE_SIZE);
			((BasicTreeUI)getUI()).setLeftChildIndent(NODE_LEFT_CHILD_INDENT);
			((BasicTreeUI)getUI()).setRightChildIndent(NODE_RIGHT_CHILD_INDENT);
		} else {
			setToolTipText("");
			setRowHeight(NODE_HEIGHT_WITHOUT_STRUCTURE);
		}
	}

	/**
	 * Shows whether structure rendering is on or off.
	 * @return True if it's on. 
	 */
	public boolean isDisplayStructures() {
		return displayStructures;
	}

	@Override
	public int getTargetRGroupId() {
		// getSelectionPath gives the first selected path, so with several paths selected the id
		// comes from that one.
		TreePath selectionPath = getSelectionPath();
		MarkushTreeNode node = (MarkushTreeNode) selectionPath.getLastPathComponent();
		return node.getRGroupId();
	}

	@Override
	public String getContextKey() {
		return fragmentModel.getContextKey();
	}
}
