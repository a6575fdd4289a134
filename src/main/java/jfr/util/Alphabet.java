package jfr.util;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.BitSet;

//****************************************************************************
// CHARACTER LISTS
//****************************************************************************

public class Alphabet {
	
	//****************************************************************************
	//***
	//*** BASIC CONSTANTS AND DATA
	//***
	//****************************************************************************
	
	// CONTENT

	protected BitSet buffer;
	
	// CHARACTER RANGE

	protected static int max_value = 255;
	/**
	 * Codes run from 0 to 255 inclusive, which is 256 values; capacity is 255 but BitSet grows as
	 * needed, so bit 255 still works.
	 */
	protected static int min_value = 0;
	protected static int capacity = max_value - min_value;
	
	// PRECONSTRUCTED ALPHABET OBJECTS

	protected static BitSet empty_alphabet = new BitSet(capacity);  // Alphabet which is empty
	/**
	 * Filled in the static block below; invert relies on it holding every bit from min_value to
	 * max_value.
	 */
	protected static BitSet full_alphabet = new BitSet(capacity);   // Alphabet which contains all characters
	
	//****************************************************************************
	//***
	//*** CLASS INITIALIZATION
	//***
	//****************************************************************************
	
	static {
		for (int i = min_value; i <= max_value; i++) {
			full_alphabet.set(i);
		}
	}
	
	//****************************************************************************
	//***
	//*** CONSTRUCTING
	//***
	//****************************************************************************
	
	// EMPTY ALPHABET
	
	public Alphabet() {
		buffer = new BitSet(capacity);
	}
	
	// ALPHABET CONTAINING A SINGLE CHARACTER
	
	public Alphabet(char c) throws AlphabetOutOfRange {
		int code = c;
		// Only char codes 0 to 255 are accepted; any wider char throws.
		if ((code > max_value) || (code < min_value)) throw new AlphabetOutOfRange();
		buffer = new BitSet(capacity);
		buffer.set(code);
	}
	
	// ALPHABET CONTAINING A RANGE OF CHARACTERS
	
	public Alphabet(char c_start, char c_end) throws AlphabetOutOfRange { 
		int code_start = c_start;
		int code_end = c_end;
		// The ends may be given in either order; they are swapped so the range is always
		// ascending.
		if (code_start > code_end) {
			int temp = code_start;
			code_start = code_end;
			code_end = temp;
		}
		// A char is never negative, so checking code_start against the minimum and code_end
		// against the maximum covers the whole range.
		if ((code_start > max_value) || (code_start < min_value) || (code_end > max_value)) {
			throw new AlphabetOutOfRange();
		}
		buffer = new BitSet(capacity);
		for (int i = code_start; i <= code_end; i++) {
			buffer.set(i);
		}
	}
	
	// ALPHABET CONTAINING ALL CHARACTERS MENTIONED IN A STRING
	
	public Alphabet(String text) throws AlphabetOutOfRange { 
		buffer = new BitSet(capacity);
		for (int i = 0; i < text.length(); i++) {
			int code = text.charAt(i);
			// Throws on the first code out of range, so no alphabet is built for that text.
			if ((code > max_value) || (code < min_value)) throw new AlphabetOutOfRange();
			buffer.set(code);
		}
		
	}

	// ALPHABET BUILT FROM AN EXISTING ALPHABET

	public Alphabet(Alphabet other) throws AlphabetIncompatible {
		// Range bounds are static and shared by every Alphabet, so this check compares each value
		// with itself and never throws.
		if ((min_value != min_value) || (max_value != max_value)) {
			throw new AlphabetIncompatible();
		}
		// Clones the bitset so later changes to this alphabet leave other unchanged.
		this.buffer = (BitSet) other.buffer.clone();
	}
		
	//****************************************************************************
	//***
	//*** ADDING CHARACTERS
	//***
	//****************************************************************************
	
	// TAKE A CHARACTER

	public Alphabet add(char c) throws AlphabetOutOfRange {
		int code = c;
		if ((code > max_value) || (code < min_value)) throw new AlphabetOutOfRange();
		this.buffer.set(code);
		return this;
	}

	// TAKE A CHARACTER RANGE
	
