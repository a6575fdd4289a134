/*
 * Rewrites one fetched page while collecting the links it holds, by overriding the tag, link and
 * status hooks of Parser. tagAction is called with each opened tag's keyword and reads the
 * attributes it cares about. It passes their values to handleLink, handleImage or the JavaScript
 * scanners, and these pass guessed string literals back into handleLink. handleLink and
 * handleImage decide from recursion level, file type, host, hierarchy and filter settings whether
 * to hand the URL to Main.sucker.createParserForPage; otherwise they write the URL back
 * themselves. Shared state is the inherited in_stream, out_stream (null means nothing is written),
 * base_url, m_recursion_level and aborter, plus the global Main.sucker.working_settings.
 */
package jfr.pagesucker;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternMatcherInput;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;
import org.apache.oro.text.regex.Perl5Pattern;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

import jfr.html.Parser;
import jfr.html.parser.AuthorizationErr;
import jfr.html.parser.HostNotFoundException;
import jfr.html.parser.Keyword;
import jfr.html.parser.PageNotFoundException;
import jfr.html.parser.Problem;
import jfr.util.Aborter;
import jfr.util.Alphabet;
import jfr.util.AlphabetException;
import jfr.util.FileSet;
import jfr.util.ModifiableInteger;
import jfr.util.StackInputStream;
import jfr.util.UserAbortException;

import unnamed.Main;

/**
 * Grabs all links from a file.
 */
public class SuckerParser extends Parser {

  /**
   * Characters that handleJavaScript copies through unexamined: those of alphabet_not_tag_start
   * without the two quote characters and '/', so a skip stops before any string literal or
   * possible comment.
   */
  protected static Alphabet alphabet_not_javascript_special;
  /**
   * Characters of a tag name read after '<' inside a script; quotes and '<' end the name, so
   * "/script" can be compared as a whole.
   */
  protected static Alphabet alphabet_js_tag;
  /**
   * Every character except the single quote; spanning it reads the body of a '...' literal up to,
   * but not including, its closing quote.
   */
  protected static Alphabet alphabet_single_quoted_string;
  /**
   * Letters, digits and common URL punctuation; a string made only of these is taken as a possible
   * URL, so "img/a.gif" qualifies while "hello world" fails on its space.
   */
  protected static Alphabet alphabet_url_characters;
  protected static Alphabet alphabet_not_star;
  /**
   * Same set as alphabet_single_quoted_string; skipped backwards to copy the text between
   * single-quoted literals of an attribute value.
   */
  protected static Alphabet alphabet_not_single_quote;
  /**
   * Case-insensitive match of a line holding "-->", optional blanks or tabs, then a </script...>
   * tag; the leading ".*" lets the marker sit anywhere in the line.
   */
  protected static Pattern pattern_javascript_close_tag;

  /**
   * Initializes the static alphabets and patterns.
   */
  static {
    // Any failure while building these shared alphabets or the pattern ends the process with
    // status 1, since every parser instance relies on them.
    try {
      alphabet_not_javascript_special = new Alphabet(alphabet_not_tag_start);
      alphabet_not_javascript_special.sub("'\"/");
      alphabet_js_tag = new Alphabet(alphabet_not_tag_end_or_whitespace);
      alphabet_js_tag.sub("'\"<");
      // Built from the single quote and then inverted, giving all characters but that quote.
      alphabet_single_quoted_string = new Alphabet('\'');
      alphabet_single_quoted_string.invert();
      alphabet_url_characters = new Alphabet('A', 'Z');
      alphabet_url_characters.add(new Alphabet('a', 'z'));
      alphabet_url_characters.add("0123456789$-_.+!,*()'%/:#?;=&@");
      alphabet_not_star = new Alphabet('*');
      alphabet_not_star.invert();
      alphabet_not_single_quote = new Alphabet('\'');
      alphabet_not_single_quote.invert();
      // Compiled once here because Perl5Pattern objects can be shared, while each scan creates its
      // own Perl5Matcher.
      Perl5Compiler compiler = new Perl5Compiler();
      pattern_javascript_close_tag = (Perl5Pattern) compiler
          .compile(".*-->[ \t]*</script[^>]*>",
              Perl5Compiler.CASE_INSENSITIVE_MASK);
    } catch (AlphabetException e) {
      e.printStackTrace();
      System.exit(1);
    } catch (MalformedPatternException e) {
      e.printStackTrace();
      System.exit(1);
    }
  }

  /**
   * Constructs a new parser for the page at the given url.
   */
  public SuckerParser(URL url, String ref_url_string,
      String[] default_page_names, String save_dir, byte in_file_kind,
      boolean in_use_absolute_paths_in_ram_files,
      boolean in_use_absolute_paths_in_m3u_files,
      ModifiableInteger existing_file_strategy, FileSet files_in_use,
      Aborter the_aborter, int in_recursion_level,
      boolean in_dont_allow_gt_in_strings) throws IOException, Problem {
    // All settings pass unchanged to Parser; this class adds no state of its own.
    super(url, ref_url_string, default_page_names, save_dir, in_file_kind,
        in_use_absolute_paths_in_ram_files, in_use_absolute_paths_in_m3u_files,
        existing_file_strategy, files_in_use, the_aborter, in_recursion_level,
        in_dont_allow_gt_in_strings);
  }

