package jfr.html;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

import jfr.html.parser.AuthorizationErr;
import jfr.html.parser.HostNotFoundException;
import jfr.html.parser.Keyword;
import jfr.html.parser.PageNotFoundException;
import jfr.html.parser.Problem;
import jfr.html.parser.StringKeyword;
import jfr.list.GenericLink;
import jfr.pagesucker.Constants;
import jfr.pagesucker.FileAccessor;
import jfr.util.Aborter;
import jfr.util.Alphabet;
import jfr.util.AlphabetException;
import jfr.util.FileSet;
import jfr.util.ModifiableInteger;
import jfr.util.StackInputStream;
import jfr.util.StringUtils;
import jfr.util.UserAbortException;

public abstract class Parser extends GenericLink {

	/** URL covering the page currently parsed, may change if a default
	    filename is removed from it. */
	protected URL page_url;
	/** Base URL used for possibly relative paths found in the page;
	    will be initialized to the same value as page_url. */
	protected URL base_url;
	protected String referencing_url_string;
	protected String[] page_default_names;

	protected StackInputStream in_stream;

	protected DataOutputStream out_stream;
	protected String save_base_dir_string;

	protected File save_file;

	protected FileSet m_files_in_use;

	protected int input_buffer_size = 20480;
	protected int output_buffer_size = 20480;

	protected int m_recursion_level;

	protected byte file_kind;
	public final static byte 
		FILE_HTML = 1, FILE_RAM = 2, FILE_M3U = 3, FILE_DATA = 4,
		FILE_JAVASCRIPT_INCLUDE = 5;

	protected boolean save_page;
	protected boolean parse_page;
	protected boolean use_absolute_paths_in_ram_files;
	protected boolean use_absolute_paths_in_m3u_files;
	protected boolean dont_allow_gt_in_strings;
	protected int thread_index;

	protected Aborter aborter;

	public Parser (URL url, String ref_url_string, String[] default_names,
		String save_dir,
		byte in_file_kind,
		boolean in_use_absolute_paths_in_ram_files,
		boolean in_use_absolute_paths_in_m3u_files,
		ModifiableInteger existing_file_strategy,
		FileSet files_in_use,
		Aborter the_aborter,
		int in_recursion_level,
		boolean in_dont_allow_gt_in_strings)
		throws IOException, Problem {
		String filename;

		page_url = url;
		base_url = page_url;
		referencing_url_string = ref_url_string != null ? ref_url_string :
			"<none>";
		page_default_names = default_names;
		save_base_dir_string = save_dir;
		parse_page =
			in_file_kind == FILE_HTML ||	// parse HTML files
			in_file_kind == FILE_RAM ||	// parse RAM files
			in_file_kind == FILE_M3U;	// parse M3U files
		file_kind = in_file_kind;
		use_absolute_paths_in_ram_files = in_use_absolute_paths_in_ram_files;
		use_absolute_paths_in_m3u_files =
			in_use_absolute_paths_in_m3u_files;
		aborter = the_aborter;
		m_files_in_use = files_in_use;
		m_recursion_level = in_recursion_level;
		dont_allow_gt_in_strings = in_dont_allow_gt_in_strings;
		thread_index = -1;

		if ( save_base_dir_string != null ) {
			filename = getURLString(getPageURL(), false, true, false, false);

			// If the URL has a host name, use it as a sub-directory.
			String hostname = getPageURL().getHost();
			if ( hostname == null || hostname.length() == 0 ) {
				if ( filename.startsWith("/") && filename.length() > 1 )
					filename = filename.substring(1);
			} else {
				if ( !filename.startsWith("/") )
					filename = hostname + '/' + filename;
				else
					filename = hostname + filename;
			}
			if ( filename.endsWith("/") )
				filename += "index.html";
			if ( File.separatorChar != '/' )
				filename = Parser.alphabet_separator.clean(filename, 'x');
			filename = filename.replace('/', File.separatorChar);

			// Convert the file specs to the local system if neeed.
			File file = file_accessor.adaptFileSpecToLocalSystem(new File(filename));

			File target_file = new File(save_base_dir_string, file.getPath());
			if ( !isInsideDirectory(target_file,
					new File(save_base_dir_string, ".")) )
				throw new IOException("Save path outside of the save directory: " +
					getPageURL().toString());

			// Is there already a file by this name?
			save_file = file_accessor.createFile(
				target_file,
				existing_file_strategy,
				files_in_use);
			// Overwrite: replace the file, reuse: don't replace it
			save_page =
				existing_file_strategy.value == Constants.EXISTING_FILE_OVERWRITE;
		} else {
			save_file = null;
			existing_file_strategy.value = Constants.EXISTING_FILE_REUSE;
			save_page = false;
		}
	}

	private static boolean isInsideDirectory (File file, File dir)
		throws IOException {
		String dir_path = dir.getCanonicalPath();
		String file_path = file.getCanonicalPath();
		if ( !dir_path.endsWith(File.separator) )
			dir_path += File.separator;
		return file_path.startsWith(dir_path);
	}

	public void setThreadIndex (int index) {
		thread_index = index;
	}

	public File getSaveFile () {
		return save_file;
	}

	public boolean getSavePageFlag () {
		return save_page;
	}

	public boolean getParsePageFlag () {
		return parse_page;
	}

	public byte getFileKind () {
		return file_kind;
	}

	public URL getPageURL  () {
		return page_url;
	}

	public URL getBaseURL () {
		return base_url;
	}

