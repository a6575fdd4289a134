/*
 * Wraps an InputStream with a LIFO stack of pushed-back codes. read and peek take from the stack
 * first and go to the stream only when the stack is empty. pushBack(String) pushes in reverse, so
 * reads return the text in its original order. close drops both the stream and the stack, so it
 * must be the last call.
 */
package jfr.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

//****************************************************************************
// INPUT STREAM WRAPPER WITH PUSHBACK STACK
//****************************************************************************

public class StackInputStream {

	//****************************************************************************
	//***
	//*** BASIS
	//***
	//****************************************************************************
	
	/** STREAM TO BE WRAPPED  */

	protected InputStream in_stream;

	/** PUSHBACK STACK  */

	protected Stack in_stack;

	//****************************************************************************
	//***
	//*** CONSTRUCTING AND CLOSING
	//***
	//****************************************************************************
	
	/** CONSTRUCT */
	
	public StackInputStream(InputStream in) {
		in_stream = in;
		in_stack = new Stack();
	}

	/** CLOSE */
	
	public void close() throws IOException {
		in_stream.close();
		in_stream = null;
		in_stack = null;
	}

	//****************************************************************************
	//***
	//*** INPUT
	//***
	//****************************************************************************
	
	/** READ */

	public int read() throws IOException {
		if (!in_stack.empty()) {
			// The most recently pushed code comes out first.
			return ((Integer) in_stack.pop()).intValue();
		} else {
			return in_stream.read();
		}
	}

	/** PEEK = READ AND PUTBACK ONE CHARACTER */

	public int peek() throws IOException {
		if (!in_stack.empty()) {
			return ((Integer) in_stack.peek()).intValue();
		} else {
			int code = in_stream.read();
			// The code is kept on the stack so the next read returns it. At end of stream nothing
			// is stored, so each peek asks the stream again.
			if (code != -1) in_stack.push(new Integer(code));
			return code;
		}
	}

	/** PUSH ONE CHARACTER BACK */

	public void pushBack(int code) {
		// -1 is never stored, so end of stream cannot be pushed back.
		if (code != -1) in_stack.push(new Integer(code));
	}

	/** PUSH A STRING BACK */

	public void pushBack(String text) {
		if ((text == null) || (text.length() <= 0)) return;
		int i;
		for (i = text.length() - 1; i >= 0; i--) {
			// Example: pushBack("ab") pushes 'b' and then 'a', so read returns 'a' and then 'b'.
			// The pushed values are char codes, which can exceed a byte.
			in_stack.push(new Integer(text.charAt(i)));
		}
	}
}