  /**
   * A and AREA loop until findKeywordPairsInTag returns -1, so HREF and several event attributes
   * in one tag are all handled; the other cases act only on the first matching pair and then call
   * skipToEndOfTag themselves.
   */
  protected void tagAction(Keyword kw) throws IOException, UserAbortException {
    int pair_kind;

    switch (kw.getKind()) {
      case Keyword.KW_A:
      case Keyword.KW_AREA: {
        // Pairs of attribute and equals sign; HREF is a link value, and the event attributes
        // are handed to the single-line JavaScript handler when that option is on.
        int keyword_pairs[] = { Keyword.KW_HREF, Keyword.KW_EQUALS, Keyword.KW_ONMOUSEOUT, Keyword.KW_EQUALS,
            Keyword.KW_ONMOUSEOVER, Keyword.KW_EQUALS, Keyword.KW_ONCLICK, Keyword.KW_EQUALS };
        // The returned value is the kind of the attribute keyword found, which tells HREF apart
        // from the event attributes.
        while ((pair_kind = findKeywordPairsInTag(true, keyword_pairs)) != -1) {
          if (pair_kind == Keyword.KW_HREF) {
            // Passing null makes handleLink read the attribute value itself with getString.
            handleLink(null, false);
          } else if (Main.sucker.working_settings.recognize_javascript_in_tags) {
            handleSingleLineJavaScript();
          }
        }
        break;
      }
      // IMG SRC and BODY BACKGROUND share handleImage, so background pictures follow the same
      // image saving rules.
      case Keyword.KW_IMG:
        if (findKeywordPairsInTag(true, Keyword.KW_SRC, Keyword.KW_EQUALS) != -1) {
          handleImage();
          skipToEndOfTag(true);
        }
        break;
      case Keyword.KW_BODY:
        if (findKeywordPairsInTag(true, Keyword.KW_BACKGROUND, Keyword.KW_EQUALS) != -1) {
          handleImage();
          skipToEndOfTag(true);
        }
        break;
      // A frame source counts as a link with is_frame set, which lets it stay on the page's level
      // when consider_frames_on_same_level_as_page is on.
      case Keyword.KW_FRAME:
        if (findKeywordPairsInTag(true, Keyword.KW_SRC, Keyword.KW_EQUALS) != -1) {
          handleLink(null, true);
          skipToEndOfTag(true);
        }
        break;
      case Keyword.KW_BASE:
        if (findKeywordPairsInTag(true, Keyword.KW_HREF, Keyword.KW_EQUALS, false) != -1) {
          // Control characters are removed before parsing, so a value with an embedded line break
          // still forms a URL.
          String base_string = Parser.alphabet_control_characters
              .clean(getString());
          try {
            // Apply new base_url to all following relative links
            base_url = new URL(base_string);
          } catch (MalformedURLException e) {
          }
          skipToEndOfTag(true);
        }
        break;
      case Keyword.KW_SCRIPT: {
        // Set by a LANGUAGE value whose lower-case form starts with "javascript", e.g.
        // "JavaScript1.2"; it decides both how an SRC file is included and whether the inline body
        // is scanned.
        boolean javascript_found = false;
        String include_url_string = null;
        URL include_url = null;

        int keyword_pairs[] = { Keyword.KW_LANGUAGE, Keyword.KW_EQUALS, Keyword.KW_SRC, Keyword.KW_EQUALS };
        // Several SRC attributes in one tag leave only the last resolved URL in include_url.
        while ((pair_kind = findKeywordPairsInTag(true, keyword_pairs, false)) != -1) {
          if (pair_kind == Keyword.KW_LANGUAGE) {
            // LANGUAGE command found
            if (out_stream != null) {
              out_stream.writeBytes("LANGUAGE=");
            }
            String script_name = getString().toLowerCase();
            if (script_name.startsWith("javascript")) {
              if (out_stream != null) {
                out_stream.writeBytes(new StringBuffer("\"")
                    .append(script_name).append('"').toString());
              }
              // FIXXME This works independently from
              // guess_urls_in_javascript
              javascript_found = true;
            }
          } else {
            // SRC command found
            if (Main.sucker.working_settings.guess_urls_in_javascript) {
              // With guessing on, the SRC attribute is not written here; the referenced file is
              // fetched after the loop and its text placed in the output by includeSourceFile.
              include_url_string = Parser.alphabet_control_characters
                  .clean(getString());

              // Convert referenced file URL to absolute URL
              try {
                include_url = Parser.buildNormalizedURL(getBaseURL(),
                    include_url_string,
                    Main.sucker.working_settings.untyped_object_mode != Constants.UNTYPED_OBJECT_DIRECTORY);
              } catch (MalformedURLException e) {
                // The unresolvable value is written back as an SRC attribute so the tag still
                // refers to it.
                Main.sucker.logError(new StringBuffer("Malformed URL: \"")
                    .append(include_url_string).append("\" (referenced from \"")
                    .append(getPageURL().toString()).append("\")").toString());
                if (out_stream != null) {
                  out_stream.writeBytes("SRC=");
                }
                writeURL(include_url_string);

                include_url = null;
              }
            } else {
              if (out_stream != null) {
                out_stream.writeBytes("SRC=");
              }
              // With guessing off, the SRC value is followed as a JavaScript include, which keeps
              // the recursion level and is fetched only when save_html_pages is on.
              handleLink(null, false, true, false, '"', true);
            }
          }
        }

        // If a file is referenced in a script block,
        // download and include it

        if (include_url != null) {
          // Done after all attributes are read so that javascript_found is final; an I/O error
          // here is logged and the script body is still processed.
          try {
            includeSourceFile(include_url, javascript_found);
          } catch (IOException e) {
            Main.sucker.logError(new StringBuffer(
                "Error while opening downloading \"").append(
                include_url.toString()).append("\" (referenced from \"").append(
                page_url.toString()).append("\")").toString());
          }
        }

        // Scans the inline script body from in_stream, which also consumes everything up to the
        // closing script tag.
        if (javascript_found) {
          handleJavaScript();
        }

        break;
      }
      case Keyword.KW_INPUT:
        // Only the first ONCLICK pair is handled; without recognize_javascript_in_tags its value
        // is left to skipToEndOfTag.
        if (findKeywordPairsInTag(true, Keyword.KW_ONCLICK, Keyword.KW_EQUALS) != -1) {
          if (Main.sucker.working_settings.recognize_javascript_in_tags) {
            handleSingleLineJavaScript();
          }
          skipToEndOfTag(true);
        }
        break;
      case Keyword.KW_OPTION: {
        // An OPTION VALUE is treated as a double-quoted script string, so a URL-like value in a
        // select list becomes a guessed link.
        if (findKeywordPairsInTag(true, Keyword.KW_VALUE, Keyword.KW_EQUALS) != -1) {
          if (Main.sucker.working_settings.guess_urls_in_select) {
            String str = getString();
            evaluateJavaScriptString(str, '"');
          }
          skipToEndOfTag(true);
        }
        break;
      }
      default:
        // Tags without a case here are passed through to their end.
        skipToEndOfTag(true);
        break;
    }
  }

