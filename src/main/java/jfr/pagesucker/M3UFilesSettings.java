/*
 * A settings owner whose createFrame builds an M3UFilesSettingsFrame bound to itself.
 */
package jfr.pagesucker;

public class M3UFilesSettings
extends SuckerFrameOwner {

	protected void createFrame() {
		frame = new M3UFilesSettingsFrame(this);
	}

}
