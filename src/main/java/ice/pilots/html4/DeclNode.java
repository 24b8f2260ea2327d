package ice.pilots.html4;

class DeclNode {
  int kind;
  Object value;
  int type;
  DeclNode next = null;
  
  private static final String[] UNITS = {"", "%", "em", "ex", "px", "in", "cm", "mm", "pt", "pc"};

  /**
   * Non-negative type names a keyword; -2 means a color value; numbers and lengths (-3 .. -12)
   * print with their unit, image urls as url(...).
   */
  public String toString() {
    if (type >= 0) {
      return CssPropertyParser.valueName(type);
    }
    else if (type == -2) {
      return CssUtil.colorToRgbString(value);
    }
    else if (type <= -3 && type >= -12) {
      float v = ((Float) value).floatValue();
      return (v == (int) v ? String.valueOf((int) v) : String.valueOf(v)) + UNITS[-3 - type];
    }
    else if (type == -1 && (kind == CssPropertyParser.BACKGROUND_IMAGE
                            || kind == CssPropertyParser.LIST_STYLE_IMAGE)) {
      return "url(" + value + ")";
    }
    return value.toString();
  }
  
  DeclNode(int _type, int _kind, Object _value) {
    kind = _type;
    type = _kind;
    value = _value;
  }
}
