/*
 * Builds the main window, which has editable base URL and recursion depth fields, read-only
 * counters, start and stop buttons, a status line and a scrolling list of per-thread status rows.
 * Each worker claims a thread slot with setThreadStatus(String, char), which returns an index. The
 * worker passes that index to the index overloads and finally to removeThreadStatus. Each slot's
 * text is stored with a one-character status prefix that picks the label colour. Only a fixed
 * number of labels exist, and the scrollbar picks which window of slots they show.
 * prepareThreadStatusList must run before any slot is claimed, because it creates the slot bitset.
 */
package jfr.pagesucker;

import java.awt.Button;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.util.BitSet;

import jfr.awt.FixedSizePanel;
import jfr.util.StringUtils;

import unnamed.Main;

/**
 * This class contains the main window.
 *
 */
public class ControlFrame extends SuckerFrame implements AdjustmentListener {
	/**
	 * A fixed pool of THREAD_STATUS_LIST_SIZE labels, reused for whichever window of slots is
	 * currently visible.
	 */
	private Label[] labels_thread_status;
	private Scrollbar scrollbar_thread_status;
	/**
	 * One entry per thread slot: the first character is a status code and the rest is the text
	 * shown.
	 */
	private String[] strings_thread_status;
	/**
	 * The slot shown in label 0. rememberThreadStatus uses it to decide whether a label must
	 * change at once.
	 */
	private int first_visible_thread_status_index = 0;
	/**
	 * A set bit marks a claimed slot. This stays null until prepareThreadStatusList runs.
	 */
	private BitSet bitset_thread_status_slots;
	// Guards the thread list; not the frame itself, which AWT locks while holding its tree lock.
	private static final Object thread_status_lock = new Object();
	
	public Button
		button_start_download,
		button_stop_download;
	public TextField
		textfield_base_url,
		textfield_max_recursion_depth,
		textfield_active_threads,
		textfield_remaining_documents,
		textfield_total_saved_files,
		textfield_total_errors,
		textfield_status;
	public Label
		label_reg_name;

	/**
	 * ControlFrame constructor.
	 */
	public ControlFrame() {
		super("Page Sucker " + PageSucker.version_string);
	}

