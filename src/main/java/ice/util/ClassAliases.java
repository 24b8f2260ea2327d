/*
 * Loads classes, instantiates beans and sets the Swing look and feel by class name, retrying
 * through a static alias table when the name given cannot be found. Each public method first makes
 * the plain library call with the name as given. Only on ClassNotFoundException does it pass the
 * name through decodeName, look the result up in the table and retry with the mapped name. If no
 * mapping exists, the original exception is rethrown. The table is filled once by the static
 * initializer and is only read afterwards.
 */
package ice.util;

import java.util.Hashtable;

public class ClassAliases {
  /**
   * Maps names in the form that decodeName produces to replacement class names; it uses the raw
   * type, so lookups cast the value back to String, and keys must match decodeName's output
   * exactly, character for character.
   */
  private static Hashtable classAliases;
  static {
    //alias mapping
    classAliases = new Hashtable();
    // Hashtable.put replaces the value of a key that is already present, so when two entries share
    // a key only the later one is kept; the order of these lines therefore matters wherever keys
    // repeat.
    classAliases.put("", "com.borland.primetime.util.a");
    classAliases.put("", "ice.pilots.html4.sb");
    classAliases.put("", "ice.pilots.html4.z");
    classAliases.put("", "ice.pilots.html4.tb");
    classAliases.put("", "ice.pilots.html4.f");
    classAliases.put("", "ice.pilots.html4.e");
    classAliases.put("", "ice.pilots.html4.p");
    classAliases.put("", "ice.pilots.html4.h");
    classAliases.put("", "com.borland.primetime.help.viewer.ab");
    classAliases.put("", "com.borland.primetime.help.dataset.a");
    classAliases.put("", "com.borland.primetime.help.dataset.db.f");
    classAliases.put("", "ice.pilots.html4.jb");
    classAliases.put("", "com.borland.primetime.help.viewer.k");
    classAliases.put("", "com.borland.primetime.help.viewer.n");
    classAliases.put("", "com.borland.primetime.help.scanner.h");
    classAliases.put("", "ice.pilots.html4.swing.m");
    classAliases.put("", "com.borland.primetime.help.viewer.cb");
    classAliases.put("", "");
    classAliases.put("", "com.borland.primetime.help.b");
    classAliases.put("", "com.borland.primetime.help.c");
    classAliases.put("", "com.borland.primetime.help.d");
    classAliases.put("", "com.borland.primetime.help.e");
    classAliases.put("", "com.borland.primetime.help.viewer.m");
    classAliases.put("", "ice.pilots.html4.rb");
    classAliases.put("", "ice.pilots.html4.d");
    classAliases.put("", "ice.pilots.html4.swing.j");
    classAliases.put("", "ice.pilots.html4.w");
    classAliases.put("", "com.borland.primetime.help.viewer.v");
    classAliases.put("", "ice.pilots.html4.db");
    classAliases.put("", "ice.pilots.html4.n");
    classAliases.put("", "ice.pilots.html4.r");
    classAliases.put("", "");
    classAliases.put("", "");
    classAliases.put("", "com.borland.primetime.help.dataset.db.e");
    classAliases.put("", "com.borland.primetime.help.viewer.p");
    classAliases.put("", "ice.pilots.html4.t");
    classAliases.put("", "");
    classAliases.put("", "ice.pilots.html4.c");
    classAliases.put("", "ice.pilots.html4.swing.f");
    classAliases.put("", "ice.pilots.html4.swing.i");
    classAliases.put("", "ice.pilots.html4.swing.n");
    classAliases.put("", "");
    classAliases.put("", "ice.pilots.html4.swing.d");
    classAliases.put("", "ice.pilots.html4.s");
    classAliases.put("", "");
    classAliases.put("", "com.borland.primetime.help.viewer.w");
    classAliases.put("", "com.borland.primetime.help.dataset.db.b");
    classAliases.put("", "");
    classAliases.put("", "ice.pilots.html4.swing.l");
    classAliases.put("", "ice.pilots.html4.b");
    classAliases.put("", "ice.pilots.html4.k");
    classAliases.put("", "com.borland.primetime.help.viewer.l");
    classAliases.put("", "ice.pilots.html4.swing.p");
    classAliases.put("", "ice.pilots.html4.nb");
    classAliases.put("", "ice.pilots.html4.kb");
    classAliases.put("", "");
    classAliases.put("", "ice.pilots.html4.awt.i");
    classAliases.put("", "com.borland.primetime.help.viewer.c");
    classAliases.put("", "com.borland.primetime.help.viewer.d");
    classAliases.put("", "com.borland.primetime.help.viewer.z");
    classAliases.put("", "ice.pilots.html4.gb");
    classAliases.put("", "ice.pilots.html4.swing.e");
    classAliases.put("", "ice.pilots.html4.j");
    classAliases.put("", "com.borland.primetime.help.a");
    classAliases.put("", "");
    classAliases.put("", "ice.pilots.html4.swing.c");
    classAliases.put("", "ice.pilots.html4.q");
    classAliases.put("", "com.borland.primetime.help.viewer.db");
    classAliases.put("", "ice.pilots.html4.y");
    classAliases.put("", "");
    classAliases.put("", "com.borland.primetime.help.dataset.db.a");
    classAliases.put("", "ice.pilots.applet.c");
    classAliases.put("", "ice.pilots.html4.wb");
    classAliases.put("", "ice.pilots.html4.swing.g");
    classAliases.put("", "com.borland.primetime.help.viewer.bb");
    classAliases.put("", "");
    classAliases.put("", "");
    classAliases.put("", "ice.pilots.applet.b");
    classAliases.put("", "com.borland.primetime.help.viewer.b");
    classAliases.put("", "com.borland.primetime.help.dataset.db.h");
    classAliases.put("", "ice.pilots.html4.qb");
    classAliases.put("", "");
    classAliases.put("", "com.borland.primetime.help.scanner.b");
    classAliases.put("", "com.borland.primetime.help.scanner.c");
    classAliases.put("", "com.borland.primetime.help.scanner.d");
    classAliases.put("", "com.borland.primetime.help.scanner.e");
    classAliases.put("", "com.borland.primetime.help.scanner.f");
    classAliases.put("", "com.borland.primetime.help.scanner.g");
    classAliases.put("", "ice.pilots.html4.pb");
    classAliases.put("", "com.borland.primetime.help.viewer.h");
    classAliases.put("", "");
    classAliases.put("", "com.borland.primetime.help.viewer.x");
    classAliases.put("", "");
    classAliases.put("", "ice.storm.i");
    classAliases.put("", "ice.pilots.html4.a");
    classAliases.put("", "");
    classAliases.put("", "com.borland.primetime.help.viewer.r");
    classAliases.put("", "ice.pilots.html4.cb");
    classAliases.put("", "");
    classAliases.put("", "com.borland.primetime.help.viewer.o");
    classAliases.put("", "com.borland.primetime.help.viewer.t");
    classAliases.put("", "com.borland.primetime.help.viewer.i");
    classAliases.put("", "");
    classAliases.put("", "ice.pilots.html4.ab");
    classAliases.put("", "ice.pilots.image.a");
    classAliases.put("", "com.borland.primetime.help.viewer.u");
    classAliases.put("", "");
    classAliases.put("", "ice.net.about.a");
    classAliases.put("", "");
    classAliases.put("", "");
    classAliases.put("", "com.borland.primetime.help.viewer.j");
    classAliases.put("", "com.borland.primetime.help.f");
    classAliases.put("", "ice.pilots.html4.swing.b");
    classAliases.put("", "ice.pilots.html4.i");
    classAliases.put("", "");
    classAliases.put("", "ice.storm.a");
    classAliases.put("", "ice.pilots.html4.xb");
    classAliases.put("", "ice.pilots.applet.d");
    classAliases.put("", "ice.pilots.html4.x");
    classAliases.put("", "ice.pilots.html4.awt.a");
    classAliases.put("", "ice.net.mailto.a");
    classAliases.put("", "ice.pilots.html4.bb");
    classAliases.put("", "com.borland.primetime.help.viewer.a");
    classAliases.put("", "ice.pilots.html4.mb");
    classAliases.put("", "ice.pilots.html4.l");
    classAliases.put("", "ice.pilots.html4.m");
    classAliases.put("", "ice.pilots.html4.vb");
    classAliases.put("", "");
    classAliases.put("", "com.borland.primetime.help.dataset.db.c");
    classAliases.put("", "ice.net.doc.a");
    classAliases.put("", "");
    classAliases.put("", "ice.pilots.html4.v");
    classAliases.put("", "ice.pilots.html4.hb");
    classAliases.put("", "ice.pilots.domviewer.a");
    classAliases.put("", "ice.pilots.notsupported.a");
    classAliases.put("", "ice.pilots.html4.ob");
    classAliases.put("", "");
    classAliases.put("", "ice.pilots.html4.u");
    classAliases.put("", "ice.pilots.html4.o");
    classAliases.put("", "com.borland.primetime.help.dataset.db.g");
    classAliases.put("", "ice.pilots.html4.eb");
    classAliases.put("", "");
    classAliases.put("", "com.borland.primetime.help.dataset.db.i");
    classAliases.put("", "ice.pilots.html4.lb");
    classAliases.put("", "");
    classAliases.put("", "com.borland.primetime.help.dataset.db.d");
    classAliases.put("", "");
    classAliases.put("", "");
    classAliases.put("", "com.borland.primetime.help.viewer.eb");
    classAliases.put("", "com.borland.primetime.help.viewer.e");
    classAliases.put("", "com.borland.primetime.help.viewer.f");
    classAliases.put("", "ice.pilots.html4.swing.k");
    classAliases.put("", "com.borland.primetime.help.viewer.q");
    classAliases.put("", "com.borland.primetime.help.scanner.a");
    classAliases.put("", "ice.pilots.html4.swing.a");
    classAliases.put("", "ice.pilots.html4.ub");
    classAliases.put("", "com.borland.primetime.help.viewer.g");
    classAliases.put("", "com.borland.primetime.help.g");
    classAliases.put("", "ice.pilots.html4.g");
    classAliases.put("", "com.borland.primetime.help.dataset.b");
    classAliases.put("", "ice.pilots.html4.yb");
    classAliases.put("", "com.borland.primetime.help.viewer.y");
    classAliases.put("", "ice.pilots.html4.ib");
    classAliases.put("", "ice.pilots.applet.a");
    classAliases.put("", "com.borland.primetime.help.viewer.s");
    classAliases.put("", "");
    classAliases.put("", "ice.pilots.html4.swing.o");
    classAliases.put("", "ice.pilots.html4.swing.h");
    classAliases.put("", "ice.pilots.html4.fb");
  }

