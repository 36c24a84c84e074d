/*
 * Stand-in for the maker's RepeatingThread, whose library no registry serves: a small working
 * replacement with only the members this project calls.
 */
package de.braretix.kafka.client;

import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;

/**
 * Runs a body again and again on its own thread, started by the constructor, until
 * {@link #cancel()}.
 */
public class RepeatingThread {

    private final Thread _thread;

    private volatile boolean _cancelled = false;

    private volatile @Nullable Consumer<Throwable> _onException;

    private volatile @Nullable Runnable _onFinish;

    public RepeatingThread(final String name, final Runnable body) {
        _thread = new Thread(() -> {
            while (!_cancelled) {
                try {
                    body.run();
                } catch (final Throwable e) {
                    final Consumer<Throwable> onException = _onException;
                    if (onException != null) {
                        onException.accept(e);
                    }
                }
            }
        }, name);
        _thread.start();
    }

    /**
     * Receives what a run throws; the loop goes on.
     */
    public RepeatingThread onException(final Consumer<Throwable> onException) {
        _onException = onException;
        return this;
    }

    /**
     * Runs when the thread is cancelled, before it is interrupted.
     */
    public RepeatingThread onFinish(final Runnable onFinish) {
        _onFinish = onFinish;
        return this;
    }

    public RepeatingThread setPriority(final int priority) {
        _thread.setPriority(priority);
        return this;
    }

    public void cancel() {
        _cancelled = true;
        final Runnable onFinish = _onFinish;
        if (onFinish != null) {
            onFinish.run();
        }
        _thread.interrupt();
    }
}