  protected void handleLink(String url_string, boolean is_frame)
      throws IOException {
    // Plain attribute link: not an include, no connection test, double quote, string closed.
    handleLink(url_string, is_frame, false, false, '"', true);
  }

  /**
   * This is the function that centralizes most of the decision making about
   * recursions level, page saving, file saving, and so on.
   */
  protected void handleLink(String url_string, boolean is_frame,
      boolean is_javascript_include, boolean deep_check_url_validity,
      char quote_char, boolean close_string) throws IOException {
    // The result is written exactly once: either createParserForPage writes a replacement
    // (url_replaced true) or writeURL writes the normalized URL, falling back to the original text
    // when resolution failed; quote_char and close_string go to whichever writer runs.
    String normalized_url_string = null;

    // flags set for the current tag
    boolean url_replaced = false;

    // Retrieve possible href value, if not yet parsed
    if (url_string == null) {
      url_string = Parser.alphabet_control_characters.clean(getString());
    }

    // A null protocol means the value has no scheme and is resolved as a relative link below.
    String lower_url_protocol = getLowerURLProtocol(url_string);

    // Void url's and url's in the same page are written unchanged.
    if (!((url_string.length() > 0)
        && !url_string.startsWith("#")
        && (lower_url_protocol == null
            || lower_url_protocol.equals("http")
            || lower_url_protocol.equals("ftp")
            || lower_url_protocol.equals("file")
            || lower_url_protocol.equals("javascript") || lower_url_protocol
            .equals("gopher")))) {
      // filter out special links e.g. mailto, telnet, ...
      writeURL(url_string, quote_char, close_string);
      // Returning here skips resolution, so such values are neither normalized nor logged.
      return;
    }

    // For "javascript:go('a.htm')" the 11-character prefix is dropped and "go('a.htm')" is
    // scanned, with the prefix rewritten ahead of it; "javascript:" with nothing after it is
    // written unchanged.
    if (lower_url_protocol != null && lower_url_protocol.equals("javascript")) {
      if (Main.sucker.working_settings.recognize_javascript_in_tags
          && url_string.length() > 11) { // 11 == "javascript:".length()
        String js_line = url_string.substring(11);
        handleSingleLineJavaScript(js_line, true);
      } else {
        writeURL(url_string, quote_char, close_string);
      }
      return;
    }

    // ============
    // LINK PARSING
    // ============

    URL url;
    String url_string_wo_ref, lower_url_string_wo_ref;

    // Resolution uses getBaseURL, so a BASE tag seen earlier changes the result for every later
    // link.
    try {
      // Resolve url_string against the base url
      url = Parser.buildNormalizedURL(getBaseURL(), url_string,
          Main.sucker.working_settings.untyped_object_mode != Constants.UNTYPED_OBJECT_DIRECTORY);
      // Two forms are kept: url_string_wo_ref for the hierarchy and file-type checks,
      // normalized_url_string for the regexp filter, the parser table and the written output.
      url_string_wo_ref = Parser.getURLString(url, true, true, false, false);
      lower_url_string_wo_ref = url_string_wo_ref.toLowerCase();
      normalized_url_string = Parser.getURLString(url, true, true, true, true);

      // This checks the validity of a link guessed from javascript

      if (deep_check_url_validity) {
        // The deep check opens a connection for each guessed script string; one that cannot be
        // opened is written back untouched, costing a network round trip per guess.
        if (!isURLValid(url, url_string_wo_ref)) {
          url_replaced = false;
          writeURL(url_string, quote_char, close_string);
          return;
        }
      }
    } catch (MalformedURLException e) {
      // Write invalid URL unchanged
      if (!deep_check_url_validity) {
        // Guessed strings are often not URLs, so their parse failures are written back without an
        // error entry.
        Main.sucker.logError(new StringBuffer("Malformed URL: \"").append(
            url_string).append("\" (referenced from \"").append(
            getPageURL().toString()).append("\")").toString());
      }
      url_replaced = false;
      writeURL(url_string, quote_char, close_string);
      return;
    }

    // Is page on the same level, except if on level 0, but only use for
    // frames and javascript includes
    boolean download_page = m_recursion_level != 0
        || is_javascript_include
        || (is_frame && Main.sucker.working_settings.consider_frames_on_same_level_as_page);

    // At level 0 download_page starts false except for JavaScript includes and, optionally,
    // frames; then none of the checks below run and the link is only normalized.
    boolean is_html = false;
    boolean is_ram = false;
    boolean is_m3u = false;
    boolean in_hierarchy = false;
    boolean same_host = false;

    // Page or object is on correct recursion level, allowed to be downloaded
    // Determine if it is html (and therefore to be downloaded)

    if (download_page) {

      // Javascript includes are not classified by file type

      if (!is_javascript_include) {

        // Check filetypes
        is_html = Main.sucker.isHTML(lower_url_string_wo_ref);
        // The chain below tests html first, then JavaScript include, RAM and M3U, so a URL
        // recognised as several types takes the first branch.
        is_ram = Main.sucker.isRAM(lower_url_string_wo_ref);
        is_m3u = Main.sucker.isM3U(lower_url_string_wo_ref);
      }

      // Check if the page is within download hierarchy
      // Check if it is on the same host
      in_hierarchy = url_string_wo_ref
          .startsWith(Main.sucker.base_url_path_string);
      // Host and port must both match; URL.getPort returns -1 when no port is given, so "host:80"
      // and "host" differ unless base_url_port was taken the same way.
      same_host = url.getHost().equals(Main.sucker.base_url_host)
          && (url.getPort() == Main.sucker.base_url_port);

      // Html page, javascript include or ram file is in or outside of hierarchy
      // Check if it is supposed to be loaded

      if (is_html) {
        // Same-host pages need to be in the hierarchy or parse_html_pages_not_in_hierarchy; pages
        // on other hosts depend only on parse_remote_html_pages.
        if (same_host) {
          download_page = in_hierarchy
              || Main.sucker.working_settings.parse_html_pages_not_in_hierarchy;
        } else {
          download_page = Main.sucker.working_settings.parse_remote_html_pages;
        }
        if (download_page) {
          // At level 1 a linked page would be fetched only to go one level further, so with
          // nothing being saved and no same-level objects it is not fetched.
          if (m_recursion_level == 1) {
            if (!Main.sucker.working_settings.save_html_pages
                && !Main.sucker.working_settings.consider_images_on_same_level_as_page
                && !Main.sucker.working_settings.consider_frames_on_same_level_as_page) {
              // this is an html page pointed to by an html page pointed to by
              // another html page, but no page should be saved and no files
              // must be saved in the html file so why bother to go to the
              // trouble of decoding and saving it
              download_page = false;
            }
          }
        }
      } else if (is_javascript_include) {
        // Includes are fetched only when pages are saved, since the fetched file is only stored.
        if (!Main.sucker.working_settings.save_html_pages) {
          download_page = false;
        }
      } else if (is_ram) {
        if (same_host) {
          download_page = in_hierarchy
              || Main.sucker.working_settings.accept_ram_files_not_in_hierarchy;
        } else {
          download_page = Main.sucker.working_settings.accept_remote_ram_files;
        }
        if (download_page) {
          // Same shortcut as for html: a RAM file whose target leaves the level and is not kept is
          // not downloaded, unless the save action needs it.
          if (m_recursion_level == 1
              && Main.sucker.working_settings.ram_file_action != Constants.RAM_SAVE
              && !Main.sucker.working_settings.consider_ram_files_on_same_level_as_page) {
            // Ram in toplevel page is not considered to
            // be on same level as page, so spare download
            download_page = false;
          }
        }
      } else if (is_m3u) {
        // Same rules as for RAM files, using the M3U settings.
        if (same_host) {
          download_page = in_hierarchy
              || Main.sucker.working_settings.accept_m3u_files_not_in_hierarchy;
        } else {
          download_page = Main.sucker.working_settings.accept_remote_m3u_files;
        }
        if (download_page) {
          if (m_recursion_level == 1
              && Main.sucker.working_settings.m3u_file_action != Constants.M3U_SAVE
              && !Main.sucker.working_settings.consider_m3u_files_on_same_level_as_page) {
            // M3u in toplevel page is not considered to
            // be on same level as page, so spare download
            download_page = false;
          }
        }
      } else {
        // Downloading of other object types requested?
        if (Main.sucker.working_settings.save_non_html_objects) {
          // Other objects pass three filters in order: host and hierarchy, the regexp filter on
          // the normalized URL, then the save-types filter on the lower-case form; each runs only
          // if the previous one passed.
          if (same_host) {
            download_page = in_hierarchy
                || Main.sucker.working_settings.save_non_html_objects_not_in_hierarchy;
          } else {
            download_page = Main.sucker.working_settings.save_remote_non_html_objects;
          }
          if (download_page) {
            download_page = Main.sucker.matchesRegexpFilter(normalized_url_string);
          }
          if (download_page) {
            download_page = Main.sucker.matchesSaveTypesFilter(lower_url_string_wo_ref);
          }
        } else {
          download_page = false;
        }
      }
    }

    // If RAM or M3U files should be replaced by downloaded referenced files,
    // download the real file now

    if (download_page) {
      // && binds tighter than ||, so this reads (RAM and RAM short-circuit) or (M3U and M3U
      // short-circuit).
      if (is_ram
          && Main.sucker.working_settings.ram_file_action == Constants.RAM_SHORTCIRCUIT
          || is_m3u
          && Main.sucker.working_settings.m3u_file_action == Constants.M3U_SHORTCIRCUIT) {
        String query_url_string_wo_ref = Parser.getURLString(url, true, true,
            false, true);
        // The list file is registered before it is read, so a later reference to the same list
        // skips this block and is simply written as its normalized URL.
        if (!Main.sucker.isURLKnown(query_url_string_wo_ref)) {
          String new_url_string = null;
          Main.sucker.inscribeSaveFile(query_url_string_wo_ref, null);

          try {
            // The first URL in the list replaces the list link and is processed as an ordinary
            // link, so its own download rules apply.
            new_url_string = Parser.getFirstURLInListFile(url);
          } catch (PageNotFoundException e) {
            Main.sucker.logError(new StringBuffer("Remote file not found: \"")
                .append(e.getMessage()).append("\" (referenced from \"").append(
                    page_url.toString()).append("\")").toString());
          } catch (HostNotFoundException e) {
            Main.sucker.logError(new StringBuffer("Unknown Host: \"").append(
                e.getMessage()).append("\" (referenced from \"").append(
                page_url.toString()).append("\")").toString());
          } catch (AuthorizationErr e) {
            Main.sucker.logError(new StringBuffer("Unauthorized Access: \"")
                .append(e.getMessage()).append("\" (referenced from \"").append(
                    page_url.toString()).append("\")").toString());
          } catch (ThreadDeath t) {
            // ThreadDeath is rethrown so a stopped thread is not taken for an unexpected error by
            // the Throwable catch.
            throw t;
          } catch (Throwable t) {
            Main.sucker.doUnexpectedError(t);
          }

          // A null result, from an error or a list without entries, falls through to writing the
          // list's own normalized URL.
          if (new_url_string != null) {
            handleLink(new_url_string, false);
            return;
          }
        }
      } else {

        // If url_string_wo_ref ends with '/', add default page name to link
        if ((Main.sucker.working_settings.default_page_names != null)
            && url_string_wo_ref.endsWith("/")) {
          // Directory URLs get a default page name; both strings are rebuilt so the parser table
          // and the output use the completed URL, although the filters above saw the directory
          // form.
          url = Parser.addDefaultNameToURL(url,
              Main.sucker.working_settings.default_page_names);
          url_string_wo_ref = Parser.getURLString(url, true, true, false, false);
          normalized_url_string = Parser.getURLString(url, true, true, true,
              true);
        }

        try {
          // A plain link from a level-2 page gets level 1; includes, and frames, RAM or M3U files
          // set to count as same level, keep level 2.
          int new_recursion_level;

          // Don't change recursion level if the new file is still supposed to be on
          // the same level
          new_recursion_level = ((is_javascript_include
              || (is_frame && Main.sucker.working_settings.consider_frames_on_same_level_as_page)
              || (is_ram && Main.sucker.working_settings.consider_ram_files_on_same_level_as_page)
              || (is_m3u && Main.sucker.working_settings.consider_m3u_files_on_same_level_as_page)) ? m_recursion_level
              : (m_recursion_level - 1));

          // Remote html pages are capped at max_remote_recursion_depth when it is 0 or more; with
          // a cap of 1, both a new level of 3 and one of -1 become 1.
          if (is_html && !same_host
              && (Main.sucker.working_settings.max_remote_recursion_depth >= 0)
              && ((new_recursion_level < 0) || (Main.sucker.working_settings.max_remote_recursion_depth < new_recursion_level))) {
            new_recursion_level = Main.sucker.working_settings.max_remote_recursion_depth;
          }

          // JavaScript includes and unclassified objects are both stored as FILE_DATA; only html,
          // RAM and M3U get their own kinds.
          byte file_kind;
          if (is_html) {
            file_kind = FILE_HTML;
          } else if (is_javascript_include) {
            file_kind = FILE_DATA;
          } else {
            if (is_ram) {
              file_kind = FILE_RAM;
            } else {
              if (is_m3u) {
                file_kind = FILE_M3U;
              } else {
                file_kind = FILE_DATA;
              }
            }
          }

          // Returns whether the replacement URL was written through this parser; this parser is
          // passed as parent along with the quote to use.
          url_replaced = Main.sucker.createParserForPage(url,
              getPageURL().toString(), normalized_url_string, file_kind, this,
              new_recursion_level, quote_char);
        } catch (Problem e) {
          Main.sucker.logError(new StringBuffer(
              "A Parser Error has occurred: ").append(e.getMessage()).toString());
        } catch (ThreadDeath t) {
          throw t;
        } catch (Throwable t) {
          Main.sucker.doUnexpectedError(t);
        }
      }
    }

    // Write URL to file
    if (!url_replaced) {
      // Reached for links not downloaded and for failed or declined downloads alike.
      if (normalized_url_string != null) {
        writeURL(normalized_url_string, quote_char, close_string);
      } else {
        writeURL(url_string, quote_char, close_string);
      }
    }

  }

