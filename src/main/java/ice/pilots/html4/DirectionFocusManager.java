package ice.pilots.html4;

import java.awt.Point;

import org.w3c.dom.events.Event;

/**
 * Adds arrow-style spatial navigation on top of tab handling. A plain key down moves focus to the
 * nearest visible box lying in the key's direction.
 */
public class DirectionFocusManager extends FocusManager
{

    Point candidatePosition = new Point();
    Point focusedPosition   = new Point();

    private DocumentView view = null;

    public void handleEvent(Event event)
    {
        super.handleEvent(event);

        DOMUIEvent uie = (DOMUIEvent)event;
        // The superclass runs first. If it already cancelled the default, for example by moving
        // focus on tab, nothing more is done.
        if (uie.isDefaultCancelled()) {
            return;
        }
        if (uie.getShiftKey()) {
            return; // only plain keystrokes will navigate
        }

        long keyCode = uie.getKeyCode();

        // key down
        if (uie.typeId == DOMEvent.KEYDOWN){

            int newFocusIndex = -1;
            // Only candidates closer than 10,000 pixels in a straight line can win, since 10,000
            // squared is this bound.
            int minimumDistanceSquared = 100000000;

            // determine the position of the current focused element (if any)
            focusedPosition.x = 0;
            focusedPosition.y = 0;
            if (theFocusedElement != -1){
                Box focusedBox =  (Box) cssboxes.elementAt(theFocusedElement);
                focusedBox.findAbsolutePosition(focusedPosition);
            }

            // now scan all of the boxes looking for one which is in the correct
            // direction, whose on screen
            for (int i = 0; i < cssboxes.size(); i++){
                boolean candidate= false;
                if (i != theFocusedElement){
                    // lookup the position of candidate focus now
                    Box box = (Box) cssboxes.elementAt(i);
                    candidatePosition.x = 0;
                    candidatePosition.y = 0;
                    box.findAbsolutePosition(candidatePosition);

                    // Each of these key codes admits only boxes strictly beyond the focused box on
                    // one axis, so equal coordinates never qualify. Other keys admit nothing, and
                    // the event is left untouched.
                    switch ((int)keyCode){
                        case 37:
                            if (candidatePosition.x < focusedPosition.x)
                                candidate = true;
                            break;
                        case 39:
                            if (candidatePosition.x > focusedPosition.x)
                                candidate = true;
                            break;
                        case 38:
                            if (candidatePosition.y < focusedPosition.y)
                                candidate = true;
                            break;
                        case 40:
                            if (candidatePosition.y > focusedPosition.y)
                                candidate = true;
                            break;
                    }


                    // only consider candidate box if it is visible on screen
                    if (candidate)
                        if (!view.isVisibleOnScreen(candidatePosition.x, candidatePosition.y))
                            candidate = false;

                    // if we're still a valid candidate, check if we're closer
                    // to the currently focused element
                    if (candidate){
                        // Squared distance between absolute positions. Offsets of 30 and 40 give
                        // 900 + 1600 = 2500.
                        int horizontalDistance   = (candidatePosition.x-focusedPosition.x) * (candidatePosition.x-focusedPosition.x);
                        int verticalDistance     = (candidatePosition.y-focusedPosition.y) * (candidatePosition.y-focusedPosition.y);
                        int distancesquared      = horizontalDistance + verticalDistance;

                        // Strict less-than keeps the lowest index when two candidates are equally
                        // close.
                        if (distancesquared < minimumDistanceSquared){
                            // then lets use this as the new focus point
                            minimumDistanceSquared = distancesquared;
                            newFocusIndex = i;
                        }
                    }

                }
            }

            if (newFocusIndex == -1) return;
            setFocusIndex(newFocusIndex);
            // The key is consumed only when focus actually moved.
            uie.preventDefault();
            return;
        }

    }

    public DirectionFocusManager(DDocument doc, CSSLayout layout, DocumentView view)
    {
        super(doc, layout);
        this.view = view;
    }

}
