package jfr.util;

//****************************************************************************
// STRING UTILITIES
//****************************************************************************

public class StringUtils {

	//****************************************************************************
	//***
	//*** BASIC CONSTANTS AND DATA
	//***
	//****************************************************************************

	/** CHARACTERS THAT MUST BE CODED IN URLS */
	
	protected static Alphabet alphabet_forbidden_url_characters;
	
	/** WHITESPACE */

	protected static Alphabet alphabet_whitespace;

	//****************************************************************************
	//***
	//*** CLASS INITIALIZATION
	//***
	//****************************************************************************
	
	/** CLASS INITIALIZATION */

	static {
		try {
			// Starts from the characters allowed in URLs and inverts them, so every other code
			// from 0 to 255 is to be encoded.
			alphabet_forbidden_url_characters = new Alphabet("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789$-_.+!*'(),/");
			alphabet_forbidden_url_characters.invert();
			alphabet_whitespace = new Alphabet(" \t\r\n");
		} catch (AlphabetOutOfRange e) {
			e.printStackTrace();
			// Every literal here is plain ASCII, so this branch does not run with the current
			// strings.
			System.exit(1);
		}
	}

	//****************************************************************************
	//***
	//*** NUMBER OF OCCURRENCES OF A CHARACTER IN STRING
	//***
	//****************************************************************************
	
	/** NUMBER OF OCCURRENCES OF A CHARACTER IN STRING*/
	
	public static int countOccurrences(String text, char c) {

		// empty string?

		if (text.length() == 0) return 0;

		// count by search

		int index;
		int result = 0;
		// Each search starts just past the last match, so every occurrence is counted once.
		for (index = text.indexOf(c); index >= 0; index = text.indexOf(c, index + 1)) {
			result++;
		}

		// finish

		return result;
	}

	//****************************************************************************
	//***
	//*** TOKENIZE STRING = CUT STRING INTO PARTS 
	//***
	//****************************************************************************
	
	/** TOKENIZE A STRING TO PARTS */
	
	public static String[] tokenizeString(String text, char token, boolean decode_encoded_chars, Alphabet characters_to_trim, boolean ignore_token_at_end) {
		
		// take care of final token(s)
		
		if ((ignore_token_at_end) && (text.length() > 0) && (text.charAt(text.length() - 1) == token)) {
			text = text.substring(0, text.length() - 1);
		}

		// count tokens
		
		int part_count = countOccurrences(text, token) + 1;
		
		// split words

		String[] result = new String[part_count]; 
		if (part_count == 1) {

			// only one part -> use complete string

			result[0] = text;
		} else {

			// search occurrences of token

			int last_index = 0;
			for (int i = 0; i < part_count - 1; i++) {
				int token_index = text.indexOf(token, last_index);
				result[i] = text.substring(last_index, token_index);
				last_index = token_index + 1;
			}
			result[part_count - 1] = text.substring(last_index);
		}
		
		// decode and trim words?

		if ((decode_encoded_chars) || (characters_to_trim != null)) {
			for (int i = 0; i < part_count; i++) {
				String part = result[i];
				// Decoding runs before trimming, so whitespace that comes out of %-codes is
				// trimmed as well.
				if (decode_encoded_chars) part = StringUtils.decodeEncodedCharacters(part, true);
				if (characters_to_trim != null) part = characters_to_trim.trim(part);
				result[i] = part;
			}
		}

		// finish
		
		return result;
	}
	
	/** TOKENIZE A STRING TO PARTS: SIMPLE VERSION */
	
	public static String[] tokenizeString(String text, char token) {
		return StringUtils.tokenizeString(text, token, false, null, false);
	}

	//****************************************************************************
	//***
	//*** SPLIT STRING INTO LINES
	//***
	//****************************************************************************

	/** COUNT LINES */ 
 
