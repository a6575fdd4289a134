package jfr.pagesucker;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import jfr.awt.MessageDialog;

import unnamed.Main;

/**
 * Base for every PageSucker window. It builds its menu and contents, lays them out in a grid bag
 * and shows itself during construction.
 */
public abstract class SuckerFrame extends Frame implements ActionListener, ItemListener {
	// Quits when the control frame is closed; otherwise saves the frame's values and disposes it.
	static class SuckerFrameAdapter extends WindowAdapter {
		private final SuckerFrame frame;

		/**
		 * Closing the control frame quits the program. Any other frame is disposed only if its
		 * values save successfully, so a rejected value keeps it open. A frame without an owner
		 * stays open.
		 */
		public void windowClosing(WindowEvent evt) {
			if (evt.getWindow() == Main.sucker.frame_control)
				System.exit(0);
			if (frame.owner != null)
				if (frame.saveContentsValues())
					frame.owner.disposeFrame();
		}

		SuckerFrameAdapter(SuckerFrame frame) {
			this.frame = frame;
		}
	}

	static private GridBagConstraints grid_bag_constraints = new GridBagConstraints();	//. shared between all grid bag layouts
	static private Color macos8_background	= new Color(0xDEDEDE);				//. background color of every frame

	private SuckerFrameOwner	owner;


	public SuckerFrame(SuckerFrameOwner in_owner, String title) {
		super(title);
		owner = in_owner;
		setup();
	}

	public SuckerFrame(String title) {
		super(title);
		owner = null;
		setup();
	}

	/**
	 * Order matters: contents are added before pack computes the size, and pack runs before
	 * setVisible so the frame appears at that size. setUpFrameContents runs before subclass field
	 * initializers.
	 */
	private void setup() {
		if (PageSucker.os_type == Constants.OS_MACINTOSH) {
			setFont(new Font("Geneva", Font.PLAIN, 10));       //. geneva is macs only
		}
		setBackground(macos8_background);
		setLayout(new GridBagLayout());
		setUpFrameMenu();
		setUpFrameContents();
		addWindowListener(new SuckerFrame.SuckerFrameAdapter(this));
		pack();
		setVisible(true);
	}

	// Saves the contents of the frame's controls into the current editing settings. This is called whenever the window closes.
	public abstract boolean saveContentsValues();

	// Sets the contents of the frame's controls from the current editing settings. This is called when the window pops up.
	public abstract void updateFromEditingSettings();

	// Sets the contents of the frame's controls, taking the current editing settings into account. This is called when creating the window.
	protected abstract void	setUpFrameContents();

	// Adds 15 pixels for extra room between the borders and a frame's contents. Other than that, the default implementation is the same.
	public Insets getInsets() {
		// The superclass insets are copied, so the 15-pixel margin is added to a fresh object on
		// each call and never accumulates.
		Insets r = (Insets) super.getInsets().clone();
		r.top += 15;
		r.bottom += 15;
		r.left += 15;
		r.right += 15;
		return r;
	}

	// Creates the frame's menu. The default implementation is suitable for the Control frame. Other frames may wish to override this member with their own implementation, but keeping most of the default behavior.
	public void setUpFrameMenu() {
		// On Macintosh every frame carries the full menu bar; elsewhere only the control frame
		// does.
		if (PageSucker.os_type == Constants.OS_MACINTOSH || (this instanceof ControlFrame)) {
			// first menu: file menu
			Menu menu_file	= new Menu("File");
			// Register is offered only when no beta expiration date is set.
			if (PageSucker.beta_expiration_date == null)
				menu_file.add("Register...");
			// These match the two platforms checkForNewestRelease has info files for.
			if (PageSucker.os_type           == Constants.OS_MACINTOSH
					|| PageSucker.os_type == Constants.OS_WINDOWS)
				menu_file.add("Check For New Release...");
			menu_file.add("-");
			menu_file.add("Quit");
			menu_file.addActionListener(this);
			// second menu: settings menu
			Menu menu_settings	= new Menu("Settings", true);
			menu_settings.add("HTML Files");
			menu_settings.add("Data Files");
			menu_settings.add("RealAudio Files");
			menu_settings.add("MPEG Layer 3 Files");
			menu_settings.add("JavaScript");
			menu_settings.add("Options");
			menu_settings.add("Expert");
			menu_settings.add("Proxies & Firewalls");
			menu_settings.add("-");
			menu_settings.add("Save Settings As...");
			menu_settings.add("Restore Settings...");
	        	menu_settings.add("-");
			menu_settings.add("Save Default Settings");
			menu_settings.add("Factory Settings");
			menu_settings.addActionListener(this);
			MenuBar menubar = new MenuBar();
			menubar.add(menu_file);
			menubar.add(menu_settings);
			setMenuBar(menubar);
		}
	}

