/*
 * Answers data-file setting queries from the settings window's checkboxes while a frame exists,
 * and from editing_settings otherwise. Enabling or disabling the untyped non-HTML checkbox does
 * nothing while there is no frame. createFrame supplies the DataFilesSettingsFrame that these
 * casts expect.
 */
package jfr.pagesucker;

import unnamed.Main;

public class DataFilesSettings extends SuckerFrameOwner
{
	public boolean getStateSaveEmbeddedImages() {
		if (frame != null) {
			return (
				((DataFilesSettingsFrame)frame).checkbox_save_embedded_images.
					getState()
			);
		}
		return Main.sucker.editing_settings.save_embedded_images;
	}

	public boolean getStateSaveNonHTMLObjects() {
		if (frame != null) {
			return (
				((DataFilesSettingsFrame)frame).checkbox_save_non_html_objects.
					getState()
			);
		}
		return Main.sucker.editing_settings.save_non_html_objects;
	}

	public void enableSaveUntypedNonHTMLObjects() {
		if (frame != null) {
			((DataFilesSettingsFrame)frame).checkbox_save_untyped_non_html.
				setEnabled(true);
		}
	}

	public void disableSaveUntypedNonHTMLObjects() {
		if (frame != null) {
			((DataFilesSettingsFrame)frame).checkbox_save_untyped_non_html.
				setEnabled(false);
		}
	}

	protected void createFrame() {
		frame = new DataFilesSettingsFrame(this);
	}
}
