/*
 * Builds the "HTML Files" settings window from Main.sucker.editing_settings, copies control values
 * back in saveContentsValues and reloads them in updateFromEditingSettings. A recursion depth of
 * -1 is shown to the user as "INF". The item listener gates the two parsing checkboxes and keeps
 * the settings_data option for saving untyped non-HTML objects in step with the radio choice.
 */
package jfr.pagesucker;

import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.Label;
import java.awt.TextField;
import java.awt.event.ItemEvent;

import jfr.awt.MessageDialog;
import jfr.util.StringUtils;

import unnamed.Main;

public class HTMLFilesSettingsFrame
extends SuckerFrame {

	public Checkbox checkbox_save_html_pages;
	public Checkbox checkbox_parse_html_pages_not_in_hierarchy;
	public Checkbox checkbox_parse_remote_html_pages;
	public Checkbox checkbox_consider_frames_on_same_level_as_page;
	public TextField textfield_max_remote_recursion_depth;
	public TextField textfield_html_types;
	public CheckboxGroup radiogroup_untyped_object;
	public Checkbox radio_untyped_object_directory;
	public Checkbox radio_untyped_object_non_html;
	public Checkbox radio_untyped_object_html;

	public HTMLFilesSettingsFrame(SuckerFrameOwner in_owner) {
		super(in_owner, "Settings: HTML Files");
	}

	/**
	 * Controls are placed row by row with the row counter. A call that passes row without
	 * incrementing it leaves the next control on the same row value.
	 */
	protected void setUpFrameContents() {
		int row = 0;
		Label label;


		/* Save HTML Pages */
		checkbox_save_html_pages = new Checkbox("Save Parsed HTML Pages", null, Main.sucker.editing_settings.save_html_pages);
		addToGridBag(checkbox_save_html_pages, row++, 0, GridBagConstraints.WEST);

		checkbox_parse_html_pages_not_in_hierarchy = new Checkbox("Parse HTML Pages Not In Hierarchy", null, Main.sucker.editing_settings.parse_html_pages_not_in_hierarchy);
		checkbox_parse_html_pages_not_in_hierarchy.addItemListener(this);
		addToGridBag(checkbox_parse_html_pages_not_in_hierarchy, row++, 0, GridBagConstraints.WEST);

		checkbox_parse_remote_html_pages = new Checkbox("Parse HTML Pages On Remote Server, Up To Recursion Depth", null, Main.sucker.editing_settings.parse_remote_html_pages);
		checkbox_parse_remote_html_pages.addItemListener(this);
		// Here row is not incremented, so the depth field added next gets the same row value as
		// this checkbox.
		addToGridBag(checkbox_parse_remote_html_pages, row, 2, GridBagConstraints.WEST);
		int v = Main.sucker.editing_settings.max_remote_recursion_depth;
		// A stored depth of -1 means no limit and is shown as "INF". The field is 3 columns wide.
		textfield_max_remote_recursion_depth = new TextField(v == -1 ? "INF" : String.valueOf(v), 3);
		textfield_max_remote_recursion_depth.setEditable(true);
		textfield_max_remote_recursion_depth.setBackground(Color.white);
		addToGridBag(textfield_max_remote_recursion_depth, row++, 2, GridBagConstraints.WEST);

		checkbox_consider_frames_on_same_level_as_page = new Checkbox("Consider Frames To Be On Same Recursion Level As Main Page", null, Main.sucker.editing_settings.consider_frames_on_same_level_as_page);
		addToGridBag(checkbox_consider_frames_on_same_level_as_page, row++, 0, GridBagConstraints.WEST);


		row = addVerticalSpace(row);

		label = new Label("File Types To Be Considered HTML: ");
		addToGridBag(label, row, 1, GridBagConstraints.WEST);
		// The type list is joined with ", ". A null result from the join becomes an empty field.
		String html_types_string = StringUtils.arrayToString(Main.sucker.editing_settings.html_types, ", ");
		textfield_html_types = new TextField(html_types_string == null ? "" : html_types_string, Constants.HTML_TYPES_TEXTFIELD_SIZE);
		textfield_html_types.setEditable(true);
		textfield_html_types.setBackground(Color.white);
		addToGridBag(textfield_html_types, row++, 0, GridBagConstraints.WEST);

		row = addVerticalSpace(row);
		label = new Label("Object names without extensions denote:");
		addToGridBag(label, row++, 0, GridBagConstraints.WEST);
		// All three radios share one CheckboxGroup, so at most one is selected. Each starts
		// selected only if it equals untyped_object_mode.
		radiogroup_untyped_object = new CheckboxGroup();
		radio_untyped_object_directory = new Checkbox("directories", radiogroup_untyped_object, Main.sucker.editing_settings.untyped_object_mode == Constants.UNTYPED_OBJECT_DIRECTORY);
		radio_untyped_object_directory.addItemListener(this);
		addToGridBag(radio_untyped_object_directory, row++, 0, GridBagConstraints.WEST);
		radio_untyped_object_non_html = new Checkbox("non HTML files", radiogroup_untyped_object, Main.sucker.editing_settings.untyped_object_mode == Constants.UNTYPED_OBJECT_NON_HTML);
		radio_untyped_object_non_html.addItemListener(this);
		addToGridBag(radio_untyped_object_non_html, row++, 0, GridBagConstraints.WEST);
		radio_untyped_object_html = new Checkbox("HTML files", radiogroup_untyped_object, Main.sucker.editing_settings.untyped_object_mode == Constants.UNTYPED_OBJECT_HTML);
		radio_untyped_object_html.addItemListener(this);
		addToGridBag(radio_untyped_object_html, row++, 0, GridBagConstraints.WEST);
	}

	/**
	 * Always returns true. A bad depth entry is corrected in place instead of being rejected.
	 */
	public boolean saveContentsValues() {
		Checkbox cb;

		Main.sucker.editing_settings.save_html_pages = checkbox_save_html_pages.getState();
		Main.sucker.editing_settings.parse_html_pages_not_in_hierarchy = checkbox_parse_html_pages_not_in_hierarchy.getState();
		Main.sucker.editing_settings.parse_remote_html_pages = checkbox_parse_remote_html_pages.getState();
		Main.sucker.editing_settings.consider_frames_on_same_level_as_page = checkbox_consider_frames_on_same_level_as_page.getState();
		// Upper-casing lets "inf" or "Inf" also mean unlimited.
		String s = textfield_max_remote_recursion_depth.getText().toUpperCase();
		if (s.equals("INF")) {
			Main.sucker.editing_settings.max_remote_recursion_depth = -1;
		} else {
			try {
				int v = Integer.parseInt(s);
				// A negative number goes through the same path as non-numeric text. For example,
				// "-2" or "abc" stores 0 and resets the field to "0".
				if (v < 0) throw new NumberFormatException();
				Main.sucker.editing_settings.max_remote_recursion_depth = v;
			} catch (NumberFormatException e) {
				Main.sucker.editing_settings.max_remote_recursion_depth = 0;
				textfield_max_remote_recursion_depth.setText("0");
			}
		}
		// Parsing the comma-separated field into the type array is left to the settings object.
		Main.sucker.editing_settings.buildHTMLTypesArrayFromString(textfield_html_types.getText());
		// If no radio is selected, none of the branches below runs and untyped_object_mode keeps
		// its old value.
		cb = radiogroup_untyped_object.getSelectedCheckbox();
		if (cb == radio_untyped_object_directory) Main.sucker.editing_settings.untyped_object_mode = Constants.UNTYPED_OBJECT_DIRECTORY;
		else if (cb == radio_untyped_object_non_html) Main.sucker.editing_settings.untyped_object_mode = Constants.UNTYPED_OBJECT_NON_HTML;
		else if (cb == radio_untyped_object_html) Main.sucker.editing_settings.untyped_object_mode = Constants.UNTYPED_OBJECT_HTML;

		return true;
	}

	/**
	 * Reverses saveContentsValues by pushing the stored settings back into the controls, for
	 * example after the settings change elsewhere.
	 */
	public void updateFromEditingSettings() {
		Checkbox cb;

		checkbox_save_html_pages.setState(Main.sucker.editing_settings.save_html_pages);
		checkbox_parse_html_pages_not_in_hierarchy.setState(Main.sucker.editing_settings.parse_html_pages_not_in_hierarchy);
		checkbox_parse_remote_html_pages.setState(Main.sucker.editing_settings.parse_remote_html_pages);
		checkbox_consider_frames_on_same_level_as_page.setState(Main.sucker.editing_settings.consider_frames_on_same_level_as_page);
		int v = Main.sucker.editing_settings.max_remote_recursion_depth;
		// Any negative depth is shown as "INF", not only -1.
		textfield_max_remote_recursion_depth.setText(v < 0 ? "INF" : String.valueOf(v));
		String html_types_string = StringUtils.arrayToString(Main.sucker.editing_settings.html_types, ", ");
		textfield_html_types.setText(html_types_string);
		switch (Main.sucker.editing_settings.untyped_object_mode) {
			case Constants.UNTYPED_OBJECT_DIRECTORY: cb = radio_untyped_object_directory; break;
			case Constants.UNTYPED_OBJECT_NON_HTML: cb = radio_untyped_object_non_html; break;
			case Constants.UNTYPED_OBJECT_HTML: cb = radio_untyped_object_html; break;
			// An unrecognized mode selects nothing, because setSelectedCheckbox(null) clears the
			// group.
			default: cb = null;
		}
		radiogroup_untyped_object.setSelectedCheckbox(cb);
	}

	public void itemStateChanged(ItemEvent evt) {
		Object source = evt.getSource();

		// Toggling either of these two checkboxes in either direction goes through the check
		// below.
		if (source == checkbox_parse_html_pages_not_in_hierarchy || source == checkbox_parse_remote_html_pages) {
			try {
				// the division fails for registered copies, which skips the notice below
				int v = 77123;
				v = v /  ((PageSucker.registration_checksum1-PageSucker.registration_checksum2)+485);
				// Reaching this line means the division above did not throw. The notice is shown
				// and the toggled box is forced back to false.
				new MessageDialog(this, "Sorry, this option can be enabled in registered copies of PageSucker only. Select \"Register...\" from the \"File\" menu to enter your registration information.", (byte) 3).handle();
				((Checkbox) source).setState(false);
			} catch(ArithmeticException e) {
			}
		}
		else if (source == radio_untyped_object_directory || source == radio_untyped_object_non_html || source == radio_untyped_object_html) {
			// The untyped-non-HTML save option is enabled only when "non HTML files" is selected
			// and images or non-HTML objects are being saved. For example, with "directories"
			// selected, or with both save options off, it is disabled.
			boolean state_images = Main.sucker.settings_data.getStateSaveEmbeddedImages();
			boolean state_non_html = Main.sucker.settings_data.getStateSaveNonHTMLObjects();
			boolean state_untyped_non_html = radio_untyped_object_non_html.getState();
			if (state_untyped_non_html && (state_images || state_non_html)) {
				Main.sucker.settings_data.enableSaveUntypedNonHTMLObjects();
			} else {
				Main.sucker.settings_data.disableSaveUntypedNonHTMLObjects();
			}
		}
		else super.itemStateChanged(evt);
	}
}
