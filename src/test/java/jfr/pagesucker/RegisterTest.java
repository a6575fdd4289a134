/*
 * Drives the registration dialog from a menu call that runs in the background. The helper fills in
 * the dialog's two text fields, presses Register and returns the refusal text. The test then
 * cancels by closing the dialog and checks that no registration was stored.
 */
package jfr.pagesucker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.TextField;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import unnamed.Main;

public class RegisterTest {

	/**
	 * Takes the first TextField in the dialog's component order as the name and the second as the
	 * number, and returns the message of the refusal dialog that follows.
	 */
	private static String register(String name, String number) throws Exception {
		Dialog dialog = Gui.dialog("Welcome to PageSucker!");
		List<TextField> fields = new ArrayList<>();
		for (Component c : Gui.components(dialog))
			if (c instanceof TextField)
				fields.add((TextField) c);
		fields.get(0).setText(name);
		fields.get(1).setText(number);
		Gui.answer("Welcome to PageSucker!", "Register");
		return Gui.answer("registration number!", "OK");
	}

	@Test
	public void aWrongNumberOrAnEmptyNameIsRefusedAndCancelLeavesTheCopyUnregistered() throws Exception {
		Gui.reset();
		// The menu call runs on its own thread because the dialogs it opens are answered from this
		// one, and the thread is joined only after the last answer.
		Thread thread = Gui.async(() -> Gui.menu("Register..."));
		String refusal = register("Test User", "0123456789abcdef");
		assertTrue(refusal, refusal.contains("Sorry, but that is not a valid registration number!"));
		refusal = register("", "00");
		assertTrue(refusal, refusal.contains("Sorry, but that is not a valid registration number!"));
		Gui.close(Gui.dialog("Welcome to PageSucker!"));
		Gui.answer("demo version", "OK");
		thread.join(10000);
		assertFalse(thread.isAlive());

		assertNull(PageSucker.registration_name);
		assertEquals("Registered To: < Unregistered Demo Version >", Main.sucker.frame_control.label_reg_name.getText());
		assertFalse(new File(Gui.home, "PageSuckerRegistration.dat").exists());
		// The thread limit stays at 3, as in the unregistered demo.
		assertEquals(3, Main.sucker.editing_settings.makeClone().max_threads);
	}
}
