package jfr.pagesucker;

import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

import java.awt.FileDialog;
import java.awt.Toolkit;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.TimeZone;

import jfr.awt.MessageDialog;
import jfr.html.Parser;
import jfr.html.parser.AuthorizationErr;
import jfr.html.parser.PageNotFoundException;
import jfr.html.parser.Problem;
import jfr.list.GenericList;
import jfr.util.Aborter;
import jfr.util.FileSet;
import jfr.util.ModifiableInteger;
import jfr.util.StringUtils;

import unnamed.Main;

public class PageSucker {

    private static final int OS_DEFAULT = 0;
    private static final int OS_MAC = 1;
    private static final int OS_WIN = 2;

    /* Beta version expiration date */
    static public Date beta_expiration_date = null;

    /* Attributes */
    static public int os_type = OS_DEFAULT;
    static public int registration_checksum1 = 0;
    static public int registration_checksum2 = 0;
    static public String registration_name = null;
    static public String registration_number = null;
    static public String version_string = Constants.VERSION + "." + Constants.SUB_VERSION;

    public ControlFrame frame_control = null;
    public HTMLFilesSettings settings_html = new HTMLFilesSettings();
    public DataFilesSettings settings_data = new DataFilesSettings();
    public RAMFilesSettings settings_ram_files = new RAMFilesSettings();
    public M3UFilesSettings settings_m3u_files = new M3UFilesSettings();
    public ScriptSettings settings_script = new ScriptSettings();
    public OptionsSettings settings_options = new OptionsSettings();
    public ExpertSettings settings_expert = new ExpertSettings();
    public ProxySettings settings_proxy = new ProxySettings();

    private FileDialog filedialog_save_page = null;
    private DataOutputStream out_stream_logfile = null;

    public Perl5Compiler compiler_regexp_filter = new Perl5Compiler();
    private Perl5Matcher matcher_regexp_filter = new Perl5Matcher();

    public String base_url_path_string;
    public String base_url_host;
    public int base_url_port;
    FileSet set_files_in_use;

    static public int java_version = 0;
    static public int java_sub_version = 0;
    static public int java_sub_sub_version = 0;

    /**
     * Cooperation data -- only changed or read using synchronized methods.
     */
    private Hashtable table_saved_files;
    /**
     * Holds SuckerParser documents waiting for a thread; it is created anew for each download.
     */
    private GenericList list_unparsed_pages;
    private int active_threads;
    private int active_parsing_threads;
    private int total_saved_files;
    private int total_errors;

    private String page_save_dir;

    Aborter aborter = new Aborter();

    Settings editing_settings = null;
    Settings working_settings = null;

    /*
     * Class code
     */
    static {
        String os_name;

	os_name = System.getProperty("os.name", "unknown");

        // Both known Mac OS name strings map to OS_MAC; anything unmatched gets OS_DEFAULT and no
        // engine check.
        if (os_name.equals("macos") || os_name.equals("Mac OS")) {
            os_type = OS_MAC;
        }
        else if(os_name.startsWith("Windows")) {
            os_type = OS_WIN;
        }
        else {
            os_type = OS_DEFAULT;
        }

	// Runs when the class loads, so the version fields are set before checkForValidJavaEngine
	// reads them.
	initializeJavaVersion();
    }

    /*
     * Constructor
     */
    public PageSucker() {
        super();

	// Applies to URLConnections created after this call, so connections may prompt the user, for
	// example for authentication.
	URLConnection.setDefaultAllowUserInteraction(true);
    }

    /*
     * Methods
     */
    
