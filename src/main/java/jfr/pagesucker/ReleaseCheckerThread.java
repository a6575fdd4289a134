/*
 * Checks a per-platform release-info file on the update server in a background thread and, if it
 * lists a newer PageSucker release, offers to download it. The constructor stores the object in a
 * static slot, and run() clears that slot when the check ends; the menu handler uses it to refuse
 * a second check while one is running. checkForNewestRelease reads name=value lines into version
 * numbers and a download URL, compares them with the running release and Java engine, and reports
 * the result in dialogs. Choosing the download button passes the URL to downloadNewRelease, which
 * asks where to save the file and streams it there with a progress label.
 */
package jfr.pagesucker;

import java.awt.FileDialog;
import java.awt.Label;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import jfr.awt.MessageDialog;
import jfr.util.StringUtils;

import unnamed.Main;

public class ReleaseCheckerThread extends Thread {
	/**
	 * Sizes both the read buffer and the BufferedOutputStream used for the download.
	 */
	private static final int DOWNLOAD_BUFFER_SIZE = 100000;
	
	private boolean m_quiet;
	/**
	 * The constructor sets this before start() is called, so a check counts as running from the
	 * moment the object is built.
	 */
	private static Thread thread_instance = null;
	/**
	 * Built when the checker is constructed, so Main.sucker.frame_control must already exist.
	 */
	private FileDialog filedialog_save_new_release = new FileDialog(Main.sucker.frame_control, "Save new release as:", FileDialog.SAVE);

	ReleaseCheckerThread(boolean quiet) {
		m_quiet = quiet;
		thread_instance = this;
	}
	
	public static Thread getThreadInstance() {
		return thread_instance;
	}
	
	public void run() {
		checkForNewestRelease(m_quiet);
		// Reached after every early return in checkForNewestRelease too, so the menu can start a
		// new check afterwards.
		thread_instance = null;
	}

