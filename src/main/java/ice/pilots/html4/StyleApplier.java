/*
 * Gathers the style rules that match an element from the default, user and document sheets,
 * stepping into imports and media rules, and stably sorts each of the three groups by specificity.
 * Each declaration is then written into the Style fields, so a later write overwrites an earlier
 * one and the order of calls is the cascade: default rules, user rules, presentation attributes,
 * document rules, inline style. This whole sequence runs twice, first for font-size only and then
 * for everything else. Border style and width share the per-side bytes of borderSpec, and inherit
 * copies Style fields by name through the FIELDS table.
 */
package ice.pilots.html4;

import java.awt.Color;
import java.awt.Font;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Vector;

import org.w3c.dom.css.CSSRule;
import org.w3c.dom.stylesheets.MediaList;
import org.w3c.dom.stylesheets.StyleSheetList;

/**
 * Computes an element's Style: the cascade over the default, user and author sheets, the HTML
 * presentation attributes and the inline style, one declaration at a time into the Style fields
 * the layout reads (see apply). Lengths go through CssUtil at the zoom, 256 being 100%.
 */
class StyleApplier {

  /**
   * Marker for an auto length, returned by lengthOrAuto and stored directly for hr margins and for
   * percentage offsets.
   */
  private static final int AUTO = Style.NO_VALUE_SENTINEL;

  /**
   * Shared by every caller once built; only loadDefaultSheet writes it, and it does so under the
   * class lock.
   */
  private static DStyleSheet defaultSheet;

  /** The default style sheet for HTML, read once from the html.css resource. */
  static synchronized DStyleSheet loadDefaultSheet() {
    // Only the first call builds the sheet. Later calls get the same instance, even when the build
    // failed and left it empty.
    if (defaultSheet == null) {
      DStyleSheet sheet = DOM.getInstance().createDStyleSheet(Names.HTML, null, null, null);
      // getResource gives null when the resource is absent, and url.openStream then throws the
      // NullPointerException that is caught below.
      URL url = StyleApplier.class.getResource("/ice/pilots/html4/html.css");
      try {
        InputStream in = url.openStream();
        try {
          new CSSBuilder().build(sheet, new InputStreamReader(in, "UTF-8"), url);
        } finally {
          // Closed in finally, so a failing build still releases the stream.
          in.close();
        }
      } catch (IOException e) {
        // an unreadable resource leaves the sheet empty
      } catch (NullPointerException e) {
        // no resource
      }
      // Stored even after a failure, so a failed load is not tried again.
      defaultSheet = sheet;
    }
    return defaultSheet;
  }

  // ---------------------------------------------------------------- cascade

  /**
   * The computed style of e below parent (null for the root): default sheet rules, user rules,
   * presentation attributes, the document's sheets, inline style; inside each sheet group by
   * specificity, then source order. Rules with dynamic pseudo-classes count only when their bits
   * are in pseudo (1 hover, 2 active, 4 focus). font-size goes first so em lengths use it.
   */
  static Style computeStyle(DElement e, Style parent, DStyleSheet ua, DStyleSheet user,
                            String medium, int zoom, int pseudo) {
    FontUtil.initFonts();
    // The root starts from the zoom alone; a child starts from a Style built from its parent's.
    Style s = parent == null ? new Style(zoom) : new Style(parent);
    // When the starting style carries bit 2, bit 1 is cleared. A child of an element made hidden
    // by apply's visibility case therefore starts without bit 1 until its own visibility
    // declaration sets it again.
    if ((s.styleBits & 2) != 0) {
      s.styleBits &= ~1; // visibility: hidden is inherited
    }
    // The groups are kept apart so that each is sorted by specificity alone. A document rule still
    // beats a default rule of higher specificity, because document rules are applied later.
    Vector uaDecls = new Vector();
    Vector userDecls = new Vector();
    Vector decls = new Vector();
    collect(ua, e, medium, pseudo, uaDecls);
    collect(user, e, medium, pseudo, userDecls);
    // An element without a document sees only the default and user sheets.
    StyleSheetList sheets = e.doc == null ? null : e.doc.getStyleSheets();
    for (int i = 0; sheets != null && i < sheets.getLength(); i++) {
      collect((DStyleSheet) sheets.item(i), e, medium, pseudo, decls);
    }
    sort(uaDecls);
    sort(userDecls);
    sort(decls);
    // Inline declarations come last in each pass, so they override both the sheets and the
    // presentation attributes.
    DeclNode inline = ((DStyleDeclaration) e.getStyle()).properties;
    // Pass 0 settles font-size through every group before pass 1 converts any other length. For
    // example, with an inline font-size:20px and a sheet margin-left:2em, the margin is computed
    // from the final 20px size rather than from an intermediate one.
    for (int pass = 0; pass < 2; pass++) {
      applyAll(s, uaDecls, zoom, parent, pass);
      applyAll(s, userDecls, zoom, parent, pass);
      presentation(s, e, zoom, parent, pass);
      applyAll(s, decls, zoom, parent, pass);
      applyChain(s, inline, zoom, parent, pass);
    }
    return s;
  }

  /** OR of the dynamic pseudo-class bits of the rules whose selectors match e in any state. */
  static int dynamicFlags(DElement e, DStyleSheet ua, DStyleSheet user, String medium) {
    // A pseudo of -1 has all bits set, so (dyn & ~pseudo & 7) is always 0 in collect and rules
    // match whatever state they name.
    Vector v = new Vector();
    collect(ua, e, medium, -1, v);
    collect(user, e, medium, -1, v);
    StyleSheetList sheets = e.doc == null ? null : e.doc.getStyleSheets();
    for (int i = 0; sheets != null && i < sheets.getLength(); i++) {
      collect((DStyleSheet) sheets.item(i), e, medium, -1, v);
    }
    int flags = 0;
    for (int i = 0; i < v.size(); i++) {
      // Only bits 1, 2 and 4 are reported, so callers learn which dynamic states can change this
      // element's style.
      flags |= ((DCSSRule) v.elementAt(i)).selector.dynamicFlags & 7;
    }
    return flags;
  }

