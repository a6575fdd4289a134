/*
 * Shows the data-file options held in Main.sucker.editing_settings as AWT checkboxes and a
 * type-list text field, and copies them back on save. setUpFrameContents and
 * updateFromEditingSettings fill the controls from editing_settings, and saveContentsValues writes
 * them back. The two master checkboxes, for embedded images and for linked data files, enable or
 * disable the options that depend on them. setContentsEnabledState sets these enabled states from
 * the stored settings. itemStateChanged updates them from the live checkbox states while the user
 * edits.
 */
package jfr.pagesucker;

import java.awt.Checkbox;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.TextField;
import java.awt.event.ItemEvent;

import unnamed.Main;

public class DataFilesSettingsFrame extends SuckerFrame 
{
    public DataFilesSettingsFrame(SuckerFrameOwner in_owner)
    {
        super(in_owner, "Settings: Data Files");
    }
    
    /**
     * Each public control mirrors one field of editing_settings. The controls are read only in
     * saveContentsValues, so a change to a control takes effect only when the frame is saved.
     */
    public Checkbox checkbox_save_embedded_images;
    public Checkbox checkbox_save_images_not_in_hierarchy;
    public Checkbox checkbox_consider_images_on_same_level_as_page;
    public Checkbox checkbox_save_remote_images;
    
    public Checkbox checkbox_save_non_html_objects;
    public Checkbox checkbox_save_non_html_objects_not_in_hierarchy;
    public Checkbox checkbox_save_remote_non_html_objects;
    
    /**
     * Checked state means editing_settings.save_types is non-null. The type text itself is kept
     * separately in save_types_string, so the list survives while the filter is switched off.
     */
    public Checkbox checkbox_save_types;
    public Checkbox checkbox_save_untyped_non_html;
    public TextField textfield_save_types;
    
    
    /**
     * Builds the controls top to bottom, advancing row after the last control on each line. Each
     * control starts from the current editing_settings.
     */
    protected void setUpFrameContents()
    {
        int row = 0;
        
        checkbox_save_embedded_images = new Checkbox("Save Embedded Images", null,
            Main.sucker.editing_settings.save_embedded_images);
        // Only the two master checkboxes get this frame as item listener. Their toggles drive the
        // enabling logic in itemStateChanged.
        checkbox_save_embedded_images.addItemListener(this);
        addToGridBag(checkbox_save_embedded_images, row++, 0, GridBagConstraints.WEST);
        
        checkbox_save_images_not_in_hierarchy = new Checkbox("Save Embedded Images outside of Hierarchy", null,
            Main.sucker.editing_settings.save_images_not_in_hierarchy);
        addToGridBag(checkbox_save_images_not_in_hierarchy, row++, 0, GridBagConstraints.WEST);
        
        checkbox_save_remote_images = new Checkbox("Save Embedded Images on Remote Server", null,
            Main.sucker.editing_settings.save_remote_images);
        addToGridBag(checkbox_save_remote_images, row++, 0, GridBagConstraints.WEST);
        
        checkbox_consider_images_on_same_level_as_page = new Checkbox(
            "Consider Embedded Images To Be On Same Recursion Level As Their Host Page", null,
            Main.sucker.editing_settings.consider_images_on_same_level_as_page);
        addToGridBag(checkbox_consider_images_on_same_level_as_page, row++, 0, GridBagConstraints.WEST);
        
        row = addVerticalSpace(row);
        
        
        checkbox_save_non_html_objects = new Checkbox("Save Linked Data Files", null,
            Main.sucker.editing_settings.save_non_html_objects);
        checkbox_save_non_html_objects.addItemListener(this);
        addToGridBag(checkbox_save_non_html_objects, row++, 0, GridBagConstraints.WEST);
        
        checkbox_save_non_html_objects_not_in_hierarchy = new Checkbox("Save Linked Data Files Outside Of Hierarchy", null,
            Main.sucker.editing_settings.save_non_html_objects_not_in_hierarchy);
        addToGridBag(checkbox_save_non_html_objects_not_in_hierarchy, row++, 0, GridBagConstraints.WEST);
        
        checkbox_save_remote_non_html_objects = new Checkbox("Save Linked Data Files On Remote Server", null,
            Main.sucker.editing_settings.save_remote_non_html_objects);
        addToGridBag(checkbox_save_remote_non_html_objects, row++, 0, GridBagConstraints.WEST);
        
        row = addVerticalSpace(row);
        
        
        checkbox_save_types = new Checkbox("Save Data Files Only If Type Is", null,
            (Main.sucker.editing_settings.save_types != null) );
        // The row is not advanced here, so the text field below is placed on the same row as this
        // checkbox.
        addToGridBag(checkbox_save_types, row, 1, GridBagConstraints.WEST);
        
        textfield_save_types = new TextField(Main.sucker.editing_settings.save_types_string, Constants.SAVE_TYPES_TEXTFIELD_SIZE);
        textfield_save_types.setEditable(true);
        textfield_save_types.setBackground(Color.white);
        addToGridBag(textfield_save_types, row++, 0, GridBagConstraints.WEST);
        
        checkbox_save_untyped_non_html = new Checkbox("Save Untyped Data Files", null,
            Main.sucker.editing_settings.save_untyped_non_html);
        addToGridBag(checkbox_save_untyped_non_html, row++, 1, GridBagConstraints.WEST);
       
        // This must run after every control exists, because it touches the dependent controls.
        // Otherwise it would hit null fields.
        setContentsEnabledState();
    }
    
