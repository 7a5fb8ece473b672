// Stand-in for the web portal that the plant posts to and takes commands from (and, on port 80, for the
// weather service): an HTTP server on 127.0.0.1 that records every request and answers each page with
// the reply a test set (default "200").
package devices;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class WebPortal {
	/** One request: page path with its query, and the body posted. */
	public static final class Request {
		public final String page;
		public final String body;

		Request(String page, String body) {
			this.page = page;
			this.body = body;
		}
	}

	public final List<Request> requests = new CopyOnWriteArrayList<>();
	private final Map<String, byte[]> replies = new ConcurrentHashMap<>();
	private final HttpServer server;

	public WebPortal() throws Exception {
		this(0);
	}

	/** On the given port (0: any free one). */
	public WebPortal(int port) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			String query = ex.getRequestURI().getRawQuery();
			requests.add(new Request(query == null ? path : path + "?" + query, new String(ex.getRequestBody().readAllBytes())));
			byte[] reply = replies.getOrDefault(path, "200".getBytes());
			ex.sendResponseHeaders(200, reply.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(reply);
			}
		});
		server.start();
	}

	/** The address of a page of this portal, e.g. url("/gcop/api_data.php"). */
	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** What the page (its path, e.g. "/gcop/api_data.php") answers from now on. */
	public void reply(String page, String body) {
		reply(page, body.getBytes());
	}

	public void reply(String page, byte[] body) {
		replies.put(page, body);
	}

	/** Requests whose path (with its query) starts with the given one. */
	public List<Request> to(String path) {
		List<Request> found = new CopyOnWriteArrayList<>();
		for (Request r : requests) if (r.page.startsWith(path)) found.add(r);
		return found;
	}
}