  private void handleImage() throws IOException {
    // Follows handleLink with different rules: the value is always read here, a value starting
    // with '#' is not set aside, the save rules are those for images, and saved images keep the
    // page's recursion level.
    String normalized_url_string = null;

    // flags
    boolean url_replaced = false;

    String url_string = Parser.alphabet_control_characters.clean(getString());
    String lower_url_protocol = getLowerURLProtocol(url_string);

    // Ignore void url's
    if ((url_string.length() > 0)
        && (lower_url_protocol == null
            || lower_url_protocol.equals("http")
            || lower_url_protocol.equals("ftp")
            || lower_url_protocol.equals("file")
            || lower_url_protocol.equals("javascript")
            || lower_url_protocol.equals("gopher"))) {
      // filter out special links e.g. mailto, telnet, ...

      if (lower_url_protocol != null
          && lower_url_protocol.equals("javascript")) {
        if (Main.sucker.working_settings.recognize_javascript_in_tags
            && url_string.length() > 11) {
          String js_line = url_string.substring(11);
          handleSingleLineJavaScript(js_line, true);
        } else {
          writeURL(url_string, '"', true);
        }
        return;
      }

      try {
        URL url = Parser.buildNormalizedURL(getBaseURL(), url_string,
            Main.sucker.working_settings.untyped_object_mode != Constants.UNTYPED_OBJECT_DIRECTORY);
        String url_string_wo_ref = Parser.getURLString(url, true, true, false,
            false);
        String lower_url_string_wo_ref = url_string_wo_ref.toLowerCase();
        normalized_url_string = Parser.getURLString(url, true, true, true, true);

        // Check whether images on this recursion level are to be saved
        boolean download_page = Main.sucker.working_settings.save_embedded_images
            && ((Main.sucker.working_settings.max_recursion_depth == -1)
                || (m_recursion_level > 0) || ((m_recursion_level == 0) && Main.sucker.working_settings.consider_images_on_same_level_as_page));

        if (download_page) {
          download_page = Main.sucker.matchesRegexpFilter(normalized_url_string);
        }
        if (download_page) {
          // Filters run in order: level, regexp, host or hierarchy, then file type; each runs only
          // if the previous one passed.
          if (url.getHost().equals(Main.sucker.base_url_host)
              && url.getPort() == Main.sucker.base_url_port) {
            download_page = Main.sucker.working_settings.save_images_not_in_hierarchy
                || url_string_wo_ref
                    .startsWith(Main.sucker.base_url_path_string);
          } else {
            download_page = Main.sucker.working_settings.save_remote_images;
          }
        }
        if (download_page) {
          download_page = Main.sucker.matchesSaveTypesFilter(lower_url_string_wo_ref);
        }

        if (download_page) {
          try {
            // Images keep the current recursion level and are saved as data files.
            url_replaced = Main.sucker.createParserForPage(url,
                getPageURL().toString(), normalized_url_string,
                FILE_DATA, this, m_recursion_level, '"');
          } catch (Problem e) {
            Main.sucker.logError(new StringBuffer(
                "A Parser Error has occurred: ").append(e.getMessage()).toString());
          } catch (ThreadDeath t) {
            throw t;
          } catch (Throwable t) {
            Main.sucker.doUnexpectedError(t);
          }
        }

      } catch (MalformedURLException e) {
        // Write invalid URL unchanged
        Main.sucker.logError(new StringBuffer("Malformed URL: \"").append(
            url_string).append("\" (referenced from \"").append(
            getPageURL().toString()).append("\")").toString());
        url_replaced = false;
        // Uses writeURL's single-argument form, as does the final write below.
        writeURL(url_string);
        return;
      }
    }

    if (!url_replaced) {
      if (normalized_url_string != null) {
        writeURL(normalized_url_string);
      } else {
        writeURL(url_string);
      }
    }
  }

