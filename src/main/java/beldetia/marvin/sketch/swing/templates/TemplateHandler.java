package beldetia.marvin.sketch.swing.templates;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.TemplateDialogFactory;
import beldetia.marvin.sketch.templates.Template;
import beldetia.marvin.sketch.templates.TemplateLibrary;
import beldetia.marvin.sketch.templates.TemplateSet;
import beldetia.marvin.sketch.templates.TemplateSetLocation;
import beldetia.marvin.uif.util.swing.AbstractDialog;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.text.MStringTokenizer;
import beldetia.struc.Molecule;
import beldetia.util.DotfileUtil;
import beldetia.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import javax.swing.JOptionPane;

/**
 * Class responsible for handling the template related tasks for a Marvin Sketch.
 */
public class TemplateHandler {

    /**
     * Shows that the imported template should behave as defined.
     */
    public static final int AS_DEFINED = 0;
    /**
     * Shows that the imported template should behave as in 2dClean mode.
     */
    public static final int PERFORM_2D_CLEAN = 1;
    /**
     * Shows that the imported template should behave as in 3dClean mode.
     */
    public static final int PERFORM_3D_CLEAN = 2;

    /**
     * The My Templates parameter sits one past the last group index the parameter loop scans, so
     * "tmpls128" is never read as an ordinary template group.
     */
    public static final int MYTEMPLATES_GROUP_INDEX = 128;
    public static final String MYTEMPLATES_KEY = "tmpls" + String.valueOf(MYTEMPLATES_GROUP_INDEX);

    public static final String DEFAULT_MY_TEMPLATES_VALUE = "*My Templates*";
    public static boolean myTemplatesEnabled = true;

    private TemplatePresentationModel templatePresentationModel = null;

    private SketchPanel sketchPanel = null;
    private TemplateToolBar templateToolBar = null;
    private AbstractDialog templateLibraryManager = null;
    private Properties templateProperties = null;
    private boolean manualToolbarSetting = false;
    private boolean toolBarCustomizationEnabled = true;
    private int defaultTemplateBehavior = AS_DEFINED;
    private int templateLabelSize = 100;
    private ArrayList<TemplateSet> clean2DTemplates = new ArrayList<TemplateSet>();
    private Molecule[] clean2DMolecules = null;
    private boolean clean2DUpdateNeeded = true;

    /**
     * Constructs a <code>TemplateHandler</code> for the <code>SketchPanel</code>.
     *
     * @param sketchPanel the <code>SketchPanel</code> where the templates should be handled.
     */
    public TemplateHandler(SketchPanel sketchPanel) {
        this.sketchPanel = sketchPanel;
    }

    /**
     * Initializes the <code>TemplateHandler</code> by making sure that the
     * the template settings and presentation model has been loaded.
     */
    public void init() {
        // Guarded on the properties rather than a flag, so a second call does nothing once
        // settings have been loaded.
        if (templateProperties == null) {
            templatePresentationModel = new TemplatePresentationModel(sketchPanel);
            // The order matters: the settings read the properties built by this call, and the
            // presentation model field must exist before either step sets counts on it.
            initTemplateSets(true);
            initTemplateSettings();
            initTemplatePresentationModel();
            // The parameters override the stored behaviour, and 2D wins when both are present.
            if (sketchPanel.getParameter("template.2d") != null) {
                defaultTemplateBehavior = PERFORM_2D_CLEAN;
            } else if (sketchPanel.getParameter("template.3d") != null) {
                defaultTemplateBehavior = PERFORM_3D_CLEAN;
            }
        }
    }

    /**
     * Gets the default behaviour for template molecules.
     *
     * @return one of:
     * <ul>
     * <li>AS_DEFINED: shows that the imported template should behave as defined
     * <li>PERFORM_2D_CLEAN: shows that the imported template should perform a fast 2D clean
     * <li>PERFORM_3D_CLEAN: shows that the imported template should perform a 3D clean where possible
     * </ul>
     */
    public int getDefaultTemplateBehavior() {
        return defaultTemplateBehavior;
    }

    /**
     * Sets the default behaviour for template molecules. It is applied to newly imported
     * templates as well as to templates that were loaded to Marvin earlier.
     *
     * @param defaultTemplateBehavior
     *        <ul>
     *        <li>AS_DEFINED: shows that the imported template should behave as defined
     *        <li>PERFORM_2D_CLEAN: shows that the imported template should perform a fast 2D clean
     *        <li>PERFORM_3D_CLEAN: shows that the imported template should perform a 3D clean where possible
     *        </ul>
     */
    public void setDefaultTemplateBehavior(int defaultTemplateBehavior) {
        this.defaultTemplateBehavior = defaultTemplateBehavior;
        // Needs init to have run first, because the properties are null until then.
        templateProperties.setProperty("behavior", Integer.toString(defaultTemplateBehavior));
        saveTemplateSettings();
        // Overwrites each set's own behaviour, including one set earlier through
        // setTemplateSetBehaviour.
        for (TemplateSet set : TemplateLibrary.getInstance().getTemplateSets()) {
            set.setBehaviour(defaultTemplateBehavior);
        }
    }

    /**
     * Gets the size of the template thumbnails. Templates are rendered in a boxed shape of the given size.
     *
     * @return the size of the template thumbnails
     */
    public int getTemplateLabelSize() {
        return templateLabelSize;
    }

    /**
     * Sets the size of the template thumbnails. Templates are rendered in a boxed shape of the given size.
     *
     * @param templateLabelSize the new template thumbnail size
     */
    public void setTemplateLabelSize(int templateLabelSize) {
        this.templateLabelSize = templateLabelSize;
        if (templateLibraryManager != null) {
            ((TemplateLibraryManager) templateLibraryManager).setTemplateLabelSize(templateLabelSize);
        }
        templateProperties.setProperty("labelSize", "" + Integer.toString(templateLabelSize));
        saveTemplateSettings();
    }

    /**
     * Sets the maximum number of templates of one template group to be set/imported into the Template Library.
     * @param maxTemplateCount  Max templates in a group
     */
    public void setMaxTemplateCount(int maxTemplateCount) {
        templatePresentationModel.setMaxTemplateCount(maxTemplateCount);
        templateProperties.setProperty("maxTemplateCount", "" + Integer.toString(maxTemplateCount));
        saveTemplateSettings();
    }
    /**
     * Sets the maximum number of template tool bar actions. If the parameter is set large enough, all templates are accessible with a single click on tool bar.
     * @param maxToolBarActionCount Max tool bar actions.
     */
    public void setMaxToolBarActionCount(int maxToolBarActionCount) {
        templatePresentationModel.setMaxToolBarActionCount(maxToolBarActionCount);
        templateProperties.setProperty("maxToolbarTemplateCount", "" + Integer.toString(maxToolBarActionCount));
        saveTemplateSettings();
    }

