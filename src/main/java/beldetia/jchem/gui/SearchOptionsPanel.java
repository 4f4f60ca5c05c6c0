/*
 * Builds a Swing panel that edits MolSearchOptions in two interchangeable views: a set of tabbed
 * widgets and a free-text area. The views are held as cards in a CardLayout and chosen by two
 * grouped radio buttons. Hand-written switches translate combo box indices to and from the integer
 * option codes, and several of them reorder values, so each get/set pair must stay inverse.
 * Reading from the widgets starts by parsing the text area, so the text view also supplies every
 * option that has no widget. Result display settings travel separately through
 * HitColoringAndAlignmentOptions, and init (run by the constructor) must come before any method
 * touches the text area or card panel.
 */
package beldetia.jchem.gui;

import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.options.HomologyTranslationOption;
import beldetia.util.HitColoringAndAlignmentOptions;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

/**
 * A panel to query search options.
 * The panel can display two kinds of GUI for the options:
 * 1. Displayed on the graphical user interface
 * 2. Displayed as a text.
 * If the panel displays as 1, then the options are translated into a text.
 * If the panel displays as 2, and the options are invalid then an exception is raised.
 */
public class SearchOptionsPanel extends JPanel {
    private static final long serialVersionUID = 686343371371505969L;
    
    /**
     * Card names used both when createOptionsPanel adds the cards and when showOptions picks one,
     * so the strings must match in both places.
     */
    private static final String OPTIONS_GUI  = "gui";
    private static final String OPTIONS_TEXT = "text";

    /**
     * Both stay null until createOptionsPanel, called from init in the constructor, creates them;
     * every reader of the text area or the card layout depends on that having run.
     */
    private JPanel           optionsPanel         = null;
    private JTextArea        optionsTextArea      = null;

    /**
     * Once init puts them in a ButtonGroup, only one of the two can be selected; the selected
     * button decides which view getSearchOptions reads and how showOptions converts between views.
     */
    private JRadioButton     optionsGUIRadioButton  = new JRadioButton("Display on GUI", true);
    private JRadioButton     optionsTextRadioButton = new JRadioButton("Display as Text", false);

    /**
     * Item order is not code order: getSearchTypeFromCombo maps indices 0 to 5 to codes 2, 5, 4,
     * 7, 6 and 3, and setSearchOptionsOnGUI applies the inverse. Selecting an item resets the
     * other widgets through the listener added in init.
     */
    private JComboBox searchTypeComboBox 
    	= new JComboBox(new Object[] {"Substructure", "Duplicate", "Full", "Full fragment", "Superstructure", "Similarity"});
    /**
     * The selected index is the hit ordering code itself, 0 or 1.
     */
    private JComboBox hitOrderingComboBox
    	= new JComboBox(new Object[] {"None", "Undef R matching group first"});

    private JCheckBox markushEnabledCheckBox = new JCheckBox("Markush enabled", true);
    /**
     * Neither this box nor the generic tautomer box below is written into MolSearchOptions;
     * callers read them through isDaylightMode and isGenericTautomerSubstructureSearch.
     */
    private JCheckBox daylightFormatCheckBox = new JCheckBox("Daylight format (not saved)", false);
    private JCheckBox genericTautomerCheckBox = new JCheckBox("Generic tautomerSSS (not saved)", false);
    private JCheckBox orderCheckBox = new JCheckBox("Order sensitive search", false);
 
    /**
     * The selected index is passed as the tautomer search code, so the four items stand for codes
     * 0 to 3; both conversion methods reject 4 and above.
     */
    private JComboBox tautomerSearchTypeComboBox
    	= new JComboBox(new Object[] {"off", "on", "default", "ignore tautomer stereo"});

    private JCheckBox exactBondCheckBox = new JCheckBox("Bond");
    /**
     * For charge, isotope and radical the index equals the matching code: Default 0, Exact 1,
     * Ignore 2.
     */
    private JComboBox exactChargeComboBox
    	= new JComboBox(new Object[] {"Default", "Exact", "Ignore"});
    private JComboBox exactIsotopeComboBox
    	= new JComboBox(new Object[] {"Default", "Exact", "Ignore"});
    private JCheckBox exactQueryAtomCheckBox = new JCheckBox("Query atom");
    private JComboBox exactRadicalComboBox
    	= new JComboBox(new Object[] {"Default", "Exact", "Ignore"});

    /**
     * Index and code agree except for the middle pair: index 1 (Exact) is code 2 and index 2
     * (Ignore) is code 1.
     */
    private JComboBox stereoSearchComboBox
    	= new JComboBox(new Object[] {"Specific", "Exact", "Ignore", "Diastereomer", "Enantiomer"});
    /**
     * Index equals the stereo model code, 0 to 3.
     */
    private JComboBox stereoModelComboBox
    	= new JComboBox(new Object[] {"Local", "Comprehensive", "Global", "Default"});
    /**
     * Swapped pair: index 0 (Marked) is code 1, index 1 (All) is code 0, and index 2 (None) is
     * code 2.
     */
    private JComboBox doubleBondStereoComboBox
    	= new JComboBox(new Object[] {"Marked", "All", "None"});
    /**
     * The two absolute stereo boxes feed setQueryAbsoluteStereo and setTargetAbsoluteStereo. The
     * chiral flag boxes below are never written into MolSearchOptions, and isQueryAbsStereo and
     * the other three public stereo accessors act on those chiral flag boxes.
     */
    private JCheckBox queryAbsStereoCheckBox = new JCheckBox("Absolute stereo", true);
    private JCheckBox targetAbsStereoCheckBox = new JCheckBox("Absolute stereo", true);
    private JCheckBox queryChiralCheckBox = new JCheckBox("Chiral flag");
    private JCheckBox targetChiralCheckBox = new JCheckBox("Chiral flag");