	/**
	 * quiet hides the progress, failure and "no newer version" dialogs, but a newer release is
	 * still announced.
	 */
	public void checkForNewestRelease(boolean quiet) {
		BufferedReader	buffered_reader = null;

		// Each number stays 0 if its key is missing from the file, so a file without Version lines
		// never reports a newer release over a nonzero running version.
		int		new_pagesucker_version = 0;
		int		new_pagesucker_sub_version = 0;
		int		new_pagesucker_sub_sub_version = 0;
		int		needed_java_version = 0;
		int		needed_java_sub_version = 0;
		int		needed_java_sub_sub_version = 0;
		String	engine_description;
		// Stays null without a URL line, which removes the download button below.
		String	download_url = null;
		
		String	info_url_string = "http://www.updates.example/pagesucker/ReleaseInfo/";
		String	platform_name;
		switch (PageSucker.os_type) {
		case Constants.OS_MACINTOSH:
			// The following entry must exist on the remote server.
			info_url_string += "Macintosh.dat";
			engine_description = "a newer version of MRJ";
			platform_name = "Macintosh";
			break;
		case Constants.OS_WINDOWS:
			// The following entry must exist on the remote server.
			info_url_string += "Windows.dat";
			engine_description = "a newer version of JRE";
			platform_name = "Windows";
			break;
		// On any other OS the method returns silently, even when not quiet.
		default:
			return;
		}
		
		URL	info_url;
		try {
			info_url = new URL(info_url_string);
		}
		catch (MalformedURLException x) {
			System.out.println("*** Internal Error - invalid release info URL.");
			return;
		}
		
		MessageDialog status_dialog = null;
		
		if (!quiet) {
			String[] buttons = {"Cancel"};
			status_dialog = new MessageDialog(Main.sucker.frame_control, "Checking for a new release of PageSucker:\nConnecting to the home server ...", MessageDialog.MODELESS, buttons, true);
			status_dialog.handle();
		}
		
		try {
			InputStream stream = info_url.openStream();
			buffered_reader = new BufferedReader(new InputStreamReader(stream));
			
			String line = buffered_reader.readLine();
			while (line != null) {
				// The name is the leading run of allowed characters and trimLeft drops it, so
				// "Version=3" gives name "Version" and leaves "=3". A blank line has an empty name
				// and also aborts the read.
				String name = Constants.alphabet_not_control_or_equals.span(line);
				line = Constants.alphabet_not_control_or_equals.trimLeft(line);
				if (name.length() == 0 || !line.startsWith("=")) {
					throw new InvalidSettingsFileError();
				}
				
				// Unknown names are accepted and ignored.
				String value	= line.substring(1);
				if (name.equals("Version")) {
					new_pagesucker_version = Settings.loadIntValue(value);
				}
				else if (name.equals("SubVersion")) {
					new_pagesucker_sub_version = Settings.loadIntValue(value);
				}
				else if (name.equals("SubSubVersion")) {
					new_pagesucker_sub_sub_version = Settings.loadIntValue(value);
				}
				else if (name.equals("NeededJavaVersion")) {
					needed_java_version = Settings.loadIntValue(value);
				}
				else if (name.equals("NeededJavaSubVersion")) {
					needed_java_sub_version = Settings.loadIntValue(value);
				}
				else if (name.equals("NeededJavaSubSubVersion")) {
					needed_java_sub_sub_version = Settings.loadIntValue(value);
				}
				else if (name.equals("NeededEngineDescription")) {
					engine_description = Settings.loadStringValue(value);
				}
				else if (name.equals("URL")) {
					download_url = Settings.loadStringValue(value);
				}

				line = buffered_reader.readLine();
			}
		}
		catch (Exception x) {
			if (!quiet) {
				MessageDialog notification_dialog = new MessageDialog(Main.sucker.frame_control, "New release check:\nCouldn't access the release information on the home server. You may want to check out the homepage using your favorite browser. The URL is \"http://www.updates.example/pagesucker/\".", MessageDialog.STOP);
				notification_dialog.handle();
			}
			return;
		}
		finally {
			try {
				if (buffered_reader != null) buffered_reader.close();
			}
			catch (IOException x) {}
	
			if (status_dialog != null) status_dialog.dispose();
		}
		
		// compared with the running release
		boolean	newer_pagesucker_released =
					(new_pagesucker_version			>  Constants.VERSION)
					||
					(new_pagesucker_version			== Constants.VERSION
					 &&
					 (new_pagesucker_sub_version	>  Constants.SUB_VERSION))
					||
					(new_pagesucker_version			== Constants.VERSION
					 &&
					 new_pagesucker_sub_version		== Constants.SUB_VERSION
					 &&
					 (new_pagesucker_sub_sub_version> Constants.SUB_SUB_VERSION));
					 
		 // Both checks compare major, then sub, then sub-sub numbers in order. For example, needed
		 // 1.2.0 against running 1.1.9 is true by the first term, and needed 1.1.8 against 1.1.8
		 // is false.
		 boolean newer_java_needed =
		 			(needed_java_version			>  PageSucker.java_version)
					||
					(needed_java_version			== PageSucker.java_version
					&&
					 needed_java_sub_version		>  PageSucker.java_sub_version)
					 ||
					(needed_java_version			== PageSucker.java_version
					 &&
					 needed_java_sub_version		== PageSucker.java_sub_version
					 &&
					 needed_java_sub_sub_version	> PageSucker.java_sub_sub_version);	// version comparison

		// For example, running 2.3.1 with the file listing 2.4.0 has an equal version and 4 > 3,
		// so this is true; listing 2.3.1 gives false.
		if (newer_pagesucker_released) {
			// Builds the dotted form, e.g. "2.4.0".
			String new_pagesucker_release = String.valueOf(new_pagesucker_version) + '.' + String.valueOf(new_pagesucker_sub_version) + '.' + String.valueOf(new_pagesucker_sub_sub_version);
			StringBuffer message = new StringBuffer("A new version of PageSucker for ");
			message.append(platform_name);
			message.append(" has been released (");
			message.append(new_pagesucker_release);
			message.append(").");
			if (download_url != null)
				message.append(" Click the download button below to download it now from the homepage. You can of course also use a Web browser to download it manually from your preferred download site.");
			// engine_description is the platform default unless the file supplied
			// NeededEngineDescription.
			if (newer_java_needed) {
				message.append("\n\nYou'll need to upgrade your Java engine to use the new version of PageSucker: ");
				message.append(engine_description);
				message.append(" is needed. You can get it directly from the Java engine vendor; see the Read Me file for details.");
			}
			else
				message.append("\n\nThe Java engine you have installed should work fine with the new PageSucker release.");
			// Without a URL there is nothing to download, so only the thanks button is offered.
			String buttons[] = download_url != null ?
				new String[] {"Download PageSucker", "Thanks For The Info"} : new String[] {"Thanks For The Info"};
			MessageDialog notification_dialog = new MessageDialog(Main.sucker.frame_control, message.toString(), MessageDialog.NOTE, buttons);
			String button_pressed = notification_dialog.handle();
			// The download button is only offered when download_url is non-null, so the URL here
			// is never null.
			if (button_pressed != null && button_pressed.equals("Download PageSucker")) {
				try {
					URL url = new URL(download_url);
					downloadNewRelease(url);
				}
				catch (MalformedURLException x) {
					notification_dialog = new MessageDialog(Main.sucker.frame_control, "Oops, an error occurred while trying to access the remote file. You might want to use your favorite Web browser to get the new release. The homepage is located at \"http://www.updates.example/pagesucker/\"", MessageDialog.STOP);
					notification_dialog.handle();
				}
			}
		}
		else if (!quiet) {
			MessageDialog notification_dialog = new MessageDialog(Main.sucker.frame_control, "New release check:\nThere is currently no newer version of PageSucker for " + platform_name + " available than the one which you are using right now.", MessageDialog.NOTE);
			notification_dialog.handle();
		}
	}
	