    public void initialize() {
	boolean registered = false;

        // this is for beta testing only --- test for expiration date
        if(beta_expiration_date == null) {
            // The registration file is read only when no beta expiry date is set; beta builds use
            // fixed registration values instead.
            registered = Registration.loadRegistrationFile();
        } else {
            registration_checksum1 = 982731;
            registration_checksum2 = 983216;
            registration_name = "Beta Tester";
        }
 
	editing_settings = new Settings();
	// working_settings starts as a clone so it is non-null before any download gathers fresh
	// values.
	working_settings = editing_settings.makeClone();

	/*
	 * Create control frame but do not display it.
	 */
	if(frame_control == null) {
            frame_control = new ControlFrame();
            // The control frame must exist first because it is the parent of the save dialog.
            filedialog_save_page = new FileDialog(frame_control, "Choose a page save dir:", FileDialog.SAVE);
	}

	/*
	 * Check for valid Java engine
	 */

        checkForValidJavaEngine();

        // this is for beta testing only --- test for expiration date
        if(beta_expiration_date == null) {
            if(!registered) {
                Registration.showRegistrationDialog();
            }
        } else {
            Date now = new Date();
            DateFormat df = DateFormat.getDateInstance(DateFormat.FULL);
            df.setTimeZone(TimeZone.getDefault());

            if(now.after(beta_expiration_date)) {
                (new MessageDialog(frame_control, "Sorry, but this beta version has expired.\n" +
                                   "It was only valid until " + df.format(beta_expiration_date), (byte) 3)).handle();
                System.exit(0);
            } else {
               (new MessageDialog(frame_control, "This is a time limited beta version that expires on\n" +
                                  df.format(beta_expiration_date), (byte) 2)).handle();
            }
        }

	/*
	 * Initialize Settings.
	 */

	editing_settings.loadFromFile(true);

	/*
	 * Now we can update the frames associated with the current
	 * (i.e. editing) settings.
	 */

	updateFramesFromEditingSettings();

	/*
	 * Finally, we enable the "Start Download" button.
	 */

	frame_control.button_start_download.setEnabled(true);

	// Quiet release check in the background; it does nothing where os_type is OS_DEFAULT.
	new ReleaseCheckerThread(true).start();
    }

    private void checkForValidJavaEngine() {
        int needed_java_version;
        int needed_java_sub_version;
        int needed_java_sub_sub_version;
	String needed_engine_description;

	switch (os_type) {
	    case OS_MAC:
		needed_java_version = Constants.MAC_NEEDED_JAVA_VERSION;
		needed_java_sub_version = Constants.MAC_NEEDED_JAVA_SUB_VERSION;
		needed_java_sub_sub_version = Constants.MAC_NEEDED_JAVA_SUB_SUB_VERSION;

		needed_engine_description = Constants.MAC_NEEDED_ENGINE_DESCRIPTION;

                break;
	    case OS_WIN:
		needed_java_version = Constants.WIN_NEEDED_JAVA_VERSION;
		needed_java_sub_version = Constants.WIN_NEEDED_JAVA_SUB_VERSION;
		needed_java_sub_sub_version = Constants.WIN_NEEDED_JAVA_SUB_SUB_VERSION;

		needed_engine_description = Constants.WIN_NEEDED_ENGINE_DESCRIPTION;

                break;
	    case OS_DEFAULT:
	    default:
	        // Platforms other than Mac and Windows skip the check entirely.
	        return; /* No checks for this stuff ... */
	}

        // The versions are compared field by field, most significant first. Example: with 1.1.6
        // needed, 1.1.5 fails while 1.2.0 passes, because 1 is less than 2 in the second field.
        boolean newer_java_needed = (needed_java_version > java_version)
                || (needed_java_version == java_version &&
                    (needed_java_sub_version > java_sub_version ||
                     (needed_java_sub_version == java_sub_version &&
                      needed_java_sub_sub_version > java_sub_sub_version)));

	if(newer_java_needed) {
	    String[] buttons = { "Proceed At My Own Risk", "Quit" };
	    String button_pressed;
	    button_pressed = (new MessageDialog(frame_control,
                    "WARNING: This release of PageSucker requires a newer " +
                    "Java engine than the one currently installed. The " +
                    "recommended engine is " + needed_engine_description +
                    ". You can get it directly from the engine vendor; see " +
                    "the Read Me file for details.\n\n" +
                    "You may try to run PageSucker with your current engine, " +
                    "but if you do experience problems, try upgrading your " +
                    "Java engine.", MessageDialog.STOP, buttons)).handle();
	    // A null result, from a dialog closed without a button, is treated like Quit.
	    if(button_pressed == null || button_pressed.equals("Quit")) {
		System.exit(0);
	    }
	}
    }

    public boolean gatherEditingSettings() {
	// The && chain stops at the first window that refuses its values, and the windows after it are
	// not gathered.
	return(frame_control.saveContentsValues() &&
	       settings_html.saveContentsValues() &&
	       settings_data.saveContentsValues() &&
	       settings_ram_files.saveContentsValues() &&
	       settings_m3u_files.saveContentsValues() &&
	       settings_script.saveContentsValues() &&
	       settings_options.saveContentsValues() &&
	       settings_expert.saveContentsValues() &&
	       settings_proxy.saveContentsValues());
    }

