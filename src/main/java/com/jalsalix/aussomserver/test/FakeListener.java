package com.jalsalix.aussomserver.test;

import com.aussom.Environment;
import com.aussom.types.AussomBool;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;
import com.jalsalix.aussomserver.listener.ClientListenerInt;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * In-memory test fake for {@link ClientListenerInt} whose lifecycle and
 * failure behavior can be primed either through Aussom-callable methods —
 * {@link #setName(Environment, ArrayList)}, {@link #setFailOnStart(Environment, ArrayList)}
 * — or through plain Java helpers. {@code start()} blocks until
 * {@code stop()} is called.
 *
 * <p>Counters and state live in {@link AtomicInteger}/{@link AtomicBoolean} so
 * Java code can read them directly without going through the Aussom
 * dispatch path.
 */
public class FakeListener implements ClientListenerInt {

    /**
     * Stays "fake" until setName or overrideName changes it.
     */
    private String name = "fake";

    private final AtomicInteger startCount = new AtomicInteger();
    private final AtomicInteger stopCount = new AtomicInteger();
    private final AtomicBoolean failOnStart = new AtomicBoolean(false);
    private final AtomicInteger failAttemptsLeft = new AtomicInteger(0);

    /**
     * Volatile so isRunning and getIsRunning on other threads see the value written under the
     * lock.
     */
    private volatile boolean running = false;
    private final Object lock = new Object();

    /**
     * Sets the listener's name. Returns the calling object for chaining.
     *
     * @param env the aussomServerAppEnv context.
     * @param args expects args.get(0) to be an AussomString. Anything else is
     *             ignored and the existing name is preserved.
     */
    public AussomType setName(Environment env, ArrayList<AussomType> args) {
        // An empty arg list or a non-string first arg leaves the name unchanged.
        if (!args.isEmpty() && args.get(0) instanceof AussomString)
            this.name = ((AussomString)args.get(0)).str();
        return env.getClassInstance();
    }

    /**
     * Returns the listener's current name as an AussomString.
     */
    public AussomType getListenerName(Environment env, ArrayList<AussomType> args) {
        return new AussomString(this.name);
    }

    /**
     * Configures the failure behavior of the next {@code start()} call(s).
     *
     * <p>args.get(0): boolean — when true, the next start attempt(s) will throw.
     * <p>args.get(1): int — how many start attempts will fail before succeeding.
     *
     * @param env the aussomServerAppEnv context.
     * @param args expects (AussomBool failOnStart, AussomInt failAttemptsLeft).
     */
    public AussomType setFailOnStart(Environment env, ArrayList<AussomType> args) {
        // Each arg is applied on its own. A missing or wrong-typed arg leaves its setting as it
        // was, so passing only (true) keeps the previous attempt count.
        if (args.size() >= 1 && args.get(0) instanceof AussomBool)
            this.failOnStart.set(((AussomBool)args.get(0)).getValue());
        if (args.size() >= 2 && args.get(1) instanceof AussomInt)
            this.failAttemptsLeft.set((int)((AussomInt)args.get(1)).getValue());
        return env.getClassInstance();
    }

    public AussomType getStartCount(Environment env, ArrayList<AussomType> args) {
        return new AussomInt(this.startCount.get());
    }

    public AussomType getStopCount(Environment env, ArrayList<AussomType> args) {
        return new AussomInt(this.stopCount.get());
    }

    public AussomType getIsRunning(Environment env, ArrayList<AussomType> args) {
        return new AussomBool(this.running);
    }

    /**
     * Java-side helper to prime failure mode without dispatching through
     * Aussom.
     */
    public void primeFailMode(boolean fail, int attempts) {
        this.failOnStart.set(fail);
        this.failAttemptsLeft.set(attempts);
    }

    public void overrideName(String n) {
        this.name = n;
    }

    /**
     * Java-side reads that skip Aussom dispatch.
     */
    public int startCount() { return this.startCount.get(); }
    public int stopCount() { return this.stopCount.get(); }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public void start() throws Exception {
        // Counted before the failure check, so failed attempts count too. After
        // primeFailMode(true, 2), three starts give two throws, then a block, and startCount 3.
        this.startCount.incrementAndGet();

        if (this.failOnStart.get()) {
            // This returns the value before the decrement and keeps going below zero. Once the
            // attempts run out, starts proceed even though failOnStart stays true. With 0 attempts
            // no start fails.
            int remaining = this.failAttemptsLeft.getAndDecrement();
            if (remaining > 0) {
                throw new Exception("FakeListener[" + this.name + "] forced failure");
            }
        }

        // Park on an internal lock until stop() flips the flag and notifies.
        synchronized (this.lock) {
            // If stop() ran before this point, the flag is set again here and start() blocks until
            // the next stop().
            this.running = true;
            // The loop re-checks after every wakeup, so only a stop() that clears the flag
            // releases start(). wait() gives up the lock so stop() can enter.
            while (this.running) {
                this.lock.wait();
            }
        }
    }

    @Override
    public void stop() {
        // Counted on every call, even when nothing is running.
        this.stopCount.incrementAndGet();
        synchronized (this.lock) {
            this.running = false;
            this.lock.notifyAll();
        }
    }

    @Override
    public boolean isRunning() {
        return this.running;
    }
}
