/*
 * Edits two options of the shared editing settings: a five-way radio group choosing what happens
 * when a file to save already exists, and a beep-when-finished checkbox. setUpFrameContents builds
 * the controls from Main.sucker.editing_settings, saveContentsValues copies the selections back,
 * and updateFromEditingSettings re-applies the settings to the existing controls. No control
 * depends on another, so the frame registers no item listeners and has no enabling logic.
 */
package jfr.pagesucker;

import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.GridBagConstraints;
import java.awt.Label;

import unnamed.Main;

/**
This subclass of {@link SuckerFrame SuckerFrame} handles the
options page: what to do with a file that already exists, and
whether to beep when a download is finished.
*/
public class OptionsSettingsFrame extends SuckerFrame
{
	// fields
	public CheckboxGroup radiogroup_existing_file_strategy;

	/**
	 * Each radio stands for one EXISTING_FILE_* code; all five share
	 * radiogroup_existing_file_strategy.
	 */
	public Checkbox radio_overwrite_existing_file;
	public Checkbox radio_reuse_existing_file;
	public Checkbox radio_keep_original_url;
	public Checkbox radio_prefix_number;
	public Checkbox radio_suffix_number;
	/**
	 * Independent of the radio group, mirroring beep_when_finished.
	 */
	public Checkbox checkbox_beep_when_finished;


	// methods

	public OptionsSettingsFrame(SuckerFrameOwner in_owner)
	{
		super(in_owner, "Settings: Options");
	}

	protected void setUpFrameContents()
	{
		int row = 0;
		// Read once so all five radios compare against the same code; if it matches none of them,
		// no radio starts selected.
		int strategy = Main.sucker.editing_settings.existing_file_strategy;

		// what to do (1 = overwrite, 2 = reuse, 3 = keep original URL, 4 = prefix, 5 = suffix)
		addToGridBag(new Label("If A File Already Exists:"), row++, 0, GridBagConstraints.WEST);
		// Created before the radios because each Checkbox constructor joins it.
		radiogroup_existing_file_strategy = new CheckboxGroup();
		radio_overwrite_existing_file = new Checkbox("Overwrite Existing File", radiogroup_existing_file_strategy, (strategy == Constants.EXISTING_FILE_OVERWRITE));
		addToGridBag(radio_overwrite_existing_file, row++, 0, GridBagConstraints.WEST);
		radio_reuse_existing_file = new Checkbox("Reuse Existing File, Unless Empty", radiogroup_existing_file_strategy, (strategy == Constants.EXISTING_FILE_REUSE));
		addToGridBag(radio_reuse_existing_file, row++, 0, GridBagConstraints.WEST);
		radio_keep_original_url = new Checkbox("Keep The Original URL", radiogroup_existing_file_strategy, (strategy == Constants.EXISTING_FILE_IGNORE));
		addToGridBag(radio_keep_original_url, row++, 0, GridBagConstraints.WEST);
		radio_prefix_number = new Checkbox("Modify The Filename By Prefixing A Number", radiogroup_existing_file_strategy, (strategy == Constants.EXISTING_FILE_MODIFY_PREFIX));
		addToGridBag(radio_prefix_number, row++, 0, GridBagConstraints.WEST);
		radio_suffix_number = new Checkbox("Modify The Filename By Suffixing A Number", radiogroup_existing_file_strategy, (strategy == Constants.EXISTING_FILE_MODIFY_SUFFIX));
		addToGridBag(radio_suffix_number, row++, 0, GridBagConstraints.WEST);

		// Gap between the radio block and the beep checkbox; the returned row is where placement
		// continues.
		row = addVerticalSpace(row);

		// null group makes this a plain checkbox, not a sixth radio.
		checkbox_beep_when_finished = new Checkbox("Beep When Finished", null, Main.sucker.editing_settings.beep_when_finished);
		addToGridBag(checkbox_beep_when_finished, row++, 0, GridBagConstraints.WEST);
	}

	/**
	 * The beep flag is stored whatever the radio outcome, and the method returns true, so this
	 * frame never refuses a save.
	 */
	public boolean saveContentsValues()
	{
		// If no radio button is selected, existing_file_strategy is left unchanged.
		Checkbox cb = radiogroup_existing_file_strategy.getSelectedCheckbox();
		if (cb == radio_overwrite_existing_file)
			Main.sucker.editing_settings.existing_file_strategy = Constants.EXISTING_FILE_OVERWRITE;
		else if (cb == radio_reuse_existing_file)
			Main.sucker.editing_settings.existing_file_strategy = Constants.EXISTING_FILE_REUSE;
		else if (cb == radio_keep_original_url)
			Main.sucker.editing_settings.existing_file_strategy = Constants.EXISTING_FILE_IGNORE;
		else if (cb == radio_prefix_number)
			Main.sucker.editing_settings.existing_file_strategy = Constants.EXISTING_FILE_MODIFY_PREFIX;
		else if (cb == radio_suffix_number)
			Main.sucker.editing_settings.existing_file_strategy = Constants.EXISTING_FILE_MODIFY_SUFFIX;
		Main.sucker.editing_settings.beep_when_finished = checkbox_beep_when_finished.getState();

		return true;
	}

	/**
	 * Selects the radio matching the stored code, then sets the beep box; controls must already
	 * exist from setUpFrameContents.
	 */
	public void updateFromEditingSettings()
	{
		Checkbox cb;
		switch (Main.sucker.editing_settings.existing_file_strategy)
		{
		case Constants.EXISTING_FILE_OVERWRITE: cb = radio_overwrite_existing_file; break;
		case Constants.EXISTING_FILE_REUSE: cb = radio_reuse_existing_file; break;
		case Constants.EXISTING_FILE_IGNORE: cb = radio_keep_original_url; break;
		case Constants.EXISTING_FILE_MODIFY_PREFIX: cb = radio_prefix_number; break;
		case Constants.EXISTING_FILE_MODIFY_SUFFIX: cb = radio_suffix_number; break;
		// An unknown code clears the radio group selection.
		default: cb = null;
		}
		// A null argument deselects every radio in the group.
		radiogroup_existing_file_strategy.setSelectedCheckbox(cb);
		checkbox_beep_when_finished.setState(Main.sucker.editing_settings.beep_when_finished);
	}

}