    public void updateFramesFromEditingSettings() {
	frame_control.updateFromEditingSettings();
	settings_html.updateFromEditingSettings();
	settings_data.updateFromEditingSettings();
	settings_ram_files.updateFromEditingSettings();
	settings_m3u_files.updateFromEditingSettings();
	settings_script.updateFromEditingSettings();
	settings_options.updateFromEditingSettings();
	settings_expert.updateFromEditingSettings();
	settings_proxy.updateFromEditingSettings();
    }

    public boolean gatherWorkingSettings() {
	if(!gatherEditingSettings()) {
	    return false;
	}

	// Downloads read a cloned snapshot, so edits made in the windows during a run do not affect
	// it.
	working_settings = editing_settings.makeClone();

        /*
         * Configure system properties.
         */

        Properties props = System.getProperties();

        // Both the old and the http.-prefixed property names are set. An empty proxy host sets
        // proxySet to "false" but still writes the host and port.
        props.put("proxyHost", Main.sucker.working_settings.http_proxy_host);
        props.put("http.proxyHost", Main.sucker.working_settings.http_proxy_host);

        props.put("proxyPort", String.valueOf(Main.sucker.working_settings.http_proxy_port));
        props.put("http.proxyPort", String.valueOf(Main.sucker.working_settings.http_proxy_port));

        props.put("proxySet", (working_settings.http_proxy_host.length() != 0 ? "true" : "false"));
        props.put("http.proxySet", (working_settings.http_proxy_host.length() != 0 ? "true" : "false"));

        System.setProperties(props);

	// demo mode check --- a division by zero means the copy is registered
        try {
            int check_value = 21865;
            // Only a zero divisor throws here, and the catch treats that as registered. Example:
            // the beta values give 982731 + 485 - 983216 = 0.
            check_value /= ((registration_checksum1 + 485) - registration_checksum2);

	    if(Main.sucker.editing_settings.max_threads > 3) {
		(new MessageDialog(frame_control, "The number of threads is limited to 3 in the demo version of PageSucker; " +
				   "although more than 3 threads have been set in the Expert Settings window only three threads will be " +
				   "used for this session. Select \"Register...\" from the \"File\" menu to register your copy.",
				   (byte) 3)).handle();
	    }
        } catch(ArithmeticException e) {
            // registered, continue ...
        }

	return true;
    }

    /*
     * The download method.
     */