    /**
     * For both narrow and broad translation, indices 0, 1 and 2 map to HomologyTranslationOption
     * ALL, MARKED and NONE.
     */
    private JComboBox homologyNarrowTranslationComboBox
    	= new JComboBox(new Object[] {"All", "Marked", "None"});

    private JComboBox homologyBroadTranslationComboBox
    	= new JComboBox(new Object[] {"All", "Marked", "None"});

    /**
     * Ordered against the codes: indices 0 to 4 map to codes 2, 3, 4, 1 and 0, so Group is code 2
     * and All (any-atom) is code 0.
     */
    private JComboBox undefinedRAtomComboBox
    	= new JComboBox(new Object[] {"Group", "Group/H", "Group/H/Empty", "Undefined R", "All (any-atom)"});
    /**
     * These two boxes are enabled only while matching is in a group mode: the combo listener
     * decides by index 2 or less, while loaded options decide by isUndefinedRAtomMatchingGroup.
     * Their selected state is still read and written while disabled.
     */
    private JCheckBox bridgingRCheckBox = new JCheckBox("Bridging R allowed", false);
    private JCheckBox RLigandEqualityCheckBox = new JCheckBox("R-ligand equality check", false);
    
    /**
     * The fields from here down are result display settings exchanged through
     * HitColoringAndAlignmentOptions, not MolSearchOptions.
     */
    private JCheckBox hitColoringEnabledCheckBox = new JCheckBox("Hit coloring", true);
    /**
     * Index equals the alignment mode code, 0 to 2.
     */
    private JComboBox hitAlignmentComboBox
    	= new JComboBox(new Object[] {"Off", "Rotate", "Partial clean"});
    /**
     * Index equals the Markush display mode code; it also decides the hit index type put on search
     * options, see getHitIndexType.
     */
    private JComboBox markushDisplayModeComboBox
    	= new JComboBox(new Object[] {"Original", "Markush reduction", "Markush and homology reduction"});
    private JCheckBox removeUnusedDefinitionsCheckBox = new JCheckBox("Remove unused definitions", true);
    /**
     * Ordered against the codes: Similarity is 3, Dissimilarity is 2 and Off is 1.
     */
    private JComboBox similarityScoreDisplayComboBox
    	= new JComboBox(new Object[] {"Similarity", "Dissimilarity", "Off"});
    
    private JCheckBox displayLabelsAndBoxesCheckBox = new JCheckBox("Display labels and boxes", false);
    private JCheckBox queryDisplayCheckBox = new JCheckBox("Query display", false);
    
    /**
     * Constructs this class.
     */
    public SearchOptionsPanel() {
        // init creates the text area and card panel, which start as null, so it has to run before
        // any getter or setter is called.
        init();
    }

    /**
     * Returns the options which are set in this panel.
     * @return the options which are set in this panel
     * @throws IllegalArgumentException if the options are invalid
     * @see MolSearchOptions
     */
    public MolSearchOptions getSearchOptions() throws IllegalArgumentException {
    	// Both branches parse the text area first, because the GUI branch seeds its result from
    	// it. Malformed text can therefore make this fail even while the GUI view is selected.
    	MolSearchOptions mso;
    	if (optionsGUIRadioButton.isSelected()) {
    		mso = getSearchOptionsFromGUI();
    	} else {
    		mso = getSearchOptionsFromTextArea();
    	}
        return mso;
    }
    
    /**
     * Sets the options on this panel
     * @param mso the options to set
     * @see MolSearchOptions
     */
    public void setSearchOptions(MolSearchOptions mso) {
        // Both views are filled so that whichever radio button is selected later reads the same
        // values. The GUI is set first, so if it throws IllegalStateException on an out-of-range
        // tautomer code, the text area keeps its previous contents.
        setSearchOptionsOnGUI(mso);
        setSearchOptionsOnTextArea(mso);
    }
    
    /**
     * Returns true if query absolute stereo is enabled.
     * @return true if query absolute stereo is enabled
     */
    public boolean isQueryAbsStereo() {
    	// Reads the query chiral flag box, not queryAbsStereoCheckBox; this value is not part of
    	// the MolSearchOptions built by this panel.
    	return queryChiralCheckBox.isSelected();
    }
    
    /**
     * Sets query absolute stereo checkbox.
     * @param value true if query absolute stereo is to be enabled
     */
    public void setQueryAbsStereo(boolean value) {
    	queryChiralCheckBox.setSelected(value);
    }
    
    /**
     * Returns true if target absolute stereo is enabled.
     * @return true if target absolute stereo is enabled
     */
    public boolean isTargetAbsStereo() {
    	// Reads the target chiral flag box, not targetAbsStereoCheckBox.
    	return targetChiralCheckBox.isSelected();
    }
    
    /**
     * Sets target absolute stereo checkbox.
     * @param value true if target absolute stereo is to be enabled
     */
    public void setTargetAbsStereo(boolean value) {
    	targetChiralCheckBox.setSelected(value);
    }
    
    /**
     * Returns true if daylight format is enabled.
     * @return true if daylight format is enabled
     */
    public boolean isDaylightMode() {
    	return daylightFormatCheckBox.isSelected();
    }

    /**
     * Returns whether generic tautomer substructure search should be performed.
     * @return true if generic tautomer substructure search should be performed
     */
    public boolean isGenericTautomerSubstructureSearch() {
		return genericTautomerCheckBox.isSelected();
	}
	