    private int getIndex(TemplateSet set) {
        return TemplateLibrary.getInstance().getTemplateSetLocationIndex(set);
    }

    /**
     * Moves the TemplateSet one rank up.
     *
     * @param templateSet   the TemplateSet, which will be replaced with the one above it.
     *
     * @return Boolean whether moving order had success
     */
    public boolean moveTemplateSetUp(TemplateSet templateSet) {
        TemplateLibrary library = TemplateLibrary.getInstance();
        int i = getIndex(templateSet);
        TemplateSetLocation tloc1 = library.getTemplateSetLocation(templateSet);
        // The name check limits moving to top-level sets; a nested set shares its location's index
        // and is refused.
        if (i > 0 && tloc1.getName().equals(templateSet.getName())) {
            TemplateSetLocation tloc2 = library.getTemplateSetLocation(i - 1);
            library.replaceTemplateSets(i, i - 1);
            // The indexes are read after the swap, so the saved values are the new ranks.
            templateProperties.setProperty(tloc1.getName() + ".index", "" + Integer.toString(tloc1.getIndex()));
            templateProperties.setProperty(tloc2.getName() + ".index", "" + Integer.toString(tloc2.getIndex()));
            saveTemplateSettings();
            setToolbarTemplateActions();
            return true;
        }
        return false;
    }

    /**
     * Moves the TemplateSet one rank down.
     *
     * @param templateSet   the TemplateSet, which will be replaced with the one below it.
     *
     * @return Boolean whether moving order had success
     */
    public boolean moveTemplateSetDown(TemplateSet templateSet) {
        TemplateLibrary library = TemplateLibrary.getInstance();
        int i = getIndex(templateSet);
        TemplateSetLocation tloc1 = library.getTemplateSetLocation(templateSet);
        // The last set cannot move down, and a set that is not in the library also yields false
        // because the location lookup fails first.
        if (i != library.getTemplateSetCount() - 1 && tloc1.getName().equals(templateSet.getName())) {
            TemplateSetLocation tloc2 = library.getTemplateSetLocation(i + 1);
            library.replaceTemplateSets(i, i + 1);
            templateProperties.setProperty(tloc1.getName() + ".index", "" + Integer.toString(tloc1.getIndex()));
            templateProperties.setProperty(tloc2.getName() + ".index", "" + Integer.toString(tloc2.getIndex()));
            saveTemplateSettings();
            setToolbarTemplateActions();
            return true;
        }
        return false;
    }

    /**
     * Sets the template behaviour for the given <code>TemplateSet</code>.
     *
     * @param setName           the name of the template set
     * @param behaviour
     *        <ul>
     *        <li>AS_DEFINED: shows that the imported template should behave as defined
     *        <li>PERFORM_2D_CLEAN: shows that the imported template should perform a fast 2D clean
     *        <li>PERFORM_3D_CLEAN: shows that the imported template should perform a 3D clean where possible
     *        </ul>
     */
    public void setTemplateSetBehaviour(String setName, int behaviour) {
        if (behaviour != AS_DEFINED && behaviour != PERFORM_2D_CLEAN && behaviour != PERFORM_3D_CLEAN) {
            return;
        }
        // Only the stored property changes; sets already loaded keep their behaviour until the
        // next load.
        templateProperties.setProperty(setName + ".behaviour", Integer.toString(behaviour));
        saveTemplateSettings();
    }

    /**
     * Gets an array of molecules of the selected clean 2D templates, ordered by decreasing
     * atom count. The array is cached and rebuilt only after the clean 2D template sets
     * have changed.
     */
    public Molecule[] getClean2DTemplates() {
        if (clean2DUpdateNeeded) {
            ArrayList<Template> templates = new ArrayList<Template>();
            for (TemplateSet set : clean2DTemplates) {
                // Each set contributes at most the maximum template count, the same cap the
                // toolbar uses.
                templates.addAll(set.getTemplates(templatePresentationModel.getMaxTemplateCount()));
            }
            // Larger molecules come first, for example templates of 12, 6 and 9 atoms come out as
            // 12, 9, 6.
            Collections.sort(templates, new Clean2DTemplateComparator());
            clean2DMolecules = new Molecule[templates.size()];
            int i = 0;
            for (Template t : templates) {
                clean2DMolecules[i++] = t.getMolecule();
            }
            clean2DUpdateNeeded = false;
        }
        // A copy is returned so that callers cannot reorder the cached array.
        return clean2DMolecules.clone();
    }

    private void initTemplateSettings() {
        if (templateProperties.containsKey("labelSize")) {
            // A non-numeric stored value throws NumberFormatException out of init.
            templateLabelSize = Integer.parseInt(templateProperties.get("labelSize").toString());
        }
        if (templateProperties.containsKey("behavior")) {
            defaultTemplateBehavior = Integer.parseInt(templateProperties.get("behavior").toString());
        }
        if (templateProperties.containsKey("maxTemplateCount")) {
            templatePresentationModel.setMaxTemplateCount(Integer.parseInt(templateProperties.get("maxTemplateCount").toString()));
        }
        if (templateProperties.containsKey("maxToolbarTemplateCount")) {
            templatePresentationModel.setMaxToolBarActionCount(Integer.parseInt(templateProperties.get("maxToolbarTemplateCount").toString()));
        }
    }


