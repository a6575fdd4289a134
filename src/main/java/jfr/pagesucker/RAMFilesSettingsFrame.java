/*
 * Provides the RealAudio (RAM) file settings page, with five checkboxes and a three-way radio
 * group bound to fields of Main.sucker.editing_settings. setUpFrameContents creates the controls
 * from those settings. saveContentsValues writes control states back, and
 * updateFromEditingSettings pushes settings into the controls. Setup and update both end in
 * setContentsEnabledState, which greys out dependent controls. itemStateChanged keeps that
 * dependency live as the user clicks: every other control needs the parse checkbox, and the
 * absolute-paths checkbox also needs the save radio. Toggling the parse checkbox first runs a
 * registration check that can force it back off.
 */
package jfr.pagesucker;

import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.GridBagConstraints;
import java.awt.event.ItemEvent;

import jfr.awt.MessageDialog;

import unnamed.Main;

/**
This subclass of {@link SuckerFrame SuckerFrame} handles the
RAM file settings data dialog.
*/
public class RAMFilesSettingsFrame extends SuckerFrame
{
	
	// fields
	public CheckboxGroup radiogroup_ram_file_action;
	
	/**
	 * Master switch; every other control on the page is enabled only while this is checked.
	 */
	public Checkbox checkbox_parse_ram_files;
	public Checkbox checkbox_accept_ram_files_not_in_hierarchy;
	public Checkbox checkbox_accept_remote_ram_files;
	public Checkbox checkbox_consider_ram_files_on_same_level_as_page;
	/**
	 * Enabled only when parsing is on and the save radio is selected.
	 */
	public Checkbox checkbox_use_absolute_paths_in_ram_files;
	public Checkbox radio_dont_save_ram_files;
	public Checkbox radio_save_ram_files;
	/**
	 * Making these three radios members of radiogroup_ram_file_action lets at most one be selected
	 * at a time.
	 */
	public Checkbox radio_shortcircuit_ram_files;
	
	
	// methods

	public RAMFilesSettingsFrame(SuckerFrameOwner in_owner)
	{
		super(in_owner, "Settings: RealAudio Files");
	}

	protected void setUpFrameContents()
	{
		int row = 0;
		
		// indirect links
		checkbox_parse_ram_files = new Checkbox("Recognize Indirectly Linked RealAudio/RealVideo Files (Via RAM Files)", null, Main.sucker.editing_settings.parse_ram_files);
		// Registers this frame for item events so itemStateChanged can update enabled states; the
		// next three checkboxes get no listener because nothing depends on them.
		checkbox_parse_ram_files.addItemListener(this);
		addToGridBag(checkbox_parse_ram_files, row, 0, GridBagConstraints.WEST);
		row++;
		
		// accept RAM files not in hierarchy
		checkbox_accept_ram_files_not_in_hierarchy = new Checkbox("Accept RAM Files Not In Hierarchy", null, Main.sucker.editing_settings.accept_ram_files_not_in_hierarchy);
		addToGridBag(checkbox_accept_ram_files_not_in_hierarchy, row, 0, GridBagConstraints.WEST);
		row++;
		
		// accept remote RAM files
		checkbox_accept_remote_ram_files = new Checkbox("Accept RAM Files On Remote Server", null, Main.sucker.editing_settings.accept_remote_ram_files);
		addToGridBag(checkbox_accept_remote_ram_files, row, 0, GridBagConstraints.WEST);
		row++;
		
		// consider RAM files on same page level
		checkbox_consider_ram_files_on_same_level_as_page = new Checkbox("Consider RAM Files To Be On The Same Recursion Level As Their Host Page", null, Main.sucker.editing_settings.consider_ram_files_on_same_level_as_page);
		addToGridBag(checkbox_consider_ram_files_on_same_level_as_page, row, 0, GridBagConstraints.WEST);
		row++;
		
		// use absolute paths
		checkbox_use_absolute_paths_in_ram_files = new Checkbox("Use Absolute Paths In Saved RAM Files", null, Main.sucker.editing_settings.use_absolute_paths_in_ram_files);
		addToGridBag(checkbox_use_absolute_paths_in_ram_files, row, 0, GridBagConstraints.WEST);
		row++;
		
		// what to do (21 = don't save, 22 = save, 23 = shortcircuit)
		row = addVerticalSpace(row);
		radiogroup_ram_file_action = new CheckboxGroup();
		// Each radio starts selected only if ram_file_action equals its constant; a value matching
		// none leaves all three unselected.
		radio_dont_save_ram_files = new Checkbox("Don't Save RAM Files, Just Take A Look At The Contained URL(s)", radiogroup_ram_file_action, (Main.sucker.editing_settings.ram_file_action == Constants.RAM_DONT_SAVE));
		radio_dont_save_ram_files.addItemListener(this);
		addToGridBag(radio_dont_save_ram_files, row, 0, GridBagConstraints.WEST);
		row++;
		radio_save_ram_files = new Checkbox("Save RAM Files, Modifying The Contained URL(s)", radiogroup_ram_file_action, (Main.sucker.editing_settings.ram_file_action == Constants.RAM_SAVE));
		radio_save_ram_files.addItemListener(this);
		addToGridBag(radio_save_ram_files, row, 0, GridBagConstraints.WEST);
		row++;
		radio_shortcircuit_ram_files = new Checkbox("Shortcircuit RAM Files, Creating A Direct Link To The First URL Contained Therein", radiogroup_ram_file_action, (Main.sucker.editing_settings.ram_file_action == Constants.RAM_SHORTCIRCUIT));
		radio_shortcircuit_ram_files.addItemListener(this);
		addToGridBag(radio_shortcircuit_ram_files, row, 0, GridBagConstraints.WEST);
		row++;
		
		// Must run after every control exists, since it calls setEnabled on all of them.
		setContentsEnabledState();
	}
	
