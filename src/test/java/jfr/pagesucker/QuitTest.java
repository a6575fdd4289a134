/*
 * Checks that the Quit menu item and closing the control window each call System.exit with status
 * 0. A security manager records each exit status and throws, so the JVM keeps running.
 */
package jfr.pagesucker;

import static org.junit.Assert.assertEquals;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import unnamed.Main;

public class QuitTest {

	@Test
	@SuppressWarnings("removal")
	public void quitAndClosingTheControlWindowEndTheProgram() throws Exception {
		Gui.reset();
		List<Integer> exits = new ArrayList<>();
		// The empty checkPermission lets every other action through, so the manager blocks only
		// exits.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission permission) {
			}

			public void checkExit(int status) {
				exits.add(status);
				// Throwing here stops the exit, so the test can go on to the second case.
				throw new SecurityException("exit " + status);
			}
		});
		try {
			try {
				Gui.menu("Quit");
			}
			catch (SecurityException e) {
			}
			try {
				Gui.close(Main.sucker.frame_control);
			}
			catch (SecurityException e) {
			}
		}
		finally {
			System.setSecurityManager(null);
		}
		assertEquals(List.of(0, 0), exits);
	}
}
