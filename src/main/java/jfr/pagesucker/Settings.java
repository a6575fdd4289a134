/*
 * Holds every user-tunable option for a site-downloading crawl. These cover the start URL,
 * proxies, which pages, images and other objects to save or parse, RAM and M3U playlist handling,
 * recursion and thread limits, and a regexp URL filter. An instance starts from setDefaultValues,
 * can be written to or read from a line-based "Name=value" text file through saveToFile and
 * loadFromFile (which use the static saveValue and load*Value helpers), summarized into a run log
 * by writeLog, and copied by makeClone. The derived fields save_types, html_types and
 * pattern_regexp_filter must be rebuilt from their textual sources whenever those sources change;
 * loadFromFile does this in its finally block. Both makeClone and loadFromFile end with a block
 * that turns off parsing features, depending on the registration checksums held in PageSucker.
 */
package jfr.pagesucker;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Perl5Pattern;

import java.awt.FileDialog;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

import jfr.awt.MessageDialog;
import jfr.util.StringUtils;

import unnamed.Main;

public class Settings
{
  /**
   * Written as the number after the header text by saveToFile; loadFromFile parses that number
   * back but accepts any integer there.
   */
  private static final int SETTINGS_FILE_VERSION=1;

  String base_url_string;
  String logfilespec;
  boolean log_history;
  boolean beep_when_finished;
  String http_proxy_host;
  int http_proxy_port;
  String ftp_proxy_host;
  int ftp_proxy_port;
  String firewall_host;
  int firewall_port;
  boolean treat_urls_case_insensitive;
  String[] default_page_names;
  /**
   * Editable comma-separated source of save_types; it is kept even when saving by type is
   * disabled, so the file can store it alongside the SaveTypesEnabled flag.
   */
  String save_types_string;
  /**
   * Derived from save_types_string by buildSaveTypesArrayFromSaveTypesString as lowercase,
   * dot-prefixed extensions; null means saving by type is off.
   */
  String[] save_types;
  /**
   * Same lowercase, dot-prefixed form as save_types, but stored and loaded directly as an array
   * with no separate source string.
   */
  String[] html_types;
  boolean save_untyped_non_html;
  boolean save_html_pages;
  boolean parse_html_pages_not_in_hierarchy;
  boolean parse_remote_html_pages;
  boolean consider_frames_on_same_level_as_page;
  boolean save_embedded_images;
  boolean save_images_not_in_hierarchy;
  boolean save_remote_images;
  boolean consider_images_on_same_level_as_page;
  boolean save_non_html_objects;
  boolean save_non_html_objects_not_in_hierarchy;
  boolean save_remote_non_html_objects;
  boolean dont_allow_gt_in_strings;
  boolean guess_urls_in_javascript;
  boolean guess_urls_in_select;
  boolean recognize_javascript_in_tags;
  boolean parse_ram_files;
  boolean accept_ram_files_not_in_hierarchy;
  boolean accept_remote_ram_files;
  boolean consider_ram_files_on_same_level_as_page;
  boolean use_absolute_paths_in_ram_files;
  byte ram_file_action; // 21=don't save, 22=save, 23=shortcircuit
  boolean parse_m3u_files;
  boolean accept_m3u_files_not_in_hierarchy;
  boolean accept_remote_m3u_files;
  boolean consider_m3u_files_on_same_level_as_page;
  boolean use_absolute_paths_in_m3u_files;
  byte m3u_file_action; // 31=don't save, 32=save, 33=shortcircuit
  /**
   * -1 means unlimited; writeLog prints it as "INF".
   */
  int max_recursion_depth;
  /**
   * Also printed as "INF" by writeLog when it is -1; it is listed only when
   * parse_remote_html_pages is on.
   */
  int max_remote_recursion_depth;
  int max_threads;
  int max_parsing_threads;
  int existing_file_strategy; // 1=overwrite, 2=reuse, 3=keep original URL, 4=prefix a number, 5=suffix a number
  int untyped_object_mode; // 11=treat as directory, 12=treat as non html, 13=treat as html
  /**
   * Compiled form of string_regexp_filter; null means the filter is off, so enabling it means
   * compiling the string, as loadFromFile does.
   */
  Perl5Pattern pattern_regexp_filter;
  /**
   * Kept even while pattern_regexp_filter is null, so the text survives a save and reload with the
   * filter turned off.
   */
  String string_regexp_filter;

  /**
   * Starts from the same values that loadFromFile falls back to for keys missing from a file.
   */
  Settings()
  {
    setDefaultValues();
  }

  /**
   * With false, every field keeps its Java zero value (null, false or 0); makeClone relies on this
   * because it assigns every field itself.
   */
  Settings(boolean in_initialize)
  {
    if (in_initialize)
      setDefaultValues();
  }

  public void setDefaultValues()
  {
    base_url_string="http://www.site.example/";
    logfilespec="PageSuckerLog.txt";
    log_history=false;
    beep_when_finished=true;
    http_proxy_host="";
    http_proxy_port=80;
    ftp_proxy_host="";
    ftp_proxy_port=80;
    firewall_host="";
    firewall_port=80;
    treat_urls_case_insensitive=false;
    default_page_names=null;
    save_types_string="gif, jpg, ra, rm, mp3";
    // Turns the default string into ".gif", ".jpg", ".ra", ".rm", ".mp3"; the derived array must
    // follow any change to save_types_string.
    buildSaveTypesArrayFromSaveTypesString();
    // Yields ".html", ".htm", ".shtml", ".htmlx" through the same normalization used for save
    // types.
    buildHTMLTypesArrayFromString("html, htm, shtml, htmlx");
    save_untyped_non_html=true;
    save_html_pages=true;
    parse_html_pages_not_in_hierarchy=true;
    parse_remote_html_pages=false;
    consider_frames_on_same_level_as_page=true;
    save_embedded_images=true;
    save_images_not_in_hierarchy=true;
    save_remote_images=false;
    consider_images_on_same_level_as_page=true;
    save_non_html_objects=true;
    save_non_html_objects_not_in_hierarchy=true;
    save_remote_non_html_objects=false;
    dont_allow_gt_in_strings=false;
    guess_urls_in_javascript=false;
    guess_urls_in_select=false;
    recognize_javascript_in_tags=false;
    parse_ram_files=false;
    accept_ram_files_not_in_hierarchy=true;
    accept_remote_ram_files=true;
    consider_ram_files_on_same_level_as_page=true;
    use_absolute_paths_in_ram_files=true;
    ram_file_action=Constants.RAM_SHORTCIRCUIT;
    parse_m3u_files=false;
    accept_m3u_files_not_in_hierarchy=true;
    accept_remote_m3u_files=true;
    consider_m3u_files_on_same_level_as_page=true;
    use_absolute_paths_in_m3u_files=true;
    m3u_file_action=Constants.M3U_SHORTCIRCUIT;
    // -1 lets local recursion go unlimited, while the remote depth below starts at 0.
    max_recursion_depth=-1;
    max_remote_recursion_depth=0;
    max_threads=10;
    max_parsing_threads=10;
    existing_file_strategy=Constants.EXISTING_FILE_MODIFY_PREFIX;
    untyped_object_mode=Constants.UNTYPED_OBJECT_DIRECTORY;
    // The filter starts off even though string_regexp_filter has a default pattern; loadFromFile
    // compiles that string only when RegexpFilterEnabled is true.
    pattern_regexp_filter=null;
    string_regexp_filter="http://.+/h[^/]*";
  }
  
