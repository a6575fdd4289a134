package jfr.util;

//****************************************************************************
// CHARACTER IS OUT OF RANGE FOR ALPHABET
//****************************************************************************

public class AlphabetOutOfRange extends AlphabetException {}
