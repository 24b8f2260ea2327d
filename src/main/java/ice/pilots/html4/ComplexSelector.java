/*
 * Matches a CSS selector chain of simple selectors joined by combinators against a DElement,
 * testing the rightmost selector first and then walking up through parents or back over siblings.
 * Parts are added in order, the first through addSelector and each later one through
 * addCombinedSelector, so combinators[i] joins selectors i and i+1. dynamicFlags gathers the
 * pseudo-class flags of every part.
 */
package ice.pilots.html4;

import java.util.Vector;

class ComplexSelector {		
	int specificity;	
	Vector selectors;
	private int combinatorCount;
	private char[] combinators;
	
	byte dynamicFlags = 0;
	
	public String toString(){
		StringBuffer buf = new StringBuffer();
		int len = selectors.size();
		for(int i = 0; i < len; i++){
			buf.append(selectors.elementAt(i).toString());
			if(i < len - 1)
				buf.append(combinators[i]);
		}
		return buf.toString();		
	}
	
	/**
	 * Checks selector index against the element reached through combinators[index]: '>' tests the
	 * parent, '+' the nearest preceding element sibling, and ' ' each element ancestor in turn,
	 * retrying further up when the rest of the chain fails there; a non-element ancestor ends the
	 * search with false.
	 */
	private final boolean matchFrom(DElement elt, int index){	
		
		char combinator = combinators[index];
		SimpleSelector ssel = (SimpleSelector) selectors.elementAt(index);
		DElement target = elt;
		if(combinator == '>'){
			DNode parent = target.parent();
			if(!(parent instanceof DElement))
				return false;
			target = (DElement) parent;
			if(!ssel.matches(target))
				return false;
		}
		else if(combinator == '+'){
			DNode sib = target.previousSibling();
			while(sib != null && !(sib instanceof DElement))
				sib = sib.previousSibling();			
			if(sib == null)
				return false;	
			target = (DElement) sib;	
			if(!ssel.matches(target))
				return false;
		}
		else if(combinator == ' '){
			DNode at = target.parent();
			while(at != null){
				if(!(at instanceof DElement))
					return false;
				else if (ssel.matches((DElement) at)){
					if(index == 0)
						return true;
					else if(matchFrom((DElement) at, index - 1))
						return true;
				}
				at = at.parent();
			}		
			return false;
		}
		
		if(index == 0)
			return true;
		else
			return matchFrom(target, index - 1);
		
	}
	
	boolean matches(DElement elt){					
		int k = selectors.size() - 1;
		SimpleSelector ssel = (SimpleSelector) selectors.elementAt(k);
		if(!ssel.matches(elt))
			return false;		
		if(k == 0)
			return true;		
		return matchFrom(elt, k - 1);
	}
	
	/**
	 * Adds each part's specificity onto the field; for example div.note p gives 11 + 1 = 12.
	 */
	int computeSpecificity(){
		for(int i = 0; i < selectors.size(); i++){
			SimpleSelector ssel = (SimpleSelector) selectors.elementAt(i);
			specificity += ssel.specificity();			
		}
		return specificity;
	}
	
	void addCombinedSelector(char combinator, SimpleSelector sel){
		// OR the dynamic flags
		dynamicFlags = (byte) (dynamicFlags | sel.dynamicFlags);
		combinators[combinatorCount++] = combinator;
		selectors.addElement(sel);			
	}
	
	void addSelector(SimpleSelector sel){
		// OR the dynamic flags
		dynamicFlags = (byte) (dynamicFlags | sel.dynamicFlags);
		selectors.addElement(sel);
	}
	
	ComplexSelector(){
		specificity = 0;
		selectors = new Vector();
		combinators = new char[32];
		combinatorCount = 0;
	}

}