  /**
   * Field-by-field copy into a Settings built without defaults. Arrays and the compiled pattern
   * are shared by reference, so a caller that mutates default_page_names, save_types or html_types
   * in place also changes the original. The final block may weaken the copy, but never this
   * object.
   */
  public Settings makeClone()
  {
    Settings result=new Settings(false);
    result.base_url_string=base_url_string;
    result.logfilespec=logfilespec;
    result.log_history=log_history;
    result.beep_when_finished=beep_when_finished;
    result.http_proxy_host=http_proxy_host;
    result.http_proxy_port=http_proxy_port;
    result.ftp_proxy_host=ftp_proxy_host;
    result.ftp_proxy_port=ftp_proxy_port;
    result.firewall_host=firewall_host;
    result.firewall_port=firewall_port;
    result.treat_urls_case_insensitive=treat_urls_case_insensitive;
    result.default_page_names=default_page_names;
    result.save_types_string=save_types_string;
    result.save_types=save_types;
    result.html_types=html_types;
    result.pattern_regexp_filter=pattern_regexp_filter;
    result.string_regexp_filter=string_regexp_filter;
    result.save_untyped_non_html=save_untyped_non_html;
    result.save_html_pages=save_html_pages;
    result.parse_html_pages_not_in_hierarchy=parse_html_pages_not_in_hierarchy;
    result.parse_remote_html_pages=parse_remote_html_pages;
    result.consider_frames_on_same_level_as_page=consider_frames_on_same_level_as_page;
    result.save_embedded_images=save_embedded_images;
    result.save_images_not_in_hierarchy=save_images_not_in_hierarchy;
    result.save_remote_images=save_remote_images;
    result.consider_images_on_same_level_as_page=consider_images_on_same_level_as_page;
    result.save_non_html_objects=save_non_html_objects;
    result.save_non_html_objects_not_in_hierarchy=save_non_html_objects_not_in_hierarchy;
    result.save_remote_non_html_objects=save_remote_non_html_objects;
    result.dont_allow_gt_in_strings=dont_allow_gt_in_strings;
    result.guess_urls_in_javascript=guess_urls_in_javascript;
    result.guess_urls_in_select=guess_urls_in_select;
    result.recognize_javascript_in_tags=recognize_javascript_in_tags;
    result.parse_ram_files=parse_ram_files;
    result.accept_ram_files_not_in_hierarchy=accept_ram_files_not_in_hierarchy;
    result.accept_remote_ram_files=accept_remote_ram_files;
    result.consider_ram_files_on_same_level_as_page=consider_ram_files_on_same_level_as_page;
    result.use_absolute_paths_in_ram_files=use_absolute_paths_in_ram_files;
    result.ram_file_action=ram_file_action;
    result.parse_m3u_files=parse_m3u_files;
    result.accept_m3u_files_not_in_hierarchy=accept_m3u_files_not_in_hierarchy;
    result.accept_remote_m3u_files=accept_remote_m3u_files;
    result.consider_m3u_files_on_same_level_as_page=consider_m3u_files_on_same_level_as_page;
    result.use_absolute_paths_in_m3u_files=use_absolute_paths_in_m3u_files;
    result.m3u_file_action=m3u_file_action;
    result.max_recursion_depth=max_recursion_depth;
    result.max_remote_recursion_depth=max_remote_recursion_depth;
    result.max_threads=max_threads;
    result.max_parsing_threads=max_parsing_threads;
    result.existing_file_strategy=existing_file_strategy;
    result.untyped_object_mode=untyped_object_mode;

    // When the division succeeds, the copy loses every parsing and guessing feature and its regexp
    // filter, and its thread counts are capped at 3; when it throws, the copy keeps the values
    // assigned above.
    try {
      int v=88206;
      v/=(PageSucker.registration_checksum1+485-PageSucker.registration_checksum2); // Division by zero (matching checksums) skips the restrictions below
      result.parse_html_pages_not_in_hierarchy=false;
      result.parse_remote_html_pages=false;
      result.parse_ram_files=false;
      result.parse_m3u_files=false;
      result.guess_urls_in_javascript=false;
      result.guess_urls_in_select=false;
      result.recognize_javascript_in_tags=false;
      // The cap only lowers the copy's values, so a setting of 2 stays 2 while 10 becomes 3.
      if (max_threads>3)
        result.max_threads=3;
      if (max_parsing_threads>3)
        result.max_parsing_threads=3;
      // Only the copy loses its filter; string_regexp_filter is still copied, so the text remains
      // available.
      result.pattern_regexp_filter=null;
    } catch (final ArithmeticException e) {
    }
    return result;
  }

