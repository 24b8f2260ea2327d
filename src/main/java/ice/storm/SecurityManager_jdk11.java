/*
 * Limits what script-driven code may do by inspecting the call stack. classLoaderDepth finds the
 * first frame that is Rhino's ScriptRuntime or that was loaded by a loader of a different type
 * than this manager's, and isSystemCode treats the absence of such a frame as system code. Most
 * checks refuse anything but system code. The network checks instead compare the target host with
 * the host of the URL that a ScriptClassLoader on the stack supplies as security context. The
 * inCheck flag, shared by the synchronized connect checks, lets host resolution run without
 * re-entering those checks.
 */
package ice.storm;

import java.io.FileDescriptor;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;

public class SecurityManager_jdk11 extends SecurityManager 
{
  /**
   * Class of the loader that loaded this manager, set in the constructor. It stays null when the
   * bootstrap loader loaded the manager, and then every non-null loader on the stack counts as
   * foreign in classLoaderDepth.
   */
  private Class loaderClass = null;
  // Set while a host check resolves addresses
  private boolean inCheck;

  // Whether a method of the named class is on the stack
  private boolean inClass(String name) {
    Class[] t = getClassContext();
    for (int i = 0; i < t.length; i++) {
      if (t[i].getName().equals(name)) return true;
    }
    return false;
  }

  // The loader of the most recent class on the stack that the system did not load, or null
  private ClassLoader currentClassLoader() {
    ClassLoader system = ClassLoader.getSystemClassLoader();
    Class[] t = getClassContext();
    for (int i = 0; i < t.length; i++) {
      ClassLoader c = t[i].getClassLoader();
      // Frames come innermost first, so the first match is the most recent caller. The system
      // loader's parent is skipped too, so classes it loads count as system ones.
      if (c != null && c != system && c != system.getParent()) return c;
    }
    return null;
  }

  private boolean inClassLoader() {
    return currentClassLoader() != null;
  }
  
  private boolean isInScriptRuntime() 
  	{
    //  Looking for this class on the stack means its
    //  executing script code, so certain checks are OK (IMPORTANT!)
    //  This is the class from RHINO
    return (inClass("org.mozilla.javascript.ScriptRuntime"));
  }

  /**
   * Returns one less than the index of the first frame that is ScriptRuntime or whose loader's
   * class differs from loaderClass, or -1 when no frame matches. Example: frames [manager,
   * manager, caller, ScriptRuntime] stop at index 3 and return 2. Other checks compare this value
   * with 2 and 3.
   */
  public int classLoaderDepth() {
  	Class[] t = getClassContext();
	int i;
    for (i = 0; i < t.length; i++) {
      ClassLoader c = t[i].getClassLoader();
      if (t[i].getName().equals("org.mozilla.javascript.ScriptRuntime")) {
        i--; break;
      }
      if ((c != null) && 
          // tighten security to make sure something other than the
      	  // bootstrap loader or this manager's own loader type is involved
      	  (c.getClass() != loaderClass))
        { i--; break; }
    }
    // The loop ran past the end without a break, so no frame matched and -1 marks system code.
    if (i >= t.length) {
      i = -1;
    }
    return i;
  }

  public void checkSecurityAccess(String s) {
    if(!isSystemCode()
        && !inClassLoader())
        throw new SecurityException((new StringBuilder()).append("checksecurityaccess ").append(s).toString());
    else
      return;
  }

  //  We allow members of the same class loader
  public void checkMemberAccess(Class c, int which) {
    // A which of 0 is Member.PUBLIC, so public members are always allowed. Other members are
    // allowed when no non-system loader is on the stack, or when the most recent such loader also
    // loaded the class.
    if (which == 0 ) return;
    ClassLoader currentLoader = currentClassLoader();
    ClassLoader clazzLoader = c.getClassLoader();
    if (currentLoader != null && currentLoader != clazzLoader) throw new SecurityException("checkmemberaccess");
  }

  public void checkAwtEventQueueAccess() {
    if (!isSystemCode()) {
      throw new SecurityException("checkawteventqueueaccess");
    }
  }