  private static boolean mediaMatches(MediaList media, String medium) {
    // A missing or empty media list matches every medium, and an entry "all" matches any medium;
    // entries are trimmed and compared ignoring case.
    if (media == null || media.getLength() == 0) {
      return true;
    }
    for (int i = 0; i < media.getLength(); i++) {
      String m = media.item(i).trim();
      if (m.equalsIgnoreCase(medium) || m.equalsIgnoreCase("all")) {
        return true;
      }
    }
    return false;
  }

  /** Appends the matching style rules of sheet (imports first) in source order. */
  private static void collect(DStyleSheet sheet, DElement e, String medium, int pseudo,
                              Vector out) {
    // A disabled sheet, or one whose media exclude the medium, contributes nothing, its imports
    // included.
    if (sheet == null || sheet.getDisabled() || !mediaMatches(sheet.getMedia(), medium)) {
      return;
    }
    // The owner element's attribute 60 is checked as a media list only when that owner has tag id
    // 76.
    if (sheet.getOwnerNode() instanceof DElement) {
      String media = ((DElement) sheet.getOwnerNode()).getAttributeValue(60);
      if (media != null && ((DElement) sheet.getOwnerNode()).tagId == 76) {
        DMediaList list = new DMediaList();
        list.setMediaText(media);
        if (!mediaMatches(list, medium)) {
          return;
        }
      }
    }
    collect((DRuleList) sheet.getCssRules(), e, medium, pseudo, out);
  }

  private static void collect(DRuleList rules, DElement e, String medium, int pseudo,
                              Vector out) {
    // A null rule list contributes nothing. Rules of types other than import, media and style are
    // skipped.
    for (int i = 0; rules != null && i < rules.getLength(); i++) {
      DCSSRule r = (DCSSRule) rules.item(i);
      switch (r.getType()) {
      // Imported rules are appended in place, so they count as coming earlier than the importing
      // sheet's later rules.
      case CSSRule.IMPORT_RULE:
        if (mediaMatches(r.media, medium)) {
          collect(r.styleSheet, e, medium, pseudo, out);
        }
        break;
      case CSSRule.MEDIA_RULE:
        if (mediaMatches(r.media, medium)) {
          collect(r.rules, e, medium, pseudo, out);
        }
        break;
      case CSSRule.STYLE_RULE:
        // A rule is kept only when its selector has none of the 0x18 bits, every dynamic bit it
        // has is in pseudo, and it matches e. For example, a rule with bit 1 and pseudo 0 gives 1
        // & ~0 & 7 = 1 and is dropped; with pseudo 1 it gives 0 and is kept.
        int dyn = r.selector.dynamicFlags;
        // :before/:after content is not generated
        if ((dyn & 0x18) == 0 && (dyn & ~pseudo & 7) == 0 && r.selector.matches(e)) {
          out.addElement(r);
        }
        break;
      }
    }
  }

  /** Stable sort by specificity (insertion sort: rule lists are short). */
  private static void sort(Vector v) {
    // The comparison is strictly greater, so rules of equal specificity never pass each other and
    // keep source order. For example, specificities 10a, 1, 10b sort to 1, 10a, 10b.
    for (int i = 1; i < v.size(); i++) {
      Object r = v.elementAt(i);
      int spec = ((DCSSRule) r).selector.specificity;
      int j = i - 1;
      while (j >= 0 && ((DCSSRule) v.elementAt(j)).selector.specificity > spec) {
        v.setElementAt(v.elementAt(j), j + 1);
        j--;
      }
      v.setElementAt(r, j + 1);
    }
  }

  private static void applyAll(Style s, Vector rules, int zoom, Style parent, int pass) {
    // Applied in sorted order, so the more specific or later rule writes last and wins.
    for (int i = 0; i < rules.size(); i++) {
      applyChain(s, ((DCSSRule) rules.elementAt(i)).style.properties, zoom, parent, pass);
    }
  }

  /**
   * The first node of a property wins inside one declaration block (newest first), so the chain
   * is applied back to front. Pass 0 applies font-size only, pass 1 the rest.
   */
  private static void applyChain(Style s, DeclNode d, int zoom, Style parent, int pass) {
    if (d == null) {
      return;
    }
    // The tail holds the older nodes, so it is applied first and the head then overwrites it. For
    // example, the chain color:red then color:blue applies blue first and red last, so red wins.
    applyChain(s, d.next, zoom, parent, pass);
    // Comparing the two booleans selects font-size nodes in pass 0 and every other node in pass 1.
    if ((d.kind == CssPropertyParser.FONT_SIZE) == (pass == 0)) {
      apply(s, d, zoom, parent);
    }
  }

  // ---------------------------------------------------------------- one declaration

  /** Field names per property id, for inherit. */
  private static final String[][] FIELDS = new String[96][];

  static {
    // Each entry is "id:fields", where the fields are Style field names copied from the parent on
    // inherit. Several ids name extraFlags, so inheriting width, for example, copies every bit of
    // extraFlags, including the percentage flags of other lengths.
    String[] map = {
      "1:imageFlags", "2:backgroundColor", "3:image", "5:imageFlags", "8:bottomColor",
      "9:borderBottomStyle,borderBottomWidth", "10:borderBottomWidth", "14:leftColor",
      "15:borderLeftStyle,borderLeftWidth", "16:borderLeftWidth", "18:rightColor",
      "19:borderRightStyle,borderRightWidth", "20:borderRightWidth", "21:borderSpacingH,borderSpacingV",
      "24:topColor", "25:borderTopStyle,borderTopWidth", "26:borderTopWidth", "28:bottom",
      "30:floatClear", "32:foreColor", "36:cursor", "39:display", "40:floatClear", "42:fontFace",
      "43:fontSize", "44:fontStyle", "45:extraFlags", "46:width,extraFlags",
      "47:fontStyle", "48:height,extraFlags", "50:lineHeight", "52:left", "55:listStyleType",
      "57:marginBottom", "58:marginLeft,extraFlags", "59:marginRight,extraFlags",
      "60:marginTop", "71:paddingBottom", "72:paddingLeft", "73:paddingRight",
      "74:paddingTop", "78:position", "80:right", "82:textAlign", "83:textDecoration",
      "84:textIndent", "88:verticalAlign", "89:styleBits", "90:wrapMode", "94:top"
    };
    // Each id must be below 96, or the array store throws during class initialisation.
    for (int i = 0; i < map.length; i++) {
      int colon = map[i].indexOf(':');
      FIELDS[Integer.parseInt(map[i].substring(0, colon))] =
        map[i].substring(colon + 1).split(",");
    }
  }