	public Alphabet add(char c_start, char c_end) throws AlphabetOutOfRange {
		int code_start = c_start;
		int code_end = c_end;
		if (code_start > code_end) {
			int temp = code_start;
			code_start = code_end;
			code_end = temp;
		}
		if ((code_start > max_value) || (code_start < min_value) || (code_end > max_value)) {
			throw new AlphabetOutOfRange();
		}
		for (int i = code_start; i <= code_end; i++) {
			this.buffer.set(i);
		}
		return this;
	}
	
	// TAKE ALL CHARACTERS IN A STRING
	
	public Alphabet add(String text) throws AlphabetOutOfRange { 
		for (int i = 0; i < text.length(); i++) {
			int code = text.charAt(i);
			if ((code > max_value) || (code < min_value)) throw new AlphabetOutOfRange();
			this.buffer.set(code);
		}
		return this;
	}
	
	// TAKE ALL CHARACTERS OF AN EXISTING ALPHABET
	
	public Alphabet add(Alphabet other) throws AlphabetIncompatible {
		if ((min_value != min_value) || (max_value != max_value)) {
			throw new AlphabetIncompatible();
		}
		// Union, done in place; this object is returned so calls can be chained.
		this.buffer.or(other.buffer);
		return this;
	}
	
	//****************************************************************************
	//***
	//*** SUBSTRACTING CHARACTERS
	//***
	//****************************************************************************

	// TAKE A CHARACTER

	public Alphabet sub(char c) throws AlphabetOutOfRange {
		int code = c;
		if ((code > max_value) || (code < min_value)) throw new AlphabetOutOfRange();
		this.buffer.clear(code);
		return this;
	}

	// TAKE A CHARACTER RANGE
	
	public Alphabet sub(char c_start, char c_end) throws AlphabetOutOfRange {
		int code_start = c_start;
		int code_end = c_end;
		if (code_start > code_end) {
			int temp = code_start;
			code_start = code_end;
			code_end = temp;
		}
		if ((code_start > max_value) || (code_start < min_value) || (code_end > max_value)) {
			throw new AlphabetOutOfRange();
		}
		for (int i = code_start; i <= code_end; i++) {
			this.buffer.clear(i);
		}
		return this;
	}
	
	// TAKE ALL CHARACTERS IN A STRING

	public Alphabet sub(String text) throws AlphabetOutOfRange { 
		for (int i = 0; i < text.length(); i++) {
			int code = text.charAt(i);
			if ((code > max_value) || (code < min_value)) throw new AlphabetOutOfRange();
			this.buffer.clear(code);
		}
		return this;
	}

	// TAKE ALL CHARACTERS OF AN EXISTING ALPHABET
	
	public Alphabet sub(Alphabet other) throws AlphabetIncompatible {
		if ((min_value != min_value) || (max_value != max_value)) {
			throw new AlphabetIncompatible();
		}
		// A difference is built as this AND NOT other, working on a copy so other is left
		// unchanged.
		Alphabet other_inverted = new Alphabet(other);
		other_inverted.invert();
		this.buffer.and(other_inverted.buffer);
		return this;
	}

	//****************************************************************************
	//***
	//*** CHECKING CHARACTERS
	//***
	//****************************************************************************

	// TEST FOR A CHARACTER

	public boolean contains(char c) {
		int code = c;
		// Out-of-range chars are reported as not contained rather than raising an error.
		if ((code > max_value) || (code < min_value)) return false;
		return this.buffer.get(code);
	}

	// TEST FOR A RANGE
	
	public boolean contains(char c_start, char c_end) {
		int code_start = c_start;
		int code_end = c_end;
		if (code_start > code_end) {
			int temp = code_start;
			code_start = code_end;
			code_end = temp;
		}
		// A range outside 0..255 is never fully contained, so the result is false.
		if ((code_start > max_value) || (code_start < min_value) || (code_end > max_value)) {
			return false;
		}
		for (int i = code_start; i <= code_end; i++) {
			if (!this.buffer.get(i)) return false;
		}
		return true;
	}
	
	// TEST FOR A STRING (ALL CHARACTERS CONTAINED?)

	public boolean contains(String text) {
		for (int i = 0; i < text.length(); i++) {
			int code = text.charAt(i);
			if ((code > max_value) || (code < min_value) || (!this.buffer.get(code))) return false;
		}
		return true;
	}
		
