package jfr.pagesucker;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Label;
import java.awt.Menu;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpServer;

import unnamed.Main;

/**
 * Test helper: starts the program once as Main does, unregistered, and drives its windows the way
 * ../shared/TESTING.md describes.
 */
class Gui {
	static File home;
	static String registration_prompt;
	static String demo_notice;

	/** Starts the program once per test JVM, answering the registration prompt "Not Yet". */
	static synchronized void start() throws Exception {
		// Main.sucker is set at once, so later calls return here and the program runs once per
		// test JVM.
		if (Main.sucker != null)
			return;
		home = Files.createTempDirectory("pagesucker-home").toFile();
		// Set before Main.main, so anything the program resolves from user.home lands in the temp
		// folder.
		System.setProperty("user.home", home.getPath());
		// Runs on its own thread, because start-up waits on the registration prompt that answer
		// presses below.
		Thread main = async(() -> Main.main(new String[0]));
		registration_prompt = answer("Welcome to PageSucker!", "Not Yet");
		demo_notice = answer("demo version", "OK");
		// Waits at most 20 s.
		main.join(20000);
	}

	/** Starts the program if needed, then closes the settings windows and restores the factory settings. */
	static void reset() throws Exception {
		start();
		PageSucker sucker = Main.sucker;
		SuckerFrameOwner[] owners = { sucker.settings_html, sucker.settings_data, sucker.settings_ram_files,
				sucker.settings_m3u_files, sucker.settings_script, sucker.settings_options, sucker.settings_expert,
				sucker.settings_proxy };
		// Disposed so the next opening builds each window again from the restored settings.
		for (SuckerFrameOwner owner : owners)
			owner.disposeFrame();
		sucker.editing_settings.setDefaultValues();
		// The log goes into the temp home, where DownloadTest reads it.
		sucker.editing_settings.logfilespec = new File(home, "log.txt").getPath();
		sucker.updateFramesFromEditingSettings();
	}

	/** Closes a window as a user does. */
	static void close(Window window) {
		window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
	}

	/** Ticks a checkbox as a user does, on its own thread since a notice may block it. */
	static Thread tick(Checkbox checkbox) {
		// setState fires no item event, so the listeners are called by hand with the new state.
		checkbox.setState(!checkbox.getState());
		ItemEvent event = new ItemEvent(checkbox, ItemEvent.ITEM_STATE_CHANGED, checkbox.getLabel(),
				checkbox.getState() ? ItemEvent.SELECTED : ItemEvent.DESELECTED);
		return async(() -> {
			for (ItemListener l : checkbox.getItemListeners())
				l.itemStateChanged(event);
		});
	}

	static Thread async(Runnable job) {
		Thread thread = new Thread(job);
		thread.start();
		return thread;
	}

	/** Waits for a showing dialog whose labels contain the text. */
	static Dialog dialog(String part) throws InterruptedException {
		// Polls up to 300 times at 100 ms, about 30 s.
		for (int i = 0; i < 300; i++) {
			for (Window window : Window.getWindows())
				if (window instanceof Dialog && window.isShowing() && text(window).contains(part))
					return (Dialog) settle(window);
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog showing \"" + part + "\"");
	}

	/** Gives a window that has just come up the time to finish showing, so that input is not lost. */
	static Window settle(Window window) throws InterruptedException {
		Thread.sleep(300);
		return window;
	}

	/** Waits for the dialog, presses its button until the dialog goes, and returns the dialog's text. */
	static String answer(String part, String button) throws InterruptedException {
		Dialog dialog = dialog(part);
		String text = text(dialog);
		// Presses once a second for up to 5 s, in case a press lands before the dialog handles it.
		for (int i = 0; i < 50 && dialog.isShowing(); i++) {
			if (i % 10 == 0)
				press(dialog, button);
			Thread.sleep(100);
		}
		return text;
	}

	static String text(Container container) {
		StringBuilder result = new StringBuilder();
		for (Component c : components(container))
			if (c instanceof Label)
				result.append(((Label) c).getText()).append(' ');
		return result.toString();
	}

	static List<Component> components(Container container) {
		List<Component> result = new ArrayList<>();
		// Depth first, so buttons and labels inside panels are found too.
		for (Component c : container.getComponents()) {
			result.add(c);
			if (c instanceof Container)
				result.addAll(components((Container) c));
		}
		return result;
	}

	static void press(Container container, String label) {
		for (Component c : components(container))
			if (c instanceof Button && ((Button) c).getLabel().equals(label)) {
				// Listeners are called directly on this thread, not through the event queue.
				for (ActionListener l : c.getListeners(ActionListener.class))
					l.actionPerformed(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, label));
				return;
			}
		throw new AssertionError("no button " + label);
	}

	/** Picks a menu item of the control window, as the program hears it. */
	static void menu(String command) {
		ControlFrame frame = Main.sucker.frame_control;
		// Only the first menu is passed as the source; the command string picks the action.
		Menu menu = frame.getMenuBar().getMenu(0);
		frame.actionPerformed(new ActionEvent(menu, ActionEvent.ACTION_PERFORMED, command));
	}

	/** Answers the JDK's own file dialog with an absolute path, pressing Save (or OK where it opens a file). */
	static void chooseFile(String path) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			for (Window window : Window.getWindows()) {
				if (!(window instanceof FileDialog) || !window.isShowing())
					continue;
				TextField name = null;
				Button button = null;
				for (Component c : components(window)) {
					if (c instanceof TextField)
						name = (TextField) c;
					if (c instanceof Button && (((Button) c).getLabel().equals("Save") || ((Button) c).getLabel().equals("OK")))
						button = (Button) c;
				}
				if (name != null && button != null) {
					settle(window);
					for (int j = 0; j < 50 && window.isShowing(); j++) {
						if (j % 10 == 0) {
							// The name is typed again before every retry.
							name.setText(path);
							press(window, button.getLabel());
						}
						Thread.sleep(100);
					}
					return;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no file dialog");
	}

	/** Serves the given paths and bodies on 127.0.0.1; any other path answers 404. */
	static HttpServer serve(Map<String, byte[]> files) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A thread pool, so several download threads are served at once.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			byte[] body = files.get(exchange.getRequestURI().getPath());
			// A length of -1 sends no body, which suits the 404.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				if (body != null)
					out.write(body);
			}
			catch (IOException e) {
				// the client went away
			}
		});
		server.start();
		return server;
	}

	/** A site of a page that links a page, an image and a data file. */
	static HttpServer smallSite() throws IOException {
		Map<String, byte[]> site = new java.util.HashMap<>();
		site.put("/index.html", "<A HREF=\"page2.html\">two</A> <IMG SRC=\"img.gif\"> <A HREF=\"data.mp3\">data</A>".getBytes());
		site.put("/page2.html", "two".getBytes());
		site.put("/img.gif", "GIF89a".getBytes());
		site.put("/data.mp3", "ID3".getBytes());
		return serve(site);
	}

	static String base(HttpServer server) {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Runs a download into the folder, answering the dialogs it shows; returns the finish notice. */
	static void download(String url, File folder) throws InterruptedException {
		Main.sucker.frame_control.textfield_base_url.setText(url);
		press(Main.sucker.frame_control, "Start Download");
		// Only the folder matters, since the tests find output under folder/127.0.0.1.
		chooseFile(new File(folder, "ignored").getPath());
		answer("limited to 3", "OK");
		answer("Your download is finished!", "OK");
	}
}