	public String getReferencingURLString () {
		return referencing_url_string;
	}

	public int getRecursionLevel () {
		return m_recursion_level;
	}

	protected abstract void tagAction (Keyword last_tag)
		throws IOException ,UserAbortException;
	protected abstract void handleLink (String link_spec,
		boolean is_directly_referenced)
		throws IOException;

	/** If page parsing is based on a background thread, this method
	    allows to display status messages that will reach the user.
	    <p>Subclasses may override this method if they have a status
	    line to display messages to the user.
	    <p>Implementers of the method are supposed to provide thread
	    synchronization if necessary.
	    @param message String to be displayed to the user
	    @param message_kind  one of these characters:<br>
				<b>L</b> library related message,<br>
				<b>T</b> title,<br>
				<b>U</b> URL,<br>
				<b>D</b> document related message,<br>
				<b>X</b> error message.
	*/
	protected void displayStatus(String message, char message_kind) {
	}

	// Page parsing methods

	/**
		Parse an HTML document (or any multi-media data to be passed
		through).<br>
		The whole document is parsed, and saved to disk if a save
		file has been set up.
		@exception HostNotFoundException
		@exception PageNotFoundException
		@exception AuthorizationErr
		@exception Problem
		@exception IOException on input or output error
		@exception UserAbortException if user chooses to abort the
		    operation
	*/
	public void parseDoc () throws HostNotFoundException, PageNotFoundException,
		AuthorizationErr, Problem, IOException, UserAbortException {
		// We must put these variables outside the try block so that
		// finally can access them and close them.
		InputStream		page_stream = null;
		URLConnection		page_connection = null;
		FileOutputStream	fos = null;
		BufferedOutputStream 	bos = null;
		int			page_content_length = -1;

		try {
			// Open a connection to the page.
			String url_path = getPageURL().getFile();
			try {
				page_connection = openURLConnection(getPageURL());
				page_stream = page_connection.getInputStream();
			} catch (FileNotFoundException e) {
			} catch (UnknownHostException e) {
				throw new HostNotFoundException(getPageURL().toString());
			}

			// If we can't find the page, check if its URL ends with a
			// default file name (like "index.html").
			if ( page_stream == null ) {
				if ( page_default_names == null )
					throw new PageNotFoundException(getPageURL().toString());
				int used_default_name_index = -1;
				for ( int i = 0 ; i < page_default_names.length ; i++ ) {
					if ( url_path.endsWith("/" + page_default_names[i]) ) {
						used_default_name_index = i;
						break;
					}
				}
				if ( used_default_name_index == -1 )
					throw new PageNotFoundException(getPageURL().toString());

				// Yes, we may try again with a URL without the default file
				// name (e.g: use ".../dir/" instead of
				// ".../dir/index.html").
				url_path = url_path.substring(
					0, url_path.length() -
					page_default_names[used_default_name_index].length());
				page_url = base_url = new URL(getPageURL(), url_path);
				try {
					page_connection = openURLConnection(getPageURL());
					page_stream = page_connection.getInputStream();
				} catch (FileNotFoundException e) {
					throw new PageNotFoundException(getPageURL().toString());
				}
			}

			// Save the content length of the page, if any - it will be
			// used to compute the percentage of file downloaded, if shown.
			page_content_length = page_connection.getContentLength();

			// Create the output stream.
			if ( save_page ) {
				fos = new FileOutputStream(save_file);
				bos = new BufferedOutputStream(fos, output_buffer_size);
				out_stream = new DataOutputStream(bos);
			} else
				out_stream = null;

			// If we don't parse the file, simply copy it to the output
			// stream (if there is one).
			if ( !parse_page ) {
				if ( out_stream != null ) {
					byte[] buffer = new byte[input_buffer_size];
					int bytes_read = 0;
					String url_string = getPageURL().toString();
					for ( ; ; ) {
						int size;
						if ( (size = page_stream.read(buffer)) == -1 )
							break;
						out_stream.write(buffer, 0, size);
						if ( bytes_read < page_content_length ) {
							bytes_read += size;
							int percentage = (int)
								((long) bytes_read * 100 / page_content_length);
							displayStatus("Downloading \"" + url_string +
								"\" (" + String.valueOf(percentage) +
								"%)", 'D');
						}

						// Has the user requested to abort the operation ?
						if ( aborter != null && aborter.abortRequested() )
							throw new UserAbortException();
					}
				}
			} else {
				// Initialize the input stream.
				in_stream = new StackInputStream(
					new BufferedInputStream(page_stream, input_buffer_size));

				if ( file_kind == FILE_HTML ) {
					for ( ; ; ) {
						// Skip to the beginning of next tag: we can
						// be sure we are not within a string since we
						// do not parse strings.
						if ( Parser.alphabet_not_tag_start.skip(in_stream, out_stream) == -1 ||
								in_stream.read() == -1 )
							break;
						//	no more characters to read

						parseTag();

						// Has the user requested to abort the operation ?
						if ( aborter != null && aborter.abortRequested() )
							throw new UserAbortException();
					}
				} else
				if ( file_kind == FILE_RAM || file_kind == FILE_M3U ) {
					String url_string = null;
					boolean not_finished = true;

					while ( not_finished &&
						Parser.alphabet_control_or_space.skip(in_stream,
							out_stream) != -1 ) {
						// Got a REAL/M3U comment ?
						if (in_stream.peek() == ';') {
							if ( alphabet_not_eol.skip(in_stream, out_stream) == -1 )
								// No more characters to read.
								not_finished = false;
						} else {
							// The file should contain one URL per line.
							url_string = Parser.alphabet_not_control_or_space.span(in_stream);
							handleLink(url_string, false);
						}
					}
				}
			}
		} finally {
			// Close the streams.
			if ( in_stream != null ) {
				in_stream.close();
				in_stream = null;
				page_stream = null;
			} else
			if ( page_stream != null ) {
				page_stream.close();
				page_stream = null;
			}
			if ( out_stream != null ) {
				try {
					out_stream.flush();
				} finally {
					out_stream.close();
					out_stream = null;
				}
			}
			if ( save_page )
				m_files_in_use.remove(save_file);
		}
	}