    synchronized void startDownload() {
	SuckerParser document;
	String dir_name;
	FileOutputStream fos_logfile = null;

	try {
	    setStatus("Application Status: Idle");

	    aborter.clearAbort();

	    page_save_dir = askForPageSaveDir();

	    frame_control.repaint();

	    if(page_save_dir == null || !gatherWorkingSettings()) {
		return;
	    }

	    frame_control.button_start_download.setEnabled(false);
	    frame_control.button_stop_download.setEnabled(true);

	    /*
	     * Create log file.
	     */
	    setStatus("Application Status: Creating Log File");
	    try {
		fos_logfile = new FileOutputStream(working_settings.logfilespec);
		out_stream_logfile = new DataOutputStream(fos_logfile);
		if(out_stream_logfile == null) {
		    throw new IOException("NULL DataOutputStream created");
		}
	    }
	    catch(IOException e) {
		logMessage("WARNING: Can't create log file.");
		out_stream_logfile = null;
	    }
	    writeLogFileHeader();

	    // The counters are reset while the monitor is held, before any thread of this run exists.
	    active_threads = 0;
	    active_parsing_threads = 0;
	    total_saved_files = 0;
	    total_errors = 0;
	    frame_control.textfield_total_saved_files.setText("0");
	    frame_control.textfield_total_errors.setText("0");

	    /*
	     * Initialize recursive file fetching.
	     */
	    try {
		setStatus("Application Status: Initializing");

		frame_control.prepareThreadStatusList();

		/*
		 * PART I: Next, we use the Parser class to parse the given URL and
		 * search for links in it. First we create a page subject object which
		 * is a record for keeping information about the page we are to process.
		 */
		URL url = Parser.buildNormalizedURL(null, working_settings.base_url_string, (working_settings.untyped_object_mode != Constants.UNTYPED_OBJECT_DIRECTORY));

		base_url_host = url.getHost();
		base_url_port = url.getPort();

		/*
		 * Prepare lists & stuff
		 */
		table_saved_files = new Hashtable(2000, 0.8f);
		list_unparsed_pages = new GenericList();
		set_files_in_use = new FileSet();

		/*
		 * PART II: Set things up. Get path string of first URL.
		 */

		base_url_path_string = Parser.getURLString(url, true, false, false, false);

		String url_string_wo_ref = Parser.getURLString(url, true, true, false, false);
		String lower_url_string_wo_ref = url_string_wo_ref.toLowerCase();
		boolean is_html = isHTML(lower_url_string_wo_ref);
		boolean is_ram = isRAM(lower_url_string_wo_ref);
		boolean is_m3u = isM3U(lower_url_string_wo_ref);
		boolean must_be_parsed = (is_html || is_ram || is_m3u);
		boolean save_ram_files = (working_settings.ram_file_action == Constants.RAM_SAVE);
		boolean save_m3u_files = (working_settings.m3u_file_action == Constants.M3U_SAVE);
		// HTML wins when several tests match.
		byte file_kind = (is_html ? Parser.FILE_HTML :
				  (is_ram ? Parser.FILE_RAM :
				   (is_m3u ? Parser.FILE_M3U :
				    Parser.FILE_DATA)));
		ModifiableInteger strategy = new ModifiableInteger(working_settings.existing_file_strategy);

		dir_name = null;

		if((is_html && working_settings.save_html_pages) ||
		   (is_ram && save_ram_files) ||
		   (is_m3u && save_m3u_files) ||
		   (!is_html && !is_ram && !is_m3u &&
		    matchesSaveTypesFilter(lower_url_string_wo_ref))) {

		    // The default page name is added before the regexp filter, so the filter sees the same
		    // full name that will be saved.
		    url = Parser.addDefaultNameToURL(url, working_settings.default_page_names);

		    String normalized_url_string = Parser.getURLString(url, true, true, true, true);
		    if(matchesRegexpFilter(normalized_url_string)) {
			dir_name = page_save_dir;
		    }
		}

		// If the start URL is neither parsed nor saved, nothing is launched and the loop below
		// ends after its first 3 s wait.
		if(must_be_parsed || dir_name != null) {
		    /*
		     * Parse first page
		     */
		    document = new SuckerParser(url,
						null,
						working_settings.default_page_names,
						dir_name,
						file_kind,
						working_settings.use_absolute_paths_in_ram_files,
						working_settings.use_absolute_paths_in_m3u_files,
						strategy,
						set_files_in_use,
						aborter,
						working_settings.max_recursion_depth,
						working_settings.dont_allow_gt_in_strings);

		    // The start page is registered before its thread starts, so links that point back to
		    // it are recognised as known.
		    inscribeSaveFile(Parser.getURLString(url, true, true, false, false), document.getSaveFile());
		    launchNewParseThread(document);
		}
	    }
	    catch(MalformedURLException e) {
		setStatus("*** ERROR: Base Page - Malformed URL ***");
		logError("Base Page - Malformed URL: \""+working_settings.base_url_string+"\".");

		return;
	    }
	    catch(PageNotFoundException e) {
		setStatus("*** ERROR: Base Page - Page Not Found ***");
		logError("Base Page - Page Not Found: \"" + e.getMessage() + "\".");

		return;
	    }
	    catch(AuthorizationErr e) {
		setStatus("*** ERROR: Base Page - Unauthorized Access ***");
		logError("Base Page - Unauthorized Access: \"" + e.getMessage() + "\".");

		return;
	    }
	    catch(Problem e) {
		setStatus("*** ERROR: Base Page - Parser Error ***");
		logError("Base Page - A Parser Error has occurred: " + e.getMessage(), e);

		return;
	    }
	    catch(ThreadDeath e) {
		// ThreadDeath is rethrown so a stopped thread still terminates instead of being logged as
		// an unexpected error.
		throw e;
	    }
	    catch(Throwable e) {
		doUnexpectedError(e);

		return;
	    }

	    /*
	     * Then don't forget to process the list ...
	     */
	    setStatus("Application Status: Processing Linked Pages");

	    boolean status_aborting_set = false;

	    for(;;) {
		document = (SuckerParser)list_unparsed_pages.getFirst();

		if(document == null) {
		    try {
			wait(3000);
		    }
		    catch(InterruptedException e) {
		    }

		    // Leave only when no thread is running and nothing is queued. The 3 s timeout rechecks
		    // this even when no notifyAll arrives.
		    if(active_threads <= 0 && list_unparsed_pages.getNumberOfElements() <= 0) {
			break;
		    }
		}
		else {
		    // Non-parsing documents ignore max_parsing_threads, and only the overall max_threads
		    // applies to them. During an abort every queued document is taken off without
		    // launching, which drains the list.
		    if(!document.getParsePageFlag() || active_parsing_threads < working_settings.max_parsing_threads || aborter.abortRequested()) {
			try {
			    if(!aborter.abortRequested()) {
				launchNewParseThread(document);
			    }
			    else {
				if(!status_aborting_set) {
				    setStatus("Application Status: Aborting / Waiting for all Threads to Terminate");
				    status_aborting_set = true;
				}
			    }

			    // This removal only happens after a launch or an abort skip. If
			    // launchNewParseThread throws, the document stays first in the list and is tried
			    // again on the next pass.
			    document.remove();
			    frame_control.textfield_remaining_documents.setText(Long.toString(list_unparsed_pages.getNumberOfElements()));
			}
			catch(OutOfMemoryError e) {
			    logMessage("An out of memory condition was encountered in the master thread.");
			    // A document with a header is taken to be mid-transfer. The thread limit is cut to
			    // the number of threads now running, or the download is aborted once only one
			    // thread was allowed.
			    if(document.getHeader() != null) {
				if(working_settings.max_threads > 1) {
				    working_settings.max_threads = active_threads;
				    logMessage("Reducing maximum number of concurrent threads to " + working_settings.max_threads + '.');
				}
				else {
				    logMessage("Aborting.");
				    aborter.requestAbort();
				}
			    }
			    else {
				logMessage("No data loss should have occurred. Continuing ...");
			    }
			}
			catch(ThreadDeath e) {
			    throw e;
			}
			catch(Throwable e) {
			    logError("Yeech!! A fatal error occurred in the master thread:", e);
			    aborter.requestAbort();
			}
		    }
		    else {
			try {
			    wait(3000);
			}
			catch(InterruptedException e) {
			}
		    }
		}
	    }
	}
	finally {
	    frame_control.button_stop_download.setEnabled(false);
	    frame_control.button_start_download.setEnabled(true);
	    aborter.clearAbort();

	    if(fos_logfile != null) {
		Date now = new Date();
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.LONG);
		df.setTimeZone(TimeZone.getDefault());

		try {
		    out_stream_logfile.writeBytes(Constants.endl + "Log End (" + df.format(now) + ")." + Constants.endl);
		    fos_logfile.close();
		    out_stream_logfile = null;
		}
		catch(IOException e) {
		    logMessage("WARNING: Couldn't close log file.");
		}
	    }
	}

