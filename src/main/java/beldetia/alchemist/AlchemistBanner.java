package beldetia.alchemist;

import beldetia.alchemist.utils.AlchemistBrowserLauncher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * Banner panel offered to the Alchemist Window for, well, nice look'n'feel.
 */

public class AlchemistBanner extends javax.swing.JPanel {
    private static final long serialVersionUID = 6880633873706063894L;
    private Image leftImage = null;
    private Image expandableImage = null;
    private Image rightImage = null;
    private JPanel leftPanel = null;
    private JPanel expandablePanel = null;
    private JPanel rightPanel = null;

    /**
     * Creates the banner from the images found at the given resource paths. The order to be used: leftpath,
     * expandablepath, rightpath.
     *
     * @param leftPath
     *            Path of the left image.
     * @param expandablePath
     *            Path of the expandable midpoint image.
     * @param rightPath
     *            Path of the right image.
     * @param urlToBrowse
     *            URL to browser when the user clicks on the banner.
     */
    public AlchemistBanner(String leftPath, String expandablePath, String rightPath, final String urlToBrowse) {
        // Images must be fully loaded before createPanels(), because it reads their width and
        // height for the preferred sizes.
        loadImages(leftPath, expandablePath, rightPath);

        this.setLayout(new BorderLayout());
        this.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 5, 0, 5),
                BorderFactory.createMatteBorder(1, 1, 1, 1, Color.GRAY)));
        this.setOpaque(false);
        // The hand cursor and click handler are installed only when a URL is given. With null the
        // banner is not clickable.
        if (urlToBrowse != null) {
            this.setCursor(new Cursor(Cursor.HAND_CURSOR));
            this.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent me) {
                    AlchemistBrowserLauncher.launchBrowser(urlToBrowse);
                }
            });
        }

        createPanels();

        // finally add to the screen
        if (leftPanel != null) {
            add(leftPanel, BorderLayout.WEST);
        }
        if (expandablePanel != null) {
            add(expandablePanel, BorderLayout.CENTER);
        }
        if (rightPanel != null) {
            add(rightPanel, BorderLayout.EAST);
        }
    }

    /**
     * Loads images and mediatracks them.
     */
    private void loadImages(String leftPath, String expandablePath, String rightPath) {
        // media trackers to track the load state of the images
        MediaTracker mt = new MediaTracker(this);

        // look up the image resources
        URL urlleft = getClass().getResource(leftPath);
        // Each path is resolved relative to this class. A part whose resource is missing keeps a
        // null image.
        URL urlexp = getClass().getResource(expandablePath);
        URL urlright = getClass().getResource(rightPath);

        // then load the ones that were found
        if (urlleft != null) {
            setLeftImage(getToolkit().getImage(urlleft));
            mt.addImage(getLeftImage(), 0);
        }
        if (urlexp != null) {
            setExpandableImage(getToolkit().getImage(urlexp));
            mt.addImage(getExpandableImage(), 1);
        }
        if (urlright != null) {
            setRightImage(getToolkit().getImage(urlright));
            mt.addImage(getRightImage(), 2);
        }

        // wait for the images to get loaded
        try {
            // This blocks until every tracked image finishes loading or fails. An interrupt ends
            // the wait early without reporting.
            mt.waitForAll();
        } catch (InterruptedException ie) {
        }

    }

    /**
     * Creates the left panel, right panel and the expandable panel for this banner view.
     */
    private void createPanels() {
        // create the left, expandable and right side ones
        if (getLeftImage() != null) {
            leftPanel = new JPanel() {
                private static final long serialVersionUID = 3587696449122557203L;

                public void paintComponent(Graphics g) {
                    // The image is drawn before super.paintComponent. Because the panel is
                    // non-opaque, super does not fill the background, so the image stays visible.
                    g.drawImage(getLeftImage(), 0, 0, null);
                    super.paintComponent(g);
                }
            };
            // The panel takes the image's natural size. This relies on loading having completed,
            // since an unloaded image reports -1.
            leftPanel.setPreferredSize(new Dimension(getLeftImage().getWidth(null), getLeftImage().getHeight(null)));
            leftPanel.setOpaque(false);
        }
        if (getExpandableImage() != null) {
            // No preferred size is set here. The CENTER slot gives this panel the remaining width,
            // and the image is stretched to fill it.
            expandablePanel = new JPanel() {
                private static final long serialVersionUID = 7734228625207475209L;

                public void paintComponent(Graphics g) {
                    Dimension d = getSize();

                    g.drawImage(getExpandableImage(), 0, 0, d.width, d.height, null);
                    // Opacity is turned off before super.paintComponent, so even the first paint
                    // does not clear the stretched image with the background color.
                    setOpaque(false);

                    super.paintComponent(g);
                }
            };
        }
        if (getRightImage() != null) {
            rightPanel = new JPanel() {
                private static final long serialVersionUID = 3767710601809239111L;

                public void paintComponent(Graphics g) {
                    g.drawImage(getRightImage(), 0, 0, null);
                    super.paintComponent(g);
                }
            };
            rightPanel.setPreferredSize(new Dimension(getRightImage().getWidth(null), getRightImage().getHeight(null)));
            rightPanel.setOpaque(false);
        }
    }

    protected void setLeftImage(Image leftImage) {
        this.leftImage = leftImage;
    }

    protected Image getLeftImage() {
        return leftImage;
    }

    protected void setExpandableImage(Image expandableImage) {
        this.expandableImage = expandableImage;
    }

    protected Image getExpandableImage() {
        return expandableImage;
    }

    protected void setRightImage(Image rightImage) {
        this.rightImage = rightImage;
    }

    protected Image getRightImage() {
        return rightImage;
    }
}
