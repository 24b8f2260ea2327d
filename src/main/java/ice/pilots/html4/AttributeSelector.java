/*
 * Checks one attribute of an element against a CSS-style attribute condition and prints that
 * condition back as selector text. The constructor fixes the attribute id, the optional value and
 * the match kind. matches reads the element's value for that id and compares it by kind, while
 * toString gets the attribute name from Names to build the bracketed form.
 */
package ice.pilots.html4;

class AttributeSelector {

	/**
	 * can be EXACT_MATCH, INCLUDES_MATCH or DASH_MATCH
	 */
	private int matchType;

	/** optional value to match */
	private String value;

	/** attrNameId to match */
	private int attrId;

	/**
	 * Values for matchType: 2 accepts the value itself or the value followed by a hyphen, 1
	 * accepts it as one whitespace-separated word, and 0 needs equality.
	 */
	static final int DASH_MATCH = 2;
	static final int INCLUDES_MATCH = 1;
	static final int EXACT_MATCH = 0;

	public String toString() {
		String name = Names.instance.getAttrName(attrId);

		if (value == null) {
			return "[" + name + "]";
		}

		if (matchType == EXACT_MATCH) {
			if (attrId == 21)
				return "." + value;
			else
				return "[" + name + "=" + value + "]";
		}
		else if (matchType == INCLUDES_MATCH) {
			// Class selectors are attribute 21 with an includes match.
			if (attrId == 21)
				return "." + value;
			return "[" + name + "~=" + value + "]";
		}
		else if (matchType == DASH_MATCH) {
			return "[" + name + "|=" + value + "]";
		}
		else
			return "";
	}

	boolean matches(DElement elem) {
		String match = elem.getAttributeValue(attrId);
		boolean returnValue = false;

		// A missing attribute never matches, whatever the kind; a present one with no value to
		// compare always does.
		if (match != null) {
			if (value == null)
				return true;

			if (matchType == EXACT_MATCH) {
				if (match.equals(value))
					returnValue = true;
			}
			else {
				if (match != null && matchType == INCLUDES_MATCH) {
					// Each occurrence is tried in turn, so "ab a" against value "a" matches the
					// second one.
					for (int index = match.indexOf(value); index >= 0 && !returnValue;
					     index = match.indexOf(value, index + 1)) {
					boolean valid1 = true;
					boolean valid2 = true;

					// A hit counts only as a whole word, with whitespace or a string end on both
					// sides; e.g. "a ab" with value "ab" accepts index 2, but "xab" rejects index
					// 1 and finds no further hit.
					if (index > 0) {
						char c = match.charAt(index - 1);

						if ((c == ' ') || (c == '\t') || (c == '\n') ||
						    (c == '\r'))
							valid1 = true;
						else
							valid1 = false;
					}
					if (index >= 0) {
						if (index + value.length() < match.length()) {
							char c = match.charAt(index + value.length());

							if ((c == ' ') || (c == '\t') || (c == '\n') ||
							    (c == '\r'))
								valid2 = true;
							else
								valid2 = false;
						}
					}

					returnValue = ((index >= 0) && valid1 && valid2);
					}
				}
				else if (matchType == DASH_MATCH &&
				         match.startsWith(value) &&
				         (value.length() == match.length() ||
				          match.charAt(value.length()) == '-')) {
					// E.g. value "en" matches "en" and "en-US" but not "english", whose third
					// character is not a hyphen.
					returnValue = true;
				}
			}
		}

		return returnValue;
	}

	AttributeSelector(int a, String v, int oper) {
		attrId = a;
		value = v;
		matchType = oper;
	}
}
