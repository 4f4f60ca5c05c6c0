/*
 * Swing front end around a Metabolizer engine: the user sets a substrate, then expands tree nodes
 * or runs calculation actions, and each enumeration result is turned into DefaultMutableTreeNode
 * objects kept in metaboliteMap and mirrored as GridComponent squares kept in metaboliteGridMap.
 * The tree selection is the one selection model: grid clicks are turned into tree selection paths,
 * and the tree selection listener then updates grid borders, action states and the pathway strip
 * of the first selected path. A VirtualNode child marks a node whose children are not yet
 * computed, and expanding such a node replaces it with one computed generation. The expandLock
 * flag vetoes expansions while a calculation runs and switches the calculation actions. initialize
 * runs on the first setVisible call, and updateGrid does nothing before it; settings are persisted
 * through Persistence under keys prefixed with the class name and a slash.
 */
package com.beldetia.alchemist.metabolizer;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.license.LicenseHandler;
import beldetia.marvin.beans.splash.MarvinSplashScreen;
import beldetia.metabolism.BiotransformationInfo;
import beldetia.metabolism.Metabolite;
import beldetia.metabolism.Metabolizer;
import beldetia.metabolism.MetabolizerException;
import beldetia.nfunk.jep.ParseException;
import beldetia.reaction.ReactionException;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.SplashScreenUtils;
import beldetia.util.progress.Listener;
import beldetia.util.progress.ProgressEventObject;

import com.beldetia.alchemist.components.ProgressLabel;
import com.beldetia.alchemist.framework.application.Application;
import com.beldetia.alchemist.framework.features.actionsupport.ActionSupport;
import com.beldetia.alchemist.framework.features.actionsupport.DefaultActionConfigurer;
import com.beldetia.alchemist.framework.features.actionsupport.DefaultActionProvider;
import com.beldetia.alchemist.framework.features.appabout.AppAbout;
import com.beldetia.alchemist.framework.features.apphelp.AppHelp;
import com.beldetia.alchemist.framework.features.customizer.Customizer;
import com.beldetia.alchemist.framework.features.filesupport.FileSupport;
import com.beldetia.alchemist.framework.features.persistence.Persistence;
import com.beldetia.alchemist.marvin.utils.FileFilterFactory;
import com.beldetia.alchemist.utils.OSXHelper;
import com.beldetia.alchemist.utils.UIHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Swing application for metabolism tool.
 */
public class MetabolizerApplication extends Application {

  /** Error title of enumeration failed error message dialog. */
  private static final String LOG_MESSAGE_ENUMERATION_FAILED = "Enumeration failed";

  /** Error title of initialization failed error message dialog. */
  private static final String LOG_MESSAGE_INITIALIZATION_FAILED = "Metabolizer initialization failed";

  /** Error title of set substrate failed error message dialog. */
  private static final String LOG_MESSAGE_SET_SUBSTRATE_FAILED = "Failed to set substrate";

  /** Error title of global data calculation failed error message dialog. */
  private static final String LOG_MESSAGE_GLOBAL_CALCULATION_FAILED = "Global data calculation failed";

  /**
   * Combined filter accepting both mrv and sdf files; one instance is shared by the open and
   * library choosers, and because it is added to each of them last it becomes their preselected
   * filter.
   */
  private static final FileFilter ALL_METABOLIZER_FILE_FILTER =
      new FileNameExtensionFilter("All Metabolizer Files (*.mrv, *.sdf)", "mrv", "sdf");

  /** Default resource path for application customizer configuration. */
  public static final String DEFAULT_CUSTOMIZER_RESOURCE_PATH = "/com/beldetia/alchemist/metabolizer/resources/metabolizer.properties";

  /** Default resource path for actions of the application. */
  public static final String DEFAULT_ACTION_PROVIDER_RESOURCE_PATH = "/com/beldetia/alchemist/metabolizer/resources/metabolizer-actions.xml";

  /** Default node size (width/height) of the grid part. */
  public static final int DEFAULT_NODE_SIZE = 150;

  /** Slash char as string. */
  public static final String SLASH = "/";

  /**
   * The Swing components in the next fields are created lazily by their getters, so code should
   * reach them through the getters; a field read directly is null until its getter has run once.
   */
  private JTabbedPane mainPane = null;
  private JSpinner generationSpinner = null;
  private JScrollPane pathwayScrollPane = null;
  private JPanel gridPanel = null;
  private JTree tree = null;
  private JSplitPane mainSplitPane = null;
  private JPanel pathwayView = null;
  private ProgressLabel progressLabel;

  /**
   * Set in the finally block of initialize, so it becomes true even when initialization stops on
   * an exception; updateGrid returns at once while it is false.
   */
  private boolean initialized = false;
  /**
   * Starts as true, so the first setDisabledNodesVisible call in initialize acts only when the
   * persisted value is false.
   */
  private boolean disabledNodesVisible = true;
  /**
   * Set by any change to tree, grid, enablement or limits after a substrate exists, and cleared by
   * a successful save, a load or newDocument.
   */
  private boolean dirty = false;
  /**
   * documentFile is set by saveMetabolism(File) and loadMetabolism(File); documentFormat is set
   * only by saving, and newDocument clears both.
   */
  private File documentFile = null;
  private String documentFormat = null;
  /**
   * Single engine shared by all operations; its exhaustive flag is set again before each
   * enumeration because getMetabolites changes it per call.
   */
  private final Metabolizer metabolizer = new Metabolizer();
  private final MetabolizerTreeCellRenderer renderer = new MetabolizerTreeCellRenderer();
  /** When a metabolite is created its tree node is put here. */
  private final Map<Metabolite, DefaultMutableTreeNode> metaboliteMap =
      new HashMap<Metabolite, DefaultMutableTreeNode>();
  /** This map contains the mapping of the metabolite 2 gridcomponent. */
  private final Map<Metabolite, GridComponent> metaboliteGridMap =
      new HashMap<Metabolite, GridComponent>();
  /** This variable is used as the anchor of the selection on grid. Tree cannot provide it. */
  private GridComponent gridSelectionLead = null;

  private JScrollPane gridScrollPane = null;
  private JScrollPane treeScrollPane = null;

  /**
   * Read and written only through the synchronized isExpandLock and setExpandLock, which also
   * update the state of the calculation actions.
   */
  private volatile boolean expandLock = false;

  /**
   * Shows engine progress in the status bar: a completion of 0.42 gives 42, a completion above 1
   * is clamped to 100, and zero or negative gives 0; paintImmediately paints at once instead of
   * scheduling a repaint.
   */
  private final Listener<ProgressEventObject> progressListener =
      new Listener<ProgressEventObject>() {
        public void handleEvent(final ProgressEventObject e) {
          getProgressLabel().setText(e.getMessage());
          if (e.getCompletion() > 0) {
            getProgressLabel().setValue((int) (Math.min(e.getCompletion(), 1d) * 100));
          } else {
            getProgressLabel().setValue(0);
          }
          getProgressLabel().paintImmediately(getProgressLabel().getVisibleRect());
        };
      };

  /** Local mouse listener attached to grid components. */
  final MouseListener gridClickListener = new MouseAdapter() {

    // Collects the tree path of the metabolite's own node followed by the path of each duplicate's
    // node, so selecting one square selects every tree occurrence of the same structure; each
    // duplicate must have a node in metaboliteMap.
    private TreePath[] getAllTreePathsForDuplicates(final Metabolite metabolite) {
      final List<TreePath> list = new ArrayList<TreePath>();
      list.add(getTreePath(metaboliteMap.get(metabolite)));
      for (int i = 0; i < metabolite.getDuplicateCount(); i++) {
        list.add(getTreePath(metaboliteMap.get(metabolite.getDuplicate(i))));
      }
      return list.toArray(new TreePath[list.size()]);
    }

    // Translates a grid click into tree selection: Ctrl or Meta toggles the clicked metabolite and
    // its duplicates, Shift adds a range, a plain non-right click replaces the selection, and a
    // right click keeps the selection and opens the popup.
    @Override
    public void mouseClicked(final MouseEvent e) {
      if (e.getSource() instanceof GridComponent) {
        final GridComponent component = (GridComponent) e.getSource();
        final DefaultMutableTreeNode node = metaboliteMap.get(component.getMetabolite());
        final boolean selected = isNodeSelected(node);
        // The toggle is decided from the clicked metabolite's own node only; if it is selected,
        // all of its duplicate paths are removed together, otherwise all are added.
        if (e.isMetaDown() || e.isControlDown()) {
          if (selected) {
            getTree().removeSelectionPaths(getAllTreePathsForDuplicates(component.getMetabolite()));
          } else {
            getTree().addSelectionPaths(getAllTreePathsForDuplicates(component.getMetabolite()));
          }
        } else if (e.isShiftDown()) {
          // Walks the grid squares in panel order; found flips at the clicked square and at the
          // previous lead, and squares are collected while found is set or at the clicked square
          // itself. With squares A B C D, lead B and a click on D, C and D are added; with no
          // lead, found flips only once, so the clicked square and every square after it are
          // added.
          final Component[] components = getGridPanel().getComponents();
          final List<TreePath> selectionPaths = new ArrayList<TreePath>();
          boolean found = false;
          for (int i = 0; i < components.length; i++) {
            if ((found || components[i] == component) && components[i] instanceof GridComponent) {
              final DefaultMutableTreeNode snode = metaboliteMap
                  .get(((GridComponent) components[i]).getMetabolite());
              // Squares already selected are skipped so their paths are not added twice.
              if (!isNodeSelected(snode)) {
                selectionPaths.addAll(Arrays.asList(
                    getAllTreePathsForDuplicates(((GridComponent) components[i]).getMetabolite())));
              }
            }
            if (components[i] == component || components[i] == gridSelectionLead) {
              found = !found;
            }
          }
          getTree()
              .addSelectionPaths(selectionPaths.toArray(new TreePath[selectionPaths.size()]));
        } else if (e.getButton() != MouseEvent.BUTTON3) {
          getTree().setSelectionPaths(getAllTreePathsForDuplicates(component.getMetabolite()));
        }
        // The clicked square becomes the anchor for the next Shift click, including after a right
        // click.
        gridSelectionLead = component;
        if (e.getButton() == MouseEvent.BUTTON3) {
          // Making the clicked node the lead path lets popup actions that use the lead act on this
          // square even though a right click does not change the selection.
          tree.setLeadSelectionPath(getTreePath(node));
          JPopupMenu popup = getFeature(ActionSupport.class).createPopupMenu("popup");
          popup.show(component, e.getX(), e.getY());
        }
      }
    }
  };

