package ice.pilots.html4;

class DeclNode {
  int kind;
  Object value;
  int type;
  DeclNode next = null;
  
  /**
   * Non-negative type names a keyword; -2 means a color value.
   */
  public String toString() {
    if (type >= 0) {
      return CssPropertyParser.valueName(type);
    }
    else if (type == -2) {
      return CssUtil.colorToRgbString(value);
    }
    return value.toString();
  }
  
  DeclNode(int _type, int _kind, Object _value) {
    kind = _type;
    type = _kind;
    value = _value;
  }
}