    private void initTemplateSets(boolean userPropertiesAllowed) {
        // The shipped set list is only the defaults layer of the Properties, so entries read from
        // the dotfile override a key without removing the other defaults; removing a key later
        // makes its default visible again.
        templateProperties = new Properties(getDefaultTemplateSets());
        if (userPropertiesAllowed) {
            try {
                // A missing or unreadable dotfile is ignored and leaves only the built-in defaults
                // in effect.
                InputStream is = DotfileUtil.open("marvin.templates.properties");
                templateProperties.load(is);
            } catch (IOException e) {
            }
        }

        // stringPropertyNames returns a new set that includes the default keys, so removing the My
        // Templates name here hides that set from the loop below without changing the stored
        // properties.
        Set<String> keys = templateProperties.stringPropertyNames();
        String s = sketchPanel.getParameter("isMyTemplatesEnabled");
        if (s != null && s.equals("false")) {
            // The static flag is shared by every handler in the process, and nothing shown here
            // sets it back to true.
            keys.remove("My Templates" + ".name");
            myTemplatesEnabled = false;
        }

        Iterator<String> i = keys.iterator();
        // Registration, sorting and the clean 2D scan hold the library lock, the same lock the
        // toolbar validator thread takes, so that thread never walks a half-built set list.
        synchronized(TemplateLibrary.getInstance()){
            while (i.hasNext()) {
                String key = i.next();
                if (key.endsWith(".name")) {
                    String name = templateProperties.getProperty(key);
                    key = key.substring(0, key.length() - ".name".length());
                    String path = templateProperties.getProperty(key + ".location");
                    if (path == null) {
                        path = "";
                    }
                    String index = templateProperties.getProperty(key + ".index");
                    String dictionary = templateProperties.getProperty(key + ".dictionary");
                    if (dictionary == null) {
                        dictionary = "";
                    }
                    // A set with both a dictionary and a location is treated as a dictionary set;
                    // the location is cleared in the properties as well, so the next save persists
                    // the cleared value.
                    if (!dictionary.isEmpty() && !path.isEmpty()) {
                        templateProperties.setProperty(key + ".location", "");
                        path = "";
                    }
                    // A missing or non-numeric behaviour falls back to AS_DEFINED, because
                    // parseInt throws NumberFormatException on null as well as on bad text.
                    int behaviour = 0;
                    try {
                        behaviour = Integer.parseInt(templateProperties.getProperty(key + ".behaviour"));
                    } catch (NumberFormatException e) {
                        behaviour = 0;
                    }

                    // A set without a stored index gets -1; the sort that follows places it.
                    int idx = (index == null) ? -1 : Integer.parseInt(index);
                    TemplateLibrary.getInstance().addCustomTemplateSet(name, path, dictionary, idx, behaviour);
                }
            }
            // Sets are registered in key iteration order, which is unordered, so the sort here is
            // what applies the stored indexes.
            TemplateLibrary.getInstance().sortTemplateSets();

            // Must run after sorting so that each set's location lookup returns its final place.
            initClean2DTemplates();
        }
    }

