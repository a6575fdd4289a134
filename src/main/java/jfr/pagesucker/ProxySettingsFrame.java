/*
 * Builds the proxy settings page from rows of a label and an editable white text field for the
 * HTTP proxy host and port. setUpFrameContents fills the fields from Main.sucker.editing_settings.
 * saveContentsValues copies their text back into those settings, and updateFromEditingSettings
 * does the reverse. The latter two read the text fields, so they rely on setUpFrameContents having
 * created them first.
 */
package jfr.pagesucker;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.Label;
import java.awt.TextField;

import unnamed.Main;

/**
This subclass of {@link SuckerFrame SuckerFrame} handles the
options page for proxies.
*/
public class ProxySettingsFrame extends SuckerFrame
{
	// fields
	TextField textfield_http_proxy_host;
	/**
	 * Holds the port as text; it becomes an int only when saved.
	 */
	TextField textfield_http_proxy_port;
	TextField textfield_ftp_proxy_host;
	TextField textfield_ftp_proxy_port;
	TextField textfield_firewall_host;
	TextField textfield_firewall_port;


	
	// methods
	public ProxySettingsFrame(SuckerFrameOwner in_owner)
	{
		super(in_owner, "Settings: Proxy");
	}

	
	protected void setUpFrameContents()
	{
		// Grid row for the next label/field pair; it is bumped after each pair so pairs stack
		// vertically.
		int row = 0;
		
		// HTTP proxy
		addToGridBag(new Label("HTTP Proxy Host:"), row, 1, GridBagConstraints.WEST);
		textfield_http_proxy_host = new TextField(Main.sucker.editing_settings.http_proxy_host, Constants.PROXY_HOST_TEXTFIELD_SIZE);
		textfield_http_proxy_host.setEditable(true);
		textfield_http_proxy_host.setBackground(Color.white);
		addToGridBag(textfield_http_proxy_host, row, 0, GridBagConstraints.WEST);
		row++;
		addToGridBag(new Label("HTTP Proxy Port:"), row, 1, GridBagConstraints.WEST);
		// String.valueOf turns the stored int port into text; the field is 6 columns wide.
		textfield_http_proxy_port = new TextField(String.valueOf(Main.sucker.editing_settings.http_proxy_port), 6);
		textfield_http_proxy_port.setEditable(true);
		textfield_http_proxy_port.setBackground(Color.white);
		addToGridBag(textfield_http_proxy_port, row, 0, GridBagConstraints.WEST);
		row++;
		
		// vertical space
		row = addVerticalSpace(row);
		
		// some note
		addToGridBag(new Label("Note: FTP proxies are currently not supported yet. This should be" +
													 " added in a future release."), row, 0, GridBagConstraints.CENTER);
	}

	
	public boolean saveContentsValues()
	{
		Main.sucker.editing_settings.http_proxy_host = textfield_http_proxy_host.getText();
		try
		{
			// Integer.parseInt throws NumberFormatException on empty or non-numeric text, such as
			// "" or "80a", so the catch below replaces it.
			Main.sucker.editing_settings.http_proxy_port = Integer.parseInt(textfield_http_proxy_port.getText());
		}
		catch (NumberFormatException e)
		{
			Main.sucker.editing_settings.http_proxy_port = 80;
			// Writes the fallback back into the field so what is shown matches what was stored.
			textfield_http_proxy_port.setText("80");
		}
		
		// Always reports success, because a bad port is replaced by 80 instead of being rejected.
		return true;
	}
	
	public void updateFromEditingSettings()
	{
		textfield_http_proxy_host.setText(Main.sucker.editing_settings.http_proxy_host);
		textfield_http_proxy_port.setText(String.valueOf(Main.sucker.editing_settings.http_proxy_port));
	}
	
}
