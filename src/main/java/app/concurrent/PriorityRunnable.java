/*
 * Runs a wrapped task with a behaviour picked by mode: mode 0 first sets the current thread to
 * priority 0, the default; mode 1 logs and swallows any Exception the task throws; other modes
 * just run it. toString forwards to the task only in mode 2.
 */
package app.concurrent;

import android.os.Process;

import android.util.Log;

public final class PriorityRunnable implements Runnable {
    public final int mode;
    public final Runnable runnable;

    public PriorityRunnable(Runnable runnable, int mode) {
        this.mode = mode;
        this.runnable = runnable;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                Process.setThreadPriority(0);
                this.runnable.run();
                return;
            case 1:
                try {
                    this.runnable.run();
                    return;
                } catch (Exception e) {
                    Log.e("Executor", "Background execution failure.", e);
                    return;
                }
            default:
                this.runnable.run();
                return;
        }
    }

    @Override
    public String toString() {
        switch (this.mode) {
            case 2:
                return this.runnable.toString();
            default:
                return super.toString();
        }
    }
}