	/**
	 * This method adds contents to the frame.
	 */
	protected void setUpFrameContents() {
		int row = 0;
		
		Label label = new Label("Base URL:");
		addToGridBag(label, row, 1, GridBagConstraints.WEST);
		textfield_base_url = new TextField(Main.sucker.editing_settings.base_url_string, Constants.BASE_URL_TEXTFIELD_SIZE);
		textfield_base_url.setEditable(true);
		textfield_base_url.setBackground(Color.white);
		addToGridBag(textfield_base_url, row, 0, GridBagConstraints.WEST, 2);
		row++;

		label = new Label("Max. Recursion Depth:");
		addToGridBag(label, row, 1, GridBagConstraints.WEST);
		// A depth of -1 means no limit and is shown as "INF".
		textfield_max_recursion_depth = new TextField(Main.sucker.editing_settings.max_recursion_depth == -1 ? "INF" :
			String.valueOf(Main.sucker.editing_settings.max_recursion_depth), 3);
		textfield_max_recursion_depth.setEditable(true);
		textfield_max_recursion_depth.setBackground(Color.white);
		addToGridBag(textfield_max_recursion_depth, row, 0, GridBagConstraints.WEST);
		row++;
		
		row = addVerticalSpace(row);
		
		label = new Label("Active Threads:");
		addToGridBag(label, row, 1, GridBagConstraints.WEST);
		textfield_active_threads = new TextField("0", Constants.CHARACTER_WIDTH);
		textfield_active_threads.setEditable(false);
		addToGridBag(textfield_active_threads, row, 1, GridBagConstraints.WEST);

		// An empty label fills the grid cell between the two counter pairs.
		label = new Label();
		addToGridBag(label, row, 1, GridBagConstraints.WEST);

		label = new Label("Total Errors:");
		addToGridBag(label, row, 1, GridBagConstraints.WEST);
		textfield_total_errors = new TextField("0", Constants.CHARACTER_WIDTH);
		textfield_total_errors.setEditable(false);
		addToGridBag(textfield_total_errors, row, 1, GridBagConstraints.WEST);

		button_start_download = new Button("Start Download");
		button_start_download.setBackground(Color.white);
		button_start_download.addActionListener(this);
		addToGridBag(button_start_download, row, 2, GridBagConstraints.EAST);
		// Both download buttons start disabled.
		button_start_download.setEnabled(false);
		row ++;
		
		label = new Label("Remaining Documents:");
		addToGridBag(label, row, 1, GridBagConstraints.WEST);
		textfield_remaining_documents = new TextField("0", Constants.CHARACTER_WIDTH);
		textfield_remaining_documents.setEditable(false);
		addToGridBag(textfield_remaining_documents, row, 1, GridBagConstraints.WEST);

		label = new Label();
		addToGridBag(label, row, 1, GridBagConstraints.WEST);

		label = new Label("Total Saved Files:");
		addToGridBag(label, row, 1, GridBagConstraints.WEST);
		textfield_total_saved_files = new TextField("0", Constants.CHARACTER_WIDTH);
		textfield_total_saved_files.setEditable(false);
		addToGridBag(textfield_total_saved_files, row, 1, GridBagConstraints.WEST);

		button_stop_download = new Button("Stop Download");
		button_stop_download.setBackground(Color.white);
		button_stop_download.addActionListener(this);
		addToGridBag(button_stop_download, row, 2, GridBagConstraints.EAST);
		button_stop_download.setEnabled(false);
		row++;

		row = addVerticalSpace(row);
		
		textfield_status = new TextField("Application Status: Idle", Constants.STATUS_TEXTFIELD_WIDTH);
		textfield_status.setEditable(false);
		textfield_status.setBackground(Color.black);
		textfield_status.setForeground(Color.white);
		addToGridBag(textfield_status, row, 0, GridBagConstraints.WEST, 2);
		row++;

		Panel panel_thread_list = new Panel();
		panel_thread_list.setLayout(new GridBagLayout());

		labels_thread_status = new Label[Constants.THREAD_STATUS_LIST_SIZE];
		Panel panel = new FixedSizePanel(500,150,true,4,2,1);
		panel.setLayout(new GridLayout(Constants.THREAD_STATUS_LIST_SIZE,1));
		
		// Sized from editing_settings here, but prepareThreadStatusList later rebuilds it from
		// working_settings. With i = 0 the entry is "IThread 1: idle", which shows as "Thread 1:
		// idle" in black.
		strings_thread_status = new String[Main.sucker.editing_settings.max_threads];
		String idle_thread_string = new StringBuffer(
			String.valueOf(Constants.THREAD_STATUS_IDLE)
		).append("Thread ").toString();
		for (int i = 0; i < Main.sucker.editing_settings.max_threads; i++) {
			strings_thread_status[i] = new StringBuffer(idle_thread_string)
				.append(i+1).append(": idle").toString();
		}
		
		for (int i = 0; i < Constants.THREAD_STATUS_LIST_SIZE; i++) {
			labels_thread_status[i] = new Label();
			panel.add(labels_thread_status[i]);
		}
		// The value is the first visible slot and the visible amount is the label count. With 25
		// threads the value can reach 15, which shows slots 15 to 24.
		scrollbar_thread_status = new Scrollbar(Scrollbar.VERTICAL,first_visible_thread_status_index,Constants.THREAD_STATUS_LIST_SIZE,0,Main.sucker.editing_settings.max_threads);
		scrollbar_thread_status.addAdjustmentListener(this);
		
		// Fills the labels from slot 0 before the panel is laid out.
		updateThreadStatusList(0);
		addToGridBag(panel_thread_list, panel, 0, -1, GridBagConstraints.WEST, 1);
		addToGridBag(panel_thread_list, scrollbar_thread_status, 0, -1, GridBagConstraints.EAST, 3);
		addToGridBag(panel_thread_list, row, 0, GridBagConstraints.WEST, 1);
		row++;

		row = addVerticalSpace(row);
		
		label = new Label("Copyright (c) 1998 Sample Author");
		addToGridBag(label,row,0,GridBagConstraints.CENTER);
		row++;
		
		label = new Label("Example Media Group / Example Research Centre");
		addToGridBag(label,row,0,GridBagConstraints.CENTER);
		row++;
		
		// A null registration name shows the demo text instead.
		String reg_name = PageSucker.registration_name != null ? PageSucker.registration_name : "< Unregistered Demo Version >";
		label_reg_name = new Label("Registered To: "+reg_name);
		addToGridBag(label_reg_name,row,0,GridBagConstraints.CENTER);
		row++;
	}