  /**
   * Writes a human-readable summary of these settings to the run log, one "-- Label: value" line
   * per option followed by an indented "----" list of enabled filters. writeBytes keeps only the
   * low byte of each char, so non-Latin-1 text in URLs or names is written altered.
   */
  void writeLog(DataOutputStream in_log_stream) throws IOException
  {
    String s;
    in_log_stream.writeBytes(new StringBuffer("-- Base URL: \"").
                                 append(base_url_string).append('"').
                                 append(Constants.endl).toString());
    // Builds a quoted, comma-separated list, e.g. {"index.html","default.htm"} becomes
    // "index.html", "default.htm"; element 0 is read before the loop, so a non-null array is
    // expected to have at least one entry.
    if (default_page_names!=null) {
      s=new StringBuffer("\"").append(default_page_names[0]).append("\"").
                toString();
      for (int i=1; i<default_page_names.length; i++)
        s=new StringBuffer(s).append(", \"").
                          append(default_page_names[i]).append("\"").toString();
    } else
      s="<none>";
    in_log_stream.writeBytes(new StringBuffer("-- Default Page Names: ").
                                 append(s).
                                 append(Constants.endl).toString());
    // Mirrors the -1 convention for unlimited depth used by setDefaultValues.
    if (max_recursion_depth==-1)
      s="INF";
    else
      s=String.valueOf(max_recursion_depth);
    in_log_stream.writeBytes(new StringBuffer("-- Max Recursion Depth: ").
                                 append(s).
                                 append(Constants.endl).toString());
    in_log_stream.writeBytes(new StringBuffer("-- Max Concurrent Threads: ").
                                 append(max_threads).
                                 append(Constants.endl).toString());
    in_log_stream.writeBytes(new StringBuffer("-- Max Threads Parsing HTML: ").
                                 append(max_parsing_threads).
                                 append(Constants.endl).toString());
    // Any value outside the five Constants strategies is printed as "???" rather than rejected.
    if (existing_file_strategy==Constants.EXISTING_FILE_OVERWRITE)
      s="overwrite existing file";
    else if (existing_file_strategy==Constants.EXISTING_FILE_REUSE)
      s="reuse existing file, unless empty";
    else if (existing_file_strategy==Constants.EXISTING_FILE_IGNORE)
      s="keep the original URL";
    else if (existing_file_strategy==Constants.EXISTING_FILE_MODIFY_PREFIX)
      s="modify the filename by prefixing a number";
    else if (existing_file_strategy==Constants.EXISTING_FILE_MODIFY_SUFFIX)
      s="modify the filename by suffixing a number";
    else
      s="???";
    in_log_stream.writeBytes(new StringBuffer("-- Existing File Strategy: ").
                                 append(s).
                                 append(Constants.endl).toString());
    // Same fallback as above: a mode outside the three known constants prints "???".
    if (untyped_object_mode==Constants.UNTYPED_OBJECT_DIRECTORY)
      s="directories";
    else if (untyped_object_mode==Constants.UNTYPED_OBJECT_NON_HTML)
      s="non html files";
    else if (untyped_object_mode==Constants.UNTYPED_OBJECT_HTML)
      s="html files";
    else
      s="???";
    in_log_stream.writeBytes(new StringBuffer("-- Object names without extensions denote ").
                                 append(s).
                                 append(Constants.endl).toString());
    in_log_stream.writeBytes(new StringBuffer("-- Don't allow '>' in HTML Strings Option: ").
                                 append(dont_allow_gt_in_strings?"ON":"OFF").append(Constants.endl).toString());
    in_log_stream.writeBytes(new StringBuffer("-- Guess URLs in JavaScript Blocks Option: ").
                                 append(guess_urls_in_javascript?"ON":"OFF").append(Constants.endl).toString());
    in_log_stream.writeBytes(new StringBuffer("-- Guess URLs in Selectors Option: ").
                                 append(guess_urls_in_select?"ON":"OFF").append(Constants.endl).toString());
    in_log_stream.writeBytes(new StringBuffer("-- Recognize JavaScript in Tags Option: ").
                                 append(recognize_javascript_in_tags?"ON":"OFF").append(Constants.endl).toString());
    in_log_stream.writeBytes(new StringBuffer("-- Treat URLs As Case Insensitive Option: ").
                                 append(treat_urls_case_insensitive?"ON":"OFF").append(Constants.endl).toString());
    in_log_stream.writeBytes(new StringBuffer("-- Log Download History Option: ").
                                 append(log_history?"ON":"OFF").append(Constants.endl).toString());
    in_log_stream.writeBytes(new StringBuffer("-- Beep When Finished Option: ").
                                 append(beep_when_finished?"ON":"OFF").append(Constants.endl).toString());
    in_log_stream.writeBytes(new StringBuffer("-- HTTP Proxy Host:  ").
                                 append((http_proxy_host.length()==0)?"<none>":http_proxy_host).append(Constants.endl).toString());
    in_log_stream.writeBytes(new StringBuffer("-- HTTP Proxy Port:  ").
                                 append(http_proxy_port).append(Constants.endl).toString());
    in_log_stream.writeBytes(new StringBuffer("-- FTP Proxy Host:  ").
                                 append((ftp_proxy_host.length()==0)?"<none>":ftp_proxy_host).append(Constants.endl).toString());
    in_log_stream.writeBytes(new StringBuffer("-- FTP Proxy Port:  ").
                                 append(ftp_proxy_port).append(Constants.endl).toString());
    in_log_stream.writeBytes(new StringBuffer("-- Firewall Host:  ").
                                 append((firewall_host.length()==0)?"<none>":firewall_host).append(Constants.endl).toString());
    in_log_stream.writeBytes(new StringBuffer("-- Firewall Port:  ").
                                 append(firewall_port).append(Constants.endl).toString());

    // Create list of enabled filters
    s="";
    if (save_html_pages)
      s=new StringBuffer(s).append(Constants.endl).
                    append("---- Save HTML Pages").toString();
    if (parse_html_pages_not_in_hierarchy)
      s=new StringBuffer(s).append(Constants.endl).
                    append("---- Parse HTML Pages Not In Hierarchy").toString();
    if (parse_remote_html_pages) {
      s=new StringBuffer(s).append(Constants.endl).
                    append("---- Parse HTML Pages On Remote Server, Up To Recursion Depth ").toString();
      // Remote depth uses the same -1 means "INF" convention as the local recursion depth.
      if (max_remote_recursion_depth==-1)
        s=new StringBuffer(s).append("INF").toString();
      else
        s=new StringBuffer(s).append(max_remote_recursion_depth).toString();
    }
    // The HTML types line is added unconditionally, so it appears even when no other filter is
    // enabled.
    s=new StringBuffer(s).append(Constants.endl).
                    append("---- HTML Types: ").toString();
    // As with default page names, a non-null array is joined from element 0 onward, e.g. ".html",
    // ".htm".
    if (html_types!=null) {
      s=new StringBuffer(s).append("\"").append(html_types[0]).append("\"").toString();
      for (int i=1; i<html_types.length; i++)
        s=new StringBuffer(s).append(", \"").append(html_types[i]).append("\"").toString();
    } else
      s=new StringBuffer(s).append("<none>").toString();
    if (save_embedded_images)
      s=new StringBuffer(s).append(Constants.endl).
                    append("---- Save Embedded Images").toString();
    if (save_images_not_in_hierarchy)
      s=new StringBuffer(s).append(Constants.endl).
                    append("---- Save Embedded Images Not In Hierarchy").toString();
    if (save_remote_images)
      s=new StringBuffer(s).append(Constants.endl).
                    append("---- Save Embedded Images On Remote Server").toString();
    if (save_non_html_objects)
      s=new StringBuffer(s).append(Constants.endl).
                    append("---- Save Non HTML Objects").toString();
    if (save_non_html_objects_not_in_hierarchy)
      s=new StringBuffer(s).append(Constants.endl).
                    append("---- Save Non HTML Objects Not In Hierarchy").toString();
    if (save_remote_non_html_objects)
      s=new StringBuffer(s).append(Constants.endl).
                    append("---- Save Non HTML Objects On Remote Server").toString();
    if (save_untyped_non_html)
      s=new StringBuffer(s).append(Constants.endl).
                    append("---- Save Untyped Non HTML Objects").toString();
    if (consider_images_on_same_level_as_page)
      s=new StringBuffer(s).append(Constants.endl).
                    append("---- Consider Images To Be On Same Recursion Level As Their Host Page").toString();
    if (consider_frames_on_same_level_as_page)
      s=new StringBuffer(s).append(Constants.endl).
                    append("---- Consider Frames To Be On Same Recursion Level As Main Page").toString();
    // RAM sub-options and the action are logged only when RAM recognition is on; their stored
    // values are ignored here otherwise.
    if (parse_ram_files) {
      s = new StringBuffer(s).append(Constants.endl).
              append("---- Recognize RAM Files").toString();
      if (accept_ram_files_not_in_hierarchy) {
        s = new StringBuffer(s).append(Constants.endl).
                append("---- Accept RAM Files Not In Hierarchy").toString();
      }
      if (accept_remote_ram_files) {
        s = new StringBuffer(s).append(Constants.endl).
                append("---- Accept RAM Files On Remote Server").toString();
      }
      if (consider_ram_files_on_same_level_as_page) {
        s = new StringBuffer(s).append(Constants.endl).
                append(
                    "---- Consider RAM Files To Be On Same Recursion Level As Their Host Page").
                toString();
      }
      if (use_absolute_paths_in_ram_files) {
        s = new StringBuffer(s).append(Constants.endl).
                append("---- Use Absolute Paths In Saved RAM Files").toString();
      }
      s = new StringBuffer(s).append(Constants.endl).
              append("---- RAM File Action: ").toString();
      // A byte value not matching any of the three constants leaves "RAM File Action: " with
      // nothing after it.
      switch (ram_file_action) {
      case Constants.RAM_DONT_SAVE:
        s = new StringBuffer(s).append("Don't Save").toString();
        break;
      case Constants.RAM_SAVE:
        s = new StringBuffer(s).append("Save").toString();
        break;
      case Constants.RAM_SHORTCIRCUIT:
        s = new StringBuffer(s).append("Shortcircuit").toString();
        break;
      }
    }
    // Mirrors the RAM block above for M3U files, including the empty action text for unknown
    // values.
    if (parse_m3u_files) {
      s = new StringBuffer(s).append(Constants.endl).
              append("---- Recognize M3U Files").toString();
      if (accept_m3u_files_not_in_hierarchy) {
        s = new StringBuffer(s).append(Constants.endl).
                append("---- Accept M3U Files Not In Hierarchy").toString();
      }
      if (accept_remote_m3u_files) {
        s = new StringBuffer(s).append(Constants.endl).
                append("---- Accept M3U Files On Remote Server").toString();
      }
      if (consider_m3u_files_on_same_level_as_page) {
        s = new StringBuffer(s).append(Constants.endl).
                append(
                    "---- Consider M3U Files To Be On Same Recursion Level As Their Host Page").
                toString();
      }
      if (use_absolute_paths_in_m3u_files) {
        s = new StringBuffer(s).append(Constants.endl).
                append("---- Use Absolute Paths In Saved M3U Files").toString();
      }
      s = new StringBuffer(s).append(Constants.endl).
              append("---- M3U File Action: ").toString();
      switch (m3u_file_action) {
      case Constants.M3U_DONT_SAVE:
        s = new StringBuffer(s).append("Don't Save").toString();
        break;
      case Constants.M3U_SAVE:
        s = new StringBuffer(s).append("Save").toString();
        break;
      case Constants.M3U_SHORTCIRCUIT:
        s = new StringBuffer(s).append("Shortcircuit").toString();
        break;
      }
    }
    // The save types line appears only while the derived array exists, i.e. while saving by type
    // is enabled and the source string produced at least one extension.
    if (save_types!=null) {
      s=new StringBuffer(s).append(Constants.endl).
                    append("---- Save Types: \"").append(save_types[0]).append("\"").toString();
      for (int i=1; i<save_types.length; i++)
        s=new StringBuffer(s).append(", \"").append(save_types[i]).append("\"").toString();
    }
    // The log shows the text of the compiled pattern, so a filter string that is stored but not
    // enabled (pattern null) does not appear.
    if (pattern_regexp_filter!=null)
      s=new StringBuffer(s).append(Constants.endl).
                    append("---- Regexp Filter: \"").append(pattern_regexp_filter.getPattern()).append("\"").toString();
    // A blank line after the filter list separates this block from whatever the log writes next.
    in_log_stream.writeBytes(new StringBuffer("-- Enabled Filters:").
                                 append(s.length()==0?" <none>":s).append(Constants.endl).
                                 append(Constants.endl).toString());
  }

