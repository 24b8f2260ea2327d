package ice.pilots.html4;

import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSRuleList;

/**
 * Growable array of rules. The slots from ruleCount up to capacity are always null.
 */
public class DRuleList implements CSSRuleList {

    String getCssText2() {
        StringBuffer csts = new StringBuffer();
        for (int i = 0; i < ruleCount; i++) {
            csts.append(rules[i].getCssText());
        }
        return csts.toString();
    }

    void addRule(DCSSRule rule) {
        // Doubles the capacity when the array is full: 16, then 32, then 64. Adding a rule is
        // amortised constant time.
        if (ruleCount == capacity) {
            capacity *= 2;
            DCSSRule[] newArray = new DCSSRule[capacity];
            System.arraycopy(rules, 0, newArray, 0, ruleCount);
            rules = newArray;
        }
        rules[ruleCount++] = rule;
    }

    public void deleteRule(int index) {
        // An index out of range is ignored without raising an error.
        if (index < 0 || index >= ruleCount) {
            return;
        }
        for (int i = index; i < ruleCount - 1; i++) {
            rules[i] = rules[i + 1];
        }
        // Clears the vacated last slot so the array does not keep a reference to the removed rule.
        rules[ruleCount - 1] = null;
        ruleCount--;
    }

    public int insertRule(String rule, int index) {
        return 0;
    }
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