    /**
     * Displays the hit coloring and Markush reduction options on the panel.
     * @param hco the coloring options to show
     * @see HitColoringAndAlignmentOptions
     */
    public void setSearchResultDisplayOptions(HitColoringAndAlignmentOptions hco) {
    	// A code with a matching item selects that item, while any other alignment, Markush or
    	// similarity code leaves the current selection untouched rather than failing. Alignment
    	// and Markush codes 0 to 2 map straight to indices.
    	hitColoringEnabledCheckBox.setSelected(hco.isColoringEnabled());
    	int alignmentMode = hco.getAlignmentMode();
    	switch (alignmentMode) {
	    	case 0:
	    		hitAlignmentComboBox.setSelectedIndex(0);
	    		break;
	    	case 1:
	    		hitAlignmentComboBox.setSelectedIndex(1);
	    		break;
	    	case 2:
	    		hitAlignmentComboBox.setSelectedIndex(2);
	    		break;
    	}
    	
    	int markushDisplayMode = hco.getMarkushDisplayMode();
    	switch (markushDisplayMode) {
	    	case 0:
	    		markushDisplayModeComboBox.setSelectedIndex(0);
	    		break;
	    	case 1:
	    		markushDisplayModeComboBox.setSelectedIndex(1);
	    		break;
	    	case 2:
	    		markushDisplayModeComboBox.setSelectedIndex(2);
	    		break;
    	}
		removeUnusedDefinitionsCheckBox.setSelected(hco.isRemoveUnusedDefitions());

    	int similarityScoreDisplay = hco.getSimilarityScoreDisplay();
    	// Similarity codes run opposite to the item order: code 2 selects index 1 (Dissimilarity),
    	// code 1 selects index 2 (Off) and code 3 selects index 0 (Similarity).
    	switch (similarityScoreDisplay) {
	    	case 1:
	    		similarityScoreDisplayComboBox.setSelectedIndex(2);
	    		break;
	    	case 2:
	    		similarityScoreDisplayComboBox.setSelectedIndex(1);
	    		break;
	    	case 3:
	    		similarityScoreDisplayComboBox.setSelectedIndex(0);
	    		break;
    	}
    	
    	displayLabelsAndBoxesCheckBox.setSelected(hco.isDisplayLabelsAndBoxes());
    	queryDisplayCheckBox.setSelected(hco.isQueryDisplay());
    }
    
    /**
     * Returns the hit coloring and Markush reduction options set on the panel.
     * @return the coloring options set on the panel
     * @see HitColoringAndAlignmentOptions
     */
    public HitColoringAndAlignmentOptions getSearchResultDisplayOptions() {
    	// Builds a fresh options object from the widgets, the inverse of
    	// setSearchResultDisplayOptions. For example, Dissimilarity at index 1 becomes similarity
    	// code 2, which the setter maps back to index 1.
    	HitColoringAndAlignmentOptions hco = new HitColoringAndAlignmentOptions();
    	hco.setColoringEnabled(hitColoringEnabledCheckBox.isSelected());
    	// These defaults apply when no item is selected (index -1): alignment 0 here, and
    	// similarity code 3 below.
    	int alignmentMode = 0;
    	switch (hitAlignmentComboBox.getSelectedIndex()) {
	    	case 0:
	    		alignmentMode = 0;
	    		break;
	    	case 1:
	    		alignmentMode = 1;
	    		break;
	    	case 2:
	    		alignmentMode = 2;
	    		break;
    	}
    	hco.setAlignmentMode(alignmentMode);
    	hco.setMarkushDisplayMode(getMarkushDisplayMode());
    	hco.setRemoveUnusedDefinitions(removeUnusedDefinitionsCheckBox.isSelected());
    	int similarityScoreDisplay = 3;
    	switch (similarityScoreDisplayComboBox.getSelectedIndex()) {
	    	case 0:
	    	    similarityScoreDisplay = 3;
	    		break;
	    	case 1:
	    	    similarityScoreDisplay = 2;
	    		break;
	    	case 2:
	    	    similarityScoreDisplay = 1;
	    		break;
    	}
    	hco.setSimilarityScoreDisplay(similarityScoreDisplay);
    	
    	hco.setDisplayLabelsAndBoxes(displayLabelsAndBoxesCheckBox.isSelected());
    	hco.setQueryDisplay(queryDisplayCheckBox.isSelected());
    	return hco;
    }

    /**
     * Returns the selected index as the Markush display mode code, or 0 when nothing is selected;
     * getHitIndexType and getSearchResultDisplayOptions both rely on it.
     */
    private int getMarkushDisplayMode() {
    	int markushDisplayMode = 0;
    	switch (markushDisplayModeComboBox.getSelectedIndex()) {
    		case 0:
	    		markushDisplayMode = 0;
	    		break;
	    	case 1:
	    		markushDisplayMode = 1;
	    		break;
	    	case 2:
	    		markushDisplayMode = 2;
	    		break;
    	}
		return markushDisplayMode;
	}