  public static int countLines(String text, int max_line_length) {

		// empty string?
		
		if (text == null) return 0;
		
		// determine number of lines
		
		int text_length = text.length();
		int line_count = 0;
		int last_index = 0;
		// This must match the breaking rules in stringToLines exactly, because that method sizes
		// its array from this count.
		while (last_index < text_length) {
			int token_index;

			// determine candidate for token index

			if (max_line_length < 1) {
				// A max_line_length of 0 or less turns off wrapping; only linefeeds end a line.
				token_index = text_length + 1;  // enforce infinite eol behavior
			} else {
				token_index = last_index + max_line_length;
			}

			// string is not long enough to require line break

			if (token_index > text_length) token_index = text_length;

			// adjust end of line according to next space

			else {
				// Breaks just after the last whitespace in the window, but a whitespace at
				// last_index is not used, so a word longer than max_line_length is cut hard.
				for (int j = token_index - 1; j > last_index; j--) {
					if (StringUtils.alphabet_whitespace.contains(text.charAt(j))) {
						token_index = j + 1;
						break;
					}
				}
			}

			// adjust end of line to occurrence of next linefeed

			int lf_index = text.indexOf('\n', last_index);
			// A linefeed before the wrap point ends the line there; for example "ab\ncd" with max
			// 10 gives 2 lines.
			if ((lf_index != -1) && (lf_index < token_index)) token_index = lf_index + 1;
			
			// finish: increase line count and set next start index of next line

			line_count++;
			last_index = token_index;
		}

		// finish
		
		return line_count;
	}

	/** SPLIT LONG STRINGS INTO LINES */ 

	public static String[] stringToLines(String text, int max_line_length) {
		
		// no string?

		if (text == null) return null;
		
		// determine number of lines
		
		int text_length = text.length();
		int part_count = countLines(text, max_line_length);
		// Returns null for "" as well as for null text, because the loop never runs on empty
		// input.
		if (part_count == 0) return null;
		
		// split string
		
		String[] result = new String[part_count]; 
		if (part_count == 1) {

			// only one part -> use complete string

			result[0] = text;
		} else {

			// search line breaks
			
			int last_index = 0;
			for (int i = 0; i < part_count - 1; i++) {
				int token_index;

				// determine candidate for token index

				if (max_line_length < 1) {
					token_index = text_length + 1;  // enforce infinite eol behavior
				} else {
					token_index = last_index + max_line_length;
				}

				// string is not long enough to require line break

				if (token_index > text_length) token_index = text_length;

				// adjust end of line according to next space

				else {
					for (int j = token_index - 1; j > last_index; j--) {
						if (StringUtils.alphabet_whitespace.contains(text.charAt(j))) {
							token_index = j + 1;
							break;
						}
					}
				}

				// adjust end of line to occurrence of next linefeed

				int lf_index = text.indexOf('\n', last_index);
				if ((lf_index != -1) && (lf_index < token_index)) token_index = lf_index + 1;

				// take string into result... and cancel terminal whitespace

				if (StringUtils.alphabet_whitespace.contains(text.charAt(token_index - 1))) {
					result[i] = text.substring(last_index, token_index - 1);
				} else {
					result[i] = text.substring(last_index, token_index);
				}

				// prepare start index for next line

				last_index = token_index;
			}
			// The last line keeps its text as it is and is not wrapped again.
			result[part_count - 1] = text.substring(last_index);
		}
		
		// finish
		
		return result;
	}
	
	//****************************************************************************
	//***
	//*** ARRAY TO STRING CONVERSION AND VICE VERSA
	//***
	//****************************************************************************

	/** CONVERT STRING ARRAY TO STRING */
	
	public static String arrayToString(String[] array, String token, boolean append_token_at_end, Alphabet characters_to_encode) {
		
		// no array?
		
		if (array == null) return "";
		
		// prepare alphabet of characters to encode
		
		Alphabet local_chars_to_encode;
		try {
			if (characters_to_encode == null) {
				// Each char of the token is added to the set, so tokens inside elements are
				// escaped and the join can be split again.
				local_chars_to_encode = new Alphabet(token);
			} else {
				local_chars_to_encode = new Alphabet(characters_to_encode);
				local_chars_to_encode.add(token);
			}
		} catch (AlphabetOutOfRange e1) {
			// Falls back to the caller's alphabet; if that is also null, encodeString will throw a
			// NullPointerException.
			local_chars_to_encode = characters_to_encode;
		} catch (AlphabetIncompatible e) {
			local_chars_to_encode = characters_to_encode;
		}
		
		// add strings with tokens

		StringBuffer result = new StringBuffer();
		for (int i = 0; i < array.length; i++) {
			String encoded_element = encodeString(array[i], local_chars_to_encode);
			result.append(encoded_element);
			// A null token joins the elements with no separator.
			if ((token != null) && ((append_token_at_end) || (i < array.length - 1))) result.append(token);
		}

		// finish
		
		return result.toString();
	}
	
