/*
 * Routes DOM events through a node tree in three steps: capture listeners from the root down to
 * the target's parent, bubbling listeners from the target upward, then one default action on an
 * anchor node. Each node keeps its listeners in tables indexed by event type id. Each slot in a
 * table holds listeners packed at the front and ended by a null. addListener and removeListener
 * maintain these tables.
 */
package ice.pilots.html4;

import org.w3c.dom.events.EventListener;

class EventDispatcher {
    private DDocument document;
    private EventListener defaultListener;

    /**
     * Recurses to the ancestor before handling this node, so the outermost capturers run first;
     * for a node with name id 55 and a related node, the chain climbs through the related node
     * instead of the parent.
     */
    private final void dispatchCaptureEvent( DNode target, DOMEvent event ) {
	if ( target == null ) return;
	if ( target.getNameId() == 55 
	     && event.relatedNode != null )
	    dispatchCaptureEvent( event.relatedNode, event );
	else
	    dispatchCaptureEvent( target.parent, event );
	// Checked after the recursion returns, so a capturer higher up that sets cancelBubble stops
	// every capturer below it.
	if ( event.cancelBubble )
	    return;
	EventListener[][] eventCapturers = target.eventCapturers;
	if ( eventCapturers == null ) return;

	EventListener[] listeners = eventCapturers[ event.typeId ];
	if ( listeners == null ) return;
	
	event.currentNode = target;
	for ( int i = 0; i < listeners.length; i++ ) {
	    // A null marks the end of the packed listeners.
	    if ( listeners[i] == null ) break;
	    listeners[i].handleEvent( event );
	}
    }

    void dispatchEvent( DOMEvent event ) {
	DNode target = event.target;
	if ( target != null ) {
	    // Capture starts at the parent, so the target's own capturers never run; its plain
	    // listeners run in the bubbling loop below.
	    event.setEventPhase( DOMEvent.CAPTURING_PHASE );
	    dispatchCaptureEvent( target.parent, event );
	}

	DNode anchor = null;
	while ( target != null ) {
	    EventListener[][] eventListeners = target.eventListeners;
	    
	    if ( !event.cancelBubble && eventListeners != null ) {
		EventListener[] listeners = eventListeners[ event.typeId ];
		if ( listeners != null ) {
		    event.currentNode = target;
		    for ( int i = 0; i < listeners.length; i++ ) {
			if ( listeners[i] == null ) break;
			listeners[i].handleEvent( event );
		    }
		}
	    }
	    // Load events reach only the target itself and never bubble.
	    if ( event.typeId == DOMEvent.LOAD )
		break;

	    // The first node with name id 1 or 55 becomes the anchor for the default action and is
	    // reported as the status line; a 55 with a related node continues bubbling from that node.
	    if ( anchor == null 
		 && (target.getNameId() == 1
		     || target.getNameId() == 55) ) {
		anchor = target;
		document.firePropertyChange( "statusLine", null, target.toString() );	
		if ( target.getNameId() == 55 
	     	     && event.relatedNode != null ) {
		    target = event.relatedNode;
		    continue;
		}
	    }
	    target = target.parent;
	}

	// A click on an input element (a submit, image or reset button) gets the default action too.
	if ( anchor == null && event.typeId == DOMEvent.CLICK && event.target instanceof DInputElement )
	    anchor = event.target;

	// The default listener runs only when an anchor was found and no listener set cancelDefault.
	if ( !event.cancelDefault 
	     && defaultListener != null
	     && anchor != null ) {
	    event.eventPhase = DOMEvent.DEFAULT_ACTION_PHASE;
	    event.currentNode = anchor;
	    defaultListener.handleEvent( event );
	}
    }

    void removeListener( DNode node, String type, EventListener listener,
			 boolean useCapture ) {
	int typeId = DOMEvent.typeIdOf( type );
	if ( typeId < 0 ) return;

	if ( useCapture ) {
	    EventListener[][] eventCapturers = node.eventCapturers;
	    if ( eventCapturers == null ) return;
	    // Dropping an emptied table means later dispatches skip this node at once.
	    if ( removeListenerEntry( eventCapturers, typeId, listener ) )
		eventCapturers = null;
	    node.eventCapturers = eventCapturers;
	}
	else {
	    EventListener[][] eventListeners = node.eventListeners;
	    if ( eventListeners == null ) return;
	    if ( removeListenerEntry( eventListeners, typeId, listener ) )
		eventListeners = null;
	    node.eventListeners = eventListeners;
	}
    }

    void addListener( DNode node, 
		      String type, 
		      EventListener listener, 
		      boolean useCapture ) {
	int typeId = DOMEvent.typeIdOf( type );
	if ( typeId < 0 ) return;

	if ( useCapture ) {
	    EventListener[][] eventCapturers = node.eventCapturers;
	    if ( eventCapturers == null ) {
		// One slot per event type id.
		eventCapturers = new EventListener[ DOMEvent.NUM_EVENTS ][];
		node.eventCapturers = eventCapturers;
	    }
	    addListenerEntry( eventCapturers, typeId, listener );
	}
	else {
	    EventListener[][] eventListeners = node.eventListeners;
	    if ( eventListeners == null ) {
		eventListeners = new EventListener[ DOMEvent.NUM_EVENTS ][];
		node.eventListeners = eventListeners;
	    }
	    addListenerEntry( eventListeners, typeId, listener );
	}
    }

    /** Removes the listener; returns true when no listener of any type is left. */
    private final boolean removeListenerEntry( EventListener[][] listenerArray, 
					       int typeId,
					       EventListener listener ) {
	EventListener[] listeners = listenerArray[ typeId ];
	
	// Removing a listener shifts the later entries one slot left and nulls the freed slot;
	// removing a from [a, b, c, null] gives [b, c, null, null].
	if ( listeners != null && listeners.length > 0 ) {
	    for ( int i = 0; i < listeners.length; i++ )
		if ( listeners[ i ] == listener ) {
		    for ( i = i + 1; i < listeners.length; i++ ) {
			if ( listeners[ i ] == null ) break;
			listeners[ i - 1 ] = listeners[ i ];
		    }
		    if ( i - 1 < listeners.length )
			listeners[ i - 1 ] = null;
		    break;
		}
	}
	// Only slot 0 is tested, because listeners stay packed at the front.
	for ( int i = 0; i < listenerArray.length; i++ )
	    if ( listenerArray[ i ] != null 
		 && listenerArray[i][0] != null )
		return false;
	return true;
    }

    private final void addListenerEntry( EventListener[][] lis, int typeId,
					 EventListener listener ) {
	EventListener[] listeners = lis[ typeId ];

	if ( listeners == null || listeners.length == 0 ) {
	    listeners = new EventListener[ 1 ];
	    lis[ typeId ] = listeners;
	}

	// A listener already present is not added a second time.
	for ( int i = 0; i < listeners.length; i++ )
	    if ( listeners[ i ] == listener )
		return;

	int i = 0;
	for ( i = 0; i < listeners.length; i++ )
	    if ( listeners[ i ] == null )
		break;
	// A full array is doubled; adding b to [a] gives [a, b].
	if ( i >= listeners.length ) {
	    EventListener[] a = new EventListener[ listeners.length * 2 ];
	    System.arraycopy( listeners, 0, a, 0, listeners.length );
	    listeners = a;
	    lis[ typeId ] = listeners;
	}
	listeners[ i ] = listener;
    }

    void reset() {
    }

    void setDefaultListener( EventListener l ) {
	defaultListener = l;
    }


    EventDispatcher( DDocument doc ) {
	document = doc;
    }
}
