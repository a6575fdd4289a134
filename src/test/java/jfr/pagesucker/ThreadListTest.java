package jfr.pagesucker;

import static org.junit.Assert.assertEquals;

import java.awt.Frame;

import org.junit.Test;

import unnamed.Main;

public class ThreadListTest {

	/** A download fills the thread list while AWT, holding its tree lock, asks the control window's state. */
	@Test(timeout = 10000)
	public void threadListDoesNotWaitOnTheFrameThatAwtLocks() throws Exception {
		Gui.reset();
		ControlFrame frame = Main.sucker.frame_control;
		Thread download;
		// The loop exits once the list thread blocks or ends. getState must not then wait on a
		// lock that thread holds, or the timeout fails the test.
		synchronized (frame.getTreeLock()) {
			download = Gui.async(frame::prepareThreadStatusList);
			while (download.getState() == Thread.State.NEW || download.getState() == Thread.State.RUNNABLE)
				Thread.sleep(10);
			assertEquals(Frame.NORMAL, frame.getState());
		}
		download.join();
	}
}
