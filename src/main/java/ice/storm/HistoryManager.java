package ice.storm;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/**
 * History manager is a object that handles back and forward history navigation for viewports.
 */
public class HistoryManager
{
  /**
   * Keeps back and forward stacks of {url, contentType} pairs per viewport, plus stacks of
   * viewport names in navigation order.
   */
  protected StormBase base;
  protected Hashtable currentLocation;
  protected Hashtable currentContentType;

  private int backHistorySize;
  private int forwardHistorySize;
  private Stack forwardStack;
  private Stack backStack;

  /** Back history map. [String, Stack] */
  protected Hashtable backHistory = new Hashtable();

  /** Forward history map. [String, Stack] */
  protected Hashtable forwardHistory;

  /** Frames gone with their frameset, by parent id and frame index. [String, Viewport] */
  private Hashtable goneFrames = new Hashtable();


  /** Performs some base initialization. */
  public HistoryManager(StormBase base)
  {
    forwardHistory = new Hashtable();
    currentLocation = new Hashtable();
    currentContentType = new Hashtable();
    backStack = new Stack();
    forwardStack = new Stack();

    backHistorySize = 50;
    forwardHistorySize = 50;

    this.base= base;
  }

  public int getForwardHistorySize() { return this.forwardHistorySize; }
  public int getBackHistorySize() { return this.backHistorySize; }
  public void setForwardHistorySize(int historySize) { this.forwardHistorySize = historySize; }
  public void setBackHistorySize(int historySize) { this.backHistorySize = historySize; }

  public boolean canGoForward(String viewportName)
  {
    return this.findNavigationTarget(viewportName, forwardHistory) != null;
  }

  public boolean canGoBack(String viewportName)
  {
    return this.findNavigationTarget(viewportName, backHistory) != null;
  }

  void clearHistory(String viewportName)
  {
    backHistory.remove(viewportName);
    forwardHistory.remove(viewportName);
    currentLocation.remove(viewportName);
    currentContentType.remove(viewportName);
    clearGoneFrames(viewportName);
  }

  private void clearGoneFrames(String parentId)
  {
    Object[] keys = goneFrames.keySet().toArray();
    for (int i = 0; i < keys.length; i++)
      if (parentIdOf((String) keys[i]).equals(parentId))
        clearHistory(((Viewport) goneFrames.remove(keys[i])).getId());
  }

  /** A frame's history outlives it until its parent goes somewhere new. */
  void frameGone(Viewport frame)
  {
    goneFrames.put(frameKey(frame), frame);
  }

  /** The frame made again in the place of a gone one, as its frameset comes back, takes its history. */
  void frameMade(Viewport frame)
  {
    Viewport gone = (Viewport) goneFrames.remove(frameKey(frame));
    if (gone == null) return;
    String old = gone.getId();
    String id = frame.getId();
    if (backHistory.containsKey(old)) backHistory.put(id, backHistory.get(old));
    if (forwardHistory.containsKey(old)) forwardHistory.put(id, forwardHistory.get(old));
    Collections.replaceAll(backStack, old, id);
    Collections.replaceAll(forwardStack, old, id);
    clearHistory(old);
  }

  private static String frameKey(Viewport frame)
  {
    return frame.getParent().getId() + "/" + frame.getParent().children.indexOf(frame);
  }

  private static String parentIdOf(String frameKey)
  {
    return frameKey.substring(0, frameKey.lastIndexOf('/'));
  }

  /** The viewport of that name under top, else a gone frame of that id, which stands till its frameset comes back. */
  private Viewport findViewport(Viewport top, String name)
  {
    Viewport v = top.findViewportByName(name);
    for (Enumeration e = goneFrames.elements(); v == null && e.hasMoreElements(); )
    {
      Viewport gone = (Viewport) e.nextElement();
      if (gone.getId().equals(name)) v = gone;
    }
    return v;
  }

  /** A gone frame's parent is the one it had. */
  private Viewport parentOf(Viewport v)
  {
    for (Enumeration e = goneFrames.keys(); e.hasMoreElements(); )
    {
      String key = (String) e.nextElement();
      if (goneFrames.get(key) == v) return base.findViewportByName(parentIdOf(key));
    }
    return v.getParent();
  }


  /**
   * Records a navigation: the previous page goes on the back history and the forward history is
   * dropped. Repeating the same location is ignored.
   */
  public void goingSomewhere(String location, String contentType, String viewportName)
  {
    if (location == null) return;
    String prevURL = (String) currentLocation.get(viewportName);
    String prevContentType = (String) currentContentType.get(viewportName);

    if (prevURL != null)
    {
      if (prevURL.equals(location))
      {
        return;
      }

      pushHistoryEntry(prevURL, prevContentType, viewportName, backHistory);

      forwardHistory.remove(viewportName);
      clearGoneFrames(viewportName);
    }
    currentLocation.put(viewportName, location);
    currentContentType.put(viewportName, contentType);

    backStack.push(viewportName);
  }