  protected void handleJavaScript() throws IOException, UserAbortException {
    // Scans the page's own stream and stops at the closing script tag.
    handleJavaScript(in_stream, true);
  }

  protected void handleJavaScript(StackInputStream stream,
      boolean recognize_script_end_tag) throws IOException, UserAbortException {
    // Returns before reading anything, so the script body stays in the stream for the normal parse
    // that follows.
    if (!Main.sucker.working_settings.guess_urls_in_javascript) {
      return;
    }

    Perl5Matcher matcher = new Perl5Matcher();

    int v;
    char current_char;
    do {
      // Copies ordinary characters to out_stream and returns the next one unread, which is why
      // each branch below reads it first.
      v = alphabet_not_javascript_special.skip(stream, out_stream);
      if (v == -1) {
        return;
      }
      current_char = (char) v;
      if (current_char == '/') {
        stream.read();
        if (out_stream != null) {
          out_stream.writeByte('/');
        }
        v = stream.peek();
        if (v == -1) {
          return;
        }
        char next_char = (char) v;

        // The second '/' is still unread, so comment_line starts with it; for "// --> </script>x"
        // the marker matches, output ends at the tag's '>', "x" is pushed back and the scan stops.
        if (next_char == '/') {
          // Line comment
          String comment_line = Parser.alphabet_not_eol.span(stream);
          if (recognize_script_end_tag) {
            PatternMatcherInput matcher_input = new PatternMatcherInput(
                comment_line);
            if (matcher.contains(matcher_input, pattern_javascript_close_tag)) {
              String pre_match = matcher_input.preMatch();
              String match = matcher_input.match();
              String post_match = matcher_input.postMatch();
              if (out_stream != null) {
                out_stream.writeBytes(pre_match);
                out_stream.writeBytes(match);
              }
              stream.pushBack(post_match);
              return;
            }
          }
          if (out_stream != null) {
            out_stream.writeBytes(comment_line);
          }
        } else if (next_char == '*') {
          // Block comment start
          stream.read();
          if (out_stream != null) {
            out_stream.writeByte('*');
          }
          boolean end_of_comment_found = false;
          do {
            if (alphabet_not_star.skip(stream, out_stream) == -1) {
              // invalid end of tag
              return;
            }
            // Skip *
            stream.read();
            if (out_stream != null) {
              out_stream.writeByte('*');
            }
            if (stream.peek() == '/') {
              end_of_comment_found = true;
              stream.read();
              if (out_stream != null) {
                out_stream.writeByte('/');
              }
            }
          } while (!end_of_comment_found);
        }
      } else if (current_char == '<') {
        // Only "</script" in any letter case ends the scan, and then skipToEndOfTag finishes that
        // tag; in included files, where the flag is false, '<' is only copied.
        stream.read();
        if (out_stream != null) {
          out_stream.writeByte('<');
        }
        if (recognize_script_end_tag) {
          // Check for </script tag
          String tag_name = alphabet_js_tag.span(stream, out_stream);
          if (tag_name.toLowerCase().equals("/script")) {
            skipToEndOfTag(true);
            return;
          }
        }
      } else if (current_char == '"') {
        // The opening quote is consumed but not written and the closing quote is read without a
        // check; evaluateJavaScriptString writes the string with its quote character.
        stream.read();
        String str = Parser.alphabet_string.span(stream);
        stream.read(); // Skip quote character
        evaluateJavaScriptString(str, '"');
      } else if (current_char == '\'') {
        stream.read();
        String str = alphabet_single_quoted_string.span(stream);
        stream.read();
        evaluateJavaScriptString(str, '\'');
      }
    } while (!((aborter != null) && (aborter.abortRequested())));
    throw new UserAbortException();
  }

