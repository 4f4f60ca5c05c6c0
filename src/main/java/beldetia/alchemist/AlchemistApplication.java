package beldetia.alchemist;

import cb.aloe.swing.tools.DockPane;

import beldetia.alchemist.utils.AlchemistBrowserLauncher;
import beldetia.alchemist.utils.AlchemistErrorDialog;
import beldetia.alchemist.utils.AlchemistFileChooser;
import beldetia.alchemist.utils.AlchemistGraphicsUtilities;
import beldetia.alchemist.utils.AlchemistInnerDialog;
import beldetia.alchemist.utils.AlchemistProgressMonitor;
import beldetia.alchemist.utils.AlchemistState;
import beldetia.alchemist.utils.AlchemistWaitPanel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.SwingPropertyChangeSupport;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.FontUIResource;

public class AlchemistApplication {
	/**
	 * Prefix of all property keys, registered by this application.
	 */
	protected static final String PROP_KEY_PREFIX = "AlchemistApplication_";
	
	/**
	 * Suffix for further composition of keys, which refer visible state of a
	 * toolbar.
	 */
	protected static final String PROP_KEY_VISIBLE_SUFFIX = "Visible";
	
	/**
	 * Name of the property that is included in all
	 * <code>PropertyChangeEvents</code> that pertain to a specific
	 * <code>AlchemistApplication</code> instance.
	 * 
	 */
	public static final String PROPERTY_KEY_APP_INSTANCE = PROP_KEY_PREFIX + "AppInstance";
	
	/**
	 * Name of the property that is included in all
	 * <code>PropertyChangeEvents</code> that pertain to the current document
	 * path.
	 * 
	 */
	public static final String PROPERTY_KEY_CURRENT_DOCUMENT_PATH = "DocumentPath";
	
	/**
	 * Identifier of the panel that is the first visible component of the
	 * suspendable content pane.
	 */
	private static final String ENABLED_PANEL  = "enabledPanel";
	
	/**
	 * Identifier of the panel that is the second visible component of the
	 * suspendable content pane.
	 */
	private static final String DISABLED_PANEL = "disabledPanel";

	/**
	 * The value of this property indicates, whether the content has been
	 * enabled (value = "enabled") or disabled (value = "disabled" or value =
	 * "disabledAnim").
	 */
	public static final String PROPERTY_KEY_ENABLE      = "Alchemist_Enable";
	
	/**
	 * The value of this property indicates, whether the content has been
	 * enabled (value = "enabled") or disabled (value = "disabled" or value =
	 * "disabledAnim").
	 */
	public static final String PROPERTY_KEY_CONTENT_ENABLED = "AlchemistApplication_ContentDisabled";
	
	/**
	 * Value of the property, which indicates, that the content has been
	 * enabled.
	 */
	public static final String PROPERTY_VALUE_CONTENT_ENABLED = "enabled";
	
	/**
	 * Value of the property, which indicates, that the content has been
	 * disabled.
	 */
	public static final String PROPERTY_VALUE_CONTENT_DISABLED = "disabled";
	
	/**
	 * Value of the property, which indicates, that the content has been
	 * disabled and wait animation is visible.
	 */
	public static final String PROPERTY_VALUE_CONTENT_DISABLED_WITH_ANIMATION = "disabledAnim";
	
	/**
	 * Message, which asks a confirmation when the selected file already exists.
	 */
	private static final String MESSAGE_FILE_ALREADY_EXISTS_CONFIRMATION = "Selected file already exists.\nDo you want to overwrite?";
	
	/**
	 * Title of the asking form.
	 */
	private static final String MESSAGE_SAVE_FILE_AS = "Save file as...";
	
	/**
	 * Key of the property, which stores the size of the application window.
	 */
	private static final String PROPERTY_KEY_WINDOW_SIZE = PROP_KEY_PREFIX + "WindowSize";
	
	/**
	 * The last directory selected via open dialog is stored in the property
	 * with a key, formed by adding this suffix to the selector string of the
	 * dialog.
	 */
	private static final String OPEN_FILE_DIR_SUFFIX = "_OpenFileDir";
	
	/**
	 * Persistent property, which stores the description of the last selected
	 * file filter type.
	 */
	private static final String OPEN_FILE_FILTER_SUFFIX = "_LastOpenFileFilter";
	
	/**
	 * The last directory selected via save dialog is stored in the property
	 * with a key, formed by adding this suffix to the selector string of the
	 * dialog.
	 */
	private static final String SAVE_FILE_DIR_SUFFIX = "_SaveFileDir";
	
	/**
	 * Persistent property, which stores the description of the last selected
	 * file filter type.
	 */
	private static final String SAVE_FILE_FILTER_SUFFIX = "_LastSaveFileFilter";

	/**
	 * Minimum width of the application screen.
	 */
	public static final int MINIMUM_WINDOW_WIDTH = 1024;
	
	/**
	 * Minimum height of the application screen.
	 */
	public static final int MINIMUM_WINDOW_HEIGHT = 768;
	
	/**
	 * Untitled document.
	 *
	 */
	protected static final String NO_DOCUMENT = "Untitled";
	
	/**
	 * Reflects document changes.
	 *
	 */
	protected static final String DOCUMENT_CHANGED = "*";
	
	/**
	 * Used to hold reference to the application frame.
	 */
	private JFrame appFrame = null;
	
	/**
	 * The application main panel.
	 */
	private JPanel enabledLayerPanel = null;
	
	/**
	 * The Alchemist component, where toolbars (buttonbars) and the application
	 * main panel are inserted.
	 */
	private DockPane dockPane = null;
	
	/**
	 * Maps ID's of toolbars to values, which determine their relative order in
	 * the dock pane.
	 */
	private final Map<String, Integer> dockPanePositions = new HashMap<String, Integer>();
	
	/**
	 * Suspendable content pane (backed by a JRootPane), this is the return
	 * value of {@link #getSuspendableContentPanel()}.
	 */
	private JRootPane suspendableContentPane = null;

	/**
	 * The image of the frame, if it is disabled.
	 */
	private Image disabledImage = null;
	
	/**
	 * Current application state.
	 */
	protected AlchemistState appState = null;
	
	/**
	 * File chooser.
	 */
	protected AlchemistFileChooser fileChooser = null;

	private FileFilter lastSaveFileFilter = null;
	
	/**
	 * Progressbar instance.
	 */
	private JProgressBar progressBar = null;
	
	/**
	 * Progressbar text.
	 */
	private JLabel progressLabel = null;

	/**
	 * Progressbar panel containing progressbar and the cancel button.
	 */
	private JPanel progressPanel = null;
	