  /**
   * Create new application.
   */
  public MetabolizerApplication() {
    // Loads the customizer settings from the classpath resource given by
    // DEFAULT_CUSTOMIZER_RESOURCE_PATH.
    this(MetabolizerApplication.class.getResourceAsStream(DEFAULT_CUSTOMIZER_RESOURCE_PATH));
  }

  /**
   * Create new application.
   *
   * @param customizerInputStream customizer
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public MetabolizerApplication(final InputStream customizerInputStream) {
    super();

    // Features are registered before ActionSupport is built, and the exit action and menu bar are
    // created here, so the actions queried later in initialize and in the listeners already exist.
    addFeature(new Customizer(this, customizerInputStream));
    addFeature(new AppAbout(this));
    addFeature(new AppHelp(this));
    addFeature(new Persistence(this));
    addFeature(new FileSupport(this));
    // The action definitions are read from DEFAULT_ACTION_PROVIDER_RESOURCE_PATH, and
    // DefaultActionConfigurer receives this application so the actions can call back into it.
    ActionSupport actionSupport = new ActionSupport(this,
        new DefaultActionProvider(DEFAULT_ACTION_PROVIDER_RESOURCE_PATH,
            new DefaultActionConfigurer(this)));
    addFeature(actionSupport);

    setExitAction(actionSupport.getAction("exit"));
    setMenuBar(actionSupport.createMenuBar());
  }

  /**
   * Initialize application.
   */
  private void initialize() {
    // Runs at most once; setVisible calls it on every show, and the guard makes later calls return
    // at once.
    if (initialized) {
      return;
    }
    try {
      final Persistence persistence = getFeature(Persistence.class);

      // initialize values
      setDisabledNodesVisible(persistence.getBoolean(
          this.getClass().getName() + SLASH + "disabledNodesVisible", true));
      // An invalid stored exclude condition is logged as a warning and startup continues with the
      // engine's current condition; setExcludeCondition turns any failure into
      // IllegalArgumentException.
      try {
        setExcludeCondition(persistence.get(
            this.getClass().getName() + SLASH + "excludeCondition"));
      } catch (IllegalArgumentException e) {
        Logger.getLogger(MetabolizerApplication.class.getName()).log(Level.WARNING,
            "Invalid exclude condition", e);
      }
      try {
        setTerminationCondition(persistence.get(
            this.getClass().getName() + SLASH + "terminationCondition"));
      } catch (IllegalArgumentException e) {
        Logger.getLogger(MetabolizerApplication.class.getName()).log(Level.WARNING,
            "Invalid termination condition", e);
      }

      // library
      final String biolib =
          persistence.get(this.getClass().getName() + SLASH + "biotransformationLibraryFilePath");
      // A custom library is read only when a path was stored; a missing, unreadable or non-regular
      // file, or a read or parse failure, is handed to LibraryHelper.failsafeFallback together
      // with the file and the cause.
      if (biolib != null) {
        final File file = new File(biolib);
        if (file.canRead() && file.isFile()) {
          FileInputStream input = null;
          try {
            input = new FileInputStream(file);
            metabolizer.setReactions(LibraryHelper.readLibrary(input));
          } catch (FileNotFoundException e) {
            LibraryHelper.failsafeFallback(metabolizer, this, file, e);
          } catch (MetabolizerException e) {
            LibraryHelper.failsafeFallback(metabolizer, this, file, e);
          } catch (IllegalArgumentException e) {
            LibraryHelper.failsafeFallback(metabolizer, this, file, e);
          }
        } else {
          LibraryHelper.failsafeFallback(metabolizer, this, file,
                  new FileNotFoundException("File is missing, can not be read, or not a regular file."));
        }
      }

      // Limits are persisted in percent; the defaults 10 and 0.1 reach the engine as fractions 0.1
      // and 0.001 through the division in the setters.
      setLikelyLimit(persistence.getFloat(
          this.getClass().getName() + SLASH + "likelyLimit", 10F));
      setUnlikelyLimit(persistence.getFloat(
          this.getClass().getName() + SLASH + "unlikelyLimit", 0.1F));

      // initialize components
      final ActionSupport actionSupport = getFeature(ActionSupport.class);
      // The split pane fills the window center; five toolbars go into the north dock, and the
      // generation spinner is appended to the calculate toolbar.
      getContentPane().setLayout(new BorderLayout());
      getContentPane().add(getMainSplitPane(), BorderLayout.CENTER);
      getNorthDock().add(actionSupport.createToolBar("file"));
      getNorthDock().add(actionSupport.createToolBar("zoom"));
      JToolBar calculateToolbar = actionSupport.createToolBar("calculate");
      calculateToolbar.add(getGenerationSpinner());
      getNorthDock().add(calculateToolbar);
      getNorthDock().add(actionSupport.createToolBar("enabledisablemetabolites"));
      getNorthDock().add(actionSupport.createToolBar("view"));
      setStatusBar(getProgressLabel());

      // set actions' state
      actionSupport.getAction("cancelcalculation").setEnabled(false);
      updateEnableDisableNodesActionState();
      // The toggle action's selected state is set to match the restored visibility flag.
      actionSupport.getAction("showdisabledmetabolites").putValue(Action.SELECTED_KEY,
          isDisabledNodesVisible());

      // set up file chooser
      final FileSupport fileSupport = getFeature(FileSupport.class);
      final JFileChooser openFileChooser = new JFileChooser();
      final JFileChooser libraryFileChooser = new JFileChooser();
      final FileFilter[] openFileFilters = FileFilterFactory
          .createOpenFileFilers(new String[] {"mrv", "sdf"});
      // Filters are added in reverse array order; JFileChooser makes each newly added filter the
      // current one, and the same filter objects are shared by the open and library choosers.
      for (int i = openFileFilters.length - 1; i >= 0; i--) {
        openFileChooser.addChoosableFileFilter(openFileFilters[i]);
        libraryFileChooser.addChoosableFileFilter(openFileFilters[i]);
      }
      // The accept-all filter is turned off before the combined mrv/sdf filter is appended, so
      // that combined filter ends up last and preselected.
      openFileChooser.setAcceptAllFileFilterUsed(false);
      libraryFileChooser.setAcceptAllFileFilterUsed(false);
      openFileChooser.addChoosableFileFilter(ALL_METABOLIZER_FILE_FILTER);
      libraryFileChooser.addChoosableFileFilter(ALL_METABOLIZER_FILE_FILTER);
      fileSupport.setFileChooser("open", openFileChooser);
      fileSupport.setFileChooser("library", libraryFileChooser);

      final JFileChooser saveFileChooser = new JFileChooser();
      final FileFilter[] saveFileFilters = FileFilterFactory
          .createSaveFileFilers(new String[] {"mrv", "sdf"});
      // Adding in reverse leaves the first array entry as the current save filter; the save
      // chooser gets no combined filter because saving needs one concrete format.
      for (int i = saveFileFilters.length - 1; i >= 0; i--) {
        saveFileChooser.addChoosableFileFilter(saveFileFilters[i]);
      }
      saveFileChooser.setAcceptAllFileFilterUsed(false);
      fileSupport.setFileChooser("save", saveFileChooser);

      // Each failure type shows an error dialog and a severe log entry but does not stop startup,
      // so the progress listener is still attached below.
      try {
        // initialize metabolism module
        metabolizer.initialize();
      } catch (MetabolizerException e) {
        JOptionPane.showMessageDialog(getApplicationFrame(), e.getMessage(),
            LOG_MESSAGE_INITIALIZATION_FAILED, JOptionPane.ERROR_MESSAGE);
        Logger.getLogger(getClass().getName()).log(Level.SEVERE, LOG_MESSAGE_INITIALIZATION_FAILED,
            e);
      } catch (MolFormatException e) {
        JOptionPane.showMessageDialog(getApplicationFrame(), e.getMessage(),
            LOG_MESSAGE_INITIALIZATION_FAILED, JOptionPane.ERROR_MESSAGE);
        Logger.getLogger(getClass().getName()).log(Level.SEVERE, LOG_MESSAGE_INITIALIZATION_FAILED,
            e);
      } catch (IOException e) {
        JOptionPane.showMessageDialog(getApplicationFrame(), e.getMessage(),
            LOG_MESSAGE_INITIALIZATION_FAILED, JOptionPane.ERROR_MESSAGE);
        Logger.getLogger(getClass().getName()).log(Level.SEVERE, LOG_MESSAGE_INITIALIZATION_FAILED,
            e);
      } catch (ParseException e) {
        JOptionPane.showMessageDialog(getApplicationFrame(), e.getMessage(),
            LOG_MESSAGE_INITIALIZATION_FAILED, JOptionPane.ERROR_MESSAGE);
        Logger.getLogger(getClass().getName()).log(Level.SEVERE, LOG_MESSAGE_INITIALIZATION_FAILED,
            e);
      } catch (ReactionException e) {
        JOptionPane.showMessageDialog(getApplicationFrame(), e.getMessage(),
            LOG_MESSAGE_INITIALIZATION_FAILED, JOptionPane.ERROR_MESSAGE);
        Logger.getLogger(getClass().getName()).log(Level.SEVERE, LOG_MESSAGE_INITIALIZATION_FAILED,
            e);
      }
      metabolizer.progressEvent.addListener(progressListener);
    } finally {
      initialized = true;
    }
  }

