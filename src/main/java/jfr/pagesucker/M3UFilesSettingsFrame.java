/*
 * Edits the M3U part of the shared editing settings through five checkboxes and a three-way radio
 * group. setUpFrameContents builds the controls from Main.sucker.editing_settings.
 * saveContentsValues writes their states back, and updateFromEditingSettings pushes the settings
 * into the existing controls again, so the settings object is the state both directions share. Two
 * enabling rules hold: while M3U parsing is off, all controls but the parse checkbox are greyed,
 * and the absolute-path box is enabled only with parsing on and the save action chosen.
 * itemStateChanged applies these rules as the user clicks, after a registration check on the parse
 * checkbox.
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
M3U file settings data dialog, as RAMFilesSettingsFrame does for RAM files.
*/
public class M3UFilesSettingsFrame extends SuckerFrame
{

	// fields
	public CheckboxGroup radiogroup_m3u_file_action;

	/**
	 * Each checkbox mirrors the editing_settings boolean of the same name; only the parse checkbox
	 * gets an item listener.
	 */
	public Checkbox checkbox_parse_m3u_files;
	public Checkbox checkbox_accept_m3u_files_not_in_hierarchy;
	public Checkbox checkbox_accept_remote_m3u_files;
	public Checkbox checkbox_consider_m3u_files_on_same_level_as_page;
	public Checkbox checkbox_use_absolute_paths_in_m3u_files;
	/**
	 * One radio per action code, all joined in radiogroup_m3u_file_action so exactly one can be on
	 * at a time.
	 */
	public Checkbox radio_dont_save_m3u_files;
	public Checkbox radio_save_m3u_files;
	public Checkbox radio_shortcircuit_m3u_files;


	// methods

	public M3UFilesSettingsFrame(SuckerFrameOwner in_owner)
	{
		super(in_owner, "Settings: MPEG Layer 3 Files");
	}

	protected void setUpFrameContents()
	{
		// Grid row of the next control; each control takes one row, and addVerticalSpace returns
		// the row to continue from after its gap.
		int row = 0;

		// indirect links
		checkbox_parse_m3u_files = new Checkbox("Recognize Indirectly Linked MPEG Layer 3 Files (Via M3U Files)", null, Main.sucker.editing_settings.parse_m3u_files);
		// The listener lets a click on this box re-grey or re-enable the dependent controls at
		// once.
		checkbox_parse_m3u_files.addItemListener(this);
		addToGridBag(checkbox_parse_m3u_files, row++, 0, GridBagConstraints.WEST);

		// This box and the next three have no listener; their states are read only when
		// saveContentsValues runs.
		checkbox_accept_m3u_files_not_in_hierarchy = new Checkbox("Accept M3U Files Not In Hierarchy", null, Main.sucker.editing_settings.accept_m3u_files_not_in_hierarchy);
		addToGridBag(checkbox_accept_m3u_files_not_in_hierarchy, row++, 0, GridBagConstraints.WEST);

		checkbox_accept_remote_m3u_files = new Checkbox("Accept M3U Files On Remote Server", null, Main.sucker.editing_settings.accept_remote_m3u_files);
		addToGridBag(checkbox_accept_remote_m3u_files, row++, 0, GridBagConstraints.WEST);

		checkbox_consider_m3u_files_on_same_level_as_page = new Checkbox("Consider M3U Files To Be On The Same Recursion Level As Their Host Page", null, Main.sucker.editing_settings.consider_m3u_files_on_same_level_as_page);
		addToGridBag(checkbox_consider_m3u_files_on_same_level_as_page, row++, 0, GridBagConstraints.WEST);

		checkbox_use_absolute_paths_in_m3u_files = new Checkbox("Use Absolute Paths In Saved M3U Files", null, Main.sucker.editing_settings.use_absolute_paths_in_m3u_files);
		addToGridBag(checkbox_use_absolute_paths_in_m3u_files, row++, 0, GridBagConstraints.WEST);

		// what to do (31 = don't save, 32 = save, 33 = shortcircuit)
		row = addVerticalSpace(row);
		// The group must exist before the radios, since each Checkbox constructor joins it; a
		// radio starts selected only if its code equals m3u_file_action, so an unknown code leaves
		// none selected.
		radiogroup_m3u_file_action = new CheckboxGroup();
		radio_dont_save_m3u_files = new Checkbox("Don't Save M3U Files, Just Take A Look At The Contained URL(s)", radiogroup_m3u_file_action, (Main.sucker.editing_settings.m3u_file_action == Constants.M3U_DONT_SAVE));
		radio_dont_save_m3u_files.addItemListener(this);
		addToGridBag(radio_dont_save_m3u_files, row++, 0, GridBagConstraints.WEST);
		radio_save_m3u_files = new Checkbox("Save M3U Files, Modifying The Contained URL(s)", radiogroup_m3u_file_action, (Main.sucker.editing_settings.m3u_file_action == Constants.M3U_SAVE));
		radio_save_m3u_files.addItemListener(this);
		addToGridBag(radio_save_m3u_files, row++, 0, GridBagConstraints.WEST);
		radio_shortcircuit_m3u_files = new Checkbox("Shortcircuit M3U Files, Creating A Direct Link To The First URL Contained Therein", radiogroup_m3u_file_action, (Main.sucker.editing_settings.m3u_file_action == Constants.M3U_SHORTCIRCUIT));
		radio_shortcircuit_m3u_files.addItemListener(this);
		addToGridBag(radio_shortcircuit_m3u_files, row++, 0, GridBagConstraints.WEST);

		// Runs last because it calls setEnabled on every control, which must all be built by now.
		setContentsEnabledState();
	}