	protected void parseTag () throws IOException, UserAbortException {
		int c1, c2, c3;
		int kind;
		Keyword	kw;

		// Is this an HTML comment ?
		if ( in_stream.peek() == '!' ) {
			if ( in_stream.read() == -1 )
				return;

			c1 = in_stream.read();
			c2 = in_stream.read();

			if ( c1 == '-' && c2 == '-' ) {
				// Copy characters until we find the HTML comment tag.
				if ( out_stream != null )
					out_stream.writeBytes("<!--");
				for ( ; ; ) {
					// Skip characters that are not '-'.
					if ( alphabet_not_dash.skip(in_stream, out_stream) == -1 )
						// Stream ended before finding the end of comment;
						break;
					// Check whether this is the end of the tag.
					c1 = in_stream.read();
					c2 = in_stream.read();
					c3 = in_stream.read();
					if ( c1 == '-' && c2 == '-' && c3 == '>' ) {
						// This is the end of the comment tag.
						if ( out_stream != null )
							out_stream.writeBytes("-->");
						break;
					} else {
						// Not the end of comment, continue the copying.
						in_stream.pushBack(c3);
						in_stream.pushBack(c2);
						if ( out_stream != null )
							out_stream.writeByte(c1);
					}
				}
				// If we arrive here, the HTML comment has been fully
				// parsed.
				return;
			} else {
				// Not an HTML comment.
				in_stream.pushBack(c2);
				in_stream.pushBack(c1);
				in_stream.pushBack('!');
			}
		}

		// If we arrive here, we haven't detected an HTML comment.
		// Get the keyword.
		kw = getKeyword(false);
		kind = kw.getKind();

		// Process the keyword, if it matters to us.
		switch ( kind ) {
			case Keyword.KW_TAG_END:
				if ( out_stream != null )
					out_stream.writeBytes("<>");
				break;
			case Keyword.KW_EOF:
				if ( out_stream != null )
					out_stream.writeByte('<');
				break;
			default:
				if ( out_stream != null )
					out_stream.writeBytes('<' + kw.toString());
				tagAction(kw);
				break;
		}
	}

	protected void skipToEndOfTag (boolean write_to_output) throws IOException {
		char 		c;
		DataOutputStream local_out_stream =
			write_to_output ? out_stream : null;
		Alphabet alpha;

		// The input stream must be positioned within a tag, that is,
		// the last open bracket must be behind us.
		for ( ; ; ) {
			// Skip to the next double-quote or end of tag.
			if (alphabet_not_tag_end_or_quotes.skip(in_stream, local_out_stream)
				== -1)
				// Oops, the file ended abruptly.
				break;
			if ( in_stream.peek() == '>' ) {
				in_stream.read();
				if ( local_out_stream != null )
					local_out_stream.write('>');
				return;
			}

			// Got the start quote.
			in_stream.read();
			if ( local_out_stream != null )
				local_out_stream.write('"');

			// Skip to next (unquoted) double-quote or tag end.
			if ( dont_allow_gt_in_strings )
				alpha = alphabet_string_wo_gt;
			else
				alpha = alphabet_string;
			if ( alpha.skip(in_stream, local_out_stream) == -1 )
				// Oops, the file ended abruptly.
				break;
			c = (char) in_stream.read();
			if ( local_out_stream != null )
				local_out_stream.writeByte(c);
			if ( c == '>' )
				return;	// we've reached the end of the tag
		}
	}

	protected Keyword getKeyword (boolean write_to_output) throws IOException {
		return getKeyword(write_to_output, true);
	}