  private static void inherit(Style s, int id, Style parent) {
    // With no parent, an id out of range, or an id without an entry, nothing is copied and reset
    // is not called.
    if (parent == null || id < 0 || id >= FIELDS.length || FIELDS[id] == null) {
      return;
    }
    try {
      for (int i = 0; i < FIELDS[id].length; i++) {
        // Fields are looked up by name each time; getDeclaredField sees only fields declared in
        // Style itself.
        Field f = Style.class.getDeclaredField(FIELDS[id][i]);
        f.set(s, f.get(parent));
      }
    } catch (Exception e) {
      // every name in FIELDS is a Style field
    }
    // reset follows every copy that passed the guard, as it does after font changes in apply.
    s.reset();
  }

  private static int scale(int px, int zoom) {
    // Fixed point with 256 as 100%. For example, px 3 at zoom 384 gives 1152 >> 8 = 4. A positive
    // px never scales to 0: px 1 at zoom 128 gives 0, which is returned as 1.
    int v = px * zoom >> 8;
    return v == 0 && px > 0 ? 1 : v;
  }

  /** Pixels of a length node; percentages give the plain number. */
  private static int px(DeclNode d, Style s, int zoom) {
    if (d.type == -3) {
      // Type -3 numbers are multiplied by the zoom as floats, cast, then shifted; for example, 2.5
      // at zoom 256 gives 640 >> 8 = 2. Every other length type goes to CssUtil.
      return (int) (((Float) d.value).floatValue() * zoom) >> 8;
    }
    return CssUtil.lengthToPixels(d, s, zoom);
  }

  private static boolean isLength(DeclNode d) {
    // Types -12 through -3, which include the -3 numbers and -4 percentages handled elsewhere.
    return d.type <= -3 && d.type >= -12;
  }

  /** Sets a length field that may be auto or a percentage (flag in extraFlags). */
  private static int lengthOrAuto(Style s, DeclNode d, int zoom, int percentFlag, int old) {
    // Type 22 gives AUTO and clears this field's percentage flag.
    if (d.type == 22) {
      s.extraFlags &= ~percentFlag;
      return AUTO;
    }
    // Any other non-length keeps the old value, so an unknown keyword is ignored.
    if (!isLength(d)) {
      return old;
    }
    // For width:50%, the 0x100000 bit is set and the converted number is stored; the bit tells the
    // layout how to read the value. Fields passing flag 0 store 0 for a percentage.
    if (d.type == -4) {
      if (percentFlag == 0) {
        return 0; // no percentage for this field in the layout
      }
      s.extraFlags |= percentFlag;
    } else {
      s.extraFlags &= ~percentFlag;
    }
    return px(d, s, zoom);
  }

  /** Non-negative padding; percentages of the containing width are not known here. */
  private static int padding(Style s, DeclNode d, int zoom, int old) {
    if (!isLength(d)) {
      return old;
    }
    // Percentages give 0, and negative lengths are clamped to 0.
    int v = d.type == -4 ? 0 : px(d, s, zoom);
    return v < 0 ? 0 : v;
  }

  // border sides: 0 top, 1 bottom, 2 left, 3 right

  private static int borderStyle(Style s, int side) {
    switch (side) {
    case 0: return s.borderTopStyle;
    case 1: return s.borderBottomStyle;
    case 2: return s.borderLeftStyle;
    default: return s.borderRightStyle;
    }
  }

  private static void setBorderWidthField(Style s, int side, int w) {
    switch (side) {
    case 0: s.borderTopWidth = w; break;
    case 1: s.borderBottomWidth = w; break;
    case 2: s.borderLeftWidth = w; break;
    default: s.borderRightWidth = w; break;
    }
  }

  /** The width shows only while the side has a style other than none. */
  static void setBorderWidth(Style s, int side, int w) {
    // Clamped to 0..254 so it fits one byte of borderSpec and never equals 0xFF, which
    // setBorderStyle replaces with scale(3, zoom).
    if (w < 0) {
      w = 0;
    } else if (w > 254) {
      w = 254;
    }
    // One byte per side at side * 8 bits. For example, side 2 with w 5 clears bits 16 to 23 and
    // ORs in 5 << 16.
    s.borderSpec = (s.borderSpec & ~(0xFF << (side * 8))) | (w << (side * 8));
    // Under style 8 the visible width stays 0 while the byte keeps w, so a later setBorderStyle
    // can restore it.
    setBorderWidthField(s, side, borderStyle(s, side) == 8 ? 0 : w);
  }

  static void setBorderStyle(Style s, int side, int style, int zoom) {
    switch (side) {
    case 0: s.borderTopStyle = style; break;
    case 1: s.borderBottomStyle = style; break;
    case 2: s.borderLeftStyle = style; break;
    default: s.borderRightStyle = style; break;
    }
    int spec = (s.borderSpec >> (side * 8)) & 0xFF;
    // For example, width 2 and then style 8 leaves the field at 0, and a later style 10 brings it
    // back to 2. A byte of 0xFF gives scale(3, zoom).
    setBorderWidthField(s, side, style == 8 ? 0 : spec == 0xFF ? scale(3, zoom) : spec);
  }

