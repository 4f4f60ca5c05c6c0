/*
 * Builds and holds a three-tab editor for a reaction's rule texts: Reactivity, Selectivity (which
 * also holds a tolerance field) and Exclude. Each text pane and its scroll pane is created on
 * first use by a private lazy getter, and the public text getters and setters go through those
 * same getters. The text can therefore be read or written before or after getRuleEditor assembles
 * the tabbed pane, and either way it lands in the same component instances. getRuleEditor lays the
 * panes out once with FormLayout and returns the same JTabbedPane on every later call.
 */
package beldetia.alchemist.reactor.reactioneditor;

import beldetia.marvin.util.codeassist.CodeAssistFactory;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ReactionRuleEditor {

	/**
	 * Font family for every section heading label built in getRuleEditor, each set bold at 11
	 * point.
	 */
	private static final String PROPERTY_VALUE_SANS_SERIF = "SansSerif";		//$NON-NLS-1$

	/**
	 * Every component field starts null and is filled only by its lazy getter or by getRuleEditor,
	 * so each text pane exists at most once per editor instance.
	 */
	private JScrollPane scrlpExcludeRule = null;
	private JTextPane txtExcludeRule = null;
	
	private JTabbedPane pnlRules = null;
	
	private JLabel lblExcludeRule = null;
	private JScrollPane scrlpExcludeExplanation = null;
	private JTextPane txtExcludeExplanation = null;
	private JLabel lblExcludeExplanation = null;
	private JScrollPane scrlpReactivity = null;
	private JTextPane txtReactivity = null;
	private JLabel lblReactivity = null;
	private JScrollPane scrlpReactivityExplanation = null;
	private JTextPane txtReactivityExplanation = null;
	private JLabel lblReactivityExplanation = null;
	private JScrollPane scrlpSelectivity = null;
	private JTextPane txtSelectivity = null;
	private JScrollPane scrlpSelectivityExplanation = null;
	private JTextPane txtSelectivityExplanation = null;
	private JLabel lblSelectivity = null;
	private JLabel lblSelectivityExplanation = null;
	private JScrollPane scrlpTolerance = null;
	private JTextPane txtTolerance = null;
	private JTextPane txtToleranceExplanation = null;
	private JLabel lblTolerance = null;
	private JLabel lblToleranceExplanation = null;

	/**
	 * @return the jTabbedPane
	 */
	public JTabbedPane getRuleEditor() {
		// The tabs are built only while no pane is stored; later calls skip this block and return
		// the stored pane unchanged, and a pane already supplied through setPnlRules is returned
		// without any tabs being added to it.
		if (getPnlRules() == null) {
			
			// Each validation label is bound to a text pane, and calling the text-pane getter here
			// creates that pane if it does not exist yet. Only the reactivity, selectivity and
			// exclude rule panes get one, so the explanation and tolerance panes have no
			// validation line.
			JLabel lblReactivityValidation = CodeAssistFactory.getValidationResultLabelForReactionContext(getTxtReactivity());
			lblReactivityValidation.putClientProperty("decorated", false);			//$NON-NLS-1$
			JLabel lblSelectivityValidation = CodeAssistFactory.getValidationResultLabelForReactionContext(getTxtSelectivity());
			lblSelectivityValidation.putClientProperty("decorated", false);			//$NON-NLS-1$
			JLabel lblExcludeValidation = CodeAssistFactory.getValidationResultLabelForReactionContext(getTxtExcludeRule());
			lblExcludeValidation.putClientProperty("decorated", false);				//$NON-NLS-1$
			
			lblReactivity = new JLabel();
			lblReactivity.setFont(new Font(PROPERTY_VALUE_SANS_SERIF, Font.BOLD, 11));
			lblReactivity.setText("Reactivity");
			lblReactivityExplanation = new JLabel();
			lblReactivityExplanation.setFont(new Font(PROPERTY_VALUE_SANS_SERIF, Font.BOLD, 11));
			lblReactivityExplanation.setText("Reactivity Explanation");
			lblSelectivity = new JLabel();
			lblSelectivity.setFont(new Font(PROPERTY_VALUE_SANS_SERIF, Font.BOLD, 11));
			lblSelectivity.setText("Selectivity");
			lblSelectivityExplanation = new JLabel();
			lblSelectivityExplanation.setFont(new Font(PROPERTY_VALUE_SANS_SERIF, Font.BOLD, 11));
			lblSelectivityExplanation.setText("Selectivity Explanation");
			lblTolerance = new JLabel();
			lblTolerance.setFont(new Font(PROPERTY_VALUE_SANS_SERIF, Font.BOLD, 11));
			lblTolerance.setText("Tolerance");
			lblToleranceExplanation = new JLabel();
			lblToleranceExplanation.setFont(new Font(PROPERTY_VALUE_SANS_SERIF, Font.BOLD, 11));
			lblToleranceExplanation.setText("Tolerance Explanation");

			lblExcludeExplanation = new JLabel();
			lblExcludeExplanation.setFont(new Font(PROPERTY_VALUE_SANS_SERIF, Font.BOLD, 11));
			lblExcludeExplanation.setText("Exclude Explanation");
			lblExcludeRule = new JLabel();
			lblExcludeRule.setFont(new Font(PROPERTY_VALUE_SANS_SERIF, Font.BOLD, 11));
			lblExcludeRule.setText("Exclude");
			
			setPnlRules(new JTabbedPane());
			// Every tab switch moves keyboard focus to the tabbed pane itself.
			getPnlRules().addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent evt) {
					getPnlRules().requestFocus();
				}
			});
			
			// One CellConstraints object serves every add call: cc.xy reconfigures and returns
			// that same object, and FormLayout stores its own copy when each component is added.
			CellConstraints cc = new CellConstraints();
			// One padded column of 4dlu gutters around a growing fill column, and rows alternating
			// gaps with content. Even rows 2, 4, 6, 8 and 10 hold the heading, rule editor,
			// validation label, explanation heading and explanation editor. The two fill:min:grow
			// rows share any extra height.
			JPanel reactivityPanel = new JPanel(new FormLayout("4dlu, fill:pref:grow, 4dlu", //$NON-NLS-1$
			"4dlu, min, 2dlu, fill:min:grow, 2dlu, min, 4dlu, min, 2dlu, fill:min:grow, 4dlu"));	//$NON-NLS-1$
			reactivityPanel.add(lblReactivity, cc.xy(2, 2));
			reactivityPanel.add(getScrlpReactivity(), cc.xy(2, 4));
			reactivityPanel.add(lblReactivityValidation, cc.xy(2, 6));
			reactivityPanel.add(lblReactivityExplanation, cc.xy(2, 8));
			reactivityPanel.add(getScrlpReactivityExplanation(), cc.xy(2, 10));
			// Same row scheme as the reactivity tab extended by four rows, so rows 12 and 14 carry
			// the tolerance heading and its editor, giving three growing rows.
			JPanel selectivityPanel = new JPanel(new FormLayout("4dlu, fill:pref:grow, 4dlu", //$NON-NLS-1$
			"4dlu, min, 2dlu, fill:min:grow, 2dlu, min, 4dlu, min, 2dlu, fill:min:grow, 2dlu, min, 2dlu, fill:min:grow, 4dlu"));	//$NON-NLS-1$
			selectivityPanel.add(lblSelectivity, cc.xy(2, 2));
			selectivityPanel.add(getScrlpSelectivity(), cc.xy(2, 4));
			selectivityPanel.add(lblSelectivityValidation, cc.xy(2, 6));
			selectivityPanel.add(lblSelectivityExplanation, cc.xy(2, 8));
			selectivityPanel.add(getScrlpSelectivityExplanation(), cc.xy(2, 10));
			selectivityPanel.add(lblTolerance, cc.xy(2, 12));
			selectivityPanel.add(getScrlpTolerance(), cc.xy(2, 14));
			JPanel excludePanel = new JPanel(new FormLayout("4dlu, fill:pref:grow, 4dlu", //$NON-NLS-1$
			"4dlu, min, 2dlu, fill:min:grow, 2dlu, min, 4dlu, min, 2dlu, fill:min:grow, 4dlu"));	//$NON-NLS-1$
			excludePanel.add(lblExcludeRule, cc.xy(2, 2));
			excludePanel.add(getScrlpExcludeRule(), cc.xy(2, 4));
			excludePanel.add(lblExcludeValidation, cc.xy(2, 6));
			excludePanel.add(lblExcludeExplanation, cc.xy(2, 8));
			excludePanel.add(getScrlpExcludeExplanation(), cc.xy(2, 10));
			
			// The tab order fixes the indices: 0 is Reactivity, 1 Selectivity, 2 Exclude.
			getPnlRules().addTab("Reactivity", reactivityPanel);
			getPnlRules().addTab("Selectivity", selectivityPanel);
			getPnlRules().addTab("Exclude", excludePanel);
		}
		
		return getPnlRules();
	}

	/**
	 * Each scroll-pane getter wraps the matching text-pane getter, so asking for the scroll pane
	 * also creates the text pane it shows.
	 */
	private JScrollPane getScrlpExcludeRule() {
		if (scrlpExcludeRule == null) {
			scrlpExcludeRule = new JScrollPane();
			scrlpExcludeRule.setViewportView(getTxtExcludeRule());
		}
		return scrlpExcludeRule;
	}

	private JTextPane getTxtExcludeRule() {
		if (txtExcludeRule == null) {
			// The rule panes for exclude, reactivity and selectivity come from CodeAssistFactory,
			// while the explanation and tolerance panes are plain JTextPanes.
			txtExcludeRule = CodeAssistFactory.createChemicalTermsTextPane();
			// A width of 0 leaves the width to the fill column, and the height starts at 50
			// pixels.
			txtExcludeRule.setMinimumSize(new Dimension(0, 50));
			txtExcludeRule.setPreferredSize(new Dimension(0, 50));
			// Keeps whatever font family the pane already has and only forces plain 12 point. For
			// factory-made panes, that family is whatever the factory set.
			txtExcludeRule.setFont(new Font(txtExcludeRule.getFont().getName(), Font.PLAIN, 12));
		}
		return txtExcludeRule;
	}

	private JScrollPane getScrlpExcludeExplanation() {
		if (scrlpExcludeExplanation == null) {
			scrlpExcludeExplanation = new JScrollPane();
			scrlpExcludeExplanation.setViewportView(getTxtExcludeExplanation());
		}
		return scrlpExcludeExplanation;
	}

	private JTextPane getTxtExcludeExplanation() {
		if (txtExcludeExplanation == null) {
			txtExcludeExplanation = new JTextPane();
			txtExcludeExplanation.setMinimumSize(new Dimension(0, 50));
			txtExcludeExplanation.setPreferredSize(new Dimension(0, 50));
			txtExcludeExplanation.setFont(new Font(txtExcludeExplanation.getFont().getName(), Font.PLAIN, 12));
		}
		return txtExcludeExplanation;
	}

	private JScrollPane getScrlpReactivity() {
		if (scrlpReactivity == null) {
			scrlpReactivity = new JScrollPane();
			scrlpReactivity.setViewportView(getTxtReactivity());
		}
		return scrlpReactivity;
	}

	private JTextPane getTxtReactivity() {
		if (txtReactivity == null) {
			txtReactivity = CodeAssistFactory.createChemicalTermsTextPane();
			txtReactivity.setMinimumSize(new Dimension(0, 50));
			txtReactivity.setPreferredSize(new Dimension(0, 50));
			txtReactivity.setFont(new Font(txtReactivity.getFont().getName(), Font.PLAIN, 12));
		}
		return txtReactivity;
	}

	private JScrollPane getScrlpReactivityExplanation() {
		if (scrlpReactivityExplanation == null) {
			scrlpReactivityExplanation = new JScrollPane();
			scrlpReactivityExplanation.setViewportView(getTxtReactivityExplanation());
		}
		return scrlpReactivityExplanation;
	}

	private JTextPane getTxtReactivityExplanation() {
		if (txtReactivityExplanation == null) {
			txtReactivityExplanation = new JTextPane();
			txtReactivityExplanation.setMinimumSize(new Dimension(0, 50));
			txtReactivityExplanation.setPreferredSize(new Dimension(0, 50));
			txtReactivityExplanation.setFont(new Font(txtReactivityExplanation.getFont().getName(), Font.PLAIN, 12));
		}
		return txtReactivityExplanation;
	}

	private JScrollPane getScrlpSelectivity() {
		if (scrlpSelectivity == null) {
			scrlpSelectivity = new JScrollPane();
			scrlpSelectivity.setViewportView(getTxtSelectivity());
		}
		return scrlpSelectivity;
	}

	private JTextPane getTxtSelectivity() {
		if (txtSelectivity == null) {
			txtSelectivity = CodeAssistFactory.createChemicalTermsTextPane();
			txtSelectivity.setMinimumSize(new Dimension(0, 50));
			txtSelectivity.setPreferredSize(new Dimension(0, 50));
			txtSelectivity.setFont(new Font(txtSelectivity.getFont().getName(), Font.PLAIN, 12));
		}
		return txtSelectivity;
	}

	private JScrollPane getScrlpSelectivityExplanation() {
		if (scrlpSelectivityExplanation == null) {
			scrlpSelectivityExplanation = new JScrollPane();
			scrlpSelectivityExplanation.setViewportView(getTxtSelectivityExplanation());
		}
		return scrlpSelectivityExplanation;
	}

	private JTextPane getTxtSelectivityExplanation() {
		if (txtSelectivityExplanation == null) {
			txtSelectivityExplanation = new JTextPane();
			txtSelectivityExplanation.setMinimumSize(new Dimension(0, 50));
			txtSelectivityExplanation.setPreferredSize(new Dimension(0, 50));
			txtSelectivityExplanation.setFont(new Font(txtSelectivityExplanation.getFont().getName(), Font.PLAIN, 12));
		}
		return txtSelectivityExplanation;
	}

	private JScrollPane getScrlpTolerance() {
		if (scrlpTolerance == null) {
			scrlpTolerance = new JScrollPane();
			scrlpTolerance.setViewportView(getTxtTolerance());
		}
		return scrlpTolerance;
	}
	
	private JTextPane getTxtTolerance() {
		if (txtTolerance == null) {
			// Tolerance is a plain JTextPane, unlike the other rule fields, and gets no validation
			// label in getRuleEditor.
			txtTolerance = new JTextPane();
			txtTolerance.setMinimumSize(new Dimension(0, 50));
			txtTolerance.setPreferredSize(new Dimension(0, 50));
			txtTolerance.setFont(new Font(txtTolerance.getFont().getName(), Font.PLAIN, 12));
		}
		return txtTolerance;
	}

	private JTextPane getTxtToleranceExplanation() {
		if (txtToleranceExplanation == null) {
			txtToleranceExplanation = new JTextPane();
			txtToleranceExplanation.setMinimumSize(new Dimension(0, 50));
			txtToleranceExplanation.setPreferredSize(new Dimension(0, 50));
			txtToleranceExplanation.setFont(new Font(txtToleranceExplanation.getFont().getName(), Font.PLAIN, 12));
		}
		return txtToleranceExplanation;
	}

	/**
	 * All text accessors go through the lazy getters, so setReactivity("x") on a fresh editor
	 * creates the pane, and the tab built later shows "x".
	 */
	public String getReactivity() {
		return getTxtReactivity().getText();
	}
	public void setReactivity(String rule) {
		getTxtReactivity().setText(rule);
	}

	public String getReactivityExplanation() {
		return getTxtReactivityExplanation().getText();
	}

	public void setReactivityExplanation(String explanation) {
		getTxtReactivityExplanation().setText(explanation);
	}
	
	public String getSelectivity() {
		return getTxtSelectivity().getText();
	}
	public void setSelectivity(String rule) {
		getTxtSelectivity().setText(rule);
	}

	public String getSelectivityExplanation() {
		return getTxtSelectivityExplanation().getText();
	}

	public void setSelectivityExplanation(String explanation) {
		getTxtSelectivityExplanation().setText(explanation);
	}
	
	public String getTolerance() {
		return getTxtTolerance().getText();
	}
	public void setTolerance(String value) {
		getTxtTolerance().setText(value);
	}
	
	public String getToleranceExplanation() {
		return getTxtToleranceExplanation().getText();
	}
	
	public void setToleranceExplanation(String explanation) {
		getTxtToleranceExplanation().setText(explanation);
	}
	
	public String getExclude() {
		return getTxtExcludeRule().getText();
	}
	public void setExclude(String rule) {
		getTxtExcludeRule().setText(rule);
	}

	public String getExcludeExplanation() {
		return getTxtExcludeExplanation().getText();
	}

	public void setExcludeExplanation(String explanation) {
		getTxtExcludeExplanation().setText(explanation);
	}
	
	/**
	 * Empties all eight text fields, including both tolerance fields, each through its setter so
	 * that any missing pane is created first.
	 */
	public void clearAll(){
		setExclude("");
		setExcludeExplanation("");
		setReactivity("");
		setReactivityExplanation("");
		setSelectivity("");
		setSelectivityExplanation("");
		setTolerance("");
		setToleranceExplanation("");
	}

	/**
	 * @param pnlRules the pnlRules to set
	 */
	protected void setPnlRules(JTabbedPane pnlRules) {
		// Whatever pane is stored here is what getRuleEditor checks and returns, so storing one
		// before the first getRuleEditor call stops the tabs from being built.
		this.pnlRules = pnlRules;
	}

	/**
	 * @return the pnlRules
	 */
	protected JTabbedPane getPnlRules() {
		return pnlRules;
	}
}
