/*
 * Shows the expert options from Main.sucker.editing_settings as an AWT form: default page names,
 * log file, thread limits, a regexp URL filter and parsing and URL flags. saveContentsValues
 * validates and clamps the entries before writing them back to editing_settings. On invalid input
 * it shows a message, reshows the frame and returns false. The log file path is written to
 * editing_settings as soon as a file is chosen with the Set button, not at save time.
 * updateFromEditingSettings refreshes the controls from the stored values. itemStateChanged can
 * reset the regexp filter checkbox.
 */
package jfr.pagesucker;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Perl5Pattern;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.FileDialog;
import java.awt.GridBagConstraints;
import java.awt.Label;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.io.File;

import jfr.awt.MessageDialog;
import jfr.html.Parser;
import jfr.util.StringUtils;

import unnamed.Main;

public class ExpertSettingsFrame extends SuckerFrame 
{
    public ExpertSettingsFrame(SuckerFrameOwner in_owner)
    {
        super(in_owner, "Settings: Expert");
    }

    Button button_set_logfilespec;
    TextField textfield_default_page_names;
    TextField textfield_max_threads;
    TextField textfield_max_parsing_threads;
    TextField textfield_logfilespec;
    TextField textfield_regexp_filter;
    Checkbox checkbox_regexp_filter;
    Checkbox checkbox_dont_allow_gt_in_strings;
    Checkbox checkbox_log_history;
    Checkbox checkbox_treat_urls_case_insensitive;
    /**
     * A single save dialog owned by the control frame, reused for every Set click.
     */
    private FileDialog filedialog_logfile = new FileDialog(Main.sucker.frame_control,
        "Choose a log file name:", FileDialog.SAVE);
    
    protected void setUpFrameContents()
    {
        int row = 0;
        
        Label label = new Label("Default Page Names:");
	    addToGridBag(label, row, 1, GridBagConstraints.WEST);
        
        String names_string = StringUtils.arrayToString(Main.sucker.editing_settings.default_page_names, ", ");
        // arrayToString can yield null here, which is shown as an empty field.
        textfield_default_page_names = new TextField((names_string == null ? "" : names_string), Constants.DEFAULT_NAME_TEXTFIELD_SIZE);
        textfield_default_page_names.setEditable(true);
        textfield_default_page_names.setBackground(Color.white);
        addToGridBag(textfield_default_page_names, row++, 0, GridBagConstraints.WEST);
        
        label = new Label("Log File Spec:");
	    addToGridBag(label, row, 1, GridBagConstraints.WEST);
    
        // The path is shortened to the field's width for display only. The full path stays in
        // logfilespec.
        String compressed_logfilespec = StringUtils.compressString(Main.sucker.editing_settings.logfilespec, Constants.LOGFILE_TEXTFIELD_SIZE);
        textfield_logfilespec = new TextField(compressed_logfilespec, Constants.LOGFILE_TEXTFIELD_SIZE);
        // Read-only because the path can only be changed through the Set button. The shortened
        // display text is never parsed back.
        textfield_logfilespec.setEditable(false);
        addToGridBag(textfield_logfilespec, row, -1, GridBagConstraints.WEST);
        
        button_set_logfilespec = new Button("Set");
        button_set_logfilespec.setBackground(Color.white);
        button_set_logfilespec.addActionListener(this);
        addToGridBag(button_set_logfilespec, row++, 0, GridBagConstraints.EAST);
        
        checkbox_log_history = new Checkbox(
            "Log Download History (All Downloaded URLs Will Be Written To The Log File)",
            null, Main.sucker.editing_settings.log_history);
        addToGridBag(checkbox_log_history, row++, 0, GridBagConstraints.WEST);
        
        row = addVerticalSpace(row);
        
        label = new Label("Max. Concurrent Threads:");
	    addToGridBag(label, row, 1, GridBagConstraints.WEST);
        
        textfield_max_threads = new TextField(String.valueOf(Main.sucker.editing_settings.max_threads), 3);
        textfield_max_threads.setEditable(true);
        textfield_max_threads.setBackground(Color.white);
        addToGridBag(textfield_max_threads, row++, 0, GridBagConstraints.WEST);
        
        label = new Label("Max. Threads For Parsing HTML:");
	    addToGridBag(label, row, 1, GridBagConstraints.WEST);
        
        textfield_max_parsing_threads = new TextField(String.valueOf(Main.sucker.editing_settings.max_parsing_threads), 3);
        textfield_max_parsing_threads.setEditable(true);
        textfield_max_parsing_threads.setBackground(Color.white);
        addToGridBag(textfield_max_parsing_threads, row++, 0, GridBagConstraints.WEST);
        
        row = addVerticalSpace(row);
        
        checkbox_regexp_filter = new Checkbox("Global Save Filter - URL Must Match Regexp:", null,
            (Main.sucker.editing_settings.pattern_regexp_filter != null) );
        checkbox_regexp_filter.addItemListener(this);
        addToGridBag(checkbox_regexp_filter, row, 1, GridBagConstraints.WEST);
        
        textfield_regexp_filter = new TextField(Main.sucker.editing_settings.string_regexp_filter, Constants.REGEXP_FILTER_TEXTFIELD_SIZE);
        textfield_regexp_filter.setEditable(true);
        textfield_regexp_filter.setBackground(Color.white);
        addToGridBag(textfield_regexp_filter, row++, 0, GridBagConstraints.WEST);
        
        row = addVerticalSpace(row);
        
        checkbox_dont_allow_gt_in_strings = new Checkbox(
            "Don't allow '>' Characters in HTML Strings (use to recover broken HTML code)",
            null, Main.sucker.editing_settings.dont_allow_gt_in_strings);
        addToGridBag(checkbox_dont_allow_gt_in_strings, row++, 0, GridBagConstraints.WEST);
        
        checkbox_treat_urls_case_insensitive = new Checkbox("Treat URLs As Case Insensitive", null,
            Main.sucker.editing_settings.treat_urls_case_insensitive);
        addToGridBag(checkbox_treat_urls_case_insensitive, row++, 0, GridBagConstraints.WEST);
    }