    private static Properties getDefaultTemplateSets() {
        Properties props = new Properties();
        props.setProperty("Generic" + ".name", "Generic");
        props.setProperty("Generic" + ".location", "/beldetia/marvin/templates/generic.csmol");
        props.setProperty("Generic" + ".dictionary", "");
        props.setProperty("Generic" + ".toolbar", "true");
        props.setProperty("Generic" + ".index", "1");
        props.setProperty("Generic" + ".behavior", "0");
        props.setProperty("Rings" + ".name", "Rings");
        props.setProperty("Rings" + ".location", "/beldetia/marvin/templates/rings.t");
        props.setProperty("Rings" + ".dictionary", "");
        props.setProperty("Rings" + ".toolbar", "false");
        props.setProperty("Rings" + ".index", "2");
        props.setProperty("Rings" + ".behavior", "0");
        props.setProperty("Amino Acids" + ".name", "Amino Acids");
        props.setProperty("Amino Acids" + ".location", "/beldetia/marvin/templates/amino_acids.mrv");
        props.setProperty("Amino Acids" + ".dictionary", "");
        props.setProperty("Amino Acids" + ".toolbar", "false");
        props.setProperty("Amino Acids" + ".index", "3");
        props.setProperty("Amino Acids" + ".behavior", "0");
        props.setProperty("Aromatics" + ".name", "Aromatics");
        props.setProperty("Aromatics" + ".location", "/beldetia/marvin/templates/aromatics.t");
        props.setProperty("Aromatics" + ".dictionary", "");
        props.setProperty("Aromatics" + ".toolbar", "false");
        props.setProperty("Aromatics" + ".index", "4");
        props.setProperty("Aromatics" + ".behavior", "0");
        props.setProperty("Bicyclics" + ".name", "Bicyclics");
        props.setProperty("Bicyclics" + ".location", "/beldetia/marvin/templates/bicycles.t");
        props.setProperty("Bicyclics" + ".dictionary", "");
        props.setProperty("Bicyclics" + ".toolbar", "false");
        props.setProperty("Bicyclics" + ".index", "5");
        props.setProperty("Bicyclics" + ".behavior", "0");
        props.setProperty("Bridged Polycyclics" + ".name", "Bridged Polycyclics");
        props.setProperty("Bridged Polycyclics" + ".location", "/beldetia/marvin/templates/bridged_polycycles.t");
        props.setProperty("Bridged Polycyclics" + ".dictionary", "");
        props.setProperty("Bridged Polycyclics" + ".toolbar", "false");
        props.setProperty("Bridged Polycyclics" + ".index", "6");
        props.setProperty("Bridged Polycyclics" + ".behavior", "0");
        props.setProperty("Crown Ethers" + ".name", "Crown Ethers");
        props.setProperty("Crown Ethers" + ".location", "/beldetia/marvin/templates/crown_ethers.t");
        props.setProperty("Crown Ethers" + ".dictionary", "");
        props.setProperty("Crown Ethers" + ".toolbar", "false");
        props.setProperty("Crown Ethers" + ".index", "7");
        props.setProperty("Crown Ethers" + ".behavior", "0");
        props.setProperty("Cycloalkanes" + ".name", "Cycloalkanes");
        props.setProperty("Cycloalkanes" + ".location", "/beldetia/marvin/templates/cycloalkanes.t");
        props.setProperty("Cycloalkanes" + ".dictionary", "");
        props.setProperty("Cycloalkanes" + ".toolbar", "false");
        props.setProperty("Cycloalkanes" + ".index", "8");
        props.setProperty("Cycloalkanes" + ".behavior", "0");
        props.setProperty("Conformers" + ".name", "Conformers");
        props.setProperty("Conformers" + ".location", "/beldetia/marvin/templates/conformers.mrv");
        props.setProperty("Conformers" + ".dictionary", "");
        props.setProperty("Conformers" + ".toolbar", "false");
        props.setProperty("Conformers" + ".index", "9");
        props.setProperty("Conformers" + ".behavior", "0");
        props.setProperty("Heterocycles" + ".name", "Heterocycles");
        props.setProperty("Heterocycles" + ".location", "/beldetia/marvin/templates/heterocycles.t");
        props.setProperty("Heterocycles" + ".dictionary", "");
        props.setProperty("Heterocycles" + ".toolbar", "false");
        props.setProperty("Heterocycles" + ".index", "10");
        props.setProperty("Heterocycles" + ".behavior", "0");
        props.setProperty("Polycyclics" + ".name", "Polycyclics");
        props.setProperty("Polycyclics" + ".location", "/beldetia/marvin/templates/polycyclics.t");
        props.setProperty("Polycyclics" + ".dictionary", "");
        props.setProperty("Polycyclics" + ".toolbar", "false");
        props.setProperty("Polycyclics" + ".index", "11");
        props.setProperty("Polycyclics" + ".behavior", "0");
        props.setProperty("Homology Groups" + ".name", "Homology Groups");
        props.setProperty("Homology Groups" + ".location", "/beldetia/marvin/templates/homologyGroups.mrv");
        props.setProperty("Homology Groups" + ".dictionary", "");
        props.setProperty("Homology Groups" + ".toolbar", "false");
        props.setProperty("Homology Groups" + ".index", "12");
        props.setProperty("Homology Groups" + ".behavior", "0");
        props.setProperty("Alpha D sugars" + ".name", "Alpha D sugars");
        props.setProperty("Alpha D sugars" + ".location", "/beldetia/marvin/templates/sugars_alpha_D.mrv");
        props.setProperty("Alpha D sugars" + ".dictionary", "");
        props.setProperty("Alpha D sugars" + ".toolbar", "false");
        props.setProperty("Alpha D sugars" + ".index", "13");
        props.setProperty("Alpha D sugars" + ".behavior", "0");
        props.setProperty("Beta D sugars" + ".name", "Beta D sugars");
        props.setProperty("Beta D sugars" + ".location", "/beldetia/marvin/templates/sugars_beta_D.mrv");
        props.setProperty("Beta D sugars" + ".dictionary", "");
        props.setProperty("Beta D sugars" + ".toolbar", "false");
        props.setProperty("Beta D sugars" + ".index", "14");
        props.setProperty("Beta D sugars" + ".behavior", "0");
        props.setProperty("Deoxynucleosides" + ".name", "Deoxynucleosides");
        props.setProperty("Deoxynucleosides" + ".location", "/beldetia/marvin/templates/deoxynucleosides.mrv");
        props.setProperty("Deoxynucleosides" + ".dictionary", "");
        props.setProperty("Deoxynucleosides" + ".toolbar", "false");
        props.setProperty("Deoxynucleosides" + ".index", "15");
        props.setProperty("Deoxynucleosides" + ".behavior", "0");
        props.setProperty("Flavonoids" + ".name", "Flavonoids");
        props.setProperty("Flavonoids" + ".location", "/beldetia/marvin/templates/flavonoids.mrv");
        props.setProperty("Flavonoids" + ".dictionary", "");
        props.setProperty("Flavonoids" + ".toolbar", "false");
        props.setProperty("Flavonoids" + ".index", "16");
        props.setProperty("Flavonoids" + ".behavior", "0");
        props.setProperty("Nucleobases" + ".name", "Nucleobases");
        props.setProperty("Nucleobases" + ".location", "/beldetia/marvin/templates/nucleobases.mrv");
        props.setProperty("Nucleobases" + ".dictionary", "");
        props.setProperty("Nucleobases" + ".toolbar", "false");
        props.setProperty("Nucleobases" + ".index", "17");
        props.setProperty("Nucleobases" + ".behavior", "0");
        props.setProperty("Nucleosides" + ".name", "Nucleosides");
        props.setProperty("Nucleosides" + ".location", "/beldetia/marvin/templates/nucleosides.mrv");
        props.setProperty("Nucleosides" + ".dictionary", "");
        props.setProperty("Nucleosides" + ".toolbar", "false");
        props.setProperty("Nucleosides" + ".index", "18");
        props.setProperty("Nucleosides" + ".behavior", "0");
        props.setProperty("Organometallics" + ".name", "Organometallics");
        props.setProperty("Organometallics" + ".location", "/beldetia/marvin/templates/organometallics.mrv");
        props.setProperty("Organometallics" + ".dictionary", "");
        props.setProperty("Organometallics" + ".toolbar", "false");
        props.setProperty("Organometallics" + ".index", "19");
        props.setProperty("Organometallics" + ".behavior", "0");
        // This set's key and its display name differ, and it loads from the aminoAcid dictionary
        // instead of a file location.
        props.setProperty("Peptides" + ".name", "Peptide building blocks");
        props.setProperty("Peptides" + ".location", "");
        props.setProperty("Peptides" + ".dictionary", "aminoAcid");
        props.setProperty("Peptides" + ".toolbar", "false");
        props.setProperty("Peptides" + ".index", "20");
        props.setProperty("Peptides" + ".behavior", "0");
        props.setProperty("Protoalkaloids" + ".name", "Protoalkaloids");
        props.setProperty("Protoalkaloids" + ".location", "/beldetia/marvin/templates/protoalkaloids.mrv");
        props.setProperty("Protoalkaloids" + ".dictionary", "");
        props.setProperty("Protoalkaloids" + ".toolbar", "false");
        props.setProperty("Protoalkaloids" + ".index", "21");
        props.setProperty("Protoalkaloids" + ".behavior", "0");
        props.setProperty("True Alkaloids" + ".name", "True Alkaloids");
        props.setProperty("True Alkaloids" + ".location", "/beldetia/marvin/templates/true_alkaloids.mrv");
        props.setProperty("True Alkaloids" + ".dictionary", "");
        props.setProperty("True Alkaloids" + ".toolbar", "false");
        props.setProperty("True Alkaloids" + ".index", "22");
        props.setProperty("True Alkaloids" + ".behavior", "0");
        props.setProperty("Vitamins" + ".name", "Vitamins");
        props.setProperty("Vitamins" + ".location", "/beldetia/marvin/templates/vitamins.mrv");
        props.setProperty("Vitamins" + ".dictionary", "");
        props.setProperty("Vitamins" + ".toolbar", "false");
        props.setProperty("Vitamins" + ".index", "23");
        props.setProperty("Vitamins" + ".behavior", "0");
        props.setProperty("My Templates" + ".name", "My Templates");
        props.setProperty("My Templates" + ".location", "marvin.mytemplates");
        props.setProperty("My Templates" + ".dictionary", "");
        props.setProperty("My Templates" + ".toolbar", "true");
        props.setProperty("My Templates" + ".index", "24");
        props.setProperty("My Templates" + ".behavior", "0");

        // The global behaviour default is AS_DEFINED.
        props.setProperty("behavior", "0");
        return props;
    }

    public TemplateToolBar getTemplateToolBar() {
        return templateToolBar;
    }

    public TemplateDisplayOption getToolBarDisplayOptions() {
        return templateToolBar.getDisplayOptions();
    }

    public AbstractDialog getTemplateLibraryManager() {
        return templateLibraryManager;
    }

