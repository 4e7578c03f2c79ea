/*
 * Serves Server-Sent Events streams. A GET whose Accept header is exactly text/event-stream gets
 * an EventSource from the subclass and a flushed text/event-stream response. A Jetty continuation
 * is then suspended for up to an hour, so the connection stays open after doGet returns. An
 * EventSourceWriter wraps that response, is handed to the EventSource through onOpen, and writes
 * events under its own lock. The same writer is the heartbeat task on a shared scheduled executor
 * created in init and shut down in destroy. Each run writes a blank line and reschedules itself
 * until a write fails or close is called.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.evvera.common.utils.TaskExecutors;

public abstract class AbstractEventSourceServlet extends HttpServlet {

	private static final Logger LOG = Logger.getLogger(AbstractEventSourceServlet.class.getName());

	private static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * Each field line ends in CRLF, and an extra CRLF after the data lines ends one event.
	 */
	private static final byte[] CRLF = { 13, 10 };

	private static final byte[] EVENT_PREFIX;

	private static final byte[] DATA_PREFIX;

	private static final byte[] FIELD_SEPARATOR;
	static {
		// String.getBytes with a charset name declares the checked UnsupportedEncodingException,
		// so it is rethrown unchecked; UTF-8 is a standard charset present on every JVM.
		try {
			EVENT_PREFIX = "event: ".getBytes(UTF8.name());
			DATA_PREFIX = "data: ".getBytes(UTF8.name());
			FIELD_SEPARATOR = ": ".getBytes(UTF8.name());
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	private ScheduledExecutorService heartBeatExecutor;
	/**
	 * Seconds between heartbeats: 5 unless the servlet init parameter heartBeatPeriod is set. A
	 * non-integer value makes Integer.parseInt throw from init.
	 */
	private int heartBeatPeriod = 5; // In seconds

	@Override
	public void init() {
		final String heartBeat = getServletConfig().getInitParameter("heartBeatPeriod");
		if (heartBeat != null) heartBeatPeriod = Integer.parseInt(heartBeat);
		heartBeatExecutor = TaskExecutors.newScheduledExecutor("EventSourceServlet-HeartBeat");
	}

	@Override
	public void destroy() {
		if (heartBeatExecutor != null) heartBeatExecutor.shutdown();
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		Enumeration<String> acceptTypes = request.getHeaders("Accept");
		while (acceptTypes.hasMoreElements()) {
			String acceptType = acceptTypes.nextElement();
			if (acceptType.equals("text/event-stream")) {
				EventSource eventSource = createEventSource(request);
				if (eventSource == null) {
					response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
					return;
				}
				// Headers are flushed before suspending so the client sees the 200 event-stream
				// response at once; the continuation then keeps the response open for 3600000 ms
				// (one hour) after doGet returns.
				sendEventStreamHeaders(request, response);
                org.eclipse.jetty.continuation.Continuation continuation = org.eclipse.jetty.continuation.ContinuationSupport.getContinuation(request);
                continuation.setTimeout(3600000);
                continuation.suspend(response);
				// The first heartbeat is scheduled before the sink is registered, so the
				// connection gets keep-alives even if the EventSource never sends anything.
				EventSourceWriter writer = new EventSourceWriter(eventSource, continuation);
				writer.scheduleHeartBeat();
				registerSink(eventSource, writer);
				return;
			}
		}

		super.doGet(request, response);
	}

	protected abstract EventSource createEventSource(HttpServletRequest request);

	protected void sendEventStreamHeaders(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.setStatus(HttpServletResponse.SC_OK);
		response.setCharacterEncoding(UTF8.name());
		response.setContentType("text/event-stream");
		response.addHeader("Connection", "close");
		response.flushBuffer();
	}

	protected void registerSink(EventSource eventSource, EventSource.Emitter emitter) {
		eventSource.onOpen(emitter);
	}

	/**
	 * Emitter bound to one suspended response. Every write and the closed flag are guarded by the
	 * writer's own monitor, so heartbeats from the executor thread and events from other threads
	 * cannot interleave within one event.
	 */
	protected class EventSourceWriter implements EventSource.Emitter, Runnable {

		private final EventSource eventSource;

		private final org.eclipse.jetty.continuation.Continuation connection;

		private final OutputStream out;

		private Future<?> heartBeatTask;
		private boolean closed;

		public EventSourceWriter(EventSource eventSource, org.eclipse.jetty.continuation.Continuation connection) throws IOException {
			this.eventSource = eventSource;
			this.connection = connection;
			this.out = connection.getServletResponse().getOutputStream();
		}

		@Override
		public void sendEvent(final String event, final String data) throws IOException {
			synchronized (this) {
				if (closed) {
					return;
				}

				try {
					out.write(getEventPrefix());
					out.write(event.getBytes(UTF8.name()));
					out.write(CRLF);
					sendData(data);
				} catch (NullPointerException e) {
				}
			}
		}

		public void sendData(final String data) throws IOException {
			synchronized (this) {
				if (closed) {
					return;
				}
				// BufferedReader.readLine splits on \n, \r or \r\n, so each line becomes its own
				// "data: " field. Empty data produces no data line, only the terminating CRLF.
				BufferedReader reader = new BufferedReader(new StringReader(data));
				String line;
				while ((line = reader.readLine()) != null) {
					out.write(DATA_PREFIX);
					out.write(line.getBytes(UTF8.name()));
					out.write(CRLF);
				}
				out.write(CRLF);
				flush();
			}
		}

		@Override
		public void run() {
			try {
				synchronized (this) {
					out.write('\r');
					flush();
					out.write('\n');
					flush();
				}
				scheduleHeartBeat();
			} catch (IOException e) {
				close();
				eventSource.onClose();
			}
		}

		protected void flush() throws IOException {
			connection.getServletResponse().flushBuffer();
		}

		/**
		 * Marks the writer closed so later writes and scheduling are skipped, cancels the pending
		 * heartbeat without interrupting it, and completes the continuation to end the response.
		 */
		public void close() {
			synchronized (this) {
				closed = true;
				heartBeatTask.cancel(false);
				connection.complete();
			}
		}

		/**
		 * Schedules only while open, which is what ends the heartbeat chain once close has run.
		 */
		private void scheduleHeartBeat() {
			synchronized (this) {
				if (!closed) {
					heartBeatTask = heartBeatExecutor.schedule(this, heartBeatPeriod, TimeUnit.SECONDS);
				}
			}
		}
	}

	static byte[] getEventPrefix() {
		return EVENT_PREFIX;
	}
}
