package jfr.pagesucker;

/**
This is a specialized subclass of {@link SuckerFrameOwner SuckerFrameOwner}.
*/
public class RAMFilesSettings extends SuckerFrameOwner
{

	protected void createFrame()
	{
		// This page's options are shown in a RAMFilesSettingsFrame owned by this object.
		frame = new RAMFilesSettingsFrame(this);
	}

}