	/**
	 * Pushes each option in mso onto its widget through the code-to-index switches; a code with no
	 * case leaves that widget as it was.
	 */
	private void setSearchOptionsOnGUI(MolSearchOptions mso) {
        // The search type goes first because selecting it fires the listener from init, which
        // reloads every widget from fresh options of that type; the steps below then overwrite
        // those defaults with mso's values. Codes 2 to 7 select indices 0, 5, 2, 1, 4 and 3.
        int searchType = mso.getSearchType();
        switch (searchType) {
        case 4:
            searchTypeComboBox.setSelectedIndex(2);
            break;
        case 7:
            searchTypeComboBox.setSelectedIndex(3);
            break;
        case 2:
            searchTypeComboBox.setSelectedIndex(0);
            break;
        case 3:
            searchTypeComboBox.setSelectedIndex(5);
            break;
        case 5:
            searchTypeComboBox.setSelectedIndex(1);
			break;
        case 6:
            searchTypeComboBox.setSelectedIndex(4);
        }

        markushEnabledCheckBox.setSelected(mso.isMarkushEnabled());
    	orderCheckBox.setSelected(mso.isOrderSensitiveSearch());
        
        // A code of 4 or more throws before any later widget is set, so the widgets below keep
        // their earlier values in that case.
        int tautomerSearchType = mso.getTautomerSearch();
        if (tautomerSearchType >= 4) {
        	throw new IllegalStateException("Invalid tautomer search option.");
        }
        tautomerSearchTypeComboBox.setSelectedIndex(tautomerSearchType);
        
        exactBondCheckBox.setSelected(mso.isExactBondMatching());
        exactQueryAtomCheckBox.setSelected(mso.isExactQueryAtomMatching());
        
        int hitOrdering = mso.getHitOrdering();
        switch (hitOrdering) {
        case 0:
        	hitOrderingComboBox.setSelectedIndex(0);
        	break;
        case 1:
        	hitOrderingComboBox.setSelectedIndex(1);
        	break;
        }
        
        
        int matching = mso.getChargeMatching();
        switch (matching) {
        case 0:
            exactChargeComboBox.setSelectedIndex(0);
            break;
        case 1:
            exactChargeComboBox.setSelectedIndex(1);
            break;
        case 2:
            exactChargeComboBox.setSelectedIndex(2);
            break;
        }

        matching = mso.getIsotopeMatching();
        switch (matching) {
        case 0:
            exactIsotopeComboBox.setSelectedIndex(0);
            break;
        case 1:
            exactIsotopeComboBox.setSelectedIndex(1);
            break;
        case 2:
            exactIsotopeComboBox.setSelectedIndex(2);
            break;
        }

        matching = mso.getRadicalMatching();
        switch (matching) {
        case 0:
            exactRadicalComboBox.setSelectedIndex(0);
            break;
        case 1:
            exactRadicalComboBox.setSelectedIndex(1);
            break;
        case 2:
            exactRadicalComboBox.setSelectedIndex(2);
            break;
        }

        
        // Codes 1 and 2 swap places against the combo order; the others match their index.
        int stereoSearchType = mso.getStereoSearchType();
        switch (stereoSearchType) {
        case 3:
        	stereoSearchComboBox.setSelectedIndex(3);
        	break;
        case 4:
        	stereoSearchComboBox.setSelectedIndex(4);
        	break;
        case 0:
        	stereoSearchComboBox.setSelectedIndex(0);
        	break;
        case 1:
        	stereoSearchComboBox.setSelectedIndex(2);
        	break;
        case 2:
        	stereoSearchComboBox.setSelectedIndex(1);
        	break;
        }

        
        int stereoModel = mso.getStereoModel();
        switch (stereoModel) {
        case 0:
            stereoModelComboBox.setSelectedIndex(0);
            break;
        case 1:
            stereoModelComboBox.setSelectedIndex(1);
            break;
        case 2:
            stereoModelComboBox.setSelectedIndex(2);
            break;
        case 3:
            stereoModelComboBox.setSelectedIndex(3);
            break;
        }


        // Code 0 selects All and code 1 selects Marked, mirroring the swap in
        // getSearchOptionsFromGUI.
        int dbsMode = mso.getDoubleBondStereoMatchingMode();
        switch (dbsMode) {
        	case 0:
        		doubleBondStereoComboBox.setSelectedIndex(1);
        		break;
        	case 1:
        		doubleBondStereoComboBox.setSelectedIndex(0);
        		break;
        	case 2:
        		doubleBondStereoComboBox.setSelectedIndex(2);
        		break;
        }
        
        queryAbsStereoCheckBox.setSelected(mso.isQueryAbsoluteStereo());
        targetAbsStereoCheckBox.setSelected(mso.isTargetAbsoluteStereo());
        
        
        HomologyTranslationOption narrowTranslation = mso.getHomologyNarrowTranslation();
        switch (narrowTranslation) {
        case ALL:
            homologyNarrowTranslationComboBox.setSelectedIndex(0);
			break;
        case MARKED:
            homologyNarrowTranslationComboBox.setSelectedIndex(1);
			break;
        case NONE:
            homologyNarrowTranslationComboBox.setSelectedIndex(2);
			break;
        default:
			break;
        }


        HomologyTranslationOption broadTranslation = mso.getHomologyBroadTranslation();
        switch (broadTranslation) {
        case ALL:
            homologyBroadTranslationComboBox.setSelectedIndex(0);
			break;
        case MARKED:
            homologyBroadTranslationComboBox.setSelectedIndex(1);
			break;
        case NONE:
            homologyBroadTranslationComboBox.setSelectedIndex(2);
			break;
        default:
			break;
        }
        
        // Example: code 1 (Undefined R) selects index 3, and getSearchOptionsFromGUI turns index 3
        // back into 1.
        int undefinedRAtom = mso.getUndefinedRAtom();
		switch (undefinedRAtom) {
		case 0:
			undefinedRAtomComboBox.setSelectedIndex(4);
			break;
		case 1:
			undefinedRAtomComboBox.setSelectedIndex(3);
			break;
		case 2:
			undefinedRAtomComboBox.setSelectedIndex(0);
			break;
		case 3:
			undefinedRAtomComboBox.setSelectedIndex(1);
			break;
		case 4:
			undefinedRAtomComboBox.setSelectedIndex(2);
			break;
		default:
			break;
		}
		// Setting the combo above fires its listener, which enables the boxes by index; this later
		// step overrides that with the options' own group flag.
		boolean enable = mso.isUndefinedRAtomMatchingGroup();
		bridgingRCheckBox.setEnabled(enable);
		RLigandEqualityCheckBox.setEnabled(enable);
        // Selected state is restored even when the box has just been disabled, so the value
        // survives until the matching mode changes.
        bridgingRCheckBox.setSelected(mso.isBridgingRAllowed());
        RLigandEqualityCheckBox.setSelected(mso.getRLigandEqualityCheck());
	}