	protected Keyword getKeyword (boolean write_to_output,
		boolean also_output_keywords) throws IOException {
		DataOutputStream out_stream_kw;
		DataOutputStream out_stream_garbage;
		String keyword_string;
		char c;

		out_stream_garbage = write_to_output ? out_stream : null;
		out_stream_kw = also_output_keywords ? out_stream_garbage : null;

		// Skip whitespace.
		if ( alphabet_whitespace.skip(in_stream, out_stream_garbage) == -1 )
			return new Keyword(Keyword.KW_EOF);

		// Make sure we are looking at the start of a keyword or value.
		c = (char) in_stream.peek();

		// If this is a string, get it under it.
		if ( c == '"' ) {
			Keyword str;

			in_stream.read();
			str = new StringKeyword(
				alphabet_string.span(in_stream, null));
			// Get the double-quote at the string's end.
			in_stream.read();
			if ( out_stream_kw != null )
				out_stream_kw.writeBytes(str.toString());
			return str;
		}

		// An equals sign.
		if ( c == '=' ) {
			in_stream.read();
			if ( out_stream_kw != null )
				out_stream_kw.write('=');
			return new Keyword(Keyword.KW_EQUALS);
		}

		// An anchor sign.
		if ( c == '#' ) {
			in_stream.read();
			if ( out_stream_kw != null )
				out_stream_kw.write('#');
			return new Keyword(Keyword.KW_NUMSYMBOL);
		}

		// A tag end.
		if ( c == '>' ) {
			in_stream.read();
			if ( out_stream_kw != null )
				out_stream_kw.write('>');
			return new Keyword(Keyword.KW_TAG_END);
		}

		// If it really looks like a keyword (and not garbage), then
		// get it.
		if ( !alphabet_keyword.contains(c) )
			c = (char) alphabet_not_keyword.skip(in_stream, out_stream_garbage);
		keyword_string = alphabet_keyword.span(in_stream, out_stream_kw)
			.toUpperCase();

		// Let's see if it's a known keyword, otherwise it's alphanumeric.
		// Slow linear search.
		if ( keyword_string.equals("A") )
			return new Keyword(Keyword.KW_A);
		if ( keyword_string.equals("HREF") )
			return new Keyword(Keyword.KW_HREF);
		if ( keyword_string.equals("NAME") )
			return new Keyword(Keyword.KW_NAME);
		if ( keyword_string.equals("IMG") )
			return new Keyword(Keyword.KW_IMG);
		if ( keyword_string.equals("SRC") )
			return new Keyword(Keyword.KW_SRC);
		if ( keyword_string.equals("AREA") )
			return new Keyword(Keyword.KW_AREA);
		if ( keyword_string.equals("BODY") )
			return new Keyword(Keyword.KW_BODY);
		if ( keyword_string.equals("BACKGROUND") )
			return new Keyword(Keyword.KW_BACKGROUND);
		if ( keyword_string.equals("FRAME") )
			return new Keyword(Keyword.KW_FRAME);
		if ( keyword_string.equals("BASE") )
			return new Keyword(Keyword.KW_BASE);
		if ( keyword_string.equals("SCRIPT") )
			return new Keyword(Keyword.KW_SCRIPT);
		if ( keyword_string.equals("LANGUAGE") )
			return new Keyword(Keyword.KW_LANGUAGE);
		if ( keyword_string.equals("ONMOUSEOUT") )
			return new Keyword(Keyword.KW_ONMOUSEOUT);
		if ( keyword_string.equals("ONMOUSEOVER") )
			return new Keyword(Keyword.KW_ONMOUSEOVER);
		if ( keyword_string.equals("ONCLICK") )
			return new Keyword(Keyword.KW_ONCLICK);
		if ( keyword_string.equals("ONCHANGE") )
			return new Keyword(Keyword.KW_ONCHANGE);
		if ( keyword_string.equals("INPUT") )
			return new Keyword(Keyword.KW_INPUT);
		if ( keyword_string.equals("SELECT") )
			return new Keyword(Keyword.KW_SELECT);
		if ( keyword_string.equals("OPTION") )
			return new Keyword(Keyword.KW_OPTION);
		if ( keyword_string.equals("VALUE") )
			return new Keyword(Keyword.KW_VALUE);

		// If we arrive here, it means we found an alphanumeric keyword.
		// Store a reference to this unknown keyword in the object we
		// eventually return.
		return new Keyword(Keyword.KW_UNKNOWN, keyword_string);
	}

	/**
		Search the current tag for a pair of keywords and return the
		indicator of the first of them if found.<br>
		It accounts for quoted keyword values and tag ends.
		@param write_to_output
		  should the keywords be written to the output stream
		@param kw1_first
		  indicator of first keyword of first pair to search
		  for, as returned by method getKeyword
		@param kw1_second
		  indicator of second keyword of first pair to search
		  for, as returned by method getKeyword
		@return
		  <code>kw1_first</code> if its follower is
		  <code>kw1_second</code>,
		  <code>-1</code> if none is found or if we encounter
		  the end of the tag.
		@exception IOException on input or output error
	*/
	protected int findKeywordPairsInTag (boolean write_to_output, int kw1_first,
		int kw1_second) throws IOException {
		return findKeywordPairsInTag(write_to_output, kw1_first, kw1_second, true);
	}

	protected int findKeywordPairsInTag (boolean write_to_output,
		int kw1_first, int kw1_second, boolean also_output_found_kw)
		throws IOException {
		int[] keywords = { kw1_first, kw1_second };

		return findKeywordPairsInTag(write_to_output, keywords,
			also_output_found_kw);
	}

	protected int findKeywordPairsInTag (boolean write_to_output,
		int[] keywords) throws IOException {
		return findKeywordPairsInTag(write_to_output, keywords, true);
	}

