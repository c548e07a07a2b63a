/*
 * Runs as a daemon background thread that wakes every 15 seconds to invalidate sessions idle
 * longer than their timeout. Every 20th wake-up, or every 5 minutes, it also calls System.gc().
 * timeoutSessions locks HttpRequest.sessions while it scans and invalidates, so the scan sees a
 * consistent set.
 */
package com.obvofen.http;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Times out sessions every REAP_PERIOD milliseconds and
 * garbage collects every REAP_PERIODS_PER_GC periods.
 */
class HttpSessionReaper extends Thread
{
  private int gcCounter = 0;
  public static final int REAP_PERIOD = 15 * 1000;
  public static final int REAP_PERIODS_PER_GC = 20;

  /**
   * The thread starts itself as it is constructed. Being a daemon, it does not keep the JVM alive.
   */
  HttpSessionReaper()
  {
    setDaemon(true);
    start();
  }

  public void run()
  {
    while (true)
    {
      try
      {
        sleep(REAP_PERIOD);
      }
      catch (InterruptedException e)
      {
        // An interrupt is the only way out of the loop, and the thread ends.
        return;
      }

      // Invalidate time out sessions.
      timeoutSessions();

      gcCounter++;
      if (gcCounter == REAP_PERIODS_PER_GC)
      {
        // Garbage collect.
        System.gc();
        gcCounter = 0;
      }
    }
  }

  protected static void timeoutSessions()
  {
    long now = System.currentTimeMillis();
    Vector invalids = new Vector();
    synchronized (HttpRequest.sessions)
    {
      Enumeration sessions = HttpRequest.sessions.elements();
      while (sessions.hasMoreElements())
      {
        HttpSession session = (HttpSession) sessions.nextElement();
        // The interval is in seconds. A negative value means the session never times out.
        long interval = session.getMaxInactiveInterval();
        long lastUsed;
        if (session.isNew())
        {
          lastUsed = session.getCreationTime();
        }
        else
        {
          lastUsed = session.getLastAccessedTime();
        }
        // For an interval of 1800 and now = 10,000,000 ms, the session times out when lastUsed is
        // below 8,200,000.
        if (interval >= 0 && lastUsed < now - interval * 1000)
        {
          invalids.addElement(session);
        }
      }
      // Invalidation runs in a second pass, so the scan of the shared table is finished before
      // invalidate changes it through HttpRequest.removeSession. A session already invalidated
      // elsewhere throws IllegalStateException, which is skipped.
      sessions = invalids.elements();
      while (sessions.hasMoreElements())
      {
        try
        {
          ((HttpSession) sessions.nextElement()).invalidate();
        }
        catch (IllegalStateException ignored) {}
      }
    }
  }
}
