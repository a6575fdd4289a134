/*
 * Opens each settings window from its menu and checks how its fields reach editing_settings when
 * the window closes. It also checks how those settings change a real download from a small local
 * site served by Gui. The tests cover the registered-only checkboxes, the existing-file strategy,
 * save types, history logging, validation of default page names, clamping of thread counts and the
 * HTTP proxy.
 */
package jfr.pagesucker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Checkbox;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import unnamed.Main;

public class SettingsWindowsTest {

	/**
	 * Choosing the menu item shows the owner's window, which is then read from the owner's frame
	 * field.
	 */
	private static SuckerFrame open(String item, SuckerFrameOwner owner) {
		Gui.menu(item);
		return owner.frame;
	}

	private static File folder() throws Exception {
		return Files.createTempDirectory("pagesucker-settings").toFile();
	}

	@Test
	public void eachSettingsWindowOpensFromItsMenu() throws Exception {
		Gui.reset();
		PageSucker sucker = Main.sucker;
		// Each row holds the menu label, the owner whose frame should open and the expected title.
		// The proxy window's title differs from its menu label.
		Object[][] windows = {
			{ "HTML Files", sucker.settings_html, "Settings: HTML Files" },
			{ "Data Files", sucker.settings_data, "Settings: Data Files" },
			{ "RealAudio Files", sucker.settings_ram_files, "Settings: RealAudio Files" },
			{ "MPEG Layer 3 Files", sucker.settings_m3u_files, "Settings: MPEG Layer 3 Files" },
			{ "JavaScript", sucker.settings_script, "Settings: JavaScript" },
			{ "Options", sucker.settings_options, "Settings: Options" },
			{ "Expert", sucker.settings_expert, "Settings: Expert" },
			{ "Proxies & Firewalls", sucker.settings_proxy, "Settings: Proxy" },
		};
		for (Object[] window : windows) {
			SuckerFrame frame = open((String) window[0], (SuckerFrameOwner) window[1]);
			assertTrue((String) window[0], frame.isShowing());
			assertEquals(window[2], frame.getTitle());
		}
	}

	@Test
	public void registeredOnlyOptionsShowTheirNoticeAndStayOff() throws Exception {
		Gui.reset();
		PageSucker sucker = Main.sucker;
		HTMLFilesSettingsFrame html = (HTMLFilesSettingsFrame) open("HTML Files", sucker.settings_html);
		RAMFilesSettingsFrame ram = (RAMFilesSettingsFrame) open("RealAudio Files", sucker.settings_ram_files);
		M3UFilesSettingsFrame m3u = (M3UFilesSettingsFrame) open("MPEG Layer 3 Files", sucker.settings_m3u_files);
		ScriptSettingsFrame script = (ScriptSettingsFrame) open("JavaScript", sucker.settings_script);
		ExpertSettingsFrame expert = (ExpertSettingsFrame) open("Expert", sucker.settings_expert);
		// Each of these options is for registered copies, so ticking it in the demo must show a
		// notice and leave it off.
		Checkbox[] gated = { html.checkbox_parse_remote_html_pages, ram.checkbox_parse_ram_files,
				m3u.checkbox_parse_m3u_files, script.checkbox_guess_urls_in_javascript,
				script.checkbox_guess_urls_in_select, script.checkbox_recognize_javascript_in_tags,
				expert.checkbox_regexp_filter };
		for (Checkbox checkbox : gated) {
			// The tick returns a thread that is joined only after its notice has been answered
			// here.
			Thread click = Gui.tick(checkbox);
			String notice = Gui.answer("registered copies of PageSucker only", "OK");
			click.join(5000);
			assertTrue(notice, notice.contains("Sorry, this option can be enabled in registered copies"));
			assertFalse(checkbox.getLabel(), checkbox.getState());
		}
		assertFalse("M3U options stay disabled", m3u.radio_save_m3u_files.isEnabled());
	}

	@Test
	public void optionsOverwriteExistingFileReplacesWhereTheDefaultPrefixesANumber() throws Exception {
		Gui.reset();
		HttpServer server = Gui.smallSite();
		File folder = folder();
		File host = new File(folder, "127.0.0.1");
		// The first download creates index.html, so the later downloads meet an existing file.
		Gui.download(Gui.base(server) + "/index.html", folder);

		OptionsSettingsFrame options = (OptionsSettingsFrame) open("Options", Main.sucker.settings_options);
		assertTrue(options.radio_prefix_number.getState());
		options.radiogroup_existing_file_strategy.setSelectedCheckbox(options.radio_overwrite_existing_file);
		Gui.close(options);
		// Closing the window is what writes the choice into editing_settings, and overwrite is
		// strategy 1.
		assertEquals(1, Main.sucker.editing_settings.existing_file_strategy);
		Gui.download(Gui.base(server) + "/index.html", folder);
		assertFalse(new File(host, "0~index.html").exists());

		options = (OptionsSettingsFrame) open("Options", Main.sucker.settings_options);
		options.radiogroup_existing_file_strategy.setSelectedCheckbox(options.radio_prefix_number);
		Gui.close(options);
		Gui.download(Gui.base(server) + "/index.html", folder);
		server.stop(0);
		// Prefix number keeps the old file and saves the new one as 0~index.html, so one download
		// gives exactly one numbered copy.
		assertTrue(new File(host, "0~index.html").exists());
		assertFalse(new File(host, "1~index.html").exists());
	}