	/**
	 * Application preferred width.
	 */
	private int preferredWidth;
	
	/**
	 * Application preferred height.
	 */
	private int preferredHeight;

	/**
	 * App banner.
	 */
	private AlchemistBanner banner = null;
	
	/**
	 * Is application disabled?
	 */
	private boolean isDisabled = false;
	
	/**
	 * Indicates, whether the current document has changed.
	 */
	private boolean dirtyBit = false;

	/**
	 * Indicates, whether the application frame should show the current document path.
	 */
	private boolean showDocumentPathInHeader = false;
	
	/**
	 * Stores the currentDocumentPath associated with the application.
	 */
	private String currentDocumentPath = null;

	/**
	 * Stores the currentDocumentPath format associated with the application.
	 */
	private String currentDocumentFormat = null;

	/**
	 * Stores the title of the application.
	 */
	private String appTitle = null;

	/**
	 * Notifies property change listeners.
	 */
	protected SwingPropertyChangeSupport notifier = null;
	
	/**
	 * The whole window will be disabled, except the content of this panel.
	 */
	private AlchemistWaitPanel waitPanel;
	
	/**
	 * Progress bar data.
	 */
	private AlchemistProgressMonitor progressBarMonitor = null;
	
	/**
	 * Refresh interval of the progress refresh timer.
	 */
	private final static int PROGRESSBAR_REFRESH_TIMER_INTERVAL = 200;
	
	/**
	 * Progress refresh timer.
	 */
	private Timer progressBarTimer = new Timer(PROGRESSBAR_REFRESH_TIMER_INTERVAL, new ActionListener() {

		@Override
		public void actionPerformed(ActionEvent e) {
			// The timer polls the monitor every 200 ms. A null monitor means hideProgressBar ran,
			// so the timer stops itself instead of ticking with nothing to show.
			if (getProgressBarMonitor() != null) {
				getProgressBar().setValue(getProgressBarMonitor().getProgressPercent());
				String msg = getProgressLabel().getText();
				// The label is updated only when the monitor's message differs from the one shown,
				// which avoids relayout on every tick.
				if (null == msg ||
					!msg.equals(getProgressBarMonitor().getMessage())) {
					getProgressLabel().setText(getProgressBarMonitor().getMessage());
				}
			} else {
				getProgressBarTimer().stop();
			}
			
		}
    });
	
	/**
	 * Cancel button on the progress bar.
	 */
	private JButton cancelButton = null;
	
	/**
	 * This is the panel of the JRootPane, which is shown, when content is disabled.
	 */
	private JPanel disabledLayerPanel = null;
	
	/**
	 * The real content pane of the frame.
	 */
	protected Container contentPane = null;
	
	/**
	 * The Application main menu.
	 */
	protected JMenuBar mainMenuBar = null;
	

	/**
	 * Creates an AlchemistApplication with an empty application content pane.
	 */
	public AlchemistApplication() {
		this("Application");
	}
	
	/**
	 * Creates an AlchemistApplication with an empty application content pane.
	 * 
	 * @param appTitle The title of the application.
	 */
	public AlchemistApplication(String appTitle) {
		this(appTitle, null);
	}
	
	/**
	 * Creates an AlchemistApplication with the given image as application icon
	 * and an empty application content pane.
	 * 
	 * @param appTitle The title of the application.
	 * @param image the application icon.
	 */
	public AlchemistApplication(String appTitle, Image image) {
		this(appTitle, image, null);
	}

	/**
	 * Creates an AlchemistApplication with the given image as application icon,
	 * and the given GUI component as application content pane.
	 * 
	 * @param appTitle The title of the application.
	 * @param image the application icon.
	 * @param contentPane the content to display in the application working are.
	 */
	protected AlchemistApplication(String appTitle, Image image, Container contentPane) {
		this.contentPane = contentPane;
		this.appTitle = appTitle;
		initialize();
		getApplicationFrame().setTitle(appTitle);
		if (null != image)
			getApplicationFrame().setIconImage(image);
	}

	private void initialize() {
		this.appState = new AlchemistState();
		// The notifier is built around the application frame, so this call creates the whole frame
		// first (content, dock pane, wait panel, progress panel) before anything else in this
		// method runs. The banner is still null at this point, so a banner can only be added later
		// through setBanner.
		notifier = new SwingPropertyChangeSupport(getApplicationFrame());
		try {
			this.fileChooser = new AlchemistFileChooser();
		} catch (Exception e) {
			
		}
		// Properties must be loaded before setFrameInitialSize runs, because the stored window
		// size is read from the application state. Any failure while loading is ignored and the
		// application starts with default state.
		try {
			String path = getPropertyFilePath();
			if (null != path) {
				this.appState.loadProperties(path);
			}
		} catch (Exception ex) {
			
		}
		
		// This stops the refresh timer and hides the progress panel that was added to the frame,
		// so the window first appears without a progress strip.
		hideProgressBar();
		setFrameInitialSize();
	}

	/**
	 * Creates a frame, which is able to display the banner, the content pane
	 * and a toolbar (with an optional panel at the bottom).
	 */
	public JFrame getApplicationFrame() {
		if (null == getAppFrame()) { // if frame does not exists, creates an
									// instance of it after some initialization.
			setAppFrame(new JFrame());
			// Closing the window does nothing by itself. The window listener below routes the
			// close through exitProgramActionHandler, which asks for confirmation and saves
			// properties before disposing.
			getAppFrame().setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
			getAppFrame().addWindowListener(new WindowAdapter() {
				@Override
                public void windowClosing(WindowEvent e) {
					exitProgramActionHandler();
	            }
			});
			getAppFrame().addComponentListener(new ComponentAdapter() {
				@Override
				public void componentResized(ComponentEvent e) {
					// Resize events can arrive before the frame is displayable. Ignoring them
					// keeps the persisted size from being overwritten by a size the frame had
					// before it was shown.
					if (getAppFrame().isDisplayable()) {
						int width = getAppFrame().getWidth(), height = getAppFrame().getHeight();
						if (width < getMinimumWindowWidth())
							width = getMinimumWindowWidth();
						if (height < getMinimumWindowHeight())
							height = getMinimumWindowHeight();

						// The stored size is already clamped to the minimum, so the next start
						// never restores a window smaller than 1024x768 by default.
						appState.setPersistentProperty(PROPERTY_KEY_WINDOW_SIZE, new Dimension(width, height));
						// setSize is called only when clamping changed the size. This limits the
						// resize events caused by this handler to the ones that actually shrink
						// the window back to the minimum.
						if (width != getAppFrame().getWidth() || height != getAppFrame().getHeight())
							getAppFrame().setSize(width, height);
						// The disabled snapshot is rebuilt on every resize so the image shown
						// while content is disabled matches the current window size.
						createDisabledImage();
					}
				}
			});
			getAppFrame().getContentPane().setLayout(new BorderLayout());

			if (null != banner)
				getAppFrame().getContentPane().add(banner, BorderLayout.NORTH);
			
			getAppFrame().getContentPane().add(getSuspendableContentPanel(), BorderLayout.CENTER);
			getAppFrame().getContentPane().add(getProgressPanel(), BorderLayout.SOUTH);
		}
		return getAppFrame();
	}

