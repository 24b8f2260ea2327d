/*
 * Represents a CSS style sheet for both the DOM CSS and StyleSheets interfaces, holding a rule
 * list, a media list, title, href and links to its owner node, parent sheet and owner rule. Rule
 * edits are handed to the rule list, and changes are reported upward through markChanged.
 */
package ice.pilots.html4;

import org.w3c.dom.Node;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSRuleList;
import org.w3c.dom.css.CSSStyleSheet;
import org.w3c.dom.stylesheets.MediaList;
import org.w3c.dom.stylesheets.StyleSheet;

public class DStyleSheet implements CSSStyleSheet, StyleSheet
{
    private DRuleList rules;
    DMediaList media;

    private String title;
    private String href;

    private DCSSRule ownerRule;
    private DStyleSheet parentStyleSheet;
    private DNode ownerNode;

    private boolean disabled = false;

    int namespace;

    /**
     * Only the first non-null owner is notified, in the order owner node, parent sheet, owner
     * rule. A nested sheet recurses until it reaches a sheet that has an owner node or owner rule.
     * With all three null, the change is reported nowhere.
     */
    final void markChanged() {
        if (ownerNode != null) {
            ownerNode.getDocument().version++;
        }
        else if (parentStyleSheet != null) {
            parentStyleSheet.markChanged();
        }
        else if (ownerRule != null) {
            ownerRule.invalidate();
        }
    }

    ////////////////////////// css stylesheet ////////////////////////
    public CSSRuleList getRules() {
        return rules;
    }

    public void deleteRule(int index) {
        rules.deleteRule(index);
    }

    public int insertRule(String rulestring, int index) {
        return rules.insertRule(rulestring, index);
    }

    ////////////////////// css stylesheet (org.w3c) ///////////////////
    public CSSRuleList getCssRules() {
        // Returns the same list as getRules, so edits made through either view are visible through
        // both.
        return rules;
    }

    public CSSRule getOwnerRule() {
        return ownerRule;
    }

    ////////////// stylesheet //////////////////
    public MediaList getMedia() {
        return media;
    }

    void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    void setHref(String href) {
        this.href = href;
    }

    public String getHref() {
        return href;
    }

    public StyleSheet getParentStyleSheet() {
        return parentStyleSheet;
    }

    public Node getOwnerNode() {
        return ownerNode;
    }

    public void setDisabled(boolean value) {
        disabled = value;
        // Reports the toggle through markChanged in the same way as any other change to the sheet.
        markChanged();
    }

    public boolean getDisabled() {
        return disabled;
    }

    public String getType() { return "text/css"; }

    protected DStyleSheet
        (int namespace,
         DNode ownerNode,
         DStyleSheet parentStyleSheet,
         DCSSRule ownerRule)
    {
        // Rules and media always start empty. namespace is kept exactly as passed.
        this.namespace = namespace;
        this.ownerNode = ownerNode;
        this.parentStyleSheet = parentStyleSheet;
        this.ownerRule = ownerRule;
        media = new DMediaList();
        rules = new DRuleList();
        // Gives the new rule list a back reference to this sheet; this is set only after the list
        // exists.
        rules.sheet = this;
    }
}