	protected int findKeywordPairsInTag (boolean write_to_output,
		int[] keywords, boolean also_output_found_kw)
		throws IOException {
		int kind, kind_second, kw_pairs;
		Keyword kw, kw_second;
		boolean output_undesired_kw;

		kw_pairs = keywords.length / 2;
		output_undesired_kw =
			write_to_output && !also_output_found_kw && out_stream != null;

		// If the array is empty, there are no keyword pairs to
		// search for.
		if ( kw_pairs == 0 )
			return -1;

		// When unmatched keywords are written, what is skipped before a
		// second keyword is held back here until the keyword before it
		// has been written.
		ByteArrayOutputStream skipped = null;
		DataOutputStream skipped_stream = null;
		DataOutputStream page_out_stream = out_stream;
		if ( output_undesired_kw ) {
			skipped = new ByteArrayOutputStream();
			skipped_stream = new DataOutputStream(skipped);
		}

		kw = getKeyword(write_to_output, also_output_found_kw);
		kind = kw.getKind();
		for ( ; ; ) {
			// If we find the end of stream or a tag end, quit the search.
			if ( kind == Keyword.KW_EOF || kind == Keyword.KW_TAG_END ) {
				// If we must output unmatched keywords, output this one
				// now.
				if ( output_undesired_kw )
					out_stream.writeBytes(kw.toString());
				return -1;
			}

			// Read the next keyword to get a full keyword sequence.
			if ( output_undesired_kw ) {
				skipped.reset();
				out_stream = skipped_stream;
			}
			try {
				kw_second = getKeyword(write_to_output, also_output_found_kw);
			} finally {
				out_stream = page_out_stream;
			}
			kind_second = kw_second.getKind();

			// Have we just encountered the end of stream or the tag end ?
			// If so, quit the present method.
			if ( kind_second == Keyword.KW_EOF || kind_second == Keyword.KW_TAG_END ) {
				if ( output_undesired_kw ) {
					out_stream.writeBytes(kw.toString());
					skipped.writeTo(out_stream);
					out_stream.writeBytes(kw_second.toString());
				}
				return -1;
			}

			// Now see if the two-keyword sequences are one of the
			// "search" ones.
			for ( int i = 0 ; i < kw_pairs ; i++ ) {
				if ( kind == keywords[i * 2] &&
					kind_second == keywords[i * 2 + 1] ) {
					if ( output_undesired_kw )
						skipped.writeTo(out_stream);
					return kind;
				}
			}

			// We found no match. Keep the second keyword for
			// reuse in the next loop and go on.
			if ( output_undesired_kw ) {
				out_stream.writeBytes(kw.toString());
				skipped.writeTo(out_stream);
			}
			kw = kw_second;
			kind = kind_second;
		}
	}

	protected String getString () throws IOException {
		Alphabet alpha;

		// Skip spaces before string start.
		alphabet_whitespace.skip(in_stream, out_stream);
		// Get the string value (quoted or unquoted).
		if ( in_stream.peek() == '"' ) {
			if ( dont_allow_gt_in_strings )
				alpha = alphabet_string_wo_gt;
			else
				alpha = alphabet_string;
			// Get the string's start quote.
			in_stream.read();
			alphabet_whitespace.skip(in_stream, out_stream);
			String result = alpha.span(in_stream, null);
			// Skip the string's end quote if it is there.
			// It may be missing if we stopped at a '>'.
			if ( in_stream.peek() == '"' )
				in_stream.read();
			result = alphabet_whitespace.trimRight(result);
			return result;
		} else
			return Parser.alphabet_not_tag_end_or_whitespace
				.span(in_stream, null);
	}


	// ==================================================================
	// URL analysis and URL-related functions
	// ==================================================================

	/**
		Write a local URL reference, making sure that it is sanitized.
		@param file
		  File to link to
		@param reference
		  HTML tag to be appended (may be <code>null</code>)
		@param quote_char
		  single-quote or double-quote
		@exception IOException
		  on input or output error
	*/
	public void writeLocalURL (File file, String reference, char quote_char)
		throws IOException {
		String path;

		// Encode special characters in the path so that the file can be
		// parsed again.
		if ( out_stream != null ) {
			if ( file_kind == FILE_HTML )
				out_stream.writeByte(quote_char);
			if ( file_kind == FILE_RAM && use_absolute_paths_in_ram_files ||
				file_kind == FILE_M3U && use_absolute_paths_in_m3u_files ) {
				// Absolute path for RAM or M3U files.
				path = file.getAbsolutePath().replace(File.separatorChar, '/');
				out_stream.writeBytes("file://" +
					StringUtils.encodeURLCharacters(path));
			} else {
				path = getRelativeFilePath(file, save_file);
				out_stream.writeBytes(StringUtils.encodeURLCharacters(path));
			}
			if ( file_kind == FILE_HTML ) {
				// Add optional specified reference.
				if ( reference != null )
					out_stream.writeBytes("#" + reference);
				out_stream.writeByte(quote_char);
			}
		}
	}

	/**
		Write a URL (if it's an HTML page) to the output stream.
		@param url_string
		  String to be written
		@param quote_char
		  single-quote or double-quote
		@param close_string
		  does the String have to be closed ?
		@exception IOException on input or output error
	*/
	public void writeURL (String url_string, char quote_char, boolean close_string)
			throws IOException {
		if ( out_stream != null ) {
			// Output the start quote.
			if ( file_kind == FILE_HTML )
				out_stream.writeByte(quote_char);
			out_stream.writeBytes(url_string);
			// Close the URL string if requested.
			if ( close_string && file_kind == FILE_HTML )
				out_stream.writeByte(quote_char);
		}
	}

	public void writeURL (String url_string)
			throws IOException {
		writeURL(url_string, '"', true);
	}

	/**
		Extract the lowercase protocol scheme from the given String
		<em>iff</em> if it is valid.
		@param url_string
		  String to be parsed (can possibly contain more than just a URL,
		  such as the attributes of an HTML tag)
		@return
		  lowercase protocol scheme (<code>null</code> if none)
	*/
	public String getLowerURLProtocol (String url_string) {
		int		colon_index =
			url_string.indexOf(':');
		int		question_index =
			url_string.indexOf('?');
		int		sharp_index =
			url_string.indexOf('#');

		if ( colon_index <= 0 )
			return null;	// no protocol: does not check the "://" or anything else
		if ( question_index >= 0 && question_index < colon_index )
			return null;	// arguments before ':' => not a protocol
		if ( sharp_index >= 0 && sharp_index < colon_index )
			return null;	// fragment before ':' => not a protocol
		return url_string.substring(0, colon_index).toLowerCase();
	}

