/*
 * Decides when a reload gate may close: it stays open while any sink configuration is in progress
 * or while any processor it tracks is still reachable.
 */
package net.renvezo.galaxydownmixervector;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/** Tracks sink configurations in progress and live appended processors so the gate can be retired. */
final class ReloadGate {
    /**
     * False until open, and again after retire; while false, enter refuses.
     */
    private boolean accepting;
    private int configuring;
    private final ArrayList<WeakReference<Object>> proxies = new ArrayList<>();

    synchronized void open() { accepting = true; }

    boolean enter() {
        synchronized (this) {
            if (!accepting) return false;
            configuring++;
            return true;
        }
    }

    /**
     * Must pair with each successful enter, or retire never succeeds.
     */
    synchronized void leave() { configuring--; }

    /**
     * Weak references let retire proceed once the processors are garbage collected, without this
     * gate keeping them alive.
     */
    synchronized void track(Object... values) {
        proxies.removeIf(reference -> reference.get() == null);
        for (Object value : values) proxies.add(new WeakReference<>(value));
    }

    /**
     * Succeeds once, and only when the gate is open, every enter has its leave, and no tracked
     * processor remains.
     */
    boolean retire() {
        synchronized (this) {
            proxies.removeIf(reference -> reference.get() == null);
            if (!accepting || configuring != 0 || !proxies.isEmpty()) return false;
            accepting = false;
            return true;
        }
    }
}
