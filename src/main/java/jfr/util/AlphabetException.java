package jfr.util;

//****************************************************************************
// GENERIC ALPHABET EXCEPTION
//****************************************************************************

public class AlphabetException extends Exception {}
