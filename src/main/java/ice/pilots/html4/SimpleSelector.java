/*
 * Holds one CSS simple selector, with its tag, id, attribute conditions and pseudo-classes, and
 * tests it against a DElement; ComplexSelector chains these. Pseudo-class names set bits in
 * dynamicFlags or linkFlags, or the firstChild flag, and matches, specificity and toString read
 * them back.
 */
package ice.pilots.html4;

import java.util.Vector;

class SimpleSelector {	
	
	Vector conditions = new Vector();
	String elementId = null;
	int tagIndex = 0;
	
	private int conditionCount = 0;
	byte dynamicFlags = 0;
	
	boolean firstChild = false;
	
	private final static int PSEUDO_HOVER = 0x01;
	private final static int PSEUDO_ACTIVE = 0x02;
	private final static int PSEUDO_FOCUS = 0x04;
	private final static int PSEUDO_BEFORE = 0x08;	
		
	private byte linkFlags = 0;	
	    	
	boolean matches(DElement elt){

		// A tagIndex of 0 matches any tag, and a negative one never matches.
		if(tagIndex > 0 && tagIndex != elt.tagId)
			return false;
		else if(tagIndex < 0)
			return false;
		
		
		if(firstChild){
			// Only non-element nodes may precede the element
			DNode sib = (DNode) elt.getParentNode().getFirstChild();
			while(sib != null && sib != elt){
				if(sib instanceof DElement)
					return false;
				sib = sib.next;
			}
			
			// If elt is never met among its parent's children, the walk ends at null and the match
			// fails.
			if(sib != elt) return false;		
				
		}
		
		if(linkFlags !=0){
			// Only the link and visited bits are tested here, so a selector carrying only
			// first-letter or first-line bits never matches.
			if((linkFlags & 0x03) == 0) return false;
				
			// Test unvisited pseudo class
			if((linkFlags & 0x01) != 0){
				// :link requires tag id 1 with attribute 46 set, on a DAnchorElement that is not
				// visited.
				if(elt.tagId != 1) return false;
				else if(elt.attributeValue(46) == null) return false;
				else if(!(elt instanceof DAnchorElement)) return false;
				else if(((DAnchorElement) elt).getVisited()) return false;
			}
			
			// Test visited pseudo class	
			if((linkFlags & 0x02) != 0){
				if(!(elt instanceof DAnchorElement)) return false;
				else if(!((DAnchorElement) elt).getVisited()) return false;
			}
				
		}		
		
		if(elementId != null){
			String id = elt.getId();
			if(id == null)
				return false;
			else if(!id.equals(elementId))
				return false;
		}
			
		// Conditions are ANDed: the first failing AttributeSelector rejects the element.
		for(int i = 0; i < conditions.size(); i++){
			if(!((AttributeSelector)conditions.elementAt(i)).matches(elt))
				return false;
		}
					
		return true;
		
	}
	
	/**
	 * Counts 1 for a tag, 10 for each attribute condition or pseudo-class and 100 for an id; a tag
	 * with one condition and :hover scores 1 + 10 * 2 = 21.
	 */
	int specificity(){
		int sum = 0 ;
		if(tagIndex > 0) sum++;
		sum += (10 * (conditions.size() + conditionCount));
		if(elementId != null) sum += 100;
		return sum;
	}
	
	void setElementId(String eltid){
		elementId = eltid;
	}
	
	void addCondition(AttributeSelector sel){
		conditions.addElement(sel);
	}
	
	void addPseudoClass(String pseudoclass){
			if(pseudoclass.equalsIgnoreCase("hover")) dynamicFlags |= PSEUDO_HOVER;
			else if(pseudoclass.equalsIgnoreCase("active")) dynamicFlags |= PSEUDO_ACTIVE;
			else if(pseudoclass.equalsIgnoreCase("focus")) dynamicFlags |= PSEUDO_FOCUS;
			else if(pseudoclass.equalsIgnoreCase("before")) dynamicFlags |= PSEUDO_BEFORE;
			else if(pseudoclass.equalsIgnoreCase("after")) dynamicFlags |= 0x10;
			else if(pseudoclass.equalsIgnoreCase("first-child")) firstChild = true;			
			else if(pseudoclass.equalsIgnoreCase("link")) linkFlags |= 0x01;
			else if(pseudoclass.equalsIgnoreCase("visited")) linkFlags |= 0x02;
			else if(pseudoclass.equalsIgnoreCase("first-letter")) linkFlags |= 0x04;
			else if(pseudoclass.equalsIgnoreCase("first-line")) linkFlags |= 0x08;			
			// Counted on every call, including names no branch recognises, and feeds specificity.
			conditionCount++;
	}
	
	SimpleSelector(int tagid){
		tagIndex = tagid;
	}
	
	public String toString() {
		StringBuffer buf = new StringBuffer();
		String tagname = "*";
		if (tagIndex > 0)
			tagname = Names.instance.getTagName(tagIndex);
		buf.append(tagname);
		int ncond = conditions.size();
		for (int k = 0; k < ncond; k++) {
			Object cond = conditions.elementAt(k);
			buf.append(cond.toString());
		}
		if (elementId != null) {
			buf.append("#");
			buf.append(elementId);
		}
		if ((dynamicFlags & PSEUDO_HOVER) != 0)
			buf.append(":hover");
		if ((dynamicFlags & PSEUDO_ACTIVE) != 0)
			buf.append(":active");
		if ((dynamicFlags & PSEUDO_FOCUS) != 0)
			buf.append(":focus");
		if ((dynamicFlags & PSEUDO_BEFORE) != 0)
			buf.append(":before");
		if ((dynamicFlags & 0x10) != 0)
			buf.append(":after");
		if (firstChild)
			buf.append(":first-child");
		if ((linkFlags & 0x01) != 0)
			buf.append(":link");
		if ((linkFlags & 0x02) != 0)
			buf.append(":visited");
		// first-letter and first-line are not written out.
		return buf.toString();
	}

}
