/*
 * A single abort flag that can be shared between threads: one thread requests an abort and a
 * worker polls abortRequested. Every method is synchronized, so a request made on one thread is
 * seen by the others.
 */
package jfr.util;

//****************************************************************************
// ABORTER
//****************************************************************************

public class Aborter {

	//****************************************************************************
	//***
	//*** BASES
	//***
	//****************************************************************************
	
	// ABORT REQUESTED

	private boolean abort_requested = false;	
	
	//****************************************************************************
	//***
	//*** ACCESS
	//***
	//****************************************************************************
	
	public synchronized void requestAbort() {
		abort_requested = true;
	}
	
	/**
	 * The flag stays set until this is called, so reuse needs a clear first.
	 */
	public synchronized void clearAbort() {
		abort_requested = false;
	}

	public synchronized boolean abortRequested() {
		return abort_requested;
	}

}