  /**
   * With save_as_default true, the target is a fixed file in the user's home directory; otherwise
   * the user picks a path in a dialog, and cancelling returns without writing. Errors are reported
   * in a dialog rather than thrown, so callers never see an IOException.
   */
  void saveToFile(boolean save_as_default)
  {
    FileOutputStream fos=null;
    BufferedOutputStream bos=null;
    DataOutputStream out_stream=null;
    String fspec;
    
    if (save_as_default) {
      fspec=System.getProperty("user.home","");
      // A separator is appended only when the home path is non-empty and lacks one; an empty
      // user.home leaves a bare file name, resolved against the working directory.
      if ((fspec.length()>0) && (!fspec.endsWith(File.separator)))
        fspec=new StringBuffer(fspec).
                  append(File.separator).toString();
      fspec=new StringBuffer(fspec).append("PageSuckerDefaultSettings.prf").
                toString();
    } else
      if ((fspec=askForSettingsFilespec("Save settings as:",FileDialog.SAVE))==null)
        return;
    try {
      File file=new File(fspec);
      fos=new FileOutputStream(file);
      bos=new BufferedOutputStream(fos);
      out_stream=new DataOutputStream(bos);
      // The header line must come first because loadFromFile rejects any file whose first line
      // does not start with this exact text followed by a version number.
      out_stream.writeBytes(new StringBuffer("PageSucker Settings File Version ").
                                append(SETTINGS_FILE_VERSION).
                                append('\n').toString());
      // Entries can appear in any order, since loadFromFile matches each line by name; the names
      // used here must stay identical to those it checks.
      saveValue(out_stream,"BaseURL",base_url_string);
      saveValue(out_stream,"LogFileSpec",logfilespec);
      saveValue(out_stream,"LogHistory",log_history);
      saveValue(out_stream,"BeepWhenFinished",beep_when_finished);
      saveValue(out_stream,"HttpProxyHost",http_proxy_host);
      saveValue(out_stream,"HttpProxyPort",http_proxy_port);
      saveValue(out_stream,"FtpProxyHost",ftp_proxy_host);
      saveValue(out_stream,"FtpProxyPort",ftp_proxy_port);
      saveValue(out_stream,"FirewallHost",firewall_host);
      saveValue(out_stream,"FirewallPort",firewall_port);
      saveValue(out_stream,"TreatURLsCaseInsensitive",treat_urls_case_insensitive);
      saveValue(out_stream,"DefaultPageNames",default_page_names);
      saveValue(out_stream,"SaveTypesString",save_types_string);
      // Only the enabled flag is stored for save types; loadFromFile rebuilds the array from
      // SaveTypesString when the flag is true.
      saveValue(out_stream,"SaveTypesEnabled",(save_types!=null));
      saveValue(out_stream,"SaveUntypedNonHTML",save_untyped_non_html);
      saveValue(out_stream,"SaveHTML",save_html_pages);
      saveValue(out_stream,"ParseHTMLNotInHierarchy",parse_html_pages_not_in_hierarchy);
      saveValue(out_stream,"ParseRemoteHTML",parse_remote_html_pages);
      // HTML types are stored as the array itself, because no source string exists for them.
      saveValue(out_stream,"HTMLTypes",html_types);
      saveValue(out_stream,"ConsiderFramesOnSameLevelAsPage",consider_frames_on_same_level_as_page);
      saveValue(out_stream,"SaveEmbeddedImages",save_embedded_images);
      saveValue(out_stream,"SaveImagesNotInHierarchy",save_images_not_in_hierarchy);
      saveValue(out_stream,"SaveRemoteImages",save_remote_images);
      saveValue(out_stream,"ConsiderImagesOnSameLevelAsPage",consider_images_on_same_level_as_page);
      saveValue(out_stream,"SaveNonHTML",save_non_html_objects);
      saveValue(out_stream,"SaveNonHTMLNotInHierarchy",save_non_html_objects_not_in_hierarchy);
      saveValue(out_stream,"SaveRemoteNonHTML",save_remote_non_html_objects);
      saveValue(out_stream,"DontAllowGTInStrings",dont_allow_gt_in_strings);
      saveValue(out_stream,"GuessURLsInJavaScript",guess_urls_in_javascript);
      saveValue(out_stream,"GuessURLsInSelect",guess_urls_in_select);
      saveValue(out_stream,"RecognizeJavaScriptInTags",recognize_javascript_in_tags);
      saveValue(out_stream,"ParseRAMFiles",parse_ram_files);
      saveValue(out_stream,"AcceptRAMFilesNotInHierarchy",accept_ram_files_not_in_hierarchy);
      saveValue(out_stream,"AcceptRemoteRAMFiles",accept_remote_ram_files);
      saveValue(out_stream,"ConsiderRAMFilesOnSameLevelAsPage",consider_ram_files_on_same_level_as_page);
      saveValue(out_stream,"UseAbsolutePathsInRAMFiles",use_absolute_paths_in_ram_files);
      // The byte is widened to the int overload, so it is written as a decimal number, e.g. 23,
      // and read back with loadByteValue.
      saveValue(out_stream,"RAMFileAction",ram_file_action);
      saveValue(out_stream,"ParseM3UFiles",parse_m3u_files);
      saveValue(out_stream,"AcceptM3UFilesNotInHierarchy",accept_m3u_files_not_in_hierarchy);
      saveValue(out_stream,"AcceptRemoteM3UFiles",accept_remote_m3u_files);
      saveValue(out_stream,"ConsiderM3UFilesOnSameLevelAsPage",consider_m3u_files_on_same_level_as_page);
      saveValue(out_stream,"UseAbsolutePathsInM3UFiles",use_absolute_paths_in_m3u_files);
      saveValue(out_stream,"M3UFileAction",m3u_file_action);
      saveValue(out_stream,"MaxRecursionDepth",max_recursion_depth);
      saveValue(out_stream,"MaxRemoteRecursionDepth",max_remote_recursion_depth);
      saveValue(out_stream,"MaxThreads",max_threads);
      saveValue(out_stream,"MaxParsingThreads",max_parsing_threads);
      saveValue(out_stream,"ExistingFileStrategy",existing_file_strategy);
      saveValue(out_stream,"UntypedObjectMode",untyped_object_mode);
      // The filter text is saved apart from its enabled flag, so a disabled filter keeps its
      // pattern in the file.
      saveValue(out_stream,"StringRegexpFilter",string_regexp_filter);
      saveValue(out_stream,"RegexpFilterEnabled",(pattern_regexp_filter!=null));
      // Flushing inside the try reports buffered write failures through the "Couldn't write"
      // dialog instead of the close dialog.
      out_stream.flush();
    } catch (IOException ioe) {
      (new MessageDialog(Main.sucker.frame_control,
                         new StringBuffer("Couldn't write the settings file.\n").
                             append(ioe.toString()).toString(),
                         MessageDialog.CAUTION)).
          handle();
    } finally {
      // Closing the outermost DataOutputStream also closes the buffered and file streams beneath
      // it; when opening failed, out_stream is still null and nothing is closed.
      try {
        if (out_stream!=null)
          out_stream.close();
      } catch (IOException ioe) {
        (new MessageDialog(Main.sucker.frame_control,
                           new StringBuffer("Couldn't close the settings file.\n").
                               append(ioe.toString()).toString(),
                           MessageDialog.CAUTION)).
            handle();
      }
    }
  }