	/**
		Build a "normalized" URL by applying some normalizations and
		by adding missing components.
		@param in_base_url
		  <code>URL</code> Java object specifying the URL to be used
		  as a base URL if the URL to build is relative.
		  <strong>Warning</strong>: this argument is not used to
		  specify a default filename that is added if the URL
                  ends with a '/'. Use <code>addDefaultNameToURL</code>
		  if necessary.
		@param url_string
		  String specifying the URL
		@param accept_untyped_files
		  flag: accept files that have no type (e.g.: Makefile)
		@exception
		  MalformedURLException
	*/
	public static URL buildNormalizedURL (URL in_base_url, String url_string,
			boolean accept_untyped_files)
		throws MalformedURLException {
		String path;
		String fragment = null;
		String scheme = null;
		String netloc = null;
		String query = null;
		String params = null;
		int index;
		boolean removed_final_slash = false;

		StringBuffer buffer = new StringBuffer(100);

		/*
			'fragment' is extracted first, then 'scheme' (if valid),
			then 'netloc' (if '//' follows the scheme), then 'query'
			and finally 'params'.
			This corresponds to a valid URL specification. URLs that do
			not follow this specification (for instance, 'query'
			before 'netloc') are wrong and may not be recognized!
		*/

		index = url_string.indexOf('#');
		if ( index >= 0 ) {
			fragment = index < url_string.length() - 1 ?
				url_string.substring(index + 1) :
				null;
			url_string = url_string.substring(0, index);
		}
		index = url_string.indexOf(':');
		if ( index >= 1 ) {
			scheme = url_string.substring(0, index);
			if ( alphabet_valid_scheme_chars.contains(scheme) ) {
				url_string =
					index < url_string.length() - 1 ?
					url_string.substring(index + 1) :
					"";
			} else
				// Invalid scheme => not a scheme!
				scheme = null;
		}
		if ( url_string.startsWith("//") ) {
			index = url_string.indexOf('/', 2);
			if ( index >= 0 ) {
				netloc = index <= 2 ? null : url_string.substring(2, index);
				url_string = url_string.substring(index);
			} else {
				netloc = url_string.length() <= 2 ? null : url_string.substring(2);
				url_string = "";
			}
		}
		index = url_string.indexOf('?');
		if ( index >= 0 ) {
			query = index < url_string.length() - 1 ?
				url_string.substring(index + 1) :
				null;
			url_string = url_string.substring(0, index);
		}
		index = url_string.indexOf(';');
		if ( index >= 0 ) {
			params = index < url_string.length() - 1 ?
				url_string.substring(index + 1) :
				null;
			url_string = url_string.substring(0, index);
		}
		path = url_string;

		if ( scheme == null || (netloc == null &&
			!scheme.toLowerCase().equals("file")) ) {
			// Use defaults from base if available.

			if ( in_base_url == null )
				throw new MalformedURLException();
			scheme = in_base_url.getProtocol();
			netloc = in_base_url.getHost();
			int base_port = in_base_url.getPort();
			if ( base_port != -1 )
				netloc += ":" + base_port;

			if ( !path.startsWith("/") ) {
				String base_path = in_base_url.getFile();
				index = base_path.lastIndexOf('/');
				if ( index >= 0 )
					path = base_path.substring(0, index + 1) + path;
			}
		}

		// Get rid of the leading '/'.
		if ( path.startsWith("/") ) {
			if ( path.length() > 1 )
				path = path.substring(1);
			else
				path = "";
		}
		// For simplicity, get rid of final '/'.
		buffer.setLength(0);
		buffer.append(path);
		int path_length = buffer.length();
		while ( path_length > 0 && buffer.charAt(path_length - 1) == '/' ) {
			buffer.setLength(--path_length);
			removed_final_slash = true;
		}
		path = buffer.toString();

		// Substitute "//" with "/".
		while ( (index = path.indexOf("//")) >= 0 )
			path = path.substring(0, index) + path.substring(index + 1);

		// Remove each "dir/.." pair, as new URL(base, spec) does; a ".."
		// above the root stays.
		for ( index = path.indexOf("/.."); index >= 0;
				index = path.indexOf("/..", index + 1) ) {
			int end = index + 3;
			int start = path.lastIndexOf('/', index - 1) + 1;
			if ( end < path.length() && path.charAt(end) != '/' ||
					start == index || path.substring(start, index).equals("..") )
				continue;
			path = path.substring(0, start) +
				(end < path.length() ? path.substring(end + 1) : "");
			index = -1;
		}

		// Only directories should end with a "/" (this is only an
		// heuristic approach that often works).
		index = path.lastIndexOf('/');
		String file_string;	// last component in path
		if ( index >= 0 )
			file_string = path.substring(index + 1);
		else
			file_string = path;
		if ( !path.endsWith("/") && (removed_final_slash ||
				file_string.equals("..") ||
				file_string.indexOf('.') < 0 &&
				!accept_untyped_files) )
			path = path + '/';

		buffer.setLength(0);
		buffer.append(scheme);
		buffer.append(':');
		if ( netloc != null ) {
			buffer.append("//");
			buffer.append(netloc);
		}
		if ( !path.startsWith("/") )
			buffer.append('/');
		buffer.append(path);
		if ( params != null ) {
			buffer.append(';');
			buffer.append(params);
		}
		if ( query != null ) {
			buffer.append('?');
			buffer.append(query);
		}
		if ( fragment != null ) {
			buffer.append('#');
			buffer.append(fragment);
		}

		return new URL(buffer.toString());
	}

