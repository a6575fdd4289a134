/*
 * Starts the program through Gui.start and checks the unregistered copy: it gets the registration
 * prompt and the demo notice, and shows the control window with the download button enabled.
 */
package jfr.pagesucker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.Main;

public class StartTest {

	@Test
	public void startsUnregisteredWithTheControlWindow() throws Exception {
		Gui.start();
		// Gui keeps the text of both dialogs so these checks can read it.
		assertTrue(Gui.registration_prompt, Gui.registration_prompt.contains("This is an unregistered copy."));
		assertTrue(Gui.demo_notice, Gui.demo_notice.contains("You have chosen to use the demo version of PageSucker."));
		assertTrue(Main.sucker.frame_control.isShowing());
		assertEquals("Registered To: < Unregistered Demo Version >", Main.sucker.frame_control.label_reg_name.getText());
		assertTrue(Main.sucker.frame_control.button_start_download.isEnabled());
	}
}