	// TEST FOR AN ALPHABET (ALL CHARACTERS CONTAINED?)

	public boolean contains(Alphabet other) throws AlphabetIncompatible {
		if ((min_value != min_value) || (max_value != max_value)) {
			throw new AlphabetIncompatible();
		}
		for (int i = min_value; i <= max_value; i++) {
			// Checks each code in turn; true only if every character in other is also in this.
			if ((other.buffer.get(i)) && (!this.buffer.get(i))) return false;
		}
		return true;
	}

	//****************************************************************************
	//***
	//*** OTHER ALPHABET OPERATIONS
	//***
	//****************************************************************************
	
	// CLEAR CURRENT ALPHABET

	public Alphabet clear() {
		// ANDing with an empty set clears every bit.
		this.buffer.and(empty_alphabet);
		return this;
	}
	
	// INVERT CURRENT ALPHABET
	
	public Alphabet invert() {
		// XOR with the full 0..255 set flips every member, for example {a} becomes all the other
		// 255 codes.
		this.buffer.xor(full_alphabet);
		return this;
	}
	
	//****************************************************************************
	//***
	//*** INPUT OPERATIONS
	//***
	//****************************************************************************
	
	// APPROXIMATION OF strspn 
	// (seeks for a series of characters beginning from the current read position which are all in the alphabet)
	// -> result: string of all characters found (empty string if no series found)
	// -> side effect 1: found characters already consumed by input stream
	// -> side effect 2: [optional] found characters written to output stream

	public String span(StackInputStream in, DataOutputStream out) throws IOException {
		StringBuffer result = new StringBuffer();

		// read characters from input as long as they are in the alphabet

		int c_code = in.read();
		char c_char = (char) c_code;
		// A -1 from the stream means end of input; it is checked before the char cast is used.
		while ((c_code != -1) && (this.contains(c_char))) {
			result.append(c_char);
			c_code = in.read();
			c_char = (char) c_code;
		}
		// pushBack ignores -1, so reaching the end of input pushes nothing back.
		in.pushBack(c_code);  // last read character did not comply with condition -> put back into input

		// convert to string
		
		String result_string = result.toString();
		
		// write into output
		
		if (out != null) out.writeBytes(result_string);
		
		// finish
				
		return result_string;		
	}
	
	// snip-version: without writing = snips all upcoming alphabet characters

	public String span(StackInputStream in) throws IOException {
		return this.span(in, null);
	}

	// another version with same identifier but no IO operations