  public void checkSystemClipboardAccess() {
    if (!isSystemCode()) {
      throw new SecurityException("checksystemclipboardaccess");
    }
  }

  public void checkPrintJobAccess() {
    if (!isSystemCode()) {
      throw new SecurityException("getPrintJob");
    }
  }

  public synchronized void checkSetFactory() {
    // Only callers at depth 2 are checked; any other depth returns at once.
    if (classLoaderDepth() != 2) return;
    if (!isSystemCode()) {
      throw new SecurityException("cannotsetfactory");
    }
  }

  public synchronized void checkPackageDefinition(String pkg) {
    if (isSystemCode()) return;
    // look for any leading package names that might be restricted
    int index = pkg.indexOf('.');
    // Each prefix that ends before a dot is tested. For a.b.c, the properties for a and a.b are
    // read, never the full name. A name without a dot, or one starting with a dot, tests nothing.
    while (index > 0) {
      if (Boolean.getBoolean("package.restrict.definition." + pkg.substring(0, index))) {
        throw new SecurityException("checkpackagedefinition " + pkg);
      }
      index = pkg.indexOf('.', index+1);
    }
  }

  public synchronized void checkPackageAccess(String pkg) {
    if (isSystemCode()) return;
    int index = pkg.indexOf('.');
    while (index > 0) {
      // Boolean.getBoolean is true only when the system property equals true, ignoring case, so
      // unset prefixes pass.
      if (Boolean.getBoolean("package.restrict.access." + pkg.substring(0, index))) {
        throw new SecurityException("checkpackageaccess " + pkg);
      }
      index = pkg.indexOf('.', index+1);
    }
  }

  public synchronized boolean checkTopLevelWindow(Object window) {
    if (isSystemCode() || isInScriptRuntime()) return true;
    return false;
  }

  public void checkConnect(String host, int port, Object context) {
	// The plain host check runs first; a URL context must then also match the target host.
	checkConnect(host,port);
    //  A non-null context must be a URL
    if (context == null) return;
    if (context instanceof URL) {
      URL url = (URL) context;
      checkHostConnect(url.getHost(),host);
      return;
    }
    throw new SecurityException("checkConnect (unknown context). To " + host); 
  }

  private synchronized void checkHostConnect(String host1, String host2 )
  {
    try {
      // InetAddress.getByName below can call checkConnect again for its lookup. The flag makes
      // that nested call return at once, and finally clears it on every exit, including the early
      // returns.
      inCheck = true;
      if (host1.equals(host2)) return;
      // An empty target host passes without any lookup.
      if (host2.length() <= 0 ) return;
      InetAddress addr = InetAddress.getByName(host2);
      InetAddress addr1 = InetAddress.getByName(host1);
      // Different names pass when they resolve to the same address, such as a host name and its
      // literal IP.
      if (addr1.equals(addr)) {
        return;
      }
      throw new SecurityException("checkConnect To " + host2 + " From " + host1 + "\nURL = " + getSecurityContext());
    } catch (UnknownHostException uhe) {
      throw new SecurityException("checkConnect To " + host2 + " From " + host1); 
    } finally {
    	inCheck = false;
  	}
  }

  // check for permitted remote host connection
  public synchronized void checkConnect(String host, int port) {
    if (isSystemCode() || inCheck) return;
    // Without a URL context, which only a ScriptClassLoader on the stack supplies, non-system
    // connects are refused.
    Object o = getSecurityContext();
    if ((o != null) && (o instanceof URL)) {
      URL url = (URL) o;
      checkHostConnect(url.getHost(),host);
    } else {
      throw new SecurityException("checkConnect To " + host + ":" + port); 
    }
  }

  public void checkMulticast(InetAddress maddr, byte ttl) {
    if (!isSystemCode()) {
       throw new SecurityException("checkmulticast");
    }
  }

  public void checkMulticast(InetAddress maddr) {
    if (!isSystemCode()) {
       throw new SecurityException("checkmulticast");
    }
  }

