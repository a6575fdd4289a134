package jfr.pagesucker;

/**
 * Owner of the proxy settings frame, which createFrame builds.
 */
public class ProxySettings
extends SuckerFrameOwner {

	/**
	 * Called when the frame is needed; the frame is given this owner.
	 */
	protected void createFrame() {
		frame = new ProxySettingsFrame(this);
	}

}
