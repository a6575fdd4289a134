package jfr.pagesucker;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Label;
import java.awt.Menu;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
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
		if (Main.sucker != null)
			return;
		home = Files.createTempDirectory("pagesucker-home").toFile();
		System.setProperty("user.home", home.getPath());
		Thread main = async(() -> Main.main(new String[0]));
		Dialog prompt = dialog("Welcome to PageSucker!");
		registration_prompt = text(prompt);
		press(prompt, "Not Yet");
		Dialog notice = dialog("demo version");
		demo_notice = text(notice);
		press(notice, "OK");
		main.join(20000);
		Main.sucker.editing_settings.logfilespec = new File(home, "log.txt").getPath();
	}

	static Thread async(Runnable job) {
		Thread thread = new Thread(job);
		thread.start();
		return thread;
	}

	/** Waits for a showing dialog whose labels contain the text. */
	static Dialog dialog(String part) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			for (Window window : Window.getWindows())
				if (window instanceof Dialog && window.isShowing() && text(window).contains(part))
					return (Dialog) window;
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog showing \"" + part + "\"");
	}

	/** Waits for the dialog, presses its button and returns the dialog's text. */
	static String answer(String part, String button) throws InterruptedException {
		Dialog dialog = dialog(part);
		String text = text(dialog);
		press(dialog, button);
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
				for (ActionListener l : c.getListeners(ActionListener.class))
					l.actionPerformed(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, label));
				return;
			}
		throw new AssertionError("no button " + label);
	}

	/** Picks a menu item of the control window, as the program hears it. */
	static void menu(String command) {
		ControlFrame frame = Main.sucker.frame_control;
		Menu menu = frame.getMenuBar().getMenu(0);
		frame.actionPerformed(new ActionEvent(menu, ActionEvent.ACTION_PERFORMED, command));
	}

	/** Answers the JDK's own file dialog with an absolute path. */
	static void chooseFile(String path) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			for (Window window : Window.getWindows()) {
				if (!(window instanceof Dialog) || !window.isShowing())
					continue;
				TextField name = null;
				Button button = null;
				for (Component c : components(window)) {
					if (c instanceof TextField)
						name = (TextField) c;
					if (c instanceof Button && (((Button) c).getLabel().equals("Save") || ((Button) c).getLabel().equals("Open")))
						button = (Button) c;
				}
				if (name != null && button != null) {
					name.setText(path);
					press(window, button.getLabel());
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
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			byte[] body = files.get(exchange.getRequestURI().getPath());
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

	static String base(HttpServer server) {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Runs a download into the folder, answering the dialogs it shows; returns the finish notice. */
	static void download(String url, File folder) throws InterruptedException {
		Main.sucker.frame_control.textfield_base_url.setText(url);
		press(Main.sucker.frame_control, "Start Download");
		chooseFile(new File(folder, "ignored").getPath());
		answer("limited to 3", "OK");
		answer("Your download is finished!", "OK");
	}
}
