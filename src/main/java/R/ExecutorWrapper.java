/*
 * Executor whose mode picks the thread: mode 0 runs each task at once on the caller's thread, and
 * any other mode hands it to the shared io executor from AppContainer.
 */
package R;

import java.util.concurrent.Executor;

import tasks.AppContainer;

public final class ExecutorWrapper implements Executor {
    public final int mode;

    public ExecutorWrapper(int mode) {
        this.mode = mode;
    }

    @Override
    public final void execute(Runnable r) {
        switch (this.mode) {
            case 0:
                r.run();
                return;
            default:
                AppContainer.getInstance().executors.io.execute(r);
                return;
        }
    }
}
