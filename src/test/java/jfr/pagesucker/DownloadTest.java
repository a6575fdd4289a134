/*
 * Downloads a small local site through the control window and checks the saved files, the
 * rewritten links, the error and saved-file counters, and the log file.
 */
package jfr.pagesucker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import unnamed.Main;

public class DownloadTest {

	@Test
	public void downloadsASiteIntoTheChosenFolder() throws Exception {
		Gui.reset();
		Map<String, byte[]> site = new HashMap<>();
		HttpServer server = Gui.serve(site);
		String base = Gui.base(server);
		// The absolute link to the same host must come out relative, and missing.html is absent
		// from the site, so the server answers 404 for it.
		site.put("/index.html", ("<HTML><BODY><A HREF=\"" + base + "/page2.html\">two</A> <A HREF=\"sub/three.html\">three</A>"
				+ " <IMG SRC=\"img.gif\"> <A HREF=\"data.mp3\">data</A> <A HREF=\"missing.html\">gone</A>"
				+ "<SCRIPT TYPE=\"text/javascript\" LANGUAGE=\"JavaScript\">var a;</SCRIPT></BODY></HTML>").getBytes());
		site.put("/page2.html", "<HTML>two</HTML>".getBytes());
		site.put("/sub/three.html", "<HTML><A HREF=\"../page2.html\">back</A></HTML>".getBytes());
		// Seven bytes ending in a zero byte, to check the image is copied byte for byte.
		site.put("/img.gif", new byte[] {'G', 'I', 'F', '8', '9', 'a', 0});
		site.put("/data.mp3", "ID3 data".getBytes());
		File folder = Files.createTempDirectory("pagesucker-out").toFile();

		Gui.download(base + "/index.html", folder);
		server.stop(0);

		File host = new File(folder, "127.0.0.1");
		String index = new String(Files.readAllBytes(new File(host, "index.html").toPath()));
		assertTrue(index, index.contains("<A HREF=\"page2.html\">two</A>"));
		assertTrue(index, index.contains("<A HREF=\"sub/three.html\">three</A>"));
		assertTrue(index, index.contains("<IMG SRC=\"img.gif\">"));
		assertTrue(index, index.contains("<A HREF=\"data.mp3\">data</A>"));
		// The LANGUAGE attribute value is saved lowercased.
		assertTrue(index, index.contains("<SCRIPT TYPE=\"text/javascript\" LANGUAGE=\"javascript\">"));
		String three = new String(Files.readAllBytes(new File(host, "sub/three.html").toPath()));
		assertTrue(three, three.contains("<A HREF=\"../page2.html\">back</A>"));
		assertEquals("<HTML>two</HTML>", new String(Files.readAllBytes(new File(host, "page2.html").toPath())));
		assertEquals(7, new File(host, "img.gif").length());
		assertEquals("ID3 data", new String(Files.readAllBytes(new File(host, "data.mp3").toPath())));
		// page2.html is linked both absolutely from index and via ../ from three, yet it is stored
		// only once, with no numbered copy.
		assertFalse("page2.html saved once", new File(host, "0~page2.html").exists());
		// The single error is the 404 for missing.html.
		assertEquals("1", Main.sucker.frame_control.textfield_total_errors.getText());
		// Five files saved: index.html, page2.html, sub/three.html, img.gif and data.mp3.
		assertEquals("5", Main.sucker.frame_control.textfield_total_saved_files.getText());
		String log = new String(Files.readAllBytes(new File(Main.sucker.working_settings.logfilespec).toPath()));
		// The 404 is written to the log file that Gui.reset pointed logfilespec at.
		assertTrue(log, log.contains("Remote file not found: \"" + base + "/missing.html\""));
	}
}
