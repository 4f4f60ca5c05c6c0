/*
 * Shows a Swing window that lists a fixed set of applications, each with an icon and label, and
 * starts the chosen one by reflection on a separate thread. main must fill the static launchables
 * array before any launcher is built, because the constructor builds the panel, list and buttons
 * and then copies that array into the list model. A first command-line argument that matches an
 * item's parameter, ignoring case, starts that item without showing the window. Double-click,
 * Enter and the Launch button all call launch, which hides the window and starts the selected
 * item.
 */
package beldetia.alchemist.utils;

import beldetia.alchemist.configbuilder.standardizer.StandardizerConfigBuilderAlchemist;
import beldetia.alchemist.moleculeeditor.MoleculeFileEditorAlchemist;
import beldetia.alchemist.reactor.ReactorAlchemist;
import beldetia.alchemist.reactor.reactioneditor.ReactionEditorAlchemist;
import beldetia.license.LicenseHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Constructor;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;

public class AlchemistLauncher extends JFrame {

	private static final long serialVersionUID = 3343421093394560591L;

	private static final String TITLE = "BeldeTia Alchemist - Launcher";

	/**
	 * Shared by all instances and null until main assigns it; loadLauncherProperties and launch
	 * both index it, so it must be set before the constructor runs.
	 */
	private static LaunchableListItem[] launchables = null;

	private JPanel jPanel = null;

	private JScrollPane jScrollPane = null;

	private JList lstLaunchables = null;

	private JPanel pnlMenu = null;

	private JButton buttLaunch = null;

	private JButton buttCancel = null;

	private static class LaunchableRenderer extends DefaultListCellRenderer {   

		private static final long serialVersionUID = -1192886586283538573L;

		public Component getListCellRendererComponent(JList list, 
				Object value, 
				int index, 
				boolean isSelected, 
				boolean cellHasFocus) {
			// The default renderer sets the selection and focus colours first; only the icon and
			// text are then replaced. Values of any other type keep the default toString text.
			JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			if (value instanceof LaunchableListItem) {
				LaunchableListItem listItem = (LaunchableListItem) value;
				label.setIcon(listItem.getIcon());
				label.setText(listItem.getDisplayName());
			}

			return label;
		}
	}

	private static class LaunchableListItem {

		private final String displayName;

		private final Icon icon;

		private final String commandLineParam;

		private final Class<?> itemClass;

		public LaunchableListItem(Class<?> itemClass, String displayName, String imagePath, String commandLineParam) {
			this.itemClass = itemClass;
			this.displayName = displayName;
			// A path starting with "/" is looked up from the classpath root. When the lookup
			// returns null, a blank 32x32 image is used instead, so every row keeps the same icon
			// size.
			URL url = getClass().getResource(imagePath);
			if (url != null) {
				this.icon = new ImageIcon(url);
			} else {
				this.icon = new ImageIcon(new BufferedImage(32,32,BufferedImage.TYPE_4BYTE_ABGR));
			}
			this.commandLineParam = commandLineParam;
		}

		public String getCommandLineParam() {
			return commandLineParam;
		}

		public String getDisplayName() {
			return displayName;
		}

		public Icon getIcon() {
			return icon;
		}
		
		public Class<?> getItemClass() {
			return itemClass;
		}
		
		/**
		 * Instantiates the item class through its no-argument constructor
		 * and launches it on a new thread.
		 */
		public void createAndRun() {
			// The instance is built off the calling thread, which is the event dispatch thread
			// when the launch comes from the window.
			Thread launchThread = new Thread(new Runnable() {
				public void run() {
					// The applications' constructors already build sketch panes, so the GUI licence
					// environment their own mains set is set before the instance is made.
					LicenseHandler.getInstance().setGlobalLicenseEnvironment("BeldeTiaGUILicenseEnvironment");
					// Only public constructors are returned, and a class can have at most one
					// without parameters, so at most one instance is created. If there is none,
					// nothing is created and nothing is reported.
					Constructor<?>[] constructors = itemClass.getConstructors();
					for (int i = 0; i < constructors.length; i++) {
						if (constructors[i].getParameterTypes().length == 0) {
							try {
								// Any failure is printed and then ignored, including a
								// ClassCastException when the class does not implement
								// AlchemistLaunchable.
								AlchemistLaunchable launchable =(AlchemistLaunchable) constructors[i].newInstance(new Object[0]);
								launchable.launch();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				};
			});
			
			launchThread.start();
			
		}
	}

	public AlchemistLauncher() {
		super();
		initialize();
	}

	/**
	 * The array is copied into the model in order, so list index i refers to launchables[i]. The
	 * first row is selected so that Launch works at once. An empty array leaves nothing selected
	 * and disables Launch.
	 */
	private void loadLauncherProperties() {
		for (int i = 0; i < launchables.length; i++) {
			((DefaultListModel)lstLaunchables.getModel()).add(i, launchables[i]);
		}
		if (lstLaunchables.getModel().getSize() > 0) {
			lstLaunchables.setSelectedIndex(0);
		} else {
			buttLaunch.setEnabled(false);
		}
	}

	private void initialize() {
		this.setSize(new Dimension(413, 275));
		this.setContentPane(getJPanel());
		// A null argument centres the window on the screen. This uses the size, which is set two
		// lines earlier.
		this.setLocationRelativeTo(null);
		this.setDefaultCloseOperation(EXIT_ON_CLOSE);
		this.setTitle(TITLE);
		loadLauncherProperties();
	}

	private JPanel getJPanel() {
		if (jPanel == null) {
			jPanel = new JPanel();
			jPanel.setLayout(new BorderLayout());
			jPanel.add(getJScrollPane(), BorderLayout.CENTER);
			jPanel.add(getPnlMenu(), BorderLayout.SOUTH);
		}
		return jPanel;
	}

	private JScrollPane getJScrollPane() {
		if (jScrollPane == null) {
			jScrollPane = new JScrollPane();
			jScrollPane.setViewportView(getJList());
			jScrollPane.setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createEmptyBorder(10, 10, 10, 10), 
					BorderFactory.createLineBorder(Color.GRAY)));
		}
		return jScrollPane;
	}