	@Test
	public void dataFilesSaveTypesAndHtmlSavePagesDecideWhatIsSaved() throws Exception {
		Gui.reset();
		DataFilesSettingsFrame data = (DataFilesSettingsFrame) open("Data Files", Main.sucker.settings_data);
		data.textfield_save_types.setText("GIF");
		Gui.close(data);
		assertArrayEquals(new String[] { ".gif" }, Main.sucker.editing_settings.save_types);
		HTMLFilesSettingsFrame html = (HTMLFilesSettingsFrame) open("HTML Files", Main.sucker.settings_html);
		html.checkbox_save_html_pages.setState(false);
		Gui.close(html);

		HttpServer server = Gui.smallSite();
		File folder = folder();
		Gui.download(Gui.base(server) + "/index.html", folder);
		server.stop(0);
		File host = new File(folder, "127.0.0.1");
		// Only the GIF is kept: the mp3 is not in the save types, and HTML pages are not saved.
		assertTrue(new File(host, "img.gif").exists());
		assertFalse(new File(host, "data.mp3").exists());
		assertFalse(new File(host, "index.html").exists());
		assertFalse(new File(host, "page2.html").exists());
	}

	@Test
	public void expertLogDownloadHistoryWritesTheURLsToTheLog() throws Exception {
		Gui.reset();
		ExpertSettingsFrame expert = (ExpertSettingsFrame) open("Expert", Main.sucker.settings_expert);
		expert.checkbox_log_history.setState(true);
		Gui.close(expert);

		HttpServer server = Gui.smallSite();
		Gui.download(Gui.base(server) + "/index.html", folder());
		server.stop(0);
		// The log path is read from working_settings, not editing_settings.
		String log = new String(Files.readAllBytes(new File(Main.sucker.working_settings.logfilespec).toPath()));
		assertTrue(log, log.contains("-- Log Download History Option: ON"));
		assertTrue(log, log.contains(Gui.base(server) + "/page2.html"));
		assertTrue(log, log.contains(Gui.base(server) + "/data.mp3"));
	}

	@Test
	public void expertRefusesADefaultPageNameThatIsNotHTMLAndStaysOpen() throws Exception {
		Gui.reset();
		ExpertSettingsFrame expert = (ExpertSettingsFrame) open("Expert", Main.sucker.settings_expert);
		expert.textfield_default_page_names.setText("index.gif");
		// Closing runs on another thread because validation shows a message that this thread
		// answers.
		Thread closing = Gui.async(() -> Gui.close(expert));
		String message = Gui.answer("Default page names", "OK");
		closing.join(5000);
		assertTrue(message, message.contains("Invalid parameter: Default page names must denote HTML files."));
		// A failed check keeps the window open and leaves default_page_names unset.
		assertTrue(expert.isShowing());
		assertNull(Main.sucker.editing_settings.default_page_names);

		expert.textfield_default_page_names.setText("index.html, default.htm");
		Gui.close(expert);
		assertFalse(expert.isShowing());
		// Both .html and .htm count as HTML names, and the space after the comma is trimmed.
		assertArrayEquals(new String[] { "index.html", "default.htm" }, Main.sucker.editing_settings.default_page_names);
	}

	@Test
	public void expertClampsTheThreadCounts() throws Exception {
		Gui.reset();
		ExpertSettingsFrame expert = (ExpertSettingsFrame) open("Expert", Main.sucker.settings_expert);
		// Each row holds the typed max threads, the typed parsing threads, then the expected
		// stored and shown values. 0 rises to 1, non-numbers become 10, parsing threads are capped
		// at max threads (8 becomes 3), and 0 parsing threads rises to 1.
		String[][] counts = { { "0", "5", "1", "1" }, { "3", "8", "3", "3" }, { "x", "y", "10", "10" }, { "6", "0", "6", "1" } };
		for (String[] count : counts) {
			expert.textfield_max_threads.setText(count[0]);
			expert.textfield_max_parsing_threads.setText(count[1]);
			// saveContentsValues is called directly so the window stays open between rows, and it
			// accepts out-of-range values by correcting them.
			assertTrue(expert.saveContentsValues());
			assertEquals(count[0], Integer.parseInt(count[2]), Main.sucker.editing_settings.max_threads);
			assertEquals(count[1], Integer.parseInt(count[3]), Main.sucker.editing_settings.max_parsing_threads);
			assertEquals(count[2], expert.textfield_max_threads.getText());
			assertEquals(count[3], expert.textfield_max_parsing_threads.getText());
		}
	}

	@Test
	public void proxiesCarryTheNextDownload() throws Exception {
		Gui.reset();
		HttpServer proxy = Gui.smallSite();
		ProxySettingsFrame proxies = (ProxySettingsFrame) open("Proxies & Firewalls", Main.sucker.settings_proxy);
		proxies.textfield_http_proxy_host.setText("127.0.0.1");
		proxies.textfield_http_proxy_port.setText(String.valueOf(proxy.getAddress().getPort()));
		Gui.close(proxies);

		File folder = folder();
		try {
			// The URL names a host other than the local server; its pages arrive because the local
			// server is used as the proxy and answers by path.
			Gui.download("http://site.example/index.html", folder);
		}
		finally {
			proxy.stop(0);
			// Clearing http.proxyHost keeps later tests from going through the stopped proxy.
			System.setProperty("http.proxyHost", "");
		}
		assertTrue(new File(folder, "site.example/page2.html").exists());
		assertEquals("0", Main.sucker.frame_control.textfield_total_errors.getText());
	}
}