	/**
	 * Copies the fields into editing_settings and always returns true. "INF" in any case, any
	 * negative number and any unparseable text all become -1, and the field is rewritten to "INF".
	 * For example, "-3" and "abc" both end as -1.
	 */
	public boolean saveContentsValues ()
	{
		Main.sucker.editing_settings.base_url_string = textfield_base_url.getText();
		String max_recursion_depth_string = textfield_max_recursion_depth.getText().toUpperCase();
		if (max_recursion_depth_string.equals("INF")) Main.sucker.editing_settings.max_recursion_depth = -1;
		else {
			try {
				int v = Integer.parseInt(max_recursion_depth_string);
				if (v < 0) {
					Main.sucker.editing_settings.max_recursion_depth = -1;
					textfield_max_recursion_depth.setText("INF");
				} else Main.sucker.editing_settings.max_recursion_depth = v;
			} catch (NumberFormatException e) {
				Main.sucker.editing_settings.max_recursion_depth = -1;
				textfield_max_recursion_depth.setText("INF");
			}
		}
		return true;
	}
	
	/**
	 * Reverse of saveContentsValues. Any negative depth is displayed as "INF".
	 */
	public void updateFromEditingSettings() {
		textfield_base_url.setText(Main.sucker.editing_settings.base_url_string);
		int v = Main.sucker.editing_settings.max_recursion_depth;
		textfield_max_recursion_depth.setText(v < 0 ? "INF" : String.valueOf(v));
	}
	
	/**
	 * Resets the list for a new run sized by working_settings.max_threads. Every slot becomes free
	 * and idle, and the scrollbar returns to the top with the new maximum.
	 */
	public void prepareThreadStatusList() {
		synchronized (thread_status_lock) {
			bitset_thread_status_slots = new BitSet(Main.sucker.working_settings.max_threads);
			strings_thread_status = new String[Main.sucker.working_settings.max_threads];
			String idle_thread_string = new StringBuffer(
				String.valueOf(Constants.THREAD_STATUS_IDLE)
			).append("Thread ").toString();
			for (int i = 0; i < Main.sucker.working_settings.max_threads; i++) {
				strings_thread_status[i] = new StringBuffer(idle_thread_string)
					.append(i+1).append(": idle").toString();
			}
			first_visible_thread_status_index = 0;
			scrollbar_thread_status.setValues(0,Constants.THREAD_STATUS_LIST_SIZE,0,Main.sucker.working_settings.max_threads);
			updateThreadStatusList(0);
		}
	}

	/**
	 * Label i shows slot first_visible_index + i, with the prefix character stripped and used for
	 * the colour. For example, with index 5 and 12 threads, labels 0 to 6 show slots 5 to 11 and
	 * labels 7 to 9 are blank.
	 */
	public void updateThreadStatusList(int first_visible_index) {
		synchronized (thread_status_lock) {
			String text;
			Color color;
			for (int i = 0, j = first_visible_index; i < Constants.THREAD_STATUS_LIST_SIZE; i++, j++) {
				if (j < Main.sucker.working_settings.max_threads) {
					text = strings_thread_status[j];
					color = getThreadStatusColor(text.charAt(0));
					labels_thread_status[i].setForeground(color);
					labels_thread_status[i].setText(text.substring(1));
				}
				else labels_thread_status[i].setText("");
				// Marks the label's layout as stale so the changed text gets laid out again.
				labels_thread_status[i].invalidate();
			}
			first_visible_thread_status_index = first_visible_index;
		}
	}

