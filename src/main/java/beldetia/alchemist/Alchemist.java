package beldetia.alchemist;

import beldetia.alchemist.utils.AlchemistGraphicsUtilities;
import beldetia.alchemist.utils.AlchemistLabel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.FileNotFoundException;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.border.EtchedBorder;

/**
 * <p>
 * Title: Alchemist
 * </p>
 * <p>
 * Description:
 * Wizard-style application window with a sidebar, navigation buttons and an exchangeable main page.
 * Navigation button events are handled by the AlchemistController.
 * </p>
 */

public class Alchemist extends MarvinBasedAlchemistApplication {

    /**
     * Action name for window closing. It is not referenced in this class.
     */
    public static final String WINDOW_CLOSING_ACTION = "WINDOW_CLOSING";

    /** Width of the sidebar when in the expanded state. */
    private static final int SIDEBAR_NORMAL_WIDTH = 150;
    /** Width of the sidebar when in the collapsed state. */
    private static final int SIDEBAR_COLLAPSED_WIDTH = 30;
    /** Default text for help link. */
    private static final String HELP_LABEL_TEXT = "Online Help";
    /** Default text for license handler info. */
    private static final String LICENSE_LABEL_TEXT = "License Manager";
    /** Default text for sidebar toggling icon. */
    private static final String HIDE_SIDEBAR_LABEL_TEXT = "Hide Sidebar";

    /* AlchemistController for navigation actions. */
    private AlchemistController controller;

    /* Panel for main content. */
    private JPanel jContentPane = null;
    /* Panel for the main window. */
    private JPanel pnlHolder = null;
    /* Back button. */
    private JButton buttBack = null;
    /* Cancel button. */
    private JButton buttCancel = null;
    /* Next button. */
    private JButton buttNext = null;
    /* Finish button. */
    private JButton buttFinish = null;
    /* Panel to hold the buttons. */
    private JPanel pnlNavigation = null;
    /* Panel containing program specific components. */
    private JPanel pnlMain = null;
    /* Panel for innermost functions. */
    private JRootPane innerRootPane = null;
    /* Text on buttBack in first state. */
    public static final String BUTTON_BACK_DEFAULT = "< Back";
    /* Text on buttNext in first state. */
    public static final String BUTTON_NEXT_DEFAULT = "Next >";
    /* Text on buttFinish in first state. */
    public static final String BUTTON_FINISH_DEFAULT = "Finish";
    /* Text on buttCancel in first state. */
    public static final String BUTTON_CANCEL_DEFAULT = "Cancel";
    /* Text on buttCancel in the last state. */
    public static final String BUTTON_CANCEL_LASTPAGE = "Close";

    /* The sidebar panel (located left side of the main window). */
    private JPanel sidebar = null;

    /* Online help link in the sidebar. */
    private AlchemistLabel helpLabel = null;
    /* License Manager in the sidebar. */
    private AlchemistLabel licenseLabel = null;
    /* Label used to collapse the sidebar. */
    private AlchemistLabel toggleSidebarLabel = null;
    /* True, if the sidebar navigation is hidden. */
    protected boolean navCollapsed;
    /* Sidebar panel gradient part 1. */
    private Color sidebarBgr1 = AlchemistGraphicsUtilities.ALCHEMIST_SIDEBAR_BGR_GRADIENT1;
    /* Sidebar panel gradient part 2. */
    private Color sidebarBgr2 = AlchemistGraphicsUtilities.ALCHEMIST_SIDEBAR_BGR_GRADIENT2;
    /* True, when the closing button is set so. */
    private boolean lastPageMode = false;

    /**
     * Constructor, calling the super class's constructor and creates the application window.
     * Sets the parameter controller.
     *
     * @param title
     *            Application title.
     * @param controller
     *            The controller responsible for the handling of navigation button events.
     */
    public Alchemist(String title, AlchemistController controller) {
        // Delegates with a null icon, so the frame keeps its default icon.
        this(title, null, controller);
    }

