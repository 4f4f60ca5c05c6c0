package com.beldetia.alchemist.wizard;

import com.beldetia.alchemist.components.BackgroundImagePanel;
import com.beldetia.alchemist.framework.features.profile.AbstractProfileEditor;
import com.beldetia.alchemist.framework.features.profile.ProfileSupport;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Base class for all the profile editors. A profile editor is responsible to show 
 * a list of available profiles and show the editor component to the currently selected
 * profile.
 * 
 * @param <T>  the subclass of <em>WizardProfile</em> which used by the wizard workflow
 */

public abstract class WizardProfileEditor<T extends WizardProfile<?>> extends AbstractProfileEditor<T>
{
	/**
	 * Routes all three document notifications to one handler, so subclasses react to any text
	 * change in one place.
	 */
	protected static abstract class DocumentAdapter implements DocumentListener
	{
		protected abstract void handleChanges(DocumentEvent e);
		
		@Override
		public void insertUpdate(DocumentEvent e)
		{
			handleChanges(e);
		}

		@Override
		public void removeUpdate(DocumentEvent e)
		{
			handleChanges(e);
		}

		@Override
		public void changedUpdate(DocumentEvent e)
		{
			handleChanges(e);
		}
	}
	
	protected final ListCellRenderer cellRenderer = new DefaultListCellRenderer()
	{
		private static final long serialVersionUID = 7094694061260986469L;

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			// The default renderer supplies selection colors and focus state; only the border and
			// text are replaced.
			JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			label.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
			// Values that are not profiles keep the default text from toString.
			if (value instanceof WizardProfile)
			{
				String profileName = ((WizardProfile<?>) value).getName();
				// Default status is looked up on every repaint, so a change of default shows
				// without rebuilding the list.
				boolean def = isDefault((WizardProfile<?>) value);

				StringBuilder builder = new StringBuilder("<html><body>");
				builder.append("<div style=\"color:black;\"><b>");
				// The name is inserted into HTML unescaped, so markup characters in a name are
				// rendered as markup.
				builder.append(profileName);
				builder.append("</b></div>");
				if (((WizardProfile<?>) value).isReserved())
				{
					builder.append("<div style=\"color:gray;\">(Reserved");
				}
				else
				{
					builder.append("<div style=\"color:gray;\">(Custom");
				}
				if (def)
				{
					builder.append(", Default");
				}
				builder.append(")</div></body></html>");
				label.setText(builder.toString());
			}
			return label;
		}
	};
	
	protected final WizardApplication<?> application;
	private T profile = null;
	private BackgroundImagePanel notEditablePanel;
	
	/**
	 * Constructor.
	 * 
	 * @param applicaton the application
	 */
	protected WizardProfileEditor(WizardApplication<?> applicaton)
	{
		this.application = applicaton;
		// The shared panel is created later on the event thread, so the constructor may run off
		// it; getEditorComponent also creates it lazily if asked first.
		SwingUtilities.invokeLater(new Runnable()
		{
			
			@Override
			public void run()
			{
				getNotEditablePanel();
			}
		});
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getProfileName(T profile)
	{
		return profile.getName();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected ProfileSupport getProfileSupport()
	{
		return application.getProfileSupport();
	}

	/**
	 * Returns the background image panel.
	 * 
	 * @return the not editable panel
	 */
	protected BackgroundImagePanel getNotEditablePanel()
	{
		// Lazily created and then reused, so both reserved profiles share one panel whose content
		// is replaced each time.
		if (notEditablePanel == null)
		{
			notEditablePanel = new BackgroundImagePanel(new BorderLayout());
			notEditablePanel.setBackground(Color.WHITE);
		}
		return notEditablePanel;
	}

	/**
	 * Returns the current profile selected. Only valid is proper editor has been requested.
	 * 
	 * @return the profile
	 */
	protected T getProfile()
	{
		return profile;
	}

	/**
	 * Returns a proper editable component to show in the profile dialog.
	 * 
	 * @param profile the profile has been selected
	 * @return the editor component of the profile
	 */
	protected abstract JComponent getEditor(T profile);
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Component getEditorComponent(T profile)
	{
		// Stored before branching, so getProfile also reflects a reserved profile that has no
		// editor.
		this.profile = profile;
		
		// Matched by name, not isReserved, so only these two exact names get the read-only message
		// panel.
		if (WizardProfile.BLANK_PROFILE.equals(profile.getName()))
		{
			// Old content must be cleared since the single panel is reused for both reserved
			// profiles.
			getNotEditablePanel().removeAll();
			getNotEditablePanel().add(new JLabel("<html><body style=\"color:gray\"><center><h1>" + WizardProfile.BLANK_PROFILE + " profile</h1><h3>All input fields are empty by default.<br>You can not edit or delete this profile.</h3></center></body></html>", SwingConstants.CENTER));
			return getNotEditablePanel();
		}
		else if (WizardProfile.LAST_USED_PROFILE.equals(profile.getName()))
		{
			getNotEditablePanel().removeAll();
			getNotEditablePanel().add(new JLabel("<html><body style=\"color:gray\"><center><h1>" + WizardProfile.LAST_USED_PROFILE + " profile</h1><h3>All input fields are filled with last used data.<br>You can not edit or delete this profile.</h3></center></body></html>", SwingConstants.CENTER));
			return getNotEditablePanel();
		}
		else
		{
			// Only non-reserved profiles reach the subclass editor.
			return getEditor(profile);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean canDeleteProfile(T profile)
	{
		// Reserved profiles can neither be deleted nor saved; both checks use the name-based rule.
		return !profile.isReserved();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean canSaveProfile(T profile)
	{
		return !profile.isReserved();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ListCellRenderer getCellRenderer()
	{
		return cellRenderer;
	}
	
	/**
	 * Defines a method to check if the profile given as parameter is the default profile or not.
	 * 
	 * @param profile the profile to check
	 * @return <b>true</b> if the profile is the one which is default
	 */
	public boolean isDefault(WizardProfile<?> profile)
	{
		ProfileSupport profileSupport = getProfileSupport();
		if (profileSupport != null)
		{
			String defaultName = profileSupport.getDefaultProfileName();
			// With no default configured, the Blank profile counts as the default; otherwise only
			// an exact name match does.
			return (defaultName == null && WizardProfile.BLANK_PROFILE.equals(profile.getName())) || (defaultName != null && defaultName.equals(profile.getName()));
		}
		// Without profile support, no profile is shown as default.
		return false;
	}
}
