/*
 * Answers HTML-file questions for the parser, either from the open settings frame's live controls
 * or, when no frame exists, from Main.sucker.editing_settings. Reading the frame first means edits
 * not yet saved already take effect.
 */
package jfr.pagesucker;

import unnamed.Main;

public class HTMLFilesSettings
extends SuckerFrameOwner {

	protected void createFrame() {
		frame = new HTMLFilesSettingsFrame(this);
	}

	/**
	 * A filename counts as HTML when it ends with any listed type, so "index.html" matches
	 * ".html". A null type list always gives false.
	 */
	public boolean isOfHTMLType(String filename) {
		String[] html_types;
		int i;

		if (frame != null) {
			String html_types_string = ((HTMLFilesSettingsFrame) frame).textfield_html_types.getText();
			html_types = Settings.getHTMLTypesArrayFromString(html_types_string);
		} else {
			html_types = Main.sucker.editing_settings.html_types;
		}

		if (html_types != null) {
			for (i = 0; i < html_types.length; i++) {
				if (filename.endsWith(html_types[i])) {
					return true;
				}
			}
			return false;
		} else {
			return false;
		}
	}
	public boolean isUntypedObjectHTML() {
		if (frame != null) {
			return ((HTMLFilesSettingsFrame) frame).radio_untyped_object_html.getState();
		} else {
			return Main.sucker.editing_settings.untyped_object_mode == Constants.UNTYPED_OBJECT_HTML;
		}
	}
	public boolean isUntypedObjectNonHTML() {
		if (frame != null) {
			return ((HTMLFilesSettingsFrame) frame).radio_untyped_object_non_html.getState();
		} else {
			return Main.sucker.editing_settings.untyped_object_mode == Constants.UNTYPED_OBJECT_NON_HTML;
		}
	}
}