    /**
     * Builds options from the widgets on top of whatever the text area holds. Options without a
     * widget are therefore taken from the text, and any parse error there propagates.
     */
    private MolSearchOptions getSearchOptionsFromGUI() {
        MolSearchOptions mso = getSearchOptionsFromTextArea();
    	// The search type is passed only through the constructor here, so the parsed options are
    	// copied into a new instance built with the combo's type.
    	mso = getOptionWithCorrectedSearchType(mso);
        
        mso.setMarkushEnabled(markushEnabledCheckBox.isSelected());
        mso.setOrderSensitiveSearch(orderCheckBox.isSelected());
        
        // Same upper bound as in setSearchOptionsOnGUI; nothing selected gives -1, which is passed
        // on unchanged.
        int tautomerSelectedIndex = tautomerSearchTypeComboBox.getSelectedIndex();
        if (tautomerSelectedIndex >= 4) {
        	throw new IllegalStateException("Invalid tautomer search option.");
        }
        mso.setTautomerSearch(tautomerSelectedIndex);
        
        mso.setExactBondMatching(exactBondCheckBox.isSelected());
        mso.setExactQueryAtomMatching(exactQueryAtomCheckBox.isSelected());
        
        // Nothing selected leaves the default 0.
        int hitOrdering = 0;
        switch (hitOrderingComboBox.getSelectedIndex()) {
        case 0:
        	hitOrdering = 0;
        	break;
        case 1:
        	hitOrdering = 1;
        	break;
        }
        mso.setHitOrdering(hitOrdering);

        // matching is reused for isotope and radical below, so an index outside 0 to 2 there keeps
        // the previous value instead of resetting to 0.
        int matching = 0;
        switch (exactChargeComboBox.getSelectedIndex()) {
        case 0:
            matching = 0;
            break;
        case 1:
            matching = 1;
            break;
        case 2:
            matching = 2;
            break;
        }
        mso.setChargeMatching(matching);

        switch (exactIsotopeComboBox.getSelectedIndex()) {
        case 0:
            matching = 0;
            break;
        case 1:
            matching = 1;
            break;
        case 2:
            matching = 2;
            break;
        }
        mso.setIsotopeMatching(matching);

        switch (exactRadicalComboBox.getSelectedIndex()) {
        case 0:
            matching = 0;
            break;
        case 1:
            matching = 1;
            break;
        case 2:
            matching = 2;
            break;
        }
        mso.setRadicalMatching(matching);

        // Inverse of the setter: index 1 (Exact) becomes code 2 and index 2 (Ignore) becomes code
        // 1.
        int stereoSearchType = 0;
        switch (stereoSearchComboBox.getSelectedIndex()) {
        case 0:
        	stereoSearchType = 0;
        	break;
        case 1:
        	stereoSearchType = 2;
        	break;
        case 2:
        	stereoSearchType = 1;
        	break;
        case 3:
        	stereoSearchType = 3;
        	break;
        case 4:
        	stereoSearchType = 4;
        	break;
        }
        mso.setStereoSearchType(stereoSearchType);
        
        int stereoModel = 0;
        switch (stereoModelComboBox.getSelectedIndex()) {
        case 0:
            stereoModel = 0;
            break;
        case 1:
            stereoModel = 1;
            break;
        case 2:
            stereoModel = 2;
            break;
        case 3:
            stereoModel = 3;
            break;
        }
        mso.setStereoModel(stereoModel);

        // Example: Marked at index 0 is stored as code 1, and All at index 1 as code 0.
        int dbsMode = 0;
        switch (doubleBondStereoComboBox.getSelectedIndex()) {
        	case 0:
        		dbsMode = 1;
        		break;
        	case 1:
        		dbsMode = 0;
        		break;
        	case 2:
        		dbsMode = 2;
        		break;
        }
        mso.setDoubleBondStereoMatchingMode(dbsMode);
        
        mso.setQueryAbsoluteStereo(queryAbsStereoCheckBox.isSelected());
        mso.setTargetAbsoluteStereo(targetAbsStereoCheckBox.isSelected());
        
        
        // ALL is the fallback when nothing is selected; the broad translation below works the same
        // way.
        HomologyTranslationOption narrowTranslation = HomologyTranslationOption.ALL;
        switch (homologyNarrowTranslationComboBox.getSelectedIndex()) {
        case 0:
            narrowTranslation = HomologyTranslationOption.ALL;
			break;
        case 1:
            narrowTranslation = HomologyTranslationOption.MARKED;
			break;
        case 2:
            narrowTranslation = HomologyTranslationOption.NONE;
			break;
        }
        mso.setHomologyNarrowTranslation(narrowTranslation);


        HomologyTranslationOption broadTranslation = HomologyTranslationOption.ALL;
        switch (homologyBroadTranslationComboBox.getSelectedIndex()) {
        case 0:
            broadTranslation = HomologyTranslationOption.ALL;
			break;
        case 1:
            broadTranslation = HomologyTranslationOption.MARKED;
			break;
        case 2:
            broadTranslation = HomologyTranslationOption.NONE;
			break;
        }
        mso.setHomologyBroadTranslation(broadTranslation);
        
        // Inverse of the mapping in setSearchOptionsOnGUI: Group at index 0 becomes 2, All
        // (any-atom) at index 4 becomes 0, and 0 is also the fallback.
        int undefinedRAtom = 0;
        switch (undefinedRAtomComboBox.getSelectedIndex()) {
		case 0:
			undefinedRAtom = 2;
			break;
		case 1:
			undefinedRAtom = 3;
			break;
		case 2:
			undefinedRAtom = 4;
			break;
		case 3:
			undefinedRAtom = 1;
			break;
		case 4:
			undefinedRAtom = 0;
			break;
		}
        mso.setUndefinedRAtom(undefinedRAtom);
        
        mso.setBridgingRAllowed(bridgingRCheckBox.isSelected());
        mso.setRLigandEqualityCheck(RLigandEqualityCheckBox.isSelected());
        // Set again on the returned instance, which is not the one getSearchOptionsFromTextArea
        // set it on.
        mso.setHitIndexType(getHitIndexType());
        return mso;
    }

