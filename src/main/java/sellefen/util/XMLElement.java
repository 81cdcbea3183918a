/*
 * Parses a simple XML string into an array of the elements at one nesting level. Each element
 * holds its tag, its raw parameter text and either a string value or a nested array, since content
 * containing '<' is parsed recursively. getValue and toString turn the tree back into text, and
 * getParams splits the parameter text into properties.
 */
package sellefen.util;

import java.util.Properties;

public final class XMLElement {

  public final String sTag ;
  public final String sParam;
  public final Object oValue;

  public XMLElement(String sTag, String sParam, Object oValue) {
    this.sTag = sTag;
    this.sParam = sParam;
    this.oValue = oValue;
  }

  public static XMLElement[] parse(String sXML) throws Exception {
    VectorOfObjects v = new VectorOfObjects();
    sXML = sXML.trim();
    int iStart = 0;
    while (iStart < sXML.length()) {
      iStart = sXML.indexOf('<', iStart);
      if (iStart > -1) {
        int iEnd = sXML.indexOf('>', iStart);
        if (iEnd == -1) {
          throw new HandledException("Missing '>' for '" + sXML.substring(iStart, Math.min(sXML.length(), iStart + 20)) + "'");
        }
        // A '/' just before '>' marks a self-closing tag, which is cut from the tag text and gets
        // an empty value.
        boolean bNotClosingTag = sXML.charAt(iEnd-1) == '/';
        String sTag = sXML.substring(iStart+1, iEnd - (bNotClosingTag ? 1 : 0)).trim();
        if (sTag.length() == 0 || sTag.charAt(0) == '?') {
          // empty tag or declaration
          iEnd++;
        } else {
          String sParam = "";
          // Everything after the first space is kept as raw parameter text; for example, 'item
          // id="3"' gives the tag 'item' and the parameter 'id="3"'.
          int iPos = sTag.indexOf(' ');
          if (iPos > -1) {
            sParam = sTag.substring(iPos).trim();
            sTag = sTag.substring(0, iPos);
          }
          if (bNotClosingTag) {
            // tag is closed
            v.addElement(new XMLElement(sTag, sParam, ""));
            iEnd++;
          } else {
            // search for endtag
            String sEndTag = "</" + sTag + ">";
            int iEndTag = sXML.indexOf(sEndTag, iEnd+1);
            if (iEndTag == -1)
              throw new HandledException("Missing closing tag " + sEndTag);
            String sValue = sXML.substring(iEnd+1, iEndTag);
            // The content is parsed again only if it contains '<'; otherwise it stays a plain
            // string.
            v.addElement(new XMLElement(sTag, sParam, sValue.indexOf('<') > -1 ? XMLElement.parse(sValue) : sValue));
            iEnd = iEndTag + sEndTag.length();
          }
        }
        iStart = iEnd;
      }
      else {
        break;
      }
    }
    XMLElement[] arResult = new XMLElement[v.size()];
    System.arraycopy(v.getArray(),0, arResult, 0, arResult.length);
    return arResult;
  }

  public String getValue() {
    if (oValue instanceof XMLElement[]) {
      XMLElement[] arChilds = (XMLElement[]) oValue;
      StringBuilder stringBuilder = new StringBuilder();
      for (int i = 0; i < arChilds.length; i++) {
        stringBuilder.append(arChilds[i].toString());
        stringBuilder.append(Compiler.NEW_LINE);
      }
      return stringBuilder.toString();
    }
    else
      return oValue + "";
  }

  public XMLElement[] getChilds() {
    if (oValue != null && oValue instanceof XMLElement[]) {
      return (XMLElement[]) oValue;
    }
    else
      return new XMLElement[] {};
  }

  /**
   * Returns the first direct child whose tag matches regardless of case, or null.
   */
  public XMLElement getChild(String sText) throws Exception {
    XMLElement[] aXMLChilds = getChilds();
    for (int i = 0; i < aXMLChilds.length; i++) {
      if (aXMLChilds[i].sTag.equalsIgnoreCase(sText))
        return aXMLChilds[i];
    }
    return null;
  }


  public String toString() {
    return Compiler.getXmlElement(sTag, getValue(), sParam);
  }

  public Properties getParams() {
    Properties htProperties = new Properties();
    if (Compiler.isSet(sParam)) {
      // handle unnamed
      int iPos = 0;
      // Each value ends at the first space after its '='. For example, 'a="x" b=2' yields a=x,
      // then moves on from position 6 and yields b=2.
      while (iPos < sParam.length()) {
        int iEqual = sParam.indexOf('=', iPos);
        // A parameter of just 'checked' is stored as ''='checked'.
        if (iEqual <= -1) {
          // unnamed property
          htProperties.put("", sParam.substring(iPos));
          return htProperties;
        }
        int iSpace = sParam.indexOf(' ', iEqual);
        if (iSpace == -1) {
          iSpace = sParam.length();
        }
        String sValue = sParam.substring(iEqual + 1, iSpace).trim();
        // Matching surrounding quotes of either kind are removed, and the length check leaves a
        // lone quote character unchanged.
        if (sValue.length() > 1 && ( sValue.startsWith("\"") && sValue.endsWith("\"")
                                   || sValue.startsWith("'") && sValue.endsWith("'"))) {
          sValue = sValue.substring(1, sValue.length() - 1);
        }
        String sKey = sParam.substring(iPos, iEqual).trim();
        htProperties.put(sKey , sValue);
        iPos = iSpace + 1;
      }
    }
    return htProperties;
  }
}
