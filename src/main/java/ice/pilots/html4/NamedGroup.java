/*
 * Pairs a name and an integer index with two hashtables, lookup and entries.
 */
package ice.pilots.html4;

import java.util.Hashtable;

class NamedGroup {
  Hashtable lookup = new Hashtable();
  Hashtable entries = new Hashtable();
  int index;
  String name;
  
  NamedGroup(String _name, int _index) {
    this.name = _name;
    this.index = _index;
  }
  
}