	private void setContentsEnabledState()
	{
		// Reads the stored settings, not the controls, so it reflects the controls only when they
		// were just built from or updated to those settings.
		boolean state_parse_ram_files   = Main.sucker.editing_settings.parse_ram_files;
		boolean state_save_ram_files    = (Main.sucker.editing_settings.ram_file_action == Constants.RAM_SAVE);
			
		checkbox_consider_ram_files_on_same_level_as_page.setEnabled(state_parse_ram_files);
		checkbox_accept_ram_files_not_in_hierarchy.setEnabled(state_parse_ram_files);
		checkbox_accept_remote_ram_files.setEnabled(state_parse_ram_files);
		radio_dont_save_ram_files.setEnabled(state_parse_ram_files);
		radio_save_ram_files.setEnabled(state_parse_ram_files);
		radio_shortcircuit_ram_files.setEnabled(state_parse_ram_files);
		// Example: parse on with action RAM_SHORTCIRCUIT enables the radios and the three
		// checkboxes but leaves this one disabled.
		checkbox_use_absolute_paths_in_ram_files.setEnabled(state_parse_ram_files && state_save_ram_files);
	}
	
	public boolean saveContentsValues()
	{
		// Disabled controls are saved too, keeping whatever state they held while greyed out.
		Main.sucker.editing_settings.parse_ram_files                         = checkbox_parse_ram_files.getState();
		Main.sucker.editing_settings.accept_ram_files_not_in_hierarchy       = checkbox_accept_ram_files_not_in_hierarchy.getState();
		Main.sucker.editing_settings.accept_remote_ram_files                 = checkbox_accept_remote_ram_files.getState();
		Main.sucker.editing_settings.consider_ram_files_on_same_level_as_page = checkbox_consider_ram_files_on_same_level_as_page.getState();
		Main.sucker.editing_settings.use_absolute_paths_in_ram_files         = checkbox_use_absolute_paths_in_ram_files.getState();
		// getSelectedCheckbox returns null when no radio is selected; that case falls to the last
		// branch and stores RAM_SHORTCIRCUIT.
		Checkbox cb = radiogroup_ram_file_action.getSelectedCheckbox();
		if (cb == radio_dont_save_ram_files)
			Main.sucker.editing_settings.ram_file_action = Constants.RAM_DONT_SAVE;
		else if (cb == radio_save_ram_files)
			Main.sucker.editing_settings.ram_file_action = Constants.RAM_SAVE;
		else
			Main.sucker.editing_settings.ram_file_action = Constants.RAM_SHORTCIRCUIT;
					
		return true;
	}
	