	/**
	 * Everything but the parse checkbox depends on parse_m3u_files, and absolute paths also need
	 * action 32.
	 */
	private void setContentsEnabledState()
	{
		// Reads the settings, not the controls, so the result is right only while they agree, as
		// just after building or updating. Example: parse on with M3U_DONT_SAVE enables the
		// dependents but greys the absolute-path box.
		boolean state_parse_m3u_files = Main.sucker.editing_settings.parse_m3u_files;
		boolean state_save_m3u_files  = (Main.sucker.editing_settings.m3u_file_action == Constants.M3U_SAVE);

		setDependentsEnabled(state_parse_m3u_files);
		checkbox_use_absolute_paths_in_m3u_files.setEnabled(state_parse_m3u_files && state_save_m3u_files);
	}

	/**
	 * The absolute-path box is left out because it also needs the save action; each caller sets it
	 * separately right after.
	 */
	private void setDependentsEnabled(boolean state)
	{
		checkbox_consider_m3u_files_on_same_level_as_page.setEnabled(state);
		checkbox_accept_m3u_files_not_in_hierarchy.setEnabled(state);
		checkbox_accept_remote_m3u_files.setEnabled(state);
		radio_dont_save_m3u_files.setEnabled(state);
		radio_save_m3u_files.setEnabled(state);
		radio_shortcircuit_m3u_files.setEnabled(state);
	}

	/**
	 * Copies every control's state into editing_settings without checking anything, so it returns
	 * true and never refuses the save.
	 */
	public boolean saveContentsValues()
	{
		Main.sucker.editing_settings.parse_m3u_files                          = checkbox_parse_m3u_files.getState();
		Main.sucker.editing_settings.accept_m3u_files_not_in_hierarchy        = checkbox_accept_m3u_files_not_in_hierarchy.getState();
		Main.sucker.editing_settings.accept_remote_m3u_files                  = checkbox_accept_remote_m3u_files.getState();
		Main.sucker.editing_settings.consider_m3u_files_on_same_level_as_page = checkbox_consider_m3u_files_on_same_level_as_page.getState();
		Main.sucker.editing_settings.use_absolute_paths_in_m3u_files          = checkbox_use_absolute_paths_in_m3u_files.getState();
		// Any selection other than the first two radios, including no selection, is stored as 33.
		Checkbox cb = radiogroup_m3u_file_action.getSelectedCheckbox();
		if (cb == radio_dont_save_m3u_files)
			Main.sucker.editing_settings.m3u_file_action = Constants.M3U_DONT_SAVE;
		else if (cb == radio_save_m3u_files)
			Main.sucker.editing_settings.m3u_file_action = Constants.M3U_SAVE;
		else
			Main.sucker.editing_settings.m3u_file_action = Constants.M3U_SHORTCIRCUIT;

		return true;
	}

