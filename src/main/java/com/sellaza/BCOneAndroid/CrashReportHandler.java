package com.sellaza.BCOneAndroid;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Wraps the previous default handler so the platform's crash handling still runs after this one.
 */
public class CrashReportHandler implements Thread.UncaughtExceptionHandler {

	private Thread.UncaughtExceptionHandler previousHandler;

	/**
	 * @param previousHandler
	 *            previous crash handler that will be called at the end of the
	 *            error handling.
	 */
	public CrashReportHandler(Thread.UncaughtExceptionHandler previousHandler) {
		this.previousHandler = previousHandler;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		// capture the stack trace as text
		StringWriter stackTraceString = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stackTraceString);
		e.printStackTrace(printWriter);

		String stackTrace = stackTraceString.toString();
		printWriter.close();

		// call the previous handler if it exists (to keep current behavior for example)
		if (previousHandler != null) {
			// Without a previous handler the exception stops here and nothing more happens.
			previousHandler.uncaughtException(thread, e);
		}
	}

}
