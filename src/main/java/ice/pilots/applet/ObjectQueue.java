/*
 * A Vector used as a first-in, first-out queue: push appends at the end, and poll removes and
 * returns the first element, or null when empty.
 */
package ice.pilots.applet;

import java.util.Vector;

class ObjectQueue extends Vector {

    ObjectQueue() {
    }
    boolean isQueueEmpty() {
        return (size() == 0) ;
    }

    Object peek() {
        return (size() == 0) ? null : firstElement() ;
    }

    synchronized Object poll() {
        if (size() == 0) {
            return null ;
        }
        else {
            Object result = firstElement() ;
            removeElementAt(0) ;
            return result ;
        }
     }

     synchronized Object push(Object o) {
         addElement(o) ;
         return o ;
     }
}