	/**
		Add a default file name to an URL specification if it
		refers to a directory and a page with that name can be
		opened.
		@param url
		  URL to be analyzed
		@param default_names
		  array of default file names to try, in order
		@return
		  Modified URL or the original if not applicable
	*/
	public static URL addDefaultNameToURL (URL url, String[] default_names)
		throws MalformedURLException {
		if ( default_names == null )
			return url;

		String path_string = url.getFile();

		// If this isn't a reference to a directory (i.e: not ending with
		// '/'), we cannot apply default names.
		if ( !path_string.endsWith("/") )
			return url;

		String ref_string = url.getRef();
		String query_string = null;
		int question_mark_index = path_string.indexOf('?');
		if ( question_mark_index >= 0 ) {
			query_string = path_string.substring(question_mark_index);
			if ( ref_string != null ) {
				query_string += '#' + ref_string;
				ref_string = null;
			}
			path_string =
				question_mark_index == 0 ?
				"" :
				path_string.substring(0, question_mark_index);
		}

		InputStream in_stream = null;
		String new_path_string = null;
		for ( int i = 0 ; in_stream == null && i < default_names.length ; i++ ) {
			new_path_string = path_string + default_names[i];
			URL new_url = new URL(url, new_path_string);
			try {
				in_stream = new_url.openStream();
			} catch (FileNotFoundException e) {
				;	// this is OK, will simply try the next default name
			} catch (IOException e) {
				;	// try the next default name as well
			}
		}
		if ( in_stream != null ) {
			path_string = new_path_string;
			try { in_stream.close(); } catch (IOException e) {}
			// If necessary, append the reference or query string
			// extracted from the base URL to the new URL string.
			// The fragment needs to be preceded with a '#'.
			if ( ref_string != null )
				path_string += "#" + ref_string;
			else
			if ( query_string != null )
				path_string += query_string;
			return new URL(url, path_string);
		} else
			return url;
	}

	/** Build a String from the components of a URL, including
	    only the requested parts.
	    @return The String obtained from decomposing the URL.
	*/
	public static String getURLString (URL u, boolean include_host,
		boolean include_filename, boolean include_reference,
		boolean include_query_string) {
		String protocol = u.getProtocol() + ":";
		String host = u.getHost();
		int port = u.getPort();
		String complete_path = u.getFile();
		String reference = u.getRef();
		String query_string = null;
		int question_mark_index = complete_path.indexOf('?');
		String result;

		result = "";
		if ( question_mark_index >= 0 ) {
			query_string = complete_path.substring(question_mark_index);
			if ( reference != null ) {
				query_string += '#' + reference;
				reference = null;
			}
			complete_path =
				question_mark_index == 0 ?
				"" :
				complete_path.substring(0, question_mark_index);
		}
		if ( include_host && host != null && host.length() > 0 ) {
			result += protocol + "//" + host;
			if ( port != -1 )
				result += ':' + String.valueOf(port);
		}
		if ( include_filename )
			result += complete_path;
		else {
			int slash_index = complete_path.lastIndexOf('/');
			if ( slash_index >= 0 )
				result += complete_path.substring(0, slash_index + 1);
			else
				result += '/';
		}
		if ( include_reference && reference != null )
			result += '#' + reference;
		if ( include_query_string && query_string != null )
			result += query_string;
		return result;
	}

	/**
		Compute the relative path of "file" compared to "base".
		@param file
		  File to be "relativized"
		@param base
		  File used as a base
		@return
		  "Relativized" file specification
	*/
	public static String getRelativeFilePath (File file, File base) {
		String file_parent = file.getParent();
		String base_parent = base.getParent();
		int common_part_length = 0;
		StringBuffer relative_path = new StringBuffer();
		String file_dirs[] = null, base_dirs[];

		if ( file_parent != null )
			file_dirs = StringUtils.tokenizeString(file_parent,
				File.separatorChar);
		if ( base_parent != null )
			base_dirs = StringUtils.tokenizeString(base_parent,
				File.separatorChar);
		else
			base_dirs = null;
		if ( file_parent != null && base_parent != null ) {
			int min_dirs_length = Math.min(file_dirs.length, base_dirs.length);
			for ( int i = 0 ; i < min_dirs_length ; i++ ) {
				if ( file_dirs[i].equals(base_dirs[i]) )
					common_part_length++;
				else
					break;
			}
		}

		// Now go through the path array to build the relative path.
		if ( file_dirs != null ) {
			for (int i = common_part_length ; i < file_dirs.length; i++ ) {
				relative_path.append(file_dirs[i]);
				relative_path.append('/');
			}
		}
		if ( base_dirs != null ) {
			for ( int i = common_part_length ; i < base_dirs.length ; i++ )
				relative_path.insert(0, "../");
		}
		relative_path.append(file.getName());

		return relative_path.toString();
	}

