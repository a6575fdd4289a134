/*
 * A synchronized set of File objects backed by a Hashtable. Only the keys count; each value is a
 * placeholder. Membership follows File.equals and hashCode, which compare abstract paths.
 */
package jfr.util;

import java.io.File;
import java.util.Hashtable;

//****************************************************************************
// SET OF FILES
//****************************************************************************

public class FileSet {

	//****************************************************************************
	//***
	//*** BASIC DATA
	//***
	//****************************************************************************
	
	private Hashtable m_table;

	//****************************************************************************
	//***
	//*** CONSTRUCTOR
	//***
	//****************************************************************************
	
	public FileSet(int in_initial_capacity, float in_load_factor) {
		m_table = new Hashtable(in_initial_capacity, in_load_factor);
	}

	public FileSet() {
		// With capacity 100 and load factor 0.8, the table grows once it holds more than 80 files.
		m_table = new Hashtable(100, 0.8f);
	}

	//****************************************************************************
	//***
	//*** ADD/REMOVE FILES
	//***
	//****************************************************************************
	
	public synchronized void add(File in_file) {
		// Adding a file that is already present replaces its placeholder, so the file is still
		// held once. Hashtable rejects null keys with a NullPointerException.
		m_table.put(in_file, new Object());
	}
	
	public synchronized void remove(File in_file) {
		m_table.remove(in_file);
	}

	public synchronized boolean contains(File in_file) {
		return m_table.containsKey(in_file);
	}
}
