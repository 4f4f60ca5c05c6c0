/*
 * Shows a small preview of the molecules in the file that is selected in a JFileChooser, and lets
 * the user page through them. The panel listens for the chooser's selected-file changes.
 * processFile then starts a background thread that opens a MolImporter and counts records up to
 * the preread limit, and afterwards it shows record 0 on the event thread through updateMolecule.
 * The first, previous, next and last labels, together with a press-and-hold timer, move molPos and
 * call updateMolecule, which seeks the importer to that record and recomputes which controls are
 * enabled. The fields status, forceStop, lastProcessedFile, molImporter and maxMolecules are
 * shared between the chooser listener, the loader thread and the Swing event thread.
 */
package beldetia.alchemist.utils;

import beldetia.formats.MolImporter;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Alchemist MView based accessory component for file choosers.
 */ 
public class AlchemistMViewAccessory extends JPanel implements PropertyChangeListener {

    // AUTO CHANGE DIRECTION VALUES
    private static final int AUTO_CHANGE_DISABLED = 0, AUTO_CHANGE_BACKWARD = -1, AUTO_CHANGE_FORWARD = +1;
    /**
     * setStatus handles the statuses this way: SHOWING shows the view and controls, LOADING hides
     * them and starts the wait panel, and every other value hides them and stops it. ERROR also
     * makes the container paint a grey cross with text.
     */
    private static final int STATUS_HIDDEN = -1, STATUS_SHOWING = 0, STATUS_LOADING = 1, STATUS_ERROR = 2, STATUS_NOSELECTION = 3;

    private static final long serialVersionUID = -5123713451624419144L;

    private JCheckBox chkPreview = null;
    /** The main panel containing all */
    private JPanel mainPanel = null;
    /**
     * Built in initialize with one cell; updateMolecule always places the molecule at cell 0,0.
     */
    private SimpleAlchemistMoleculeView view = null;
    /**
     * The loader currently running. processFile replaces it, and the loader's invokeLater callback
     * compares itself against this field so that a superseded loader's result is dropped.
     */
    private Thread thread;
    /**
     * Opened by the loader thread and closed before it is replaced or by close(); updateMolecule
     * seeks on it by record index.
     */
    private MolImporter molImporter = null;
    /**
     * Set before joining a running loader so that its counting loop quits early; the loader clears
     * it in its finally block.
     */
    private boolean forceStop = false;
    private AlchemistWaitPanel containerPanel = null;
    private JPanel controlPanel = null;
    private JLabel prevLabel = null;
    private JLabel nextLabel = null;
    private JLabel firstLabel = null;
    private JLabel lastLabel = null;
    private JLabel countLabel = null;
    /**
     * Zero-based index of the shown record; processFile sets it to -1 until loading finishes.
     */
    private int molPos;
    // Maximum number of molecules in the file or the number of preread molecules
    private int maxMolecules = 0;
    // Number of molecules to preread
    private int prereadLimit = 0;
    // Limit for number preread molecules has reached
    private boolean limitReached = false;
    /**
     * propertyChange checks it so that no loading is started while the user has the preview
     * switched off.
     */
    private int status = STATUS_NOSELECTION;

    // Field to hold the next molecule auto change mode
    private int autoChangeMode;
    /**
     * Set by the timer once a held button has already stepped, so that the mouseClicked that
     * follows the release does not step once more.
     */
    private boolean notClick;
    /**
     * Number of timer ticks during the current press; it shortens the next delay and is reset on
     * release.
     */
    private int delayCount;

    /** Molecule animation start delay */
    private static final int MOLECULE_AUTO_CHANGE_STARTDELAY = 600;
    /** The modulo of the delay between the last and the next molecule autochange */
    private static final int MOLECULE_AUTO_CHANGE_DELAY_MOD = (2*MOLECULE_AUTO_CHANGE_STARTDELAY)/3;

