/*
 * Builds the four-page Reactor wizard on top of AlchemistController and handles its buttons. The
 * constructor adds pages for choosing the reaction, the reactants, the options and the run, then
 * calls initAlchemist. All pages share the inherited state, and finishPressed reads the output
 * path from it. Finishing asks before overwriting an existing file, detaches the manual-selection
 * listener from any earlier task, and schedules the run on the event thread with that listener
 * attached. Cancel saves the wizard's properties to a dot file.
 */
package beldetia.alchemist.reactor;

import beldetia.alchemist.AlchemistController;
import beldetia.alchemist.AlchemistPage;
import beldetia.alchemist.utils.AlchemistIconFactory;
import beldetia.util.DotfileUtil;

import com.beldetia.version.VersionInfo;

import java.awt.Image;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * This is the main class of reactor alchemist.
 *
 */
public class ReactorAlchemistController extends AlchemistController{

    /**
     * Relative path handed to DotfileUtil to locate the file where wizard settings are saved.
     */
    private static final String PERSISTENT_PROPERTY_PATH = "/alchemist/.reactor";

    public static final String DEFAULT_TITLE = "Reactor " + VersionInfo.getVersion();

    private ReactorProgressPanel page4;
    /**
     * The same listener serves every run: whenever the running task fires a property change, the
     * progress page switches to its manual selection panel. page4 is set in initializePages before
     * any task can fire.
     */
    private final PropertyChangeListener listener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            page4.showManualSelectionPanel();
        }
    };

    public ReactorAlchemistController(){
        this(DEFAULT_TITLE);
    }

    public ReactorAlchemistController(String title) {
        this(title,
                AlchemistIconFactory.getImage("/beldetia/alchemist/images/reactor.png"));
    }

    /**
     * Constructs an ReactorAlchemist
     *
     * @param title Title text of reactor
     * @param icon Icon of window.
     */
    public ReactorAlchemistController(String title, Image icon) {
        // The pages are added before initAlchemist runs.
        super(title, icon);
        initializePages();
        initAlchemist();
    }
    
    protected void initializePages() {
        
        AlchemistPage page1 = new ReactorInputPanel(true);
        page1.setTopText("Select Reaction", "Select a reaction from the list or open a reaction file.");
        page1.setTopTextVisible(true);
        page1.setBottomText("Press 'Next' to specify reactants");
        page1.setBottomTextVisible(true);
        addPage("Select Reaction", page1);
        
        AlchemistPage page2 = new ReactorReactantSelector();
        page2.setTopText("Specify Reactants", "Specify reactants of the selected reaction in the same order as drawn in the scheme.");
        page2.setTopTextVisible(true);
        page2.setBottomText("Press 'Next' to set reactor options.");
        page2.setBottomTextVisible(true);
        addPage("Specify Reactants", page2);
        
        AlchemistPage page3 = new ReactorOptionsPanel();
        page3.setTopText("Set Reactor Options", "Set the reaction processing parameters.");
        page3.setTopTextVisible(true);
        addPage("Set Reactor Options", page3);

        // The task receives the same state object that the earlier pages fill in, so it sees their
        // choices when it initializes.
        page4 = new ReactorProgressPanel(DONE_ACTION,new ReactorAlchemistTask(state));
        addPage("Run Reactor", page4);
                     
    }

    @Override
    protected void cancelPressed() {
        saveProperties();
    }
    
    @Override
    protected void finishPressed() {
        File outFile = new File((String)state.getProperty("ReactorOptionsPanel_OutputPath"));
        if(outFile.exists()){
            // Only an explicit No stops the run; Yes or closing the dialog lets processing
            // continue.
            if(JOptionPane.showConfirmDialog(null,
                    outFile.getAbsolutePath()+" exists.\nDo you want to overwrite?",
                    "Output file exists",  JOptionPane.YES_NO_OPTION) != JOptionPane.NO_OPTION) {
                //let the process flow
            } else {
                //stop the processing
                FINISH_ACTION.setEnabled(true);
                // Re-enables the wizard buttons so the user can choose another output path, then
                // returns without running.
                CANCEL_ACTION.setEnabled(true);
                BACK_ACTION.setEnabled(true);
                return;
            }
        }
        ReactorAlchemistTask currentTask = page4.getCurrentTask();
        if (currentTask != null)
        {
            // Removes the listener from the previous task so it is not left registered there when
            // it is handed to runTask again.
            currentTask.getPropertyChangeSupport().removePropertyChangeListener(listener);
        }
        page4.setPanelState(1);
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                page4.runTask(4,listener);
            }
        });
    }

    @Override
    public File getPropertiesFile() {
        return DotfileUtil.getDotFile(PERSISTENT_PROPERTY_PATH);
    }

    @Override
    public String getHelpURL() {
        return "https://docs.beldetia.com/display/reactor/User%27s+Guide";
    }
}