	/**
	 * Reverse of saveContentsValues: each control takes the value of its settings field, then the
	 * enabled states are recomputed from those settings.
	 */
	public void updateFromEditingSettings()
	{
		checkbox_parse_m3u_files.setState(Main.sucker.editing_settings.parse_m3u_files);
		checkbox_accept_m3u_files_not_in_hierarchy.setState(Main.sucker.editing_settings.accept_m3u_files_not_in_hierarchy);
		checkbox_accept_remote_m3u_files.setState(Main.sucker.editing_settings.accept_remote_m3u_files);
		checkbox_consider_m3u_files_on_same_level_as_page.setState(Main.sucker.editing_settings.consider_m3u_files_on_same_level_as_page);
		checkbox_use_absolute_paths_in_m3u_files.setState(Main.sucker.editing_settings.use_absolute_paths_in_m3u_files);
		Checkbox cb;
		switch (Main.sucker.editing_settings.m3u_file_action)
		{
		case Constants.M3U_DONT_SAVE: cb = radio_dont_save_m3u_files; break;
		case Constants.M3U_SAVE: cb = radio_save_m3u_files; break;
		case Constants.M3U_SHORTCIRCUIT: cb = radio_shortcircuit_m3u_files; break;
		// An unknown code clears the group, and a later save would then store the shortcircuit
		// code.
		default: cb = null;
		}
		radiogroup_m3u_file_action.setSelectedCheckbox(cb);

		// Needed because setting states programmatically fires no item events, so the listener's
		// enabling logic would not run.
		setContentsEnabledState();
	}

	public void itemStateChanged(ItemEvent evt)
	{
		// Radio events are told apart by identity, so only this frame's own controls reach the
		// branches; all other events go to the superclass.
		Object source = evt.getSource();

		if (source == checkbox_parse_m3u_files)
		{
			// registration check: the division only fails for registered copies
			try
			{
				// i is never read afterwards; the statement matters only for whether it throws,
				// which happens when the divisor built from the two registration checksums is
				// zero.
				int i = 0x00009A3E;
				i /= PageSucker.registration_checksum1 - PageSucker.registration_checksum2 + 0x000001E5;
				// option available in registered copies only
				new MessageDialog(this, "Sorry, this option can be enabled in registered copies of PageSucker only. Select \"Register...\" from the \"File\" menu to enter your registration information.", (byte) 3).handle();
				((Checkbox) source).setState(false);
				// setState fires no ItemEvent, so this handler is not re-entered, and returning
				// leaves every other control's enabled state untouched.
				return;
			}
			catch (ArithmeticException e)
			{
			}

			// Reads the checkbox itself, since editing_settings does not hold the new state until
			// a save.
			boolean state_parse_m3u_files = checkbox_parse_m3u_files.getState();
			setDependentsEnabled(state_parse_m3u_files);
			// Absolute paths are offered again only while the save action is selected.
			checkbox_use_absolute_paths_in_m3u_files.setEnabled(state_parse_m3u_files && radio_save_m3u_files.getState());
		}
		else if (source == radio_dont_save_m3u_files || source == radio_save_m3u_files || source == radio_shortcircuit_m3u_files)
			checkbox_use_absolute_paths_in_m3u_files.setEnabled(radio_save_m3u_files.getState());
		else
			super.itemStateChanged(evt);
	}

}
