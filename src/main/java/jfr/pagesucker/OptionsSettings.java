package jfr.pagesucker;

/**
 * Owner of the options settings frame, which createFrame builds.
 */
public class OptionsSettings
extends SuckerFrameOwner {

	/**
	 * Called when the frame is needed; the frame is given this owner.
	 */
	protected void createFrame() {
		frame = new OptionsSettingsFrame(this);
	}

}
