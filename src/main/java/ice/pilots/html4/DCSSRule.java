/*
 * One class stands in for every CSS rule kind, and the type code decides which fields mean
 * anything. Style rules use selector and style; import rules use href, styleSheet and media; media
 * rules use media and a nested rule list. setType wipes all of these and allocates only what the
 * new type needs, and getCssText serialises by the same type. Changes propagate upward through
 * invalidate, which climbs parent rules until it reaches an owning style sheet.
 */
package ice.pilots.html4;

import org.w3c.dom.css.CSSCharsetRule;
import org.w3c.dom.css.CSSFontFaceRule;
import org.w3c.dom.css.CSSImportRule;
import org.w3c.dom.css.CSSMediaRule;
import org.w3c.dom.css.CSSPageRule;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSRuleList;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.CSSStyleRule;
import org.w3c.dom.css.CSSStyleSheet;
import org.w3c.dom.stylesheets.MediaList;

public class DCSSRule implements CSSPageRule, CSSFontFaceRule, CSSMediaRule,
	CSSImportRule, CSSCharsetRule, CSSStyleRule, CSSRule {
    DStyleSheet styleSheet;
    String encoding;
    String href;

    // really, style Rule and font rule only
    DStyleDeclaration style;

    // really, import and media rule only
    DMediaList media;

    // really, style Rule only
    ComplexSelector selector;

    // really, media rule only
    DRuleList rules;

    DCSSRule parentRule;
    DStyleSheet parentStyleSheet;

    private short type = 0;

    DCSSRule pendingRule = null;

    /**
     * Nested rules have no sheet of their own, so the call walks up the parent chain; a rule with
     * neither parent does nothing.
     */
    final void invalidate() {
	if (parentStyleSheet != null) {
	    parentStyleSheet.markChanged();
	} else if (parentRule != null) {
	    parentRule.invalidate();
	}
    }

    public String toString() {
	return "CssStyleRule";
    }

    //
    // CSSCharsetRule
    //
    public void setEncoding(String encoding) {
	this.encoding = encoding;
    }

    public String getEncoding() {
	return encoding;
    }

    //
    // CSSMediaRule, CSSImportRule, etc
    //
    void setSheet(DStyleSheet newSheet, String url) {
	styleSheet = newSheet;
	href = url;
    }

    public CSSStyleSheet getStyleSheet() {
	return styleSheet;
    }

    public String getHref() {
	return href;
    }

    //
    // cssmediarule
    //
    public void deleteRule(int index) {
	// Works only for media rules, as rules is null for every other type.
	rules.deleteRule(index);
    }

    public int insertRule(String rule, int index) {
	return rules.insertRule(rule, index);
    }

    public CSSRuleList getCssRules() {
	return rules;
    }

    //
    // CSSImportRule or CSSMediaRule ...
    //
    public MediaList getMedia() {
	return media;
    }

    //
    // styleRule or fontface rule
    //
    void setSelector(ComplexSelector selector, DStyleDeclaration style) {
	this.selector = selector;
	this.style = style;
    }

    public CSSStyleDeclaration getStyle() {
	return style;
    }
    public void setSelectorText(String text) {
    }

    public String getSelectorText() {
	// Needs setSelector to have run first, since selector stays null otherwise.
	return selector.toString();
    }

    public CSSRule getParentRule() {
	return parentRule;
    }

    public CSSStyleSheet getParentStyleSheet() {
	return parentStyleSheet;
    }

    //
    // cssrule
    //
    public void setCssText(String text) {
    }

    public String getCssText() {
	switch (type) {
	case CSSRule.STYLE_RULE:
	    // Example: selector p with style text color: red gives "p {color: red} " with a trailing
	    // space.
	    return selector.toString() + " {" + style.getCssText() + "} ";
	case CSSRule.IMPORT_RULE:
	    return "@import \"" + href + "\" " + media.getCssText() + ";";
	case CSSRule.MEDIA_RULE:
	    return "@media " + media.getCssText() +
		    " {" + rules.getCssText2() + "} ";
	}
	// Charset, page and font-face rules fall through to null.
	return null;
    }

    public short getType() {
	return type;
    }

    private void setType(short cssType) {
	media = null;
	rules = null;
	selector = null;
	style = null;
	encoding = null;
	href = null;
	styleSheet = null;
	this.type = cssType;
	switch (type) {
	case CSSRule.MEDIA_RULE:
	    media = new DMediaList();
	    rules = new DRuleList();
	    // The nested list borrows the parent sheet, which must already be assigned.
	    rules.sheet = parentStyleSheet;
	    break;
	case CSSRule.IMPORT_RULE:
	    media = new DMediaList();
	    break;
	}
    }

    DCSSRule(short type, DStyleSheet styleSheet, DCSSRule parentRule) {
	// Parents are assigned before setType because a media rule's nested list copies
	// parentStyleSheet during setType.
	this.parentStyleSheet = styleSheet;
	this.parentRule = parentRule;
	setType(type);
    }

}