    /**
     * Copies the given options into a new instance created with the search type chosen on the combo box.
     */
    private MolSearchOptions getOptionWithCorrectedSearchType(MolSearchOptions mso) {
    	// Nothing selected yields 0, a code with no item in the combo.
    	int searchType = getSearchTypeFromCombo();
    	MolSearchOptions msoCorrected = new MolSearchOptions(searchType);
    	// Copies from the parsed options into msoCorrected, which is returned in place of the
    	// argument.
    	mso.clonecopyOptions(msoCorrected);
		return msoCorrected;
	}
    
    /**
     * Translates the combo index to a search type code and returns 0 for index -1. Example: Full
     * fragment at index 3 gives 7, and setSearchOptionsOnGUI maps 7 back to index 3.
     */
    private int getSearchTypeFromCombo() {
    	int searchType = 0;
		switch (searchTypeComboBox.getSelectedIndex()) {
        case 0:
            searchType = 2;
            break;
        case 1:
        	searchType = 5;
            break;
        case 2:
            searchType = 4;
            break;
        case 3:
            searchType = 7;
            break;
        case 4:
            searchType = 6;
            break;
        case 5:
        	searchType = 3;
			break;
        }
		return searchType;
	}

	/**
	 * Writes the options as text, passing a newline to toString. getSearchOptionsFromTextArea
	 * parses this text back with setOptions, so the two forms must agree.
	 */
	private void setSearchOptionsOnTextArea(MolSearchOptions mso) {
    	optionsTextArea.setText(mso.toString("\n") );
    }


    /**
     * Parses the text area into options; blank or whitespace-only text gives the defaults of type
     * 2, the code the combo shows as Substructure.
     */
    private MolSearchOptions getSearchOptionsFromTextArea() {
    	String options = optionsTextArea.getText();
    	MolSearchOptions mso = new MolSearchOptions(2);
    	if (options.trim().length() > 0) {
    		// Any exception from setOptions propagates to the caller; showOptions catches
    		// IllegalArgumentException.
    		mso.setOptions(options);
    	}
        // Set after parsing, so the result carries the value derived from the Markush display mode
        // on the Display tab.
        mso.setHitIndexType(getHitIndexType());
    	return mso;
    }
    
    /**
     * The hit index type is 0 only while the Markush display mode is Original or nothing is
     * selected; both reduction modes give 1.
     */
    private int getHitIndexType() {
    	return (getMarkushDisplayMode() == 0) ? 0 : 1;
    }

    /**
     * Switches the show option from GUI to a text and vice versa.
     */
    public void showOptions() {
        try { 
    		if (optionsGUIRadioButton.isSelected()) {
    			// change from Text to GUI
    			MolSearchOptions mso = getSearchOptionsFromTextArea();
    			setSearchOptionsOnGUI(mso);
    		} else {
    			// change from GUI to Text
    			MolSearchOptions mso = getSearchOptionsFromGUI();	
    			setSearchOptionsOnTextArea(mso);
    		}
    		// The cast holds because createOptionsPanel gives optionsPanel a CardLayout.
    		CardLayout cl = (CardLayout) (optionsPanel.getLayout());
    		cl.show(optionsPanel, (optionsGUIRadioButton.isSelected() ? OPTIONS_GUI : OPTIONS_TEXT));
        } catch (IllegalArgumentException e) {
        	// On failure the card switch is skipped and the text button is reselected before the
        	// message is shown.
        	optionsTextRadioButton.setSelected(true);
        	JOptionPane.showMessageDialog(this, e.getMessage(), "Invalid option",	JOptionPane.ERROR_MESSAGE);
        }
    }
    
