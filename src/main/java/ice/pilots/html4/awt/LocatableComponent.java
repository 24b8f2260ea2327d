/*
 * Lets a control move itself to its document position for given scroll offsets.
 */
package ice.pilots.html4.awt;

interface LocatableComponent {
    public abstract void syncLocation(int scrollX, int scrollY);
}
