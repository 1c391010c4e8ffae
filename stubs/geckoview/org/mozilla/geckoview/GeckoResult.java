/*
 * Stand-in for GeckoView's GeckoResult (the browser engine is not served by any registry reached
 * here): a value or an error that completes once. Listeners run on the completing thread, at once
 * when the result is already complete.
 */
package org.mozilla.geckoview;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class GeckoResult<T> {
    private boolean done;
    private T value;
    private Throwable error;
    private final List<Runnable> listeners = new ArrayList<>();

    public static <U> GeckoResult<U> fromValue(U value) {
        GeckoResult<U> r = new GeckoResult<>();
        r.complete(value);
        return r;
    }

    public void complete(T value) { settle(value, null); }

    public void completeExceptionally(Throwable error) { settle(null, error); }

    private void settle(T v, Throwable e) {
        List<Runnable> run;
        synchronized (this) {
            if (done) throw new IllegalStateException("result already completed");
            done = true;
            value = v;
            error = e;
            run = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (Runnable l : run) l.run();
    }

    /** Calls onValue or onError once the result completes. */
    public void accept(Consumer<T> onValue, Consumer<Throwable> onError) {
        Runnable l = () -> {
            if (error == null) { if (onValue != null) onValue.accept(value); }
            else if (onError != null) onError.accept(error);
        };
        synchronized (this) {
            if (!done) { listeners.add(l); return; }
        }
        l.run();
    }

    /** The value once completed with one; null while pending or after an error. */
    public synchronized T poll() { return value; }

    public synchronized boolean isDone() { return done; }
}