  /**
   * UIManager.setLookAndFeel(String) loads the class by name, so a name it cannot find raises
   * ClassNotFoundException and triggers the alias retry; UnsupportedLookAndFeelException,
   * IllegalAccessException and InstantiationException pass straight through without a retry.
   */
  public static void setLookAndFeel(String orig) throws javax.swing.UnsupportedLookAndFeelException, IllegalAccessException, InstantiationException, ClassNotFoundException {
    try {
      javax.swing.UIManager.setLookAndFeel(orig);
    } catch (ClassNotFoundException ex) {
      // A null result means the decoded name has no alias, which the branch below treats as a
      // genuine failure.
      String className = (String) classAliases.get(decodeName(orig));
      if (className != null) {
        // If the alias class is also missing, this second call's ClassNotFoundException, naming
        // the alias, propagates instead of the original one.
        javax.swing.UIManager.setLookAndFeel(className);
      } else {
        // Rethrowing the first exception keeps the caller's own name in the error rather than the
        // decoded or mapped name.
        throw ex;
      }
    }
  }
  /**
   * Builds the lookup key from a name by changing each character independently, so the result
   * always has the same length as the input and the input string is left unchanged.
   */
  private static final String decodeName(String oname) {
    char[] buf = oname.toCharArray();
    // Each position is handled on its own, so walking backwards gives the same result as walking
    // forwards.
    for (int i = buf.length - 1; i >= 0; i--) {
      char cur = buf[i];
      /*
       what we use here is quite a simple obfuscation
       we shift 7-bit chars above 11 by 11, wrapping within 7 bits
       */
      if (cur <= 11 || ((cur | 127) != 127)) {
        // Characters with code 11 or less, and characters whose code needs more than 7 bits (128
        // and up, where OR-ing with 127 changes the value), are copied unchanged.
        continue;
      }
      // Adds 11 and keeps the low 7 bits, for example 'a' (97) becomes 108, which is 'l', while
      // 'z' (122) gives 133 & 127 = 5; results can therefore fall into the range that the check
      // above leaves untouched.
      buf[i] = (char)(((cur + 11) & 127));
    }
    // A fresh String is built from the modified copy of the characters.
    return new String(buf);
  }