  /**
   * The tab pane contains the metabolite trees and metabolite grids.
   *
   * @return the tab pane
   */
  private JTabbedPane getMainPane() {
    // Tab 0 holds the tree and tab 1 the flow grid; expand all and collapse all are enabled only
    // while the tree tab (index 0) is selected.
    if (mainPane == null) {
      mainPane = new JTabbedPane(JTabbedPane.TOP);
      mainPane.addTab("Tree", getTreeScrollPane());
      mainPane.addTab("Flow", getGridScrollPane());
      mainPane.setBorder(null);
      mainPane.addChangeListener(new ChangeListener() {
        @Override
        public void stateChanged(final ChangeEvent e) {
          final ActionSupport actionSupport = getFeature(ActionSupport.class);
          actionSupport.getAction("expandall").setEnabled(mainPane.getSelectedIndex() == 0);
          actionSupport.getAction("collapseall").setEnabled(mainPane.getSelectedIndex() == 0);
        }
      });
    }
    return mainPane;
  }

  /**
   * The tree view scroll panel.
   *
   * @return the scroll pane
   */
  private JScrollPane getTreeScrollPane() {
    // Scroll bars appear in both directions as needed, since deep trees can be wide as well as
    // tall.
    if (treeScrollPane == null) {
      treeScrollPane = new JScrollPane(getTree(), JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
          JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      treeScrollPane.setBorder(null);
      treeScrollPane.setViewportBorder(null);
    }
    return treeScrollPane;
  }

  /**
   * The grid view scroll panel.
   *
   * @return the scroll pane
   */
  private JScrollPane getGridScrollPane() {
    // The horizontal bar is disabled so the grid wraps into rows; the grid panel limits its own
    // preferred width to the available viewport width.
    if (gridScrollPane == null) {
      gridScrollPane = new JScrollPane(getGridPanel(), JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
          JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
      gridScrollPane.setBorder(null);
      gridScrollPane.setViewportBorder(null);
    }
    return gridScrollPane;
  }

  /**
   * The main split pane contains the tree/grid part and the flow.
   *
   * @return the split pane
   */
  private JSplitPane getMainSplitPane() {
    // A resize weight of 1.0 gives all extra height to the tree/grid tabs, and the pathway strip
    // keeps its size.
    if (mainSplitPane == null) {
      mainSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true);
      mainSplitPane.setTopComponent(getMainPane());
      mainSplitPane.setBottomComponent(getPathwayScrollPane());
      mainSplitPane.setResizeWeight(1.0);
    }
    return mainSplitPane;
  }

  /**
   * The pathway view scroll pane.
   *
   * @return the scroll pane
   */
  private JScrollPane getPathwayScrollPane() {
    // The pathway strip scrolls only horizontally; on resize every square is resized to the
    // viewport's inner height. With a 200 pixel viewport, no insets and a hidden 15 pixel bar,
    // squares become 185 by 185.
    if (pathwayScrollPane == null) {
      pathwayScrollPane = new JScrollPane(getPathwayView(), JScrollPane.VERTICAL_SCROLLBAR_NEVER,
          JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      pathwayScrollPane.setBorder(null);
      pathwayScrollPane.addComponentListener(new ComponentAdapter() {
        @Override
        public void componentResized(final ComponentEvent e) {
          final Insets insets = pathwayScrollPane.getViewport().getInsets();
          int height =
              pathwayScrollPane.getViewport().getHeight() - insets.top - insets.bottom;
          // The bar's height is subtracted only while the bar is hidden.
          if (!pathwayScrollPane.getHorizontalScrollBar().isVisible()) {
            height -= pathwayScrollPane.getHorizontalScrollBar().getHeight();
          }
          final Dimension size = new Dimension(height, height);
          for (final Component c : getPathwayView().getComponents()) {
            if (c instanceof GridComponent) {
              c.setPreferredSize(size);
              c.setSize(size);
            }
          }
        }
      });
      pathwayScrollPane.setBorder(null);
      pathwayScrollPane.setViewportBorder(null);
    }
    return pathwayScrollPane;
  }

  /**
   * The Panel containing the metabolite of the currently selected node and its predecessors within
   * the tree.
   *
   * @return the panel
   */
  private JPanel getPathwayView() {
    // Left-aligned flow of squares and arrow labels, filled by updatePathwayView on every
    // selection change.
    if (pathwayView == null) {
      pathwayView = new JPanel(new FlowLayout(FlowLayout.LEFT));
      pathwayView.setBackground(Color.WHITE);
      pathwayView.setBorder(null);
    }
    return pathwayView;
  }

  /**
   * Generation selector.
   *
   * @return the spinner
   */
  private JSpinner getGenerationSpinner() {
    // Starts from the persisted value (default 3) within 1 to 10 in steps of 1; a stored value
    // outside that range makes the SpinnerNumberModel constructor throw.
    if (generationSpinner == null) {
      generationSpinner = new JSpinner(new SpinnerNumberModel(getFeature(Persistence.class)
          .getInteger(MetabolizerApplication.class.getName() + SLASH + "generationSpinner", 3), 1,
          10, 1));
      generationSpinner.setPreferredSize(new Dimension(36, 24));
      generationSpinner.addChangeListener(new ChangeListener() {
        @Override
        public void stateChanged(final ChangeEvent e) {
          // Every change is persisted at once, including changes made through setGeneration.
          getFeature(Persistence.class).put(
              MetabolizerApplication.class.getName() + SLASH + "generationSpinner",
              (Integer) ((SpinnerNumberModel) generationSpinner.getModel()).getNumber());
        }
      });
    }
    return generationSpinner;
  }

  /**
   * This is the component which place the grid components on the flow pane.
   *
   * @return the panel
   */
  private JPanel getGridPanel() {
    // The grid uses the tree row height as the side of each square, so zooming the tree also
    // resizes the grid.
    if (gridPanel == null) {
      gridPanel = new JPanel(new FlowLayout(FlowLayout.LEFT)) {
        private static final long serialVersionUID = -2117347736469746648L;

        @Override
        public Dimension getPreferredSize() {
          // Column count is how many square-plus-gap cells fit in the parent's width, and the
          // height is one row per started group of columns. With parent width 800, no insets, a 5
          // pixel gap and 150 pixel rows, colCount is 795 / 155 = 5, width is at most 755, and 12
          // squares need 3 rows, giving height 465.
          Dimension dimension = super.getPreferredSize();
          Insets parentInsets = getParent().getInsets();
          int availableVSpace = getParent().getWidth()
              - (parentInsets.left + parentInsets.right);
          int hGap = ((FlowLayout) getLayout()).getHgap();
          int colCount = (availableVSpace - hGap) / (hGap + getTree().getRowHeight());
          dimension.width = Math.min(dimension.width,
              colCount * getTree().getRowHeight() + hGap);
          dimension.height = (int) Math.ceil((double) getComponentCount() / colCount)
              * (getTree().getRowHeight() + hGap);
          return dimension;
        }
      };
      // Shares the tree's background color so the two tabs look alike.
      gridPanel.setBackground(getTree().getBackground());
      gridPanel.setBorder(null);
    }
    return gridPanel;
  }

  /**
   * The progress label (status bar).
   *
   * @return the label
   */
  private ProgressLabel getProgressLabel() {
    // Preferred width 0 leaves the width to the status bar layout; only the 20 pixel height
    // matters.
    if (progressLabel == null) {
      progressLabel = new ProgressLabel();
      progressLabel.setPreferredSize(new Dimension(0, 20));
    }
    return progressLabel;
  }

  /**
   * Tree displaying hierarchy of computed metabolites.
   *
   * @return the tree
   */
  public JTree getTree() {
    // Starts with an empty model; setSubstrate or loadMetabolism installs the root later.
    if (tree == null) {
      tree = new JTree(new DefaultTreeModel((DefaultMutableTreeNode) null)) {
        private static final long serialVersionUID = -4822456870361735173L;

        @Override
        public String getToolTipText(final MouseEvent event) {
          // The tooltip comes from the Metabolite stored as user object of the node under the
          // mouse; outside any row no tooltip is shown.
          final TreePath path = getTree().getPathForLocation(event.getX(), event.getY());
          if (path != null) {
            return ToolTipHelper.getTreeToolTipText(
                (Metabolite) ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject());
          } else {
            return null;
          }
        }
      };
      ToolTipManager.sharedInstance().registerComponent(tree);
      // A maximum dismiss delay keeps tooltips open while the mouse stays on the node.
      ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE);
      tree.setExpandsSelectedPaths(true);
      tree.setBorder(null);
      tree.setCellRenderer(renderer);
      // Rows are 150 pixels tall, and both child indents are set to half a node, 75 pixels each.
      tree.setRowHeight(DEFAULT_NODE_SIZE);
      tree.setShowsRootHandles(true);
      tree.setScrollsOnExpand(true);
      ((BasicTreeUI) tree.getUI()).setLeftChildIndent(DEFAULT_NODE_SIZE / 2);
      ((BasicTreeUI) tree.getUI()).setRightChildIndent(DEFAULT_NODE_SIZE / 2);

      // add special expand listener to compute children on expand the given nodes
      tree.addTreeWillExpandListener(new TreeWillExpandListener() {

        @Override
        public void treeWillCollapse(final TreeExpansionEvent event) throws ExpandVetoException {
          // NOP
        }

        @Override
        public void treeWillExpand(final TreeExpansionEvent event) throws ExpandVetoException {
          // Expansion is vetoed while a calculation holds the lock. Otherwise the lock is held
          // during the expansion, and a node whose only child is a VirtualNode has the placeholder
          // replaced by one exhaustively enumerated generation of children.
          if (!isExpandLock()) {
            setExpandLock(true);
            try {
              final Object object = event.getPath().getLastPathComponent();
              if (object instanceof DefaultMutableTreeNode) {
                final DefaultMutableTreeNode node = (DefaultMutableTreeNode) object;
                // Nodes with real children, or with no children at all, expand without running the
                // engine.
                if (node.getChildCount() == 1 && node.getChildAt(0) instanceof VirtualNode) {
                  removeVirtualChildren(node);
                  addNodes(getMetabolites((Metabolite) node.getUserObject(), 1, true));
                }
              }
            } finally {
              setExpandLock(false);
            }
          } else {
            throw new ExpandVetoException(event);
          }
        }
      });

      // add listener to see whenever the selection changes
      tree.addTreeSelectionListener(new TreeSelectionListener() {
        // Handles both added and removed paths, switching the matching grid square's selected
        // state and border for each.
        @Override
        public void valueChanged(final TreeSelectionEvent e) {
          for (final TreePath path : e.getPaths()) {
            if (path.getLastPathComponent() instanceof DefaultMutableTreeNode) {
              if (((DefaultMutableTreeNode) path.getLastPathComponent())
                  .getUserObject() instanceof Metabolite) {
                final Metabolite metabolite =
                    (Metabolite) ((DefaultMutableTreeNode) path.getLastPathComponent())
                        .getUserObject();
                GridComponent component = metaboliteGridMap.get(metabolite);
                // When a metabolite has no square of its own, the first duplicate that has one is
                // used, since the grid may hold only one of a set of duplicates.
                for (int i = 0; i < metabolite.getDuplicateCount() && component == null; i++) {
                  component = metaboliteGridMap.get(metabolite.getDuplicate(i));
                }
                if (component != null) {
                  component.setSelected(e.isAddedPath(path));
                  component.setBorder(
                      MetabolizerTreeCellRenderer.createBorder(component.getMetabolite()));
                } else {
                  // A missing square is only logged; the remaining paths are still processed.
                  Logger.getLogger(MetabolizerApplication.class.getName()).log(Level.SEVERE,
                      "Missing from grid map: " + metabolite);
                }
              }
            }
          }
          // Action state, pathway strip and scrolling follow the new selection once all changed
          // paths are handled.
          updateEnableDisableNodesActionState();
          updatePathwayView();
          TreePath lead = getTree().getSelectionModel().getLeadSelectionPath();
          if (lead != null) {
            getTree().scrollPathToVisible(lead);
          }
        }
      });
      tree.addMouseListener(new MouseAdapter() {
        @Override
        public void mouseClicked(final MouseEvent e) {
          // Right clicking an already selected row keeps a multi-selection, while right clicking
          // an unselected row replaces it; the popup opens even over empty space, where no path is
          // found.
          if (e.getButton() == MouseEvent.BUTTON3) {
            final TreePath path = tree.getPathForLocation(e.getX(), e.getY());
            if (path != null) {
              if (!tree.isPathSelected(path)) {
                tree.setSelectionPath(path);
              }
              tree.setLeadSelectionPath(path);
            }
            final JPopupMenu popup = getFeature(ActionSupport.class).createPopupMenu("popup");
            popup.show(tree, e.getX(), e.getY());
          }
        }
      });
    }
    return tree;
  }

  /**
   * The enable / disable actions state is set based on selection state.
   */
  @SuppressWarnings("rawtypes")
  private void updateEnableDisableNodesActionState() {
    // Scans the selection skipping the root: canEnable becomes true when any selected metabolite
    // is disabled, and canDisable when any is enabled. Selecting the root and one enabled child
    // gives only disable.
    boolean canEnable = false;
    boolean canDisable = false;

    if (getTree().getSelectionCount() > 0) {
      for (final TreePath path : getTree().getSelectionPaths()) {
        if (path.getLastPathComponent() != getTree().getModel().getRoot()) {
          if (path.getLastPathComponent() instanceof DefaultMutableTreeNode) {
            if (((DefaultMutableTreeNode) path.getLastPathComponent())
                .getUserObject() instanceof Metabolite) {
              canEnable |= !((Metabolite) ((DefaultMutableTreeNode) path.getLastPathComponent())
                  .getUserObject()).isEnabled();
              canDisable |= ((Metabolite) ((DefaultMutableTreeNode) path.getLastPathComponent())
                  .getUserObject()).isEnabled();
            }
          }
        }
        // Stops scanning once both are true, since later paths cannot change the result.
        if (canEnable && canDisable) {
          break;
        }
      }
    }

    final ActionSupport actionSupport = getFeature(ActionSupport.class);
    // Both actions stay disabled while a calculation holds the expand lock.
    actionSupport.getAction("enablemetabolite").setEnabled(canEnable && !isExpandLock());
    actionSupport.getAction("disablemetabolite").setEnabled(canDisable && !isExpandLock());
  }

  /**
   * This helper function adds nodes (parents must come earlier!!)
   *
   * @param metabolites the list of metabolites
   */
  @SuppressWarnings("rawtypes")
  private void addNodes(final List<Metabolite> metabolites) {
    // Attaches metabolites returned by the engine; each parent must already be in metaboliteMap,
    // either from an earlier call or from earlier in the same list, because the parent node is
    // looked up there.
    boolean nodesChanged = false;
    for (final Metabolite metabolite : metabolites) {
      // Only ACTIVE metabolites not yet mapped are added, so repeated calculations do not
      // duplicate nodes.
      if (Metabolite.State.ACTIVE.equals(metabolite.getState())
          && !metaboliteMap.containsKey(metabolite)) {
        final DefaultMutableTreeNode node = new DefaultMutableTreeNode(metabolite);
        // Mapped before the parent check, so a metabolite whose parent is missing is still in
        // metaboliteMap even though it is not attached to the tree.
        metaboliteMap.put(metabolite, node);
        if (metabolite.getParent() != null) {
          final DefaultMutableTreeNode parent = metaboliteMap.get(metabolite.getParent());
          if (parent != null) {
            // A parent that only had the placeholder loses it when its first real child arrives.
            if (parent.getChildCount() == 1 && parent.getChildAt(0) instanceof VirtualNode) {
              parent.remove(0);
            }
            parent.insert(node, parent.getChildCount());
            nodesChanged = true;

            // if we have not computed all the children, add virtual node
            for (int i = 0; i < metabolite.getChildCount(); i++) {
              // If any child is still DORMANT, the new node gets a VirtualNode placeholder so that
              // expanding it later computes the rest.
              if (Metabolite.State.DORMANT.equals(metabolite.getChild(i).getState())) {
                node.insert(new VirtualNode(), 0);
                break;
              }
            }
          } else {
            Logger.getLogger(getClass().getName()).log(Level.WARNING,
                "Parent is missing: " + metabolite.getParent());
          }
        } else {
          ((DefaultTreeModel) getTree().getModel()).setRoot(node);
        }
      }
    }
    // Grid rebuild and dirty flag happen only when a node was attached below a parent; installing
    // a root alone does not set nodesChanged.
    if (nodesChanged) {
      dirty = true;
      updateGrid();
    }

    // Clears the status bar after each call, including after an empty result.
    getProgressLabel().setText("");
    getProgressLabel().setValue(0);
  }

  /**
   * Update the pathwayview based on the actual selection.
   */
  private void updatePathwayView() {
    // Rebuilds the strip from scratch for the first selected path: each metabolite from the root
    // down becomes a square, and each one after the root is preceded by a label with its reaction
    // ID and an arrow. With nothing selected the strip stays empty.
    getPathwayView().removeAll();
    if (getTree().getSelectionCount() > 0) {
      final TreePath selection = getTree().getSelectionPath();
      final Insets insets = getPathwayScrollPane().getViewport().getInsets();
      // Square size follows the same viewport-height rule as the resize listener on the pathway
      // scroll pane.
      int height = getPathwayScrollPane().getViewport().getHeight() - insets.top - insets.bottom;
      if (!pathwayScrollPane.getHorizontalScrollBar().isVisible()) {
        height -= pathwayScrollPane.getHorizontalScrollBar().getHeight();
      }
      final Dimension size = new Dimension(height, height);
      for (final Object o : selection.getPath()) {
        if (o instanceof DefaultMutableTreeNode) {
          if (((DefaultMutableTreeNode) o).getUserObject() instanceof Metabolite) {
            final Metabolite metabolite = (Metabolite) ((DefaultMutableTreeNode) o).getUserObject();
            final Component component = new GridComponent(metabolite);
            component.setPreferredSize(size);
            if (o != getTree().getModel().getRoot()) {
              getPathwayView()
                  .add(new JLabel("<html><body>" + metabolite.getReactionID() + "<br>&nbsp;</body></html>") {
                    private static final long serialVersionUID = -4792387928825498927L;

                    @Override
                    protected void paintComponent(final Graphics g) {
                      super.paintComponent(g);
                      final Graphics2D g2 = (Graphics2D) g.create();
                      g2.setColor(Color.DARK_GRAY);
                      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                          RenderingHints.VALUE_ANTIALIAS_ON);
                      g2.setRenderingHint(RenderingHints.KEY_RENDERING,
                          RenderingHints.VALUE_RENDER_QUALITY);
                      // Arrow shaft runs 5 pixels above the bottom edge, ending 10 pixels short of
                      // the right edge, where a filled triangle with its tip at the right edge
                      // finishes it.
                      g2.drawLine(0, this.getHeight() - 5, this.getWidth() - 10,
                          this.getHeight() - 5);
                      g2.fillPolygon(new int[] {this.getWidth() - 10, this.getWidth() - 10,
                          this.getWidth()},
                          new int[] {this.getHeight() - 10, this.getHeight(), this.getHeight() - 5},
                          3);
                      // The graphics copy made with create is disposed so the label's own graphics
                      // state is left unchanged.
                      g2.dispose();
                    };
                  });
            }
            getPathwayView().add(component);
          }
        }
      }
    }
    // Revalidate lays out the new children, and the repaint covers the whole split pane.
    getPathwayView().revalidate();
    getMainSplitPane().repaint();
  }