  private static void setBorderColor(Style s, int side, DeclNode d) {
    Color c;
    // Type -2 carries a Color and keyword 7 maps to BLACK_COLOR; anything else leaves the side's
    // colour unchanged.
    if (d.type == -2) {
      c = (Color) d.value;
    } else if (d.type == 7) {
      c = Style.BLACK_COLOR; // the painter leaves this colour out
    } else {
      return;
    }
    switch (side) {
    case 0: s.topColor = c; break;
    case 1: s.bottomColor = c; break;
    case 2: s.leftColor = c; break;
    default: s.rightColor = c; break;
    }
  }

  private static int borderStyleValue(int kw) {
    switch (kw) {
    // Returns the stored style code, or -1, which the caller ignores. Keywords 8 and 9 both store
    // 8, and 12 and 13 store the codes that 154 and 155 keep as they are.
    case 8: case 9: return 8;
    case 12: return 154; // groove
    case 13: return 155; // ridge
    case 10: case 11: case 148: case 149: case 154: case 155: return kw;
    default: return -1;
    }
  }

  private static int borderWidthValue(DeclNode d, Style s, int zoom) {
    switch (d.type) {
    // Keywords 14, 15 and 38 give 1, 3 and 5 pixels at the zoom. Other lengths except percentages
    // are converted, and everything else gives -1, so the declaration is ignored.
    case 14: return scale(1, zoom);
    case 15: return scale(3, zoom);
    case 38: return scale(5, zoom);
    }
    return isLength(d) && d.type != -4 ? px(d, s, zoom) : -1;
  }

  /** The family index of the first name of a family list that FontUtil maps. */
  static int familyIndex(String list) {
    // A name whose lookup gives serif's index counts as unmapped, unless it contains "serif" or
    // "times" without "sans"; in that case serif is chosen, otherwise the next name is tried.
    int serif = FontUtil.findFamilyIndex("serif");
    String[] names = list.split(",");
    for (int i = 0; i < names.length; i++) {
      String n = names[i].trim().toLowerCase();
      // When the name starts with a quote, its first and last characters are dropped.
      if (n.length() > 1 && (n.charAt(0) == '"' || n.charAt(0) == '\'')) {
        n = n.substring(1, n.length() - 1);
      }
      int idx = FontUtil.findFamilyIndex(n);
      if (idx != serif) {
        return idx;
      }
      if ((n.indexOf("serif") >= 0 || n.indexOf("times") >= 0) && n.indexOf("sans") < 0) {
        return serif;
      }
    }
    // When no single name decides, the whole list string is looked up.
    return FontUtil.findFamilyIndex(list);
  }

  /** Font size index 0..6 of the absolute size keywords, -1 for others. */
  private static int sizeIndex(int kw) {
    switch (kw) {
    case 63: return 0;
    case 64: return 1;
    case 65: return 2;
    // Keyword 15 takes index 3, the middle of the seven sizes.
    case 15: return 3;
    case 66: return 4;
    case 67: return 5;
    case 68: return 6;
    }
    return -1;
  }

