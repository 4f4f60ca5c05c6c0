package beldetia.alchemist;

import beldetia.alchemist.utils.AlchemistBrowserLauncher;
import beldetia.alchemist.utils.AlchemistState;

import java.awt.Image;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * The AlchemistController guides your pages and actions through the alchemist's preset steps.
 *
 * Just inherit from this controller and populate <tt>pages</tt>.
 */
public abstract class AlchemistController implements PropertyChangeListener {

    /**
     * State object which is for now Properties
     */
    protected AlchemistState state = new AlchemistState();

    /**
     * The Alchemist window
     */
    protected Alchemist alchemist = null;

    /**
     * List of AlchemistPage objects
     */
    private List<AlchemistPage> pages = new ArrayList<AlchemistPage>();

    /**
     * Progress labels
     */
    private final List<AlchemistProgressLabel> progressLabelList = new ArrayList<AlchemistProgressLabel>();

    /**
     * Current step index
     */
    private int step = 0;

    /**
     * Index of the step to navigate to.
     * You cannot concurrently change pages this way.
     */
    private int targetStep = -1;

    /**
     * Alchemist enabled.
     */
    private boolean enabled = true;

    /**
     * Back action: moves to the previous step
     */
    public final Action BACK_ACTION = new AbstractAction() {
        private static final long serialVersionUID = 7510970070606952320L;

        public void actionPerformed(ActionEvent e) {
            if (getAlchemist().isLastPageMode())
                getAlchemist().setLastPageMode(false);                         // Last click kills lastPage
            // Navigation is asynchronous: only the target is recorded here, and firing the
            // move-next event on the current page lets propertyChange call navigateToPage, which
            // does the actual step.
            setTargetStep(getStep() - 1);                                          // OK here we go back
            // The page is read at the old step, because setStep has not run yet, so the event
            // comes from the page being left.
            getPages().get(getStep()).performLeavePage();                           // Do actions on leaving page
        }
    };

    /**
     * Next action: moves to the next step
     */
    public final Action NEXT_ACTION = new AbstractAction() {
        private static final long serialVersionUID = -205821619711224492L;

        public void actionPerformed(ActionEvent e) {
            // No bounds check here; navigateToPage only moves forward while NEXT_ACTION is
            // enabled, which needs another enabled page after this one.
            setTargetStep(getStep() + 1);                                           // OK here we go next
            getPages().get(getStep()).performLeavePage();                          // Do actions on leaving page
        }
    };

    /**
     * Cancel action: hands over to the alchemist's exit handler
     */
    public final Action CANCEL_ACTION = new AbstractAction() {
        private static final long serialVersionUID = -4084341445234404483L;

        public void actionPerformed(ActionEvent e) {
            alchemist.exitProgramActionHandler();
        }
    };

    /**
     * Finish action: disables finish, cancel and back, switches to last page mode and runs the finishing actions.
     */
    public final Action FINISH_ACTION = new AbstractAction() {
        private static final long serialVersionUID = -984266476409252056L;

        public void actionPerformed(ActionEvent e) {
            // Finish, cancel and back are all disabled before finishPressed runs, so a second
            // click cannot start it again; DONE_ACTION re-enables back and cancel afterwards.
            FINISH_ACTION.setEnabled(false);
            CANCEL_ACTION.setEnabled(false);
            BACK_ACTION.setEnabled(false);
            getAlchemist().setLastPageMode(true);
            finishPressed();
        }
    };

    /**
     * Done action: enables back and cancel again.
     */
    public final Action DONE_ACTION = new AbstractAction() {
        private static final long serialVersionUID = -7601943579551124346L;

        public void actionPerformed(ActionEvent e) {
            BACK_ACTION.setEnabled(true);
            CANCEL_ACTION.setEnabled(true);

        }
    };

    /**
     * Progress action: jumps to the step given by the event id.
     */
    public final Action PROGRESS_ACTION = new AbstractAction() {

        // This repeats the serial id of FINISH_ACTION.
        private static final long serialVersionUID = -984266476409252056L;

        public void actionPerformed(ActionEvent e) {
            // The event id carries the step index of the clicked progress label, set in
            // AlchemistProgressLabel.itemClicked.
            setTargetStep(e.getID());
            getPages().get(getStep()).performLeavePage();
        }

    };

    /**
     * Constructor of controller.
     *
     * @param title Title for the wizard
     */
    public AlchemistController(String title) {
        this(title, null);
    }

    /**
     * Constructor of controller.
     *
     * @param title Title for the wizard
     * @param logo logo image
     */
    public AlchemistController(String title, Image logo) {

        // The window is built before initializeProperties, so an override of getPropertiesFile
        // runs before subclass fields are initialised.
        alchemist = new Alchemist(title, logo, this);

        initializeProperties();                   // Init props
    }

