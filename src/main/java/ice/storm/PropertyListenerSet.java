/*
 * Stores listeners in an array that each add or remove replaces instead of editing. Firing reads
 * the volatile field once and walks that snapshot without locking, while adds and removes are
 * serialized.
 */
package ice.storm;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * A copy-on-write set of PropertyChangeListeners. Listeners are notified in the order they were added.
 */
public class PropertyListenerSet {

    protected volatile PropertyChangeListener[] data;

    public boolean firePropertyChangeEvent(PropertyChangeEvent evt) {
        // Becomes false if any listener throws a RuntimeException; other exceptions and errors
        // propagate and end the loop.
        boolean changed = true;
        PropertyChangeListener[] ls = data;
        if (ls != null) {
            int n = ls.length;
            for (int i = 0; i != n; i++) {
                try {
                    ls[i].propertyChange(evt);
                }
                catch(RuntimeException ignore) {
                    // keep notifying the other listeners
                    changed = false;
                }
            }
        }
        return changed;
    }

    public synchronized void removeAllPropertyChangeListeners() {
        data = null;
    }

    public synchronized void removePropertyChangeListener(PropertyChangeListener l) {
        PropertyChangeListener[] ls = data;
        if (ls != null) {
            int last = ls.length-1;
            int i = last;
            // Searches from the end, so a listener added twice loses only its last copy; a
            // listener that is absent leaves the array unchanged.
            do {
                if (ls[i] != l) {
                }
                else if (last == 0) {
                    // Removing the only listener sets the array back to null, which fire treats as
                    // having no listeners.
                    data = null;
                    return;
                }
                else {
                    PropertyChangeListener[] n = new PropertyChangeListener[last];
                    // For example, removing index 1 from [a, b, c] copies a and then c, giving [a,
                    // c].
                    System.arraycopy(ls, 0, n, 0, i);
                    System.arraycopy(ls, i+1, n, i, last - i);
                    data = n;
                    return;
                }
            }
            while(i-- != 0);
        }
    }

    public synchronized void addPropertyChangeListener(PropertyChangeListener l) {
        PropertyChangeListener[] ls = data, n;
        if (ls == null) {
            n = new PropertyChangeListener[1];
            n[0] = l;
        }
        else {
            int i = ls.length;
            // Duplicates are allowed; a listener added twice is notified twice.
            n = new PropertyChangeListener[i+1];
            System.arraycopy(ls, 0, n, 0, i);
            n[i] = l;
        }
        data = n;
    }
}
