/*
 * Thread factory that gives every thread the same name and wraps each task in a PriorityRunnable
 * of mode 0, which resets the thread to default priority before the task runs.
 */
package app.concurrent;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
    public final ThreadFactory defaultFactory = Executors.defaultThreadFactory();
    public final String name;

    public NamedThreadFactory(String name) {
        this.name = name;
    }

    @Override
    public final Thread newThread(Runnable r) {
        Thread thread = this.defaultFactory.newThread(new PriorityRunnable(r, 0));
        thread.setName(this.name);
        return thread;
    }
}
