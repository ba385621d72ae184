/*
 * Abstract contract for running Runnables immediately or delayed, and for reporting whether the
 * runner is busy.
 */
package tree;

public abstract class TaskRunner {

    public abstract void executeDelayed(final Runnable runnable);
    public abstract void execute(final Runnable runnable);
    public abstract boolean isBusy();
}