    /**
     * Order matters: max_threads is settled first because the parsing-thread limit is clamped
     * against it. The text fields are rewritten to show any corrected value.
     */
    public boolean saveContentsValues()
    {
        try
        {
            int max_threads_value = Integer.parseInt(textfield_max_threads.getText());
            
            // Values below 1 become 1; for example, "0" or "-3" is stored and shown as 1.
            if (max_threads_value < 1)
            {
                Main.sucker.editing_settings.max_threads = 1;
                textfield_max_threads.setText("1");
            }
            else
                Main.sucker.editing_settings.max_threads = max_threads_value;
        }
        catch (NumberFormatException e)
        {
            // No numeric value entered: fall back to 10
            Main.sucker.editing_settings.max_threads = 10;
            textfield_max_threads.setText("10");
        }
        
        try
        {
            int parsing_threads_value = Integer.parseInt(textfield_max_parsing_threads.getText());
            
            // The upper clamp is checked first. With max_threads 4, an entry of "8" becomes 4, "0"
            // becomes 1 and "3" stays 3.
            if (parsing_threads_value > Main.sucker.editing_settings.max_threads)
            {
                Main.sucker.editing_settings.max_parsing_threads = Main.sucker.editing_settings.max_threads;
                textfield_max_parsing_threads.setText(String.valueOf(
                    Main.sucker.editing_settings.max_parsing_threads));
            }
            else if (parsing_threads_value < 1)
            {
                Main.sucker.editing_settings.max_parsing_threads = 1;
                textfield_max_parsing_threads.setText("1");
            }
            else
                Main.sucker.editing_settings.max_parsing_threads = parsing_threads_value;
        }
        catch (NumberFormatException e)
        {
            // No numeric value entered: fall back to the max. thread count
            Main.sucker.editing_settings.max_parsing_threads = Main.sucker.editing_settings.max_threads;
            textfield_max_parsing_threads.setText(String.valueOf(
                Main.sucker.editing_settings.max_parsing_threads));
        }
        
        String regexp_filter_text = textfield_regexp_filter.getText();
        // The raw text is stored even when the filter is off or the text is empty, so it reappears
        // in the field later.
        Main.sucker.editing_settings.string_regexp_filter = regexp_filter_text;
        
        if (checkbox_regexp_filter.getState() && regexp_filter_text.length() != 0)
        {
            try
            {
                Main.sucker.editing_settings.pattern_regexp_filter =
                    (Perl5Pattern)Main.sucker.compiler_regexp_filter.compile(regexp_filter_text);
            }
            catch (MalformedPatternException  e)
            {
                (new MessageDialog(Main.sucker.frame_control,
                    "Invalid Regular Expression Filter Pattern\n" +
                    "(must conform to the Perl5 regexp syntax).", MessageDialog.STOP)).handle();
                // Returning false leaves the thread values written above in editing_settings. The
                // default names and the three checkbox flags are not written on this path.
                setVisible(true);
                textfield_regexp_filter.requestFocus();
                textfield_regexp_filter.selectAll();
                return false;
            }
        }
        else
            Main.sucker.editing_settings.pattern_regexp_filter = null;    
        
        String default_names_string = textfield_default_page_names.getText();
        if (default_names_string.length() != 0)
        {
            // Splits the text at commas, with Parser.alphabet_whitespace passed to the tokenizer.
            String[] default_page_names = StringUtils.tokenizeString(default_names_string, ',',
                false, Parser.alphabet_whitespace, false);
            
            for (int i=0; i<default_page_names.length; i++)
            {
                String lower_default_name = default_page_names[i].toLowerCase();
                // A name is rejected when it is not an HTML type and it either contains a dot or
                // untyped objects are not treated as HTML. For example, a dotless name passes only
                // if settings_html treats untyped objects as HTML. Checks use the lowercased name,
                // but the names are stored as typed.
                if (!Main.sucker.settings_html.isOfHTMLType(lower_default_name) &&
                    (lower_default_name.indexOf('.') != -1 ||
                    !Main.sucker.settings_html.isUntypedObjectHTML()) )
                {
                    (new MessageDialog(Main.sucker.frame_control,
                        "Invalid parameter: Default page names must denote HTML files.",
                        MessageDialog.STOP)).handle();
                    setVisible(true);
                    textfield_default_page_names.requestFocus();
                    textfield_default_page_names.selectAll();
                    return false;
                }
            }
            
            // The array is replaced only after every name has passed, so a rejected entry leaves
            // the old names in place.
            Main.sucker.editing_settings.default_page_names = default_page_names;
        }
        else
            Main.sucker.editing_settings.default_page_names = null;
        
        Main.sucker.editing_settings.treat_urls_case_insensitive = checkbox_treat_urls_case_insensitive.getState();
        Main.sucker.editing_settings.log_history = checkbox_log_history.getState();
        Main.sucker.editing_settings.dont_allow_gt_in_strings = checkbox_dont_allow_gt_in_strings.getState();
        
        return true;
    }
    