  protected void handleSingleLineJavaScript() throws IOException {
    // Reads the attribute value from the stream and writes no "javascript:" prefix.
    handleSingleLineJavaScript(null, false);
  }

  protected void handleSingleLineJavaScript(String line_string,
      boolean prefix_js_protocol) throws IOException {
    if (line_string == null) {
      line_string = getString();
    }
    // Reversed so that readFromEnd, skipBack and spanBackAndRemove take characters from the
    // buffer's end, i.e. in the original order.
    StringBuffer js_line = new StringBuffer(line_string);
    js_line.reverse();

    String str;

    if (out_stream != null) {
      // Open the quoted value
      out_stream.writeByte('\"');
      if (prefix_js_protocol) {
        out_stream.writeBytes("javascript:");
      }
    }

    // For "go('a.htm')": skipBack writes "go(", the opening quote is removed, "a.htm" is taken and
    // evaluated, the closing quote is removed, then ")" is written; the loop ends when skipBack
    // returns -1.
    while (alphabet_not_single_quote.skipBack(js_line, out_stream) != -1) {
      Alphabet.readFromEnd(js_line);
      str = alphabet_single_quoted_string.spanBackAndRemove(js_line);
      // Skip closing quote
      Alphabet.readFromEnd(js_line);

      evaluateJavaScriptString(str, '\'');
    } // while
    if (out_stream != null) {
      out_stream.writeByte('\"');
    }
  }