  /**
   * Applies one declaration (only decl, not decl.next) to target. parentStyle gives inherited
   * values and the size em and % font sizes refer to; it may be null.
   */
  static void apply(Style s, DeclNode d, int zoom, Style parent) {
    // Type 0 copies the parent's fields through FIELDS and nothing else.
    if (d.type == 0) {
      inherit(s, d.kind, parent);
      return;
    }
    int kw = d.type;
    switch (d.kind) {
    case CssPropertyParser.COLOR:
      if (kw == -2) {
        s.foreColor = (Color) d.value;
      }
      break;
    case CssPropertyParser.BACKGROUND_COLOR:
      if (kw == -2) {
        s.backgroundColor = (Color) d.value;
      } else if (kw == 7) {
        s.backgroundColor = null;
      }
      break;
    case CssPropertyParser.BACKGROUND_IMAGE:
      if (kw == -1) {
        s.image = d.value;
      } else if (kw == 8) {
        s.image = null;
      }
      break;
    case CssPropertyParser.BACKGROUND_REPEAT:
      if (kw >= 2 && kw <= 5) {
        // Keywords 2, 3, 4 and 5 store 0, 2, 1 and 3 in the low two bits of imageFlags; the other
        // bits are kept.
        s.imageFlags = (byte) ((s.imageFlags & ~3) | (kw == 3 ? 2 : kw == 4 ? 1 : kw == 5 ? 3 : 0));
      }
      break;
    case CssPropertyParser.BACKGROUND_ATTACHMENT:
      // Bit 4 of imageFlags is set by keyword 6 and cleared by keyword 1.
      if (kw == 6) {
        s.imageFlags |= 4;
      } else if (kw == 1) {
        s.imageFlags &= ~4;
      }
      break;
    case CssPropertyParser.DISPLAY:
      // Values outside the accepted keywords leave the earlier display.
      if (kw == 8 || (kw >= 40 && kw <= 55)) {
        s.display = kw;
      }
      break;
    case CssPropertyParser.POSITION:
      if (kw == 6 || (kw >= 124 && kw <= 126)) {
        s.position = kw;
      }
      break;
    case CssPropertyParser.LEFT:
      // A percentage offset becomes AUTO before lengthOrAuto runs; with flag 0, lengthOrAuto never
      // sets a percentage bit here.
      s.left = d.type == -4 ? AUTO : lengthOrAuto(s, d, zoom, 0, s.left);
      break;
    case CssPropertyParser.RIGHT:
      s.right = d.type == -4 ? AUTO : lengthOrAuto(s, d, zoom, 0, s.right);
      break;
    case CssPropertyParser.TOP:
      s.top = d.type == -4 ? AUTO : lengthOrAuto(s, d, zoom, 0, s.top);
      break;
    case CssPropertyParser.BOTTOM:
      s.bottom = d.type == -4 ? AUTO : lengthOrAuto(s, d, zoom, 0, s.bottom);
      break;
    case CssPropertyParser.WIDTH:
      // The percentage bits are 0x100000 for width, 0x8 for height, 0x80 for margin-left and 0x100
      // for margin-right, and sizeAttr uses the same two bits for width and height. Percentage top
      // and bottom margins store 0.
      s.width = lengthOrAuto(s, d, zoom, 0x100000, s.width);
      break;
    case CssPropertyParser.HEIGHT:
      s.height = lengthOrAuto(s, d, zoom, 0x8, s.height);
      break;
    case CssPropertyParser.MARGIN_LEFT:
      s.marginLeft = lengthOrAuto(s, d, zoom, 0x80, s.marginLeft);
      break;
    case CssPropertyParser.MARGIN_RIGHT:
      s.marginRight = lengthOrAuto(s, d, zoom, 0x100, s.marginRight);
      break;
    case CssPropertyParser.MARGIN_TOP:
      s.marginTop = lengthOrAuto(s, d, zoom, 0, s.marginTop);
      break;
    case CssPropertyParser.MARGIN_BOTTOM:
      s.marginBottom = lengthOrAuto(s, d, zoom, 0, s.marginBottom);
      break;
    case CssPropertyParser.PADDING_LEFT:
      s.paddingLeft = padding(s, d, zoom, s.paddingLeft);
      break;
    case CssPropertyParser.PADDING_RIGHT:
      s.paddingRight = padding(s, d, zoom, s.paddingRight);
      break;
    case CssPropertyParser.PADDING_TOP:
      s.paddingTop = padding(s, d, zoom, s.paddingTop);
      break;
    case CssPropertyParser.PADDING_BOTTOM:
      s.paddingBottom = padding(s, d, zoom, s.paddingBottom);
      break;
    case CssPropertyParser.BORDER_TOP_WIDTH:
    case CssPropertyParser.BORDER_BOTTOM_WIDTH:
    case CssPropertyParser.BORDER_LEFT_WIDTH:
    case CssPropertyParser.BORDER_RIGHT_WIDTH: {
      // Width ids are one above the matching style id and colour ids one below, so kind - 1 and
      // kind + 1 reach the style id that side expects.
      int w = borderWidthValue(d, s, zoom);
      if (w >= 0) {
        setBorderWidth(s, side(d.kind - 1), w);
      }
      break;
    }
    case CssPropertyParser.BORDER_TOP_STYLE:
    case CssPropertyParser.BORDER_BOTTOM_STYLE:
    case CssPropertyParser.BORDER_LEFT_STYLE:
    case CssPropertyParser.BORDER_RIGHT_STYLE: {
      int st = borderStyleValue(kw);
      if (st >= 0) {
        setBorderStyle(s, side(d.kind), st, zoom);
      }
      break;
    }
    case CssPropertyParser.BORDER_TOP_COLOR:
    case CssPropertyParser.BORDER_BOTTOM_COLOR:
    case CssPropertyParser.BORDER_LEFT_COLOR:
    case CssPropertyParser.BORDER_RIGHT_COLOR:
      setBorderColor(s, side(d.kind + 1), d);
      break;
    case CssPropertyParser.BORDER_SPACING:
      // The string value's first token is the horizontal spacing and the second, if present, the
      // vertical one, otherwise the first again. When either is not a length, neither field
      // changes.
      if (kw == -1) {
        String[] t = CssPropertyParser.tokens((String) d.value);
        DeclNode h = t.length > 0 ? CssPropertyParser.parseValue(CssPropertyParser.WIDTH, t[0])
                                  : null;
        DeclNode v = t.length > 1 ? CssPropertyParser.parseValue(CssPropertyParser.WIDTH, t[1])
                                  : h;
        if (h != null && v != null && isLength(h) && isLength(v)) {
          s.borderSpacingH = px(h, s, zoom);
          s.borderSpacingV = px(v, s, zoom);
        }
      }
      break;
    case CssPropertyParser.FLOAT:
      // The low two bits of floatClear hold float: keyword 19 stores 1, 20 stores 2, 8 stores 0.
      if (kw == 19 || kw == 20 || kw == 8) {
        s.floatClear = (byte) ((s.floatClear & ~3) | (kw == 19 ? 1 : kw == 20 ? 2 : 0));
      }
      break;
    case CssPropertyParser.CLEAR:
      if (kw == 19 || kw == 20 || kw == 39 || kw == 8) {
        // Bits 4 and 8 hold clear: keyword 19 stores 4, 20 stores 8, 39 stores both, 8 stores
        // none.
        s.floatClear = (byte) ((s.floatClear & ~12)
                              | (kw == 19 ? 4 : kw == 20 ? 8 : kw == 39 ? 12 : 0));
      }
      break;
    case CssPropertyParser.TEXT_ALIGN:
      // Both 19 and 75 give 1; 21 gives 2 and 20 gives 3.
      if (kw == 19 || kw == 75) {
        s.textAlign = 1;
      } else if (kw == 21) {
        s.textAlign = 2;
      } else if (kw == 20) {
        s.textAlign = 3;
      }
      break;
    case CssPropertyParser.TEXT_INDENT:
      if (isLength(d)) {
        // Percentages give 0; the pixel value is narrowed to a short.
        s.textIndent = (short) (d.type == -4 ? 0 : px(d, s, zoom));
      }
      break;
    case CssPropertyParser.VERTICAL_ALIGN:
      if (kw == 16 || kw == 17 || kw == 18 || kw == 140 || (kw >= 76 && kw <= 79)) {
        s.verticalAlign = kw;
      }
      break;
    case CssPropertyParser.VISIBILITY:
      if (kw == 80) {
        // Keyword 80 sets bit 1 and clears bit 2; keywords 9 and 81 do the reverse.
        s.styleBits = (byte) ((s.styleBits | 1) & ~2);
      } else if (kw == 9 || kw == 81) {
        s.styleBits = (byte) ((s.styleBits & ~1) | 2);
      }
      break;
    case CssPropertyParser.CURSOR:
      if (kw >= 0) {
        s.cursor = CssUtil.mapCursorCode(kw);
      }
      break;
    case CssPropertyParser.WHITE_SPACE:
      if (kw == 56) {
        s.wrapMode = 0;
      } else if (kw == 82) {
        s.wrapMode = 1;
      } else if (kw == 83) {
        s.wrapMode = 2;
      }
      break;
    case CssPropertyParser.TEXT_DECORATION:
      if (kw == 8) {
        // Keyword 8 goes back to the parent's decoration bits, or 0 at the root. Keywords 71 to 74
        // each add one of bits 0 to 3.
        s.textDecoration = parent == null ? 0 : parent.textDecoration;
      } else if (kw >= 71 && kw <= 74) {
        s.textDecoration |= 1 << (kw - 71);
      } else if (kw == -1) {
        // Each token of a string value that names a keyword from 71 to 74 adds its bit; other
        // tokens are ignored.
        String[] t = CssPropertyParser.tokens((String) d.value);
        for (int i = 0; i < t.length; i++) {
          int k = CssPropertyParser.keywordId(t[i]);
          if (k >= 71 && k <= 74) {
            s.textDecoration |= 1 << (k - 71);
          }
        }
      }
      break;
    case CssPropertyParser.LINE_HEIGHT:
      // Keyword 56 stores 0. A plain number is stored negated in fixed point, so 1.5 gives -384. A
      // percentage is taken of this element's font size, already final after pass 0, so 150% of 16
      // gives 24. Lengths are stored in pixels.
      if (kw == 56) {
        s.lineHeight = 0;
      } else if (kw == -3) {
        s.lineHeight = -(int) (((Float) d.value).floatValue() * 256);
      } else if (d.type == -4) {
        s.lineHeight = (int) (s.fontSize * ((Float) d.value).floatValue() / 100);
      } else if (isLength(d)) {
        s.lineHeight = px(d, s, zoom);
      }
      break;
    case CssPropertyParser.LIST_STYLE_TYPE:
      if (kw >= 0) {
        s.listStyleType = kw;
      }
      break;
    case CssPropertyParser.FONT_SIZE:
      fontSize(s, d, zoom, parent);
      break;
    case CssPropertyParser.FONT_WEIGHT:
      // Keywords 60 and 61, and numbers of 600 or more, set bold; keywords 56 and 62, and smaller
      // numbers, clear it. For example, 700 is bold and 400 is not.
      if (kw == 60 || kw == 61 || (kw == -3 && ((Float) d.value).floatValue() >= 600)) {
        s.fontStyle |= Font.BOLD;
      } else if (kw == 56 || kw == 62 || kw == -3) {
        s.fontStyle &= ~Font.BOLD;
      }
      s.reset();
      break;
    case CssPropertyParser.FONT_STYLE:
      if (kw == 57 || kw == 58) {
        s.fontStyle |= Font.ITALIC;
      } else if (kw == 56) {
        s.fontStyle &= ~Font.ITALIC;
      }
      s.reset();
      break;
    case CssPropertyParser.FONT_VARIANT:
      // Bit 0x200000 of extraFlags is set by keyword 59 and cleared by 56.
      if (kw == 59) {
        s.extraFlags |= 0x200000;
      } else if (kw == 56) {
        s.extraFlags &= ~0x200000;
      }
      break;
    case CssPropertyParser.FONT_FAMILY:
      // Only string values change the face; keywords leave it unchanged.
      if (kw == -1) {
        s.fontFace = familyIndex((String) d.value);
        s.reset();
      }
      break;
    }
  }