    /**
     * Left edge of the error text and bounds of one cross bar; computed on resize and read by the
     * container's paintComponent.
     */
    private int cantShowLeft = 0;
    private final Rectangle errorRect = new Rectangle(0, 0, 0, 0);
    private static final String CAN_NOT_SHOW = "Can not show";

    /**
     * File whose records are currently loaded. processFile reshows it instead of rereading it, and
     * it is cleared on error, on a forced stop and by forceMoleculeReload.
     */
    private File lastProcessedFile = null;
    /**
     * Latest regular file chosen, or null; the checkbox uses it to reload and the loader callback
     * uses it to confirm that a selection still exists.
     */
    private File selectedFile = null;

    /**
     * Clone of the shown primary molecule; it stays null while loading, after a failed read, or
     * when cloning throws.
     */
    private Molecule currentMolecule = null;

    /**
     * Creates a new instance with default preread limit of 100.
     * 
     * @param chooser JFileChooser instance, this AlchemistMViewAccessory 
     * will registers as a PropertyChangeListener to this 
     */
    public AlchemistMViewAccessory(JFileChooser chooser) {
    	this(chooser, 100);
    }

    /**
     * Creates a new instance.
     * 
     * @param chooser JFileChooser instance, this AlchemistMViewAccessory 
     * will registers as a PropertyChangeListener to this 
     * @param prereadLimit Int number indicating how many molecules to preread
     */
    public AlchemistMViewAccessory(JFileChooser chooser, int prereadLimit) {
        super();
        this.prereadLimit = prereadLimit;
        // Only SELECTED_FILE_CHANGED events from this chooser are acted on; see propertyChange.
        chooser.addPropertyChangeListener(this);
        initialize();
    }

    private void initialize() {
    	// The view must exist before getMainPanel runs, because getContainerPanel adds it and
    	// setStatus calls setVisible on it.
    	view = new SimpleAlchemistMoleculeView(1, 1, false);

        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        this.setSize(new Dimension(120, 160));
        this.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        this.setMaximumSize(new Dimension(110, 130));
        this.setMinimumSize(new Dimension(110, 130));
        this.setPreferredSize(new Dimension(120, 160));
        this.add(getMainPanel(), null);

        // Hides the view and the controls and stops the wait panel until a file is selected.
        setStatus(STATUS_NOSELECTION);

    }

    /**
     * The convenience method may be used to set component status.
     * 
     * @param status The component status value, 
     * one of <code>STATUS_HIDDEN</code>, <code>STATUS_SHOWING</code>, 
     * <code>STATUS_LOADING</code>, <code>STATUS_ERROR</code> or 
     * <code>STATUS_NOSELECTION</code> constants
     */
    private void setStatus(int status) {
    	// Stored first, because the repaint at the end makes paintComponent read it to decide
    	// whether to draw the error cross.
    	this.status = status;
    	switch (status) {
    	case STATUS_SHOWING:
    		view.setVisible(true);
    		getControlPanel().setVisible(true);
    	    break;
        case STATUS_LOADING:
			view.setVisible(false);
			getControlPanel().setVisible(false);
			// Only LOADING starts the wait panel and shows its wheel; the default branch stops it
			// and hides the wheel again.
			getContainerPanel().start();
			getContainerPanel().setWheelVisible(true);
			break;
    	default:
    		view.setVisible(false);
    		getControlPanel().setVisible(false);
			getContainerPanel().stop();
			getContainerPanel().setWheelVisible(false);
			break;
		}
    	// Repaints so that the error drawing appears or disappears together with the new status.
    	getContainerPanel().repaint();
    }
    