	protected JPanel getEnabledLayerPanel() {
		if (this.enabledLayerPanel == null) {
			this.enabledLayerPanel = new JPanel(new BorderLayout());
			this.enabledLayerPanel.add(getDockPane(), BorderLayout.CENTER);
		}
		return this.enabledLayerPanel;
	}

	protected DockPane getDockPane() {
		if (this.dockPane == null) {
			this.dockPane = new DockPane(0, 0, 0, 0);
			this.dockPane.setContent(getContentPane());
		}		
		return this.dockPane;
	}

	/*
	 * Called from getApplicationFrame() to initialize the displayed suspendable
	 * content panel and its contents.
	 */
	protected JRootPane getSuspendableContentPanel() {
		if (suspendableContentPane == null) {
			// This root pane has two cards in a CardLayout: the live content (ENABLED_PANEL) and a
			// panel that paints a snapshot of it (DISABLED_PANEL). The wait panel is its glass
			// pane, so inner dialogs and the wait wheel draw above whichever card is showing.
			suspendableContentPane = new JRootPane();
			suspendableContentPane.setGlassPane(getWaitPanel());
			CardLayout layout = new CardLayout();
			suspendableContentPane.getContentPane().setLayout(layout);
			suspendableContentPane.getContentPane().add(getEnabledLayerPanel(), ENABLED_PANEL);
			suspendableContentPane.getContentPane().add(getDisabledLayerPanel(), DISABLED_PANEL);
			// The content starts enabled. disableContent and enableContent switch between the two
			// cards by these same identifiers.
			layout.show(suspendableContentPane.getContentPane(), ENABLED_PANEL);
		}
		return suspendableContentPane;
	}

	/**
	 * Returns the content pane of the application.
	 * @return Returns the content pane of the application.
	 */
	public Container getContentPane() {
		if (contentPane == null)
			contentPane = new JPanel();
		return contentPane;
	}
	
	private JPanel getDisabledLayerPanel() {
		if (disabledLayerPanel == null) {
			// This panel has a null layout and no children. It only paints the image captured by
			// createDisabledImage at the origin, and it paints nothing extra while that image is
			// null.
			disabledLayerPanel = new JPanel(null) {
				private static final long serialVersionUID = 7996769624222942494L;

				@Override
				protected void paintComponent(Graphics g) {
					super.paintComponent(g);
					if (getDisabledImage() != null) {
						Graphics g2 = g.create();
				        g2.drawImage(getDisabledImage(), 0, 0, null);
				        g2.dispose();
					}
				}
				
			};
		}
		return disabledLayerPanel;
	}
	
	private AlchemistWaitPanel getWaitPanel() {
		if (waitPanel == null) {
			waitPanel = new AlchemistWaitPanel(false, false);
			waitPanel.setLayout(null);
			waitPanel.setOpaque(false);
			// The wait panel's visibility follows its children. It becomes visible when a visible
			// child is added, and it hides when a child is removed and no visible child remains.
			// Each child gets waitPanelAdapter while it belongs to the panel, so later show and
			// hide calls on that child update the panel as well.
			waitPanel.addContainerListener(new ContainerListener() {

				@Override
				public void componentRemoved(ContainerEvent e) {
					e.getChild().removeComponentListener(waitPanelAdapter);
					for (int i = 0; i < getWaitPanel().getComponentCount(); i++)
						if (getWaitPanel().getComponent(i).isVisible())
							return;
					getWaitPanel().setVisible(false);
				}

				@Override
				public void componentAdded(ContainerEvent e) {
					if (e.getChild().isVisible())
						getWaitPanel().setVisible(true);
					e.getChild().addComponentListener(waitPanelAdapter);
				}
				
			});
		}
		return waitPanel;
	}

	/**
	 * Worked example: a 1920x1080 screen with a 40 px taskbar at the bottom gives 1920x1040
	 * available. With no stored size and no default size, the window becomes ceil(0.8*1920) x
	 * ceil(0.8*1040) = 1536x832.
	 */
	private void setFrameInitialSize() {
		Toolkit toolkit = getApplicationFrame().getToolkit();
		Insets insets	= toolkit.getScreenInsets(getApplicationFrame().getGraphicsConfiguration());
		
		int availableWidth = toolkit.getScreenSize().width   - (insets.left + insets.right);
		int availableHeight = toolkit.getScreenSize().height - (insets.top  + insets.bottom);
		
		Dimension windowSize = (Dimension) this.appState.getProperty(PROPERTY_KEY_WINDOW_SIZE);
		
		if (null != windowSize) {
			this.preferredWidth  = windowSize.width;
			this.preferredHeight = windowSize.height;
		}
		
		// A stored size of zero, or one larger than the current screen (for example, saved on a
		// bigger monitor), is discarded in favour of the default size.
		if (this.preferredWidth == 0 ||
		    this.preferredHeight == 0 || 
		    this.preferredHeight > availableHeight ||
		    this.preferredWidth > availableWidth) {
			Dimension defaultSize = getDefaultWindowSize();
			this.preferredWidth = defaultSize == null ? (int)Math.ceil(availableWidth * 0.8) : defaultSize.width;
			this.preferredHeight = defaultSize == null ? (int)Math.ceil(availableHeight * 0.8) : defaultSize.height;
		}
		
		// The minimum is applied first and the screen limit last, so the screen always wins. On an
		// 800x600 screen the window becomes 800x600, even though that is below the 1024x768
		// minimum.
		if (this.preferredWidth < getMinimumWindowWidth())
			this.preferredWidth = getMinimumWindowWidth();
		if (this.preferredHeight < getMinimumWindowHeight())
			this.preferredHeight = getMinimumWindowHeight();
		if (this.preferredWidth > availableWidth)
			this.preferredWidth = availableWidth;
		if (this.preferredHeight > availableHeight)
			this.preferredHeight = availableHeight;
		
		getApplicationFrame().setSize(this.preferredWidth, this.preferredHeight);
		getApplicationFrame().setLocationRelativeTo(null);
	}

