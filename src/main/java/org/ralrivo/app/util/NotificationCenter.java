/*
 * Dispatches named notifications to registered observers: an observer registers for one name, or
 * for every name by passing null, and optionally for one sender only. notifyOnUiThread selects
 * matching entries under the instance lock, then posts a single task through ThreadUtils that
 * calls each selected observer on the main thread. Adding, removing and selecting all synchronize
 * on the instance.
 */
package org.ralrivo.app.util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class NotificationCenter
{
    private static NotificationCenter mSingleton = null;
    synchronized public static NotificationCenter get() {
        if (mSingleton == null) {
            mSingleton = new NotificationCenter();
        }
        return mSingleton;
    }
    
    /**
     * One registration; a null source accepts notifications from any sender.
     */
    private static class ObserverEntry {
        Observer observer;
        Object source;
    }
    
    // name->vector<ObserverEntry>
    private Hashtable mNameToVector = new Hashtable();
    /**
     * Entries registered with a null name, checked on every notification.
     */
    private Vector mWildcards = new Vector();
    
    
    public void addObserver(Observer observer, String notificationName, Object source)
    {
        synchronized (this) {
            Vector vector = null;
            
            if (notificationName == null) {
                vector = mWildcards;
            } else {
                vector = (Vector) mNameToVector.get(notificationName);
                if (vector == null) {
                    vector = new Vector();
                    mNameToVector.put(notificationName, vector);
                }
            }
            
            ObserverEntry entry = new ObserverEntry();
            entry.observer = observer;
            entry.source = source;
            // Duplicates are not filtered, so registering twice means two calls per matching
            // notification.
            vector.addElement(entry);
        }
    }
    
    public void removeObserver(Observer observer)
    {
        synchronized (this) {
            // Removes every registration of this observer, under all names and as a wildcard,
            // comparing by reference.
            Enumeration e = mNameToVector.keys();
            
            while (e.hasMoreElements()) {
                String name = (String) e.nextElement();
                removeObserver(observer, (Vector) mNameToVector.get(name));
            }
            
            removeObserver(observer, mWildcards);
        }
    }

    private void removeObserver(Observer observer, Vector vector)
    {
        for (int i = 0; i != vector.size(); i++) {
            ObserverEntry entry = (ObserverEntry) vector.elementAt(i);
            
            if (entry.observer == observer) {
                vector.removeElementAt(i);
                // Stepping back after a removal keeps the element that slid into index i from
                // being skipped.
                i--;
            }
        }
    }
    
    public void notifyOnUiThread(final String notificationName, final Object source)
    {
        // The callbacks run from this copy, so observers removed after this call still receive
        // this notification.
        final Vector toCall = new Vector();
        
        synchronized (this) {
            Vector vector = (Vector) mNameToVector.get(notificationName);
            
            if (vector != null) {
                for (int i = 0; i != vector.size(); i++) {
                    ObserverEntry entry = (ObserverEntry) vector.elementAt(i);
                    // an entry without a source wants every sender,
                    // otherwise only notifications from its own source
                    if (entry.source == null || entry.source == source) {
                        toCall.addElement(entry);
                    }
                }
            }
            
            // also notify wildcard'ed observers
            for (int i = 0; i != mWildcards.size(); i++) {
                ObserverEntry entry = (ObserverEntry) mWildcards.elementAt(i);
                // An observer registered both under this name and as a wildcard is called once per
                // entry.
                if (entry.source == null || entry.source == source) {
                    toCall.addElement(entry);
                }
            }
            
            // Only the posting happens under the lock; observe runs later on the main thread
            // without it, so observers may add or remove registrations there.
            ThreadUtils.get().runOnUiThread(new Runnable() {
                public void run() {
                    for (int i = 0; i != toCall.size(); i++) {
                        ObserverEntry entry = (ObserverEntry) toCall.elementAt(i);
                        entry.observer.observe(notificationName, source);
                    }
                }
            });
        }
    }
    
    public interface Observer
    {
        public void observe(String notificationName, Object source);
    }
}