  /**
   * Navigates forward in the history of the given viewport.
   */
  public void goForward(String viewportName)
  {
    // The target may be a parent of the named viewport, the nearest one that has history.
    Viewport vport = findNavigationTarget(viewportName, forwardHistory);
    if (vport != null)
      this.moveHistoryEntry(vport.getId(), forwardHistory, backHistory);
  }

  public void goBack(String viewportName)
  {
    Viewport vport = findNavigationTarget(viewportName, backHistory);
    if (vport != null)
      this.moveHistoryEntry(vport.getId(), backHistory, forwardHistory);
  }

  public String getCurrentContentType(String viewportName) {
    return (String) currentContentType.get(viewportName);
  }
  public String getCurrentLocation(String viewportName) {
    return (String) currentLocation.get(viewportName);
  }

  /** Returns forward history for the given Viewport, in a String array. */
  public String[] getForwardHistory(String viewportName)
  {
    return getHistoryArray(viewportName, forwardHistory);
  }

  /** Returns back history for the given Viewport, in a String array. */
  public String[] getBackHistory(String viewportName)
  {
    return getHistoryArray(viewportName, backHistory);
  }


  /**
   * Finds the Viewport to use as a navigation target, based on the given viewport name and navigation direction - backward or forward.
   */
  private Viewport findNavigationTarget(String viewportName, Hashtable historyMap)
  {
    String pname = null;

    // Get the list of viewport names from a stack - backStack or forwardStack
    Stack mainStack;

    // Back and forward history maps are told apart by identity.
    mainStack = backStack;

    if (historyMap == forwardHistory) {
      mainStack = forwardStack;
    }

    if (!mainStack.empty())
      pname = (String) mainStack.peek();

    if (pname != null)
      {
      Viewport topViewport = base.findViewportByName(viewportName);
      Viewport vport = topViewport;
      if (topViewport != null)
      {
        vport = findViewport(topViewport, pname);
        // Pop names of viewports that can no longer be found
        while (vport == null)
        {
          mainStack.pop();
          if (mainStack.empty()) break;
          vport = findViewport(topViewport, (String) mainStack.peek());
        }

        // Walk up the parent chain to the first viewport that has history
        Vector viewportHistory = null;
        while (vport != null)
        {
          // History is keyed by viewport id.
          viewportHistory = (Stack) historyMap.get(vport.getId());
          if (viewportHistory != null && viewportHistory.size() > 0) break;
          vport = parentOf(vport);
        }

        if (historyMap == backHistory && vport == null)
          backStack.removeAllElements(); // Clear back stack. No valid entries anyway...
      }
      return vport;
    }
    return null;
  }


  private void pushHistoryEntry(String url, String contentType, String viewportName, Hashtable historyMap)
  {
    int hlimit;
    hlimit = backHistorySize;
    if (historyMap == forwardHistory)
      hlimit = forwardHistorySize;

    // Initialize stacks if necessary
    Stack historyStack = (Stack) historyMap.get(viewportName);
    if (historyStack == null)
    {
      historyStack = new Stack();
      historyMap.put(viewportName, historyStack);
    }

    // When full, the oldest entry is dropped; with a limit of 50 the 51st push removes entry 0.
    if (historyStack.size() >= hlimit)
      historyStack.removeElementAt(0);

    String[] historyEntry = new String[2];
    historyEntry[0] = url;
    historyEntry[1] = contentType;
    historyStack.push(historyEntry);
  }

  /**
   * Takes an URL from one stack, and pushes it on the other. A forward a backward navigation methods are merely
   * wrappers for it.
   */
  private void moveHistoryEntry(String viewportName, Hashtable from, Hashtable to)
  {
    String url = null;
    String contentType = null;

    // A missing stack makes this a no-op; an empty stack throws on pop.
    Stack historyStack = (Stack) from.get(viewportName);
    if (historyStack != null)
    {
      String[] historyEntry = (String[]) historyStack.pop();
      url = historyEntry[0];
      contentType = historyEntry[1];
    }
    if (url != null)
    {
      String current_url = getCurrentLocation(viewportName);
      String current_contentType = getCurrentContentType(viewportName);

      // The current page goes onto the opposite history, so back then forward returns here.
      pushHistoryEntry(current_url, current_contentType, viewportName, to);

      currentLocation.put(viewportName, url);
      currentContentType.put(viewportName, contentType);

      if (from == forwardHistory)
      {
        forwardStack.pop();
        backStack.push(viewportName);
      }
      else
      {
        backStack.pop();
        forwardStack.push(viewportName);
      }

      base.renderContent(url, contentType, viewportName);
    }
  }

  /**
   * Returns null, not an empty array, when there is no history.
   */
  private String[] getHistoryArray(String viewportName, Hashtable historyMap)
  {
    String[] historyEntries = null;
    Vector historyStack = (Stack) historyMap.get(viewportName);
    if (historyStack != null && historyStack.size() > 0)
    {
      int size = historyStack.size();
      historyEntries = new String[size];
      // Each entry is a {url, contentType} pair; the URL is returned
      for (int i=0; i<size; i++)
        historyEntries[i] = ((String[]) historyStack.elementAt(i))[0];
    }
    return historyEntries;
  }

}