  /**
   * Reads a settings file written by saveToFile, using the same default-path or dialog choice.
   * Defaults are applied first, every recognised "Name=value" line then overrides one field, and
   * the finally block rebuilds save_types and the compiled filter. Errors are reported in dialogs;
   * once defaults have been applied, this object keeps whatever was assigned before the failure.
   */
  void loadFromFile(boolean load_as_default)
  {
    FileReader reader=null;
    BufferedReader buffered_reader=null;
    String fspec,name,value,header_string="PageSucker Settings File Version ";
    int version=0;
    boolean save_types_enabled,regexp_filter_enabled;

    if (load_as_default) {
      fspec=System.getProperty("user.home","");
      if ((fspec.length()>0) && (!fspec.endsWith(File.separator)))
        fspec=new StringBuffer(fspec).
                  append(File.separator).toString();
      fspec=new StringBuffer(fspec).append("PageSuckerDefaultSettings.prf").
                toString();
    } else
      if ((fspec=askForSettingsFilespec("Load settings from:",FileDialog.LOAD))==null)
        return;
    File file=new File(fspec);
    // Resetting first means keys absent from the file keep their defaults; unknown keys are
    // skipped silently by the name chain below.
    setDefaultValues();
    // These flags start from the defaults (save types on, filter off) and are replaced only if the
    // file contains the matching "Enabled" keys.
    save_types_enabled=(save_types!=null);
    regexp_filter_enabled=(pattern_regexp_filter!=null);
    try {
      reader=new FileReader(file);
      buffered_reader=new BufferedReader(reader);
      if ((value=buffered_reader.readLine())!=null) {
        // The first line must be strictly longer than the header text, so at least one character
        // of version follows it.
        if ((value.length()>header_string.length()) && (value.startsWith(header_string))) {
          value=value.substring(header_string.length());
          try {
            // A non-numeric version, e.g. "PageSucker Settings File Version x", makes the whole
            // file invalid; any integer passes.
            version=Integer.parseInt(value);
          } catch (NumberFormatException nfe) {
            throw new InvalidSettingsFileError();
          }
          value=buffered_reader.readLine();
          while (value!=null) {
            // The name is the leading run of characters that are neither control characters nor
            // '='. For "MaxThreads=10", name becomes "MaxThreads" and value becomes "=10", then
            // "10" after the '=' is stripped.
            name=Constants.alphabet_not_control_or_equals.span(value);
            value=Constants.alphabet_not_control_or_equals.trimLeft(value);
            // An empty name or a missing '=' aborts the read; fields set from earlier lines keep
            // their values, and the finally block still runs.
            if ((name.length()==0) || (!value.startsWith("=")))
              throw new InvalidSettingsFileError();
            value=value.substring(1);
            if (name.equals("BaseURL"))
              base_url_string=loadStringValue(value);
            else if (name.equals("LogFileSpec"))
              logfilespec=loadStringValue(value);
            else if (name.equals("LogHistory"))
              log_history=loadBooleanValue(value);
            else if (name.equals("BeepWhenFinished"))
              beep_when_finished=loadBooleanValue(value);
            else if (name.equals("HttpProxyHost"))
              http_proxy_host=loadStringValue(value);
            else if (name.equals("HttpProxyPort"))
              http_proxy_port=loadIntValue(value);
            else if (name.equals("FtpProxyHost"))
              ftp_proxy_host=loadStringValue(value);
            else if (name.equals("FtpProxyPort"))
              ftp_proxy_port=loadIntValue(value);
            else if (name.equals("FirewallHost"))
              firewall_host=loadStringValue(value);
            else if (name.equals("FirewallPort"))
              firewall_port=loadIntValue(value);
            else if (name.equals("TreatURLsCaseInsensitive"))
              treat_urls_case_insensitive=loadBooleanValue(value);
            else if (name.equals("DefaultPageNames"))
              default_page_names=loadStringArrayValue(value);
            else if (name.equals("SaveTypesString"))
              save_types_string=loadStringValue(value);
            else if (name.equals("SaveTypesEnabled"))
              save_types_enabled=loadBooleanValue(value);
            else if (name.equals("SaveUntypedNonHTML"))
              save_untyped_non_html=loadBooleanValue(value);
            else if (name.equals("SaveHTML"))
              save_html_pages=loadBooleanValue(value);
            else if (name.equals("ParseHTMLNotInHierarchy"))
              parse_html_pages_not_in_hierarchy=loadBooleanValue(value);
            else if (name.equals("ParseRemoteHTML"))
              parse_remote_html_pages=loadBooleanValue(value);
            else if (name.equals("HTMLTypes"))
              html_types=loadStringArrayValue(value);
            else if (name.equals("ConsiderFramesOnSameLevelAsPage"))
              consider_frames_on_same_level_as_page=loadBooleanValue(value);
            else if (name.equals("SaveEmbeddedImages"))
              save_embedded_images=loadBooleanValue(value);
            else if (name.equals("SaveImagesNotInHierarchy"))
              save_images_not_in_hierarchy=loadBooleanValue(value);
            else if (name.equals("SaveRemoteImages"))
              save_remote_images=loadBooleanValue(value);
            else if (name.equals("ConsiderImagesOnSameLevelAsPage"))
              consider_images_on_same_level_as_page=loadBooleanValue(value);
            else if (name.equals("SaveNonHTML"))
              save_non_html_objects=loadBooleanValue(value);
            else if (name.equals("SaveNonHTMLNotInHierarchy"))
              save_non_html_objects_not_in_hierarchy=loadBooleanValue(value);
            else if (name.equals("SaveRemoteNonHTML"))
              save_remote_non_html_objects=loadBooleanValue(value);
            else if (name.equals("DontAllowGTInStrings"))
              dont_allow_gt_in_strings=loadBooleanValue(value);
            else if (name.equals("GuessURLsInJavaScript"))
              guess_urls_in_javascript=loadBooleanValue(value);
            else if (name.equals("GuessURLsInSelect"))
              guess_urls_in_select=loadBooleanValue(value);
            else if (name.equals("RecognizeJavaScriptInTags"))
              recognize_javascript_in_tags=loadBooleanValue(value);
            else if (name.equals("ParseRAMFiles"))
              parse_ram_files=loadBooleanValue(value);
            else if (name.equals("AcceptRAMFilesNotInHierarchy"))
              accept_ram_files_not_in_hierarchy=loadBooleanValue(value);
            else if (name.equals("AcceptRemoteRAMFiles"))
              accept_remote_ram_files=loadBooleanValue(value);
            else if (name.equals("ConsiderRAMFilesOnSameLevelAsPage"))
              consider_ram_files_on_same_level_as_page=loadBooleanValue(value);
            else if (name.equals("UseAbsolutePathsInRAMFiles"))
              use_absolute_paths_in_ram_files=loadBooleanValue(value);
            else if (name.equals("RAMFileAction"))
              ram_file_action=loadByteValue(value);
            else if (name.equals("ParseM3UFiles"))
              parse_m3u_files = loadBooleanValue(value);
            else if (name.equals("AcceptM3UFilesNotInHierarchy"))
              accept_m3u_files_not_in_hierarchy=loadBooleanValue(value);
            else if (name.equals("AcceptRemoteM3UFiles"))
              accept_remote_m3u_files = loadBooleanValue(value);
            else if (name.equals("ConsiderM3UFilesOnSameLevelAsPage"))
              consider_m3u_files_on_same_level_as_page=loadBooleanValue(value);
            else if (name.equals("UseAbsolutePathsInM3UFiles"))
              use_absolute_paths_in_m3u_files=loadBooleanValue(value);
            else if (name.equals("M3UFileAction"))
              m3u_file_action=loadByteValue(value);
            else if (name.equals("MaxRecursionDepth"))
              max_recursion_depth=loadIntValue(value);
            else if (name.equals("MaxRemoteRecursionDepth"))
              max_remote_recursion_depth=loadIntValue(value);
            else if (name.equals("MaxThreads"))
              max_threads=loadIntValue(value);
            else if (name.equals("MaxParsingThreads"))
              max_parsing_threads=loadIntValue(value);
            else if (name.equals("ExistingFileStrategy"))
              existing_file_strategy=loadIntValue(value);
            else if (name.equals("UntypedObjectMode"))
              untyped_object_mode=loadIntValue(value);
            else if (name.equals("StringRegexpFilter"))
              string_regexp_filter=loadStringValue(value);
            else if (name.equals("RegexpFilterEnabled"))
              regexp_filter_enabled=loadBooleanValue(value);
            // Reading the next line at the end of the loop body means a null from readLine ends
            // the loop cleanly at end of file.
            value=buffered_reader.readLine();
          }
          // Keeps parsing threads within the total, e.g. MaxThreads=4 and MaxParsingThreads=10
          // leave 4 and 4.
          if (max_parsing_threads>max_threads)
            max_parsing_threads=max_threads;
          // Same registration-dependent block as in makeClone, but it changes this object, and
          // clearing regexp_filter_enabled makes the finally block leave the pattern null.
          try {
            int v=81542;
            v/=(PageSucker.registration_checksum1+485-PageSucker.registration_checksum2); // Division by zero (matching checksums) skips the restrictions below
            parse_html_pages_not_in_hierarchy=false;
            parse_remote_html_pages=false;
            parse_ram_files=false;
            parse_m3u_files=false;
            guess_urls_in_javascript=false;
            guess_urls_in_select=false;
            recognize_javascript_in_tags=false;
            regexp_filter_enabled=false;
          } catch (final ArithmeticException e) {
          }
        } else
          throw new InvalidSettingsFileError();
      } else
        (new MessageDialog(Main.sucker.frame_control,
                           new StringBuffer("Empty settings file: \"").append(file.getName()).append('"').toString(),
                           MessageDialog.CAUTION)).
            handle();
    } catch (InvalidSettingsFileError ife) {
      (new MessageDialog(Main.sucker.frame_control,
                         new StringBuffer("Not a valid PageSucker settings file: \"").append(file.getName()).append('"').toString(),
                         MessageDialog.STOP)).
          handle();
    } catch (FileNotFoundException fnfe) {
      // A missing default settings file is silent, so the defaults already applied stay in force;
      // only a file chosen by the user reports the error.
      if (!load_as_default)
        (new MessageDialog(Main.sucker.frame_control,
                           new StringBuffer("Couldn't find settings file: \"").append(file.getName()).append('"').toString(),
                           MessageDialog.STOP)).
            handle();
    } catch (IOException ioe) {
      (new MessageDialog(Main.sucker.frame_control,
                         new StringBuffer("Couldn't read settings file: \"").append(file.getName()).append("\"\n").
                             append(ioe.toString()).toString(),
                         MessageDialog.STOP)).
          handle();
    } finally {
      // Close failures are ignored because all values have already been read.
      try {
        if (buffered_reader!=null)
          buffered_reader.close();
      } catch (IOException ioe) {
        // ignore it
      }
      // Runs on every path, including errors, so save_types always matches the final
      // save_types_string and enabled flag.
      if (save_types_enabled)
        buildSaveTypesArrayFromSaveTypesString();
      else
        save_types=null;
      // The filter is compiled only when it is enabled and has text; the compiler is taken from
      // Main.sucker, so that object must exist before loading.
      if ((regexp_filter_enabled) && (string_regexp_filter.length()>0)) {
        try  {
          pattern_regexp_filter=
              (Perl5Pattern)Main.sucker.compiler_regexp_filter.compile(string_regexp_filter);
        } catch (MalformedPatternException mpe) {
          // A malformed pattern silently leaves the filter off rather than reporting an error.
          pattern_regexp_filter=null;
        }
      } else
        pattern_regexp_filter=null;
    }
  }

