/*
 * Supplies the JavaScript settings window by building a ScriptSettingsFrame owned by this object.
 */
package jfr.pagesucker;

public class ScriptSettings extends SuckerFrameOwner {
	protected void createFrame() {
		frame = new ScriptSettingsFrame(this);
	}
}