	// Adds a component to the container's grid bag layout in the given row, after the previously added component.
	protected void addToGridBag(Container container, Component component, int y, int width, int anchor, int fill) {
		// The container must use a GridBagLayout, or the cast throws ClassCastException. A
		// container with no layout passes the cast and the component is not added.
		GridBagLayout the_layout = (GridBagLayout) container.getLayout();
		if (the_layout != null) {
			// Only these five fields are set per call; every other constraint keeps its initial
			// value across all layouts.
			grid_bag_constraints.gridx		= GridBagConstraints.RELATIVE;
			grid_bag_constraints.gridy		= y;
			grid_bag_constraints.anchor		= anchor;
			grid_bag_constraints.gridwidth	= width;
			grid_bag_constraints.fill		= fill;
			the_layout.setConstraints(component, grid_bag_constraints);
			container.add(component);
		}
	}

	// Adds a component to the container's grid bag layout in the given row, without filling.
	protected void addToGridBag(Container container, Component component, int y, int width, int anchor) {
		addToGridBag(container, component, y, width, anchor, GridBagConstraints.NONE);
	}

	// Adds a component to this frame's grid bag layout in the given row.
	protected void addToGridBag(Component component, int y, int width, int anchor, int fill) {
		addToGridBag(this, component, y, width, anchor, fill);
	}

	// Adds a component to this frame's grid bag layout in the given row, without filling.
	protected void addToGridBag(Component component, int y, int width, int anchor) {
		addToGridBag(component, y, width, anchor, GridBagConstraints.NONE);
	}

	// Adds some vertical spacing to the gridbag layout.
	protected int addVerticalSpace(int row) {
		// Width 0 is GridBagConstraints.REMAINDER, so the empty label takes the whole row. Returns
		// the next free row, e.g. 3 gives 4.
		addToGridBag(new Label(), row++, 0, GridBagConstraints.CENTER);
		return row;
	}

	// Method inherited from the ActionListener interface. Handles menu events (we can override this method to combine it with button handling). This implementation is the generic one, handling only menu items. Frames that need button support must override this class and implement the calls.
	public void	actionPerformed(ActionEvent evt) {
		Object source = evt.getSource();
		String command = evt.getActionCommand();
		// Commands are matched against item labels, so a label renamed in setUpFrameMenu must be
		// renamed here too.
		if (source instanceof Menu) {
			if (command.equals("Register...")) {
				Registration.showRegistrationDialog();
			}
			else if (command.equals("Check For New Release...")) {
				if (ReleaseCheckerThread.getThreadInstance() == null)	// allow only one at a time
					new ReleaseCheckerThread(false).start();
				else {
				MessageDialog notification_dialog = new MessageDialog(Main.sucker.frame_control, "There is already a new release check running (maybe in the background). Please wait until it is finished before starting a new check.", MessageDialog.STOP);
				notification_dialog.handle();
				}
			}
			else if (command.equals("Quit")) {
				System.exit(0);
			}
			else if (command.equals("HTML Files")) {
				Main.sucker.settings_html.showFrame();
			}
			else if (command.equals("Data Files")) {
				Main.sucker.settings_data.showFrame();
			}
			else if (command.equals("RealAudio Files")) {
				Main.sucker.settings_ram_files.showFrame();
			}
			else if (command.equals("MPEG Layer 3 Files")) {
				Main.sucker.settings_m3u_files.showFrame();
			}
			else if (command.equals("JavaScript")) {
				Main.sucker.settings_script.showFrame();
			}
			else if (command.equals("Options")) {
				Main.sucker.settings_options.showFrame();
			}
			else if (command.equals("Expert")) {
				Main.sucker.settings_expert.showFrame();
			}
			else if (command.equals("Proxies & Firewalls")) {
				Main.sucker.settings_proxy.showFrame();
			}
			else if (command.equals("Save Settings As...")) {
				// Settings are saved only if gatherEditingSettings succeeds.
				if (Main.sucker.gatherEditingSettings()) {
					Main.sucker.editing_settings.saveToFile(false);
				}
			}
			else if (command.equals("Save Default Settings")) {
				if (Main.sucker.gatherEditingSettings()) {
					Main.sucker.editing_settings.saveToFile(true);
				MessageDialog notification_dialog = new MessageDialog(Main.sucker.frame_control, "Your current settings have been saved as default settings. From now on, they will be used whenever PageSucker is launched.", MessageDialog.NOTE);
					notification_dialog.handle();
				}
			}
			else if (command.equals("Restore Settings...")) {
				// Frames are refreshed after loading so open windows show the restored values.
				Main.sucker.editing_settings.loadFromFile(false);
				Main.sucker.updateFramesFromEditingSettings();
			}
			else if (command.equals("Factory Settings")) {
				Main.sucker.editing_settings.setDefaultValues();
				Main.sucker.updateFramesFromEditingSettings();
				MessageDialog notification_dialog = new MessageDialog(Main.sucker.frame_control, "Factory settings have been restored. To use them as default settings when PageSucker starts up, choose \"Save Default Settings\" from the \"Settings\" menu.", MessageDialog.NOTE);
				notification_dialog.handle();
			}
		}
	}

	// Ignores item events by default; frames with checkboxes override this.
	public void	itemStateChanged(ItemEvent evt) {
	}
}
