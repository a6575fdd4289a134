package jfr.awt;

import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import jfr.pagesucker.Constants;
import jfr.pagesucker.PageSucker;
import jfr.util.StringUtils;

/**
Message dialog: a message and a row of buttons.
*/
public class MessageDialog extends Dialog implements ActionListener {
  public static final int DEFAULT_MAX_TEXT_LENGTH=64;
  public static final int INFINITE_MAX_TEXT_LENGTH=-1;
  /**
   * Dialog kinds. Every kind except MODELESS makes the dialog modal.
   */
  public static final byte GENERIC=0;
  public static final byte NOTE =1;
  public static final byte CAUTION=2;
  public static final byte STOP=3;
  public static final byte MODELESS=4;
  protected byte m_dialog_kind;
  protected int m_max_text_length=DEFAULT_MAX_TEXT_LENGTH;
  /**
   * Holds the caption of the last clicked button. It stays null if the window is closed without a
   * button click.
   */
  protected String button_pressed=null;
  /**
   * Set only when interruption on cancel is requested; otherwise it stays null.
   */
  protected Thread starter_thread=null;
  protected boolean m_interrupt_thread_on_cancel=false;
  protected Label labels[]=null;

  static class MessageDialogAdapter extends WindowAdapter {
    private final MessageDialog dialog;
    /**
     * Closing the window acts like cancel. The starter thread is interrupted if that was
     * requested, and button_pressed is left unchanged.
     */
    public void windowClosing(WindowEvent evt) {
      if(dialog.m_interrupt_thread_on_cancel) {
        dialog.starter_thread.interrupt();
      }
      dialog.setVisible(false);
    }
    MessageDialogAdapter(MessageDialog dialog) { this.dialog=dialog; }
  } // class MessageDialog.MessageDialogAdapter

  /**
  @param message message string; it will be transformed into a set 
   of lines
  @param interrupt_thread_on_cancel if true then starter thread of
   this message dialog will be interrupted if user presses Cancel 
   button. Use it for an example if you are processing some background
   operation which takes long time and you may want to cancel
   it.
  */
  public MessageDialog(Frame parent,String message,
                       byte dialog_kind,String buttons[],
                       boolean interrupt_thread_on_cancel,
                       int max_text_length) {
    // A true second argument makes the dialog modal, so every kind except MODELESS blocks in
    // setVisible.
    super(parent,
          dialog_kind!=MODELESS);
    m_dialog_kind=dialog_kind;
    m_interrupt_thread_on_cancel=interrupt_thread_on_cancel;
    m_max_text_length=max_text_length;
    setBackground(Color.white);
    setResizable((PageSucker.os_type==Constants.OS_MACINTOSH));
    initializeText(message);
    initializeButtons(buttons);
    pack();
    addWindowListener(new MessageDialog.MessageDialogAdapter(this));

    // Captured in the constructor, so the thread that builds the dialog is the one that gets
    // interrupted.
    if(m_interrupt_thread_on_cancel) {
      starter_thread=Thread.currentThread();
    }
  }

	/**
  
  @param message message string; it will be transformed into a set 
   of lines
  @param interrupt_thread_on_cancel if true then when dialog
   is created starter_thread will be set to Thread.currentThread();
   starter_thread of
   this message dialog will be interrupted if user presses Cancel 
   button. Use it for an example if you are processing some background
   operation which takes long time and you may want to cancel
   it.
  */
  public MessageDialog(Frame parent,String message,
                       byte dialog_kind,String buttons[],
                       boolean interrupt_thread_on_cancel) {
    this(parent,message,dialog_kind,buttons,interrupt_thread_on_cancel,DEFAULT_MAX_TEXT_LENGTH);
  }

  /**
  @param message message string; it will be transformed into a set 
   of lines
  
  Does not interrupt starter thread if cancel pressed.
  */
  public MessageDialog(Frame parent,String message,
                       byte dialog_kind,String buttons[]) {
    this(parent,message,dialog_kind,buttons,false,DEFAULT_MAX_TEXT_LENGTH);
  }

  private static String array_ok_button[]={"OK"};
  /**
  
  @param message message string; it will be transformed into a set 
   of lines
  
  Shows a single OK button. Does not interrupt starter thread if
  cancel pressed.
  */
  public MessageDialog(Frame parent,String message,
                       byte dialog_kind) {
    this(parent,message,dialog_kind,array_ok_button,false,DEFAULT_MAX_TEXT_LENGTH);
  }

  protected void initializeText(String message) {
    String text_lines[]=StringUtils.stringToLines(message,m_max_text_length);
    // Each row is 14 pixels high, plus one extra row for the blank label added after the text. For
    // example, 3 lines give 4 rows and 56 pixels. The width comes from the base class.
    Panel panel=new FixedSizePanel(-1,(text_lines.length+1)*14,true,
                                   0,0,0);
    panel.setLayout(new GridLayout(text_lines.length+1,0));
    labels=new Label[text_lines.length];
    for(int i=0;i<text_lines.length;i++) {
      labels[i]=new Label(text_lines[i],Label.CENTER);
      panel.add(labels[i]);
    }
    panel.add(new Label());
    add("Center",panel);
  }

  protected void initializeButtons(String buttons[]) {
    // With no buttons no South panel is added, so a modal dialog can then be closed only through
    // the window.
    if(buttons==null ||
       buttons.length==0) return;
    ////////////// make all buttons ////////////////
    Panel panel=new Panel();
    // A single button is centered and several are right-aligned. The Label constants are passed as
    // FlowLayout alignments.
    int alignment=((buttons.length==1)?Label.CENTER:Label.RIGHT);
    panel.setLayout(new FlowLayout(alignment));
    for(int i=0;i<buttons.length;i++) {
      Button button=new Button(buttons[i]);
      button.addActionListener(this);
      panel.add(button);
    }
    add("South",panel);
  }

  /** Shows this dialog; unless the dialog kind is MODELESS, waits
  until a button is clicked and then disposes of the dialog.

	@return the caption of the button that was clicked to exit the
  window; you may want to use the return value only if the dialog was
  modal
  @see #getButtonPressed()
  */
  public String handle() {
    // For a modal dialog this blocks until a button or the window close hides it. Only then is it
    // disposed.
    setVisible(true);
    if(m_dialog_kind!=MODELESS) dispose();
    return button_pressed;
  }

  /**
  To be used for synchronization with button pressing afterwards.
  @see #handle()
  */
  public String getButtonPressed() {
    return button_pressed;
  }
  
  /**
  Returns the labels holding the text lines comprising the message.
  
  @see jfr.util.StringUtils
  */
  public Label[] getLabels() { return labels; }

  // Overrides Container
  public Insets getInsets() {
    // Adds a 15-pixel margin on every side, beyond the frame insets.
    Insets r=(Insets)super.getInsets().clone();
    r.top+=15;
    r.bottom+=15;
    r.left+=15;
    r.right+=15;
    return r;
  }

	// Overrides ActionListener
	public void actionPerformed(ActionEvent evt) {
    Object source=evt.getSource();
    String command=evt.getActionCommand();
    if(source instanceof Button) {
    	// Recorded before hiding, so handle() sees it once setVisible returns.
    	button_pressed=command;
      if(m_dialog_kind!=MODELESS) setVisible(false);
      // The comparison is case-insensitive, so "Cancel" and "CANCEL" both match.
      if(m_interrupt_thread_on_cancel &&
         (command.toLowerCase().equals("cancel"))) {
         starter_thread.interrupt();
      }
    }
	}

}
