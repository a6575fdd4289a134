/*
 * Checks Parser.buildNormalizedURL on relative links, including parent steps, and the local file a
 * page is saved to when its URL has no path.
 */
package jfr.html;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;

import jfr.pagesucker.SuckerParser;
import jfr.util.FileSet;
import jfr.util.ModifiableInteger;

public class ParserTest {

	private static String resolve(String base, String link) throws Exception {
		return Parser.buildNormalizedURL(new URL(base), link, false).toString();
	}

	@Test
	public void dotDotLinksResolveAsURLDoes() throws Exception {
		// From /sub/three.html the base folder is /sub/, and one ../ step leads to /, giving
		// /page2.html.
		assertEquals("http://host/page2.html", resolve("http://host/sub/three.html", "../page2.html"));
		assertEquals("http://host/c.html", resolve("http://host/a/b/x.html", "../../c.html"));
		assertEquals("http://host/a/", resolve("http://host/a/b/x.html", "../"));
		// A name merely starting with two dots is a plain file name, not a parent step.
		assertEquals("http://host/sub/..x.html", resolve("http://host/sub/three.html", "..x.html"));
		// Going above the root must give whatever java.net.URL itself gives.
		assertEquals(new URL(new URL("http://host/x.html"), "../y.html").toString(), resolve("http://host/x.html", "../y.html"));
	}

	@Test
	public void aHostWithAnEmptyPathIsSavedAsItsIndexPage() throws Exception {
		File dir = Files.createTempDirectory("pagesucker-parser").toFile();
		Parser page = new SuckerParser(new URL("http://127.0.0.1"), null, null, dir.getPath(), Parser.FILE_HTML,
				false, false, new ModifiableInteger(1), new FileSet(), null, 0, false);
		// A URL with an empty path maps to the host's folder plus index.html.
		assertEquals(new File(dir, "127.0.0.1/index.html"), page.getSaveFile());
	}
}