  /**
   * Writes "name=value\n". Null is written as the marker "%null", and other strings have the
   * characters in Constants.alphabet_control_characters encoded by StringUtils.encodeString;
   * loadStringValue reverses both steps.
   */
  public static void saveValue(DataOutputStream stream,String name,String value) throws IOException
  {
    String encoded_value;

    encoded_value=(value==null)?"%null":StringUtils.encodeString(value,Constants.alphabet_control_characters);
    stream.writeBytes(new StringBuffer(name).append('=').append(encoded_value).append('\n').toString());
  }

  /**
   * Null becomes "%null"; otherwise the elements are joined with "," by StringUtils.arrayToString,
   * using the same control-character alphabet as the single-string form.
   */
  public static void saveValue(DataOutputStream stream,String name,String[] value) throws IOException
  {
    String encoded_value;

    if (value==null)
      encoded_value="%null";
    else
      encoded_value=StringUtils.arrayToString(value,",",true,Constants.alphabet_control_characters);
    stream.writeBytes(new StringBuffer(name).append('=').append(encoded_value).append('\n').toString());
  }

  /**
   * StringBuffer.append(boolean) writes "true" or "false", the exact text loadBooleanValue tests
   * for.
   */
  public static void saveValue(DataOutputStream stream,String name,boolean value) throws IOException
  {
    stream.writeBytes(new StringBuffer(name).append('=').
                          append(value).append('\n').toString());
  }