  /** Border side of a border-*-style id (top 25, bottom 9, left 15, right 19). */
  private static int side(int styleId) {
    // Any id other than the top, bottom and left style ids gives side 3.
    switch (styleId) {
    case CssPropertyParser.BORDER_TOP_STYLE: return 0;
    case CssPropertyParser.BORDER_BOTTOM_STYLE: return 1;
    case CssPropertyParser.BORDER_LEFT_STYLE: return 2;
    default: return 3;
    }
  }

  private static void fontSize(Style s, DeclNode d, int zoom, Style parent) {
    // Relative sizes are taken from the parent's size, so they compound down the tree; the root
    // uses its own.
    int base = parent != null ? parent.fontSize : s.fontSize;
    int size;
    int idx = sizeIndex(d.type);
    if (idx >= 0) {
      size = FontUtil.computeFontSize(idx, zoom);
    } else if (d.type == 69 || d.type == 70) {
      // Keyword 69 steps up once from the base and 70 steps down once.
      size = FontUtil.scaleByStep(d.type == 69 ? 1 : -1, base);
    } else if (d.type == -4) {
      // For example, 120% of a base of 15 gives 18.
      size = (int) (base * ((Float) d.value).floatValue() / 100);
    } else if (d.type == -5 || d.type == -6) {
      // Types -5 and -6 are resolved against the parent's style, other lengths against this one.
      size = CssUtil.lengthToPixels(d, parent != null ? parent : s, zoom);
    } else if (isLength(d)) {
      size = px(d, s, zoom);
    } else {
      return;
    }
    // Sizes below FontUtil.minSize are raised to it.
    s.fontSize = size < FontUtil.minSize ? FontUtil.minSize : size;
    s.reset();
  }

  // ---------------------------------------------------------------- presentation attributes

  /** The HTML presentation attributes of e as style (bgcolor, align, width, border, ...). */
  static void applyPresentation(Style s, DElement e, int zoom, Style parent) {
    // Both passes run back to back, with no sheet rules in between.
    presentation(s, e, zoom, parent, 0);
    presentation(s, e, zoom, parent, 1);
  }

  private static Color color(String v) {
    if (v == null) {
      return null;
    }
    v = v.trim();
    // A blank or missing value gives null, so callers keep the colour they have.
    return v.length() == 0 ? null : CssUtil.parseColor(v.toCharArray(), 0, v.length());
  }

  /** Leading digits of v, or -1. */
  private static int number(String v) {
    // Counts only leading digits after trimming: "12px" gives 12, "50%" gives 50, and "x" gives
    // -1.
    int n = 0, i = 0;
    v = v.trim();
    for (; i < v.length() && v.charAt(i) >= '0' && v.charAt(i) <= '9'; i++) {
      n = n * 10 + v.charAt(i) - '0';
    }
    return i == 0 ? -1 : n;
  }