  /**
   * Update the grid component based on the actual tree.
   *
   * <p>When updating the grid the metabolite globals are calculated too.</p>
   */
  private void updateGrid() {
    // Returns before initialization is finished, so settings restored during initialize do not
    // build the grid early.
    if (!initialized) {
      return;
    }
    // Old squares are unhooked from the click listener and from the tooltip manager before being
    // discarded.
    for (final Component component : getGridPanel().getComponents()) {
      component.removeMouseListener(gridClickListener);
      ToolTipManager.sharedInstance().unregisterComponent((JComponent) component);
    }
    getGridPanel().removeAll();
    metaboliteGridMap.clear();
    // The anchor is reset and then becomes the last selected square in the new grid order.
    gridSelectionLead = null;
    try {
      // Squares are created in the order of the list returned by calculateGlobals for all mapped
      // metabolites, and that order is the grid order used by Shift clicks.
      for (final Metabolite metabolite : metabolizer.calculateGlobals(metaboliteMap.keySet())) {
        // Excludes a metabolite only when it is disabled and disabled nodes are hidden.
        if (!(!metabolite.isEnabled() && !isDisabledNodesVisible())) {
          GridComponent component = new GridComponent(metabolite);
          ToolTipManager.sharedInstance().registerComponent(component);
          component.addMouseListener(gridClickListener);
          component.setPreferredSize(new Dimension(getTree().getRowHeight(), getTree().getRowHeight()));
          boolean selected = isNodeSelected(metaboliteMap.get(metabolite));
          component.setBorder(MetabolizerTreeCellRenderer.createBorder(component.getMetabolite()));
          if (selected) {
            gridSelectionLead = component;
          }
          getGridPanel().add(component);
          metaboliteGridMap.put(metabolite, component);
        }
      }

    } catch (IOException e) {
      JOptionPane.showMessageDialog(getApplicationFrame(), e.getMessage(),
          LOG_MESSAGE_GLOBAL_CALCULATION_FAILED, JOptionPane.ERROR_MESSAGE);
      Logger.getLogger(getClass().getName()).log(Level.SEVERE,
          LOG_MESSAGE_GLOBAL_CALCULATION_FAILED, e);
    } catch (MetabolizerException e) {
      JOptionPane.showMessageDialog(getApplicationFrame(), e.getMessage(),
          LOG_MESSAGE_GLOBAL_CALCULATION_FAILED, JOptionPane.ERROR_MESSAGE);
      Logger.getLogger(getClass().getName()).log(Level.SEVERE,
          LOG_MESSAGE_GLOBAL_CALCULATION_FAILED, e);
    }
    getGridPanel().revalidate();
    getMainPane().repaint();
  }