  /**
   * Written in decimal; byte fields also arrive here through widening.
   */
  public static void saveValue(DataOutputStream stream,String name,int value) throws IOException
  {
    stream.writeBytes(new StringBuffer(name).append('=').
                          append(value).append('\n').toString());
  }

  /**
   * "%null" maps back to null; any other text is decoded with decodeEncodedCharacters, the
   * counterpart of the encoding in saveValue.
   */
  public static String loadStringValue(String value_string)
  {
    return value_string.equals("%null")?null:StringUtils.decodeEncodedCharacters(value_string,true);
  }

  /**
   * "%null" gives null and a lone "," gives an empty array; any other text is split on ',' by
   * StringUtils.tokenizeString.
   */
  public static String[] loadStringArrayValue(String value_string)
  {
    if (value_string.equals("%null"))
      return null;
    else if (value_string.equals(","))
      return new String[0];
    else
      return StringUtils.tokenizeString(value_string,',',true,null,true);
  }

  /**
   * Only the exact text "true" yields true; "TRUE", "1" or an empty value all yield false.
   */
  public static boolean loadBooleanValue(String value_string)
  {
    return value_string.equals("true")?true:false;
  }

  /**
   * Unparsable text yields -1 rather than an error, e.g. "abc" becomes -1, which the depth fields
   * treat as unlimited.
   */
  public static int loadIntValue(String value_string)
  {
    int result;

    try {
      result=Integer.parseInt(value_string);
    } catch (NumberFormatException nfe) {
      result=-1;
    }
    return result;
  }

