/*
 * Edits a RemoveExplicitHElement through a grid of checkboxes, one per boolean property of the
 * element. A user click on a box writes that box's state straight into the element. initialize
 * copies the element's values back into the boxes. The "Select All" and "Clear Selection" buttons
 * first set every property through setAll and then call initialize, so the boxes show the new
 * values. Every widget is built lazily by its getter, so addComponents and initialize share the
 * same instances.
 */
package beldetia.alchemist.configbuilder.standardizer.editors;

import beldetia.alchemist.configbuilder.AbstractConfigElementEditor;
import beldetia.alchemist.configbuilder.standardizer.configelements.RemoveExplicitHElement;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;

public class RemoveExplicitHElementEditor extends AbstractConfigElementEditor {

	/**
	 * Stays null until getLonelyCheck first builds it; the other checkboxes that have a getter
	 * follow the same lazy pattern, so every caller receives one shared instance.
	 */
	private JCheckBox lonelyCheck = null;

	private JCheckBox chargedCheck = null;

	private JCheckBox mappedCheck = null;

	private JCheckBox isotopicCheck = null;

	private JCheckBox radicalCheck = null;
	
	private JCheckBox wedgedCheck = null;
	
	private JCheckBox hconnectedCheck = null;
		
	private JCheckBox ctspecificCheck = null;
	
	private JCheckBox polymerendgroupCheck = null;
	
	private JCheckBox sgroupendCheck = null;
	
	private JCheckBox sgroupCheck = null;
	
	private JCheckBox valenceerrorCheck = null;
	
	private JCheckBox bridgeheadCheck = null;
	
	/**
	 * Built lazily by getClearAllButton; selectAll below is built the same way by
	 * getSelectAllButton.
	 */
	private JButton clearAll;
	
	private JButton selectAll;

	/**
	 * This method initializes lonelyCheck	
	 * 	
	 * @return javax.swing.JCheckBox	
	 */
	protected JCheckBox getLonelyCheck() {
		// The null test keeps a single box, so the one added to the panel is the same one that
		// initialize later selects or clears.
		if (lonelyCheck == null) {
			// Swing fires this action only on a user click, not when setSelected is called.
			// Syncing the box in initialize therefore does not write the value back into the
			// element.
			lonelyCheck = new JCheckBox(new AbstractAction() {
				private static final long serialVersionUID = 7002303939193733240L;
				// Runs after the toggle, so isSelected already returns the new state. For example,
				// ticking an unticked box calls setLonely(true).
				@Override
				public void actionPerformed(ActionEvent e) {
					((RemoveExplicitHElement)getElement()).setLonely(getLonelyCheck().isSelected());
				}
			});
			// The Action passed to the constructor has no name, so the visible label has to be set
			// explicitly here.
			lonelyCheck.setText("Lonely");
		}
		return lonelyCheck;
	}

	/**
	 * This method initializes chargedCheck	
	 * 	
	 * @return javax.swing.JCheckBox	
	 */
	protected JCheckBox getChargedCheck() {
		if (chargedCheck == null) {
			chargedCheck = new JCheckBox(new AbstractAction() {
				private static final long serialVersionUID = 7002303939193733240L;
				@Override
				public void actionPerformed(ActionEvent e) {
					((RemoveExplicitHElement)getElement()).setCharged(getChargedCheck().isSelected());
				}
			});
			chargedCheck.setText("Charged");
		}
		return chargedCheck;
	}

	/**
	 * This method initializes mappedCheck	
	 * 	
	 * @return javax.swing.JCheckBox	
	 */
	protected JCheckBox getMappedCheck() {
		if (mappedCheck == null) {
			mappedCheck = new JCheckBox(new AbstractAction() {
				private static final long serialVersionUID = -169821961972461663L;
				@Override
				public void actionPerformed(ActionEvent e) {
					((RemoveExplicitHElement)getElement()).setMapped(getMappedCheck().isSelected());
				}
			});
			mappedCheck.setText("Mapped");
		}
		return mappedCheck;
	}

	/**
	 * This method initializes isotopicCheck	
	 * 	
	 * @return javax.swing.JCheckBox	
	 */
	protected JCheckBox getIsotopicCheck() {
		if (isotopicCheck == null) {
			isotopicCheck = new JCheckBox(new AbstractAction() {
				private static final long serialVersionUID = 1905701943043994964L;
				@Override
				public void actionPerformed(ActionEvent e) {
					((RemoveExplicitHElement)getElement()).setIsotopic(getIsotopicCheck().isSelected());
				}
			});
			isotopicCheck.setText("Isotopic");
		}
		return isotopicCheck;
	}