  private void evaluateJavaScriptString(String str, char quote_char)
      throws IOException {
    // A non-empty string made only of URL characters is followed as a guessed link, with the
    // connection test switched on.
    if ((str.length() > 0) && alphabet_url_characters.contains(str)) {
      handleLink(str, false, false, true, quote_char, true);
    } else {
      if (quote_char != '"') {
        // Search for double-quoted strings inside the single-quoted string
        StringBuffer js_line = new StringBuffer(str);
        js_line.reverse();

        if (out_stream != null) {
          out_stream.writeByte(quote_char);
        }

        while (Parser.alphabet_string.skipBack(js_line, out_stream) != -1) {
          Alphabet.readFromEnd(js_line);
          String nested_string = Parser.alphabet_string.spanBackAndRemove(js_line);
          // False when the nested string has no closing quote, so the writers leave the string
          // open.
          boolean close_last_string = Alphabet.readFromEnd(js_line) != -1;
          if (nested_string.length() > 0 && alphabet_url_characters.contains(nested_string)) {
            handleLink(nested_string, false, false, true, '"', close_last_string);
          } else {
            writeURL(nested_string, '"', close_last_string);
          }
        } // while
        if (out_stream != null) {
          out_stream.writeByte(quote_char);
        }
      } else {
        // A double-quoted string that is not URL-like is written back unchanged.
        writeURL(str, quote_char, true);
      }
    }
  }