  public synchronized void checkAccept(String host, int port) {
    if (!isSystemCode()) {
      throw new SecurityException("socket.accept " + host + ":" + String.valueOf(port));
    }
  }

  //	no external listen
  public synchronized void checkListen(int port) {
    if (!isSystemCode()) {
      throw new SecurityException("socket.listen " + String.valueOf(port));
    }
  }

  public synchronized void checkWrite(FileDescriptor fd) {
  	//	No, but legal for socket sink
    if ((isSystemCode() || inClass("java.net.SocketOutputStream")) && (fd.valid()) ) {
      return;
    }
    throw new SecurityException("fd.write");
  }

  public synchronized void checkRead(FileDescriptor fd) {
  	//	No, but legal only for socket reads
    if ((isSystemCode() || inClass("java.net.SocketInputStream")) && (fd.valid()) ) {
      return;
    }
    throw new SecurityException("fd.read");
  }

  //	no delete
  public void checkDelete(String file) {
    if (!isSystemCode()) {
      throw new SecurityException("file.delete " + file);
    }
  }

  public synchronized void checkWrite(String file) {
    if (!isSystemCode()) {
      throw new SecurityException("file.write " + file);
    }
  }

  public synchronized void checkRead(final String file, Object context) {
    if(!isSystemCode()) {
    	throw new SecurityException("file.read " + file);
    } 
    else return;
  }

  public synchronized void checkRead(String file) {
    if(!isSystemCode()) {
        throw new SecurityException("file.read " + file);
    } 
    else return;
  }

  public synchronized void checkPropertyAccess(String key) {
    if (isSystemCode()) return;
    // Only these five keys are blocked for non-system callers; every other key stays readable.
    if (key.equals("java.home") || key.equals("java.class.path") ||
        key.equals("user.name") || key.equals("user.home") ||
        key.equals("user.dir")) {
      throw new SecurityException("properties attempt to access " + key);
    }
 }

  public synchronized void checkPropertiesAccess() {
    // Only depth 2 is refused; other depths, including -1, pass.
    if (classLoaderDepth() == 2) {
      throw new SecurityException("properties");
    }
  }

  public synchronized void checkLink(String lib) {
    // Depths 2 and 3 are refused; every other depth falls through and returns.
    switch (classLoaderDepth()) {
      case 2 :
      case 3 :
        throw new SecurityException("link " + lib);
    }
  }

  public synchronized void checkExec(String cmd) {
  	// The command is printed to standard output before the check, even when it is then refused.
  	System.out.println("Checking " + cmd);
    if (!isSystemCode()) throw new SecurityException("exec " + cmd);
  }

  public synchronized void checkExit(int status) {
    if(!isSystemCode()) throw new SecurityException("exit " + String.valueOf(status));
  }

  /**
   * Changes to thread groups and threads are allowed for all callers.
   */
  public synchronized void checkAccess(ThreadGroup tg) {}

  public synchronized void checkAccess(Thread t) {}

  public synchronized void checkCreateClassLoader() {
    if (classLoaderDepth() != 2) {
      return;
    }
    if (!isSystemCode()) {
      throw new SecurityException("classloader");
    }
  }
  
  //  System code
  private boolean isSystemCode()
  {
    // Depth -1 means no ScriptRuntime frame and no foreign loader was found on the stack.
    int i = classLoaderDepth();
    if(i != -1)
      {
        return false;
      }
      else
      {
        return true;
      }
  }

  public Object getSecurityContext() 
  {
  	Object o = null;
    ClassLoader classhandler = currentClassLoader();
    // Only a ScriptClassLoader provides a context. Any other loader, or none, leaves null, which
    // makes checkConnect refuse non-system callers.
    if(classhandler instanceof ScriptClassLoader)
    	o = ((ScriptClassLoader)classhandler).getSecurityContext();
    else
    {
        //  May be NULL
    }
    return(o);
  }

  public SecurityManager_jdk11() {
  	super();
    ClassLoader cl = getClass().getClassLoader();
    if (cl != null) {
      loaderClass = cl.getClass();
   }
  }

}
