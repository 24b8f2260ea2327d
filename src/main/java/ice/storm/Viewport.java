package ice.storm;

import java.awt.Component;
import java.awt.Container;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A Viewport visually represents a browsing environment that
 * IceStorm users may interact with. At any moment, a viewport
 * represents a single browsed document or application content that
 * has been rendered as a Java Component.
 *
 */
public class Viewport {

    /**
     * Shared by every viewport. generateId bumps it once per construction and nothing resets it,
     * so every generated id carries a distinct number.
     */
    private static int idCounter = 0;

    /**
     * The name of a viewport is a short String that is used to
     * provide an application-defined handle to a viewport within the
     * view tree.  For top-level views, the name is used as a hint in
     * creating the id.
     */
    private String name;

    /**
     * The id for a viewport is a String that uniquely identifies it
     * within the view tree.
     */
    private String id;

    /**
     * The list of listeners for IceStorm specific
     * PropertyChangeEvents.
     */
    protected final PropertyListenerSet propertyListeners;

    /**
     * Stays null until the first setProperty call creates it.
     */
    protected Hashtable params;
    /**
     * The grid that receives new children while a frameset is being built. beginFrameset moves it
     * down a level and endFrameset moves it back up.
     */
    protected GridLayout curFrameset;
    /**
     * The root grid of this viewport's frameset, or null while the viewport shows a single
     * document.
     */
    protected GridLayout frameset;
    /**
     * Non-null only when this viewport shows its pilot directly. viewportLayout and transferFrom
     * treat its presence as "not a frameset".
     */
    protected Component pilotComponent;
    protected Pilot pilot;
    protected Container container;
    protected ViewportContext pilotContext;
    protected Vector children;
    protected Viewport parent = null;

    /**
     * Returns the current location of the document hosted by this
     * viewport.
     */
    public String getLocation() {
        // A viewport with no pilot has no location and yields null.
        Pilot pilot = getPilot();
        if (pilot != null) {
            return pilot.getCurrentLocation();
        } else {
            return null;
        }
    }

    /**
     * Default layout function that is provided to support viewports
     * that have no direct Pilot component and simply contain
     * viewports. This configuration results from populating a
     * viewport with a &lt;frameset&gt;.
     *
     * @see Pilot#renderDocument
     */
    public void viewportLayout(int x, int y, int w, int h) {
        // A direct pilot component wins over a frameset, so both are never laid out together.
        if (pilotComponent != null) {
            pilotComponent.setBounds(x, y, w, h);
        } else if (frameset != null) {
            frameset.layoutChildren(x, y, w, h);
        }
    }

    /**
     * Function to be called while changing from a &lt;body&gt; based
     * layout to a &lt;frameset&gt; based layout. Takes over the frameset
     * and children of the source viewport and removes the Component
     * that was the direct AWT representation of this viewport.
     *
     * @param viewport the source viewport
     */
    void transferFrom(Viewport viewport) {

        /* if existing document was not a frameset, free the component
         * associated with pilot and container. Note that the check for
         * this is only the non-null-ness of pilotComponent.
         */
        if (pilotComponent != null) {
            if (container != null) {
                container.remove(pilotComponent);
            }
            pilotComponent = null;
        }

        // The source gives up its frameset and children, so its children vector is null afterwards
        // and it must not be reused.
        frameset = viewport.frameset;
        children = viewport.children;
        viewport.frameset = null;
        viewport.children = null;
        // Reparenting is done directly because attachParent ignores a viewport that already has a
        // parent.
        for (int i = 0; i < children.size(); i++) {
            Viewport v = (Viewport) children.elementAt(i);
            v.parent = this;
            v.propagateContainer(container);
        }
    }

    /**
     * Reset the viewport so that it can be used to render an entirely
     * new content.
     */
    final void resetView() {

        // Each child is disposed, which recurses through its subtree, before the vector is
        // emptied.
        for (int i = 0; i < children.size(); i++) {
            ((Viewport) children.elementAt(i)).dispose();
        }
        children.removeAllElements();
        // When a pilot is still attached, it gets its component back as the frameset is torn down.
        // After removePilot, pilot is null and nothing is recreated.
        if (pilot != null && pilotComponent == null) {
            pilotComponent = pilot.createComponent();
            if (pilotComponent != null && container != null) {
                container.add(pilotComponent);
                container.validate();
            }
        }
        if (frameset != null) {
            frameset.release();
        }
        frameset = null;
        curFrameset = null;

    }

