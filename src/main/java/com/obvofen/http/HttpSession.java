/*
 * Holds the state of one servlet session: a random id, creation and last-access times, a timeout
 * in seconds, and named attributes. A valid flag guards most accessors, which throw
 * IllegalStateException once invalidate has run. Attribute changes notify values that implement
 * HttpSessionBindingListener. Public methods synchronize on the session so they can run across
 * request threads and the reaper.
 */
package com.obvofen.http;

import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionContext;

public class HttpSession implements javax.servlet.http.HttpSession
{
  private boolean valid = true;
  /**
   * Stays true until setLastAccessedTime first runs, which isNew reports to the response and to
   * the reaper.
   */
  private boolean newFlag = true;
  private long creationTime;
  private long lastAccessedTime;
  private int maxInactiveInterval;
  private String id;
  private Hashtable values = null;
  /**
   * One SecureRandom shared by all sessions for id generation.
   */
  private static Random idSeq = new SecureRandom();

  protected HttpSession(int maxInactiveInterval)
  {
    creationTime = System.currentTimeMillis();
    // -1 until the first access, which is why the reaper uses the creation time while the session
    // is still new.
    lastAccessedTime = -1;
    this.maxInactiveInterval = maxInactiveInterval;
    // Generate session id: xor two random longs and take the positive number.
    long idl = idSeq.nextLong() ^ idSeq.nextLong();
    if (idl < 0)
    {
      idl = -idl;
    }
    // The id is the decimal digits of the number, without any prefix.
    id = String.valueOf(idl);
    values = new Hashtable();
  }

  synchronized void setLastAccessedTime()
  {
    this.lastAccessedTime = System.currentTimeMillis();
    newFlag = false;
  }

  /**
   * Called first by most accessors. getMaxInactiveInterval and getAttributeNames skip it.
   */
  protected synchronized void validate()
  {
    if (valid == false)
    {
      throw new IllegalStateException("Session " + id + " has been invalidated.");
    }
  }

  protected void valueBound(String name, Object value)
  {
    if (value != null && value instanceof HttpSessionBindingListener)
    {
      ((HttpSessionBindingListener) value).valueBound(new HttpSessionBindingEvent(this, name));
    }
  }

  protected void valueUnbound(String name, Object value)
  {
    if (value != null && value instanceof HttpSessionBindingListener)
    {
      ((HttpSessionBindingListener) value).valueUnbound(new HttpSessionBindingEvent(this, name));
    }
  }

  public synchronized long getCreationTime()
  {
    validate();
    return creationTime;
  }

  public synchronized String getId()
  {
    validate();
    return id;
  }

  public synchronized long getLastAccessedTime()
  {
    validate();
    return lastAccessedTime;
  }

  public int getMaxInactiveInterval()
  {
    // No need to validate for maxInactiveInterval.
    return maxInactiveInterval;
  }

  public synchronized HttpSessionContext getSessionContext()
  {
    validate();
    return null;
  }

  public synchronized Object getValue(String name) /* deprecated */
  {
    return getAttribute(name);
  }

  public synchronized Object getAttribute(String name)
  {
    validate();
    return values.get(name);
  }

  public synchronized String[] getValueNames() /* deprecated */
  {
    validate();
    // The array is sized from values before enumerating. Both steps run under the same lock, so
    // the count and the keys agree.
    String[] names = new String [values.size()];

    Enumeration attributeNames = getAttributeNames();
    for (int i = 0; attributeNames.hasMoreElements(); i++)
    {
      names[i] = (String) attributeNames.nextElement();
    }

    return names;
  }

  public synchronized Enumeration getAttributeNames()
  {
    return values.keys();
  }

  /**
   * Marks the session invalid before the listeners are told, so a listener that reads the session
   * through a validated accessor gets an IllegalStateException. Each value is unbound before the
   * table is cleared.
   */
  public synchronized void invalidate()
  {
    validate();
    valid = false;

    // Remove the invalidated session from the list of sessions.
    HttpRequest.removeSession(id);

    // Unbind all values...
    for (Enumeration e = values.keys(); e.hasMoreElements();)
    {
      String key = (String) e.nextElement();
      valueUnbound(key, values.get(key));
    }
    values.clear();
  }

  public synchronized boolean isNew()
  {
    validate();
    return newFlag;
  }

  public synchronized void putValue(String name, Object value) /* deprecated */
  {
    setAttribute(name, value);
  }

  /**
   * The old value is removed, and its listener notified, before the new one is bound. Setting the
   * same object again therefore sends valueUnbound and then valueBound.
   */
  public synchronized void setAttribute(String name, Object value)
  {
    validate();
    removeAttribute(name);
    // A null value only removes the attribute.
    if (value == null)
      return;
    values.put(name, value);
    valueBound(name, value);
  }

  public synchronized void removeValue(String name) /* deprecated */
  {
    removeAttribute(name);
  }

  /**
   * Missing names are ignored. Only a present value is removed and notified.
   */
  public synchronized void removeAttribute(String name)
  {
    validate();
    Object value = getAttribute(name);
    if (value != null)
    {
      values.remove(name);
      valueUnbound(name, value);
    }
  }

  public synchronized void setMaxInactiveInterval(int maxInactiveInterval)
  {
    validate();
    this.maxInactiveInterval = maxInactiveInterval;
  }
}