  /** width/height attribute: pixels or a percentage. */
  private static void sizeAttr(Style s, String v, int zoom, boolean width) {
    if (v == null) {
      return;
    }
    int n = number(v);
    if (n < 0) {
      return;
    }
    // A percentage keeps the raw number and sets the flag; pixels are zoomed and the flag is
    // cleared. For example, "50%" stores 50, and "200" at zoom 384 stores 300.
    boolean percent = v.trim().endsWith("%");
    int flag = width ? 0x100000 : 0x8;
    int value = percent ? n : scale(n, zoom);
    if (percent) {
      s.extraFlags |= flag;
    } else {
      s.extraFlags &= ~flag;
    }
    if (width) {
      s.width = value;
    } else {
      s.height = value;
    }
  }

  private static DElement enclosingTable(DElement e) {
    // Finds the nearest ancestor with tag id 79, or null when there is none.
    for (DNode n = e.parent; n != null; n = n.parent) {
      if (n instanceof DElement && ((DElement) n).tagId == 79) {
        return (DElement) n;
      }
    }
    return null;
  }

  private static int listType(String v) {
    // The one-letter values are case-sensitive, so "a" and "A" differ. Otherwise, a keyword id
    // from 97 to 99 is accepted, else -1.
    if (v.equals("1")) {
      return 89;
    } else if (v.equals("a")) {
      return 92;
    } else if (v.equals("A")) {
      return 93;
    } else if (v.equals("i")) {
      return 90;
    } else if (v.equals("I")) {
      return 91;
    }
    int kw = CssPropertyParser.keywordId(v.trim());
    return kw >= 97 && kw <= 99 ? kw : -1;
  }

