/*
 * Stand-in role (not part of the app): serves the small media and poster files under
 * stubs/data/media at /media/<file>, the files the other roles' answers point at.
 */
package standin;

import java.nio.file.Files;
import java.nio.file.Path;

final class MediaRole {
  private MediaRole() {}

  static void register(StandIn standIn) {
    standIn.route("/media/", exchange -> {
      String name = exchange.getRequestURI().getPath().substring("/media/".length());
      Path file = standIn.dataDir().resolve("media").resolve(name).normalize();
      if (name.isEmpty() || name.contains("..") || !Files.isRegularFile(file)) {
        StandIn.send(exchange, 404, "text/plain", "not found".getBytes());
        return;
      }
      StandIn.send(exchange, 200, contentType(name), Files.readAllBytes(file));
    });
  }

  static String contentType(String name) {
    if (name.endsWith(".png")) return "image/png";
    if (name.endsWith(".m3u8")) return "application/vnd.apple.mpegurl";
    if (name.endsWith(".ts")) return "video/mp2t";
    if (name.endsWith(".mp4")) return "video/mp4";
    if (name.endsWith(".mp3")) return "audio/mpeg";
    if (name.endsWith(".m3u")) return "audio/x-mpegurl";
    return "application/octet-stream";
  }
}
