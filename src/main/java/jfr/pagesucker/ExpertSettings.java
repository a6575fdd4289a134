/*
 * Makes ExpertSettingsFrame the frame that this settings owner creates and manages.
 */
package jfr.pagesucker;

public class ExpertSettings extends SuckerFrameOwner
{
    protected void createFrame()
    {
        frame = new ExpertSettingsFrame(this);
    }
}