    /**
     * Gets the visibility state of the Template Library window.
     *
     * @return  Boolean showing whether the Template Library window is open.
     */
    public boolean isTemplateLibraryManagerVisible() {
        // The field is null whenever the dialog is closed, so this never throws.
        return templateLibraryManager != null && templateLibraryManager.isVisible();
    }

    /**
     * Sets the visibility state of the Template Library window.
     * @param b true, if the window should be visible. false otherwise.
     */
    public void setTemplateLibraryManagerVisible(boolean b) {
        if (b) {
            // The factory is loaded at run time, and when loading fails nothing is opened and the
            // field keeps its old value.
            TemplateDialogFactory df = (TemplateDialogFactory) MarvinModule.load("sketch.swing.TemplateDialogFactoryImpl", sketchPanel);
            if (df != null) {
                df.setSketchPanel(sketchPanel);
                templateLibraryManager = (AbstractDialog) df.createTemplateLibraryDialog();
                ((TemplateLibraryManager) templateLibraryManager).setTemplateLabelSize(templateLabelSize);
                templateLibraryManager.open();
            }
        } else {
            // Closing when the dialog was never opened throws NullPointerException.
            templateLibraryManager.close();
            templateLibraryManager = null;
        }

    }

    /**
     * Adds the given molecule to My Templates.
     *
     */
    public void addToMyTemplates(Molecule m) {
        if(!myTemplatesEnabled){
            return;
        }
        TemplateLibrary templateLibrary = TemplateLibrary.getInstance();
        templateLibrary.addToMyTemplates(m);

        setToolbarTemplateActions();

        // User abbreviation groups are rebuilt only when the new molecule carries an abbreviation.
        if (Template.getAbbreviation(m) != null) { //update user abbr
            setUserAbbreviations();
        }
    }

    /**
     * Removes a template from My Templates.
     *
     * @param t       the template to be removed
     */
    public void removeMyTemplate(Template t) {
        if(!myTemplatesEnabled){
            return;
        }
        TemplateLibrary.getInstance().removeMyTemplate(t);
        setToolbarTemplateActions();

        String name;
        if ((name = Template.getAbbreviation(t.getMolecule())) != null) {
            sketchPanel.removeUsrAbbrevGroup(name);
        }
    }

    /**
     * Resets My Templates to factory defaults.
     *
     */
    public void resetMyTemplates() {
       if(!myTemplatesEnabled){
            return;
        }
        TemplateLibrary.getInstance().resetMyTemplates();
        setToolbarTemplateActions();
        setUserAbbreviations();
    }


    public TemplatePresentationModel getTemplatePresentationModel(){
        if (templatePresentationModel == null){
            initTemplatePresentationModel();
        }
        return templatePresentationModel;
    }

    /*
     * Clears the toolbar templates and refills them in a background thread.
     */
    private void setToolbarTemplateActions() {
        // The toolbar is cleared on the calling thread and refilled later on a background thread,
        // so for a short time the toolbar can be empty.
        templatePresentationModel.clearToolbarTemplates();
        validateToolbarActions();
    }

    private void validateToolbarActions() {
        // Each call starts a new thread, so quick successive changes can run refills at the same
        // time; they take turns on the library lock.
        Thread myThread = new Thread(new ToolBarActionValidator());
        myThread.setPriority(Thread.NORM_PRIORITY);
        myThread.start();
    }


    private class ToolBarActionValidator implements Runnable {

        public ToolBarActionValidator() {
        }

        public void run() {
            synchronized(TemplateLibrary.getInstance()) {
                ArrayList<TemplateSet> sets = TemplateLibrary.getInstance().getTemplateSets();
                Set<String> keys = templateProperties.stringPropertyNames();
                validateToolbarActions(sets, keys);
            }
        }

        private void validateToolbarActions(ArrayList<TemplateSet> sets, Set<String> keys) {
            for (TemplateSet set : sets) {
                TemplateSet parentSet = TemplateLibrary.getInstance().getTemplateSetLocation(set).getTemplateSet();
                // A top-level set uses its ".toolbar" flag, while a nested set is looked up
                // through its parent's ".extratoolbar.<name>" key, whose value identifies the
                // subset.
                if (parentSet.getName().equals(set.getName())) {
                    String key = set.getName() + ".toolbar";
                    if (keys != null && keys.contains(key) && Boolean.parseBoolean(templateProperties.getProperty(key))) {
                        addTemplatesToToolBar(set);
                    }
                } else {
                    String key = parentSet.getName() + ".extratoolbar." + set.getName();
                    if (keys != null && keys.contains(key)) {
                        String identifier = templateProperties.getProperty(key);
                        addTemplatesToToolBar(parentSet.getTemplateSet(identifier));
                    }
                }
                // Recurses so that nested subsets at every depth are checked.
                validateToolbarActions(set.getTemplateSets(), keys);
            }
        }

        private void addTemplatesToToolBar(TemplateSet set) {
            ArrayList<Template> templates = set.getTemplates(templatePresentationModel.getMaxTemplateCount());
            templatePresentationModel.addToolbarTemplates(templates);
        }



    }

    /*
     * Saves template settings to dotfile.
     */
    private void saveTemplateSettings() {
        try {
            // The store works on a copy so that Extra Templates, which comes only from a
            // parameter, is left out of the dotfile and stays in memory; a failed write is
            // ignored.
            Properties props = (Properties) templateProperties.clone();
            props.remove("Extra Templates" + ".name");
            props.remove("Extra Templates" + ".location");
            props.remove("Extra Templates" + ".toolbar");
            props.remove("Extra Templates" + ".index");
            props.store(DotfileUtil.create("marvin.templates.properties"), "Marvin Templates");
        } catch (IOException e) {
        }
    }

    private void initTemplatePresentationModel(){
        TemplateLibrary templateLibrary = TemplateLibrary.getInstance();

        templateToolBar = new TemplateToolBar(sketchPanel);
        templatePresentationModel.addListener(templateToolBar);
        templateToolBar.setName("Advanced Templates");
        sketchPanel.getGUIModule().addCustomToolBar("mytemplates", templateToolBar);
        sketchPanel.getGUIModule().addPropertyChangeListener(templateToolBar);

        String myTemplates = sketchPanel.getParameter(MYTEMPLATES_KEY);
        // A value of the My Templates parameter may start with the display marker, which is
        // stripped to leave the path.
        if(myTemplates!=null && myTemplates.startsWith(DEFAULT_MY_TEMPLATES_VALUE)){
            myTemplates = myTemplates.substring(DEFAULT_MY_TEMPLATES_VALUE.length());
        }
        if (myTemplates==null){
            myTemplates="";
        }
        // This particular path is treated the same as no custom My Templates path.
        if (myTemplates.equals("beldetia/marvin/templates/custom.t")){
            myTemplates="";
        }
        templateLibrary.setMyTemplatesProperty(myTemplates);
    }