	private JList getJList() {
		if (lstLaunchables == null) {
			lstLaunchables = new JList<LaunchableListItem>();
			lstLaunchables.setModel(new DefaultListModel<LaunchableListItem>());
			lstLaunchables.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			lstLaunchables.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					// Only a left-button double-click launches. The first click of the pair has
					// already selected the row.
					if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
						launch(lstLaunchables.getSelectedIndex());
					}
				};
			});

			lstLaunchables.addKeyListener(new KeyAdapter() {
				@Override
				public void keyTyped(KeyEvent e) {
					// keyTyped reports the Enter key as the character '\n'.
					if (e.getKeyChar() == '\n') {
						launch(lstLaunchables.getSelectedIndex());
					}
				}
			});
			lstLaunchables.setCellRenderer(new LaunchableRenderer());

		}
		return lstLaunchables;
	}

	private JPanel getPnlMenu() {
		if (pnlMenu == null) {
			// One row of two equal-width cells, so both buttons get the same width with 10 pixels
			// between them.
			GridLayout gridLayout = new GridLayout();
			gridLayout.setRows(1);
			gridLayout.setVgap(0);
			gridLayout.setHgap(10);
			gridLayout.setColumns(2);
			pnlMenu = new JPanel();
			pnlMenu.setBorder(BorderFactory.createEmptyBorder(5, 15, 5, 15));
			pnlMenu.setLayout(gridLayout);
			pnlMenu.add(getButtLaunch(), null);
			pnlMenu.add(getButtCancel(), null);
		}
		return pnlMenu;
	}

	private JButton getButtLaunch() {
		if (buttLaunch == null) {
			buttLaunch = new JButton();
			buttLaunch.setText("Launch");
			buttLaunch.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					launch(lstLaunchables.getSelectedIndex());
				}
			});
		}
		return buttLaunch;
	}

	private JButton getButtCancel() {
		if (buttCancel == null) {
			buttCancel = new JButton();
			buttCancel.setText("Close");
			buttCancel.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Ends the whole JVM, including any application already started from this
					// launcher.
					Runtime.getRuntime().exit(0);
				}
			});
		}
		return buttCancel;
	}
	
	private static void createInstance() {
		AlchemistLauncher launcher = new AlchemistLauncher();
		launcher.setVisible(true);

	}

	public static void main(String[] args) {
		try {
			// If the system look and feel cannot be set, the error is ignored and the default look
			// and feel stays.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch(Exception e) {
		}

		launchables = new LaunchableListItem[] {
				new LaunchableListItem(StandardizerConfigBuilderAlchemist.class, 
						"Manage Configurations for Standardizer", "/beldetia/alchemist/images/standardizer.png","standardizerconfigbuilder"),
				new LaunchableListItem(ReactorAlchemist.class, "Reactor", "/beldetia/alchemist/images/reactor.png","reactor"),
				new LaunchableListItem(ReactionEditorAlchemist.class, "Reaction Library Editor", "/beldetia/alchemist/images/reactor.png","reactioneditor"),
				new LaunchableListItem(MoleculeFileEditorAlchemist.class, "Molecule file editor", "NOICON", "moleculeeditor"),
 				};
		// A matching first argument launches that application directly, without the launcher window.
		if (args.length > 0) {
			// The first match wins; for example, "REACTOR" matches "reactor". If no item matches,
			// execution falls through and the window is shown.
			for (int i = 0; i < launchables.length; i++) {
				if (args[0].equalsIgnoreCase(launchables[i].getCommandLineParam())) { 
					launchables[i].createAndRun();
					return;
				}
			}
		} 

		createInstance();

	}
	
	private void launch(int index) {
		// getSelectedIndex returns -1 when no row is selected, so this guard turns that case into
		// a no-op.
		if (index < 0 || index >= launchables.length) {
			return;
		}
		
		// The window is hidden, not disposed, and EXIT_ON_CLOSE only acts when the window is
		// closed. Hiding it therefore leaves the launched application running.
		this.setVisible(false);
		
		launchables[index].createAndRun();
		
	}

}