	/** CONVERT STRING ARRAY TO STRING: SIMPLE VERSION */
	
	public static String arrayToString(String[] array, String token) {
		return arrayToString(array, token, false, null);
	}

	//****************************************************************************
	//***
	//*** COMPRESS STRING
	//***
	//****************************************************************************
	
	/** COMPRESS A STRING TO A MAXIMUM LENGTH BY LEAVING THE BEGINNING AND END UNTOUCHED AND INSERTING A "...", IF REDUCTION NEEDED */
	
	public static String compressString(String text, int max_length) {
		
		// no reduction necessary?
		
		if (text.length() <= max_length) return text;
		
		// no reasonable reduction possible?
		
		if (max_length <= 0) return ""; 
		// Reserves 3 chars for "..." and splits the rest evenly; for max 10, half is 3 and the
		// result has 9 chars.
		int half_length = (max_length - 3) / 2;
		// For max_length 1 to 4 there is no room for the ellipsis, so the text is just cut.
		if (half_length <= 0) return text.substring(0, max_length);
		
		// --- build reduced string ---
		
		StringBuffer result = new StringBuffer();
		
		// startpart of string
		
		result.append(text.substring(0, half_length));

		// mid part for "..."
		
		result.append("..."); 
		
		// end part of string
		
		result.append(text.substring(text.length() - half_length));
		
		// finish
		
		return result.toString();
	}

	//****************************************************************************
	//***
	//*** MANAGE URL ENCODINGS
	//***
	//****************************************************************************

	/** TRANSFORM "%00"-TYPE CHARACTERS INTO NORMAL CHARACTERS */ 
	
	public static String decodeEncodedCharacters(String text, boolean decode_control_chars) {
		StringBuffer result = new StringBuffer();
		int i;
		int length = text.length();
		// A string shorter than 3 cannot hold a full %XX code and is returned unchanged.
		if (length < 3) return text;
		for (i = 0; i < length; i++) {
			char character = text.charAt(i);
			// i + 2 < length checks that both hex digits exist before the substring is taken.
			if ((character == '%') && (i + 2 < length)) {
				String code_string = text.substring(i + 1, i + 3);
				try {
					int value = Integer.parseInt(code_string, 16);
					// && binds tighter than ||, so codes above 31 other than 127 always decode,
					// and any code decodes when the flag is set.
					if ((value > 31) && (value != 127) || (decode_control_chars)) { // do not decode control characters unless requested
						character = (char) value;
						// Skips the two hex digits only when decoded; a control char left encoded
						// keeps its '%' and both digits.
						i += 2;
					}
				} catch (NumberFormatException e) {
					// invalid code: keep '%' as it is
				}
			}
			result.append(character);
		}
		return result.toString();
	}

	/** TRANSFORM CHARACTERS INTO "%00"-TYPE CHARACTERS */ 

	public static String encodeString(String text, Alphabet undesired_characters) {
		int i;
		int length = text.length();

		// final string

		StringBuffer result = new StringBuffer();

		// encode unwanted characters and '%'

		char character;
		for (i = 0; i < length; i++) {
			character = text.charAt(i);
			// '%' is always encoded so decoding reverses it; chars above 255 are never contained
			// and so pass through unchanged.
			if ((undesired_characters.contains(character)) || (character == '%')) {
				String hex = Integer.toHexString(character).toUpperCase();
				if (hex.length() < 2) hex = "0" + hex;  // always two hex digits
				result.append('%' + hex);
			} else {
				result.append(character);
			}
		}

		// finish
		
		return result.toString();
	}

	/** TRANSFORM CHARACTERS INTO "%00"-TYPE CHARACTERS */ 
	
	public static String encodeURLCharacters(String text) {
		return encodeString(text, StringUtils.alphabet_forbidden_url_characters);
	}

	//******************************************************************************************************
	//***
	//*** XOR CRYPTING/CODING
	//***
	//******************************************************************************************************
	
	/** CRYPTS A STRING BY A CERTAIN INTERGER KEY*/
	
	public static String cryptString(String text, int key) {
		if (text == null) return null;
		int len = text.length();
		StringBuffer result = new StringBuffer(len);
		for (int i = 0; i < len; i++) {
			// XOR with the same key undoes itself, so calling cryptString twice with one key
			// returns the original text; only the low 16 bits of the key have an effect.
			int xored = text.charAt(i) ^ key;
			result.append((char) xored);
		}
		return result.toString();
	}
}
