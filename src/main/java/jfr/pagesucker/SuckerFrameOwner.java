/*
 * Holds one SuckerFrame for a subclass, building it through createFrame when showFrame finds none
 * and releasing it in disposeFrame. The frame_destroyed flag is set only by disposeFrame. If a
 * later createFrame leaves a frame in place, the next showFrame sees the flag, clears it and
 * rebuilds the frame menu before showing the frame. Save and settings calls pass through to the
 * frame only while one exists.
 */
package jfr.pagesucker;

//****************************************************************************
// ABSTRACT CLASS FOR OWNERS OF SUCKERFRAMES
//****************************************************************************

public abstract class SuckerFrameOwner {
	
	//****************************************************************************
	//***
	//*** BASIC DATA
	//***
	//****************************************************************************

	// OWNED SUCKERFRAME

	protected SuckerFrame frame = null;

	// FRAME STATE

	protected boolean frame_destroyed = false;

	//****************************************************************************
	//***
	//*** CONSTRUCTING
	//***
	//****************************************************************************
	
	protected abstract void createFrame();

	//****************************************************************************
	//***
	//*** DISPOSING
	//***
	//****************************************************************************
	
	public void disposeFrame() {
		if (frame != null) {
			// The frame is disposed before the reference is dropped, so its window resources are
			// released.
			frame.dispose();
			frame = null;
			// This marks that the next frame shown follows a dispose, so showFrame will rebuild
			// its menu once.
			frame_destroyed = true;
		}
	}
	
	//****************************************************************************
	//***
	//*** MAKING FRAME VISIBLE
	//***
	//****************************************************************************
	
	public void showFrame() {
		if (frame == null) {
			createFrame();
		} else {
			// The menu is set up again only on the first show after a dispose, and the flag is
			// cleared so later shows skip it.
			if (frame_destroyed) {
				frame_destroyed = false;
				frame.setUpFrameMenu();
			}	
			frame.setVisible(true);
		}
	}

	//****************************************************************************
	//***
	//*** SAVING CONTENTS
	//***
	//****************************************************************************

	public boolean saveContentsValues() {
		if (frame != null) return frame.saveContentsValues();
		// With no frame there is nothing to save, so this counts as success.
		return true;
	}

	//****************************************************************************
	//***
	//*** SETTING CONTENTS
	//***
	//****************************************************************************

	public void updateFromEditingSettings() {
		if (frame != null) frame.updateFromEditingSettings();
	}

}
