package jfr.util;

//****************************************************************************
// ALPHABET CAN NOT BE OPERATED WITH ANOTHER ALPHABET
//****************************************************************************

public class AlphabetIncompatible extends AlphabetException {}