	/**
	 * This method initializes radicalCheck	
	 * 	
	 * @return javax.swing.JCheckBox	
	 */
	protected JCheckBox getRadicalCheck() {
		if (radicalCheck == null) {
			radicalCheck = new JCheckBox(new AbstractAction() {
				private static final long serialVersionUID = 1581779784888654803L;
				@Override
				public void actionPerformed(ActionEvent e) {
					((RemoveExplicitHElement)getElement()).setRadical(getRadicalCheck().isSelected());
				}
			});
			radicalCheck.setText("Radical");
		}
		return radicalCheck;
	}
	/**
	 * This getter and the ones that follow use the same lazy pattern as getLonelyCheck, each
	 * binding one box to the matching setter of the element.
	 */
	protected JCheckBox getHconnectedCheck() {
		if (hconnectedCheck == null) {
			hconnectedCheck = new JCheckBox(new AbstractAction() {
				private static final long serialVersionUID = -1382746747248871961L;
				@Override
				public void actionPerformed(ActionEvent e) {
					((RemoveExplicitHElement)getElement()).setHconnected(getHconnectedCheck().isSelected());
				}
			});
			hconnectedCheck.setText("H Connected");
		}
		return hconnectedCheck;
	}

	protected JCheckBox getPolymerEndGroupCheck() {
		if (polymerendgroupCheck == null) {
			polymerendgroupCheck = new JCheckBox(new AbstractAction() {
				private static final long serialVersionUID = -1382746747248871961L;
				@Override
				public void actionPerformed(ActionEvent e) {
					((RemoveExplicitHElement)getElement()).setPolymerendgroup(getPolymerEndGroupCheck().isSelected());
				}
			});
			polymerendgroupCheck.setText("Polymer End Group");
		}
		return polymerendgroupCheck;
	}
	
	protected JCheckBox getSgroupEndCheck() {
		if (sgroupendCheck == null) {
			sgroupendCheck = new JCheckBox(new AbstractAction() {
				private static final long serialVersionUID = -1382746747248871961L;
				@Override
				public void actionPerformed(ActionEvent e) {
					((RemoveExplicitHElement)getElement()).setSgroupend(getSgroupEndCheck().isSelected());
				}
			});
			sgroupendCheck.setText("S-group End");
		}
		return sgroupendCheck;
	}
	
	protected JCheckBox getSgroupCheck() {
		if (sgroupCheck == null) {
			sgroupCheck = new JCheckBox(new AbstractAction() {
				private static final long serialVersionUID = -1382746747248871961L;
				@Override
				public void actionPerformed(ActionEvent e) {
					((RemoveExplicitHElement)getElement()).setSgroup(getSgroupCheck().isSelected());
				}
			});
			sgroupCheck.setText("S-group");
		}
		return sgroupCheck;
	}
	
	protected JCheckBox getWedgedCheck() {
		if (wedgedCheck == null) {
			wedgedCheck = new JCheckBox(new AbstractAction() {
				private static final long serialVersionUID = -1382746747248871961L;
				@Override
				public void actionPerformed(ActionEvent e) {
					((RemoveExplicitHElement)getElement()).setWedged(getWedgedCheck().isSelected());
				}
			});
			wedgedCheck.setText("Wedged");
		}
		return wedgedCheck;
	}
	
	protected JCheckBox getBridgeheadCheck() {
		if (bridgeheadCheck == null) {
			bridgeheadCheck = new JCheckBox(new AbstractAction() {
				private static final long serialVersionUID = -1382746747248871961L;
				@Override
				public void actionPerformed(ActionEvent e) {
					((RemoveExplicitHElement)getElement()).setBridgehead(getBridgeheadCheck().isSelected());
				}
			});
			bridgeheadCheck.setText("Bridgehead");
		}
		return bridgeheadCheck;
	}
	
	protected JCheckBox getValenceErrorCheck() {
		if (valenceerrorCheck == null) {
			valenceerrorCheck = new JCheckBox(new AbstractAction() {
				private static final long serialVersionUID = -1382746747248871961L;
				@Override
				public void actionPerformed(ActionEvent e) {
					((RemoveExplicitHElement)getElement()).setValenceerror(getValenceErrorCheck().isSelected());
				}
			});
			valenceerrorCheck.setText("Valence Error");
		}
		return valenceerrorCheck;
	}
	