    public void updateFromEditingSettings()
    {
        // Shows the path shortened to the field width, as in setUpFrameContents. The full path
        // stays in logfilespec.
        String compressed_logfilespec = StringUtils.compressString(
            Main.sucker.editing_settings.logfilespec, Constants.LOGFILE_TEXTFIELD_SIZE);
        textfield_logfilespec.setText(compressed_logfilespec);
        textfield_max_threads.setText(String.valueOf(Main.sucker.editing_settings.max_threads));
        textfield_max_parsing_threads.setText(String.valueOf(Main.sucker.editing_settings.max_parsing_threads));
        textfield_regexp_filter.setText(Main.sucker.editing_settings.string_regexp_filter);
        checkbox_regexp_filter.setState(Main.sucker.editing_settings.pattern_regexp_filter != null);
        
        String s = StringUtils.arrayToString(Main.sucker.editing_settings.default_page_names, ", ");
        textfield_default_page_names.setText(s);
        checkbox_treat_urls_case_insensitive.setState(Main.sucker.editing_settings.treat_urls_case_insensitive);
        checkbox_log_history.setState(Main.sucker.editing_settings.log_history);
        checkbox_dont_allow_gt_in_strings.setState(Main.sucker.editing_settings.dont_allow_gt_in_strings);
    }

    /**
     * The Set button opens the log file chooser. All other actions go to the superclass.
     */
    public void actionPerformed(ActionEvent evt)
    {
        Object source = evt.getSource();
        
        if (source == button_set_logfilespec)
        {
            setLogFileSpec();
        }
        else
            super.actionPerformed(evt);
    }

    /**
     * Only the regexp filter checkbox is handled here. Other item events go to the superclass.
     */
    public void itemStateChanged(ItemEvent evt)
    {
        Object source = evt.getSource();
        if (source == checkbox_regexp_filter)
        {
            try
            {                    
                // Division by zero in registered copies skips the notice
                int unlock_value = 41654;
                unlock_value = unlock_value/(PageSucker.registration_checksum1 + 485 - PageSucker.registration_checksum2);
                (new MessageDialog(this,
                    "Sorry, this option can be enabled in registered copies of PageSucker only. " +
                    "Select \"Register...\" from the \"File\" menu to enter your registration information.",
                    (byte) 3)).handle();
                ((Checkbox)source).setState(false);
            }
            catch (ArithmeticException e)
            {
            }
        }
        else
            super.itemStateChanged(evt);
    }
    
    /**
     * Preselects the file-name part of the current log path, the text after the last
     * File.separatorChar, or the whole spec if there is none.
     */
    private void setLogFileSpec()
    {
        String file;
        int slash_index = Main.sucker.editing_settings.logfilespec.lastIndexOf(File.separatorChar);
        if (slash_index >= 0)
            file = Main.sucker.editing_settings.logfilespec.substring(slash_index+1);
        else
            file = Main.sucker.editing_settings.logfilespec;
        
        filedialog_logfile.setFile(file);
        // AWT file dialogs are modal, so this blocks until the user picks a file or cancels.
        filedialog_logfile.setVisible(true);
        
        String dir = filedialog_logfile.getDirectory();
        file = filedialog_logfile.getFile();
        
        // A cancelled dialog yields null, which leaves logfilespec and the field unchanged.
        if (dir != null && file != null)
        {
            String fspec = dir + file;
            fspec = StringUtils.decodeEncodedCharacters(fspec, false);
            // Written straight into editing_settings, so the new path does not wait for
            // saveContentsValues.
            Main.sucker.editing_settings.logfilespec = fspec;
            
            String compressed_logfilespec = StringUtils.compressString(fspec, Constants.LOGFILE_TEXTFIELD_SIZE);
            textfield_logfilespec.setText(compressed_logfilespec);
        }
    }
}
