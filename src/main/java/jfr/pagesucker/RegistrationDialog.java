package jfr.pagesucker;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import jfr.awt.FixedSizePanel;
import jfr.util.StringUtils;

// This class handles the modal dialog that is used
// in order to register a copy of PageSucker.
//
// The dialog contains one name field,
// one registration number field and 2 buttons.
//
// The fields are pre-filled with the current
// registration data, if any.

public class RegistrationDialog extends Dialog implements ActionListener
{
   private static final int NAME_FIELD_SIZE = 30;
   private static final int NUMBER_FIELD_SIZE = 30;
   private static final int MAX_TEXT_LENGTH = 64;
   private TextField textfield_name;
   private TextField textfield_number;
   private String selected_button;
   
   public RegistrationDialog(Frame frame, String name, String number)
   {
      // The dialog is modal, so setVisible(true) in handle blocks until a button or the window
      // close hides it.
      super(frame, true);
      initialize(name, number);
      addWindowListener(new RegistrationDialogAdapter(this));
   }
   
   public void initialize(String name, String number)
   {
      setBackground(Color.white);
      // The dialog is resizable only on a Macintosh.
      setResizable(PageSucker.os_type == Constants.OS_MACINTOSH);
      
      // Create "instructions/label" text
      String text;
      if(name == null)
      {
         text = "This is an unregistered copy. To register, please enter your name and registration code exactly as they appear in the email you received from Kagi when paying the shareware fee. "
         + "You can also click \"Not Yet\" to test drive the application.";
      }
      else
         text = "This copy is already registered to " + name + ". You may change the registration info by entering a correct name and registration number below.";
      
      // Split the text into lines
      // of at most MAX_TEXT_LENGTH characters
      String[] label_strings = StringUtils.stringToLines(text, MAX_TEXT_LENGTH);
      
      // Some panel allocations
      FixedSizePanel panel_text = new FixedSizePanel(-1, label_strings.length * 14 + 40, true,
      0, 0, 0);
      Panel panel_fields = new Panel();
      Panel panel_buttons = new Panel();
      
      // Instruction
      Label label;
      panel_text.setLayout(new GridLayout(0, 1));
      
      String title;
      if(name == null)
         title = "Welcome to PageSucker!";
      else
         title = "PageSucker Registration";
      
      label = new Label(title, Label.CENTER);
      panel_text.add(label);
      label = new Label();
      panel_text.add(label);
      for(int i = 0; i < label_strings.length; i++)
      {
         label = new Label(label_strings[i], Label.CENTER);
         panel_text.add(label);
      }
      label = new Label();
      panel_text.add(label);
      
      // Allocate a new panel for the
      // user name field and label
      Panel panel_name = new Panel();
      panel_name.setLayout(new BorderLayout());
      // Add label
      panel_name.add("West", new Label("Name:"));
      // Create text field and initialize
      // using the current name
      textfield_name = new TextField(name == null ? "" : name, NAME_FIELD_SIZE);
      // A null name is shown as an empty field.
      panel_name.add("East", textfield_name);
      
      // Allocate a new panel for the
      // registration number field and label
      Panel panel_registration = new Panel();
      panel_registration.setLayout(new BorderLayout());
      // Add label
      panel_registration.add("West", new Label("Reg. Number:"));
      // Allocate text field and initialize
      // using the current number
      textfield_number = new TextField(number == null ? "" : number, NUMBER_FIELD_SIZE);
      panel_registration.add("East", textfield_number);
      
      // Fill panel with the
      // name and registration number stuff
      panel_fields.setLayout(new GridLayout(0, 1, 5, 5));
      panel_fields.add(panel_name);
      panel_fields.add(panel_registration);

      // Create buttons and
      // respective panel
      panel_buttons.setLayout(new BorderLayout());
      label = new Label();
      panel_buttons.add("North", label);
      
      String left_button_text;
      if(name == null)
         left_button_text = "Not Yet";
      else
         left_button_text = "Cancel";
      Button button = new Button(left_button_text);
      button.addActionListener(this);
      panel_buttons.add("West", button);
      
      button = new Button("Register");
      button.addActionListener(this);
      panel_buttons.add("East", button);
      
      // Add panels to the overall panel,
      // and store in the dialog container frame
      add("North", panel_text);
      add("Center", panel_fields);
      add("South", panel_buttons);
      
      // Redo layout and resize
      pack();
   }
   
   /**
    * This returns true only for "Register". The buffers are always refilled with the field
    * contents, even on cancel.
    */
   public boolean handle(StringBuffer name_buffer, StringBuffer number_buffer)
   {
      // Display
      setVisible(true);
      
      // Modal
      // Return user name, password
      name_buffer.setLength(0);
      // Both buffers are emptied first, because the caller reuses them across loop iterations.
      number_buffer.setLength(0);
      name_buffer.append(textfield_name.getText());
      number_buffer.append(textfield_number.getText());
      
      // Return if button "Register" had been pressed
      final boolean button_register_pressed = selected_button.equals("Register");
      
      // Clean up
      dispose();      
      return(button_register_pressed);
   }
   
   public Insets getInsets()
   {
      // The insets are cloned so that adding 15 pixels per side does not change the object
      // returned by the superclass.
      Insets insets = (Insets)super.getInsets().clone();
      insets.top    += 15;
      insets.bottom += 15;
      insets.left   += 15;
      insets.right  += 15;
      return(insets);
   }
   
   // The only event processed by actionPerformed:
   // button presses
   public void actionPerformed(ActionEvent event)
   {
      // Process command
      final String actionCommand = event.getActionCommand();
      
      // We'll handle all commands
      // with the same, easy method:
      if(actionCommand.equals("Not Yet") || actionCommand.equals("Cancel") || actionCommand.equals("Register"))
      {
         // No action command is set on the buttons, so the command equals the button label. The
         // left label is "Not Yet" or "Cancel" depending on the registration state.
         selected_button = actionCommand;
         setVisible(false);
      }
   }

  // This is used in order to handle closing the window
  // from the window frame.
  // It simulates the most "safe" cancelation operation,
  // by selecting the "Cancel" button.
  static class RegistrationDialogAdapter extends WindowAdapter {

    private final RegistrationDialog dialog;

    public void windowClosing(WindowEvent event) {
      // Select "Cancel"
      dialog.selected_button = "Cancel";
      // Also clear visible flag
      dialog.setVisible(false);
    }

    RegistrationDialogAdapter(RegistrationDialog dialog)
    {
      this.dialog = dialog;
    }
  }

}