    /**
     * Dispose of a viewport and its children.  The viewport becomes
     * unusable after dispose is called.
     *
     */
    public void dispose() {
        if (params != null) {
            params.clear();
            params = null;
        }
        // This must run before resetView. Otherwise resetView would build a fresh pilot component
        // for a viewport that is being discarded.
        removePilot();
        resetView();
        if (pilotContext != null) {
            pilotContext.shutdown();
        }
        container = null;
        parent = null;
        pilotContext = null;
    }

    public void removePilot() {
        if (pilot == null) {
            return;
        }

        // The context disposes the pilot before its component is pulled out of the container.
        ViewportContext pilotContext = this.pilotContext;
        if (pilotContext != null) {
            pilotContext.disposePilot();
        }

        if (pilotComponent != null) {
            if (container != null) {
                container.remove(pilotComponent);
            }
            pilotComponent = null;
        }
        pilot = null;
    }

    public void setPilot(Pilot newPilot) {

        if (pilot != null) {
            removePilot();
        }

        pilot = newPilot;
        // A pilot component is created only when there are no child viewports. With children the
        // viewport is a frameset. newPilot must not be null.
        if (children.size() == 0) {
            pilotComponent = pilot.createComponent();
            if (pilotComponent != null && container != null) {
                container.add(pilotComponent);
                container.validate();
            }
        }
    }

    public Pilot getPilot() {
        return pilot;
    }

    public Component getPilotComponent() {
        return pilotComponent;
    }

    /**
     * Find a viewport under this tree whose name or id matches the
     * specified name.
     *
     * @param name the name or id to search
     */
    public Viewport findViewportByName(String name) {
        // name must not be null. The check is depth-first with this viewport before its children,
        // and the first match in child order wins.
        if (name.equals(id) || name.equals(this.name)) {
            return this;
        }

        int n = children.size();
        for (int i = 0; i != n; i++) {
            Viewport c =
                ((Viewport) children.elementAt(i)).findViewportByName(name);
            if (c != null) {
                return c;
            }
        }

        return null;
    }

    /**
     * Appends in pre-order: this viewport, then each child's subtree in order.
     */
    public void getViewAndAllChildren(Vector vector) {
        vector.addElement(this);
        Vector children = this.children;
        int n = children.size();
        for (int i = 0; i != n; i++) {
            ((Viewport) children.elementAt(i)).getViewAndAllChildren(vector);
        }
    }


    /**
     * Implements the visitor pattern in order to traverse the viewport
     * tree.
     *
     * @param v the visitor that is to walk the tree
     */
    public void iterate(ViewportVisitor v) {
        // A null visitor is a no-op. Otherwise visiting is pre-order, parent before children.
        if (v == null) {
            return;
        }

        v.visit(this);
        for (int i = 0; i < children.size(); i++) {
            Viewport vp = (Viewport) children.elementAt(i);
            vp.iterate(v);
        }
    }

    public boolean isTopLevel() {
        return parent == null;
    }

    void attachParent(Viewport p) {
        // Only the first parent sticks, and later calls are ignored.
        if (parent != null) {
            return;
        }

        parent = p;
    }

    public Viewport getParent() {
        return parent;
    }

    /**
     * Return the Viewports associated with the children of this
     * viewport. These are the child views under the document
     * represented by this viewport.
     */
    public Enumeration getChildren() {
        // Returns null rather than an empty enumeration, so callers must check for null.
        if (children.size() == 0) {
            return null;
        } else {
            return children.elements();
        }
    }

    public void addChild(Viewport view) {
        // A frameset exists but no grid is open, meaning the outermost frameset was closed. The
        // view is dropped without being attached or added.
        if (frameset != null && curFrameset == null) {
            return;
        }
        view.attachParent(this);
        children.addElement(view);
        if (curFrameset != null) {
            GridLayout grid = curFrameset;
            while (grid.getParent() != null && !grid.hasRoom()) {
                grid = grid.getParent();
            }
            grid.addViewport(view);
        }
    }

    public void endFrameset() {
        if (curFrameset != null) {
            curFrameset = curFrameset.getParent();
        }
    }