    /**
     * Checks the TemplateSet's toolbar property. True if its associated Template will appear in the toolbar, otherwise false.
     *
     * @param set the TemplateSet to be tested
     *
     * @return true if the toolbar property of this TemplateSet is true, otherwise false
     */
     public boolean isTemplateSetVisibleOnToolbar(TemplateSet set) {
        if (set == null) {
            return false;
        }
        TemplateSetLocation templateSetLocation = TemplateLibrary.getInstance().getTemplateSetLocation(set);
        if (templateSetLocation.getName().equals(set.getName())) {
            // A missing key parses to false.
            return Boolean.parseBoolean(templateProperties.getProperty(set.getName() + ".toolbar"));
        } else {
            String s = templateProperties.getProperty(templateSetLocation.getName() + ".extratoolbar." + set.getName());
            // A nested set counts as visible only while the stored location still equals the set's
            // own location.
            return (s != null && s.equals(set.getLocation()));
        }
    }

    private boolean setTemplateProperties(TemplateSet set, boolean displayOnToolBar){
        return setTemplateProperties(set, displayOnToolBar, isClean2DTemplates(set));
    }

    /*
     * returns false if the TemplateLibrary cannot provide the TemplateSetLocation corresponding to the TemplateSet
     */
    private boolean setTemplateProperties(TemplateSet set, boolean displayOnToolBar, boolean clean2DTemplates){
        TemplateSetLocation templateSetLocation = TemplateLibrary.getInstance().getTemplateSetLocation(set);
        if (templateSetLocation == null){
            return false;
        }
        String key = templateSetLocation.getName();
        // Only a top-level set owns full property keys; a nested one is recorded as "extra" keys
        // under its location's name, and a false flag removes that key.
        if (templateSetLocation.getName().equals(set.getName())) { //if set is the top-level set of its location
            templateProperties.setProperty(key + ".name", key);
            templateProperties.setProperty(key + ".location", templateSetLocation.getLocation());
            templateProperties.setProperty(key + ".dictionary", templateSetLocation.getDictionary());
            templateProperties.setProperty(key + ".toolbar", Boolean.toString(displayOnToolBar));
            templateProperties.setProperty(key + ".index", "" + Integer.toString(templateSetLocation.getIndex()));
            templateProperties.setProperty(key + ".clean2D", Boolean.toString(clean2DTemplates));
            templateProperties.setProperty(key + ".behaviour", Integer.toString(set.getBehaviour()));
        } else {
            if (displayOnToolBar){
                templateProperties.setProperty(key + ".extratoolbar" + "." + set.getName(), set.getLocation());
            }else{
                templateProperties.remove(key + ".extratoolbar" + "." + set.getName());
            }
            if (clean2DTemplates){
                templateProperties.setProperty(key + ".extraclean2D" + "." + set.getName(), set.getLocation());
            }else{
                templateProperties.remove(key + ".extraclean2D" + "." + set.getName());
            }
        }
        return true;
    }

    /**
     * Makes the TemplateSet visible or invisible. It will determine the display of the TemplateSet's associated Template on the Toolbar.
     *
     * @param set           the target TemplateSet
     * @param b             determines whether the TemplateSet will be visible or not
     * @param save          true, if toolbar changes should be saved into the template properties, flase, if only the UI should be refreshed
     */
    public void setTemplateSetVisibleOnToolbar(TemplateSet set, boolean b, boolean save) {
        if (setTemplateProperties(set, b) && save){
            saveTemplateSettings();
        }
        setToolbarTemplateActions();
    }


    /**
     * Checks whether the TemplateSet is selected to be a clean2D TemplateSet.
     *
     * @param set the TemplateSet to be tested
     *
     * @return true if the clean2D property of the TemplateSet is true
     */
    public boolean isClean2DTemplates(TemplateSet set) {
        if (set == null) {
            return false;
        }
        TemplateSetLocation templateSetLocation = TemplateLibrary.getInstance().getTemplateSetLocation(set);

        if (templateSetLocation.getName().equals(set.getName())) {
            return Boolean.parseBoolean(templateProperties.getProperty(set.getName() + ".clean2D"));
        } else {
            String s = templateProperties.getProperty(templateSetLocation.getName() + ".extraclean2D." + set.getName());
            return (s != null && s.equals(set.getLocation()));
        }
    }

    /**
     * Sets whether the TemplateSet is used as a clean2D TemplateSet in the case of fast cleaning.
     *
     * @param set           the target TemplateSet
     * @param b             determines whether the TemplateSet will be clean2D TemplateSet or not
     */
    public void setClean2DTemplates(TemplateSet set, boolean b) {
        // A set with no location is left unsaved but is still added to or removed from the clean
        // 2D list.
        if (setTemplateProperties(set, isTemplateSetVisibleOnToolbar(set), b)){
            saveTemplateSettings();
        }
        if(b){
            // The list may hold duplicates, so a set added twice shows up twice in the cached
            // array.
            clean2DTemplates.add(set);
        }else{
            clean2DTemplates.remove(set);
        }
        clean2DUpdateNeeded = true;
    }

    private void initClean2DTemplates(){
        ArrayList<TemplateSet> sets = TemplateLibrary.getInstance().getTemplateSets();
        Set<String> keys = templateProperties.stringPropertyNames();
        initClean2DTemplates(sets, keys);
        clean2DUpdateNeeded = true;
    }

    private void initClean2DTemplates(ArrayList<TemplateSet> sets, Set<String> keys){
        for (TemplateSet set : sets) {
            TemplateSet parentSet = TemplateLibrary.getInstance().getTemplateSetLocation(set).getTemplateSet();
            if (parentSet.getName().equals(set.getName())) {
                String key = set.getName() + ".clean2D";
                if (keys!= null && keys.contains(key) && Boolean.parseBoolean(templateProperties.getProperty(key))) {
                   clean2DTemplates.add(set);
                }
            } else {
                String key = parentSet.getName() + ".extraclean2D." + set.getName();
                if (keys!= null && keys.contains(key)) {
                    String identifier = templateProperties.getProperty(key);
                    // The stored value identifies the subset to use, which may differ from the set
                    // being scanned.
                    clean2DTemplates.add(parentSet.getTemplateSet(identifier));
                }
            }
            initClean2DTemplates( set.getTemplateSets(), keys);
        }
    }

