/*
 * Observer lists are created per name on first use, under the instance lock, and are never
 * removed. Each list is copy-on-write, so trigger iterates a snapshot, and an observer registered
 * during a dispatch is first called on the next trigger. Every observer receives an empty data
 * map.
 */
package com.jallafen.android.common.services;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * In-process publish/subscribe keyed by message name. trigger calls every observer registered
 * for the name on the calling thread, which may be a network thread.
 */
public class Messenger {

    public interface Observer {
        void handleMessage(String messageName, Map<String, ?> data);
    }

    private static Messenger instance;

    private final Map<String, List<Observer>> observers = new HashMap<>();

    public static synchronized Messenger getInstance() {
        if (instance == null) {
            instance = new Messenger();
        }

        return instance;
    }

    public void register(String messageName, Observer observer) {
        observersFor(messageName).add(observer);
    }

    public void trigger(String messageName) {
        for (Observer observer : observersFor(messageName)) {
            observer.handleMessage(messageName, Collections.<String, Object>emptyMap());
        }
    }

    /**
     * Synchronized because register and trigger may come from several threads onto one HashMap; a
     * trigger for a name nobody registered leaves an empty list behind.
     */
    private synchronized List<Observer> observersFor(String messageName) {
        List<Observer> list = observers.get(messageName);

        if (list == null) {
            list = new CopyOnWriteArrayList<>();
            observers.put(messageName, list);
        }

        return list;
    }
}