    /**
     * Builds a top row with the label and both view buttons, then wires their listeners and the
     * search type listener. createOptionsPanel must run before optionsPanel is added, because the
     * field is null until then.
     */
    private void init() {
        setLayout(new BorderLayout());
        
        JPanel topPanel = new JPanel();
        topPanel.setLayout(new GridBagLayout());
        GridBagConstraints gc = new GridBagConstraints();
        gc.fill = GridBagConstraints.NONE;
        gc.anchor = GridBagConstraints.WEST;
        gc.gridx = 0;
        gc.gridy = 0;
        gc.weightx = 1.0;
        gc.weighty = 1.0;

        topPanel.add(new JLabel("Options"), gc);
        gc.gridx ++;
        topPanel.add(optionsGUIRadioButton, gc);
        gc.gridx ++;
        topPanel.add(optionsTextRadioButton, gc);

        // The group makes the two buttons mutually exclusive.
        final ButtonGroup bg = new ButtonGroup();
        bg.add(optionsGUIRadioButton);
        bg.add(optionsTextRadioButton);
        
  		ActionListener optionsActionListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                showOptions();	
            }
        };
        optionsGUIRadioButton.addActionListener(optionsActionListener);
        optionsTextRadioButton.addActionListener(optionsActionListener);
        
        ActionListener searchTypeActionListener = new ActionListener() {
    		@Override
            public void actionPerformed(ActionEvent event) {
    			// Changing the search type replaces every widget value with the defaults of new
    			// options of that type, discarding other edits made on the GUI.
    			MolSearchOptions mso = new MolSearchOptions(getSearchTypeFromCombo());
    			setSearchOptionsOnGUI(mso);	
            }
            
        };
		searchTypeComboBox.addActionListener(searchTypeActionListener);
        
        // The separator starts a new row and spans the three columns used above.
        gc.gridx = 0;
        gc.gridy ++;
        gc.gridwidth = 3;
        
        topPanel.add(new JSeparator(), gc);

        add(topPanel, BorderLayout.NORTH);
        
        createOptionsPanel();
        add(optionsPanel, BorderLayout.CENTER);
    }

    /**
     * Creates the text area and the card panel, adding the text card and the tabbed GUI card under
     * the names that showOptions uses.
     */
    private void createOptionsPanel() {
        optionsPanel = new JPanel();
        optionsTextArea = new JTextArea();
        optionsPanel.setLayout(new CardLayout(1, 1));
        
        
        JPanel textPanel = new JPanel();
        textPanel.setLayout(new BorderLayout());
        // The text area is wrapped in a BorderLayout panel inside the scroll pane.
        textPanel.add(optionsTextArea, BorderLayout.CENTER);
        optionsPanel.add(new JScrollPane(textPanel), OPTIONS_TEXT); 
        
        JTabbedPane tabbedPane = new JTabbedPane(); 
        optionsPanel.add(tabbedPane, OPTIONS_GUI);
        tabbedPane.add("General", getGeneralPanel());
        tabbedPane.add("Exact matching", getExactPanel());
        tabbedPane.add("Stereo", getStereoPanel());
        tabbedPane.add("Homology", getHomologyPanel());
        tabbedPane.add("Undefined R-atom", getUndefinedRAtomPanel());
        // The Display tab holds its own tabbed pane with the hit and similarity display panels.
        JTabbedPane subTabbedPane = new JTabbedPane(); 
        subTabbedPane.add("Hit", getHitDisplayOptionsPanel());
        subTabbedPane.add("Similarity", getSimilarityDisplayOptionsPanel());
        tabbedPane.add("Display", subTabbedPane);
	}
    
    /**
     * Each tab builder lays out widgets in a GridBagLayout, stepping gridx across a row and gridy
     * down to the next, with every cell anchored left.
     */
    private JPanel getGeneralPanel() {
    	JPanel panel = new JPanel();
    	panel.setLayout(new GridBagLayout() );
        GridBagConstraints gc = new GridBagConstraints();
        gc.fill = GridBagConstraints.NONE;
        gc.anchor = GridBagConstraints.WEST;
        gc.gridx = 0;
        gc.gridy = 0;
        gc.weightx = 1.0;
        gc.weighty = 1.0;
        gc.gridwidth = 1;
        
        panel.add(getComboPanel("Search type:", searchTypeComboBox), gc);
        gc.gridx ++;
        panel.add(markushEnabledCheckBox, gc);

        gc.gridx = 0;
        gc.gridy ++;
        panel.add(getComboPanel("Tautomer search:", tautomerSearchTypeComboBox), gc);
        gc.gridx ++;
        panel.add(genericTautomerCheckBox, gc);

        gc.gridx = 0;
        gc.gridy ++;
        panel.add(getComboPanel("Hit ordering:", hitOrderingComboBox), gc);
        gc.gridx ++;
        panel.add(orderCheckBox, gc);

        // The daylight box sits alone in column 1, under the other check boxes.
        gc.gridx = 1;
        gc.gridy ++;
        panel.add(daylightFormatCheckBox, gc);
        
        return panel;
    }

    private JPanel getExactPanel() {
    	JPanel panel = new JPanel();
    	panel.setLayout(new GridBagLayout() );
        GridBagConstraints gc = new GridBagConstraints();
        gc.fill = GridBagConstraints.NONE;
        gc.anchor = GridBagConstraints.WEST;
        gc.gridx = 0;
        gc.gridy = 0;
        gc.weightx = 1.0;
        gc.weighty = 1.0;
        gc.gridwidth = 1;
        
        panel.add(exactBondCheckBox, gc);
        gc.gridy ++;
        panel.add(exactQueryAtomCheckBox, gc);
        gc.gridy ++;
        panel.add(getComboPanel(" Charge:", exactChargeComboBox), gc);
        gc.gridy ++;
        panel.add(getComboPanel("Isotope:", exactIsotopeComboBox), gc);
        gc.gridy ++;
        panel.add(getComboPanel("Radical:", exactRadicalComboBox), gc);
        
        return panel;
    }

    /**
     * Uses three columns: stereo search sits in column 0 and stereo model in column 2. In the
     * query and target rows, the chiral flag goes in column 1 and absolute stereo in column 2.
     */
    private JPanel getStereoPanel() {
    	JPanel panel = new JPanel();
    	panel.setLayout(new GridBagLayout() );
        GridBagConstraints gc = new GridBagConstraints();
        gc.fill = GridBagConstraints.NONE;
        gc.anchor = GridBagConstraints.WEST;
        gc.gridx = 0;
        gc.gridy = 0;
        gc.weightx = 1.0;
        gc.weighty = 1.0;
        
        panel.add(getComboPanel("Stereo search:", stereoSearchComboBox), gc);
        // gridx is stepped twice so stereo model lands in column 2, above the absolute stereo
        // boxes.
        gc.gridx ++;
        gc.gridx ++;
        panel.add(getComboPanel("Stereo model:", stereoModelComboBox), gc);
        gc.gridx = 0;
        gc.gridy ++;
        panel.add(getComboPanel("Double bond:", doubleBondStereoComboBox), gc);
        gc.gridx = 0;
        gc.gridy ++;
        panel.add(new JLabel("Query"), gc);
        gc.gridx ++;
        panel.add(queryChiralCheckBox, gc);
        gc.gridx ++;
        panel.add(queryAbsStereoCheckBox, gc);
        gc.gridx = 0;
        gc.gridy ++;
        panel.add(new JLabel("Target"), gc);
        gc.gridx ++;
        panel.add(targetChiralCheckBox, gc);
        gc.gridx ++;
        panel.add(targetAbsStereoCheckBox, gc);
        
        return panel;
    }
    
    private JPanel getHomologyPanel() {
    	JPanel panel = new JPanel();
    	panel.setLayout(new GridBagLayout() );
        GridBagConstraints gc = new GridBagConstraints();
        gc.fill = GridBagConstraints.NONE;
        gc.anchor = GridBagConstraints.WEST;
        gc.gridx = 0;
        gc.gridy = 0;
        gc.weightx = 1.0;
        gc.weighty = 1.0;
        gc.gridwidth = 1;
        
        panel.add(getComboPanel("Narrow translation:", homologyNarrowTranslationComboBox), gc);
        gc.gridy ++;
        panel.add(getComboPanel("Broad translation:", homologyBroadTranslationComboBox), gc);
        return panel;
    }
    
    private JPanel getUndefinedRAtomPanel() {
    	JPanel panel = new JPanel();
    	panel.setLayout(new GridBagLayout() );
        GridBagConstraints gc = new GridBagConstraints();
        gc.fill = GridBagConstraints.NONE;
        gc.anchor = GridBagConstraints.WEST;
        gc.gridx = 0;
        gc.gridy = 0;
        gc.weightx = 1.0;
        gc.weighty = 1.0;
        gc.gridwidth = 1;
        
        panel.add(getComboPanel("Matching:", undefinedRAtomComboBox), gc);
        gc.gridy ++;
        panel.add(bridgingRCheckBox, gc);
        gc.gridy ++;
        panel.add(RLigandEqualityCheckBox, gc);
        ActionListener undefinedRAtomActionListener = new ActionListener() {
    		@Override
            public void actionPerformed(ActionEvent event) {
    			// Indices 0 to 2 are the three Group items, so the R-group boxes are usable only
    			// for those.
    			boolean enable = (undefinedRAtomComboBox.getSelectedIndex() <= 2);
    			bridgingRCheckBox.setEnabled(enable);
    			RLigandEqualityCheckBox.setEnabled(enable);
            }
        };
        // The listener also fires when setSearchOptionsOnGUI selects an index, before that method
        // sets the enabled state from the options.
        undefinedRAtomComboBox.addActionListener(undefinedRAtomActionListener);
        
        return panel;
    }
    
    private JPanel getHitDisplayOptionsPanel() {
    	JPanel panel = new JPanel();
    	panel.setLayout(new GridBagLayout() );
        GridBagConstraints gc = new GridBagConstraints();
        gc.fill = GridBagConstraints.NONE;
        gc.anchor = GridBagConstraints.WEST;
        gc.gridx = 0;
        gc.gridy = 0;
        gc.weightx = 1.0;
        gc.weighty = 1.0;
        gc.gridwidth = 1;
        
        panel.add(hitColoringEnabledCheckBox, gc);
        gc.gridy ++;
        panel.add(getComboPanel("Hit alignment:", hitAlignmentComboBox), gc);
        gc.gridy ++;
        panel.add(getComboPanel("Markush display mode:", markushDisplayModeComboBox), gc);
        gc.gridy ++;
        panel.add(removeUnusedDefinitionsCheckBox, gc);
        return panel;
    }

    private JPanel getSimilarityDisplayOptionsPanel() {
    	JPanel panel = new JPanel();
    	panel.setLayout(new GridBagLayout() );
        GridBagConstraints gc = new GridBagConstraints();
        gc.fill = GridBagConstraints.NONE;
        gc.anchor = GridBagConstraints.WEST;
        gc.gridx = 0;
        gc.gridy = 0;
        gc.weightx = 1.0;
        gc.weighty = 1.0;
        gc.gridwidth = 1;
        
        panel.add(getComboPanel("Similarity score display:", similarityScoreDisplayComboBox), gc);
        gc.gridy ++;
        panel.add(displayLabelsAndBoxesCheckBox, gc);
        gc.gridy ++;
        panel.add(queryDisplayCheckBox, gc);
        return panel;
    }
    
    /**
     * Pairs a label with a combo in a JPanel, whose default FlowLayout puts them side by side.
     * Adding the combo makes this panel its parent, and each combo is passed here only once.
     */
    private static JPanel getComboPanel(String label, JComboBox combo) {
    	JPanel panel = new JPanel();
        panel.add(new JLabel(label) );
        panel.add(combo);
    	return panel;
    }
}