    /**
     * Sets the toolbar and clean2D properties of the TemplateSet.
     *
     * @param set           the target TemplateSet
     * @param displayOntoolBar whether the TemplateSet is displayed on the Toolbar
     * @param clean2D       whether the TemplateSet is used for fast cleaning
     * @param save          true, if settings should be saved into the template properties.
     */
    public void setTemplateSetProperties(TemplateSet set, boolean displayOntoolBar, boolean clean2D, boolean save){
        if (setTemplateProperties(set, displayOntoolBar, clean2D) && save){
            saveTemplateSettings();
        }
    }

    /**
     * Reloads the TemplateSet from the corresponding TemplateSetLocation.
     * @param set the TemplateSet to be reloaded
     */
    public void reloadTemplateSet(TemplateSet set) {
        TemplateLibrary.getInstance().refreshTemplates(set);
    }

    private void setUserAbbreviations() {
        Molecule[] molecules = getMoleculesWithAbbreviations();
        sketchPanel.setUsrAbbrevGroups(molecules);
    }

    public Molecule[] getMoleculesWithAbbreviations() {
        TemplateLibrary templateLibrary = TemplateLibrary.getInstance();
        TemplateSet mytemplates = templateLibrary.getMyTemplates();
        ArrayList<Molecule> abbrevMols = new ArrayList<Molecule>();

        if (mytemplates != null) {
            ArrayList<Template> mytemplateslist = mytemplates.getTemplates(templatePresentationModel.getMaxTemplateCount());
            // An empty My Templates list is written back to the library, with true as the flag.
            if (mytemplateslist.isEmpty()) {
                templateLibrary.setMyTemplates(mytemplateslist, true);
            }
            abbrevMols.addAll(getMoleculesFromTemplates(mytemplateslist));
        }
        TemplateSetLocation homologyLocation = templateLibrary.getTemplateSetLocation("Homology Groups");
        if(homologyLocation != null) {
            // Homology templates are read without the count cap.
            ArrayList<Template> homology = homologyLocation.getTemplateSet().getTemplates();
            abbrevMols.addAll(getMoleculesFromTemplates(homology));
        }
        return abbrevMols.toArray(new Molecule[abbrevMols.size()]);
    }

    private ArrayList<Molecule> getMoleculesFromTemplates(ArrayList<Template> templates) {
        ArrayList<Molecule> templateMols = new ArrayList<Molecule>(templates.size());
        for (Template t : templates) {
            if (t.getLeftAbbreviation() != null) {
                templateMols.add(t.getMolecule());
            }
        }
        return templateMols;
    }


    private void reinit() {
        TemplateLibrary.getInstance().clear();
        // User dotfile settings are skipped here, so parameters are applied over the built-in
        // defaults only.
        initTemplateSets(false);
    }

    public void setProperties() {
        boolean parameterSet = false;
        // Group indexes 0 to 127 are scanned; the library is cleared and rebuilt from the defaults
        // only once, and only when at least one such parameter is present.
        for (int i = 0; i < MYTEMPLATES_GROUP_INDEX; i++){
            String prop = sketchPanel.getParameter("tmpls" + i);
            if (prop != null) {
                if (!parameterSet){
                    parameterSet = true;
                    reinit();
                }
                setTemplateParameter("tmpls" + i, prop);
            }
            prop = sketchPanel.getParameter("ttmpls" + i);
             if (prop != null) {
                if (!parameterSet){
                    parameterSet = true;
                    reinit();
                }
                setToolbarTemplateParameter("ttmpls" + i, prop);
            }
        }

        String s;
        if ((s = sketchPanel.getParameter("templateToolbarCustomizable")) != null) {
            setToolbarCustomizationEnabled(Boolean.valueOf(s));
        }
        if ((s = sketchPanel.getParameter("xtmpls")) != null) {
            setTemplateParameter("xtmpls", "*Extra Templates*" + s);
        }
        templatePresentationModel.clearToolbarTemplates();
        validateToolbarActions();
        templatePresentationModel.setTemplateLibrary(TemplateLibrary.getInstance());
    }


