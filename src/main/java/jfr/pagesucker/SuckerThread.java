/*
 * A thread whose run hands control to the shared Main.sucker download, so the download runs off
 * the thread that calls start.
 */
package jfr.pagesucker;

import unnamed.Main;

//****************************************************************************
// THREAD TO DOWNLOAD PAGES
//****************************************************************************

public class SuckerThread extends Thread {
	
	//****************************************************************************
	//***
	//*** BASIC OPERATION
	//***
	//****************************************************************************
	
	public void run() {
		// This runs in this thread, which ends when startDownload returns.
		Main.sucker.startDownload();
	}
}
