package com.obvofen.util;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
* A class for associating multiple values with a case insensitive
* key.
* Use put(key, value) to add values to the table; get(key) returns the first
* value for a key and getValues(key) all of them.
*/
public class CaselessHashtable extends Hashtable implements Cloneable, Serializable
{
  //Maps the lower case keys to the keys as originally given.
  private Hashtable keys = new Hashtable();

  /**
  * Constructor for a hashtable that associates a list of items with
  * a key.
  */
  public CaselessHashtable()
  {
	// String keys are stored lower-cased in the parent table, each mapped to a Vector of every
	// value put under it.
	super();
  }
  /**
  * Constructor for a hashtable that associates a list of items with
  * a key.
  */
  public CaselessHashtable(int initialCapacity)
  {
	super(initialCapacity);
  }
  /**
  * Constructor for a hashtable that associates a list of items with
  * a key.
  */
  public CaselessHashtable(int initialCapacity, float loadFactor)
  {
	super(initialCapacity, loadFactor);
  }
  /**
   * Removes all mappings from this hashtable.
   */
  public synchronized void clear()
  {
  	// Both tables are cleared together so keys() lists nothing that is no longer stored.
  	super.clear();
	keys.clear();
  }
  /**
   * Clones the Hashtable using super.clone() and the keys attribute using keys.clone()
   * and returns the cloned object.
   * @return The cloned hashtable.
   */
  public synchronized Object clone()
  {
	//Clone self.
  	CaselessHashtable   copy = (CaselessHashtable)super.clone();
   	// The original-case key table gets its own copy so later puts on one table do not change the
   	// other's keys(); the value Vectors are still shared.
   	copy.keys = (Hashtable)keys.clone();
  	return copy;
  }
  /**
   * Tests if the specified object is a key in this hashtable.
   * @param key possible key.
   * @return true if the specified object is a key in this hashtable; false otherwise.
   */
  public synchronized boolean containsKey(Object key)
  {
	// Non-String keys are looked up unchanged, so only String keys ignore case.
	if( key instanceof String )
		key = ((String)key).toLowerCase();
    return super.containsKey( key );
  }
  /**
   * Returns the first item whose key matches the query 
   */
  public synchronized Object get(Object  key)
  {
	if( key instanceof String )
		key = ((String)key).toLowerCase();
    // Normally a Vector from put(); the other branches cover values placed by other routes, such
    // as through the parent class.
    Object  values = super.get(key);
    if( values == null )
      return null;
    // Only the first value of a key is returned; getValues gives all of them.
    String  value = null;
    if( values instanceof Vector )
      value = (String)((Vector)values).elementAt(0);
    else if( values instanceof String )
      value = (String)values;
    else 
      value = (values).toString();
    return value;
  }
  /**
   * Returns an enumeration of the values associated with this hashtable matching 'key'
   */
  public synchronized Enumeration getValues(Object  key)
  {
	if( key instanceof String )
		key = ((String)key).toLowerCase();
    // Returns null for a missing key, and throws ClassCastException if the value stored is not a
    // Vector.
    Vector valuesVector = (Vector)super.get(key);
    if( valuesVector == null )
      return null;
    return valuesVector.elements();
  }
  /**
   * Returns an enumeration of the keys of this hashtable.
   */
  public synchronized Enumeration keys()
  {
      // Gives the keys in their original case, e.g. "Content-Type" and not "content-type"; for
      // keys differing only in case, the last one put wins.
      return keys.elements();
  }
  /**
   * Puts a new item into the table associated with key.
   */
  public synchronized Object put(Object key, Object value)
  {
	// Keys "Accept" and "ACCEPT" share one entry, since both become "accept".
	if( key instanceof String )
	{
		String keyString = ((String)key).toLowerCase();
		keys.put(keyString, key);
		key = keyString;
	}
	else
		keys.put(key, key);
    //Get the vector of values with that key.
    Vector  vector = (Vector)super.get(key);
    //If null, create a new one.
    if( vector == null )
    {
      vector = new Vector();
      // put() appends and never replaces; removing a key is the only way to drop its old values.
      super.put(key, vector);
    }
    //Add the new value.
    vector.addElement(value);
    //put() returns null.
    return null;
  }
  /**
   * Removes the key (and its corresponding value) from this hashtable. 
   */
  public synchronized Object remove(Object key)
  {
	if( key instanceof String )
		key = ((String)key).toLowerCase();
	keys.remove(key);
	super.remove(key);
	// Always returns null, even when the key was present.
	return null;
  }
}
