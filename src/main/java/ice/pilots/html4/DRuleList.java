/*
 * Holds a stylesheet's CSS rules in order in a growable array. addRule appends during building;
 * insertRule parses text into a temporary sheet, moves the single resulting rule into this list at
 * the requested index and marks the owning sheet changed, so sheet must be set before insertRule
 * is called.
 */
package ice.pilots.html4;

import java.io.IOException;
import java.io.StringReader;

import org.w3c.dom.DOMException;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSRuleList;

public class DRuleList implements CSSRuleList {

    String getCssText2() {
        // Rule texts are joined with no separator between them.
        StringBuffer csts = new StringBuffer();
        for (int i = 0; i < ruleCount; i++) {
            csts.append(rules[i].getCssText());
        }
        return csts.toString();
    }

    void addRule(DCSSRule rule) {
        // Capacity doubles when full, e.g. from 16 to 32 when the seventeenth rule arrives.
        if (ruleCount == capacity) {
            capacity *= 2;
            DCSSRule[] newArray = new DCSSRule[capacity];
            System.arraycopy(rules, 0, newArray, 0, ruleCount);
            rules = newArray;
        }
        rules[ruleCount++] = rule;
    }

    public void deleteRule(int index) {
        // Out-of-range indexes return without any change.
        if (index < 0 || index >= ruleCount) {
            return;
        }
        for (int i = index; i < ruleCount - 1; i++) {
            rules[i] = rules[i + 1];
        }
        rules[ruleCount - 1] = null;
        ruleCount--;
    }

    /**
     * The rule text is built like a sheet's text and must give exactly one rule, which then
     * stands at index; the rules from there on move up by one.
     */
    public int insertRule(String rule, int index) {
        if (index < 0 || index > ruleCount) {
            throw new DOMException(DOMException.INDEX_SIZE_ERR, String.valueOf(index));
        }
        // CSSBuilder fills the temporary sheet's own rule list, which is then read back; an
        // IOException from the in-memory reader is ignored.
        DStyleSheet built = DOM.getInstance().createDStyleSheet(sheet.namespace, null, null, null);
        try {
            new CSSBuilder().build(built, new StringReader(rule), null);
        } catch (IOException e) {
        }
        DRuleList list = (DRuleList) built.getCssRules();
        if (list.ruleCount != 1) {
            throw new DOMException(DOMException.SYNTAX_ERR, rule);
        }
        DCSSRule r = list.rules[0];
        r.parentStyleSheet = sheet;
        addRule(r);
        // Example: with [a, b, c] and index 1, addRule gives [a, b, c, r], the copy shifts two
        // entries to [a, b, b, c], and the store gives [a, r, b, c]; an index equal to the old
        // count copies nothing.
        System.arraycopy(rules, index, rules, index + 1, ruleCount - 1 - index);
        rules[index] = r;
        sheet.markChanged();
        return index;
    }
    DStyleSheet sheet;
    private DCSSRule[] rules;
    private int ruleCount;
    private int capacity = 16;

    public CSSRule item(int index) {
        if (index < 0 || index >= ruleCount) {
            return null;
        }
        return rules[index];
    }

    public int getLength() {
        return ruleCount;
    }
    /** Creates an empty rule list */
    DRuleList() {
        ruleCount = 0;
        rules = new DCSSRule[capacity];
    }
}
