/*
 * Tests the release check against a local HttpServer that is set as the HTTP proxy. One test
 * starts the program and expects a quiet check that fetches only the Windows release file. The
 * other uses the File menu of a ControlFrame built with os_type 2: it sees a newer release offered
 * and downloaded, then a same-version answer, then an unreachable server. Each test restores
 * os_type and clears the proxy host in finally.
 */
package jfr.pagesucker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Menu;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class ReleaseTest {

	/**
	 * Searches the menu by label: the default control frame must lack this item, and a frame built
	 * with os_type 2 must have it.
	 */
	private static boolean offersCheck(Menu file) {
		for (int i = 0; i < file.getItemCount(); i++)
			if (file.getItem(i).getLabel().equals("Check For New Release..."))
				return true;
		return false;
	}

	/**
	 * Polls up to 100 times at 100 ms, about ten seconds, for the checker thread instance to go
	 * back to null, and fails if it has not.
	 */
	private static void waitForTheCheck() throws InterruptedException {
		for (int i = 0; i < 100 && ReleaseCheckerThread.getThreadInstance() != null; i++)
			Thread.sleep(100);
		assertNull(ReleaseCheckerThread.getThreadInstance());
	}

	@Test
	public void theStartRunsAQuietCheck() throws Exception {
		Gui.reset();
		List<String> requests = new Vector<>();
		HttpServer server = Gui.serve(new HashMap<>());
		server.createContext("/pagesucker/", exchange -> {
			requests.add(exchange.getRequestURI().getPath());
			byte[] body = "Version=3\n".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		// Setting the JVM-wide proxy properties sends plain HTTP requests made through the
		// standard URL classes to this server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		PageSucker.os_type = 2;
		try {
			Thread start = Gui.async(() -> unnamed.Main.sucker.initialize());
			Gui.answer("Welcome to PageSucker!", "Not Yet");
			Gui.answer("demo version", "OK");
			start.join(10000);
			// The handler answers Version=3 for any path, which shows up as release 3.0.0.
			Gui.answer("for Windows has been released (3.0.0).", "Thanks For The Info");
			waitForTheCheck();
			assertEquals(List.of("/pagesucker/ReleaseInfo/Windows.dat"), requests);
		}
		finally {
			server.stop(0);
			PageSucker.os_type = 0;
			System.setProperty("http.proxyHost", "");
		}
	}

	@Test
	public void checkForNewReleaseReachesTheReleaseInfoThroughTheProxy() throws Exception {
		Gui.reset();
		assertFalse(offersCheck(unnamed.Main.sucker.frame_control.getMenuBar().getMenu(0)));
		Map<String, byte[]> host = new HashMap<>();
		byte[] release = "new release".getBytes();
		host.put("/pagesucker/ReleaseInfo/Windows.dat",
				"Version=2\nSubVersion=1\nSubSubVersion=0\nURL=http://www.updates.example/files/PS21.zip\n".getBytes());
		host.put("/files/PS21.zip", release);
		HttpServer server = Gui.serve(host);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		PageSucker.os_type = 2;
		ControlFrame windows = new ControlFrame();
		try {
			Menu file = windows.getMenuBar().getMenu(0);
			assertTrue(offersCheck(file));
			ActionEvent check = new ActionEvent(file, ActionEvent.ACTION_PERFORMED, "Check For New Release...");

			windows.actionPerformed(check);
			String news = Gui.answer("A new version of PageSucker", "Download PageSucker");
			assertTrue(news, news.contains("for Windows has been released (2.1.0)."));
			File folder = Files.createTempDirectory("pagesucker-release").toFile();
			Gui.chooseFile(new File(folder, "PS21.zip").getPath());
			Gui.answer("has been downloaded successfully", "OK");
			waitForTheCheck();
			assertArrayEquals(release, Files.readAllBytes(new File(folder, "PS21.zip").toPath()));

			// Version 2.0.0 with no URL, so no newer version is reported.
			host.put("/pagesucker/ReleaseInfo/Windows.dat", "Version=2\nSubVersion=0\nSubSubVersion=0\n".getBytes());
			windows.actionPerformed(check);
			Gui.answer("There is currently no newer version of PageSucker for Windows", "OK");
			waitForTheCheck();

			// With the server stopped, the check can't reach the release info and reports that.
			server.stop(0);
			windows.actionPerformed(check);
			Gui.answer("Couldn't access the release information on the home server.", "OK");
			waitForTheCheck();
		}
		finally {
			server.stop(0);
			windows.dispose();
			PageSucker.os_type = 0;
			System.setProperty("http.proxyHost", "");
		}
	}
}