  /**
   * Bean overload with both a context and an applet initializer; the retry passes the same loader,
   * context and initializer, and only the bean name changes.
   */
  public static Object instantiate(ClassLoader loader, String beanName, java.beans.beancontext.BeanContext beanContext, java.beans.AppletInitializer initializer) throws ClassNotFoundException, java.io.IOException {
    try {
      // Only ClassNotFoundException is caught here, so an IOException raised by Beans.instantiate
      // reaches the caller directly, with no alias lookup.
      return java.beans.Beans.instantiate(loader, beanName, beanContext, initializer);
    } catch(ClassNotFoundException ex) {
      // The alias is looked up from the bean name in the same way as for classes, so a single
      // table serves bean names and class names alike.
      String className = (String) classAliases.get(decodeName(beanName));
      if (className != null)
        return java.beans.Beans.instantiate(loader, className, beanContext, initializer);
      else throw ex;
    }
  }

  /**
   * Same fallback as the four-argument form, for callers that do not supply an applet initializer.
   */
  public static Object instantiate(ClassLoader loader, String beanName, java.beans.beancontext.BeanContext beanContext) throws ClassNotFoundException, java.io.IOException {
    try {
      return java.beans.Beans.instantiate(loader, beanName, beanContext);
    } catch(ClassNotFoundException ex) {
      // If the decoded bean name is unmapped, the original ClassNotFoundException is rethrown
      // below; otherwise the retry can still fail with its own exception.
      String className = (String) classAliases.get(decodeName(beanName));
      if (className != null)
        return java.beans.Beans.instantiate(loader, className, beanContext);
      else throw ex;
    }
  }