  /**
   * Check if node is selected in the tree.
   *
   * @param node the node to check
   * @return true if selected, false otherwise
   */
  private boolean isNodeSelected(final TreeNode node) {
    // Compares by equals against the last component of each selected path; node must not be null
    // while anything is selected, since equals is called on it.
    if (getTree().getSelectionCount() > 0) {
      for (final TreePath path : getTree().getSelectionPaths()) {
        if (node.equals(path.getLastPathComponent())) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * The treenodes contain parent pointers, so we go up from the node to the root
   * and build the path.
   *
   * @param node the node to get treepath for
   * @return the treepath
   */
  private TreePath getTreePath(final TreeNode node) {
    // Builds the path by walking parent links up and prepending each one; a grandchild gives root,
    // child, grandchild.
    final List<TreeNode> nodes = new ArrayList<TreeNode>();
    nodes.add(node);
    TreeNode parent = node;

    while ((parent = parent.getParent()) != null) {
      nodes.add(0, parent);
    }

    return new TreePath(nodes.toArray(new TreeNode[nodes.size()]));
  }

  /**
   * Calculate metabolites for the given parent.
   *
   * @param parent parent metabolite
   * @param iterationCount iteration count
   * @param exhaustive should the enumeration be exhaustive
   *
   * @return the list of metabolites
   */
  private List<Metabolite> getMetabolites(final Metabolite parent, final int iterationCount,
      final boolean exhaustive) {
    // disabled metabolites are not metabolized
    if (!parent.isEnabled()) {
      return Collections.emptyList();
    }

    List<Metabolite> list = null;
    // Sets the engine's exhaustive mode before enumerating, since the engine is shared across
    // calls.
    metabolizer.setExhaustive(exhaustive);
    final Cursor lastCursor = getApplicationFrame().getCursor();
    // The wait cursor is restored in finally; every listed failure shows a dialog, logs a severe
    // entry and leaves list null, which becomes an empty list below.
    try {
      getApplicationFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      list = metabolizer.enumerate(parent, iterationCount);
    } catch (MetabolizerException e) {
      JOptionPane.showMessageDialog(getApplicationFrame(), e.getMessage(),
          LOG_MESSAGE_ENUMERATION_FAILED, JOptionPane.ERROR_MESSAGE);
      Logger.getLogger(getClass().getName()).log(Level.SEVERE, LOG_MESSAGE_ENUMERATION_FAILED, e);
    } catch (MolFormatException e) {
      JOptionPane.showMessageDialog(getApplicationFrame(), e.getMessage(),
          LOG_MESSAGE_ENUMERATION_FAILED, JOptionPane.ERROR_MESSAGE);
      Logger.getLogger(getClass().getName()).log(Level.SEVERE, LOG_MESSAGE_ENUMERATION_FAILED, e);
    } catch (IOException e) {
      JOptionPane.showMessageDialog(getApplicationFrame(), e.getMessage(),
          LOG_MESSAGE_ENUMERATION_FAILED, JOptionPane.ERROR_MESSAGE);
      Logger.getLogger(getClass().getName()).log(Level.SEVERE, LOG_MESSAGE_ENUMERATION_FAILED, e);
    } catch (ParseException e) {
      JOptionPane.showMessageDialog(getApplicationFrame(), e.getMessage(),
          LOG_MESSAGE_ENUMERATION_FAILED, JOptionPane.ERROR_MESSAGE);
      Logger.getLogger(getClass().getName()).log(Level.SEVERE, LOG_MESSAGE_ENUMERATION_FAILED, e);
    } catch (ReactionException e) {
      JOptionPane.showMessageDialog(getApplicationFrame(), e.getMessage(),
          LOG_MESSAGE_ENUMERATION_FAILED, JOptionPane.ERROR_MESSAGE);
      Logger.getLogger(getClass().getName()).log(Level.SEVERE, LOG_MESSAGE_ENUMERATION_FAILED, e);
    } catch (InterruptedException e) {
      JOptionPane.showMessageDialog(getApplicationFrame(), e.getMessage(),
          LOG_MESSAGE_ENUMERATION_FAILED, JOptionPane.ERROR_MESSAGE);
      Logger.getLogger(getClass().getName()).log(Level.SEVERE, LOG_MESSAGE_ENUMERATION_FAILED, e);
    } catch (ExecutionException e) {
      JOptionPane.showMessageDialog(getApplicationFrame(), e.getMessage(),
          LOG_MESSAGE_ENUMERATION_FAILED, JOptionPane.ERROR_MESSAGE);
      Logger.getLogger(getClass().getName()).log(Level.SEVERE, LOG_MESSAGE_ENUMERATION_FAILED, e);
    } finally {
      getApplicationFrame().setCursor(lastCursor);
    }
    if (list == null) {
      list = Collections.emptyList();
    }

    return list;
  }

  /**
   * Locks compute metabolite / disable compute / cancel mutually.
   *
   * @param lock true, if an action want to calculate metabolites (nodes are not disabled!)
   */
  private synchronized void setExpandLock(final boolean lock) {
    // While locked, calculate, exhaustive calculate, reset and the disabled-node toggle are off
    // and cancel is on; unlocking reverses this.
    expandLock = lock;

    final ActionSupport actionSupport = getFeature(ActionSupport.class);
    actionSupport.getAction("calculate").setEnabled(!lock);
    actionSupport.getAction("calculateexhaustive").setEnabled(!lock);
    actionSupport.getAction("cancelcalculation").setEnabled(lock);
    actionSupport.getAction("resetmetabolism").setEnabled(!lock);
    actionSupport.getAction("showdisabledmetabolites").setEnabled(!lock);

    // Enable and disable depend on the lock too, so they are recomputed here.
    updateEnableDisableNodesActionState();
  }

  /**
   * Lock flag is set by setExpandLock.
   *
   * @return is any compute process running
   */
  private synchronized boolean isExpandLock() {
    return expandLock;
  }

  /**
   * Remove virtual children from the node (used by compute to remove virtual node).
   *
   * @param node parent node
   */
  @SuppressWarnings("rawtypes")
  private void removeVirtualChildren(final MutableTreeNode node) {
    // collect the virtual children first, then remove them through the model
    final Set<MutableTreeNode> nodesToRemove = new HashSet<MutableTreeNode>();
    // Placeholders are collected first because removing them inside the index loop would shift the
    // indices still to visit; removal goes through the model so the tree is notified.
    for (int i = 0; i < node.getChildCount(); i++) {
      if (node.getChildAt(i) instanceof VirtualNode) {
        nodesToRemove.add((VirtualNode) node.getChildAt(i));
      }
    }
    for (final MutableTreeNode n : nodesToRemove) {
      ((DefaultTreeModel) getTree().getModel()).removeNodeFromParent(n);
    }
  }

  /**
   * Set zoom.
   *
   * @param zoom value of zoom
   */
  public void setZoom(final float zoom) {
    // Zoom is a multiple of the 150 pixel base size: 0.5 gives 75 pixel rows and indents of 37,
    // from the truncated 37.5. The old value is derived from the current row height before it
    // changes.
    final float oldValue = getTree().getRowHeight() / (float) DEFAULT_NODE_SIZE;
    getTree().setRowHeight((int) (zoom * DEFAULT_NODE_SIZE));
    ((BasicTreeUI) tree.getUI()).setLeftChildIndent((int) (zoom * (DEFAULT_NODE_SIZE / 2f)));
    ((BasicTreeUI) tree.getUI()).setRightChildIndent((int) (zoom * (DEFAULT_NODE_SIZE / 2f)));

    // Grid squares take the new row height at once, so the grid matches the tree without a full
    // rebuild.
    for (final Component component : getGridPanel().getComponents()) {
      if (component instanceof GridComponent) {
        component.setPreferredSize(new Dimension(getTree().getRowHeight(), getTree().getRowHeight()));
        component.setSize(new Dimension(getTree().getRowHeight(), getTree().getRowHeight()));
      }
    }
    getGridPanel().revalidate();
    getGridScrollPane().getViewport().revalidate();
    // Listeners receive the old value as derived from the row height and the new value as
    // requested.
    getPropertyChangeSupport().firePropertyChange("zoom", oldValue, zoom);
  }

  /**
   * Get the zoom value.
   *
   * @return zoom value
   */
  public float getZoom() {
    // Derived from the row height, so it reflects the int truncation in setZoom: a requested zoom
    // of 0.333 gives 49 pixel rows and returns about 0.327.
    return getTree().getRowHeight() / (float) DEFAULT_NODE_SIZE;
  }

  /**
   * Disable the nodes. The root node is never disabled.
   *
   * @param nodes nodes to disable
   */
  public void disableNodes(final Collection<DefaultMutableTreeNode> nodes) {
    // Marks every selected metabolite except the root as disabled, then either strips placeholders
    // from disabled nodes when they stay visible or removes disabled nodes from the tree,
    // recalculates the engine and rebuilds the grid.
    final Cursor lastCursor = getApplicationFrame().getCursor();

    try {
      getApplicationFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      for (final DefaultMutableTreeNode node : nodes) {
        if (node.getUserObject() instanceof Metabolite) {
          if (node != getTree().getModel().getRoot()) {
            ((Metabolite) node.getUserObject()).setEnabled(false);
          }
        }
      }
      if (isDisabledNodesVisible()) {
        EnableDisableHelper.removeAllVirtualFromDisabled((DefaultTreeModel) getTree().getModel());
      } else {
        EnableDisableHelper.removeAllDisabled((DefaultTreeModel) getTree().getModel());
      }

      updateEnableDisableNodesActionState();
      dirty = true;

      metabolizer.recalculate();
      updateGrid();
      getTree().repaint();
    } finally {
      getApplicationFrame().setCursor(lastCursor);
    }
  }

  /**
   * Enable the nodes.
   *
   * @param nodes nodes to enable
   */
  public void enableNodes(final Collection<DefaultMutableTreeNode> nodes) {
    // Unlike disableNodes there is no root check; the tree is then repaired either by giving
    // enabled nodes back their placeholders or, when disabled nodes are hidden, by re-adding
    // enabled nodes from metaboliteMap.
    final Cursor lastCursor = getApplicationFrame().getCursor();

    try {
      getApplicationFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      for (final DefaultMutableTreeNode node : nodes) {
        if (node.getUserObject() instanceof Metabolite) {
          ((Metabolite) node.getUserObject()).setEnabled(true);
        }
      }
      if (isDisabledNodesVisible()) {
        EnableDisableHelper.addVirtualNodeToAllEnabled((DefaultTreeModel) getTree().getModel());
      } else {
        EnableDisableHelper.addAllEnabled((DefaultTreeModel) getTree().getModel(), metaboliteMap);
      }

      updateEnableDisableNodesActionState();
      dirty = true;

      metabolizer.recalculate();
      updateGrid();
      getTree().repaint();
    } finally {
      getApplicationFrame().setCursor(lastCursor);
    }
  }

  /**
   * Set whether the disabled nodes are visible or not.
   *
   * @param disabledNodesVisible visible flag
   */
  public void setDisabledNodesVisible(final boolean disabledNodesVisible) {
    // Acts only when the value changes: it persists the flag, adds or removes disabled nodes in
    // the tree, and then stores the flag before updateGrid, which reads it to choose squares.
    final boolean oldValue = this.disabledNodesVisible;
    if (oldValue != disabledNodesVisible) {
      getFeature(Persistence.class).put(
          this.getClass().getName() + SLASH + "disabledNodesVisible", disabledNodesVisible);

      if (disabledNodesVisible) {
        EnableDisableHelper.addAllDisabled((DefaultTreeModel) getTree().getModel(), metaboliteMap);
      } else {
        EnableDisableHelper.removeAllDisabled((DefaultTreeModel) getTree().getModel());
      }
      this.disabledNodesVisible = disabledNodesVisible;
      updateGrid();
      getPropertyChangeSupport().firePropertyChange("disabledNodesVisible", oldValue,
          disabledNodesVisible);
    }
  }

  /**
   * Get true if the disabled nodes are visible.
   *
   * @return disabledNodesVisible disabled nodes visible flag
   */
  public boolean isDisabledNodesVisible() {
    return this.disabledNodesVisible;
  }

  @Override
  public void setVisible(final boolean visible) {
    // The divider is set only on the first show; a proportional location is applied after
    // super.setVisible because JSplitPane needs a real size to turn 0.85 into pixels.
    boolean needToSetDivider = !initialized;
    initialize();
    super.setVisible(visible);
    // the divider location is set once, after the first initialization
    if (needToSetDivider) {
      mainSplitPane.setDividerLocation(0.85d);
    }
  }

  /**
   * Create a new document.
   */
  public void newDocument() {
    ((DefaultTreeModel) getTree().getModel()).setRoot(null);
    // Clears only tree and grid state and the document fields; the engine keeps its current
    // substrate and results.
    metaboliteMap.clear();
    updateGrid();
    dirty = false;
    documentFile = null;
    documentFormat = null;
  }

  /**
   * Reset document calculated data, but retain substrate.
   */
  public void resetDocument() {
    // Passing the engine's own substrate back to setSubstrate drops all computed nodes but keeps
    // the substrate; with no substrate nothing happens.
    if (getSubstrate() != null) {
      setSubstrate(metabolizer.getSubstrate());
      dirty = true;
    }
  }

  /**
   * Get dirty flag of document.
   *
   * @return true, is document contains unsaved changes, false otherwise
   */
  public boolean isDirty() {
    return dirty;
  }

  /**
   * Get document file.
   *
   * @return document file if document was saved to or loaded from a file, null otherwise
   */
  public File getDocumentFile() {
    return documentFile;
  }

  /**
   * Get format of the loaded / saved document.
   *
   * @return format of the document, null if document was not saved
   */
  public String getDocumentFormat() {
    return documentFormat;
  }

  /**
   * Get threshold for what value of probability is considered to be likely.
   *
   * @return likely limit
   */
  public float getLikelyLimit() {
    // The engine stores a fraction and the application exposes percent: an engine value of 0.1 is
    // returned as 10.
    return (float) metabolizer.getLikelyLimit() * 100;
  }

  /**
   * Set threshold for when value of probability is considered to be likely.
   *
   * @param likelyLimit value of threshold for likely limit
   */
  public void setLikelyLimit(final float likelyLimit) {
    final float oldValue = getLikelyLimit();

    // A percent value of 10 reaches the engine as 0.1; the percent value is what gets persisted
    // and reported in the property change.
    metabolizer.setLikelyLimit(likelyLimit / 100f);
    getFeature(Persistence.class).put(this.getClass().getName() + SLASH + "likelyLimit",
        likelyLimit);
    getPropertyChangeSupport().firePropertyChange("likelyLimit", oldValue, likelyLimit);

    // Recalculation and a grid rebuild happen only once the engine has a root metabolite.
    if (metabolizer.getRoot() != null) {
      metabolizer.recalculate();
      updateGrid();
      getTree().repaint();
    }
  }

  /**
   * Get threshold for what value of probability is considered to be unlikely,
   * under this value compounds will be colored with red.
   *
   * @return unlikely limit
   */
  public float getUnlikelyLimit() {
    // Same percent conversion as getLikelyLimit: an engine value of 0.001 is returned as 0.1.
    return (float) metabolizer.getUnlikelyLimit() * 100;
  }

  /**
   * Set threshold for when value of probability is considered to be unlikely.
   *
   * @param unlikelyLimit value of threshold for unlikely limit
   */
  public void setUnlikelyLimit(final float unlikelyLimit) {
    final float oldValue = getUnlikelyLimit();
    // A percent value of 0.1 reaches the engine as 0.001.
    metabolizer.setUnlikelyLimit(unlikelyLimit / 100f);
    getFeature(Persistence.class).put(this.getClass().getName() + SLASH + "unlikelyLimit",
        unlikelyLimit);
    getPropertyChangeSupport().firePropertyChange("unlikelyLimit", oldValue, unlikelyLimit);

    if (metabolizer.getRoot() != null) {
      metabolizer.recalculate();
      updateGrid();
      getTree().repaint();
    }
  }

  /**
   * Save current metabolites to file in given format.
   *
   * @param file output file
   * @param format format of output
   * @throws IOException if an I/O error occur
   */
  public void saveMetabolism(final File file, final String format) throws IOException {
    // The file stream is closed by try-with-resources; documentFile and documentFormat change only
    // when writing finished without an IOException.
    try (OutputStream outputStream = new FileOutputStream(file)) {
      saveMetabolism(outputStream, format);
    }
    documentFile = file;
    documentFormat = format;
  }

  /**
   * Save current metabolites to stream in given format.
   *
   * @param outputStream output stream
   * @param format format of output
   * @throws IOException if an I/O error occur
   */
  public void saveMetabolism(final OutputStream outputStream, final String format)
      throws IOException {
    // the wrapper only flushes on close, so the caller's stream stays open
    final List<Molecule> molecules = metabolizer.save(-1);
    // Turning close into flush lets the exporter be closed without closing the caller's stream.
    final FilterOutputStream filterOutputStream = new FilterOutputStream(outputStream) {
      @Override
      public void close() throws IOException {
        flush();
      }
    };
    MolExporter exporter = null;
    try {
      exporter = new MolExporter(filterOutputStream, format);
      for (final Molecule molecule : molecules) {
        exporter.write(molecule);
      }
      // Cleared only after every molecule was written.
      dirty = false;
    } catch (IOException e) {
      throw e;
    }  finally {
      // Errors while closing the exporter are dropped, so an earlier write error is the one the
      // caller sees.
      if (exporter != null) {
        try {
          exporter.close();
        } catch (IOException e) {
          // ignore
        }
      }
    }
  }

  /**
   * Load metabolites from file.
   *
   * @param file input file
   * @throws IOException if an I/O error occur
   */
  public void loadMetabolism(final File file) throws IOException {
    // Sets documentFile only after a successful load; loadMetabolism clears documentFormat through
    // newDocument and it is not set again here.
    loadMetabolism(new FileInputStream(file));
    documentFile = file;
  }

  /**
   * Load metabolites from stream.
   *
   * @param inputStream input stream
   * @throws IOException if an I/O error occur
   */
  public void loadMetabolism(final InputStream inputStream) throws IOException {
    // Reads every molecule up to the null end marker, hands them to the engine, and then clears
    // the view with newDocument before rebuilding the tree from the engine's active metabolites.
    MolImporter importer = null;
    try {
      final List<Molecule> molecules = new ArrayList<Molecule>();
      importer = new MolImporter(inputStream);
      Molecule molecule = null;
      while ((molecule = importer.read()) != null) {
        molecules.add(molecule);
      }
      metabolizer.load(molecules);
      newDocument();

      // The static getMetabolites collects active metabolites depth first from the root, so each
      // parent is mapped before its children are looked up.
      final List<Metabolite> metabolites = new ArrayList<Metabolite>(molecules.size());
      getMetabolites(metabolizer.getRoot(), metabolites);
      for (final Metabolite metabolite : metabolites) {
        final DefaultMutableTreeNode node = new DefaultMutableTreeNode(metabolite);
        // Every active metabolite is mapped, but only enabled ones, or all of them when disabled
        // nodes are visible, are inserted into the tree model.
        metaboliteMap.put(metabolite, node);
        if (Metabolite.State.ACTIVE.equals(metabolite.getState())
            && (isDisabledNodesVisible() || metabolite.isEnabled())) {
          final DefaultMutableTreeNode parent = metaboliteMap.get(metabolite.getParent());
          // The root has no parent, and a HashMap lookup of null finds nothing here, so the first
          // collected metabolite becomes the tree root.
          if (parent == null) {
            ((DefaultTreeModel) getTree().getModel()).setRoot(node);
          } else {
            ((DefaultTreeModel) getTree().getModel()).insertNodeInto(node, parent,
                parent.getChildCount());
          }
        }

      }
      // EnableDisableHelper finishes the tree for enabled nodes, and adds disabled nodes when they
      // are shown.
      EnableDisableHelper.addAllEnabled((DefaultTreeModel) getTree().getModel(), metaboliteMap);
      if (isDisabledNodesVisible()) {
        EnableDisableHelper.addAllDisabled((DefaultTreeModel) getTree().getModel(), metaboliteMap);
      }
      updateGrid();
      // Cleared after the grid rebuild, since a freshly loaded document has no unsaved changes.
      dirty = false;
    } catch (MetabolizerException e) {
      // Engine errors are wrapped in IOException so callers handle one exception type for loading.
      throw new IOException(e);
    } finally {
      if (importer != null) {
        try {
          importer.close();
        } catch (IOException e) {
          // ignore
        }
      }
    }
  }

  /**
   * Set the substrate of the metabolism, this performs a reset.
   *
   * @param substrate the new substrate
   */
  @SuppressWarnings("rawtypes")
  public void setSubstrate(final Molecule substrate) {
    // Clears the metabolite map, gives the engine the new substrate, and installs a root node
    // whose single VirtualNode child makes the first expansion compute its metabolites. On an
    // engine error the map stays cleared, the old tree stays in place and a dialog is shown.
    try {
      metaboliteMap.clear();
      metabolizer.setSubstrate(substrate, "1");
      updateEnableDisableNodesActionState();
      final DefaultMutableTreeNode root = new DefaultMutableTreeNode(metabolizer.getRoot());
      ((DefaultTreeModel) getTree().getModel()).setRoot(root);
      ((DefaultTreeModel) getTree().getModel()).insertNodeInto(new VirtualNode(), root, 0);
      // The root is mapped so addNodes can find it as the parent of the first generation.
      metaboliteMap.put(metabolizer.getRoot(), root);
      updateGrid();
      // Selection of the root row is deferred to a later event so it runs after the tree has
      // handled the new model.
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          getTree().setSelectionRow(0);
        }
      });
    } catch (MetabolizerException e) {
      JOptionPane.showMessageDialog(getApplicationFrame(), e.getMessage(),
          LOG_MESSAGE_SET_SUBSTRATE_FAILED, JOptionPane.ERROR_MESSAGE);
      Logger.getLogger(getClass().getName()).log(Level.SEVERE, LOG_MESSAGE_SET_SUBSTRATE_FAILED, e);
    }
  }

