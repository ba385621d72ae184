/*
 * Runs tasks either on a two-thread background pool or on the main thread's message queue. It also
 * reports whether the caller is on the main thread.
 */
package tree;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AppExecutor extends TaskRunner {

    private ExecutorService backgroundPool = Executors.newFixedThreadPool(2);

    /**
     * Created lazily by the first executeDelayed call. Being volatile, and created under
     * handlerLock with a second null check, means every caller shares one handler.
     */
    private volatile Handler mainHandler;
    private final Object handlerLock = new Object();

    @Override
    public void execute(Runnable task)
    {
        backgroundPool.execute(task);
    }

    @Override
    public void executeDelayed(Runnable task) {
        if(mainHandler == null) {
            synchronized(handlerLock) {
                if(mainHandler == null) {
                    mainHandler = new Handler(Looper.getMainLooper());
                }
            }
        }

        mainHandler.post(task);
    }

    @Override
    public boolean isBusy() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }
}