  protected void includeSourceFile(URL url, boolean is_javascript)
      throws UserAbortException, IOException {
    BufferedInputStream stream;

    // Nothing is fetched when there is no output and the file would not be scanned for links.
    if (out_stream == null
        && (!is_javascript || !Main.sucker.working_settings.guess_urls_in_javascript)) {
      // Do nothing
      return;
    } else {
      try {
        // Only a missing file and an unknown host are logged here; other I/O errors go to the
        // caller, which logs them.
        stream = new BufferedInputStream(url.openStream());
      } catch (FileNotFoundException e) {
        Main.sucker.logError(new StringBuffer("Remote file not found: \"")
            .append(url.toString()).append("\" (referenced from \"").append(
                page_url.toString()).append("\")").toString());
        return;
      } catch (UnknownHostException e) {
        Main.sucker.logError(new StringBuffer("Unknown Host: \"").append(
            url.toString()).append("\" (referenced from \"").append(
            page_url.toString()).append("\")").toString());
        return;
      }

      try {
        if (is_javascript && Main.sucker.working_settings.guess_urls_in_javascript) {
          // A script file is scanned without end-tag detection, since it has no closing script
          // tag; links found in it are handled even when out_stream is null.
          handleJavaScript(new StackInputStream(stream), false);
        } else if (out_stream != null) {
          // Simply include the file
          byte[] buffer = new byte[input_buffer_size];
          int size;

          while (((size = stream.read(buffer)) != -1)) {
            out_stream.write(buffer, 0, size);
            if ((aborter != null) && (aborter.abortRequested())) {
              throw new UserAbortException();
            }
          }
        }
      } finally {
        // Closed in every case, including an abort or an I/O error during the copy.
        stream.close();
      }
    }
  }

  protected void displayStatus(String description, char status) {
    // Reports status on this thread's row of the frame control, chosen by thread_index.
    Main.sucker.frame_control.setThreadStatus(description, thread_index, status);
  }

  protected boolean isURLValid(URL url, String url_string_wo_ref) {
    // Any Throwable while opening the connection counts as an invalid URL; the connection object
    // itself is not kept.
    try {
      Parser.openURLConnection(url);
    } catch (Throwable e) {
      return false;
    }
    return true;
  }

}