  /**
   * Get the substrate molecule.
   *
   * @return the substrate molecule
   */
  public Molecule getSubstrate() {
    return metabolizer.getSubstrate();
  }

  /**
   * Get number of metabolism generations to compute.
   *
   * @return generation number
   */
  public int getGeneration() {
    // The spinner model holds Integer values, so the cast matches SpinnerNumberModel's integer
    // construction.
    return (Integer) getGenerationSpinner().getValue();
  }

  /**
   * Set number of metabolism generations to compute.
   *
   * @param generation generation number
   */
  public void setGeneration(final int generation) {
    // The new value also goes through the spinner's change listener, which persists it.
    getGenerationSpinner().setValue(generation);
  }

  /**
   * Get exclude condition, implemented by nfunk-jep.
   *
   * @return nfunk-jep string
   */
  public String getExcludeCondition() {
    return metabolizer.getExcludeCondition();
  }

  /**
   * Set exclude condition, implemented by nfunk-jep.
   *
   * @param excludeCondition nfunk-jep string
   */
  @SuppressWarnings("unchecked")
  public void setExcludeCondition(final String excludeCondition) {
    // The old value is read before the change; persistence and the property event happen only when
    // the engine accepts the condition, and any Throwable from the engine becomes
    // IllegalArgumentException.
    final String oldValue = getExcludeCondition();
    try {
      metabolizer.setExcludeCondition(excludeCondition);
      getFeature(Persistence.class).put(
          this.getClass().getName() + SLASH + "excludeCondition", excludeCondition);
      getPropertyChangeSupport().firePropertyChange("excludeCondition", oldValue, excludeCondition);
    } catch (Throwable t) {
      throw new IllegalArgumentException("Invalid condition", t);
    }
  }