    /**
     * Reads editing_settings rather than the checkbox states. It is correct only when the two
     * agree, which holds right after setup or update.
     */
    private void setContentsEnabledState()
    {
        boolean enabled_state = Main.sucker.editing_settings.save_embedded_images;
        checkbox_save_images_not_in_hierarchy.setEnabled(enabled_state);
        checkbox_save_remote_images.setEnabled(enabled_state);
        checkbox_consider_images_on_same_level_as_page.setEnabled(enabled_state);
        
        enabled_state = Main.sucker.editing_settings.save_non_html_objects;
        checkbox_save_non_html_objects_not_in_hierarchy.setEnabled(enabled_state);
        checkbox_save_remote_non_html_objects.setEnabled(enabled_state);
        checkbox_save_untyped_non_html.setEnabled(Main.sucker.settings_html.isUntypedObjectNonHTML());
        
        enabled_state = (Main.sucker.editing_settings.save_embedded_images ||
            Main.sucker.editing_settings.save_non_html_objects);
        checkbox_save_types.setEnabled(enabled_state);
        textfield_save_types.setEnabled(enabled_state);
        // The type filter serves both groups, so it stays enabled while either master is on. The
        // untyped option also needs settings_html to treat untyped objects as non-HTML. For
        // example, images off and data files on leaves the filter enabled.
        checkbox_save_untyped_non_html.setEnabled(enabled_state && Main.sucker.settings_html.isUntypedObjectNonHTML());
    }
    
    /**
     * Always returns true, because none of these values is validated.
     */
    public boolean saveContentsValues()
    {
        Main.sucker.editing_settings.save_embedded_images = checkbox_save_embedded_images.getState();
        Main.sucker.editing_settings.save_images_not_in_hierarchy = checkbox_save_images_not_in_hierarchy.getState();
        Main.sucker.editing_settings.save_remote_images = checkbox_save_remote_images.getState();
        Main.sucker.editing_settings.consider_images_on_same_level_as_page =
            checkbox_consider_images_on_same_level_as_page.getState();
        
        Main.sucker.editing_settings.save_non_html_objects = checkbox_save_non_html_objects.getState();
        Main.sucker.editing_settings.save_non_html_objects_not_in_hierarchy =
            checkbox_save_non_html_objects_not_in_hierarchy.getState();
        Main.sucker.editing_settings.save_remote_non_html_objects =
            checkbox_save_remote_non_html_objects.getState();
        
        // The text is stored even when the filter is unchecked. It must be set before the build
        // call, which derives save_types from this stored string.
        Main.sucker.editing_settings.save_types_string = textfield_save_types.getText();
        if (checkbox_save_types.getState())
            Main.sucker.editing_settings.buildSaveTypesArrayFromSaveTypesString();
        else
            Main.sucker.editing_settings.save_types = null;
        Main.sucker.editing_settings.save_untyped_non_html = checkbox_save_untyped_non_html.getState();
        
        return true;
    }
    
