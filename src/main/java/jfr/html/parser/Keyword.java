/*
 * Token for the HTML parser: a byte kind code plus a descriptor text that toString returns. Codes
 * 1 to 20 name tags and attributes, while codes 50 and above stand for a string, punctuation and
 * end of input. The one-argument constructor derives the descriptor from the kind, and the
 * two-argument one lets callers and subclasses supply their own text.
 */
package jfr.html.parser;

public class Keyword {
  /**
   * Deeper indentation places attribute codes such as KW_HREF beneath the tag code they follow.
   */
  public static final byte KW_NONE=-1;
      public static final byte KW_UNKNOWN=0;
        public static final byte KW_A=1;
          public static final byte KW_HREF=2;
          public static final byte KW_NAME=3;
        public static final byte KW_IMG=4;
          public static final byte KW_SRC=5;
        public static final byte KW_AREA=6;
        public static final byte KW_BODY=7;
          public static final byte KW_BACKGROUND=8;
        public static final byte KW_FRAME=9;
        public static final byte KW_BASE=10;
        public static final byte KW_SCRIPT=11;
          public static final byte KW_LANGUAGE=12;
        public static final byte KW_ONMOUSEOUT=13;
        public static final byte KW_ONMOUSEOVER=14;
        public static final byte KW_ONCLICK=15;
        public static final byte KW_ONCHANGE=16;
        public static final byte KW_INPUT=17;
        public static final byte KW_SELECT=18;
        public static final byte KW_OPTION=19;
          public static final byte KW_VALUE=20;
      public static final byte KW_STRING=50;
      public static final byte KW_EQUALS=60;
      public static final byte KW_NUMSYMBOL=61;
      public static final byte KW_TAG_END=62;
      public static final byte KW_EOF=70;
  protected byte m_kind;
  protected String m_descriptor;
  /**
   * Picks the descriptor by comparing the kind against each constant in turn. For example, KW_HREF
   * gives "HREF". Any kind not listed, including KW_NONE and KW_UNKNOWN, gives "???".
   * Event-handler names keep their mixed case.
   */
  public Keyword(byte in_kind) {
    m_kind=in_kind;
    if(m_kind==KW_A) m_descriptor="A";
    else if(m_kind==KW_HREF) m_descriptor="HREF";
    else if(m_kind==KW_NAME) m_descriptor="NAME";
    else if(m_kind==KW_IMG) m_descriptor="IMG";
    else if(m_kind==KW_SRC) m_descriptor="SRC";
    else if(m_kind==KW_AREA) m_descriptor="AREA";
    else if(m_kind==KW_BODY) m_descriptor="BODY";
    else if(m_kind==KW_BACKGROUND) m_descriptor="BACKGROUND";
    else if(m_kind==KW_FRAME) m_descriptor="FRAME";
    else if(m_kind==KW_BASE) m_descriptor="BASE";
    else if(m_kind==KW_SCRIPT) m_descriptor="SCRIPT";
    else if(m_kind==KW_LANGUAGE) m_descriptor="LANGUAGE";
    else if(m_kind==KW_ONMOUSEOUT) m_descriptor="onMouseOut";
    else if(m_kind==KW_ONMOUSEOVER) m_descriptor="onMouseOver";
    else if(m_kind==KW_ONCLICK) m_descriptor="onClick";
    else if(m_kind==KW_ONCHANGE) m_descriptor="onChange";
    else if(m_kind==KW_INPUT) m_descriptor="INPUT";
    else if(m_kind==KW_SELECT) m_descriptor="SELECT";
    else if(m_kind==KW_OPTION) m_descriptor="OPTION";
    else if(m_kind==KW_VALUE) m_descriptor="VALUE";
    else if(m_kind==KW_STRING) m_descriptor="\"a string\"";
    else if(m_kind==KW_EQUALS) m_descriptor="=";
    else if(m_kind==KW_NUMSYMBOL) m_descriptor="#";
    else if(m_kind==KW_TAG_END) m_descriptor=">";
    else if(m_kind==KW_EOF) m_descriptor="";
    else m_descriptor="???";
  }
  /**
   * Stores the descriptor as given, without checking it against the kind; StringKeyword uses this
   * to hold its literal text.
   */
  public Keyword(byte in_kind,String in_descriptor) {
    m_kind=in_kind;
    m_descriptor=in_descriptor;
  }
  public byte getKind() { return m_kind; }
  public String toString() { return m_descriptor; }
}
