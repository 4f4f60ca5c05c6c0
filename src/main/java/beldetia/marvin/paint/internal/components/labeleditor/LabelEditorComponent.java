/*
 * A styled text pane edits a label in the context's document and sends keyboard shortcuts to the
 * shared toolbar. That toolbar also follows caret moves and focus. The first paint schedules a
 * caret reset, toolbar set-up and a focus request. Escape resets the tool and passes the key on to
 * the canvas, and plain Enter asks the tool to release the edit.
 */
package beldetia.marvin.paint.internal.components.labeleditor;

import beldetia.marvin.sketch.tool.LabelEditorSM;

import java.awt.Graphics;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class LabelEditorComponent extends JTextPane implements KeyListener {

	private static final long serialVersionUID = -532085137453371973L;
	private LabelEditorContext context;
	/**
	 * Set only inside the deferred task, so paints that come before it runs may each queue another
	 * task.
	 */
	private boolean initializted = false;

	LabelEditorComponent(LabelEditorContext context) {
		this.context = context;

		setDocument(context.getDocument());
		addKeyListener(this);
		initToolbar();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (!initializted) {

			// Runs after the current event finishes, so the caret, toolbar and focus change
			// outside the painting pass.
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					setCaretPosition(0);
					context.getToolbar().initAtPos(getStyledDocument(), 0);
					requestFocus();
					initializted = true;
				}
			});

		}
	}

	private void initToolbar() {

		// Each key stroke maps to a name that the action map links to the matching toolbar
		// button's action; Ctrl+7 gives subscript and Ctrl+Shift+7 gives superscript.
		getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_B, InputEvent.CTRL_DOWN_MASK), "bold_action");
		getActionMap().put("bold_action", context.getToolbar().getBoldButton().getAction());

		getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_I, InputEvent.CTRL_DOWN_MASK), "italic_action");
		getActionMap().put("italic_action", context.getToolbar().getItalicButton().getAction());

		getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_7, InputEvent.CTRL_DOWN_MASK), "subscript");
		getActionMap().put("subscript", context.getToolbar().getSubscriptButton().getAction());

		getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_7, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK), "superscript");
		getActionMap().put("superscript", context.getToolbar().getSuperscriptButton().getAction());

		addCaretListener(context.getToolbar());
		addFocusListener(context.getToolbar());
	}

	public void keyTyped(KeyEvent e) {}

	public void keyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
			// Focus moves back to the canvas and the same Escape event is re-sent so the canvas
			// handles it as well.
			context.getPanel().getTool().reset();
			this.context.getCanvas().requestFocus();
			this.context.getCanvas().dispatchEvent(e);
		}else if (e.getKeyCode() == KeyEvent.VK_ENTER) {

			// Only an unmodified Enter releases; every Enter is consumed so the pane inserts no
			// line break.
			if (!e.isAltDown() && !e.isControlDown() && !e.isShiftDown()) {
				((LabelEditorSM)context.getPanel().getTool()).tryRelease();
			}

			e.consume();
		} else if (e.getKeyCode() == KeyEvent.VK_B && e.isControlDown()) {
			// Flips the toggle's selected state so the toolbar shows the style that Ctrl+B
			// switched.
			context.getToolbar().getBoldButton().setSelected(!context.getToolbar().getBoldButton().isSelected());
		} else if (e.getKeyCode() == KeyEvent.VK_I && e.isControlDown()) {
			context.getToolbar().getItalicButton().setSelected(!context.getToolbar().getItalicButton().isSelected());
		}
	}

	public void keyReleased(KeyEvent e) {}
}
