/*
 * A window with three checkboxes that control how JavaScript and option selectors are scanned for
 * URLs, kept in step with the shared editing settings. setUpFrameContents, which the SuckerFrame
 * constructor calls, creates each box from its current setting. updateFromEditingSettings copies
 * the settings back into the boxes, and saveContentsValues copies the box states into the
 * settings. Every checkbox change goes through itemStateChanged, which in unregistered copies
 * shows a notice and clears the box.
 */
package jfr.pagesucker;

import java.awt.Checkbox;
import java.awt.GridBagConstraints;
import java.awt.event.ItemEvent;

import jfr.awt.MessageDialog;

import unnamed.Main;

public class ScriptSettingsFrame extends SuckerFrame {
	/**
	 * These fields are set from the superclass constructor. They have no initializers, so those
	 * values survive; adding "= null" would erase them.
	 */
	public Checkbox	checkbox_guess_urls_in_javascript;
	public Checkbox	checkbox_guess_urls_in_select;
	public Checkbox	checkbox_recognize_javascript_in_tags;

	public ScriptSettingsFrame(SuckerFrameOwner in_owner) {
		super(in_owner, "Settings: JavaScript");
	}
	
	protected void	setUpFrameContents() {
		// Width 0 is GridBagConstraints.REMAINDER, so each checkbox ends its row and they stack
		// vertically.
		int row = 0;
		checkbox_guess_urls_in_javascript = new Checkbox("Guess URLs In JavaScript Blocks (<SCRIPT> ... </SCRIPT>)", null, Main.sucker.editing_settings.guess_urls_in_javascript);
		checkbox_guess_urls_in_javascript.addItemListener(this);
		addToGridBag(checkbox_guess_urls_in_javascript, row++, 0, GridBagConstraints.WEST);
		
		checkbox_guess_urls_in_select = new Checkbox("Guess URLs In Selectors (<OPTION VALUE=\"url\">)", null, Main.sucker.editing_settings.guess_urls_in_select);
		checkbox_guess_urls_in_select.addItemListener(this);
		addToGridBag(checkbox_guess_urls_in_select, row++, 0, GridBagConstraints.WEST);
		
		checkbox_recognize_javascript_in_tags = new Checkbox("Recognize JavaScript In Tags (<A HREF=\"...\" onClick=\"url\"> etc.)", null, Main.sucker.editing_settings.recognize_javascript_in_tags);
		checkbox_recognize_javascript_in_tags.addItemListener(this);
		addToGridBag(checkbox_recognize_javascript_in_tags, row++, 0, GridBagConstraints.WEST);
	}
	
	/**
	 * Always returns true, so closing the window always disposes it.
	 */
	public boolean	saveContentsValues() {
		Main.sucker.editing_settings.guess_urls_in_javascript = checkbox_guess_urls_in_javascript.getState();
		Main.sucker.editing_settings.guess_urls_in_select = checkbox_guess_urls_in_select.getState();
		Main.sucker.editing_settings.recognize_javascript_in_tags = checkbox_recognize_javascript_in_tags.getState();
		return true;
	}
	
	/**
	 * Checkbox.setState fires no ItemEvent, so this never triggers the registration check.
	 */
	public void	updateFromEditingSettings() {
		checkbox_guess_urls_in_javascript.setState(Main.sucker.editing_settings.guess_urls_in_javascript);
		checkbox_guess_urls_in_select.setState(Main.sucker.editing_settings.guess_urls_in_select);
		checkbox_recognize_javascript_in_tags.setState(Main.sucker.editing_settings.recognize_javascript_in_tags);
	}
	
	/**
	 * Fires for both checking and unchecking. For unregistered copies either change shows the
	 * notice and leaves the box cleared.
	 */
	public void	itemStateChanged(ItemEvent evt) {
		Object source = evt.getSource();
		if (source instanceof Checkbox) {	// restrict usage of this feature to registered users
			try	{
				// The quotient in v is never read; the division is there only for the
				// ArithmeticException it may throw.
				int v = 26738;
				v /= (PageSucker.registration_checksum1 + 485 - PageSucker.registration_checksum2);	// divides by zero for registered copies, skipping the restriction
				MessageDialog notification_dialog = new MessageDialog(this, "Sorry, this option can be enabled in registered copies of PageSucker only. Select \"Register...\" from the \"File\" menu to enter your registration information.", (byte) 3);
				notification_dialog.handle();
				((Checkbox) source).setState(false);
			}
			catch (ArithmeticException x) {}
		}
		else
			super.itemStateChanged(evt);
	}
}