  private static void presentation(Style s, DElement e, int zoom, Style parent, int pass) {
    int tag = e.tagId;
    String v;
    if (pass == 0) {
      // Pass 0 handles only attribute 100 on tags 31 and 9. For example, "+2" gives index 5, "-1"
      // gives 2 and "4" gives 4. No range check is made here; the index goes to computeFontSize as
      // it is.
      if ((tag == 31 || tag == 9) && (v = e.getAttributeValue(100)) != null) {
        int n = number(v.startsWith("+") || v.startsWith("-") ? v.substring(1) : v);
        if (n >= 0) {
          // sizes 1..7 around the default 3 use the indexes of x-small .. xx-large
          int idx = v.startsWith("+") ? 3 + n : v.startsWith("-") ? 3 - n : n;
          s.fontSize = FontUtil.computeFontSize(idx, zoom);
          s.reset();
        }
      }
      return;
    }
    Color c;
    // Attribute 12 sets the background colour on any tag; attribute 11 sets the image only on tags
    // 13, 79, 81 and 84.
    if ((c = color(e.getAttributeValue(12))) != null) {
      s.backgroundColor = c;
    }
    if ((v = e.getAttributeValue(11)) != null && v.trim().length() > 0
        && (tag == 13 || tag == 79 || tag == 81 || tag == 84)) {
      s.image = v.trim();
    }
    switch (tag) {
    case 13: // body
      if ((c = color(e.getAttributeValue(109))) != null) {
        s.foreColor = c;
      }
      // Attribute 58 sets both side margins and attribute 57 both vertical margins; values without
      // leading digits are ignored.
      if ((v = e.getAttributeValue(58)) != null && number(v) >= 0) {
        s.marginLeft = s.marginRight = scale(number(v), zoom);
      }
      if ((v = e.getAttributeValue(57)) != null && number(v) >= 0) {
        s.marginTop = s.marginBottom = scale(number(v), zoom);
      }
      break;
    case 1: // a
      // Link colours apply only when attribute 46 is present and the element has a document;
      // visited anchors take the document's other link colour.
      if (e.getAttributeValue(46) != null && e.doc != null) {
        boolean visited = e instanceof DAnchorElement && ((DAnchorElement) e).getVisited();
        c = color(visited ? e.doc.getVLinkColor() : e.doc.getLinkColor());
        if (c != null) {
          s.foreColor = c;
        }
      }
      break;
    case 31: // font
      if ((c = color(e.getAttributeValue(27))) != null) {
        s.foreColor = c;
      }
      if ((v = e.getAttributeValue(40)) != null) {
        s.fontFace = familyIndex(v);
        s.reset();
      }
      break;
    case 14: // br
      if ((v = e.getAttributeValue(23)) != null) {
        v = v.trim().toLowerCase();
        // "left" gives 4, "right" gives 8, "all" or "both" give 12, and any other value clears
        // both clear bits.
        s.floatClear = (byte) ((s.floatClear & ~12) | (v.equals("left") ? 4 : v.equals("right") ? 8
                              : v.equals("all") || v.equals("both") ? 12 : 0));
      }
      break;
    case 90: case 61: case 53: // ul, ol, li
      // An unrecognised type leaves the inherited list style.
      if ((v = e.getAttributeValue(111)) != null && listType(v) >= 0) {
        s.listStyleType = listType(v);
      }
      break;
    case 42: // hr
      sizeAttr(s, e.getAttributeValue(119), zoom, true);
      // The height is always in pixels here, so the percentage bit set by the width call on the
      // line above is not involved.
      if ((v = e.getAttributeValue(100)) != null && number(v) >= 0) {
        s.height = scale(number(v), zoom);
        s.extraFlags &= ~0x8;
      }
      if ((v = e.getAttributeValue(6)) != null) {
        // "left" gives a zero left margin and auto right margin, "right" the reverse, and any
        // other value makes both auto.
        v = v.trim().toLowerCase();
        s.marginLeft = v.equals("left") ? 0 : AUTO;
        s.marginRight = v.equals("right") ? 0 : AUTO;
      }
      break;
    case 79: // table
      sizeAttr(s, e.getAttributeValue(119), zoom, true);
      sizeAttr(s, e.getAttributeValue(45), zoom, false);
      // A value without leading digits counts as 1. A positive number gives style 155 on every
      // side, and 0 gives style 8 with width 0. The style is set before the width so
      // setBorderWidth sees the new style.
      if ((v = e.getAttributeValue(13)) != null) {
        int n = number(v);
        n = n < 0 ? 1 : n;
        for (int side = 0; side < 4; side++) {
          setBorderStyle(s, side, n > 0 ? 155 : 8, zoom);
          setBorderWidth(s, side, scale(n, zoom));
        }
      }
      if ((v = e.getAttributeValue(15)) != null && number(v) >= 0) {
        s.borderSpacingH = s.borderSpacingV = scale(number(v), zoom);
      }
      // "center" centres through textAlign, while "left" and "right" set the float bits instead.
      if ((v = e.getAttributeValue(6)) != null) {
        v = v.trim().toLowerCase();
        if (v.equals("center")) {
          s.textAlign = 2;
        } else if (v.equals("left") || v.equals("right")) {
          s.floatClear = (byte) ((s.floatClear & ~3) | (v.equals("left") ? 1 : 2));
        }
      }
      break;
    case 81: case 84: { // td, th
      sizeAttr(s, e.getAttributeValue(119), zoom, true);
      sizeAttr(s, e.getAttributeValue(45), zoom, false);
      // The mere presence of attribute 67 sets wrapMode 2, whatever its value.
      if (e.getAttributeValue(67) != null) {
        s.wrapMode = 2;
      }
      DElement table = enclosingTable(e);
      if (table != null) {
        // The enclosing table's attribute 14 sets all four paddings. A nonzero attribute 13,
        // including one without digits (-1), gives every side a 1-pixel border of style 154.
        if ((v = table.getAttributeValue(14)) != null && number(v) >= 0) {
          s.paddingRight = s.paddingLeft = s.paddingBottom = s.paddingTop =
            scale(number(v), zoom);
        }
        if ((v = table.getAttributeValue(13)) != null && number(v) != 0) {
          for (int side = 0; side < 4; side++) {
            setBorderStyle(s, side, 154, zoom);
            setBorderWidth(s, side, scale(1, zoom));
          }
        }
      }
      // Called before align, so the row and group valign chain is read first; the two set
      // different fields.
      valign(s, e);
      align(s, e);
      break;
    }
    case 87: case 80: case 83: case 85: case 16: // tr, tbody, tfoot, thead, caption
      // a centred table does not centre its cells' text
      if (e.parent instanceof DElement && ((DElement) e.parent).tagId == 79
          && parent != null && parent.textAlign == 2) {
        s.textAlign = 1;
      }
      valign(s, e);
      align(s, e);
      break;
    case 46: case 60: case 5: case 45: case 47: // img, object, applet, iframe, input
      sizeAttr(s, e.getAttributeValue(119), zoom, true);
      sizeAttr(s, e.getAttributeValue(45), zoom, false);
      // Attribute 48 sets both side margins and attribute 118 both vertical margins.
      if ((v = e.getAttributeValue(48)) != null && number(v) >= 0) {
        s.marginLeft = s.marginRight = scale(number(v), zoom);
      }
      if ((v = e.getAttributeValue(118)) != null && number(v) >= 0) {
        s.marginTop = s.marginBottom = scale(number(v), zoom);
      }
      if ((v = e.getAttributeValue(13)) != null && number(v) >= 0) {
        for (int side = 0; side < 4; side++) {
          // A positive border gives style 10 on every side, and 0 gives style 8 with width 0.
          setBorderStyle(s, side, number(v) > 0 ? 10 : 8, zoom);
          setBorderWidth(s, side, scale(number(v), zoom));
        }
      }
      if ((v = e.getAttributeValue(6)) != null) {
        // "left" and "right" float the element; the vertical keywords set verticalAlign, and
        // unknown values change nothing.
        v = v.trim().toLowerCase();
        if (v.equals("left") || v.equals("right")) {
          s.floatClear = (byte) ((s.floatClear & ~3) | (v.equals("left") ? 1 : 2));
        } else if (v.equals("top")) {
          s.verticalAlign = 16;
        } else if (v.equals("middle") || v.equals("absmiddle") || v.equals("center")) {
          s.verticalAlign = 18;
        } else if (v.equals("bottom") || v.equals("baseline")) {
          s.verticalAlign = 140;
        } else if (v.equals("texttop")) {
          s.verticalAlign = 78;
        }
      }
      break;
    case 20: case 21: // col, colgroup
      sizeAttr(s, e.getAttributeValue(119), zoom, true);
      align(s, e);
      break;
    default:
      align(s, e);
      break;
    }
  }

  /** align as text-align (p, div, headings, cells, ...). */
  private static void align(Style s, DElement e) {
    // Unknown align values leave textAlign as it is.
    String v = e.getAttributeValue(6);
    if (v != null) {
      v = v.trim().toLowerCase();
      if (v.equals("left") || v.equals("justify")) {
        s.textAlign = 1;
      } else if (v.equals("center") || v.equals("middle")) {
        s.textAlign = 2;
      } else if (v.equals("right")) {
        s.textAlign = 3;
      }
    }
  }

  /** valign of the cell, else of its row, else of the row group. */
  private static void valign(Style s, DElement e) {
    DNode n = e;
    // Checks e, its parent and its grandparent, and stops at the first that has attribute 113 or
    // at a table, whose own attribute is still read. For example, a cell without valign inside a
    // row with "middle" gets 18, and any unrecognised value gives 140.
    for (int i = 0; i < 3 && n instanceof DElement; i++, n = n.parent) {
      String v = ((DElement) n).getAttributeValue(113);
      if (v != null) {
        v = v.trim().toLowerCase();
        s.verticalAlign = v.equals("top") ? 16 : v.equals("bottom") ? 17
                      : v.equals("middle") || v.equals("center") ? 18 : 140;
        return;
      }
      if (((DElement) n).tagId == 79) {
        return;
      }
    }
  }
}