	protected boolean frameClosing() {
		return JOptionPane.showConfirmDialog(null, "Do you want to exit?", "Exit Confirmation", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
	}

	/**
	 * Returns the path of the file, which stores the persistent properties of
	 * the application.
	 * 
	 * @return the path of the file, which stores the persistent properties of
	 * the application.
	 */
	protected String getPropertyFilePath() {
		return null;
	}

	/**
	 * @return Progress label instance.
	 */
	protected JLabel getProgressLabel() {
		if (progressLabel == null) {
			progressLabel = new JLabel();
			progressLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 10));
			progressLabel.setFont(new java.awt.Font("Arial", Font.PLAIN, 12));
			progressLabel.setOpaque(false);
		}
		return progressLabel;
	}

	/**
	 * @return Progressbar instance.
	 */
	protected JProgressBar getProgressBar() {
		if (progressBar == null) {
			progressBar = new JProgressBar();
			progressBar.setMaximum(100);
			progressBar.setMinimum(0);
			progressBar.setValue(0);
			progressBar.setOpaque(false);
			progressBar.setForeground(Color.GRAY);
			progressBar.setStringPainted(true);
		}
		return progressBar;
	}

	/**
	 * @return Progress panel instance.
	 */
	protected JPanel getProgressPanel() {
		if (progressPanel == null) {
			progressPanel = new JPanel() {
				private static final long serialVersionUID = -8945648199934865562L;
				
				@Override
				public void paintComponent(Graphics g) {
					// A translucent white wash (alpha 180 of 255) is painted first. A light
					// rounded box inset by 5 px is painted over it, behind the label, bar and
					// button.
					super.paintComponent(g);
					
					Graphics g2 = g.create();
					g2.setColor(new Color(255, 255, 255, 180));
					g2.fillRect(0, 0, getProgressPanel().getWidth(), getProgressPanel().getHeight());
					g2.dispose();
					
					
					Graphics2D g2d = (Graphics2D)g.create();
					g2d.setRenderingHints(new RenderingHints(
							RenderingHints.KEY_ANTIALIASING,
							RenderingHints.VALUE_ANTIALIAS_ON));
					
					g2d.setColor(Color.LIGHT_GRAY);
					g2d.fillRoundRect(5,5,getWidth() - 10,getHeight() - 10,16,16);
					g2d.setColor(Color.GRAY);
					g2d.drawRoundRect(5,5,getWidth() - 10,getHeight() - 10,16,16);
					
					g2d.setRenderingHints(new RenderingHints(
							RenderingHints.KEY_ANTIALIASING,
							RenderingHints.VALUE_ANTIALIAS_OFF));
					g2d.dispose();
				}
			};
			progressPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			progressPanel.setLayout(new BoxLayout(progressPanel, BoxLayout.X_AXIS));
			progressPanel.add(getProgressLabel());
			progressPanel.add(getProgressBar());
			progressPanel.setOpaque(false);
			progressPanel.add(getCancelButton(), null);
		}
		return progressPanel;
	}

	/**
	 * Shows a file open dialog for the dialog with the given context.
	 *  
	 * @param context The context of the dialog (used when retrieving persistent properties).
	 */
	public String showOpenDialog(String context) {
		String path = null;

		if (this.fileChooser != null) {
			String lastPath = (String) this.appState.getProperty(context + OPEN_FILE_DIR_SUFFIX);
			
			// A null directory lets the chooser fall back to its default start directory.
			// Remembered directories are kept per context, so each kind of dialog reopens where it
			// was last used.
			this.fileChooser.setCurrentDirectory(lastPath == null ? null : new File(lastPath));
			String title = getOpenFileChooserTitle();
			if (title != null)
				this.fileChooser.setDialogTitle(title);
			// Setting an empty file clears the previous selection, which would otherwise carry
			// over from earlier open or save dialogs that share this chooser.
			this.fileChooser.setSelectedFile(new File(""));
			this.fileChooser.resetChoosableFileFilters();
			this.fileChooser.addFileFilters(getOpenFileFilters(context));
			this.fileChooser.setAcceptAllFileFilterUsed(true);
			
			String lastFilterDesc = (String) this.appState.getProperty(context + OPEN_FILE_FILTER_SUFFIX);
			
			// The last filter is matched by its description among the filters just installed. If
			// no filter has that description, the chooser keeps its default filter.
			FileFilter filter = getFileFilterByDescription(lastFilterDesc);
			if (filter != null)
				this.fileChooser.setFileFilter(filter);
			this.fileChooser.setMultiSelectionEnabled(false);
			if (this.fileChooser.showOpenDialog(getApplicationFrame()) == JFileChooser.APPROVE_OPTION) {
				this.appState.setPersistentProperty(context + OPEN_FILE_DIR_SUFFIX, this.fileChooser.getCurrentDirectory().getAbsolutePath());
				// When no filter or description is available, an empty string is stored. An empty
				// description matches only a filter whose description is empty.
				this.appState.setPersistentProperty(context + OPEN_FILE_FILTER_SUFFIX,  this.fileChooser != null && this.fileChooser.getFileFilter() != null && this.fileChooser.getFileFilter().getDescription() != null ? this.fileChooser.getFileFilter().getDescription() : "");
				path = this.fileChooser.getSelectedFile().getAbsolutePath();
			}
		}
		return path;
	}
	
	public String showOpenDialog() {
		return showOpenDialog(PROP_KEY_PREFIX + "AppInstance");
	}
	/**
	 * Shows a file open dialog for the dialog with the given context.
	 *  
	 * @param context The context of the dialog (used when retrieving persistent properties).
	 */
	public String[] showOpenDialogMultiSel(String context) {
		String[] paths = null;

		if (this.fileChooser != null) {
			String lastPath = (String) this.appState.getProperty(context + OPEN_FILE_DIR_SUFFIX);
			
			this.fileChooser.setCurrentDirectory(lastPath == null ? null : new File(lastPath));
			this.fileChooser.setSelectedFile(new File(""));
			this.fileChooser.resetChoosableFileFilters();
			this.fileChooser.addFileFilters(getOpenFileFilters(context));
			this.fileChooser.setAcceptAllFileFilterUsed(true);
			
			String lastFilterDesc = (String) this.appState.getProperty(context + OPEN_FILE_FILTER_SUFFIX);
			
			FileFilter filter = getFileFilterByDescription(lastFilterDesc);
			if (filter != null)
				this.fileChooser.setFileFilter(filter);
			String title = getOpenFileChooserTitle();
			if (title != null)
				this.fileChooser.setDialogTitle(title);
			this.fileChooser.setMultiSelectionEnabled(true);
			if (this.fileChooser.showOpenDialog(getApplicationFrame()) == JFileChooser.APPROVE_OPTION) {
				this.appState.setPersistentProperty(context + OPEN_FILE_DIR_SUFFIX, this.fileChooser.getCurrentDirectory().getAbsolutePath());
				this.appState.setPersistentProperty(context + OPEN_FILE_FILTER_SUFFIX, this.fileChooser.getFileFilter().getDescription());
				
				File files[] = this.fileChooser.getSelectedFiles();
				paths = new String[files.length];
				
				for (int i = 0; i < files.length; i++)
					paths[i] = files[i].getAbsolutePath();
			}
		}
		return paths;
	}
	
	/**
	 * Returns the supported file filters for an open file dialog, which needs
	 * to be shown in a context.
	 * 
	 * @param context the context of the dialog.
	 * @return the file filters for the context dialog. 
	 */
	protected FileFilter[] getOpenFileFilters(String context) {
		return new FileFilter[0];
	}
	
	/**
	 * Returns the save file filters for an save file dialog, which needs
	 * to be shown in a context.
	 * 
	 * @param context the context of the dialog.
	 * @return the file filters for the context dialog. 
	 */
	protected FileFilter[] getSaveFileFilters(String context) {
		return new FileFilter[0];
	}

	public String[] showOpenDialogMultiSel() {
		return showOpenDialogMultiSel(PROP_KEY_PREFIX + "AppInstance");
	}

	public String showSaveDialog(String context) {
		String path = null;

		if (this.fileChooser != null) {
			String lastPath = (String)this.appState.getProperty(context + SAVE_FILE_DIR_SUFFIX);
			
			this.fileChooser.setCurrentDirectory(lastPath == null ? null : new File(lastPath));
			this.fileChooser.setSelectedFile(new File(""));
			
			this.fileChooser.resetChoosableFileFilters();
			this.fileChooser.addFileFilters(getSaveFileFilters(context));
			// Unlike the open dialogs, saving does not offer the accept-all filter, so a save
			// always ends with one of the context's own filters. getSaveFilter returns that filter
			// afterwards.
			this.fileChooser.setAcceptAllFileFilterUsed(false);
			String lastFilterDesc = (String) this.appState.getProperty(context + SAVE_FILE_FILTER_SUFFIX);
			
			FileFilter filter = getFileFilterByDescription(lastFilterDesc);
			if (filter != null)
				this.fileChooser.setFileFilter(filter);
			String title = getSaveFileChooserTitle();
			if (title != null)
				this.fileChooser.setDialogTitle(title);
			if (this.fileChooser.showSaveDialog( getApplicationFrame()) == JFileChooser.APPROVE_OPTION) {
				this.appState.setPersistentProperty(context + SAVE_FILE_DIR_SUFFIX, this.fileChooser.getCurrentDirectory().getAbsolutePath());
				this.appState.setPersistentProperty(context + SAVE_FILE_FILTER_SUFFIX, this.fileChooser.getFileFilter() != null && this.fileChooser.getFileFilter().getDescription() != null ? this.fileChooser.getFileFilter().getDescription() : "");

				path = this.fileChooser.getSelectedFile().getAbsolutePath();
				this.lastSaveFileFilter = this.fileChooser.getFileFilter();
			}
		}
		return path;
	}
	
	public String showSaveDialog() {
		return showSaveDialog(PROP_KEY_PREFIX + "AppInstance");
	}
	
	protected FileFilter getSaveFilter() {
		return this.lastSaveFileFilter;
	}

	private FileFilter getFileFilterByDescription(String fileFilterDescription) {
		// A null description (nothing stored yet) returns null. Otherwise the first installed
		// filter with an equal description is returned.
		if (fileFilterDescription == null) {
			return null;
		}
		if (fileChooser != null) {
			FileFilter filters[] = this.fileChooser.getChoosableFileFilters();
			for (int i = 0; i < filters.length; i++) {
				if (filters[i].getDescription().equals(fileFilterDescription))
					return filters[i];
			}
		}
		return null;
	}

	public void showProgressBar(AlchemistProgressMonitor monitor) {
		setProgressBarMonitor(monitor);
		
		// The monitor must be non-null here. The label shows its message immediately and the bar
		// restarts from 0 before the timer takes over.
		getProgressLabel().setText(getProgressBarMonitor().getMessage());
		getProgressBar().setValue(0);
		getProgressPanel().setVisible(true);
		getCancelButton().setVisible(false);

		getProgressBarTimer().start();
	}
	
	public void showProgressBar(AlchemistProgressMonitor monitor, Action cancelAction) {
		setProgressBarMonitor(monitor);
		
		getProgressLabel().setText(getProgressBarMonitor().getMessage());
		getProgressBar().setValue(0);
		getProgressPanel().setVisible(true);
		getCancelButton().setVisible(true);
		// setAction replaces the button's text with the action's name, so "Cancel" is set again
		// after it.
		getCancelButton().setAction(cancelAction);
		getCancelButton().setText("Cancel");
		getProgressBarTimer().start();
	}

	public void setProgressBarText(String progressLabelText) {
		getProgressLabel().setText(progressLabelText);
	}
	
	public void hideProgressBar() {
		getProgressBarTimer().stop();
		setProgressBarMonitor(null);
		getProgressPanel().setVisible(false);
	}
	
	public void updateProgressBar(int percent) {
		int newPercent = percent;
		// Values are clamped to the 0..100 range of the bar. For example, -5 shows 0 and 130 shows
		// 100.
		if (percent < 0) {
			newPercent = 0;
		}
		if (percent > 100) {
			newPercent = 100; 
		}
		getProgressBar().setValue(newPercent);
	}

	protected String getOpenFileChooserTitle() {
		return null;
	}

	protected String getApplicationTitle() {
		return this.appTitle;
	}
	
	protected String getSaveFileChooserTitle() {
		return null;
	}
	
	protected int getMinimumWindowWidth() {
		return MINIMUM_WINDOW_WIDTH;
	}
	
	protected int getMinimumWindowHeight() {
		return MINIMUM_WINDOW_HEIGHT;
	}
	
	protected Dimension getDefaultWindowSize() {
		return null;
	}
	
	public AlchemistBanner getBanner() {
		return this.banner;
	}
	
	/**
	 * Any earlier banner is removed first, so only one component ever sits in the frame's NORTH
	 * area. Passing null simply removes the banner.
	 */
	public void setBanner(AlchemistBanner banner) {
		if (this.banner != null)
			getApplicationFrame().getContentPane().remove(this.banner);
		this.banner = banner;
		if (this.banner != null)
			getApplicationFrame().getContentPane().add(this.banner, BorderLayout.NORTH);
	}
	
	/**
	 * Shows the application window. 
	 */
	public void show() {
		getApplicationFrame().setVisible(true);
	}

	/**
	 * Hides the application window.
	 */
	public void hide() {
		getApplicationFrame().setVisible(false);
	}

	public void showMessageBox(String title, String message, int messageType) {
		JScrollPane scrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		JTextArea textArea = new JTextArea();
		textArea.setEditable(false);
		textArea.setWrapStyleWord(true);
		textArea.setLineWrap(true);
		textArea.setOpaque(false);
		textArea.setText(message);
		scrollPane.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		scrollPane.setViewportView(textArea);
		scrollPane.setPreferredSize(new Dimension(320, 80));
		JOptionPane.showMessageDialog(getApplicationFrame(), scrollPane, title, messageType);
	}
	
	protected void createDisabledImage() {
		// The snapshot is skipped while the content has zero width or height, for example before
		// the frame is laid out. In that case the previous image, possibly null, is kept.
		if (getContentPane().getWidth() > 0 && getContentPane().getHeight() > 0)
			setDisabledImage(AlchemistGraphicsUtilities.createDisabledImage(getEnabledLayerPanel()));
	}

	/**
	 * Disables the main panel and shows a waiting animation, when showWaitAnim is true. 
	 */
	protected void disableContent(boolean showWaitAnim) {
		isDisabled = true;
		// The snapshot is taken before the card switch, so the disabled card shows the content as
		// it looked just before disabling.
		createDisabledImage();
		getWaitPanel().setVisible(true);
		getWaitPanel().setWheelVisible(showWaitAnim);
		if (showWaitAnim)
			getWaitPanel().start();

		CardLayout cl = (CardLayout)getSuspendableContentPanel().getContentPane().getLayout();
		cl.show(getSuspendableContentPanel().getContentPane(), DISABLED_PANEL);
	}
	
	/**
	 * Enables the main panel.
	 */
	protected void enableContent() {
		isDisabled = false;
		getWaitPanel().setVisible(false);
		getWaitPanel().stop();
		getWaitPanel().setWheelVisible(false);

		CardLayout cl = (CardLayout)getSuspendableContentPanel().getContentPane().getLayout();
		cl.show(getSuspendableContentPanel().getContentPane(), ENABLED_PANEL);
	}
	
	public void setEnabled(boolean enabled) {
		if (enabled)
			enableContent();
		else
			disableContent(false);
	}
	
	public boolean isEnabled() {
		return !this.isDisabled;
	}
	
	public AlchemistState getApplicationState() {
		return this.appState;
	}

	private JButton getCancelButton() {
		if (cancelButton == null) {
			cancelButton = new JButton("Cancel");
			cancelButton.setVisible(false);
		}
		return cancelButton;
	}
	
	public void addInnerDialog(AlchemistInnerDialog dialog) {
		getWaitPanel().add(dialog);
	}
	
	/**
	 * Adapter for wait panels.
	 */
	public ComponentAdapter waitPanelAdapter = new ComponentAdapter() {
		// This adapter is attached to every child of the wait panel. Showing a child makes its
		// parent visible, and hiding the last visible child hides the parent.
		@Override
		public void componentShown(ComponentEvent e) {
			Container parent = e.getComponent().getParent(); 
			if (!parent.isVisible())
				parent.setVisible(true);
			parent.validate();
		}

		@Override
		public void componentHidden(ComponentEvent e) {
			Container parent = e.getComponent().getParent();
			for (int i = 0; i < parent.getComponentCount(); i++)
				if (parent.getComponent(i).isVisible())
					return;
			parent.setVisible(false);
		}
	};
	
	public void removeInnerDialog(AlchemistInnerDialog dialog) {
		getWaitPanel().remove(dialog);
	}

    public static void setLookAndFeel() {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            setFontSize();
        } catch (Exception e) {
            //failsafe - default look and feel is used
        }
    }

    /**
     * Every UI default whose key ends in ".font" is replaced by the same face and style at 12 pt.
     * Values are cast to FontUIResource, so a non-FontUIResource font value throws, and
     * setLookAndFeel swallows that.
     */
    private static void setFontSize() {
        int fontSize = 12;
        Hashtable defaults = UIManager.getDefaults();
        for (Enumeration e = defaults.keys(); e.hasMoreElements();) {
            Object keyObj = e.nextElement();
            if ((keyObj instanceof String) && ((String) keyObj).endsWith(".font")) {
                Object valueObj = UIManager.get(keyObj);
                FontUIResource font = (FontUIResource) valueObj;
                UIManager.put(keyObj, new FontUIResource(font.getFontName(), font.getStyle(), fontSize));
            }
        }
    }
    
    
    /**
     * Makes a toolbar visible or hidden.
     * @param toolbarId the ID of the toolbar.
     * @param visible defines the state of the visibility.
     */
    public void setToolbarVisible(String toolbarId, boolean visible) {
        // Each toolbar gets a position equal to the number of toolbars registered before it, so
        // the first one is 0, the next 1, and so on. The position never changes afterwards.
        boolean oldValue = isToolbarVisible(toolbarId);

        if (visible) {
        	// show toolbar
	        if (this.dockPanePositions.containsKey(toolbarId)) {
	        	// show toolbar, it has been displayed before
        		List<String> toolBarIds = new ArrayList<String>(this.dockPanePositions.keySet());
        		// The comparator subtracts positions. This stays exact because positions are small
        		// consecutive counts.
        		Collections.sort(toolBarIds, new Comparator<String>() {

					@Override
					public int compare(String o1, String o2) {
						return dockPanePositions.get(o1) - dockPanePositions.get(o2);
					}
					
				});
	        	int id = this.dockPanePositions.get(toolbarId);
	        	// To put a known toolbar back at its position, every currently visible toolbar is
	        	// hidden and shown again in position order. The requested toolbar is shown when
	        	// the loop reaches its own position. A toolbar that was hidden before stays
	        	// hidden.
	        	for (int i = 0; i < toolBarIds.size(); i++) {
					boolean originalStateVisible = getDockPane().isToolBarVisible(toolBarIds.get(i));
					if (originalStateVisible) {
						getDockPane().hideToolBar(toolBarIds.get(i));
					}
					if (i == id) {
						getDockPane().showToolBar(toolbarId);
					}
					if (originalStateVisible) {
						getDockPane().showToolBar(toolBarIds.get(i));
					}
	        	}
	        } else {
	        	// show toolbar at the end of the list
	        	this.dockPane.showToolBar(toolbarId);
	        	// A toolbar seen for the first time is shown at the end and registered with the
	        	// next free position.
	        	this.dockPanePositions.put(toolbarId, this.dockPanePositions.size());
	        }
        } else {
        	// hide toolbar
        	if (!this.dockPanePositions.containsKey(toolbarId)) {
	        	// register toolbar
        		this.dockPane.showToolBar(toolbarId);
	        	// Hiding a toolbar that was never registered first shows it once so that it
	        	// receives a position. That way a later show can restore it in order.
	        	this.dockPanePositions.put(toolbarId, this.dockPanePositions.size());
        	}
        	this.dockPane.hideToolBar(toolbarId);
        }

        // The key combines the prefix, the toolbar id and "Visible", e.g.
        // "AlchemistApplication_mainVisible" for id "main". The same string is used for the
        // persistent state and for the change event.
        getApplicationState().setPersistentProperty(PROP_KEY_PREFIX + toolbarId + PROP_KEY_VISIBLE_SUFFIX, visible);
        notifier.firePropertyChange(PROP_KEY_PREFIX + toolbarId + PROP_KEY_VISIBLE_SUFFIX, oldValue, visible);
    }
    
    /**
     * Returns the visibility state of a button bar.
     * @param toolbarId the ID of the toolbar.
     * @return true if the toolbar is visible, false otherwise.
     */
    public boolean isToolbarVisible(String toolbarId) {
        return getDockPane().isToolBarVisible(toolbarId);
    }

	protected void newDocumentActionHandler() {
		this.currentDocumentPath = null;
		this.currentDocumentFormat = null;
		setDocumentChanged(false);
		refreshDocumentHeader();
	}


	protected void openDocumentActionHandler(String path) {
		setDocumentPath(path);
		setDocumentChanged(false);
		refreshDocumentHeader();
	}
	protected void saveDocumentActionSelector() {
		// A plain save needs both a path and a format. A document opened by path alone, with no
		// format set, is sent through Save As.
		if (this.currentDocumentPath != null && this.currentDocumentFormat != null) {
			saveDocumentActionHandler();
		} else {
			saveDocumentAsActionHandler();
		}
	}
	
	protected void refreshDocumentHeader() {
		if (isDocumentPathInFrameTitle() && getApplicationTitle() != null) {
			getApplicationFrame().setTitle(getApplicationTitle() + " - " + (getDocumentPath() == null ? NO_DOCUMENT : getDocumentPath()) + (isDocumentChanged() ? DOCUMENT_CHANGED : ""));
		}
	}

	protected void saveDocumentActionHandler() {
		setDocumentChanged(false);
	}
	
	protected String getSaveFilterFormat() {
		if (this.currentDocumentPath != null)
			return this.currentDocumentPath.substring(this.currentDocumentPath.lastIndexOf('.') + 1, this.currentDocumentPath.length());
		return "";
	}

	protected void saveDocumentAsActionHandler() {
        int result = JFileChooser.CANCEL_OPTION;
		String newPath = "";
		
        // JFileChooser.CANCEL_OPTION equals JOptionPane.NO_OPTION (1). Answering No to the
        // overwrite question therefore keeps the loop running and reopens the save dialog. Closing
        // the save dialog returns a null path, which ends the loop.
        while (result == JFileChooser.CANCEL_OPTION && newPath != null) {
            newPath = showSaveDialog(); 
            if (newPath != null) {
                File file = new File(newPath);
                // OK_OPTION and YES_OPTION are both 0, so a new file counts as confirmed, and so
                // does a Yes to overwriting.
                result	= JOptionPane.OK_OPTION;
                if (file.isFile() == true)
                    result = JOptionPane.showConfirmDialog(getApplicationFrame().getContentPane(), MESSAGE_FILE_ALREADY_EXISTS_CONFIRMATION, MESSAGE_SAVE_FILE_AS, JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (result == JOptionPane.OK_OPTION) {
               		this.currentDocumentPath = newPath;
					this.currentDocumentFormat = getSaveFilterFormat();
           			saveDocumentActionHandler();
           			refreshDocumentHeader();
                    return;
                } else if (result == JOptionPane.CANCEL_OPTION) {
                	// cancelled save
                	return;
                }
            }
        }
    } 

	protected void aboutActionHandler() {
	}

	protected void licenseManagerActionHandler() {
	}

	protected void helpActionHandler() {
		AlchemistBrowserLauncher.launchBrowser("http://www.vendor.example");
	}

	/**
	 * Performs the actions, when exit menu item is selected.
	 */
	protected void exitProgramActionHandler() {
		// Properties are saved only after the exit is confirmed and before the frame is disposed.
		// A missing property file location is ignored, and the window still closes.
		if (frameClosing()) {
			try {
				String pPath = getPropertyFilePath();
				if (null != pPath) {
					this.appState.saveProperties(pPath);
				}
			} catch (FileNotFoundException fnfEx) {

			}
			getApplicationFrame().dispose();
		}
	}

	/**
	 * Enables the main panel.
	 */
	protected void licenseManagerClosed() {
		setEnabled(true);
	}

	protected void setDocumentChanged(boolean changed) {
		this.dirtyBit  = changed;
		refreshDocumentHeader();
	}

	protected boolean isDocumentChanged() {
		return this.dirtyBit;
	}

	protected String getDocumentPath() {
		return this.currentDocumentPath;
	}

	protected void setDocumentPath(String path) {
		String oldValue = this.currentDocumentPath;

		// The path must not be null. When the same path is set again, a change to null is fired
		// first because property change support drops events whose old and new values are equal.
		// Listeners then receive the path again as a fresh change.
		if (path.equals(oldValue)) {
			notifier.firePropertyChange(PROPERTY_KEY_CURRENT_DOCUMENT_PATH, oldValue, null);
			oldValue = null;
		}
		this.currentDocumentPath = path;
		notifier.firePropertyChange(PROPERTY_KEY_CURRENT_DOCUMENT_PATH, oldValue, this.currentDocumentPath);
	}

	protected String getDocumentFormat() {
		return this.currentDocumentFormat;
	}
	
	protected void setDocumentFormat(String format) {
		this.currentDocumentFormat = format;
	}
	
	protected void setDocumentPathInFrameTitle(boolean value) {
		this.showDocumentPathInHeader = value;
	}
	
	protected boolean isDocumentPathInFrameTitle() {
		return this.showDocumentPathInHeader;
	}

	protected void showError(String message, Exception exception) {
		AlchemistErrorDialog.showError(getApplicationFrame(), message, exception);
	}
	
	public void addPropertyChangeListener(PropertyChangeListener listener) {
	    this.notifier.addPropertyChangeListener(listener);
	}
	
	public PropertyChangeListener[] getPropertyChangeListeners() {
		return this.notifier.getPropertyChangeListeners();
	}
	
	public void removePropertyChangeListener(PropertyChangeListener listener) {
	    this.notifier.removePropertyChangeListener(listener);
	}

	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		this.notifier.addPropertyChangeListener(propertyName, listener);
	}
	
	public PropertyChangeListener[] getPropertyChangeListeners(String propertyName) {
		return this.notifier.getPropertyChangeListeners(propertyName);
	}
	
	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
	    this.notifier.removePropertyChangeListener(propertyName, listener);
	}
	

	/**
	 * New document action.
	 */
	public static class NewDocumentAction extends AbstractAction {
		/** Action ID. */
		public static final String ACTION_ID = "newDocument";

		private static final long serialVersionUID = -3839082790538196785L;

		@Override
		public void actionPerformed(ActionEvent e) {
			// Every action reads its application from the value stored under
			// PROPERTY_KEY_APP_INSTANCE, so that value must be put on the action before it is
			// used.
			AlchemistApplication app = (AlchemistApplication)getValue(AlchemistApplication.PROPERTY_KEY_APP_INSTANCE);
			
			if (app.isDocumentChanged()) {
				int result = JOptionPane.showConfirmDialog(app.getApplicationFrame(), "Do you want to save changes?", "Create New Document", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);

				// Cancel aborts the new document. No discards the changes, and Yes saves through
				// the selector first, which may open a Save As dialog.
				if (result == JOptionPane.CANCEL_OPTION || result == JOptionPane.CLOSED_OPTION)
					return;
				else if (result == JOptionPane.YES_OPTION) {
					app.saveDocumentActionSelector();
					if (app.isDocumentChanged())
						return;
				}
			}

			app.newDocumentActionHandler();
		}
		
	}

	/**
	 * Open document action.
	 */
	public static class OpenDocumentAction extends AbstractAction {
		/** Action ID. */
		public static final String ACTION_ID = "openDocument";

		private static final long serialVersionUID = -3077101533489465876L;

		@Override
		public void actionPerformed(ActionEvent e) {
			AlchemistApplication app = (AlchemistApplication)getValue(AlchemistApplication.PROPERTY_KEY_APP_INSTANCE);
			if (app.isDocumentChanged()) {
				int result	    = JOptionPane.showConfirmDialog(app.getApplicationFrame(), "Do you want to save changes?", "Open Document", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
				if (result == JOptionPane.CANCEL_OPTION || result == JOptionPane.CLOSED_OPTION) {
					return;
				} else if (result == JOptionPane.YES_OPTION) {
					app.saveDocumentActionSelector();
					if (app.isDocumentChanged())
						return;
				}
			}

			String path = app.showOpenDialog();

			// Only a readable file is opened. The content is disabled with the wait animation
			// during the open and is always re-enabled afterwards on this path.
			if (path != null && new File(path).canRead()) {
				app.disableContent(true);
				app.openDocumentActionHandler(path);
				app.enableContent();
			}

		}
	}

	/**
	 * Save document action.
	 */
	public static class SaveDocumentAction extends AbstractAction {
		/** Action ID. */
		public static final String ACTION_ID = "saveDocument";

		private static final long serialVersionUID = 8876874402609783013L;

		@Override
		public void actionPerformed(ActionEvent e) {
			AlchemistApplication app = (AlchemistApplication)getValue(AlchemistApplication.PROPERTY_KEY_APP_INSTANCE);
			app.saveDocumentActionSelector();
		}
	}

	/**
	 * Save document as action.
	 */
	public static class SaveDocumentAsAction extends AbstractAction {

		private static final long serialVersionUID = -907903154360820879L;

		/** Action ID. */
		public static final String ACTION_ID = "saveDocumentAs";

		@Override
		public void actionPerformed(ActionEvent e) {
			AlchemistApplication app = (AlchemistApplication) getValue(AlchemistApplication.PROPERTY_KEY_APP_INSTANCE);
			app.saveDocumentAsActionHandler();
		}
	}

	/**
	 * About action.
	 */
	public static class AboutAction extends AbstractAction {

		private static final long serialVersionUID = -2737789389723967011L;

		/** Action ID. */
		public static final String ACTION_ID = "about";

		@Override
		public void actionPerformed(ActionEvent e) {
			AlchemistApplication app = (AlchemistApplication) getValue(AlchemistApplication.PROPERTY_KEY_APP_INSTANCE);
			app.aboutActionHandler();
		}
	}

	/**
	 * Exit application action.
	 */
	public static class ExitApplicationAction extends AbstractAction {

		private static final long serialVersionUID = -8963958737852702895L;

		/** Action ID. */
		public static final String ACTION_ID = "exitApplication";

		@Override
		public void actionPerformed(ActionEvent e) {
			AlchemistApplication app = (AlchemistApplication) getValue(AlchemistApplication.PROPERTY_KEY_APP_INSTANCE);
			app.exitProgramActionHandler();
		}
	}

	/**
	 * Help action.
	 */
	public static class HelpAction extends AbstractAction {

		private static final long serialVersionUID = 7756132244804825111L;

		/** Action ID. */
		public static final String ACTION_ID = "help";

		@Override
		public void actionPerformed(ActionEvent e) {
			AlchemistApplication app = (AlchemistApplication) getValue(AlchemistApplication.PROPERTY_KEY_APP_INSTANCE);
			// Unlike the other actions, help tolerates a missing application instance and then
			// does nothing.
			if (app != null)
				app.helpActionHandler();
		}
	}

	protected void setDisabledImage(Image disabledImage) {
		this.disabledImage = disabledImage;
	}

	protected Image getDisabledImage() {
		return this.disabledImage;
	}

	protected void setAppFrame(JFrame appFrame) {
		this.appFrame = appFrame;
	}

	protected JFrame getAppFrame() {
		return appFrame;
	}

	protected void setProgressBarMonitor(AlchemistProgressMonitor progressBarMonitor) {
		this.progressBarMonitor = progressBarMonitor;
	}

	protected AlchemistProgressMonitor getProgressBarMonitor() {
		return progressBarMonitor;
	}

	protected void setProgressBarTimer(Timer progressBarTimer) {
		this.progressBarTimer = progressBarTimer;
	}

	protected Timer getProgressBarTimer() {
		return progressBarTimer;
	}
}