    public void beginFrameset(int[] cols, int[] colTypes,
                              int[] rows, int[] rowTypes) {
        GridLayout grid = new GridLayout(cols, colTypes,
                                         rows, rowTypes);
        // The first call creates the root grid. Later calls nest inside the open grid; once the
        // outermost frameset is closed, a new grid is dropped, as addChild drops views then.
        if (frameset == null) {
            frameset = grid;
            curFrameset = grid;
        } else if (curFrameset != null) {
            curFrameset.addContainer(grid);
            curFrameset = grid;
        }
    }

    public boolean isStopRequested() {
        if (pilotContext != null) {
            return pilotContext.isStopRequested();
        } else {
            // With no context, a stop counts as requested, so loops polling this end.
            return true;
        }
    }

    /**
     * Get the PilotContext associated with a Viewport.
     */
    PilotContext getPilotContext() {
        return pilotContext;
    }

    /**
     * Set the ViewportContext associated with a Viewport.
     *
     * @param context the context to attach to this viewport
     */
    void setPilotContext(ViewportContext context) {
        pilotContext = context;
    }

    /**
     * This function returns an application-defined property from this
     * viewport. Note that Viewport does not look at this property in
     * any way. It is only used as a place to store the property.
     *
     * @param key the name of the property requested.
     */
    public Object getProperty(String key) {
        if (params == null) {
            return null;
        } else {
            return params.get(key);
        }
    }

    /**
     * This function allows an application-defined property on a
     * viewport.  Note that Viewport does not look at this property in
     * any way. It is only used as a place to store the property.
     */
    public void setProperty(String key, Object value) {
        // Created on first use. Hashtable throws NullPointerException for a null key or value.
        if (params == null) {
            params = new Hashtable();
        }

        params.put(key, value);
    }

    /**
     * Set the initial Container associated with this viewport.
     *
     * @param container the initial Container to be used with this
     *   viewport.
     */
    public void setInitialContainer(Container container) {
        // Only the first container is accepted. Later calls are ignored, and propagateContainer
        // replaces it instead.
        if (this.container == null) {
            propagateContainer(container);
        }
    }

    /**
     * Overwrites the container throughout the whole subtree.
     */
    void propagateContainer(Container container) {
        this.container = container;
        if (children.size() > 0) {
            for (int i = 0; i < children.size(); i++) {
                Viewport v = (Viewport) children.elementAt(i);
                v.propagateContainer(container);
            }
        }
    }

    public Container getContainer() {
        return container;
    }

    /**
     * Remove all IceStorm-specific PropertyChangeEvent listeners.
     */
    public void removeAllPropertyChangeListeners() {
        propertyListeners.removeAllPropertyChangeListeners();
    }


    /**
     * Remove an IceStorm-specific PropertyChangeEvent listener.
     */
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        propertyListeners.removePropertyChangeListener(listener);
    }


    /**
     * This method registers an IceStorm-specific PropertyChangeEvent
     * listener.
     *
     * @param listener the listener to register
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        propertyListeners.addPropertyChangeListener(listener);
    }


    /**
     * Set the "name" of a viewport.  The name is a String that is
     * used to provide an application-defined handle to a viewport
     * within the view tree.  For top-level views, the name is used as
     * a hint in creating the id.
     *
     * @param n the name to associate with this viewport
     */
    public void setName(String n) {
        // A null or empty name is ignored and the old name kept. The id is never regenerated.
        if (n == null || n.length() == 0) {
            return;
        }
        name = n;
    }

    /**
     * Get the "name" of a viewport.
     */
    public String getName() {
        return name;
    }

    /**
     * Get the "id" of a viewport.
     */
    public String getId() {
        return id;
    }

    /**
     * Construct a new viewport with a specific name.
     *
     * @param n the name to associate with this viewport
     */
    public Viewport(String n) {
        children = new Vector();
        pilotContext = null;
        container = null;
        pilot = null;
        pilotComponent = null;
        frameset = null;
        curFrameset = null;
        params = null;
        propertyListeners = new PropertyListenerSet();

        // The id comes from the name given here. A later setName does not change it.
        if (n != null) {
            name = n;
        } else {
            name = "view";
        }

        id = generateId(name);
    }

    /**
     * Construct a new viewport.
     */
    public Viewport() {
        this(null);
    }

    private static String generateId(String name) {
        // For example, the first viewport, named "main", gets "__main1", and a second unnamed one
        // gets "__view2".
        idCounter++;
        return "__" + name + idCounter;
    }

}