    protected void setBanner(AlchemistBanner b) {
        alchemist.setBanner(b);                                         // Set for visible alchemist
    }

    /**
     * Init the stuff which is not in the constructor.
     */
    protected void initAlchemist() {

        // Needs at least one page added first; with an empty list the get calls below throw
        // IndexOutOfBoundsException.
        setStep(0);                                                                      // First step is 0
        progressLabelList.get(getStep()).setState(AlchemistProgressLabel.ACTIVE);              // Set the Progress label state active
        getPages().get(getStep()).enterPage(state);                                           // Perform entering page actions
        alchemist.setPage(getPages().get(getStep()));                                         // Make visible
        alchemist.setProgressObjects(progressLabelList);                                       // Set passed progress objects
        setMoveEnabled();                                                                // Set enabled action and buttons
    }

    /**
     * Load state if properties file is given
     */
    protected void initializeProperties() {

        if (getPropertiesFile() != null) {
            try {
                // Load failures are swallowed, so a missing or unreadable file leaves the state
                // empty.
                state.loadProperties(getPropertiesFile());
            } catch (Exception ignored) {                                                  // If not found leave it be
            }
        }
    }

    /**
     * Save props
     */
    protected void saveProperties() {

        if (getPropertiesFile() != null) {
            // Leaving the current page first writes its values into state before they are saved.
            getPages().get(getStep()).leavePage(state);                                         // Leaping out of page
            try {
                state.saveProperties(getPropertiesFile());
            } catch (Exception ignored) {                                                  // If not found leave it be
            }
        }
    }

    /**
     * Actions to perform after pressing cancel.
     */
    protected abstract void cancelPressed();

    /**
     * Actions to perform after pressing finish.
     */
    protected abstract void finishPressed();


    /**
     * Add a page to pagelist.
     *
     * @param iconLabel label of the page
     */
    final protected void addPage(String iconLabel, AlchemistPage page) {
        page.getNotifier().addPropertyChangeListener(this);
        getPages().add(page);
        // The label id is its list position, which equals the page index only as long as pages are
        // added through this method and never removed.
        progressLabelList.add(new AlchemistProgressLabel(iconLabel, progressLabelList.size(), PROGRESS_ACTION));
    }

    /**
     * @return true if the current page is correct, otherwise false
     */
    private boolean isCurrentPageCorrect() {
        return getPages().get(getStep()).isCorrect();
    }

    /**
     * @return if there is another enabled page at all
     */
    private boolean hasNext() {

        boolean hasNext = false;
        int count = getStep() + 1;

        // Disabled pages are skipped: hasNext is true if any later page is enabled, not just the
        // next one.
        while (count < getPages().size() && !hasNext)
            hasNext = getPages().get(count++).isPageEnabled();

        return hasNext;
    }

    public Alchemist getAlchemist() {
        return alchemist;
    }

    /**
     * Enable actions and buttons.
     */
    private void setMoveEnabled() {
        // Next and Finish are mutually exclusive: Finish is offered only on a correct page with no
        // enabled page after it.
        NEXT_ACTION.setEnabled(isCurrentPageCorrect() && hasNext() && enabled);
        FINISH_ACTION.setEnabled(isCurrentPageCorrect() && !hasNext() && enabled);
        BACK_ACTION.setEnabled(getStep() != 0 && enabled);
    }

    /**
     * Set the enable of a page after the current step
     *
     * @param index  index
     * @param enable boolean value for enabling
     */
    final protected void setStepEnabled(int index, boolean enable) {
        // Only later steps can be toggled; steps at or before the current one are left as they
        // are.
        if (index > getStep()) {
            getPages().get(index).setEnabled(enable);
            getPages().get(index).setPageEnabled(enable);
            progressLabelList.get(index).setState(enable ? AlchemistProgressLabel.NORMAL : AlchemistProgressLabel.DISABLED);
        }
    }

