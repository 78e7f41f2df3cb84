/*
 * Stand-in for the outside servers of the VelviLin TV app (not part of the app): one small HTTP
 * server on a loopback port that plays each server the app talks to, computing its answers from
 * each request and from the data files in stubs/data. Each role lives in its own file and
 * registers its routes here. Started by stubs/run, or in-process by the tests.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class StandIn {
  /** One request as the stand-in saw it: method, path, query and the request headers. */
  public record Request(String method, String path, Map<String, String> query, Map<String, String> headers) {}

  private final HttpServer server;
  private final Path dataDir;
  private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());

  private StandIn(int port, Path dataDir) throws IOException {
    this.dataDir = dataDir;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.setExecutor(Executors.newCachedThreadPool());
    MediaRole.register(this);
    StalkerRole.register(this);
    BackendRole.register(this);
    XtreamRole.register(this);
    M3uRole.register(this);
  }

  public static StandIn start(int port, Path dataDir) throws IOException {
    StandIn standIn = new StandIn(port, dataDir);
    standIn.server.start();
    return standIn;
  }

  public void stop() {
    server.stop(0);
  }

  public int port() {
    return server.getAddress().getPort();
  }

  /** http://127.0.0.1:port, the root every role's routes hang from. */
  public String baseUrl() {
    return "http://127.0.0.1:" + port();
  }

  public Path dataDir() {
    return dataDir;
  }

  /** The requests seen so far, oldest first. */
  public List<Request> requests() {
    synchronized (requests) {
      return new ArrayList<>(requests);
    }
  }

  /** Registers a route; every request is recorded before the handler answers it. */
  void route(String path, HttpHandler handler) {
    server.createContext(path, exchange -> {
      try {
        requests.add(new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
            query(exchange), headers(exchange)));
        handler.handle(exchange);
      } catch (RuntimeException e) {
        send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
      } finally {
        exchange.close();
      }
    });
  }

  static Map<String, String> query(HttpExchange exchange) {
    Map<String, String> out = new LinkedHashMap<>();
    String raw = exchange.getRequestURI().getRawQuery();
    if (raw == null || raw.isEmpty()) return out;
    for (String pair : raw.split("&")) {
      int eq = pair.indexOf('=');
      String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
      out.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
    }
    return out;
  }

  static Map<String, String> headers(HttpExchange exchange) {
    Map<String, String> out = new LinkedHashMap<>();
    exchange.getRequestHeaders().forEach((k, v) -> out.put(k.toLowerCase(), String.join(",", v)));
    return out;
  }

  static String body(HttpExchange exchange) throws IOException {
    return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
  }

  static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", contentType);
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    if (body.length > 0) {
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    }
  }

  static void sendJson(HttpExchange exchange, int status, String json) throws IOException {
    send(exchange, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
  }

  static String readData(Path file) throws IOException {
    return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
  }

  /** Runs the stand-in until killed: stubs/run [port] (default 8089). */
  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
    Path data = Paths.get(args.length > 1 ? args[1] : "stubs/data");
    StandIn standIn = start(port, data);
    System.out.println("stand-in listening on " + standIn.baseUrl());
    Thread.currentThread().join();
  }
}
