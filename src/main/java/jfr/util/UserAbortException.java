package jfr.util;

//****************************************************************************
// EXCEPTION FOR USER ABORTS
//****************************************************************************

public class UserAbortException extends Exception {}
