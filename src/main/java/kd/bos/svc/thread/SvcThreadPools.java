/*
 * Runs background tasks on one shared cached pool of daemon threads named svc-pool-N. execute
 * copies the caller's RequestContext, installs the copy in the worker before the task runs and
 * clears it afterwards. Runtime exceptions are logged with the task type rather than thrown.
 */
package kd.bos.svc.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 共享的后台线程池，任务在提交者的请求上下文中运行
 */
public class SvcThreadPools {

	private static final Log log = LogFactory.getLog(SvcThreadPools.class);

	private static final AtomicInteger THREAD_NO = new AtomicInteger();

	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
		Thread thread = new Thread(r, "svc-pool-" + THREAD_NO.incrementAndGet());
		thread.setDaemon(true);
		return thread;
	});

	public static void execute(Runnable task, SvcTaskType taskType) {
		RequestContext current = RequestContext.get();
		RequestContext ctx = current == null ? null : current.copy();
		EXECUTOR.execute(() -> {
			RequestContext.set(ctx);
			try {
				task.run();
			} catch (RuntimeException e) {
				log.error(taskType + " task error", e);
			} finally {
				// Pooled threads are reused, so without this one task's context would leak into
				// the next task.
				RequestContext.set(null);
			}
		});
	}
}