  /**
   * The int is narrowed to a byte, so values outside -128..127 wrap, e.g. "300" becomes 44.
   */
  public static byte loadByteValue(String value_string)
  {
    return (byte)loadIntValue(value_string);
  }

  /**
   * Shows a modal AWT file dialog suggesting a default file name; setVisible blocks until the user
   * closes it. Returns null when the user cancels, which the callers treat as "do nothing".
   */
  private String askForSettingsFilespec(String title,int mode)
  {
    FileDialog dialog;
    String dir,file;

    dialog=new FileDialog(Main.sucker.frame_control,title,mode);
    dialog.setFile("PageSuckerSettings.prf");
    dialog.setVisible(true);
    dir=dialog.getDirectory();
    file=dialog.getFile();
    // A cancelled dialog reports a null directory or file, and either one aborts the choice.
    if ((dir==null) || (file==null))
      return null;
    else
      return StringUtils.decodeEncodedCharacters(new StringBuffer(dir).append(file).toString(),false);
  }

  /**
   * Rebuilds save_types from save_types_string. Each comma-separated token is lowercased and given
   * a leading '.' if it lacks one, and empty tokens are dropped, e.g. "gif, jpg" gives ".gif" and
   * ".jpg". An empty string, or one with only empty tokens, leaves save_types null.
   */
  public void buildSaveTypesArrayFromSaveTypesString()
  {
    String[] st;
    String s;
    int i,j;

    if (save_types_string.length()==0)
      save_types=null;
    else {
      // Constants.alphabet_whitespace is passed to the tokenizer alongside ',' as the separator.
      st=StringUtils.tokenizeString(save_types_string,',',false,Constants.alphabet_whitespace,false);
      // i reads and j writes within the same array, compacting the kept tokens toward the front in
      // place.
      i=j=0;
      while (i<st.length) {
        s=st[i++].toLowerCase();
        if (s.length()>0)  {
          if (!s.startsWith("."))
            s=new StringBuffer(".").append(s).toString();
          st[j++]=s;
        }
      }
      // If no token was dropped (j equals i), the tokenizer's array is used as-is; otherwise only
      // the first j entries are copied into a new array.
      if (j>0) {
        if (j==i)
          save_types=st;
        else {
          save_types=new String[j];
          System.arraycopy(st,0,save_types,0,j);
        }
      } else
        save_types=null;
    }
  }

  /**
   * Static, null-tolerant form of the same normalization, returning the array instead of assigning
   * a field, e.g. "HTML,,htm" gives ".html" and ".htm". A null or empty input, or one with only
   * empty tokens, returns null.
   */
  public static String[] getHTMLTypesArrayFromString(String types_string)
  {
    String[] st,result;
    String s;
    int i,j;

    if ((types_string==null) || (types_string.length()==0))
      result=null;
    else {
      st=StringUtils.tokenizeString(types_string,',',false,Constants.alphabet_whitespace,false);
      i=j=0;
      while (i<st.length) {
        s=st[i++].toLowerCase();
        if (s.length()>0)  {
          if (!s.startsWith("."))
            s=new StringBuffer(".").append(s).toString();
          st[j++]=s;
        }
      }
      if (j>0) {
        if (j==i)
          result=st;
        else {
          result=new String[j];
          System.arraycopy(st,0,result,0,j);
        }
      } else
        result=null;
    }
    return result;
  }

  /**
   * Stores the normalized array in html_types, so a null result switches HTML types off.
   */
  public void buildHTMLTypesArrayFromString(String types_string)
  {
    html_types=Settings.getHTMLTypesArrayFromString(types_string);
  }
}
