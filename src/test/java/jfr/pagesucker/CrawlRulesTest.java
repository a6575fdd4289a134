/*
 * Runs real crawls through the program's control window against a local test HTTP server. One test
 * checks how the max recursion depth field is parsed and redisplayed, then that depth 1 stops the
 * crawl a level below the start page. The other checks which links an unregistered copy fetches
 * and how each link is rewritten in the saved page.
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

public class CrawlRulesTest {

	/**
	 * Decodes with the platform default charset, enough for the ASCII pages used here.
	 */
	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()));
	}

	@Test
	public void maxRecursionDepthLimitsTheCrawl() throws Exception {
		Gui.reset();
		ControlFrame control = Main.sucker.frame_control;
		// Each row gives typed text, expected stored depth and expected redisplayed text; "inf",
		// "-3" and "abc" all store -1 and show "INF", while "1" stays 1.
		String[][] depths = { { "inf", "-1", "inf" }, { "-3", "-1", "INF" }, { "abc", "-1", "INF" }, { "1", "1", "1" } };
		for (String[] depth : depths) {
			control.textfield_max_recursion_depth.setText(depth[0]);
			control.saveContentsValues();
			// The typed text serves as the assertion message, naming the failing row.
			assertEquals(depth[0], Integer.parseInt(depth[1]), Main.sucker.editing_settings.max_recursion_depth);
			assertEquals(depth[2], control.textfield_max_recursion_depth.getText());
		}

		Map<String, byte[]> site = new HashMap<>();
		site.put("/index.html", "<A HREF=\"page2.html\">2</A><IMG SRC=\"img.gif\">".getBytes());
		site.put("/page2.html", "<A HREF=\"page3.html\">3</A>".getBytes());
		site.put("/page3.html", "three".getBytes());
		site.put("/img.gif", "GIF89a".getBytes());
		// The loop ends on the row "1", so this crawl runs with depth 1.
		HttpServer server = Gui.serve(site);
		File folder = Files.createTempDirectory("pagesucker-depth").toFile();
		Gui.download(Gui.base(server) + "/index.html", folder);
		server.stop(0);

		File host = new File(folder, "127.0.0.1");
		assertTrue(new File(host, "img.gif").exists());
		// page3.html is two levels down, so it is not fetched and its link is rewritten to the
		// absolute server URL.
		assertEquals("<A HREF=\"" + Gui.base(server) + "/page3.html\">3</A>", read(new File(host, "page2.html")));
		assertFalse(new File(host, "page3.html").exists());
	}

	@Test
	public void hierarchyHostAndUntypedNamesDecideWhatIsFetched() throws Exception {
		Gui.reset();
		Map<String, byte[]> site = new HashMap<>();
		HttpServer server = Gui.serve(site);
		String other_host = "http://localhost:" + server.getAddress().getPort();
		site.put("/dir/index.html", ("<A HREF=\"../top.html\">up</A> <A HREF=\"../data.mp3\">data</A> <A HREF=\"sub\">sub</A>"
				+ " <A HREF=\"" + other_host + "/dir/remote.html\">remote</A> <A HREF=\"mailto:someone@site.example\">mail</A>").getBytes());
		site.put("/top.html", "top".getBytes());
		site.put("/data.mp3", "ID3".getBytes());
		site.put("/dir/sub/", "sub".getBytes());
		site.put("/dir/remote.html", "remote".getBytes());
		File folder = Files.createTempDirectory("pagesucker-rules").toFile();
		Gui.download(Gui.base(server) + "/dir/index.html", folder);
		server.stop(0);

		File host = new File(folder, "127.0.0.1");
		// Expected rewrite: ../top.html lies outside the hierarchy and becomes absolute;
		// ../data.mp3 stays relative as a saved data file; the untyped name sub becomes
		// sub/index.html; the other host and mailto links are left as they were.
		assertEquals("<A HREF=\"" + Gui.base(server) + "/top.html\">up</A> <A HREF=\"../data.mp3\">data</A> <A HREF=\"sub/index.html\">sub</A>"
				+ " <A HREF=\"" + other_host + "/dir/remote.html\">remote</A> <A HREF=\"mailto:someone@site.example\">mail</A>",
				read(new File(host, "dir/index.html")));
		assertFalse("pages outside the hierarchy are for registered copies", new File(host, "top.html").exists());
		assertEquals("ID3", read(new File(host, "data.mp3")));
		assertEquals("sub", read(new File(host, "dir/sub/index.html")));
		// Nothing is fetched from the other host.
		assertFalse(new File(folder, "localhost").exists());
		// No error is counted for any of the skipped links.
		assertEquals("0", Main.sucker.frame_control.textfield_total_errors.getText());
	}
}