    /**
     * Jump from page to page.
     */
    final private void navigateToPage() {

        // Moves one step per call. When the target lies further on, the new page fires move-next
        // again, so the walk repeats page by page and stops at the first page that is not correct
        // or has Next disabled.
        if (getTargetStep() > getStep() && NEXT_ACTION.isEnabled() && getPages().get(getStep()).isCorrect()) {          // Means moving forward
            progressLabelList.get(getStep()).setState(AlchemistProgressLabel.DONE);              // Current step done
            getPages().get(getStep()).leavePage(state);                                          // Current page actions
            int next = getStep() + 1;
            while (!getPages().get(next).isPageEnabled())
                next++;
            setStep(next);                                                                       // Next step
            getPages().get(getStep()).enterPage(state);                                           // Next step actions and component
            progressLabelList.get(getStep()).setState(AlchemistProgressLabel.ACTIVE);            // Set progress status
            alchemist.setPage(getPages().get(getStep()));                                        // Set visible
            setMoveEnabled();                                                            // Set buttons and keyboards
            // Example: step 0, target 3 moves to 1, fires again to reach 2, then to 3, where
            // getStep equals the target and the chain ends.
            if (getStep() < getTargetStep() && NEXT_ACTION.isEnabled() && getPages().get(getStep()).isCorrect())
                getPages().get(getStep()).performLeavePage();

        } else if (getTargetStep() < getStep() && BACK_ACTION.isEnabled()) {                                                // Moving backward
            progressLabelList.get(getStep()).setState(AlchemistProgressLabel.NORMAL);           // Current step normal
            getPages().get(getStep()).leavePage(state);                                        // Current page actions
            int prev = getStep() - 1;
            while (prev > 0 && !getPages().get(prev).isPageEnabled())
                prev--;
            setStep(prev);                                                                    // Previous step
            getPages().get(getStep()).enterPage(state);                                      // Previous step actions and component
            progressLabelList.get(getStep()).setState(AlchemistProgressLabel.ACTIVE);           // Set progress status
            alchemist.setPage(getPages().get(getStep()));                                      // Set visible
            setMoveEnabled();                                                                  // Set buttons and keyboards
            // The same chain as above, backwards; it stops when the target is reached or at step
            // 0, where Back is disabled.
            if (getStep() > getTargetStep() && BACK_ACTION.isEnabled())
                getPages().get(getStep()).performLeavePage();
        }
    }

    /**
     * Handles property changes.
     */
    public void propertyChange(PropertyChangeEvent evt) {

        if (evt.getPropertyName().equalsIgnoreCase("Alchemist_Enable")) {
            // The new value must be a Boolean; null or another type makes the unboxing or cast
            // throw.
            enabled = (Boolean) evt.getNewValue();
            if (!enabled) {
                CANCEL_ACTION.setEnabled(enabled);
                FINISH_ACTION.setEnabled(enabled);
                NEXT_ACTION.setEnabled(enabled);
                BACK_ACTION.setEnabled(enabled);
                for (int i = 0; i < progressLabelList.size(); i++) {
                    progressLabelList.get(i).setState(AlchemistProgressLabel.DISABLED);
                }
            } else {
                // On re-enable the labels are rebuilt from the current step: before it DONE, at it
                // ACTIVE, after it NORMAL. Pages disabled with setStepEnabled come back as NORMAL
                // here.
                CANCEL_ACTION.setEnabled(true);
                for (int i = 0; i < progressLabelList.size(); i++) {
                    if (i < getStep()) {
                        progressLabelList.get(i).setState(AlchemistProgressLabel.DONE);
                    } else if (i == getStep()) {
                        progressLabelList.get(i).setState(AlchemistProgressLabel.ACTIVE);
                    } else {
                        progressLabelList.get(i).setState(AlchemistProgressLabel.NORMAL);
                    }
                }
                setMoveEnabled();
            }
        } else if (evt.getPropertyName().equalsIgnoreCase(AlchemistPage.PROPERTY_KEY_MOVE_NEXT)) {
            navigateToPage();
        } else if (enabled)
            setMoveEnabled();
    }


    /**
     * @return the property file
     */
    public abstract File getPropertiesFile();


    /**
     * <p>Returns the URL of the help if the online
     * help system is needed to be launched.</p>
     *
     * @return the String containing the URL
     */
    public abstract String getHelpURL();

    /**
     * <p>Launches the brower and displays the URL provided for the help.</p>
     */
    protected void popupHelpInBrowser() {
        String url = getHelpURL();
        AlchemistBrowserLauncher.launchBrowser(url);
    }

    /**
     * Does nothing by default.
     */
    protected void licenseManagerInvoked() {
    }

    /**
     * Set target step
     *
     * @param targetStep target index
     */
    protected void setTargetStep(int targetStep) {
        this.targetStep = targetStep;
    }

    /**
     * Get target step index
     *
     * @return index
     */
    protected int getTargetStep() {
        return targetStep;
    }

    protected void setPages(List<AlchemistPage> pages) {
        this.pages = pages;
    }

    protected List<AlchemistPage> getPages() {
        return pages;
    }

    protected void setStep(int step) {
        this.step = step;
    }

    protected int getStep() {
        return step;
    }

}
