/*
 * Stand-in for the trace server that Trace uploads its log to (TRACE_URL can't be reached here).
 * It listens on 127.0.0.1 at the port given (0: any free one), takes each upload as Trace sends
 * it (DataOutputStream.writeChars, so UTF-16), prints it decoded, keeps it and answers 200.
 * Start: java stubs/host/standin/TraceServer.java PORT
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TraceServer {
	public final List<String> logs = new CopyOnWriteArrayList<>();
	private final HttpServer server;

	public TraceServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			String log = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_16BE);
			logs.add(log);
			System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n" + log);
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/ue/upload.aspx";
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		System.out.println("trace server at " + new TraceServer(Integer.parseInt(args[0])).url());
	}
}