    /**
     * The reverse of saveContentsValues, used when the settings change outside the frame. It ends
     * by recomputing enabled states from the new values.
     */
    public void updateFromEditingSettings()
    {
        checkbox_save_embedded_images.setState(Main.sucker.editing_settings.save_embedded_images);
        checkbox_save_images_not_in_hierarchy.setState(Main.sucker.editing_settings.save_images_not_in_hierarchy);
        checkbox_save_remote_images.setState(Main.sucker.editing_settings.save_remote_images);
        checkbox_consider_images_on_same_level_as_page.setState(
            Main.sucker.editing_settings.consider_images_on_same_level_as_page);
        
        checkbox_save_non_html_objects.setState(Main.sucker.editing_settings.save_non_html_objects);
        checkbox_save_non_html_objects_not_in_hierarchy.setState(
            Main.sucker.editing_settings.save_non_html_objects_not_in_hierarchy);
        checkbox_save_remote_non_html_objects.setState(
            Main.sucker.editing_settings.save_remote_non_html_objects);
        
        textfield_save_types.setText(Main.sucker.editing_settings.save_types_string);
        checkbox_save_types.setState(Main.sucker.editing_settings.save_types != null);
        checkbox_save_untyped_non_html.setState(Main.sucker.editing_settings.save_untyped_non_html);
        
        setContentsEnabledState();
    }

    /**
     * Uses the live checkbox states, not editing_settings, because the edits are not saved yet.
     */
    public void itemStateChanged(ItemEvent evt)
    {
        Object source = evt.getSource();
        boolean state_images = checkbox_save_embedded_images.getState();
        boolean state_non_html = checkbox_save_non_html_objects.getState();
        boolean state_untyped_non_html = Main.sucker.settings_html.isUntypedObjectNonHTML();
        
        if (source == checkbox_save_embedded_images)
        {
            if (state_images)
            {
                checkbox_save_images_not_in_hierarchy.setEnabled(true);
                checkbox_save_remote_images.setEnabled(true);
                checkbox_consider_images_on_same_level_as_page.setEnabled(true);
                
                checkbox_save_types.setEnabled(true);
                textfield_save_types.setEnabled(true);
                if (state_untyped_non_html)
                    checkbox_save_untyped_non_html.setEnabled(true);
            }
            else
            {
                checkbox_save_images_not_in_hierarchy.setEnabled(false);
                checkbox_save_remote_images.setEnabled(false);
                checkbox_consider_images_on_same_level_as_page.setEnabled(false);
                
                // The type controls are shared with linked data files, so they are disabled only
                // when that master is also off.
                if (!state_non_html)
                {
                    checkbox_save_types.setEnabled(false);
                    textfield_save_types.setEnabled(false);
                    checkbox_save_untyped_non_html.setEnabled(false);
                }
            }
        }
        else if (source == checkbox_save_non_html_objects)
        {
            if (state_non_html)
            {
                checkbox_save_non_html_objects_not_in_hierarchy.setEnabled(true);
                checkbox_save_remote_non_html_objects.setEnabled(true);
                
                checkbox_save_types.setEnabled(true);
                textfield_save_types.setEnabled(true);
                if (state_untyped_non_html)
                    checkbox_save_untyped_non_html.setEnabled(true);
            }
            else
            {
                checkbox_save_non_html_objects_not_in_hierarchy.setEnabled(false);
                checkbox_save_remote_non_html_objects.setEnabled(false);
                
                // Mirrors the images branch: the shared type controls go off only if embedded
                // images are off too.
                if (!state_images)
                {
                    checkbox_save_types.setEnabled(false);
                    textfield_save_types.setEnabled(false);
                    checkbox_save_untyped_non_html.setEnabled(false);
                }
            }
        }
        else
            super.itemStateChanged(evt);
    }
}
