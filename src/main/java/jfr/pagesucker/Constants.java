package jfr.pagesucker;

import jfr.util.Alphabet;
import jfr.util.AlphabetIncompatible;
import jfr.util.AlphabetOutOfRange;

/**
 * This class contains PageSucker-related
 * constants.
 *
 */
public class Constants {
	/**
	 * PageSucker version.
	 */
    public static final int
        VERSION = 2,
        SUB_VERSION = 0,
        SUB_SUB_VERSION = 0,
        BETA_RELEASE = 0;

	/**
	 * Mac-specific. JRE version required.
	 */
    public static final int
        MAC_NEEDED_JAVA_VERSION = 1,
        MAC_NEEDED_JAVA_SUB_VERSION = 1,
        MAC_NEEDED_JAVA_SUB_SUB_VERSION = 3;
        
	/**
	 * Windows-specific. JRE version required.
	 */
    public static final int
        WIN_NEEDED_JAVA_VERSION = 1,
        WIN_NEEDED_JAVA_SUB_VERSION = 1,
        WIN_NEEDED_JAVA_SUB_SUB_VERSION = 6;

	/**
	 * Mac-specific.
	 */
    public static final String
        MAC_NEEDED_ENGINE_DESCRIPTION = "MRJ 2.0";

	/**
	 * Windows-specific.
	 */
    public static final String
        WIN_NEEDED_ENGINE_DESCRIPTION = "JRE 1.1.6";

	/**
	 * Default settings (preferences) file.
	 */
    public static final String
        DEFAULT_PREF_FSPEC 		= "PageSuckerDefaultSettings.prf";

	/**
	 * Registration file.
	 */
    public static final String
        DEFAULT_REGISTRATION_FSPEC = "PageSuckerRegistration.dat";
    
    public static final int
		LOGFILE_TEXTFIELD_SIZE = 25,
		SAVE_TYPES_TEXTFIELD_SIZE = 30,
		HTML_TYPES_TEXTFIELD_SIZE = 30,
		REGEXP_FILTER_TEXTFIELD_SIZE = 30,
		BASE_URL_TEXTFIELD_SIZE = 45,
		DEFAULT_NAME_TEXTFIELD_SIZE = 30,
		
		STATUS_TEXTFIELD_WIDTH = 30,
		CHARACTER_WIDTH = 6,
		
		THREAD_STATUS_LIST_SIZE = 10,
		
		PROXY_HOST_TEXTFIELD_SIZE = 30;
	
		public static final char
		THREAD_STATUS_ANALYZING		= 'A',
		THREAD_STATUS_DOWNLOADING	= 'D',
		THREAD_STATUS_IDLE			= 'I',
		THREAD_STATUS_GENERIC		= '*';		// shown in the default color

	/**
	 * Existing file handling modes.
	 */
	public static final int
		EXISTING_FILE_OVERWRITE = 1,
		EXISTING_FILE_REUSE = 2,
		EXISTING_FILE_IGNORE = 3,
		EXISTING_FILE_MODIFY_PREFIX = 4,
		EXISTING_FILE_MODIFY_SUFFIX = 5,
		
		UNTYPED_OBJECT_DIRECTORY = 11,
		UNTYPED_OBJECT_NON_HTML = 12,
		UNTYPED_OBJECT_HTML = 13;
		
	/**
	 * RAM and M3U file handling codes.
	 */
	public static final byte
		RAM_DONT_SAVE = 21,
		RAM_SAVE = 22,
		RAM_SHORTCIRCUIT = 23,
		M3U_DONT_SAVE = 31,
		M3U_SAVE = 32,
		M3U_SHORTCIRCUIT = 33;

	/**
	 * OS types.
	 */
	public static final int
		OS_UNKNOWN = 0,
		OS_MACINTOSH = 1,
		OS_WINDOWS = 2;

	/**
	 * The following strings are used
	 * to identify MenuItems.
	 */

	public static final String
		MENU_REGISTER 			= 	"Register...",
		MENU_CHECK_FOR_NEW_RELEASE =	"Check For New Release...",
		MENU_QUIT 				= 	"Quit",
		
		MENU_HTML				=	"HTML Files",
		MENU_DATA				=	"Data Files",
		MENU_RAM_FILES			=	"RealAudio Files",
		MENU_M3U_FILES			=	"MPEG Layer 3 Files",
		
		MENU_SCRIPT				=	"JavaScript",
		MENU_OPTIONS			=	"Options",
		MENU_EXPERT				=	"Expert",
		MENU_PROXY				=	"Proxies & Firewalls",
		
		MENU_SAVE_SETTINGS_AS	=	"Save Settings As...",
		MENU_RESTORE_SETTINGS	=	"Restore Settings...",
		MENU_SAVE_DEFAULT_SETTINGS = "Save Default Settings",
		MENU_FACTORY_SETTINGS	=	"Factory Settings";


    public static final String
		endl = System.getProperty("line.separator","\n");

	/**
	 * Registration modifier.
	 *   base10 == 485
	 */
    public static final int REG_MODIFIER = 0x1E5;

	public static final String MESSAGE_REGISTERED_VERSIONS_ONLY = "Sorry, "+
		"this option can be enabled in registered copies of PageSucker only. "+
		"Select \"Register...\" from the \"File\" menu to enter your registration "+
		"information.";

	public static Alphabet
		alphabet_control_characters,
		alphabet_not_control_or_equals,
		alphabet_whitespace;

	static {
		try {
			alphabet_control_characters = new Alphabet('\u0000','\u001f');
			alphabet_control_characters.add('\u007f');
			alphabet_not_control_or_equals = new Alphabet(alphabet_control_characters);
			alphabet_not_control_or_equals.add('=');
			alphabet_not_control_or_equals.invert();
			alphabet_whitespace = new Alphabet(" \t\r\n");
		} catch (AlphabetOutOfRange e) {
			e.printStackTrace();
			System.exit(1);
		} catch (AlphabetIncompatible e) {
			e.printStackTrace();
			System.exit(1);
		}
	}
}
