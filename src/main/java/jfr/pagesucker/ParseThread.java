/*
 * Fetches, parses and saves one document on its own thread, reporting progress in a status row of
 * the control window. Inside the try it takes a status row, passes its index to the document, runs
 * parseDoc, then counts the saved file and logs the download when history logging is on. Each
 * known failure becomes one error-log line, a user abort ends quietly, and any other Throwable
 * goes to doUnexpectedError.
 */
package jfr.pagesucker;

import java.io.IOException;

import jfr.html.parser.AuthorizationErr;
import jfr.html.parser.HostNotFoundException;
import jfr.html.parser.PageNotFoundException;
import jfr.html.parser.Problem;
import jfr.util.UserAbortException;

import unnamed.Main;

//****************************************************************************
// THREAD TO FETCH, PARSE AND SAVE ONE DOCUMENT
//****************************************************************************

public class ParseThread extends Thread {

	/**
	 * The single document this thread works on, given at construction and never replaced.
	 */
	private SuckerParser document;

	ParseThread(SuckerParser in_document) {
		document = in_document;
	}

	/**
	 * Works off the document in its own row of the thread list. Whatever happens, the row is freed
	 * and decrementActiveThreads is called, as launchNewParseThread expects.
	 */
	public void run() {
		String url_string = document.getPageURL().toString();
		// Starts with a closing quote so each catch can write, for a page X linked from Y: Remote
		// file not found: "X" (referenced from "Y").
		String referenced_from = "\" (referenced from \"" + document.getReferencingURLString() + "\")";
		// Stays -1 until a status row is granted, so the finally block removes a row only if one
		// was taken.
		int index = -1;

		try {
			// The parse flag picks both the status text and the status code: Analyzing for pages
			// to parse, Downloading otherwise.
			if (document.getParsePageFlag())
				index = Main.sucker.frame_control.setThreadStatus("Analyzing \"" + url_string + '"', Constants.THREAD_STATUS_ANALYZING);
			else
				index = Main.sucker.frame_control.setThreadStatus("Downloading \"" + url_string + '"', Constants.THREAD_STATUS_DOWNLOADING);
			document.setThreadIndex(index);

			document.parseDoc();

			// Reached only when parseDoc returned normally, and only documents flagged for saving
			// add to the total.
			if (document.getSavePageFlag())
				Main.sucker.incrementTotalSavedFiles();
			// Uses working_settings, the settings of the running download, not the ones being
			// edited.
			if (Main.sucker.working_settings.log_history)
				Main.sucker.logMessage("Downloaded: \"" + url_string + '"');
		}
		catch (PageNotFoundException e) {
			Main.sucker.logError("Remote file not found: \"" + e.getMessage() + referenced_from);
		}
		catch (HostNotFoundException e) {
			Main.sucker.logError("Unknown Host: \"" + e.getMessage() + referenced_from);
		}
		catch (AuthorizationErr e) {
			Main.sucker.logError("Unauthorized Access: \"" + e.getMessage() + referenced_from);
		}
		catch (Problem e) {
			Main.sucker.logError("A Parser Error has occurred: " + e.getMessage());
		}
		catch (UserAbortException e) {
			// Stop Download: end quietly
		}
		catch (IOException e) {
			Main.sucker.logError("Input/Output Error: \"" + url_string + referenced_from + " (" + e.toString() + ')');
		}
		catch (ThreadDeath e) {
			// Rethrown so a stopped thread really dies instead of being reported by the catch-all
			// below, which must come after it.
			throw e;
		}
		catch (Throwable e) {
			Main.sucker.doUnexpectedError(e);
		}
		finally {
			if (index >= 0)
				Main.sucker.frame_control.removeThreadStatus(index);
			Main.sucker.decrementActiveThreads(document);
		}
	}
}
