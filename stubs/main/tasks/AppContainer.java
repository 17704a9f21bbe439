/* Stand-in for an obfuscated singleton whose io executor R/ExecutorWrapper.java runs tasks on. */
package tasks;

import java.util.concurrent.Executor;

public final class AppContainer {
    private static final AppContainer INSTANCE = new AppContainer();

    public final ExecutorGroup executors = new ExecutorGroup();

    public static AppContainer getInstance() {
        return INSTANCE;
    }

    public static final class ExecutorGroup {
        public final Executor io = java.util.concurrent.Executors.newCachedThreadPool();
    }
}