  /**
   * Get termination condition, implemented by nfunk-jep.
   *
   * @return nfunk-jep string
   */
  public String getTerminationCondition() {
    return metabolizer.getTerminationCondition();
  }

  /**
   * Set termination condition, implemented by nfunk-jep.
   *
   * @param terminationCondition nfunk-jep string
   */
  @SuppressWarnings("unchecked")
  public void setTerminationCondition(final String terminationCondition) {
    // Same order and wrapping as setExcludeCondition: the engine must accept the condition before
    // it is persisted and announced.
    final String oldValue = getTerminationCondition();
    try {
      metabolizer.setTerminationCondition(terminationCondition);
      getFeature(Persistence.class).put(
          this.getClass().getName() + SLASH + "terminationCondition", terminationCondition);
      getPropertyChangeSupport().firePropertyChange("terminationCondition", oldValue,
          terminationCondition);
    } catch (Throwable t) {
      throw new IllegalArgumentException("Invalid condition", t);
    }

  }

  /**
   * Get informations of the current set Biotransformation Library.
   *
   * @return Informations of the current set Biotransformation Library
   */
  public List<BiotransformationInfo> getBiotransformationLibraryInfo() {
    // Returns the engine's info for the library in use; a MolFormatException is logged as a
    // warning and an empty list is returned.
    try {
      return metabolizer.getBiotransformationInfo();
    } catch (MolFormatException e) {
      Logger.getLogger(MetabolizerApplication.class.getName()).log(Level.WARNING,
          "Failed to get Biotransformation Library Informations", e);
    }
    return Collections.emptyList();
  }

