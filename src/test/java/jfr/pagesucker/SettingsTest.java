/*
 * Checks how Settings loads a default settings file and parses comma-separated type lists. Missing
 * or unknown keys leave the defaults, values are decoded, clamped or normalised, and a blank list
 * becomes null rather than an empty filter.
 */
package jfr.pagesucker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class SettingsTest {

	@Test
	public void loadingKeepsDefaultsForMissingKeysAndAppliesTheLimits() throws Exception {
		Gui.reset();
		File defaults = new File(Gui.home, "PageSuckerDefaultSettings.prf");
		// The %3D in BaseURL is decoded to '=', MaxParsingThreads is over the thread count,
		// ParseRemoteHTML is a registered-only option, the port is not a number and HTMLTypes is
		// empty.
		Files.write(defaults.toPath(), ("PageSucker Settings File Version 1\nBaseURL=http://a.example/x%3Dy.html\nMaxThreads=4\n"
				+ "MaxParsingThreads=10\nParseRemoteHTML=true\nSaveTypesString=GIF, .Jpg,,mp3\nDefaultPageNames=index.html,\n"
				+ "HttpProxyPort=eighty\nSomeLaterKey=1\nHTMLTypes=\n").getBytes());
		Settings settings = new Settings();
		try {
			settings.loadFromFile(true);
		}
		finally {
			defaults.delete();
		}
		assertEquals("http://a.example/x=y.html", settings.base_url_string);
		assertEquals(4, settings.max_threads);
		assertEquals("capped at the thread count", 4, settings.max_parsing_threads);
		assertFalse("registered copies only", settings.parse_remote_html_pages);
		assertArrayEquals(new String[] { ".gif", ".jpg", ".mp3" }, settings.save_types);
		assertArrayEquals(new String[] { "index.html" }, settings.default_page_names);
		// An unparsable port falls back to -1.
		assertEquals(-1, settings.http_proxy_port);
		// An empty HTMLTypes value loads as one empty entry, unlike the null that
		// getHTMLTypesArrayFromString returns for a blank list.
		assertArrayEquals(new String[] { "" }, settings.html_types);
		assertEquals(4, settings.existing_file_strategy);
		assertTrue(settings.beep_when_finished);
	}

	@Test
	public void typeListsAreNormalisedAndAnEmptyListMeansNoFilter() {
		assertArrayEquals(new String[] { ".html", ".htm" }, Settings.getHTMLTypesArrayFromString(" HTML , .htm,"));
		assertNull(Settings.getHTMLTypesArrayFromString(" , "));
		Settings settings = new Settings();
		settings.save_types_string = "";
		settings.buildSaveTypesArrayFromSaveTypesString();
		assertNull(settings.save_types);
	}
}
