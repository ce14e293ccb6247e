package dalvavan.player.android;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Runs construct() on a background thread once start() is called. When it is done, normally,
 * by failure or by cancel, finished() is run through invokeLater, on the UI thread unless a
 * subclass says otherwise.
 */
public abstract class AbstractWorker<T> {

	private final FutureTask<T> task = new FutureTask<T>(new Callable<T>() {
		@Override
		public T call() throws Exception {
			return construct();
		}
	}) {
		@Override
		protected void done() {
			invokeLater(new Runnable() {
				@Override
				public void run() {
					finished();
				}
			});
		}
	};

	/**
	 * The work, run on the background thread.
	 */
	protected abstract T construct() throws Exception;

	/**
	 * Called through invokeLater once the work is done or cancelled.
	 */
	protected void finished() {
	}

	/**
	 * Runs the runnable on the UI thread.
	 */
	protected void invokeLater(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	public void start() {
		new Thread(task).start();
	}

	/**
	 * The result of construct(). Throws CancellationException once cancelled, and
	 * ExecutionException wrapping whatever construct() threw.
	 */
	public T get() throws InterruptedException, ExecutionException {
		return task.get();
	}

	public boolean isDone() {
		return task.isDone();
	}

	public boolean isCancelled() {
		return task.isCancelled();
	}

	/**
	 * Returns false if the work has already finished or been cancelled.
	 */
	public boolean cancel(boolean mayInterruptIfRunning) {
		return task.cancel(mayInterruptIfRunning);
	}
}