    private JCheckBox getChkPreview() {
        if (chkPreview == null) {
            chkPreview = new JCheckBox();
            chkPreview.setText("Show preview");
            chkPreview.setMinimumSize(new Dimension(100, 20));
            chkPreview.setPreferredSize(new Dimension(100, 20));
            chkPreview.setSelected(true);
            chkPreview.setMaximumSize(new Dimension(120, 20));
            chkPreview.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    // Unchecking keeps selectedFile. Rechecking calls processFile, which only
                    // reshows the preview when the file equals lastProcessedFile.
                    if (!chkPreview.isSelected()) {
                        setStatus(STATUS_HIDDEN);
                    } else {
                    	// With no regular file selected, rechecking just returns to the
                    	// no-selection state.
                    	if(selectedFile != null) {
                    		processFile(selectedFile);
                    	} else {
                    		setStatus(STATUS_NOSELECTION);
                    	}
                    }
                }
            });

        }
        return chkPreview;
    }

    /**
     * This method initializes mainPanel
     * @return javax.swing.JPanel
     */
    private JPanel getMainPanel() {
        if (mainPanel == null) {
            mainPanel = new JPanel();
            mainPanel.setLayout(new BorderLayout());
            mainPanel.setMaximumSize(new Dimension(110, 150));
            mainPanel.setMinimumSize(new Dimension(110, 150));
            mainPanel.setPreferredSize(new Dimension(110, 150));
            mainPanel.add(getChkPreview(), BorderLayout.SOUTH);
            mainPanel.setAlignmentY(Component.RIGHT_ALIGNMENT);
            mainPanel.setAlignmentX(Component.BOTTOM_ALIGNMENT);
            mainPanel.add(getContainerPanel(), BorderLayout.CENTER);
        }
        return mainPanel;
    }

    /* (non-Javadoc)
     * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
     */
    public void propertyChange(PropertyChangeEvent evt) {
        String propertyName = evt.getPropertyName();
        // Every other chooser property is ignored.
        if (propertyName.equals(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY)) {
            File selection = (File) evt.getNewValue();
            // Null, directories and non-regular files count as no selection. A running loader is
            // stopped and waited for so that it cannot show the old file afterwards.
            if (selection == null || !selection.isFile()) {
            	selectedFile = null;
            	if(thread != null && thread.isAlive()) {
            		try {
            			forceStop = true;
						// Blocks the event thread until the loader's counting loop sees forceStop;
						// an interruption is ignored.
						thread.join();
					} catch (InterruptedException e) {
					}
            	}
				// While the preview is hidden the status is left as HIDDEN, so the checkbox
				// decides what shows next.
				if(status != STATUS_HIDDEN) {
					setStatus(STATUS_NOSELECTION);
				}
            } else {
            	selectedFile = selection;
            	// With the preview hidden the file is only remembered; the checkbox loads it
            	// later.
            	if(status != STATUS_HIDDEN) {
            		processFile(selection);
            	}
            }
        }
    }

    /**
     * Returns the currently selected molecule if visible.
     * 
     * @return the currently selected molecule or <code>null</code> if no molecule preview is visible
     */
    public Molecule getCurrentMolecule() {
    	return currentMolecule;
    }
    
    /**
     * Seeks the importer to molPos, shows that record, then recomputes the navigation state. For
     * example, with maxMolecules 5 and no limit: at molPos 0 first and prev are disabled and the
     * counter reads 1/5, and at molPos 4 next and last are disabled and it reads 5/5.
     */
    private void updateMolecule() {
    	currentMolecule = null;        
    	try {
    		if (molImporter != null) {
	            // Record indices are zero-based and line up with the count made by the loader's
	            // skipRecord loop.
	            molImporter.seekRecord(molPos, null);
	            MDocument doc = molImporter.nextDoc();
	            if (doc != null) {
	            	try {
	            		//This COULD fail if there is something wrong with the Molecule.
	            		//If it fails the molecule will not be available, but at least
	            		//the preview will be generated.
	            		currentMolecule = doc.getPrimaryMolecule().cloneMoleculeWithDocument();
	            	} catch (Exception  e) {
					}
	                // The view gets the primary molecule directly, so the preview appears even
	                // when cloning threw.
	                view.setMolecule(0, 0, doc.getPrimaryMolecule());
	            } else { //The reading failed
	            	// A failed read makes the failing index the new total and steps molPos back by
	            	// one. For example, when molPos 100 fails, maxMolecules becomes 100 and molPos
	            	// 99, and clearing limitReached disables next and last, with the counter
	            	// reading 100/100.
	            	maxMolecules=molPos--;
	            	limitReached = false;
	            }
	            getPrevLabel().setEnabled(molPos != 0);
	            // Past the preread limit, next stays enabled as long as reads succeed, because the
	            // real end is only found when a read fails.
	            getNextLabel().setEnabled((doc != null && limitReached) || molPos != maxMolecules-1);
	            getFirstLabel().setEnabled(getPrevLabel().isEnabled());
	            // Last is disabled while the total is unknown, since maxMolecules-1 would only be
	            // the last preread record.
	            getLastLabel().setEnabled(!limitReached && getNextLabel().isEnabled());
	            // A star in place of the total means that more records may follow the preread
	            // ones.
	            getCountLabel().setText((molPos+1)+"/"+((limitReached)?("*"):(Integer.valueOf(maxMolecules))));           
    		}
        } catch (IOException e1) {
        	// A seek or read I/O error switches to the error state and closes the importer.
        	error();    
        }

    }

    private void processFile(File file) {
		// Same file: the records already loaded are reshown without rereading, and molPos and the
		// view keep their state.
		if(file.equals(lastProcessedFile)) {
			setStatus(STATUS_SHOWING);
			return;
		}

    	lastProcessedFile = file;
    	// -1 means no record is shown until the loader callback sets it to 0.
    	molPos = -1;
		// The old loader must end before the new thread overwrites molImporter and maxMolecules.
		if(thread != null && thread.isAlive()) {
			forceStop = true;
			try {
				thread.join();
			} catch (InterruptedException e1) {}
		}
		view.setVisible(false);
		// Cleared so that the old file's molecule cannot flash up when loading finishes.
		view.clear();
		currentMolecule = null;
		setStatus(STATUS_LOADING);
		getControlPanel().setVisible(false);		
		thread = new Thread(new Runnable() {
			public void run() {

		    	// The checkbox is checked again on the loader thread, so unchecking it before the
		    	// thread runs skips loading.
		    	if (file != null && chkPreview.isSelected()) {
					try {
						//close previously opened
						if (molImporter != null) {
							// A failure to close the previous importer is ignored so that the new
							// file still opens.
							try {
								molImporter.close();
							} catch (Exception ignored) {
							}
						}
						
						molImporter = new MolImporter(file.getAbsolutePath());
						
						maxMolecules = 0;
						// Counts records by skipping them. Because skipRecord runs before the
						// limit test, reaching prereadLimit also covers a file with exactly that
						// many records. With a limit of 0 the count stays 0, which leads to the
						// error state.
						while(!forceStop && molImporter.skipRecord() && maxMolecules < prereadLimit) {
							maxMolecules++;
						}
						limitReached = (maxMolecules >= prereadLimit);

						if(!forceStop) {
							if(maxMolecules > 0) {
								// Captured so that the event-thread callback can tell whether this
								// loader is still the current one.
								final Thread loader = Thread.currentThread();
								SwingUtilities.invokeLater(new Runnable() {
									public void run() {
										// The result is dropped if a newer processFile started
										// another loader or if the selection was cleared in the
										// meantime.
										if (thread == loader && selectedFile != null) {
											molPos = 0;
											updateMolecule();
											setStatus(STATUS_SHOWING);
										}
									}
								});
							} else {
								// No readable records: shows the error state and closes the
								// importer.
								error();
							}
						} else {
							// After a forced stop the file is forgotten, so selecting it again
							// rereads it rather than reshowing an empty state.
							maxMolecules = 0;
							lastProcessedFile = null;
							setStatus(STATUS_NOSELECTION);
						}
					} catch (IOException e1) {
						error();				
					} catch (NullPointerException e1) {
						error();
					} finally {
						// Cleared in all cases so that the next loader, which processFile starts
						// only after joining this one, is not stopped at once.
						forceStop = false;
					}
							
		    	}
			}
		});
		// Runs below normal priority so that counting records competes less with the user
		// interface.
		thread.setPriority(Thread.NORM_PRIORITY-1);
		thread.start();

    }

 

    /**
     * This method initializes containerPanel
     * 
     * @return the waiting panel holding the molecule view
     */
    private AlchemistWaitPanel getContainerPanel() {
        if (containerPanel == null) {
            containerPanel = new AlchemistWaitPanel(false, false) {
                private static final long serialVersionUID = 1338628507533366979L;

                protected void paintComponent(Graphics g) {
                    super.paintComponent(g);
                    // In the error state the wait panel's normal painting is overlaid with a cross
                    // and the text, both in light grey.
                    if (status == STATUS_ERROR) {
                        Graphics2D gX = (Graphics2D) g.create();
                        gX.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                        gX.setColor(Color.LIGHT_GRAY);
                        Graphics2D g2;
                        // i takes the values -1 and 1, which gives two rounded bars rotated by
                        // 0.785 rad (about a quarter of pi) in opposite directions around the
                        // centre of errorRect, forming an X.
                        for (int i = -1; i <= 1; i += 2) {
                            g2 = (Graphics2D) gX.create();
                            g2.translate(errorRect.x + errorRect.width / 2, errorRect.y + errorRect.height
                                    / 2);
                            g2.rotate(i * 0.785);
                            g2.fillRoundRect(-errorRect.width / 2, -errorRect.height / 2, errorRect.width,
                                    errorRect.height, errorRect.width, errorRect.width);
                            g2.dispose();
                            ;
                        }

                        g2 = (Graphics2D) gX.create();
                        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
                        g2.setColor(Color.LIGHT_GRAY);
                        // The text baseline is placed 10 px above the bottom, starting at
                        // cantShowLeft.
                        g2.translate(cantShowLeft, getHeight() - 10);
                        g2.setFont(g2.getFont().deriveFont(Font.BOLD));
                        g2.drawString(CAN_NOT_SHOW, 0, 0);
                        g2.dispose();

                        gX.dispose();
                    }
                }
            };
            containerPanel.setLayout(new BorderLayout());
            containerPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(
                    Color.gray, 1), BorderFactory.createEmptyBorder(2, 2, 2, 2)));
            containerPanel.setBackground(Color.WHITE);
            containerPanel.setPreferredSize(new Dimension(106, 126));
            containerPanel.add(view, java.awt.BorderLayout.CENTER);
            containerPanel.add(getControlPanel(), java.awt.BorderLayout.SOUTH);

            containerPanel.addComponentListener(new ComponentAdapter() {
                public void componentResized(ComponentEvent e) {
                    // getWidth, getHeight, getFont and getFontMetrics resolve here to the
                    // accessory panel, because the adapter has none of its own. For example, a
                    // 120x160 panel gives a bar 12 wide, 100 high, at x 49 and y 6.
                    errorRect.width = getWidth() / 10;
                    errorRect.y = 6;
                    errorRect.height = Math.min(getWidth(), getHeight()) - 20;
                    errorRect.x = (getWidth() - errorRect.width - 10) / 2;
                    cantShowLeft = (getWidth() - SwingUtilities.computeStringWidth(
                            getFontMetrics(getFont()), CAN_NOT_SHOW) - 10) / 2;
                }

                // Recomputes on show as well, so the geometry is set even without a resize event.
                public void componentShown(ComponentEvent e) {
                    componentResized(e);
                }
            });
        }
        return containerPanel;
    }

    /**
     * This method initializes controlPanel
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getControlPanel() {
        if (controlPanel == null) {
            controlPanel = new JPanel();
            controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.X_AXIS));
            controlPanel.setOpaque(false);
            // Hidden until setStatus switches to SHOWING.
            controlPanel.setVisible(false);
            controlPanel.add(Box.createHorizontalGlue());
            controlPanel.add(getFirstLabel());
            controlPanel.add(getPrevLabel());
            controlPanel.add(getCountLabel());
            controlPanel.add(getNextLabel());
            controlPanel.add(getLastLabel());
            controlPanel.add(Box.createHorizontalGlue());
        }
        return controlPanel;
    }

    /**
     * This method initializes firstLabel
     * 
     * @return javax.swing.JLabel
     */
    private JLabel getFirstLabel() {
        if (firstLabel == null) {
            firstLabel = new JLabel();
            // The icons, enabled and disabled, are loaded from the classpath under the images
            // folder.
            firstLabel.setIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/first.gif")));
            firstLabel.setDisabledIcon(new ImageIcon(getClass().getResource(
                    "/beldetia/alchemist/images/first_disabled.gif")));
            firstLabel.setOpaque(false);
            firstLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
            firstLabel.addMouseListener(new java.awt.event.MouseAdapter() {
                public void mouseClicked(java.awt.event.MouseEvent e) {
                    // Clicks on a disabled label do nothing.
                    if (firstLabel.isEnabled()) {
                        molPos = 0;
                        updateMolecule();
                    }
                }
            });

        }
        return firstLabel;
    }

    private JLabel getPrevLabel() {
        if (prevLabel == null) {
            prevLabel = new JLabel();
            prevLabel.setIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/prev.gif")));
            prevLabel.setDisabledIcon(new ImageIcon(getClass().getResource(
                    "/beldetia/alchemist/images/prev_disabled.gif")));
            prevLabel.setOpaque(false);
            prevLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
            prevLabel.addMouseListener(new java.awt.event.MouseAdapter() {
                // Pressing starts the repeat timer; a release before its first tick leaves
                // notClick false, so mouseClicked performs a single step.
                public void mousePressed(java.awt.event.MouseEvent e) {
                    autoChangeMode = AUTO_CHANGE_BACKWARD;
                    autoChangeTimer.start();
                }

                public void mouseReleased(java.awt.event.MouseEvent e) {
                    autoChangeMode = AUTO_CHANGE_DISABLED;
                    autoChangeTimer.stop();
                    delayCount = 0;
                }

                public void mouseClicked(java.awt.event.MouseEvent e) {
                    // If the timer already stepped during the hold, the click that ends it is
                    // swallowed.
                    if (!notClick) {
                        prevMolecule();
                    }
                    notClick = false;
                }

            });
        }
        return prevLabel;
    }

    // This method initializes nextLabel
    // @return javax.swing.JLabel
    private JLabel getNextLabel() {
        if (nextLabel == null) {
            nextLabel = new JLabel();
            nextLabel.setIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/next.gif")));
            nextLabel.setDisabledIcon(new ImageIcon(getClass().getResource(
                    "/beldetia/alchemist/images/next_disabled.gif")));
            nextLabel.setOpaque(false);
            nextLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
            nextLabel.addMouseListener(new java.awt.event.MouseAdapter() {
                public void mousePressed(java.awt.event.MouseEvent e) {
                    autoChangeMode = AUTO_CHANGE_FORWARD;
                    autoChangeTimer.start();
                }

                public void mouseReleased(java.awt.event.MouseEvent e) {
                    autoChangeMode = AUTO_CHANGE_DISABLED;
                    autoChangeTimer.stop();
                    delayCount = 0;
                }

                public void mouseClicked(java.awt.event.MouseEvent e) {
                    if (!notClick) {
                        nextMolecule();
                    }
                    notClick = false;
                }

            });
        }
        return nextLabel;
    }

    private void nextMolecule() {
        // The enabled state computed by updateMolecule acts as the bound, so molPos cannot step
        // past the known end.
        if (getNextLabel().isEnabled()) {
            molPos++;
            updateMolecule();
        }
    }

    private void prevMolecule() {
        // Prev is disabled at molPos 0, so molPos never goes negative from here.
        if (getPrevLabel().isEnabled()) {
            molPos--;
            updateMolecule();
        }
    }

    /**
     * Each tick shortens the next delay by 50 ms per tick, down to a floor of 200 ms. With a start
     * of 600 the ticks set 550, 500 and so on down to 200, and it stays at 200 once delayCount*50
     * exceeds 400.
     */
    private final Timer autoChangeTimer = new Timer(MOLECULE_AUTO_CHANGE_STARTDELAY, new ActionListener() {
        public void actionPerformed(ActionEvent e) {
        	// Stopped and restarted so that the changed initial delay applies to the next tick.
        	autoChangeTimer.stop();
            notClick = true;
            delayCount++;
            int newDelay = (delayCount * (MOLECULE_AUTO_CHANGE_STARTDELAY / 12) > MOLECULE_AUTO_CHANGE_DELAY_MOD) 
            	? (MOLECULE_AUTO_CHANGE_STARTDELAY - MOLECULE_AUTO_CHANGE_DELAY_MOD)
            	: MOLECULE_AUTO_CHANGE_STARTDELAY - delayCount * (MOLECULE_AUTO_CHANGE_STARTDELAY / 12);
            autoChangeTimer.setInitialDelay(newDelay);
            // Steps only while a button is held; after a release the mode is DISABLED and the
            // count is reset.
            if (autoChangeMode != AUTO_CHANGE_DISABLED) {
            	if(autoChangeMode == AUTO_CHANGE_FORWARD) {
            		nextMolecule();
            	}
            	if(autoChangeMode == AUTO_CHANGE_BACKWARD) {
            		prevMolecule();
            	}
                autoChangeTimer.restart();
            } else {
                delayCount = 0;
            }

        }
    });

    /**
     * This method initializes lastLabel
     * 
     * @return javax.swing.JLabel
     */
    private JLabel getLastLabel() {
        if (lastLabel == null) {
            lastLabel = new JLabel();
            lastLabel.setIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/last.gif")));
            lastLabel.setDisabledIcon(new ImageIcon(getClass().getResource(
                    "/beldetia/alchemist/images/last_disabled.gif")));
            lastLabel.setOpaque(false);
            lastLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
            lastLabel.addMouseListener(new java.awt.event.MouseAdapter() {
                public void mouseClicked(java.awt.event.MouseEvent e) {
                    if (lastLabel.isEnabled()) {
                        // Last is enabled only when the total is known, so maxMolecules-1 is the
                        // real final record.
                        molPos = maxMolecules - 1;
                        updateMolecule();
                    }
                }
            });

        }
        return lastLabel;
    }

    private JLabel getCountLabel() {
        if (countLabel == null) {
            countLabel = new JLabel("0/0");
            countLabel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
        }
        return countLabel;
    }

	/**
	 * currentMolecule is cleared at once, while the view, the status change and the closing of the
	 * importer run later on the event thread.
	 */
	public void clear() {
		currentMolecule = null;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				view.clear();
				setStatus(STATUS_NOSELECTION);
				close();
			}
		});
	}

	/**
	 * Close errors are shown in a dialog; the importer reference is kept.
	 */
	public void close() {
        try {
			if (molImporter != null) {
				molImporter.close();
			}
		} catch (IOException e) {
			AlchemistErrorDialog.showError(e);
		} 
	}

	/**
	 * Forgetting lastProcessedFile makes the next selection of the same file retry loading instead
	 * of reshowing.
	 */
	private void error() {
		lastProcessedFile = null;
		setStatus(STATUS_ERROR);
		this.close();
	}
	
	/**
	 * Method first clears the current molecule preview (if any) 
	 * and then repeats the display of the selected file.
	 * 
	 * Useful when temporary file is changed externally while 
	 * still selected by the FileChooser.
	 */
	public void forceMoleculeReload() {
		// Clearing lastProcessedFile bypasses the same-file shortcut in processFile, so the file
		// is read and counted again.
		if(lastProcessedFile != null) {
			File file = lastProcessedFile;
			lastProcessedFile = null;
			processFile(file);
		}
	}
}
