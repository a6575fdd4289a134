package jfr.html;

import static org.junit.Assert.assertEquals;

import java.net.URL;

import org.junit.Test;

public class ParserTest {

	private static String resolve(String base, String link) throws Exception {
		return Parser.buildNormalizedURL(new URL(base), link, false).toString();
	}

	@Test
	public void dotDotLinksResolveAsURLDoes() throws Exception {
		assertEquals("http://host/page2.html", resolve("http://host/sub/three.html", "../page2.html"));
		assertEquals("http://host/c.html", resolve("http://host/a/b/x.html", "../../c.html"));
		assertEquals("http://host/a/", resolve("http://host/a/b/x.html", "../"));
		assertEquals("http://host/sub/..x.html", resolve("http://host/sub/three.html", "..x.html"));
		assertEquals(new URL(new URL("http://host/x.html"), "../y.html").toString(), resolve("http://host/x.html", "../y.html"));
	}
}