	public void updateFromEditingSettings()
	{
		checkbox_parse_ram_files.setState(Main.sucker.editing_settings.parse_ram_files);
		checkbox_accept_ram_files_not_in_hierarchy.setState(Main.sucker.editing_settings.accept_ram_files_not_in_hierarchy);
		checkbox_accept_remote_ram_files.setState(Main.sucker.editing_settings.accept_remote_ram_files);
		checkbox_consider_ram_files_on_same_level_as_page.setState(Main.sucker.editing_settings.consider_ram_files_on_same_level_as_page);
		checkbox_use_absolute_paths_in_ram_files.setState(Main.sucker.editing_settings.use_absolute_paths_in_ram_files);
		Checkbox cb;
		switch (Main.sucker.editing_settings.ram_file_action)
		{
		case Constants.RAM_DONT_SAVE: cb = radio_dont_save_ram_files; break;
		case Constants.RAM_SAVE: cb = radio_save_ram_files; break;
		case Constants.RAM_SHORTCIRCUIT: cb = radio_shortcircuit_ram_files; break;
		// An unrecognised action maps to null, and setSelectedCheckbox(null) deselects all three
		// radios.
		default: cb = null;
		}
		radiogroup_ram_file_action.setSelectedCheckbox(cb);
		
		// Re-derives enabled states from the settings just applied, since setState alone does not
		// trigger itemStateChanged.
		setContentsEnabledState();
	}
	
	public void itemStateChanged(ItemEvent evt)
	{
		Object source = evt.getSource();
		// Set to true when the click was reverted, which skips the enabling logic below.
		boolean handled = false;
		
		if (source == checkbox_parse_ram_files)
		{
			// registration check: the division only fails for registered copies
			try
			{
				// If the divisor sums to zero, integer division throws ArithmeticException, the
				// empty catch leaves handled false, and the click takes effect. Any other divisor
				// shows the dialog and unchecks the box. This runs on both checking and
				// unchecking.
				int i = 0x0000D75C;
				i /= PageSucker.registration_checksum1 - PageSucker.registration_checksum2 + 0x000001E5;
				// option available in registered copies only
				new MessageDialog(this, "Sorry, this option can be enabled in registered copies of PageSucker only. Select \"Register...\" from the \"File\" menu to enter your registration information.", (byte) 3).handle();
				((Checkbox) source).setState(false);
				// The reset via setState fires no new item event, so the dependent controls keep
				// their current enabled states.
				handled = true;
			}
			catch (ArithmeticException e)
			{
			}
		}
		
		if (!handled)
		{
			// Uses live control states rather than editing_settings, which change only on save.
			boolean state_parse_ram_files   = checkbox_parse_ram_files.getState();
			boolean state_save_ram_files    = radio_save_ram_files.getState();
			
			if (source == checkbox_parse_ram_files)
			{
				// the checkbox was checked
				if (state_parse_ram_files)
				{
					checkbox_accept_ram_files_not_in_hierarchy.setEnabled(true);
					checkbox_accept_remote_ram_files.setEnabled(true);
					checkbox_consider_ram_files_on_same_level_as_page.setEnabled(true);
					radio_dont_save_ram_files.setEnabled(true);
					radio_save_ram_files.setEnabled(true);
					radio_shortcircuit_ram_files.setEnabled(true);
					// On re-enabling, absolute paths comes back only if the save radio is
					// selected; otherwise it stays disabled.
					if (state_save_ram_files)
						checkbox_use_absolute_paths_in_ram_files.setEnabled(true);
				}
				// the user unchecked the checkbox
				else
				{
					checkbox_accept_ram_files_not_in_hierarchy.setEnabled(false);
					checkbox_accept_remote_ram_files.setEnabled(false);
					checkbox_consider_ram_files_on_same_level_as_page.setEnabled(false);
					radio_dont_save_ram_files.setEnabled(false);
					radio_save_ram_files.setEnabled(false);
					radio_shortcircuit_ram_files.setEnabled(false);
					checkbox_use_absolute_paths_in_ram_files.setEnabled(false);
				}
			}
			else if (source == radio_dont_save_ram_files || source == radio_save_ram_files || source == radio_shortcircuit_ram_files)
			{
				// enable or disable absolute paths check box
				if (state_save_ram_files)
					checkbox_use_absolute_paths_in_ram_files.setEnabled(true);
				else
					checkbox_use_absolute_paths_in_ram_files.setEnabled(false);
			}
			else
				super.itemStateChanged(evt);
		}
	}
	
}
