/*
 * A mutable int holder. A method given this object can change the public value field, and the
 * caller sees the change, which a plain int parameter or an Integer cannot do.
 */
package jfr.util;

//****************************************************************************
// INTEGER COUNTER WITH VALUE REFERENCE
//****************************************************************************

public class ModifiableInteger {

	//****************************************************************************
	//***
	//*** BASIC DATA
	//***
	//****************************************************************************
	
	public int value;   // integer value of counter
	
	//****************************************************************************
	//***
	//*** CONSTRUCTION
	//***
	//****************************************************************************

	public ModifiableInteger() {
		value = 0;
	}

	public ModifiableInteger(int v) {
		value = v;
	}
}