  /**
   * Get informations of the default Biotransformation Library.
   *
   * @return Informations of the default Biotransformation Library.
   */
  public List<BiotransformationInfo> getDefaultBiotransformationLibraryInfo() {
    // The null argument is the only difference from getBiotransformationLibraryInfo; failures give
    // an empty list in the same way.
    try {
      return metabolizer.getBiotransformationInfo(null);
    } catch (MolFormatException e) {
      Logger.getLogger(MetabolizerApplication.class.getName()).log(Level.WARNING,
          "Failed to get default Biotransformation Library Informations", e);
    }
    return Collections.emptyList();
  }

  /**
   * Set the the Biotransformation Library to this one.
   *
   * @param library the Biotransformation Library to this one.
   * @throws IllegalArgumentException if loading new metabolism library failed
   */
  public void setBiotransformationLibrary(final List<RxnMolecule> library) throws IllegalArgumentException  {
    // The engine failure is logged and rethrown as IllegalArgumentException; the tree and grid are
    // not refreshed here.
    try {
      metabolizer.setReactions(library);
    } catch (MetabolizerException e) {
      Logger.getLogger(MetabolizerApplication.class.getName()).log(Level.WARNING, "Failed to set Biotransformation Library", e);
      throw new IllegalArgumentException("Failed to set Biotransformation Library", e);
    }
  }

  /**
   * Enumerate metabolites of the given metabolite.
   *
   * @param metabolite parent metabolite to start enumeration
   * @param generations number of generations to enumerate
   * @param exhaustive exhaustive enumeration flag
   */
  public synchronized void calculateMetabolites(final Metabolite metabolite, final int generations,
      final boolean exhaustive) {
    // Holds the object monitor and the expand lock for the whole calculation, so tree expansions
    // are vetoed meanwhile; the metabolite must have a node in metaboliteMap because its
    // placeholders are removed before the enumerated children are attached.
    setExpandLock(true);
    final Cursor lastCursor = getApplicationFrame().getCursor();
    try {
      getApplicationFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      removeVirtualChildren(metaboliteMap.get(metabolite));
      addNodes(getMetabolites(metabolite, generations, exhaustive));
    } finally {
      // The cursor is restored and the lock released even when enumeration or node insertion
      // throws.
      getApplicationFrame().setCursor(lastCursor);
      setExpandLock(false);
    }
  }

  /**
   * Cancel currently running enumerations.
   */
  public void cancelCalculation() {
    // Not synchronized, so it is not blocked by calculateMetabolites holding the object monitor.
    metabolizer.cancel();
  }

  /**
   * Expand selected nodes to let them compute children.
   */
  public void expandSelectedNodes() {
    // Each expansion goes through treeWillExpand, so selected nodes with a placeholder get one
    // more generation computed.
    if (getTree().getSelectionCount() > 0) {
      for (final TreePath path : getTree().getSelectionPaths()) {
        getTree().expandPath(path);
      }
    }
  }

  /**
   * Get selected metabolites.
   *
   * @return selected metabolites.
   */
  public List<Metabolite> getSelectedMetabolites() {
    // Only nodes whose user object is a Metabolite are included.
    final List<Metabolite> metabolites = new ArrayList<Metabolite>(getTree().getSelectionCount());
    if (getTree().getSelectionCount() > 0) {
      for (final TreePath path : getTree().getSelectionPaths()) {
        if (path.getLastPathComponent() instanceof DefaultMutableTreeNode) {
          if (((DefaultMutableTreeNode) path.getLastPathComponent())
              .getUserObject() instanceof Metabolite) {
            metabolites
                .add((Metabolite) ((DefaultMutableTreeNode) path.getLastPathComponent())
                    .getUserObject());
          }
        }
      }
    }
    return metabolites;
  }

  /**
   * Get selected tree nodes.
   *
   * @return selected tree nodes
   */
  public List<DefaultMutableTreeNode> getSelectedNodes() {
    // Returns the selected nodes themselves, as enableNodes and disableNodes take them.
    final List<DefaultMutableTreeNode> nodes = new ArrayList<DefaultMutableTreeNode>(getTree()
        .getSelectionCount());
    if (getTree().getSelectionCount() > 0) {
      for (final TreePath path : getTree().getSelectionPaths()) {
        if (path.getLastPathComponent() instanceof DefaultMutableTreeNode) {
          nodes.add((DefaultMutableTreeNode) path.getLastPathComponent());
        }
      }
    }
    return nodes;
  }

  /**
   * Get the tree paths of all known metabolite nodes.
   *
   * @return array of tree paths
   */
  public TreePath[] getAllPaths() {
    // Builds a path for every mapped node in the map's iteration order; the paths come from parent
    // links, so a mapped node not attached to the tree yields a path that starts at itself.
    final List<TreePath> nodeList = new ArrayList<TreePath>();
    for (Map.Entry<Metabolite, DefaultMutableTreeNode> entry : metaboliteMap.entrySet()) {
      nodeList.add(getTreePath(entry.getValue()));
    }
    return nodeList.toArray(new TreePath[nodeList.size()]);
  }

  /**
   * Get all the active metabolites recursively.
   *
   * @param metabolite root for the algorithm
   * @param metabolites the list to collect the metabolites into
   */
  @SuppressWarnings("rawtypes")
  private static void getMetabolites(final Metabolite metabolite,
      final List<Metabolite> metabolites) {
    // Stops at null or non-active metabolites, so descendants of a non-active metabolite are never
    // collected.
    if (metabolite != null && Metabolite.State.ACTIVE.equals(metabolite.getState())) {
      metabolites.add(metabolite);
      for (int i = 0; i < metabolite.getChildCount(); i++) {
        getMetabolites(metabolite.getChild(i), metabolites);
      }
    }
  }

  /**
   * Main.
   *
   * @param args the command line arguments
   */
  public static void main(final String[] args) {
    // Sets the license environment and menu name before the application is built, builds the
    // application on the calling thread, and shows the splash screen.
    LicenseHandler.getInstance().setGlobalLicenseEnvironment("BeldeTiaGUILicenseEnvironment");
    OSXHelper.setMenuName("Metabolizer");
    final MetabolizerApplication application = new MetabolizerApplication();
    SplashScreenUtils.showSplashScreen(SplashScreenUtils.Product.Metabolizer,
        MetabolizerApplication.class.getResource("/com/beldetia/alchemist/metabolizer/resources/metabolizer.png"));
    final ExecutorService service = Executors.newSingleThreadExecutor();
    // Look and feel, full-screen support and the first setVisible run on one executor thread; the
    // splash is disposed in finally even if showing fails.
    service.execute(new Runnable() {
      @Override
      public void run() {
        try {
          UIHelper.setLookAndFeel();
          OSXHelper.enableFullScreenMode(application.getApplicationFrame());
          application.setVisible(true);
        } finally {
          MarvinSplashScreen.disposeSplash();
        }
      }
    });
    // shutdown lets the submitted task finish and then lets the executor thread end.
    service.shutdown();
  }

}
