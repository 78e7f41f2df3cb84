/*
 * Stand-in role (not part of the app): an M3U playlist server. /m3u/<name>.m3u serves the playlist
 * stubs/data/m3u/<name>.m3u with "{base}" replaced by the stand-in's own address; any other file
 * under /m3u/ that a served playlist names is a stream and gets the sample clip of its extension
 * from stubs/data/media.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

final class M3uRole {
  private M3uRole() {}

  static void register(StandIn standIn) {
    standIn.route("/m3u/", exchange -> serve(standIn, exchange));
  }

  private static void serve(StandIn standIn, HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    String name = path.substring("/m3u/".length());
    Path dir = standIn.dataDir().resolve("m3u");
    if (name.matches("[a-z0-9_-]+\\.m3u")) {
      Path file = dir.resolve(name);
      if (Files.isRegularFile(file)) {
        StandIn.send(exchange, 200, MediaRole.contentType(name),
            playlist(file, base(exchange)).getBytes(StandardCharsets.UTF_8));
        return;
      }
    } else if (named(dir, path, base(exchange))) {
      Path sample = standIn.dataDir().resolve("media").resolve("sample" + name.replaceAll("^.*(\\.[a-z0-9]+)$", "$1"));
      if (Files.isRegularFile(sample)) {
        StandIn.send(exchange, 200, MediaRole.contentType(sample.toString()), Files.readAllBytes(sample));
        return;
      }
    }
    StandIn.send(exchange, 404, "text/plain", "not found".getBytes());
  }

  /** Whether a playlist in dir names this path, relative to its own URL or absolute. */
  private static boolean named(Path dir, String path, String base) throws IOException {
    try (var files = Files.list(dir)) {
      for (Path file : (Iterable<Path>) files::iterator) {
        URI playlistUri = URI.create(base + "/m3u/" + file.getFileName());
        for (String line : playlist(file, base).split("\n")) {
          if (line.isBlank() || line.startsWith("#")) continue;
          if (path.equals(playlistUri.resolve(line.trim()).getPath())) return true;
        }
      }
    }
    return false;
  }

  private static String playlist(Path file, String base) throws IOException {
    return StandIn.readData(file).replace("{base}", base);
  }

  private static String base(HttpExchange exchange) {
    return "http://" + exchange.getRequestHeaders().getFirst("Host");
  }
}