    public void setProperties(Properties p) {
        init();
        Enumeration<?> e = p.propertyNames();
        TemplateLibrary library = TemplateLibrary.getInstance();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            String value = p.getProperty(key);
            if (key.equals(MYTEMPLATES_KEY)){
                // The display marker is stripped when present, leaving the path.
                String v = value.startsWith(DEFAULT_MY_TEMPLATES_VALUE)
                        ? value.substring(DEFAULT_MY_TEMPLATES_VALUE.length()) : value;
                library.setMyTemplatesProperty(v);
            }else if (key.startsWith("tmpls")) {
                setTemplateParameter(key, value);
            } else if (key.startsWith("ttmpls")) {
                setToolbarTemplateParameter(key, value);
            } else if ("xtmpls".equals(key)) {
                setTemplateParameter(key, "*Extra Templates*" + value);
            } else if (key.startsWith(StringUtil.toLowerCase("templateToolbarCustomizable"))) {
                setToolbarCustomizationEnabled(Boolean.valueOf(value));
            }
        }
    }

    /**
     * Sets a template set given by a toolbar template parameter and displays it on the Toolbar.
     * @param name  Name of the parameter
     * @param value Value of the provided parameter
     */
    public void setToolbarTemplateParameter(String name, String value) {
        MStringTokenizer mst = new MStringTokenizer(value);
        String templateSetName = mst.nextToken();
        String path = mst.nextToken();
        String dictionary = mst.nextToken();
        if (dictionary == null){
            dictionary = "";
        }
        boolean setToToolbar = false;
        TemplateLibrary library = TemplateLibrary.getInstance();
        int index = getTemplateSetIndex(name);
        TemplateSetLocation loc = null;
        if(index >= 0 && index < library.getTemplateSetCount()) {
          loc = library.getTemplateSetLocation(index);
        }
        // The set is replaced only when a non-blank path differs from the current location;
        // otherwise the existing set is left as is and not shown on the toolbar.
        if (path != null && !"".equals(path.trim()) && loc!= null && !loc.getLocation().equals(path)) {
            library.setTemplateSet(index, templateSetName, path, dictionary);
            setToToolbar = true;
        }
        // On the first toolbar parameter, every set is hidden, so only sets named by toolbar
        // parameters remain shown.
        if (!manualToolbarSetting) {
            manualToolbarSetting = true;
            for (int i = 0; i < library.getTemplateSetCount(); i++) {
                setTemplateProperties(library.getTemplateSet(i), false);
            }
        }
        // An index outside the library range reaches getTemplateSet unchecked.
        setTemplateProperties(library.getTemplateSet(index), setToToolbar);
    }


    /**
     * Sets a template set given by a template parameter, or removes the template set at its index.
     * @param name  Name of the parameter
     * @param value Value of the provided parameter
     */
    public void setTemplateParameter(String name, String value) {
        MStringTokenizer mst = new MStringTokenizer(value);
        String templateSetName = mst.nextToken();
        String path = mst.nextToken();
        String dictionary = mst.nextToken();
        if (dictionary == null){
            dictionary = "";
        }
        TemplateLibrary library = TemplateLibrary.getInstance();
        int index = getTemplateSetIndex(name);
        TemplateSetLocation loc = null;
        if(index >= 0 && index < library.getTemplateSetCount()) {
          loc = library.getTemplateSetLocation(index);
        }
        // A blank path, or one equal to the current location, removes the set at that index; an
        // index out of range does nothing.
        if (path != null && !"".equals(path.trim()) && loc!= null && !loc.getLocation().equals(path)) {
            library.setTemplateSet(index, templateSetName, path, dictionary);
        } else if( loc!=null ){
            library.removeTemplateSet(index);
        }
    }

    public boolean isToolBarCustomizationEnabled() {
        return toolBarCustomizationEnabled;
    }

    public void setToolbarCustomizationEnabled(boolean b) {
        toolBarCustomizationEnabled = b;
    }

    private static int getTemplateSetIndex(String param) {
        if (param.startsWith("tmpls")) {
            // A suffix that is not a number throws NumberFormatException.
            return Integer.valueOf(param.substring("tmpls".length()));
        }
        if (param.startsWith("ttmpls")) {
            return Integer.valueOf(param.substring("ttmpls".length()));
        }
        if (param.equals("xtmpls")) {
            TemplateSetLocation loc = TemplateLibrary.getInstance().getTemplateSetLocation("Extra Templates");
            // Extra Templates reuses its existing slot, or is appended after the last set when
            // absent.
            return (loc == null) ? TemplateLibrary.getInstance().getTemplateSetCount() : loc.getIndex();
        }        
        return TemplateLibrary.getInstance().getTemplateSetCount();
    }

    /**
     * Adds a TemplateSet to the Library and saves its settings. The new TemplateSet
     * is not displayed on the toolbar and gets the default template behaviour.
     *
     * Fails, if a conflicting template set exists and is not replaced.
     *
     * @param name The name of the TemplateSet
     * @param path The location of the TemplateSet
     */
    public void addTemplateSet(String name, String path) {
        // Also returns early after the user confirms a replacement, because that path yields 0
        // only after removing the conflicting set.
        if( checkExistingTemplateSets(path) != 0 ){
            return;
        }
        TemplateLibrary.getInstance().addCustomTemplateSet( name, path, "", -1);
        TemplateLibrary.getInstance().sortTemplateSets();
        templateProperties.put(name + ".name", name);
        templateProperties.put(name + ".location", path);
        templateProperties.put(name + ".dictionary", "");
        templateProperties.put(name + ".toolbar", "false");
        templateProperties.put(name + ".index", "-1");
        templateProperties.put(name + ".behaviour", Integer.toString(getDefaultTemplateBehavior()));
        saveTemplateSettings();
    }

    /*
     * Checks whether an existing TemplateSet's path starts with the new TemplateSet's path, or the new path starts with an existing TemplateSet's path.
     * In the first case, it asks the user to confirm replacing the conflicting template set with the new one.
     * In the second case, it notifies the user that the template set already exists.
     * If there is no conflict, it returns with 0, which means, the new TemplateSet can be added.
     *
     * @param filePath the path of the new TemplateSet
     * @return 0, if the new TemplateSet does not conflict with any existing TemplateSet
     *         0, if the user chose replacing the conflicting TemplateSet (which is removed)
     *         -1, if the user refuses the replacement, or the new path lies under an existing TemplateSet's path
     */
    private int checkExistingTemplateSets(String filePath) {
        String path = filePath;
        path = TemplateSetLocation.getValidPath(path);

        ArrayList<TemplateSet> templateSets = TemplateLibrary.getInstance().getTemplateSets();

        for (TemplateSet set : templateSets) {
           if (set.getLocation() != null) {
               // Only the first conflicting set is handled; the check is a plain string prefix
               // test on the normalised path.
               if (set.getLocation().startsWith(path)) {
                   int i = confirmReplaceTemplateSet(set, path);
                   if (i == 0) {
                       removeTemplateSet(set);
                   }
                   return i;
               } else if (path.startsWith(set.getLocation())) {
                   notifyTemplateSetAlreadyExists(set);
                   return -1;
               }
           }
        }
        return 0;
    }

    private int confirmReplaceTemplateSet(TemplateSet set, String path) {
        int i = JOptionPane.showConfirmDialog(templateLibraryManager,
                "The Library already contains a template set that resides under the selected location.\n"
                + "You need to remove it before you can add the new template set.\n\n"
                + "Do you wish to replace the template set located at '" + set.getLocation() + "' "
                + "with the new template set located at '" + path + "'?",
                "Confirm replace template set", JOptionPane.YES_NO_OPTION);
        // Only YES maps to 0; NO and closing the dialog both give -1.
        return (i == 0) ? 0 : -1;
    }

    private void notifyTemplateSetAlreadyExists(TemplateSet set) {
        JOptionPane.showMessageDialog(templateLibraryManager,
                "A template set named '" + set.getName() + "' containing the selected path "
                + "already exists in the Library.",
                "Cannot add template set", JOptionPane.WARNING_MESSAGE);
    }


    /**
     * Removes the TemplateSet from the Library, deletes its settings from the dotfile.
     *
     * @param set   the targeted TemplateSet
     */
    public synchronized void removeTemplateSet(TemplateSet set) {
        TemplateLibrary.getInstance().removeTemplateSet(set);
        templateProperties.remove(set.getName() + ".name");
        templateProperties.remove(set.getName() + ".location");
        templateProperties.remove(set.getName() + ".dictionary");
        templateProperties.remove(set.getName() + ".toolbar");
        templateProperties.remove(set.getName() + ".index");
        templateProperties.remove(set.getName() + ".behaviour");
        saveTemplateSettings();
    }

    private static class Clean2DTemplateComparator implements Comparator<Template> {

        public int compare(Template o1, Template o2) {
            Integer a1 = o1.getMolecule().getAtomCount();
            Integer a2 = o2.getMolecule().getAtomCount();
            // Negated so that the sort runs by descending atom count; equal counts keep their
            // order because the sort is stable.
            return -1 * a1.compareTo(a2);
        }
    }
}