    /**
     * Constructor, calling the super class's constructor and creates the application window.
     * Sets the parameter controller. Also sets icon image for the Alchemist.
     *
     * @param title
     *            Application title.
     * @param icon
     *            Icon for the application frame.
     * @param controller
     *            The controller responsible for the handling of navigation button events.
     */
    public Alchemist(String title, Image icon, AlchemistController controller) {
        super(title);
        if ((icon) != null) {
            getApplicationFrame().setIconImage(icon);
        }
        // The controller must be set before initialize(), because building the buttons reads its
        // action constants and building the help label calls getHelpURL().
        setController(controller);
        initialize();
    }

    /**
     * Lays out the content pane and adds the panel created by getJContentPane.
     */
    private void initialize() {
        // The whole wizard layout hangs off this single centered panel. The sidebar, navigation
        // bar and page area are all created lazily through getJContentPane().
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(getJContentPane(), BorderLayout.CENTER);
    }

    /**
     * Initializes the content pane when it is accessed for the first time.
     */
    public JPanel getJContentPane() {
        // Lazily builds the panel once. Later calls return the same instance, so the sidebar,
        // holder and navigation panels are each created only once.
        if (jContentPane == null) {
            jContentPane = new JPanel();
            jContentPane.setLayout(new BorderLayout());
            // Sets both minimum and preferred size to 640x480, so the layout never asks for a
            // smaller content area than that.
            jContentPane.setMinimumSize(new Dimension(640, 480));
            jContentPane.setPreferredSize(new Dimension(640, 480));
            jContentPane.add(getPnlHolder(), BorderLayout.CENTER);
            jContentPane.add(getPnlNavigation(), BorderLayout.SOUTH);
            jContentPane.add(getSidebar(), BorderLayout.WEST);
        }
        return jContentPane;
    }

    /**
     * Sets the new color of the sidebar.
     *
     * @param color_gradient1
     *            The top color of the gradient.
     * @param color_gradient2
     *            The bottom color of the gradient.
     */
    public void setSidebarBackground(Color color_gradient1, Color color_gradient2) {
        // Both colors are stored before repainting, so a single repaint shows the new gradient.
        setSidebarBgr1(color_gradient1);
        setSidebarBgr2(color_gradient2);
        getSidebar().repaint();
    }

    /**
     * Returns with the current top color of the sidebar.
     */
    public Color getSidebarTopBackground() {
        return getSidebarBgr1();
    }

    /**
     * Returns with the current bottom color of the sidebar.
     */
    public Color getSidebarBottomBackground() {
        return getSidebarBgr2();
    }

    /**
     * Creates the panel which holds the entire window. This panel will expose the innerRootPane in its
     * Center.
     */
    private JPanel getPnlHolder() {
        // The holder is transparent, so the content pane shows through. It receives the banner in
        // NORTH and the inner root pane in CENTER.
        if (pnlHolder == null) {
            pnlHolder = new JPanel();
            pnlHolder.setLayout(new BorderLayout());
            pnlHolder.setOpaque(false);
            pnlHolder.add(getInnerRootPane(), BorderLayout.CENTER);
        }
        return pnlHolder;
    }

    /**
     * Initializes a JRootPane which will contain the main panel.
     */
    private JRootPane getInnerRootPane() {
        // Pages are swapped into the CENTER of this root pane by setPage().
        if (innerRootPane == null) {
            innerRootPane = new JRootPane();
            innerRootPane.setLayout(new BorderLayout());
            innerRootPane.setOpaque(false);
            innerRootPane.add(getPnlMain(), BorderLayout.CENTER);
        }
        return innerRootPane;
    }

    /**
     * Initializes back button
     */
    private JButton getButtBack() {
        if (buttBack == null) {
            // The button is created from the controller's action, so clicks reach the controller.
            // The label text is then replaced with the wizard default.
            buttBack = new JButton(getController().BACK_ACTION);
            buttBack.setText(BUTTON_BACK_DEFAULT);
        }
        return buttBack;
    }

    /**
     * Initializes cancel button
     */
    private JButton getButtCancel() {
        if (buttCancel == null) {
            buttCancel = new JButton(getController().CANCEL_ACTION);
            buttCancel.setText(BUTTON_CANCEL_DEFAULT);
        }
        return buttCancel;
    }

