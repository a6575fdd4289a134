/*
 * Checks FileAccessor.createFile under each existing-file strategy code, as numbered on the
 * options page, using the shared in_use set, and checks how adaptFileSpecToLocalSystem shortens
 * and cleans names.
 */
package jfr.pagesucker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import jfr.util.FileSet;
import jfr.util.ModifiableInteger;

public class FileAccessorTest {

	private final FileAccessor accessor = new FileAccessor();
	private final FileSet in_use = new FileSet();

	/**
	 * createFile may change the strategy it is handed; the helper asserts the value left in the
	 * holder after the call.
	 */
	private File create(File file, int strategy, int expected_strategy) throws Exception {
		ModifiableInteger value = new ModifiableInteger(strategy);
		File result = accessor.createFile(file, value, in_use);
		assertEquals("strategy " + strategy, expected_strategy, value.value);
		return result;
	}

	@Test
	public void anExistingFileIsHandledByTheStrategy() throws Exception {
		File dir = Files.createTempDirectory("pagesucker-files").toFile();
		File page = new File(dir, "host/page.html");
		// A new file is created with its folders under strategy 4, which comes back as 1.
		assertEquals(page, create(page, 4, 1));
		assertTrue("parent folders are made", page.isFile());
		Files.write(page.toPath(), "saved".getBytes());

		// The file is still in in_use from the previous call, so overwrite falls back to 2 and the
		// file is kept.
		assertEquals("in use in this run", page, create(page, 1, 2));
		in_use.remove(page);
		assertEquals(page, create(page, 1, 1));
		assertEquals("emptied by the overwrite", 0, page.length());
		in_use.remove(page);
		// Reuse of an empty file claims it again and reports 1.
		assertEquals("empty: claimed again", page, create(page, 2, 1));
		Files.write(page.toPath(), "saved".getBytes());
		assertEquals("kept", page, create(page, 2, 2));
		// Strategy 3 yields no file and leaves the code at 3.
		assertNull(create(page, 3, 3));
		// page.html exists, so prefixing gives 0~page.html; that one exists next, so the following
		// call gives 1~page.html.
		assertEquals(new File(dir, "host/0~page.html"), create(page, 4, 1));
		assertEquals(new File(dir, "host/1~page.html"), create(page, 4, 1));
		// The suffix number goes before the extension.
		assertEquals(new File(dir, "host/page~0.html"), create(page, 5, 1));

		File relative = new File("target/pagesucker-relative/host/page.html");
		assertEquals(relative, create(relative, 1, 1));
		assertTrue("made where it was asked for", relative.isFile());
	}

	@Test
	public void namesAreCleanedAndShortenedForTheLocalSystem() {
		// The limit is 12 characters per path element.
		assertEquals(12, FileAccessor.max_filename_length);
		// The name is cut to 7 characters so that with .html it fits 12: averyve.html.
		assertEquals(new File("host/averyve.html"), accessor.adaptFileSpecToLocalSystem(new File("host/averyveryverylongname.html")));
		// A folder has no extension and is cut to its first 12 characters.
		assertEquals(new File("averyveryver/a.html"), accessor.adaptFileSpecToLocalSystem(new File("averyveryverylongdir/a.html")));
		// The colon and asterisk are each replaced by x.
		assertEquals(new File("host/axbxc.html"), accessor.adaptFileSpecToLocalSystem(new File("host/a:b*c.html")));
	}
}
