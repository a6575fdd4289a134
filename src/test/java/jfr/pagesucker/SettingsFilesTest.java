/*
 * Tests settings files: saving to a chosen file and restoring from it, saving default settings
 * that the next initialize loads, and refusing a file without the version header. Menu items that
 * open a file chooser or a notice run on a background thread. Meanwhile this thread picks the file
 * or answers the dialog, then joins the thread for up to ten seconds.
 */
package jfr.pagesucker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import unnamed.Main;

public class SettingsFilesTest {

	/**
	 * Runs a menu item that opens a file chooser and picks the given path.
	 */
	private static void menu(String item, String file) throws Exception {
		Thread thread = Gui.async(() -> Gui.menu(item));
		Gui.chooseFile(file);
		thread.join(10000);
	}

	/**
	 * Restores factory settings through the menu and confirms the notice.
	 */
	private static void factorySettings() throws Exception {
		Thread thread = Gui.async(() -> Gui.menu("Factory Settings"));
		Gui.answer("Factory settings have been restored.", "OK");
		thread.join(10000);
	}

	@Test
	public void savedSettingsComeBackOnRestoreAndShowInTheOpenWindows() throws Exception {
		Gui.reset();
		// The %-code of a control character in the name stays as it is.
		File file = new File(Files.createTempDirectory("pagesucker-prf").toFile(), "mine%09.prf");
		ControlFrame control = Main.sucker.frame_control;
		control.textfield_base_url.setText("http://saved.example/start.html");
		Gui.menu("Options");
		OptionsSettingsFrame options = (OptionsSettingsFrame) Main.sucker.settings_options.frame;
		options.radiogroup_existing_file_strategy.setSelectedCheckbox(options.radio_suffix_number);

		menu("Save Settings As...", file.getPath());
		// The saved file starts with the version header line that restoring requires.
		assertTrue(new String(Files.readAllBytes(file.toPath())).startsWith("PageSucker Settings File Version 1\n"));
		// After factory settings the base URL and the prefix-number strategy are back, so the
		// restore below has something to change.
		factorySettings();
		assertEquals("http://www.site.example/", control.textfield_base_url.getText());
		assertTrue(options.radio_prefix_number.getState());

		menu("Restore Settings...", file.getPath());
		assertEquals("http://saved.example/start.html", control.textfield_base_url.getText());
		assertTrue(options.radio_suffix_number.getState());
		// Selecting suffix number before saving makes the restored strategy 5.
		assertEquals(5, Main.sucker.editing_settings.existing_file_strategy);
	}

	@Test
	public void defaultSettingsAreLoadedAtTheNextStart() throws Exception {
		Gui.reset();
		File defaults = new File(Gui.home, "PageSuckerDefaultSettings.prf");
		ControlFrame control = Main.sucker.frame_control;
		control.textfield_base_url.setText("http://default.example/");
		Thread thread = Gui.async(() -> Gui.menu("Save Default Settings"));
		Gui.answer("saved as default settings", "OK");
		thread.join(10000);
		factorySettings();
		assertEquals("http://www.site.example/", control.textfield_base_url.getText());

		// initialize reads the default settings file and asks the registration questions again, so
		// they are answered here.
		try {
			thread = Gui.async(() -> Main.sucker.initialize());
			Gui.answer("Welcome to PageSucker!", "Not Yet");
			Gui.answer("demo version", "OK");
			thread.join(10000);
			assertEquals("http://default.example/", control.textfield_base_url.getText());
		}
		finally {
			// Deleting the defaults file keeps later tests from starting with this base URL.
			defaults.delete();
		}
	}

	@Test
	public void aFileThatIsNotASettingsFileIsRefused() throws Exception {
		Gui.reset();
		File file = new File(Files.createTempDirectory("pagesucker-prf").toFile(), "notes.txt");
		Files.write(file.toPath(), "BaseURL=http://x.example/\n".getBytes());
		Thread thread = Gui.async(() -> Gui.menu("Restore Settings..."));
		Gui.chooseFile(file.getPath());
		String message = Gui.answer("Not a valid PageSucker settings file", "OK");
		thread.join(10000);
		// The refusal names the file in quotes, and the base URL stays at its factory value.
		assertTrue(message, message.contains("\"notes.txt\""));
		assertEquals("http://www.site.example/", Main.sucker.frame_control.textfield_base_url.getText());
	}
}
