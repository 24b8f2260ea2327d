/*
 * Holds one DOM event: a type id that indexes a fixed name table, the target, the node now
 * handling it, the phase and two cancel flags. Dispatch code in the package moves the event along
 * through setTarget, setCurrentNode and setEventPhase. Handlers set the flags with stopPropagation
 * or preventDefault, which getCancelBubble and isDefaultCancelled read back. typeIdOf and getType
 * convert between names and the int constants, which are positions in the table.
 */
package ice.pilots.html4;

import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventTarget;

/**
 * Wrapper for a DOM event.
 */
public class DOMEvent implements Event {
    /**
     * Both stopPropagation and setCancelBubble(true) set this flag, so either call has the same
     * effect.
     */
    boolean cancelBubble = false;
    DNode relatedNode;
    DNode currentNode;
    DNode target;
    int typeId;
    protected boolean cancelable;
    protected boolean canBubble;
    protected boolean cancelDefault = false;
    short eventPhase;
    int clientX, clientY;

    public boolean getCancelBubble() {
	return cancelBubble;
    }

    public void setCancelBubble(boolean cb) {
	cancelBubble = cb;
    }

    /**
     * getFromElement and getToElement both return the target itself.
     */
    public DNode getFromElement() {
	return target;
    }

    public DNode getToElement() {
	return target;
    }

    public DNode getSrcElement() {
	// Walks up from the target until it reaches a DElement; a null target, or one with no DElement
	// ancestor, gives null.
	DNode curNode = target;
	while (curNode != null && !(curNode instanceof DElement)) {
	    curNode = curNode.getParent();
	}
	return curNode;
    }

    public String toString() {
	return ("[event "+getType()+"]");
    }

    /**
     * Reads the clock at each call rather than at creation, so two calls on one event can differ.
     */
    public long getTimeStamp() {
	return System.currentTimeMillis();
    }

    public boolean isDefaultCancelled() {
	return cancelDefault;
    }

    void setEventPhase(short phase) {
	eventPhase = phase;
    }

    void setCurrentNode(Node node) {
	currentNode = (DNode)node;
    }

    void setTarget(DNode node) {
	target = node;
    }

    /**
     * An unknown name gives typeId -1 through typeIdOf; bubbling and cancelability stay false
     * until this runs.
     */
    public void initEvent(String name, boolean bubbles, boolean cancelable) {
	typeId = typeIdOf(name);
	canBubble = bubbles;
	this.cancelable = cancelable;
    }

    public void preventDefault() {
	cancelDefault = true;
    }

    public void stopPropagation() {
	cancelBubble = true;
    }
    
    public boolean getCancelable() {
	return cancelable;
    }

    public boolean getBubbles() {
	return canBubble;
    }

    public short getEventPhase() {
	return eventPhase;
    }

    public Node getCurrentNode() {
	return currentNode;
    }

    public EventTarget getCurrentTarget() {
	return currentNode;
    }

    public EventTarget getTarget() {
	return (EventTarget) target;
    }

    public String getType() {
	return eventNames[typeId];
    }

    public int getTypeId() {
	return typeId;
    }

    /**
     * The target must be a DNode, or the cast throws ClassCastException.
     */
    DOMEvent(int typeId, Node target) {
	this.typeId = typeId;
	this.target = (DNode) target;
    }

    DOMEvent(int typeId) {
	this.typeId = typeId;
    }

    DOMEvent(String eventType) {
	this(typeIdOf(eventType));
    }


    public static final short DEFAULT_ACTION_PHASE = 10;

    /**
     * Index 0 holds an empty name that typeIdOf never matches; every other index must equal its
     * constant below, for example "load" at 13 and LOAD = 13.
     */
    private final static String[] eventNames = {
	"",
	"click",
	"dblclick",
	"mousedown",
	"mouseup",
	"mouseover",
	"mousemove",
	"mouseout",
	"keypress",
	"keydown",
	"keyup",
	"resize",
	"scroll",
	"load",
	"unload",
	"abort",
	"error",
	"select",
	"change",
	"submit",
	"reset",
	"focus",
	"blur",
	"attrModified",
	"help",
	"viewChange"
    };

    /**
     * Equals the table length of 26 entries, counting the empty slot.
     */
    public final static int NUM_EVENTS = 26;

    public final static int VIEW_CHANGE = 25;
    public final static int HELP = 24;
    public final static int ATTR_MODIFIED = 23;
    public final static int BLUR = 22;
    public final static int FOCUS = 21;
    public final static int RESET = 20;
    public final static int SUBMIT = 19;
    public final static int CHANGE = 18;
    public final static int SELECT = 17;
    public final static int ERROR = 16;
    public final static int ABORT = 15;
    public final static int UNLOAD = 14;
    public final static int LOAD = 13;
    public final static int SCROLL = 12;
    public final static int RESIZE = 11;
    public final static int KEYUP = 10;
    public final static int KEYDOWN = 9;
    public final static int KEYPRESS = 8;
    public final static int MOUSEOUT = 7;
    public final static int MOUSEMOVE = 6;
    public final static int MOUSEOVER = 5;
    public final static int MOUSEUP = 4;
    public final static int MOUSEDOWN = 3;
    public final static int DBLCLICK = 2;
    public final static int CLICK = 1;
    
    static int typeIdOf(String name) {
	// The search starts at index 1, so typeIdOf("click") returns 1, while "" or any unlisted name
	// returns -1.
	for (int i = 1; i < eventNames.length; i++) {
	    if (name.equals(eventNames[i])) {
		return i;
	    }
	}
	return -1;
    }
}