	/**
		Get the first URL in a list file (M3U or RAM).
		@param in_list_url
		  URL of the file to parse
		@return
		  URL in the file (an empty string if the file doesn't contain one)
		@exception PageNotFoundException
		@exception AuthorizationErr
		@exception HostNotFoundException
		@exception IOException
	*/
	public static String getFirstURLInListFile (URL in_list_url)
		throws PageNotFoundException, AuthorizationErr, HostNotFoundException,
		IOException {
		StackInputStream stream;
		String result = null;

		try {
			stream = new StackInputStream(in_list_url.openStream());
		} catch (FileNotFoundException e) {
			throw new PageNotFoundException(in_list_url.toString());
		} catch (UnknownHostException e) {
			throw new HostNotFoundException(in_list_url.toString());
		}

		// Test the input stream to get the first URL in it or else an
		// empty string.
		try {
			do {
				if ( alphabet_control_or_space.skip(stream) != -1 ) {
					// Got a REAL/M3U comment ?
					if (stream.peek() == ';') {
						if ( alphabet_not_eol.skip(stream) == -1 )
							// No more characters to read: stop the loop.
							result = "";
					} else {
						result = Parser.alphabet_not_control_or_space.span(stream);
					}
				} else
					result = "";
			} while ( result == null );
		} finally {
			stream.close();
		}
		return result;
	}

	/**
		Open a URL connection and check its status line.<br>
		Error code 404 is assumed to be a "page not found".
		@return
		  <code>URLConnection</code> instance for the URL
		@exception FileNotFoundException if error code points to
		    HTTP 404
		@exception IOException on input or output error, or if the
		    status is not 200
	*/
	public static URLConnection openURLConnection (URL url)
		throws IOException {
		URLConnection	connection = url.openConnection();
		String		status_line = connection.getHeaderField(0);

		if ( status_line == null )
			throw new IOException();
		int space_pos = status_line.indexOf(' ');
		if ( space_pos < 0 )
			throw new IOException();
		String return_code = status_line.substring(space_pos + 1, space_pos + 4);
		if ( return_code.equals("404") )
			throw new FileNotFoundException();
		if ( !return_code.equals("200") )
			throw new IOException();

		return connection;
	}

	// ==================================================================
	// Keywords
	// ==================================================================

	public static Alphabet alphabet_whitespace,
		alphabet_keyword, alphabet_not_keyword,
		alphabet_string, alphabet_string_wo_gt,
		alphabet_not_tag_start, alphabet_not_tag_end,
		alphabet_not_tag_end_or_quotes,
		alphabet_not_tag_end_or_whitespace,
		alphabet_not_dash,
		alphabet_control_characters,
		alphabet_control_or_space,
		alphabet_not_control_or_space,
		alphabet_not_eol,
		alphabet_separator,
		alphabet_valid_scheme_chars;

	public static FileAccessor file_accessor;

	static {
		file_accessor = new FileAccessor();

		try {
			// Alphabets used to parse tags.
			Parser.alphabet_whitespace =
				new Alphabet(" \t\r\n");
			Parser.alphabet_keyword = new Alphabet('A', 'Z');
			Parser.alphabet_keyword.add(new Alphabet('a', 'z'));
			// Also allow '!', '/', '#' and digits in keywords.
			Parser.alphabet_keyword.add("!/#0123456789");
			Parser.alphabet_not_keyword =
				new Alphabet(Parser.alphabet_keyword);
			Parser.alphabet_not_keyword.invert();
			Parser.alphabet_string = new Alphabet('"');
			Parser.alphabet_string.invert();
			Parser.alphabet_string_wo_gt =
				new Alphabet(Parser.alphabet_string);
			Parser.alphabet_string_wo_gt.sub('>');
			Parser.alphabet_not_tag_start = new Alphabet('<');
			Parser.alphabet_not_tag_start.invert();
			Parser.alphabet_not_tag_end = new Alphabet('>');
			Parser.alphabet_not_tag_end.invert();
			Parser.alphabet_not_tag_end_or_quotes =
				new Alphabet(	// '"' and '>'
					Parser.alphabet_not_tag_end);
			Parser.alphabet_not_tag_end_or_quotes.sub('"');
			Parser.alphabet_not_tag_end_or_whitespace =
				new Alphabet(	// '>' and whitespace
					Parser.alphabet_not_tag_end);
			Parser.alphabet_not_tag_end_or_whitespace.sub(Parser.alphabet_whitespace);
			Parser.alphabet_not_dash = new Alphabet('-');
			Parser.alphabet_not_dash.invert();

			// Alphabet used to parse RAM and M3U link files.
			Parser.alphabet_control_characters = new Alphabet('\u0000', '\u001F');
			Parser.alphabet_control_characters.add('\u007F');
			Parser.alphabet_control_or_space =
				new Alphabet(Parser.alphabet_control_characters);
			Parser.alphabet_control_or_space.add(' ');
			Parser.alphabet_not_control_or_space =
				new Alphabet(Parser.alphabet_control_or_space);
			Parser.alphabet_not_control_or_space.invert();

			// Alphabet used to strip REAL/M3U comments.
			Parser.alphabet_not_eol = new Alphabet("\n\r");
			Parser.alphabet_not_eol.invert();

			// Alphabet used to replace possibly wrong separators in URL
			// file paths.
			Parser.alphabet_separator = new Alphabet(File.separatorChar);

			// Alphabet of characters admissible in a URL scheme prefix.
			Parser.alphabet_valid_scheme_chars =
				new Alphabet("abcdefghijklmnopqrstuvwxyz" +
				"ABCDEFGHIJKLMNOPQRSTUVWXYZ" +
				"0123456789+-.");
		} catch (AlphabetException e) {
			e.printStackTrace();
			System.exit(1);
		}
	}
}