	public String span(String source) {
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < source.length(); i++) {
			char c = source.charAt(i);
			// Stops at the first char outside the alphabet; an empty string or a first char
			// outside it gives "".
			if (!this.contains(c)) break;
			result.append(c);
		}
		return result.toString();
	}

	// BACKWARD version for a string buffer
	// works like the previous function but works backward (beginning with the last character in descending order)
	// side effect: accepted characters are removed from input string


	public String spanBackAndRemove(StringBuffer source) {
		
		// no source?
		
		if (source == null) return "";
		
		// empty source?
		
		int source_length = source.length();
		if (source_length == 0) return "";
		
		// build string wit accepted characters
		
		StringBuffer result = new StringBuffer();
		// Collects chars from the end backwards, so the result is reversed; for "ab  " with
		// whitespace the result is "  ".
		for (int i = source_length - 1; i >= 0; i--) {
			char c = source.charAt(i);
			if (!this.contains(c)) break;
			result.append(c);			
		}
		
		// take accepted characters out of source
		
		if (result.length() > 0) source.setLength(source_length - result.length());
		
		// finish
		
		return result.toString();
	}

	// SKIPPING
	// (seeks for a series of characters beginning from the current read position which are all in the alphabet)
	// -> result: first character not in the alphabet
	// -> side effect 1: found characters already consumed by input stream
	// -> side effect 2: [optional] found characters written to output stream

	public int skip(StackInputStream in, DataOutputStream out) throws IOException {

		// read characters from input as long as they are in the alphabet

		int c_code;
		char c_char;

		c_code = in.read();
		c_char = (char) c_code;
		while ((c_code != -1) && (this.contains(c_char))) {
			if (out != null) out.writeByte(c_code);
			c_code = in.read();
			c_char = (char) c_code;	
		}
		
		// Returns the stopping char or -1; the char is also pushed back, so the next read sees it
		// again.
		in.pushBack(c_code);  // last read character did not comply with condition -> put back into input

		// finish
		
		return c_code;		
	}

	// snip-version: without writing = snips all upcoming alphabet characters

	public int skip(StackInputStream in) throws IOException {
		return this.skip(in, null);
	}

	// BACKWARD version for a string buffer
	// works like the previous function but works backward (beginning with the last character in descending order)
	// note: string and output must be written accordingly, i.e. in descending character order


	public int skipBack(StringBuffer in, DataOutputStream out) throws IOException {

		// read characters from input as long as they are in the alphabet

		int c_code = readFromEnd(in);
		char c_char = (char) c_code;
		while ((c_code != -1) && (this.contains(c_char))) {		
			if (out != null) out.writeByte(c_code);
			c_code = readFromEnd(in);
			c_char = (char) c_code;
		}
		// readFromEnd removed the rejecting char, so it is appended back to restore the buffer
		// end.
		if (c_code != -1) in.append(c_char);  // last read character did not comply with condition -> put back into input

		// finish
		
		return c_code;		
	}

	// snip-version: without writing = snips all upcoming alphabet characters

	public int skipBack(StringBuffer in) throws IOException {
		return this.skipBack(in, null);
	}

	//****************************************************************************
	//***
	//*** TRIMMING
	//***
	//****************************************************************************
	
	// remove all alphabet characters at beginning of string

	public String trimLeft(String source) {
		for (int i = 0; i < source.length(); i++) {
			// Returns the suffix that starts at the first char not in the alphabet.
			if (!this.contains(source.charAt(i))) return source.substring(i);
		}
		return "";  // all characters in string were trimmed
	}

	// remove all alphabet characters at end of string

	public String trimRight(String source) {
		int source_length = source.length();
		if (source_length == 0) return source;

		for (int i = source.length() - 1; i >= 0; i--) {
			// Keeps everything up to and including the last char not in the alphabet.
			if (!this.contains(source.charAt(i))) return source.substring(0, i + 1);
		}
		return "";  // all characters in string were trimmed
	}

	// remove all alphabet characters at both ends of string
	
	public String trim(String source) {
		
		// find start index of left part of untrimmed string

		int source_length = source.length();
		// If every char is in the alphabet, both indexes stay 0 and the check below returns "".
		if (source_length == 0) return source;

		int start_index = 0;
		for (int i = 0; i < source.length(); i++) {
			if (!this.contains(source.charAt(i))) {
				start_index = i;
				break;
			}
		}
		
		// find end index of right part of untrimmed string

		int end_index = 0;
		for (int i = source.length() - 1; i >= 0; i--) {
			if (!this.contains(source.charAt(i))) {
				end_index = i + 1;
				break;
			}
		}

		// all characters trimmed?

		if (end_index <= start_index) return "";

		// return untrimmed substring

		return source.substring(start_index, end_index);
	}

	//****************************************************************************
	//***
	//*** CLEANING
	//***
	//****************************************************************************
	
	// CLEANING BY REMOVAL

	public String clean(String source) {
		StringBuffer result = new StringBuffer();
		for (int i = 0, source_length = source.length(); i < source_length; i++) {
			char c = source.charAt(i);
			if (!this.contains(c)) result.append(c);
		}
		return result.toString();
	}

	// CLEANING BY REPLACEMENT

	public String clean(String source, char replacement) {
		StringBuffer result = new StringBuffer();
		for (int i = 0, source_length = source.length(); i < source_length; i++) {
			char c = source.charAt(i);
			if (this.contains(c)) c = replacement;
			result.append(c);
		}
		return result.toString();
	}

	//****************************************************************************
	//***
	//*** HELPERS
	//***
	//****************************************************************************

	// READ ONE CHARACTER FROM END OF STRING

	public static int readFromEnd(StringBuffer str) {
		int str_length = str.length();
		// Returns -1 on an empty buffer, the same end marker that InputStream.read uses; otherwise
		// it removes the last char.
		if (str_length <= 0) return -1;
		char c = str.charAt(str_length - 1);
		str.setLength(str_length - 1);
		return c;		
	}
}
