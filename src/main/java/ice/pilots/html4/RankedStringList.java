/*
 * Keeps string keys with integer counts in parallel arrays that double in size when full.
 * addCounts merges key/count pairs from a Vector, adding to a matching key or inserting a new one
 * at the front, while appendEntries pushes pairs at the end and removeEntries drops that many
 * trailing entries, so those two pair up like a stack.
 */
package ice.pilots.html4;

import java.util.Vector;

class RankedStringList {
	
	private int size = 0;
	private String[] keys;
	private int[] counts;
	private int capacity;
	
	private final void grow(){
		
		capacity *= 2;			
		String[] newkeys = new String[capacity];
		int[] newcounts = new int[capacity];	
		System.arraycopy(keys, 0, newkeys, 0, size);
		System.arraycopy(counts, 0, newcounts, 0, size);		
		keys = newkeys;
		counts = newcounts;
		
	}
	
	/**
	 * Without joinAll, returns the count of the last matching entry, or an empty string if no key
	 * matches.
	 */
	String joinValues(String key, boolean joinAll, String sep, int max){
		String ret = "";
		if(!joinAll){
			for(int i = (size - 1); i >= 0; i--){
				if(keys[i].equals(key)){
					ret = String.valueOf(counts[i]);
					break;
				}
			}
		}
		else{
			for(int i = 0; i < size; i++){
				if(keys[i].equals(key)){
					ret = ret + counts[i];
					if(i < (size - 1)) ret = ret + sep;
				}
			}
		}
		return ret;		
	}
	
	void addCounts(Vector keyCounts){
		pairs:
		for(int i = 0; i < keyCounts.size(); i+= 2){
			String key = (String) keyCounts.elementAt(i);
			Integer count = (Integer) keyCounts.elementAt(i + 1);
			// An existing key takes the count; the next pair follows.
			for(int j = (size - 1); j >= 0; j--){
				if(keys[j].equals(key)){
					counts[j] += count.intValue();
					continue pairs;
				}
			}
			// Not currently in the list	
			if(size == capacity)
				grow();					
			// Shifts every entry up one slot so the new key sits at index 0.
			System.arraycopy(keys, 0, keys, 1, size);
			System.arraycopy(counts, 0, counts, 1, size);
			size++;
			keys[0] = key;
			counts[0] = count;
		}
	}
	
	void removeEntries(Vector keyCounts){
		size -= keyCounts.size() >> 1;
	}

	void appendEntries(Vector keyCounts){
		for(int i = 0; i < keyCounts.size(); i+= 2){
			String key = (String) keyCounts.elementAt(i);
			Integer count = (Integer) keyCounts.elementAt(i + 1);
			if(size == capacity)
				grow();					
			keys[size] = key;
			counts[size] = count;
			size++;
		}
	}
	
	void clear(){
		size = 0;
	}

	RankedStringList() {
		capacity = 8;
		keys = new String[capacity];
		counts = new int[capacity];		
	}
}
