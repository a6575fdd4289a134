/*
 * Starts a download of a page that links to an mp3. The server sends the mp3 one byte every 50 ms,
 * about 50 seconds in all. The test then presses Stop Download and checks that the threads go idle
 * and the file is left short.
 */
package jfr.pagesucker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import unnamed.Main;

public class StopTest {

	@Test
	public void stopDownloadEndsARunningDownload() throws Exception {
		Gui.reset();
		Map<String, byte[]> site = new HashMap<>();
		site.put("/index.html", "<A HREF=\"slow.mp3\">slow</A>".getBytes());
		HttpServer server = Gui.serve(site);
		server.createContext("/slow.mp3", exchange -> {
			// Declares 1000 bytes so the response stays open while bytes trickle out, and a write
			// that fails after the stop is swallowed by the catch.
			exchange.sendResponseHeaders(200, 1000);
			try (OutputStream out = exchange.getResponseBody()) {
				for (int i = 0; i < 1000; i++) {
					out.write('x');
					out.flush();
					Thread.sleep(50);
				}
			}
			catch (Exception e) {
				// the download was stopped
			}
		});
		File folder = Files.createTempDirectory("pagesucker-stop").toFile();
		ControlFrame frame = Main.sucker.frame_control;
		frame.textfield_base_url.setText(Gui.base(server) + "/index.html");

		Gui.press(frame, "Start Download");
		Gui.chooseFile(new File(folder, "ignored").getPath());
		// The demo copy caps downloads at 3 threads, matching the three thread slots checked
		// below.
		Gui.answer("limited to 3", "OK");
		for (int i = 0; i < 100 && !Gui.text(frame).contains("Downloading"); i++)
			Thread.sleep(100);
		assertEquals("1", frame.textfield_active_threads.getText());
		Gui.press(frame, "Stop Download");
		Gui.answer("Your download is finished!", "OK");
		server.stop(0);

		assertEquals("0", frame.textfield_active_threads.getText());
		assertTrue(Gui.text(frame), Gui.text(frame).contains("Thread 1: idle Thread 2: idle Thread 3: idle"));
		assertFalse(Gui.text(frame).contains("Downloading"));
		// Fewer than the declared 1000 bytes on disk shows that the transfer was cut off.
		assertTrue(new File(folder, "127.0.0.1/slow.mp3").length() < 1000);
	}
}
