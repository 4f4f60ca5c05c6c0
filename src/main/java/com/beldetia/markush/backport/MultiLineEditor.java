/*
 * Shows the fragments of each R-group and bridge as a titled list, stacked in a scrolling grid,
 * with one list per id kept in rGroupMap. Model events add, drop or refresh lists. Tree-selection
 * events show only the lists of the selected nodes: either all in the shared grid, or, for a
 * single id, in a separate panel that lets the list grow vertically. Row positions come from
 * getGridBagConstraints, and after each change updateClearComponent puts a blank filler below the
 * last row to take up spare height.
 */
package com.beldetia.markush.backport;

import beldetia.struc.RgroupBridgeId;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class MultiLineEditor extends JPanel implements FragmentModelListener,
        FragmentModelCheckListener, TreeSelectionListener {

    private final GuiFragmentModel fragmentModel;
    /**
     * Keyed by R-group id, with bridge lists under the id the model assigns to the bridge. An
     * entry can outlive its list on screen; see the RgroupRemovedEvent branch.
     */
    private final Map<Integer, FragmentList> rGroupMap;

    private JScrollPane scrollPane;
    private JPanel contentPanel;

    /**
     * This scroll pane and panel pair is used only when exactly one R-group is selected.
     */
    private JScrollPane scrollPaneSingle;
    private JPanel contentPanelSingle;

    /**
     * The blank filler in the last grid row.
     */
    private JComponent clearComponent;

    public MultiLineEditor(GuiFragmentModel model) {
        if (model == null) {
            throw new IllegalArgumentException("Model cannot be null.");
        }
        this.fragmentModel = model;
        model.addFragmentModelListener(this);
        this.rGroupMap = new HashMap<Integer, FragmentList>();
        initLayout();
        initSingleMode();
    }

    private void initSingleMode() {
        contentPanelSingle = new SingleListHolder();
        contentPanelSingle.setBackground(Color.WHITE);
        contentPanelSingle.setLayout(new GridBagLayout());
        scrollPaneSingle = new JScrollPane(contentPanelSingle);
        scrollPaneSingle.getViewport().setBackground(Color.WHITE);
        scrollPaneSingle.setBorder(null);
    }

    private void initLayout() {
        setLayout(new BorderLayout());
        contentPanel = new JPanel();
        contentPanel.setBackground(Color.WHITE);
        contentPanel.setLayout(new GridBagLayout());
        scrollPane = new JScrollPane(contentPanel);
        scrollPane.setBorder(null);
        // Scroll step of 25 pixels per unit click.
        scrollPane.getVerticalScrollBar().setUnitIncrement(25);
        add(scrollPane, BorderLayout.CENTER);
        for (Integer rGroupId : fragmentModel.getRGroupIdSet()) {
            createFragmentList(rGroupId);
        }
        updateClearComponent();
    }

    void updateClearComponent() {
        // Removing the old filler first keeps exactly one filler in the panel.
        if (clearComponent != null) {
            contentPanel.remove(clearComponent);
        }
        // The filler sits one row block past the highest id: ids {1,2,5} put it at gridy 60, and
        // with no R-groups it lands at 10. Its weighty of 1 takes all spare height, so the lists
        // stay at the top.
        final int maxRGroupId = fragmentModel.getRGroupCount() > 0 ? Collections.max(fragmentModel.getRGroupIdSet()) : 0;
        GridBagConstraints constraints = getGridBagConstraints(maxRGroupId + 1);
        constraints.weighty = 1;
        clearComponent = new JList<>();
        clearComponent.setBackground(Color.WHITE);
        contentPanel.add(clearComponent, constraints);
    }

    @Override
    public void modelChanged(FragmentModelEvent e) {
        // A whole-model change rebuilds everything; removeAll also drops the scroll pane, which
        // initLayout adds back.
        if (e instanceof MarkushChangedEvent) {
            rGroupMap.clear();
            removeAll();
            initLayout();
        } else if (e instanceof FragmentChangedEvent
                && !(e instanceof ScaffoldChangedEvent)) {
            // Scaffold changes are excluded because the scaffold has no list; they only reach the
            // filler update at the end.
            FragmentList fragmentList = rGroupMap
                    .get(((FragmentChangedEvent) e).getRGroupId());
            fragmentList.updateList();
        } else if (e instanceof RgroupInsertedEvent) {
            int rGroupId = ((RgroupInsertedEvent) e).getRGroupId();
            createFragmentList(rGroupId);
        } else if (e instanceof RgroupRemovedEvent) {
            int rGroupId = ((RgroupRemovedEvent) e).getRGroupId();
            // The list comes off the screen only once the model reports no fragments left for the
            // id. Its map entry stays until repaintWithRefresh drops ids the model no longer has.
            if (e.getSource().getFragmentCount(rGroupId) == 0) {
                FragmentList fragmentList = rGroupMap.get(rGroupId);
                if (fragmentList != null) {
                    contentPanel.remove(fragmentList);
                }
            }
        } else if (e instanceof BridgeInsertedEvent) {
            RgroupBridgeId bridgeId = ((BridgeInsertedEvent) e).getBridgeId();
            createFragmentList(fragmentModel.getRGroupId(bridgeId));
        } else if (e instanceof BridgeRemovedEvent) {
            int rGroupId = ((BridgeRemovedEvent) e).getRGroupId();
            // Unlike an R-group's list, a bridge's list leaves the map and the panel together.
            FragmentList fragmentList = rGroupMap.remove(rGroupId);
            contentPanel.remove(fragmentList);
        } else if (e instanceof HitColoringChangedEvent) {
            // Lists are rebuilt for the new hit coloring, then their colors are refreshed.
            for (Map.Entry<Integer, FragmentList> entry : rGroupMap.entrySet()) {
                entry.getValue().updateList();
            }
            repaintWithRefresh();
        }
        // Runs after every event, since the highest id, and with it the filler row, may have
        // changed.
        updateClearComponent();
    }

    private GridBagConstraints getGridBagConstraints(int rGroupId) {
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        // a bridge list is placed right below the list of its second R-group
        if (fragmentModel.isBridge(rGroupId)) {
            // E.g. a bridge whose second R-group is 2 goes to row 21, between R2 at 20 and R3 at
            // 30. The spacing of 10 per id leaves room for it.
            constraints.gridy = fragmentModel.getBridgeId(rGroupId).getRgroupId2() * 10 + 1;
        } else {
            constraints.gridy = rGroupId * 10;
        }
        return constraints;
    }

    private void createFragmentList(int rGroupId) {
        GridBagConstraints constraints = getGridBagConstraints(rGroupId);
        // The list is put in the map before it is added to the panel. Its titled border shows the
        // model's display name for the id.
        FragmentList list = new FragmentList(fragmentModel);
        list.setRGroupId(rGroupId);
        rGroupMap.put(rGroupId, list);
        contentPanel.add(list, constraints);
        list.setBorder(BorderFactory.createTitledBorder(BorderFactory
                .createLineBorder(Color.DARK_GRAY, 1), fragmentModel
                .getDisplayName(rGroupId)));
    }

    @Override
    public void valueChanged(TreeSelectionEvent e) {
        MarkushTree moleculeTree = (MarkushTree) e.getSource();
        TreeSelectionModel selectionModel = moleculeTree.getSelectionModel();
        TreePath[] selectionPaths = selectionModel.getSelectionPaths();
        if (selectionPaths != null) {
            // Collects the ids of all selected nodes; duplicate ids merge in the set.
            Set<Integer> rGroupIds = new HashSet<Integer>();
            for (TreePath selectionPath : selectionPaths) {
                MarkushTreeNode node = (MarkushTreeNode) selectionPath
                        .getLastPathComponent();
                rGroupIds.add(node.getRGroupId());
            }
            // -1 is the id of the root (scaffold) node
            if (rGroupIds.contains(-1)) {
                // Selecting the root shows the list of every R-group in the model.
                rGroupIds = fragmentModel.getRGroupIdSet();
            }
            // Single mode means exactly one id, e.g. one R2 node, or several R2 nodes on different
            // branches.
            final boolean singleMode = rGroupIds.size() == 1
                    && !rGroupIds.contains(-1);
            if (singleMode) {
                remove(scrollPane);
                remove(scrollPaneSingle);
                // Adding a component to a new container takes it out of its old one, so the
                // selected list moves out of contentPanel. contentPanelSingle is emptied first so
                // only that list shows.
                contentPanelSingle.removeAll();
                add(scrollPaneSingle, BorderLayout.CENTER);
                scrollPane
                        .setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            } else {
                remove(scrollPane);
                remove(scrollPaneSingle);
                // In multi mode the grid is cleared, filler included, and the selected lists are
                // added back into their rows below.
                contentPanel.removeAll();
                add(scrollPane, BorderLayout.CENTER);
                scrollPane
                        .setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            }
            for (Integer rGroupId : rGroupMap.keySet()) {
                if (rGroupIds.contains(rGroupId)) {
                    FragmentList list = rGroupMap.get(rGroupId);
                    list.setVisible(true);
                    // One visible row per list in the grid, and -1 in single mode.
                    list.setVisibleRowCount(singleMode ? -1 : 1);
                    if (singleMode) {
                        GridBagConstraints constraints = getGridBagConstraints(rGroupId);
                        constraints.weighty = 1;
                        contentPanelSingle.add(list, constraints);
                    } else {
                        GridBagConstraints constraints = getGridBagConstraints(rGroupId);
                        contentPanel.add(list, constraints);
                    }
                } else {
                    // Unselected lists are hidden, not removed, so they keep their map entries.
                    rGroupMap.get(rGroupId).setVisible(false);
                }
            }
        } else {
            // An empty selection leaves the editor blank.
            remove(scrollPane);
            remove(scrollPaneSingle);
        }
        updateClearComponent();
        // Revalidation is needed after adding and removing children so the layouts are recomputed.
        revalidate();
        repaint();
    }

    @Override
    public void modelValidated(GuiFragmentModel fragmentModel) {
        repaintWithRefresh();
    }

    private void repaintWithRefresh() {
        final Set<Integer> rGroupIds = fragmentModel.getRGroupIdSet();
        final Set<Integer> removeIds = new HashSet<Integer>();

        // Ids the model no longer has are collected first and removed after the loop. Removing
        // them from the map while iterating its entry set would throw
        // ConcurrentModificationException. Their lists stay wherever they were added in the panel.
        for (Map.Entry<Integer, FragmentList> entry : rGroupMap.entrySet()) {
            Integer rGroupId = entry.getKey();
            if (rGroupIds.contains(rGroupId)) {
                entry.getValue().updateColors();
            } else {
                removeIds.add(rGroupId);
            }
        }
        for(Integer removeId : removeIds){
            rGroupMap.remove(removeId);
        }
        repaint();
    }
}
