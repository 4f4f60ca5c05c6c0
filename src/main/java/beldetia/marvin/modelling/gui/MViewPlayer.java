package beldetia.marvin.modelling.gui;

import beldetia.marvin.beans.MViewPane;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.modelling.newmd.MD;
import beldetia.marvin.modelling.newmd.MDException;
import beldetia.marvin.modelling.newmd.MDSettings;
import beldetia.marvin.modelling.util.Canceller;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
 * A convenience class to make animations with MarvinView visualizing
 * molecular models.
 * 
 */

public class MViewPlayer extends JFrame implements WindowListener,
		ActionListener, Runnable {
	private static final long serialVersionUID = 5339553544193745058L;

	/** The molecule being displayed at the moment. */
	Molecule m = null;

	private int grInv[] = null;

	private int tmpGrInv[] = null;

	/** The new molecule to be set. */
	protected Molecule newMol = null;

	/** The iterator used if a set of molecules are to be displayed. */
	protected Iterator<Molecule> molIterator = null;

	/** The iterator used if a streameable algorithm should be used. */
	protected StructureStream streamIterator = null;

	/** The MarvinView used to display the molecular model. */
	MViewPane viewPane;
	protected UserSettings viewPlayerSettings = null;
	private boolean showSettings = false;

	/**
	 * counter counts the steps made <br>
	 * it indicates this MViewPlayer's molecule's index if a molecule list is
	 * displayed
	 */
	int counter = 0;

	/** Molpanel of the MViewPane that actually displays the model. */
	protected MolPanel mP = null;

	private volatile boolean cancelled = false;

	/**
	 * In step mode this is true when the current molecule hasn't been
	 * displayed.
	 */
	private volatile boolean oneStepAllowed = false;

	/** When this is true no molecule data will be set. */
	private volatile boolean pause = false;

	/** Stores the coordinates that should be set at the nex redraw. */
	double coordinates[][] = (double[][]) null;

	/**
	 * The viewpane is locked for menubar actions when this is true, false by
	 * default.
	 */
	private volatile boolean actionLocked = false;

	/**
	 * true when the viewpane is waiting for the next molecule, false by default
	 */
	private volatile boolean waitingForNextMolecule = false;

	/**
	 * true when setMolecule does it's job, false by default
	 */
	private volatile boolean setMoleculeWaiting = false;

	/** true when the main loop is waiting. */
	private volatile boolean mainLoopWaiting = false;

	/** the queue to store actionEvents that should be processed */
	protected Vector actionQueue = null;

	/** time of last frame */
	private long lastFrameTime = 0;

	/** dummy steps that were already done */
	private int dummyDone = 0;

	/** The last visited directory to load molecules from it. */
	protected File workingDirectory = null;

	private boolean openMenu = false;

	protected Vector<String> fileNames = new Vector<String>();

	protected Vector<StructureStream> sourceIteratorVector = null;

	protected Vector<String> sourceIteratorNames = null;

	protected MViewPSettings settings = null;

	/**
	 * force field name: <br>
	 * null - default force field<br>
	 * "cxn" - Dreiding force field
	 */
	private static String ffName = null;

	public final double DEFAULT_FPS = 20.0;

	public final int DEFAULT_DUMMYCYCLES = 0;

	public final boolean DEFAULT_AUTOPLAY = false;

	public final double DEFAULT_NEXTDELAY = 1.0;

	/** maximal desired Frames Per Second value in moleculer dynamics */
	private double fps = DEFAULT_FPS;

	/** dummy steps to be done between frames in moleculer dynamics */
	private int dummyCycles = DEFAULT_DUMMYCYCLES;

	/** when it's true steps are played automaticly without user action. */
	boolean autoPlay = DEFAULT_AUTOPLAY;

	/**
	 * Time after which autoplay switches to the next molecule. Measured in
	 * seconds.
	 */
	private double nextDelay = DEFAULT_NEXTDELAY;

	private Canceller canceller = null;

	protected String labelString = null;

	/**
	 * This constructor takes an iterator over the molecules to display.
	 */
	public MViewPlayer(Iterator molIterator) {
		if (molIterator.hasNext()) {
			this.molIterator = molIterator;
			m = (Molecule) molIterator.next();
			init();
			// The coordinate buffer is sized to the first molecule's atom count.
			coordinates = new double[m.getAtomCount()][3];
		} else {
			throw new UnsupportedOperationException(
					"Molecule iterator is empty...");
		}
	}

	/**
	 * Creates an MViewPlayer iterator to go through all the molecules found in
	 * the given files and shows them to the user. All files have to be walidly
	 * described with their extension.
	 */
	public MViewPlayer(String[] sourceFileNames) {
		MoleculeLoader loader = new MoleculeLoader(this, sourceFileNames);
		loader.setCyclicMode(true);
		molIterator = loader;
		if (molIterator.hasNext()) {
			m = molIterator.next();
			openMenu = true;
			init();
			coordinates = new double[m.getAtomCount()][3];
			// dynamics stuff
			if (m != null && !m.isEmpty()) {
				MD md = null;
				try {
					md = new MD(this.m);
				} catch (MDException e) {
					e.printStackTrace();
				}
				MDSettings settings = new MDSettings();

				// "cxn" in any letter case selects Dreiding; any other value keeps the default
				// force field.
				if (ffName != null && ffName.equalsIgnoreCase("cxn")) {
					settings.setForceFieldType(MDSettings.FF_DREIDING);
				}

				md.setUserSettings(settings);
				registerStructureStream(md, "Molecular dynamics");
			}
		} else {
			throw new UnsupportedOperationException(
					"Molecule iterator is empty...");
		}
	}

	/** Constructor that takes only a molecule. */
	public MViewPlayer(Molecule m) {
		this.m = m;
		init();
		// From here on the player works on the molecule held by the pane's document, not on the
		// argument.
		MDocument doc = viewPane.getDocuments()[0];
		this.m = doc.getAllMolecules()[0];
		coordinates = new double[m.getAtomCount()][3];
	}

	/** Constructor that generates up a MViewer. */
	public MViewPlayer() {
		openMenu = true;
		init();
		try {
			registerStructureStream(new MD(this.m), "Molecular dynamics");
		} catch (MDException e) {
			e.printStackTrace();
		}
	}

	public void registerStructureStream(StructureStream structureStream,
			String name) {
		if (structureStream != null && name != null) {
			// Streams are appended in registration order, and the settings window, if present, is
			// told that the list changed.
			sourceIteratorVector.addElement(structureStream);
			String loaderName = name;
			sourceIteratorNames.addElement(loaderName);
			if (settings != null)
				settings.sourceSelectionChanged();
		} else {
			throw new NullPointerException(
					"Cannot register null structure stream or name.");
		}
	}

    private void init() {
        setTitle("MViewPlayer");
        getContentPane().setLayout(new GridLayout(1, 1));
        getContentPane().add(this.viewPane = new MViewPane());
        JMenuBar menubar = new JMenuBar();
        setJMenuBar(menubar);
        JMenu menu;
        JMenuItem menuItem;
        menubar.add(menu = new JMenu("File"));
        if (this.openMenu) {
            menu.add(menuItem = new JMenuItem("Add file"));
            menuItem.setActionCommand("open");
            menuItem.addActionListener(this);
        }
        menu.add(menuItem = new JMenuItem("Exit"));
        menuItem.setActionCommand("exit");
        menuItem.addActionListener(this);
        addWindowListener(this);
        initCell();
        // The counter becomes 1 when an initial molecule is shown and is displayed as the cell
        // label.
        if (m == null) {
            viewPane.setM(0, new Molecule());
        } else {
            counter++;
            viewPane.setM(0, m);
        }
        viewPane.setL(0, Integer.toString(counter));
        lastFrameTime = System.currentTimeMillis();

        viewPlayerSettings = this.viewPane.getUserSettings();
        String prop = null;
        System.err.println("User settings loaded successfully...");
        prop = viewPlayerSettings.getProperty("viewPlayerAutoPlay");
        if (prop != null)
            setAutoPlay(Boolean.valueOf(prop));
        else
            setAutoPlay(DEFAULT_AUTOPLAY);
        // Play or Pause is applied once autoplay has been read from the user settings, so the
        // button label matches the stored setting.
        if (isAutoPlay()) {
            doAction("Play");
        } else {
            doAction("Pause");
        }
        prop = viewPlayerSettings.getProperty("viewPlayerNextDelay");
        if (prop != null)
            setNextDelay(Double.parseDouble(prop));

        prop = viewPlayerSettings.getProperty("viewLoadWorkingDir");
        if (prop != null) {
            setWorkingDirectory(prop);
        }

        prop = viewPlayerSettings.getProperty("viewPlayerFPS");
        if (prop != null)
            setFps(Double.parseDouble(prop));
        else
            setFps(DEFAULT_FPS);
        prop = viewPlayerSettings.getProperty("viewPlayerDummyCycles");
        if (prop != null)
            setDummyCycles(Integer.parseInt(prop));
        else
            setDummyCycles(DEFAULT_DUMMYCYCLES);
        prop = viewPlayerSettings.getProperty("viewPlayerShowSettings");
        if (prop != null)
            setShowSettings(Boolean.valueOf(prop));

        // Defaults to a 600 by 600 window at 0, 0 unless the user settings override them.
        int x = 0, y = 0, xSize = 600, ySize = 600;
        prop = viewPlayerSettings.getProperty("viewPlayerWindowX");
        if (prop != null)
            x = Integer.parseInt(prop);
        prop = viewPlayerSettings.getProperty("viewPlayerWindowY");
        if (prop != null)
            y = Integer.parseInt(prop);
        prop = viewPlayerSettings.getProperty("viewPlayerWindowWidth");
        if (prop != null)
            xSize = Integer.parseInt(prop);
        prop = viewPlayerSettings.getProperty("viewPlayerWindowHeight");
        if (prop != null)
            ySize = Integer.parseInt(prop);
        setBounds(x, y, xSize, ySize);

        // source iterators
        sourceIteratorVector = new Vector<StructureStream>();
        sourceIteratorNames = new Vector<String>();
        if (molIterator != null) {
            // When a file iterator exists, a null stream named "File" is placed at index 0 to
            // stand for it.
            sourceIteratorVector.insertElementAt(null, 0);
            String loaderName = "File";
            sourceIteratorNames.insertElementAt(loaderName, 0);
        }
    }

    /**
     * Easy initiation of MarvinView.
     */
    private void initCell() {
        int rows = 1;
        int cols = 1;
        int actualVisibleRows = 1;
        String layout = "rows=1\ncols=1\n"
                + "layout0=:2:3:M:1:0:1:4:c:b:1:1:B:2:0:1:1:s:h:0:1:B:2:1:1:1:s:h:0:1:B:2"
                + ":2:1:1:s:h:0:1:B:2:3:1:1:s:h:0:1:L:0:0:1:4:c:n:0:1" + "\n"
                + "param0=:M:600:600:B:14:Next::B:14:PlayPause::B:14:Step::B:14:Settings::L:18b" + "\n"
                + "cell0=||Next|%a|next|Pause|%P|pause|Step|%a|step|Settings|%a|settings" + "\n";

        viewPane.setParams("#\n" + "# MarvinView properties\n" + "#\n"
                + "rows=" + rows + "\n" + "cols=" + cols + "\n"
                + "visibleRows=" + actualVisibleRows + "\n"
                + layout + "\n" + "#\n"
                + "# MarvinSketch properties also have to be specified here for the sketcher\n"
                + "# windows that are launched from the viewer (using Edit/Structure).\n"
                + "#\n" + "extrabonds=arom,wedge\n");
        mP = viewPane.getMolPanel();
        mP.addActionListener(this);
        mP.setEnabled(true);
        actionQueue = new Vector();
        // Button indices follow the order in param0: 0 Next, 1 PlayPause, 2 Step, 3 Settings. Next
        // starts disabled.
        AbstractButton button = viewPane.getVisibleButtonB(0);
        button.setEnabled(false);
        button.addActionListener(this);
        button = viewPane.getVisibleButtonB(1);
        button.setEnabled(true);
        button.addActionListener(this);
        button = viewPane.getVisibleButtonB(2);
        button.setEnabled(true);
        button.addActionListener(this);
        button = viewPane.getVisibleButtonB(3);
        button.setEnabled(true);
        button.addActionListener(this);
        viewPane.setBorderWidth(1);
        viewPane.setEditable(0);
        viewPane.setBackground(new Color(13421772));
        viewPane.setMolbg(new Color(16777215));
    }

	/**
	 * to reach the desired FPS rate the thread should wait until a desired
	 * amount od time passes <br>
	 * this amount of time is calculated from FPS <br>
	 * must be called after entering setCoordinates
	 */
	void fpsDelay() {
		// fps 20 gives a 50 ms frame. If 30 ms have passed since the last frame, it sleeps the
		// remaining 20 ms; if more time has passed, it does not sleep.
		long dt = Math.round(1e3 / fps);
		long t = System.currentTimeMillis();
		if (t - lastFrameTime < dt) {
			try {
				Thread.sleep(lastFrameTime + dt - t);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		lastFrameTime = System.currentTimeMillis();
	}

	/**
	 * The main thread waits for a set amount of time until force to skip to the
	 * next molecule.
	 */
	private void nextDelay() {
		// nextDelay 1.0 gives 1000 ms. The loop polls every millisecond and ends early once the
		// next molecule is requested.
		long dt = Math.round(1e3 * nextDelay);
		long t;
		while (!isWaitingForNextMolecule()) {
			t = System.currentTimeMillis();
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if (t - lastFrameTime >= dt) {
				break;
			}
		}
		lastFrameTime = System.currentTimeMillis();

	}

	private boolean dummyCall() {
		// While setMolecule is in progress every coordinate update is dropped and the skip count
		// starts again from zero.
		if (isSetMoleculeWaiting()) {
			dummyDone = 0;
			return true;
		}
		dummyDone++;
		long dt = Math.round(1e3 / fps);
		// A frame is skipped (true) until either more than dummyCycles calls have passed or one
		// frame period has elapsed. With fps 20 and dummyCycles 2, calls 1 and 2 are skipped and
		// call 3 draws, unless 50 ms pass first. A negative dummyCycles turns off the count, so
		// only the time limit applies.
		if (dummyCycles >= 0 && dummyDone > dummyCycles
				|| System.currentTimeMillis() - lastFrameTime >= dt) {
			dummyDone = 0;
			return false;
		}
		return true;
	}

	public MViewPane getViewPane() {
		return viewPane;
	}

	/**
	 * Without a molecule this requests the next one. If a load is in progress or autoplay is on,
	 * setting the flag is enough. In step mode it first holds setMoleculeWaiting so the main loop
	 * parks, waits until the loop reports that it is waiting, then releases it and allows exactly
	 * one step.
	 */
	class SetMoleculeThred implements Runnable {
		Molecule mol = null;

		public SetMoleculeThred(Molecule mol) {
			this.mol = mol;
		}

		public SetMoleculeThred() {
		}

		public void run() {
			setPause(true);
			if (mol != null) {
				setWaitingForNextMolecule(true);
				setMolecule(mol);
			} else {
				if (isSetMoleculeWaiting() || isAutoPlay()) {
					setWaitingForNextMolecule(true);
				} else {
					setSetMoleculeWaiting(true);
					while (!isMainLoopWaiting()) {
						try {
							Thread.sleep(5);
						} catch (InterruptedException e) {
							e.printStackTrace();
							return;
						}
					}
					setSetMoleculeWaiting(false);
					setWaitingForNextMolecule(true);
					setOneStepAllowed(true);
				}
			}
		}
	}

	/**
	 * This metod should be called to update the viewer with a whole new
	 * molecular model instead of updateMoleculeCoordinates <br>
	 * If the atom count is equal with the previous one's and the elements are
	 * not changed it may be using updateMoleculeCoordinates is more effective
	 * for speed.
	 */
	public void setMolecule(Molecule newMol) {
		System.err.println("Enter setMolecule.");
		if (setMoleculeWaiting) {
			throw new UnsupportedOperationException(
					"Unsynchronized calls to setMolecule...");
		}
		while (setMoleculeWaiting && !isCancelled()) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				return;
			}
		}
		if (isCancelled())
			return;

		setSetMoleculeWaiting(true);
		stepMade();
		setPause(true);
		doAction("Pause");

		System.err.println("setMolecule wait check.");
		// Blocks until the next molecule is requested, autoplay is on, or the player is cancelled.
		while (!isWaitingForNextMolecule() && !isAutoPlay() && !isCancelled()) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				return;
			}
		}
		if (isCancelled())
			return;

		if (isWaitingForNextMolecule())
			setWaitingForNextMolecule(false);

		System.err.println("setMolecule processing.");
		this.newMol = newMol;
		// The new molecule is applied by the action queue thread, not here. The polling below
		// waits until the shown molecule matches newMol, holding the lock of the shown molecule
		// while it polls.
		ActionEvent event = new ActionEvent(mP, 0, "newMol");
		ActionListener listener = this;
		listener.actionPerformed(event);
		while (m == null) {
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		synchronized (m) {
			while (!MoleculeLoader.sameMolecules(m, newMol)) {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		// Restores play or pause to match autoplay. With autoplay on, the new molecule stays on
		// screen for nextDelay seconds before this returns.
		setPause(!isAutoPlay());
		if (isAutoPlay()) {
			doAction("Play");
		} else {
			doAction("Pause");
		}
		if (isAutoPlay())
			nextDelay();
		setSetMoleculeWaiting(false);
	}

	/**
	 * Sets the coordinates of the displayed molecule from a flat array of
	 * x, y, z values and requests a redraw.
	 */
	public void setCoordinates(double[] coordinates) {
		// Coordinate updates block while paused and return without drawing on cancellation.
		while (isPause()) {
			try {
				if (!isCancelled())
					Thread.sleep(5);
				else
					return;
			} catch (InterruptedException e) {
				e.printStackTrace();
				return;
			}
		}
		if (dummyCall())
			return;
		// The flat array holds x, y, z per atom, so 5 atoms need 15 values; the check uses integer
		// division, so 15, 16 and 17 values all pass as 5 atoms and only the first 15 are read.
		if ((coordinates.length / 3) != m.getAtomCount()) {
			throw new UnsupportedOperationException("Coordinate array mismatch.");
		}
		for (int j = 0; j < m.getAtomCount(); j++) {
			int index = 3 * j;
			this.coordinates[j][0] = coordinates[index];
			this.coordinates[j][1] = coordinates[index + 1];
			this.coordinates[j][2] = coordinates[index + 2];
		}
		// stepMade runs before the redraw, so in step mode it re-pauses and the next update call
		// blocks after this frame.
		stepMade();
		ActionEvent event = new ActionEvent(this.mP, 0, "redraw");
		ActionListener listener = this;
		fpsDelay();
		listener.actionPerformed(event);
	}

    /**
     * This function allows to update a molecule's coordinates if m is a clone
     * of mol.<br>
     * If m and mol are different molecules setMolecule will be called instead.
     * 
     */
    public void updateMoleculeCoordinates(Molecule mol) {
        if (mol == null) {
            throw new NullPointerException(
                    "updateMoleculeCoordinates: mol is null.");
        } else {
            // The wait also ends, without drawing, when the next molecule is requested.
            while (isPause()) {
                try {
                    if (!isCancelled() && !isWaitingForNextMolecule()) {
                        Thread.sleep(5);
                    } else {
                        return;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
            }

            // Coordinates are copied from mol into the buffer of the shown molecule, so the shown
            // instance itself is refused as input.
            if (m == mol) {
                throw new UnsupportedOperationException(
                        "MVPlane's molecule is in external use...");
            } else if (m == null || m.getAtomCount() != mol.getAtomCount()) {
                setMolecule(mol);
            } else {
                // The graph invariants of the shown molecule are recomputed on every call into a
                // buffer reallocated only when the atom count changes. Equal atom counts with any
                // differing invariant mean a
                // different structure, so the full setMolecule path is taken instead of a
                // coordinate copy.
                if (grInv == null || grInv.length != m.getAtomCount()) {
                    grInv = new int[m.getAtomCount()];
                }
                m.getGrinv(grInv);
                if (tmpGrInv == null || tmpGrInv.length != grInv.length) {
                    tmpGrInv = new int[grInv.length];
                }
                mol.getGrinv(tmpGrInv);
                for (int i = 0; i < tmpGrInv.length; i++) {
                    if (grInv[i] != tmpGrInv[i]) {
                        setMolecule(mol);
                        return;
                    }
                }

                if (dummyCall()) {
                    return;
                }

                for (int j = 0; j < m.getAtomCount(); j++) {
                    MolAtom a = mol.getAtom(j);
                    coordinates[j][0] = a.getX();
                    coordinates[j][1] = a.getY();
                    coordinates[j][2] = a.getZ();
                }
                stepMade();
                ActionEvent event = new ActionEvent(this.mP, 0, "redraw");
                ActionListener listener = this;
                fpsDelay();
                listener.actionPerformed(event);
            }
        }
    }

	/**
	 * In step mode one frame is let through, then playback pauses again. The counter counts every
	 * frame shown.
	 */
	private void stepMade() {
		if (isOneStepAllowed()) {
			setPause(true);
			setOneStepAllowed(false);
		}
		counter++;
	}

	public void run() {

		settings = new MViewPSettings(this);
		pack();
		setVisible(true);
		requestFocus();
		// This thread drains actionQueue; actionPerformed only enqueues events.
		Thread actionQueue = new Thread(new ActionPerformedQueue(this));
		actionQueue.start();
		if (m != null) {
			MDocument doc = viewPane.getDocuments()[0];
			m = doc.getAllMolecules()[0];
		}

		// Idles until a file iterator or a structure stream exists, or the player is cancelled. It
		// also waits while a setMolecule call is in progress.
		while ((streamIterator == null && molIterator == null && !isCancelled())
				|| isSetMoleculeWaiting()) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				setCancelled(true);
				e.printStackTrace();
			}
		}

		if (molIterator == null && streamIterator == null) {
			return;
		}

		while (!isCancelled()) {
			// mainLoopWaiting tells SetMoleculeThred that the loop is parked and the molecule can
			// be swapped safely.
			while ((isPause() && !isCancelled()) || isSetMoleculeWaiting()) {
				setMainLoopWaiting(true);
				try {
					Thread.sleep(5);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}

			setMainLoopWaiting(false);

			if (isCancelled()) {
				return;
			}

			boolean nextOK = false;

			// The file iterator is read only when there is nothing to animate: no molecule, an
			// empty one, no stream, a load in progress, or a request for the next molecule.
			if (molIterator != null && (m == null || m.isEmpty()
					|| streamIterator == null || isSetMoleculeWaiting()
					|| isWaitingForNextMolecule())) {
				// The iterator is also read from other threads, so hasNext and next run under its
				// lock.
				synchronized (molIterator) {
					nextOK = molIterator.hasNext();
				}
				if (!nextOK || isCancelled()) {
					try {
						Thread.sleep(5);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				} else {
					Molecule mol = null;
					boolean doNext = false;
					synchronized (molIterator) {
						doNext = isWaitingForNextMolecule();
						mol = molIterator.next();
					}
					// On an explicit request the molecule is fully loaded, and the stream restarts
					// from a clone so it never modifies the shown molecule. Otherwise only its
					// coordinates are applied when the structure matches.
					if (doNext) {
						dummyCall();
						setMolecule(mol);
						if (streamIterator != null)
							streamIterator.setMolecule(mol.cloneMolecule());
					} else {

						updateMoleculeCoordinates(mol);
					}
				}
			}
			if (!isWaitingForNextMolecule() && streamIterator != null
					&& m != null && !m.isEmpty()) {
				if (streamIterator.hasNext()) {
					updateMoleculeCoordinates(streamIterator.next());
				} else {
					// When the stream is exhausted it is restarted from a clone of the current
					// molecule, so the animation loops.
					streamIterator.setMolecule(m.cloneMolecule());
				}
			}
		}
	}

	public void exit() {
		if (streamIterator != null)
			streamIterator.exit();
		windowClosing(null);
	}

	public void windowActivated(WindowEvent e) {
	}

	public void windowClosed(WindowEvent e) {
		setCancelled(true);
	}

	/**
	 * Cancellation is set first, and the 100 ms pause gives the polling loops time to see it
	 * before the view is torn down.
	 */
	public void windowClosing(WindowEvent e) {
		setCancelled(true);
		try {
			Thread.sleep(100);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		// Make sure MarvinView exits
		viewPane.exit();
		setVisible(false);
		getContentPane().removeAll();
		dispose();
		if (settings != null) {
			settings.exit();
			settings = null;
		}
		if (streamIterator != null) {
			streamIterator.exit();
			streamIterator = null;
		}
	}

	public void windowDeactivated(WindowEvent e) {
	}

	public void windowDeiconified(WindowEvent e) {
	}

	public void windowIconified(WindowEvent e) {
	}

	public void windowOpened(WindowEvent e) {
	}

	/**
	 * Imitate an action made by the user on the menubar to allow editor states
	 * work correctly.
	 */
	public void doAction(String command) {
		Object source = null;
		if (isCancelled())
			return;
		// The play/pause button toggles its own label, so it is clicked only when its label equals
		// the command. This keeps a repeated command from flipping the state back.
		if (command.equals("Pause")) {
			setPause(true);
			AbstractButton playPause = viewPane.getVisibleButtonB(1);
			if (playPause.getText().equals(command))
				playPause.doClick();
		} else if (command.equals("Play")) {
			setPause(false);
			AbstractButton playPause = viewPane.getVisibleButtonB(1);
			if (playPause.getText().equals(command))
				playPause.doClick();
		} else if (command.equals("Next")) {
			AbstractButton next = viewPane.getVisibleButtonB(0);
			next.doClick();
		} else {
			actionPerformed(new ActionEvent(source, 0, command));

		}
	}

	/**
	 * Stores the action descibed by ev.
	 */
	public void actionPerformed(ActionEvent ev) {
		// Events are only queued here and are processed later on the queue thread, so this returns
		// at once on any caller thread.
		synchronized (actionQueue) {
			actionQueue.add(ev);
		}
	}

	/**
	 * To start the moleculelist iterator put the files to display in the
	 * command line arguments list.
	 */
	public static void main(String[] args) {
		Vector<String> argV = new Vector<String>();
		for (int i = 0; i < args.length; i++) {
			argV.addElement(args[i]);
		}
		MViewPlayer player = null;
		synchronized (argV) {
			for (int j = 0; j < args.length; j++) {
				String arg = args[j];
				// "-ff" consumes the following argument as the force field name. The two removals
				// at j drop both the flag and its value. The index matches argV only while no
				// earlier pair has been removed.
				if (arg.equalsIgnoreCase("-ff")) {
					ffName = args[j + 1];
					argV.remove(j);
					argV.remove(j);
				}
			}
			String[] argArray = new String[argV.size()];
			// With any argument, the remaining ones are treated as file names; with none, an empty
			// viewer using dynamics is started.
			if (args.length > 0) {
				player = new MViewPlayer(argV.toArray(argArray));
			} else {
				player = new MViewPlayer();
			}
		}

		Thread playerThread = new Thread(player);
		playerThread.start();
		try {
			playerThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	/**
	 * When a canceller is set, its state overrides the local flag on every read.
	 */
	public boolean isCancelled() {
		if (canceller != null) {
			setCancelled(canceller.isCancelled());
		}
		return cancelled;
	}

	protected void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	public boolean isOneStepAllowed() {
		return oneStepAllowed;
	}

	protected void setOneStepAllowed(boolean oneStepAllowed) {
		this.oneStepAllowed = oneStepAllowed;
		// Allowing one step also lifts a pause so that the step can run.
		if (oneStepAllowed && isPause()) {
			setPause(false);
		}
	}

	public boolean isPause() {
		// Cancellation overrides pause, so every pause-wait loop exits once the player is
		// cancelled.
		return pause && !isCancelled();
	}

	protected void setPause(boolean pause) {
		if (pause == this.pause) {
			return;
		}
		this.pause = pause;
	}

	protected boolean isActionLocked() {
		return actionLocked && !isCancelled();
	}

	protected void setActionLocked(boolean actionLocked) {
		this.actionLocked = actionLocked;
	}

	public boolean isWaitingForNextMolecule() {
		return waitingForNextMolecule;
	}

	protected void setWaitingForNextMolecule(boolean waitingForNextMolecule) {
		this.waitingForNextMolecule = waitingForNextMolecule;
	}

	public double getFps() {
		return fps;
	}

	/**
	 * Each setter also writes its value to the user settings under its property key.
	 */
	public void setFps(double fps) {
		this.fps = fps;
		viewPlayerSettings.setProperty("viewPlayerFPS", Double.toString(fps));
	}

	public int getDummyCycles() {
		return dummyCycles;
	}

	public void setDummyCycles(int dummyCycles) {
		this.dummyCycles = dummyCycles;
		viewPlayerSettings.setProperty("viewPlayerDummyCycles",
				Integer.toString(dummyCycles));
	}

	public String getWorkingDirectory() {
		return workingDirectory.getName();
	}

	public void setWorkingDirectory(File workingDirectory) {
		this.workingDirectory = workingDirectory;
		viewPane.getUserSettings().setProperty("viewLoadWorkingDir",
				workingDirectory.getAbsolutePath());
	}

	public void setWorkingDirectory(String workingDirectory) {
		this.workingDirectory = new File(workingDirectory);
		viewPlayerSettings.setProperty("viewPlayerLoadWorkingDir",
				workingDirectory);
	}

	public boolean isAutoPlay() {
		return autoPlay;
	}

	protected void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
		viewPane.getUserSettings().setProperty("viewPlayerAutoPlay",
				Boolean.toString(autoPlay));
	}

	protected boolean isShowSettings() {
		return showSettings;
	}

	private void setShowSettings(boolean showSettings) {
		this.showSettings = showSettings;
	}

	private boolean isSetMoleculeWaiting() {
		return setMoleculeWaiting;
	}

	private void setSetMoleculeWaiting(boolean setMoleculeWaiting) {
		this.setMoleculeWaiting = setMoleculeWaiting;
	}

	private boolean isMainLoopWaiting() {
		return mainLoopWaiting;
	}

	private void setMainLoopWaiting(boolean mainLoopWaiting) {
		this.mainLoopWaiting = mainLoopWaiting;
	}

	public double getNextDelay() {
		return nextDelay;
	}

	public void setNextDelay(double nextDelay) {
		this.nextDelay = nextDelay;
		viewPlayerSettings.setProperty("viewPlayerNextDelay",
				Double.toString(nextDelay));
	}

	public void setCanceller(Canceller canceller) {
	}

	protected StructureStream getStreamIterator() {
		return streamIterator;
	}

	protected void setStreamIterator(StructureStream streamIterator) {
		this.streamIterator = streamIterator;
	}

	public String getLabelString() {
		return labelString;
	}

	public void setLabelString(String labelString) {
		this.labelString = labelString;
	}
}