	@Override
	protected void initialize() {
		// The base initialization runs first; then each of the twelve flags is copied from the
		// element into its box. These setSelected calls raise no action events, so nothing is
		// written back.
		super.initialize();
		getLonelyCheck().setSelected(((RemoveExplicitHElement)getElement()).isLonely());
		getChargedCheck().setSelected(((RemoveExplicitHElement)getElement()).isCharged());
		getMappedCheck().setSelected(((RemoveExplicitHElement)getElement()).isMapped());
		getIsotopicCheck().setSelected(((RemoveExplicitHElement)getElement()).isIsotopic());
		getRadicalCheck().setSelected(((RemoveExplicitHElement)getElement()).isRadical());
		getWedgedCheck().setSelected(((RemoveExplicitHElement)getElement()).isWedged());
		getHconnectedCheck().setSelected(((RemoveExplicitHElement)getElement()).isHconnected());
		getPolymerEndGroupCheck().setSelected(((RemoveExplicitHElement)getElement()).isPolymerendgroup());
		getSgroupEndCheck().setSelected(((RemoveExplicitHElement)getElement()).isSgroupend());		
		getSgroupCheck().setSelected(((RemoveExplicitHElement)getElement()).isSgroup());
		getValenceErrorCheck().setSelected(((RemoveExplicitHElement)getElement()).isValenceerror());
		getBridgeheadCheck().setSelected(((RemoveExplicitHElement)getElement()).isBridgehead());
	}

	@Override
	protected void addComponents() {
		// Content goes in the even columns 2 to 10 and the even rows; the odd ones are the
		// layout's gaps. The title spans 11 columns, 2 through 12, so it reaches the growing
		// column.
		CellConstraints cc = new CellConstraints();
		mainPanel.add(getTitle(getElement().getTooltip()), cc.xyw(2, 2, 11));
		mainPanel.add(getLonelyCheck(), cc.xy(2, 4));
		mainPanel.add(getChargedCheck(), cc.xy(4, 4));
		mainPanel.add(getMappedCheck(), cc.xy(6, 4));
		mainPanel.add(getIsotopicCheck(), cc.xy(8, 4));
		mainPanel.add(getRadicalCheck(), cc.xy(10, 4));
		
		mainPanel.add(getWedgedCheck(), cc.xy(2, 6));
		mainPanel.add(getHconnectedCheck(), cc.xy(4, 6));
		mainPanel.add(getPolymerEndGroupCheck(), cc.xy(6, 6));
		mainPanel.add(getSgroupEndCheck(), cc.xy(8, 6));
		mainPanel.add(getSgroupCheck(), cc.xy(10, 6));
		
		mainPanel.add(getValenceErrorCheck(), cc.xy(2, 8));
		mainPanel.add(getBridgeheadCheck(), cc.xy(4, 8));
		
		// The two buttons sit on row 10, under the last two checkbox columns.
		mainPanel.add(getSelectAllButton(), cc.xy(8, 10));
		mainPanel.add(getClearAllButton(), cc.xy(10, 10));
	}
	
	private JButton getClearAllButton() {
		if (clearAll == null) {
			clearAll = new JButton("Clear Selection");
			clearAll.addActionListener(new ActionListener() {				
				@Override
				public void actionPerformed(ActionEvent e) {
					// setAll changes only the element. initialize then copies the new values into
					// the boxes, which would otherwise still show their old ticks.
					setAll(false);
					initialize();
				}
			});			
		}
		return clearAll;
	}
	
	private JButton getSelectAllButton() {
		if (selectAll == null) {
			selectAll = new JButton("Select All");
			selectAll.addActionListener(new ActionListener() {				
				@Override
				public void actionPerformed(ActionEvent e) {
					// Same order as Clear Selection: set every flag to true in the element first,
					// then refresh the boxes from it.
					setAll(true);
					initialize();					
				}
			});			
		}
		return selectAll;
	}
	
	/**
	 * Sets the same boolean value to all properties
	 * @param value
	 */
	private void setAll(boolean value) {
		// The cast requires the edited element to be a RemoveExplicitHElement; any other type
		// throws ClassCastException here.
		RemoveExplicitHElement target = ((RemoveExplicitHElement)getElement());
		target.setCharged(value);
		target.setHconnected(value);
		target.setIsotopic(value);
		target.setLonely(value);
		target.setMapped(value);
		target.setPolymerendgroup(value);
		target.setRadical(value);
		target.setSgroup(value);
		target.setSgroupend(value);
		target.setValenceerror(value);
		target.setWedged(value);		
		target.setBridgehead(value);
	}

	@Override
	protected LayoutManager getMainLayout() {
		// 13 columns: 4dlu margins, 2dlu gaps between the five content columns, and column 12 set
		// to grow so it absorbs extra width. The rows alternate the same way, with content in the
		// even rows.
		return new FormLayout("4dlu, fill:min, 2dlu, min, 2dlu, min, 2dlu, min, 2dlu, min, 2dlu, fill:min:grow, 4dlu",
							  "4dlu, min, 2dlu, min, 2dlu, min, 2dlu, min, 2dlu, min, 2dlu, min, 4dlu");
	}

}