    /**
     * Initializes next button
     */
    private JButton getButtNext() {
        if (buttNext == null) {
            buttNext = new JButton(getController().NEXT_ACTION);
            buttNext.setText(BUTTON_NEXT_DEFAULT);
        }
        return buttNext;
    }

    /**
     * Initializes finish button
     */
    private JButton getButtFinish() {
        if (buttFinish == null) {
            buttFinish = new JButton(getController().FINISH_ACTION);
            buttFinish.setText(BUTTON_FINISH_DEFAULT);
        }
        return buttFinish;
    }

    /**
     * Initializes navigation panel with back/next/finish/cancel buttons.
     */
    private JPanel getPnlNavigation() {
        if (pnlNavigation == null) {
            pnlNavigation = new JPanel();
            // Inside this getter the field is already assigned, so the recursive call returns the
            // panel being built rather than creating a second one.
            pnlNavigation.setLayout(new BoxLayout(getPnlNavigation(), BoxLayout.LINE_AXIS));
            pnlNavigation.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createEtchedBorder(EtchedBorder.LOWERED),
                    BorderFactory.createEmptyBorder(0, 0, 0, 10)));
            pnlNavigation.setMaximumSize(new Dimension(33191, 40));
            pnlNavigation.setPreferredSize(new Dimension(304, 40));
            pnlNavigation.setMinimumSize(new Dimension(304, 40));
            // With right-to-left orientation the first added component sits at the right edge. The
            // buttons below are added as Cancel, Finish, Next, Back, so they appear left to right
            // as Back, Next, Finish, Cancel.
            pnlNavigation.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
            pnlNavigation.setAlignmentY(0.47826087F);
            pnlNavigation.add(getButtCancel(), null);
            pnlNavigation.add(getButtFinish(), null);
            pnlNavigation.add(getButtNext(), null);
            pnlNavigation.add(getButtBack(), null);
        }
        return pnlNavigation;
    }

    /**
     * Initializes the main panel. This component will be placed on the inner root pane.
     */
    private JPanel getPnlMain() {
        // This is a transparent placeholder. setPage() later replaces it with the real page.
        if (pnlMain == null) {
            pnlMain = new JPanel();
            pnlMain.setOpaque(false);
        }
        return pnlMain;
    }

    /**
     * Sets the banner for the Alchemist.
     */
    public void setBanner(AlchemistBanner ab) {
        // This relies on pnlHolder having been created by the constructor. Calling it again adds
        // another component to NORTH, and BorderLayout shows only the latest one.
        pnlHolder.add(ab, BorderLayout.NORTH);
        // update the panel
        pnlHolder.validate();
        pnlHolder.updateUI();
    }

    /**
     * Sets the page for the main view.
     */
    public void setPage(AlchemistPage ap) {
        // The current page must be removed first. Otherwise two components would compete for the
        // CENTER slot of the root pane.
        innerRootPane.remove(pnlMain);
        pnlMain = ap;
        innerRootPane.add(pnlMain, BorderLayout.CENTER);

        // update the panel
        pnlHolder.validate();
        pnlHolder.updateUI();
    }

    /**
     * Creates the label by which the user can access the license handler.
     */
    protected AlchemistLabel getLicenseLabel() {
        if (licenseLabel == null) {
            // The width is capped at the normal sidebar width so the label cannot stretch the
            // sidebar's box layout.
            licenseLabel = new AlchemistLabel(LICENSE_LABEL_TEXT, 5, 0,
                    "/com/beldetia/icons/common/licensekey16.png");
            licenseLabel.setMaximumSize(new Dimension(SIDEBAR_NORMAL_WIDTH, 0));
            licenseLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            licenseLabel.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent me) {
                    licenseManagerActionHandler();
                }
            });
        }
        return licenseLabel;
    }

    /**
     * Returns true if the license manager label is visible.
     */
    public boolean isLicenseHandlerLabelVisible() {
        return getLicenseLabel().isVisible();
    }

    public void setLicenseHandlerLabelVisible(boolean f) {
        getLicenseLabel().setVisible(f);
    }

    /**
     * Gets the initial online help label.
     */
    protected AlchemistLabel getHelpLabel() {
        if (helpLabel == null) {
            helpLabel = new AlchemistLabel(HELP_LABEL_TEXT, 5, 0,
                    "/com/beldetia/icons/common/help16.png");
            helpLabel.setMaximumSize(new Dimension(SIDEBAR_NORMAL_WIDTH, 0));
            helpLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            helpLabel.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent me) {
                    getController().popupHelpInBrowser();
                }
            });
            // If getHelpURL() == null, that means that the adapter does not support / provide online help.
            // In this case, Alchemist should hide the help link.
            if (getController().getHelpURL() == null) {
                helpLabel.setVisible(false);
            }
        }
        return helpLabel;
    }

    /**
     * Gets the label by which the sidebar navigation can be collapsed.
     */
    protected AlchemistLabel getToggleSidebarLabel() {
        if (toggleSidebarLabel == null) {
            toggleSidebarLabel = new AlchemistLabel(HIDE_SIDEBAR_LABEL_TEXT, 5, 0,
                    "/beldetia/alchemist/images/collapse.gif");
            toggleSidebarLabel.setMaximumSize(new Dimension(SIDEBAR_NORMAL_WIDTH, 0));
            toggleSidebarLabel.setToolTipText("Shows or Hides the Sidebar");
            toggleSidebarLabel.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent me) {
                    // first set the labels' text
                    if (navCollapsed) {
                        getToggleSidebarLabel().setText(HIDE_SIDEBAR_LABEL_TEXT);
                        getLicenseLabel().setText(LICENSE_LABEL_TEXT);
                        if (getController().getHelpURL() != null) {
                            getHelpLabel().setText(HELP_LABEL_TEXT);
                        }
                        getToggleSidebarLabel().setIcon(
                                new ImageIcon(getClass().getResource("/beldetia/alchemist/images/" + "collapse.gif")));
                    } else {
                        // When collapsing, texts are blanked so only icons fit in the narrow
                        // width.
                        getToggleSidebarLabel().setText("");
                        getLicenseLabel().setText("");
                        if (getController().getHelpURL() != null) {
                            getHelpLabel().setText("");
                        }
                        getToggleSidebarLabel().setIcon(
                                new ImageIcon(getClass().getResource("/beldetia/alchemist/images/" + "expand.gif")));
                    }

                    // then change the width of the sidebar
                    getSidebar().setPreferredSize(new Dimension((navCollapsed) ? SIDEBAR_NORMAL_WIDTH : SIDEBAR_COLLAPSED_WIDTH, 0));
                    navCollapsed = !navCollapsed;

                    // now set the navigation label's texts
                    {
                        // Only progress labels are told the new state. Glue, struts and the other
                        // labels are left unchanged.
                        for (int index = 0; index < getSidebar().getComponentCount(); index++) {
                            Component c = getSidebar().getComponent(index);
                            if (c instanceof AlchemistProgressLabel) {
                                ((AlchemistProgressLabel) c).setCollapsed(navCollapsed);
                            }
                        }
                        // updateUI refreshes the sidebar so the new width and label texts take
                        // effect on screen.
                        getSidebar().updateUI();
                    }
                }
            });
        }
        return toggleSidebarLabel;
    }

    /**
     * Sets the progress objects of the pages.
     *
     * @param ajl
     *            List of AlchemistProgressLabels.
     */
    public void setProgressObjects(List<AlchemistProgressLabel> ajl) {
        // start by removing the current components
        Component[] c = getSidebar().getComponents();
        // All existing children are cleared, including the help, license and toggle labels from an
        // earlier call, so repeated calls do not duplicate them.
        for (int index = 0; index < c.length; index++) {
            getSidebar().remove(c[index]);
        }

        // then add
        for (Iterator<AlchemistProgressLabel> i = ajl.iterator(); i.hasNext();) {
            AlchemistProgressLabel next = i.next();
            getSidebar().add(next);
        }
        // The glue pushes the help, license and toggle labels to the bottom, below the page
        // progress labels. There is a 2-pixel strut between each of them.
        getSidebar().add(Box.createVerticalGlue());
        // then the help + licesense + toggle navigation
        getSidebar().add(getHelpLabel());
        getSidebar().add(Box.createVerticalStrut(2));
        getSidebar().add(getLicenseLabel());
        getSidebar().add(Box.createVerticalStrut(2));
        getSidebar().add(getToggleSidebarLabel());
    }

    /**
     * Handles the exit request from the menubar. Checks to see if the user wants to exit. If they click yes,
     * the program is terminated.
     */
    protected void exitProgramActionHandler() {
        // Nothing happens unless frameClosing() approves. Properties are saved only when a path
        // exists, and a FileNotFoundException does not stop the exit.
        if (frameClosing()) {
            // save the properties
            try {
                String pPath = getPropertyFilePath();
                if (pPath != null) {
                    appState.saveProperties(pPath);
                }
            } catch (FileNotFoundException fnf) {
            }
            // The controller is notified before the frame is disposed and the JVM exits with
            // status 0.
            getController().cancelPressed();
            getApplicationFrame().dispose();

            // end the program
            System.exit(0);
        }
    }

    /**
     * Gets the sidebar
     */
    protected JPanel getSidebar() {
        if (sidebar == null) {
            sidebar = new JPanel() {
                private static final long serialVersionUID = 2236760946372011017L;

                protected void paintComponent(Graphics g) {
                    // The painting works on a copy of the Graphics, which is disposed afterwards,
                    // so the paint change does not leak to child painting.
                    Graphics2D g2 = (Graphics2D) g.create();
                    // The gradient runs vertically from the top color at y=0 to the bottom color
                    // at the panel height. For example, a 600-pixel-tall panel blends over 600
                    // pixels.
                    GradientPaint p = new GradientPaint(0, 0, getSidebarBgr1(), 0, getSidebar().getHeight(),
                            getSidebarBgr2());
                    g2.setPaint(p);
                    g2.fill(getSidebar().getBounds());
                    g2.dispose();
                }
            };

            sidebar.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            sidebar.setLayout(new BoxLayout(sidebar, BoxLayout.Y_AXIS));
            // A height of 0 leaves the height to the parent's BorderLayout WEST slot. Only the
            // width, normally 150, is requested.
            sidebar.setPreferredSize(new Dimension(SIDEBAR_NORMAL_WIDTH, 0));
        }
        return sidebar;
    }

    /**
     * Sets the last page mode. In last page mode the cancel button reads "Close" instead of "Cancel".
     *
     * @param lastpageMode
     *            True if the current page to be displayed is the last page.
     */
    public void setLastPageMode(boolean lastpageMode) {
        // set the close button's text
        lastPageMode = lastpageMode;
        // Only the cancel button text changes. Its action stays the controller's cancel action.
        getButtCancel().setText(lastpageMode ? BUTTON_CANCEL_LASTPAGE : BUTTON_CANCEL_DEFAULT);
    }

    /**
     * Returns true if the last page mode is set.
     */
    public boolean isLastPageMode() {
        return lastPageMode;
    }

    /**
     * Returns with the apps default dimensions.
     */
    protected Dimension getDefaultWindowSize() {
        // The default window is 1024x768, larger than the 640x480 content minimum.
        return new Dimension(1024, 768);
    }

    /**
     * Callback method invoked when the user finishes the license management. The Alchemist will invoke the
     * licenseManagerInvoked() method of the controller.
     */
    protected void licenseManagerClosed() {
        // The superclass handling runs first, then the controller is notified.
        super.licenseManagerClosed();
        getController().licenseManagerInvoked();
    }

    protected void setController(AlchemistController controller) {
        this.controller = controller;
    }

    protected AlchemistController getController() {
        return controller;
    }

    protected void setSidebarBgr1(Color sidebarBgr1) {
        this.sidebarBgr1 = sidebarBgr1;
    }

    protected Color getSidebarBgr1() {
        return sidebarBgr1;
    }

    protected void setSidebarBgr2(Color sidebarBgr2) {
        this.sidebarBgr2 = sidebarBgr2;
    }

    protected Color getSidebarBgr2() {
        return sidebarBgr2;
    }
}