	/**
	 * Runs on the checker thread. The user picks a save location, the body is streamed into that
	 * file, and a partial file is deleted on interruption or failure.
	 */
	void	downloadNewRelease(URL url) {
		InputStream		input_stream		= null;
		URLConnection	connection			= null;
		FileOutputStream fos				= null;
		BufferedOutputStream output_stream	= null;
		File			save_file;
		boolean			download_interrupted= false;
		int				content_length		= -1;
		
		String url_path		= url.getFile();
		String	url_file;
		// "/files/ps.sit" suggests "ps.sit"; a path with no slash or ending in '/' suggests an
		// empty name.
		int		slash_index	= url_path.lastIndexOf('/');
		if (slash_index < 0 || slash_index >= url_path.length() - 1)
			url_file = "";
		else
			url_file = url_path.substring(slash_index + 1);
		filedialog_save_new_release.setFile(url_file);
		// A FileDialog blocks here until the user confirms or cancels.
		filedialog_save_new_release.setVisible(true);
		String save_dir = filedialog_save_new_release.getDirectory();
		String save_filename = filedialog_save_new_release.getFile();
		// Cancelling leaves both null, so nothing is downloaded.
		if (save_dir == null || save_filename == null)
			return;
		
		String save_fspec = StringUtils.decodeEncodedCharacters(save_dir + File.separatorChar + save_filename, false);
		save_file = new File(save_fspec);
		
		String[] dialog_buttons = {"Cancel"};
		// Its label at index 1 is overwritten with progress text in the loop below.
		MessageDialog status_dialog = new MessageDialog(Main.sucker.frame_control, "Downloading the newest release of PageSucker:\nConnecting to the home server ...", MessageDialog.MODELESS, dialog_buttons, true, MessageDialog.INFINITE_MAX_TEXT_LENGTH);
		status_dialog.handle();
		
		try {
			connection = url.openConnection();
			input_stream = connection.getInputStream();
			// With -1 the progress test below is never true, so no percentage is shown.
			content_length = connection.getContentLength();	// might return (-1) if no content length
			fos = new FileOutputStream(save_file);
			output_stream = new BufferedOutputStream(fos, DOWNLOAD_BUFFER_SIZE);
			byte[] buffer = new byte[DOWNLOAD_BUFFER_SIZE];
			int total_bytes_read = 0;
			Label status_label = status_dialog.getLabels()[1];
			int size;
			while((size = input_stream.read(buffer)) != -1) {
				output_stream.write(buffer, 0, size);
				// If every read fills the buffer and content_length is 250000, the label shows
				// 40%, 80% and then 100%. After that the count stops.
				if (total_bytes_read < content_length) {
					total_bytes_read += size;
					// Multiplying as long avoids int overflow, which total_bytes_read * 100 would
					// hit once past about 21 MB.
					int percentage = (int) ((total_bytes_read * 100L) / content_length);
					status_label.setText("Progress: " + String.valueOf(percentage) + "% complete.");
					status_label.invalidate();
					status_label.getParent().validate();
				}
				// Checked once per chunk; throwing jumps to the catch that marks the partial file
				// for deletion.
				if (Thread.currentThread().isInterrupted()) {
					throw new InterruptedException();
				}
			}
			// if loop ended by itself (i.e. it wasn't interrupted) and the file is written out, then
			// the download was successful
			output_stream.close();
			// Nulling the stream keeps the finally block from closing it a second time.
			output_stream = null;
			MessageDialog notification_dialog = new MessageDialog(Main.sucker.frame_control, "The newest release of PageSucker has been downloaded successfully. You'll need to use a decompressor tool (e.g. \"Stuffit Expander\" on Macintosh, or \"WinZIP\" under Windows) to get it operational.", MessageDialog.NOTE);
			notification_dialog.handle();
		}
		catch(InterruptedException x) {
			/* The download was aborted inside the loop;
						mark the partial file for removal. */
			download_interrupted = true;
		}
		catch (ThreadDeath x) {
			throw x;	// let the thread die
		}
		catch (Throwable x) {
			// If FileOutputStream was never created, no file was opened here, so a file already at
			// that path is left alone.
			download_interrupted = (fos != null);	// a partial file is removed as well
			MessageDialog notification_dialog = new MessageDialog(Main.sucker.frame_control, "There was a problem while trying to access the remote file (" + x.toString() + "). You might want to use your favorite Web browser to get the new release. The homepage is located at \"http://www.updates.example/pagesucker/\"", MessageDialog.STOP);
			notification_dialog.handle();
		}
		finally {
			status_dialog.dispose();
			// The stream is closed before any delete so the file is no longer held open, which on
			// Windows would block deletion.
			if (output_stream != null) {
				try {
					output_stream.flush();	// actually writing now
					output_stream.close();
				}
				catch(IOException x) {
				}
				output_stream = null;
			}
			if (download_interrupted) {
				try {
					// A false result from delete is ignored, so a failed delete goes unreported.
					save_file.delete();
				}
				catch(SecurityException x) {
				}
			}
			if (input_stream != null) {
				try {
					input_stream.close();
				}
				catch(IOException x) {
				}
				input_stream = null;
			}
		}
	}
}