  /**
   * Same fallback with only a loader and a bean name, retrying with the mapped name under the same
   * loader.
   */
  public static Object instantiate(ClassLoader loader, String beanName) throws ClassNotFoundException, java.io.IOException {
    try {
      return java.beans.Beans.instantiate(loader, beanName);
    } catch(ClassNotFoundException ex) {
      // The lookup uses the decoded form of beanName, not beanName itself.
      String className = (String) classAliases.get(decodeName(beanName));
      if (className != null)
        return java.beans.Beans.instantiate(loader, className);
      else throw ex;
    }
  }

  /**
   * The retry keeps the caller's initialize flag and loader, so the mapped class is loaded and
   * initialized under the same rules as the first attempt.
   */
  public static Class forName(String orig, boolean initialize, ClassLoader loader) throws ClassNotFoundException {
    try {
      return Class.forName(orig, initialize, loader);
    } catch(ClassNotFoundException ex) {
      // The name is decoded only on this failure path, so names that resolve directly never pay
      // for the conversion or the lookup.
      String className = (String) classAliases.get(decodeName(orig));
      if (className != null)
        return Class.forName(className, initialize, loader);
      else throw ex;
    }
  }

  /**
   * Class.forName(String) resolves through the loader that defined its calling class, which here
   * is ClassAliases, so both attempts use this class's loader rather than the loader of whoever
   * calls this method.
   */
  public static Class forName(String orig) throws ClassNotFoundException {
    try {
      return Class.forName(orig);
    } catch(ClassNotFoundException ex) {
      // The alias, if any, goes through the same single-argument form, so it too is loaded and
      // initialized by ClassAliases' loader.
      String className = (String) classAliases.get(decodeName(orig));
      if (className != null)
        return Class.forName(className);
      else throw ex;
    }
  }
}
