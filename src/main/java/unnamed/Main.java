package unnamed;

import jfr.pagesucker.PageSucker;

/**
 * Starts PageSucker: creates the one PageSucker instance that every window reaches through
 * Main.sucker, then shows the registration prompt and the control window.
 */
public class Main {

	/**
	 * Assigned before initialize runs, so code reached during start-up can use it.
	 */
	public static PageSucker sucker;

	public static void main(String[] args) {
		sucker = new PageSucker();
		sucker.initialize();
	}
}
