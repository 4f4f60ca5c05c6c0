/*
 * Swing panel with one check box per solvent name from the dictionary, laid out in two columns,
 * and a Clear All link below that unchecks every box. Selection is read and written by solvent
 * name through the list of boxes, which keeps the order in which they were added to the grid.
 */
package beldetia.calculations.ui.nmr.solvents;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class SolventSelector {
	private final List<JCheckBox> solvents = new ArrayList<JCheckBox>();
	private JPanel selector;
	private final JPanel main = new JPanel(new BorderLayout());
	private JPanel clearPanel;

	public SolventSelector() {
		main.add(getSelector(), BorderLayout.CENTER);
		main.add(getClearPanel(), BorderLayout.SOUTH);
	}

	private JPanel getClearPanel() {
		if (clearPanel == null) {
			clearPanel = new JPanel();
			clearPanel.setLayout(new BoxLayout(clearPanel, BoxLayout.X_AXIS));
			clearPanel.add(Box.createHorizontalGlue());
			clearPanel.add(getClearButton());
			clearPanel.add(Box.createHorizontalGlue());
		}
		return clearPanel;
	}

	private JComponent getClearButton() {
		final JLabel clearLink = new JLabel("<HTML><FONT color=\"#000099\"><U>Clear All</U></HTML>", JLabel.RIGHT);
		clearLink.setOpaque(false);
		clearLink.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		clearLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		clearLink.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				for (JCheckBox box : solvents) {
					box.setSelected(false);
				}
			}
		});
		return clearLink;
	}

	private JPanel getSelector() {
		if (selector == null) {
			final List<String> names = NMRSolventDictionary.getSolventNames();
			// Names go in column by column, while the grid fills row by row. For five names, half
			// is 3 and the rows read 0,3 / 1,4 / 2, leaving names 0-2 on the left and 3-4 on the
			// right. At least one name is needed, since the final get on an empty list throws.
			final int half = names.size() / 2 + 1;
			selector = new JPanel(new GridLayout(half, 2));
			for (int i = 0; i < names.size() / 2; i++) {
				JCheckBox box = new JCheckBox(names.get(i));
				solvents.add(box);
				selector.add(box);
				// For an even count, index half + i reaches size on the last pass, so no
				// right-column box is added there.
				if (half + i < names.size()) {
					box = new JCheckBox(names.get(half + i));
					solvents.add(box);
					selector.add(box);
				}
			}
			final JCheckBox box = new JCheckBox(names.get(names.size() / 2));
			solvents.add(box);
			selector.add(box);
		}
		return selector;
	}

	public JPanel getComponent() {
		return main;
	}

	public void setSelectedSolvents(List<String> solventList) {
		// All boxes are cleared first, so the given list replaces the selection; names with no
		// matching box are ignored.
		for (JCheckBox box : solvents) {
			box.setSelected(false);
		}
		for (String solventName : solventList) {
			for (JCheckBox box : solvents) {
				if (box.getText().equals(solventName)) {
					box.setSelected(true);
				}
			}
		}
	}

	public List<String> getSelectedSolvents() {
		// Order follows the order in which boxes were added, not the alphabet: with five names all
		// selected, the result is 0, 3, 1, 4, 2.
		List<String> result = new ArrayList<String>();
		for (JCheckBox box : solvents) {
			if (box.isSelected()) {
				result.add(box.getText());
			}
		}
		return result;
	}
}