	/**
	 * Stores the text with its status prefix so later scrolling can recolour it, and updates a
	 * label at once only when the slot is in the visible window. Its callers hold thread_status_lock.
	 */
	private void rememberThreadStatus(String description, int index, char status) {
		String text = new StringBuffer(
			"Thread ").append(index+1
		).append(": ").append(description).toString();
		// Shrinks the text to fit the label by scaling its character count by label width over
		// text pixel width. For example, a 300-pixel label and 40 characters measuring 400 pixels
		// give a ratio of 0.75, so at most 30 characters pass to compressString.
		FontMetrics fm = labels_thread_status[0].getGraphics().getFontMetrics();
		int full_width = fm.stringWidth(text);
		float compress_ratio = (float)labels_thread_status[0].getSize().width / full_width;
		int max_length = (int)(text.length()*compress_ratio);
		text = StringUtils.compressString(text, max_length);
		strings_thread_status[index] = new StringBuffer(String.valueOf(status)).append(text).toString();
		// Only slots in the half-open range [first visible, first visible + list size) have a
		// label.
		if (index >= first_visible_thread_status_index && index < first_visible_thread_status_index+Constants.THREAD_STATUS_LIST_SIZE) {
			int label_index = index-first_visible_thread_status_index;
			labels_thread_status[label_index].setForeground(getThreadStatusColor(status));
			labels_thread_status[label_index].setText(text);
		}
	}
	
	/**
	 * Claims the lowest free slot by scanning the bitset. For example, if bits 0 and 1 are set,
	 * slot 2 is returned. When every slot is taken it logs a warning and returns -1 without
	 * changing anything.
	 */
	int setThreadStatus(String description, char status) {
		synchronized (thread_status_lock) {
			int index;
			for (index = 0; index < Main.sucker.working_settings.max_threads && bitset_thread_status_slots.get(index); index++) {};
			if (index >= Main.sucker.working_settings.max_threads) {
				Main.sucker.logMessage("WARNING - Couldn't update thread status.");
				return -1;
			}
			// The text is written before the bit is set, but both happen under the lock, so no
			// other claim can pick the same slot.
			rememberThreadStatus(description, index, status);
			bitset_thread_status_slots.set(index);
			return index;
		}
	}
	
	/**
	 * Changes the text only while the slot is claimed, so updates for a released slot are ignored.
	 */
	void setThreadStatus(String description, int index, char status) {
		synchronized (thread_status_lock) {
			if (bitset_thread_status_slots.get(index)) rememberThreadStatus(description, index, status);
		}
	}
	
	/**
	 * Uses the generic status, which getThreadStatusColor shows in black.
	 */
	int setThreadStatus(String description) {
		return setThreadStatus(description, Constants.THREAD_STATUS_GENERIC);
	}
	
	void setThreadStatus(String description, int index) {
		setThreadStatus(description, index, Constants.THREAD_STATUS_GENERIC);
	}
	
	/**
	 * Restores the idle text, then frees the bit so the next claim can reuse this slot.
	 */
	void removeThreadStatus(int index) {
		synchronized (thread_status_lock) {
			rememberThreadStatus("idle", index, Constants.THREAD_STATUS_IDLE);
			bitset_thread_status_slots.clear(index);
		}
	}

	/**
	 * Any code without a case, including the generic '*', falls through to black.
	 */
	private Color getThreadStatusColor(char status) {
		switch (status) {
			case Constants.THREAD_STATUS_ANALYZING:
				return Color.blue;
			case Constants.THREAD_STATUS_DOWNLOADING:
				return Color.red;
			case Constants.THREAD_STATUS_IDLE:
				return Color.black;
		}
		return Color.black;
	}
	
	public void adjustmentValueChanged(AdjustmentEvent evt) {
		Object source = evt.getAdjustable();
		if (source == scrollbar_thread_status) {
			// The scrollbar value is the index of the first slot to show.
			int value = evt.getValue();
			updateThreadStatusList(value);
		}
	}

	/**
	 * Handle buttons.
	 */	
    public void actionPerformed(ActionEvent evt) {
    	// Stop only asks the aborter to abort. Start launches a new SuckerThread on each click,
    	// and other sources go to the superclass handler.
    	Object source = evt.getSource();
    	if (source == button_stop_download) Main.sucker.aborter.requestAbort();
    	else if (source == button_start_download) new SuckerThread().start();
    	else super.actionPerformed(evt);
    }
}