	setStatus("Application Status: Idle");

	if(working_settings.beep_when_finished) {
	    Toolkit.getDefaultToolkit().beep();
	    (new MessageDialog(frame_control, "Your download is finished!", MessageDialog.NOTE)).handle();
	}
    }

    /**
     * Cooperation frame_control methods.
     * All methods that access common resources are synchronized.
     */

    /*
     * Increment/decrement active threads counter.
     */

    synchronized void incrementActiveThreads(Parser parser) {
	++active_threads;
	frame_control.textfield_active_threads.setText(Integer.toString(active_threads));

	if(parser.getParsePageFlag()) {
	    active_parsing_threads++;
	}
    }

    synchronized void decrementActiveThreads(Parser parser) {
	--active_threads;
	frame_control.textfield_active_threads.setText(Integer.toString(active_threads));

	if(parser.getParsePageFlag()) {
	    --active_parsing_threads;
	}

	// notify master thread
	notifyAll();
    }

    /*
     * Increment saved files count and total errors count methods
     */

    synchronized void incrementTotalSavedFiles() {
	++total_saved_files;
	frame_control.textfield_total_saved_files.setText(Integer.toString(total_saved_files));
    }

    synchronized void incrementTotalErrors() {
	++total_errors;
	frame_control.textfield_total_errors.setText(Integer.toString(total_errors));
    }

    /*
     * Launch new parse thread; if limit of threads has been reached
     * this method will wait 'till there is a vacant place.
     */

    synchronized void launchNewParseThread(SuckerParser document) throws Throwable {
	// active_threads is raised before start() so the new thread is counted from the moment it
	// exists. From then on the thread must call decrementActiveThreads; if start fails, the count
	// is undone here and the error rethrown.
	do {
	    if(active_threads < working_settings.max_threads) {
		incrementActiveThreads(document);

		try {
		    ParseThread thread;
		    thread = new ParseThread(document);

		    if (thread == null) {
			throw new OutOfMemoryError();
		    }

		    //
		    // Attention: thread takes over responsibility
		    // for calling decrementActiveThreads() !!!
		    //
		    thread.start();
		    break;
		}
		catch(Throwable e) {
		    // reset the thread counter, the thread could not
		    // be started at all.
		    decrementActiveThreads(document);

		    throw e;
		}
	    }

	    // When no slot is free this waits with the monitor released. An abort ends the loop
	    // without launching, and the caller then drops the document.
	    try {
		wait(3000);
	    }
	    catch(InterruptedException e) {
	    }
	}
	while(!aborter.abortRequested());
    }

    /*
     * Set status string.
     */

    synchronized void setStatus(String item) {
	frame_control.textfield_status.setText(item);
    }

    /*
     * Append a document to the list of unparsed pages.
     */

    synchronized void inscribeUnparsedPage(SuckerParser document) {
	// Pages to parse go to the back of the list so they are handled in order of discovery. Other
	// files go to the front so they are fetched before further parsing widens the crawl.
	if(document.getParsePageFlag()) {
	    document.insertLast(list_unparsed_pages);
	}
	else {
	    document.insertFirst(list_unparsed_pages);
	}

	frame_control.textfield_remaining_documents.setText(Long.toString(list_unparsed_pages.getNumberOfElements()));

	// Wakes the master loop in startDownload, which may be waiting on an empty list.
	notifyAll();
    }

    /*
     * Set save file for a URL.
     */

    synchronized void inscribeSaveFile(String url_string, File save_file) {
	// All three table methods lower-case the key the same way, so lookups agree with inserts only
	// while this setting stays unchanged.
	if(working_settings.treat_urls_case_insensitive)
	    url_string = url_string.toLowerCase();

	// Hashtable rejects null values, so a URL with no local file is stored under a plain Object
	// placeholder. It still counts as known, but createParserForPage's instanceof File test will
	// not rewrite links to it.
	table_saved_files.put(url_string, (save_file != null ? save_file : new Object()));
    }

    /*
     * Retrieve save file for a URL or null if URL isn't known.
     */

    synchronized Object retrieveSaveFile(String url_string) {
	if(working_settings.treat_urls_case_insensitive)
	    url_string = url_string.toLowerCase();

	return table_saved_files.get(url_string);
    }

    /*
     * Is URL "known" ie. already saved or processed?
     */

    synchronized boolean isURLKnown(String url_string) {
	if(working_settings.treat_urls_case_insensitive)
	    url_string = url_string.toLowerCase();

	return table_saved_files.containsKey(url_string);
    }

    /*
     * Parse a URL found somewhere in the document: If it hasn't been seen yet
     * a new Parser object is created for it. Additionally
     * it is checked if the URL has already been processed previously.
     * In this case, the address of the already available local
     * copy's path is written to the buffer instead of the new URL.
     *
     * Args:
     *   'url' is the URL to parse.
     *
     *   'url_string' is the URL string for that we should filter in case
     *   we should process't.
     *
     *   'in_file_kind' is the file kind of the given URL.
     *
     *   'calling_parser' is a reference to the calling parser. I need a reference
     *   to it's buffer so I can replace the URL with the path to the the local copy.
     *
     *   'in_recursion_level' indicates the new parser's recursion level. Note that this value
     *   is passed directly so that if the URL requires a change of domain the new parser can
     *   drop to recursion level 0 (so that it can "work it off" with regard to the new domain).
     *
     *   'quote_char' identifies the quote character used to quote the URL inside the HTML
     *   source text. If we replace it with a local address we must use the same quote
     *   character in order to preserve the functionality of the HTML source text!
     */

    synchronized boolean createParserForPage(URL url,
					     String ref_url_string,
					     String url_string,
					     byte in_file_kind,
					     Parser calling_parser,
					     int in_recursion_level,
					     char quote_char) throws Problem, IOException {

	boolean url_replaced = false;
	String query_url_string_wo_ref = Parser.getURLString(url, true, true, false, true);
	boolean parse_page = (in_file_kind == Parser.FILE_HTML ||
			      in_file_kind == Parser.FILE_RAM ||
			      in_file_kind == Parser.FILE_M3U);

	Object existing;
	// The URL is registered in table_saved_files before this method returns, so a URL seen again,
	// even from another thread, finds an entry and never gets a second parser.
	if((existing = retrieveSaveFile(query_url_string_wo_ref)) != null) {
	    if(existing instanceof File) {
		calling_parser.writeLocalURL((File)existing, url.getRef(), quote_char);
		url_replaced = true;
	    }
	}
	else {
	    String dir_name = null;

	    // Data files are given the save directory without going through the regexp filter.
	    if(in_file_kind == Parser.FILE_DATA) {
		dir_name = page_save_dir;
	    }
	    else if(((in_file_kind == Parser.FILE_HTML && working_settings.save_html_pages) ||
		     (in_file_kind == Parser.FILE_RAM && working_settings.ram_file_action == Constants.RAM_SAVE) ||
		     (in_file_kind == Parser.FILE_M3U && working_settings.m3u_file_action == Constants.M3U_SAVE))) {
		if(matchesRegexpFilter(url_string)) {
		    dir_name = page_save_dir;
		}
	    }

	    ModifiableInteger strategy = new ModifiableInteger(working_settings.existing_file_strategy);
	    // The parser may change strategy.value while it is being built; the value read afterwards
	    // decides both link rewriting and scheduling.
	    SuckerParser document = new SuckerParser(url,
						     ref_url_string,
						     working_settings.default_page_names,
						     dir_name,
						     in_file_kind,
						     working_settings.use_absolute_paths_in_ram_files,
						     working_settings.use_absolute_paths_in_m3u_files,
						     strategy,
						     set_files_in_use,
						     aborter,
						     in_recursion_level,
						     working_settings.dont_allow_gt_in_strings);

	    //
	    // Replace URL if page has been saved locally.
	    //
	    if(document.getSaveFile() != null &&
	       (strategy.value == Constants.EXISTING_FILE_OVERWRITE ||
		strategy.value == Constants.EXISTING_FILE_REUSE)) {
		inscribeSaveFile(query_url_string_wo_ref, document.getSaveFile());
		calling_parser.writeLocalURL(document.getSaveFile(), url.getRef(), quote_char);
		url_replaced = true;
	    }
	    else {
		inscribeSaveFile(query_url_string_wo_ref, null);
	    }

	    //
	    // Schedule page for parsing.
	    //
	    if(strategy.value == Constants.EXISTING_FILE_OVERWRITE ||
	       (strategy.value == Constants.EXISTING_FILE_REUSE && parse_page)) {
		inscribeUnparsedPage(document);
	    }
	}

	return url_replaced;
    }

    /*
     * Check if RegExp filter is set and if an URL newly encountered should be used at all:
     * Does the URL's string representation match the given regular expression?
     */

    synchronized boolean matchesRegexpFilter(String url_string) {
	// A null pattern accepts every URL. Perl5Matcher.matches needs the whole string to match, not
	// just a part of it, and the method is synchronized because one matcher is shared.
	return((working_settings.pattern_regexp_filter == null) ||
	       matcher_regexp_filter.matches(url_string, working_settings.pattern_regexp_filter));
    }

    /* Check if requested object matches save types filter. */

    boolean matchesSaveTypesFilter(String lower_url_string_wo_ref) {
	boolean result = true;

	int last_slash_index = lower_url_string_wo_ref.lastIndexOf('/');
	int last_dot_index = lower_url_string_wo_ref.lastIndexOf('.');

	if(last_slash_index > last_dot_index) {
	    result = (working_settings.untyped_object_mode == Constants.UNTYPED_OBJECT_NON_HTML &&
		      working_settings.save_untyped_non_html);
	}
	else { /* no HTML page, check if matching pattern */
	    // A null or empty save_types list lets every typed file through.
	    if(working_settings.save_types != null && working_settings.save_types.length > 0) {
		result = false;

		for(int i = 0; i < working_settings.save_types.length; i++) {
		    if(lower_url_string_wo_ref.endsWith(working_settings.save_types[i])) {
			result = true;
			break;
		    }
		}
	    }
	}

	return result;
    }

    /* Check if requested object is HTML or similar. */

    boolean isHTML(String lower_url_string_wo_ref) {
	boolean result = false;

	// A trailing slash always counts as HTML, whatever untyped_object_mode is.
	if(lower_url_string_wo_ref.endsWith("/")) {
	    result = true;
	}
	else {
	    if(working_settings.html_types != null) {
		for(int i = 0; i < working_settings.html_types.length; i++) {
		    if(lower_url_string_wo_ref.endsWith(working_settings.html_types[i])) {
			result = true;
			break;
		    }
		}
	    }

	    if(!result) {
		int last_slash_index = lower_url_string_wo_ref.lastIndexOf('/');
		int last_dot_index = lower_url_string_wo_ref.lastIndexOf('.');

		if(last_slash_index > last_dot_index) {
		    result = (working_settings.untyped_object_mode == Constants.UNTYPED_OBJECT_HTML ||
			      working_settings.untyped_object_mode == Constants.UNTYPED_OBJECT_DIRECTORY);
		}
	    }
	}

	return result;
    }

    /* Check if requested object is RAM. */

    boolean isRAM(String lower_url_string_wo_ref) {
	// When RAM parsing is off, ".ram" URLs are not RAM here and fall through to the save types
	// filter like any other file.
	return working_settings.parse_ram_files && lower_url_string_wo_ref.endsWith(".ram");
    }

    /* Check if requested object is M3U. */

    boolean isM3U(String lower_url_string_wo_ref) {
	return working_settings.parse_m3u_files && lower_url_string_wo_ref.endsWith(".m3u");
    }

    /*
     * Emergency handler.
     */

    synchronized void doUnexpectedError(Throwable e) {
        logError("*** UNEXPECTED ERROR: ", e);
    }

    /*
     * Various logfile handling routines.
     */

    public synchronized void logMessage(String message) {
	System.out.println();
	System.out.println(message);

	// Console output always happens. The log file is written only while it is open, and a write
	// failure is reported on the console and not counted as an error.
	if(out_stream_logfile != null) {
	    try {
		out_stream_logfile.writeBytes(Constants.endl + message + Constants.endl);
	    }
	    catch(IOException e) {
		System.out.println("*** ERROR WHILE WRITING LOG FILE:");
		e.printStackTrace();
	    }
	}
    }

    public synchronized void logError(String message) {
	logMessage(message);
	incrementTotalErrors();
    }

    public synchronized void logError(String message, Throwable e) {
	System.out.println();
	System.out.println(message);
	e.printStackTrace();

	if(out_stream_logfile != null) {
	    try {
		out_stream_logfile.writeBytes(Constants.endl + message + Constants.endl);
		e.printStackTrace(new PrintWriter(out_stream_logfile, true));
	    }
	    catch(IOException e2) {
		System.out.println("*** ERROR WHILE WRITING LOG FILE:");
		e2.printStackTrace();
	    }
	}

	incrementTotalErrors();
    }

    void writeLogFileHeader() {
	Date now = new Date();
	DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.LONG);
	df.setTimeZone(TimeZone.getDefault());

	// No header is written when the log file could not be created.
	if(out_stream_logfile == null) {
	    return;
	}

	String os_properties = System.getProperty("os.name", "Unknown") + ' ' +
	    System.getProperty("os.version", "???") + " (" +
	    System.getProperty("os.arch", "???") + ')';
	String interpreter_properties = System.getProperty("java.vendor", "Unknown") + " (Java Version: " +
	    System.getProperty("java.version", "???") + " / Class Version: " +
	    System.getProperty("java.class.version", "???") + ')';

	try {
	    out_stream_logfile.writeBytes("** PageSucker " + version_string + " Logfile" + Constants.endl);
	    out_stream_logfile.writeBytes("** Created on " + df.format(now) + Constants.endl);
	    out_stream_logfile.writeBytes("** Platform: " + os_properties + Constants.endl);
	    out_stream_logfile.writeBytes("** Interpreter: " + interpreter_properties + Constants.endl + Constants.endl);

	    working_settings.writeLog(out_stream_logfile);
	}
	catch(IOException e) {
	    logMessage("*** Couldn't write log file header.");
	}
    }

    /*
     * Ask user for a page save dir
     */

    private String askForPageSaveDir() {
	// Only the directory the user picks is used. A cancelled dialog returns null, and
	// startDownload then stops.
	filedialog_save_page.setFile("(The filename is ignored)");
	filedialog_save_page.setVisible(true);
	String save_dir = filedialog_save_page.getDirectory();

	if(save_dir != null) {
	    save_dir = StringUtils.decodeEncodedCharacters(save_dir, false);
	}

	return save_dir;
    }

    /*
     * Initialize Java version properties.
     */

    private static void initializeJavaVersion() {
	// The local version_string shadows the static field of the same name.
	String version_string = System.getProperty("java.version", "0.0.0");
	// Example: "1.1.6" gives 1, 1, 6. A part that is not a number, like "6_03", stops parsing, so
	// the fields set before it are kept and the rest stay 0.
	String[] version_array = StringUtils.tokenizeString(version_string, '.');

	/*
	 * Init attributes (default).
	 */
	java_sub_sub_version = 0;
	java_sub_version = 0;
	java_version = 0;

	try {
	    if(version_array.length > 0) {
		java_version = Integer.parseInt(version_array[0]);
	    }

	    if(version_array.length > 1) {
		java_sub_version = Integer.parseInt(version_array[1]);
	    }

	    if(version_array.length > 2) {
		java_sub_sub_version = Integer.parseInt(version_array[2]);
	    }
	}
	catch(NumberFormatException e) {
	}
    }
}
