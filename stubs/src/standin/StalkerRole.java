/*
 * Stand-in role (not part of the app): a Stalker middleware portal under /stalker_portal. Every
 * call is GET /stalker_portal/server/load.php?type=…&action=…, answered as {"js": …}; the MAC comes
 * in the "mac" cookie and, after the handshake, the token as "Authorization: Bearer …" (calls
 * without a token it issued to that MAC get 401). The catalogue is read from stubs/data/stalker;
 * favourites are kept per MAC; create_link answers links under /stalker_portal/stream/, which this
 * role serves (the sample MPEG-TS clip, or for VOD the 60 s movie clip with English subtitles; a
 * play_token it never issued gets 403, as an expired link). MACs listed in macs.txt are refused,
 * answer HTML, are busy (429), page short, etc.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.Reader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

final class StalkerRole {
  private final Path dir;
  /** Token issued at handshake -> the MAC it was issued to. */
  private final Map<String, String> tokens = new ConcurrentHashMap<>();
  private final Map<String, List<String>> favourites = new ConcurrentHashMap<>();
  private final Set<String> playTokens = ConcurrentHashMap.newKeySet();

  private StalkerRole(StandIn standIn) {
    this.dir = standIn.dataDir().resolve("stalker");
  }

  static void register(StandIn standIn) {
    StalkerRole role = new StalkerRole(standIn);
    standIn.route("/stalker_portal/server/load.php", role::load);
    // The portal lives only under the mount: the server root has none (clients probe it).
    standIn.route("/server/", exchange -> StandIn.send(exchange, 404, "text/plain", new byte[0]));
    standIn.route("/stalker_portal/stream/", exchange -> {
      String token = StandIn.query(exchange).get("play_token");
      if (token != null && !role.playTokens.contains(token)) {
        StandIn.send(exchange, 403, "text/plain", "Link expired".getBytes(StandardCharsets.UTF_8));
        return;
      }
      String kind = exchange.getRequestURI().getPath().substring("/stalker_portal/stream/".length()).replaceFirst("/.*", "");
      boolean movie = kind.equals("vod") || kind.equals("direct");
      StandIn.send(exchange, 200, movie ? "video/mp4" : "video/mp2t",
          Files.readAllBytes(standIn.dataDir().resolve(movie ? "media/movie.mp4" : "media/sample.ts")));
    });
  }

  private void load(HttpExchange exchange) throws IOException {
    Map<String, String> q = StandIn.query(exchange);
    String mac = cookie(exchange, "mac");
    String[] rule = rule(mac);
    switch (rule[0]) {
      case "nonjson" -> {
        StandIn.send(exchange, 200, "text/html", "<html><body>Portal maintenance</body></html>".getBytes(StandardCharsets.UTF_8));
        return;
      }
      case "busy" -> {
        exchange.getResponseHeaders().set("Retry-After", rule[1]);
        StandIn.send(exchange, 429, "text/plain", "Too many requests".getBytes(StandardCharsets.UTF_8));
        return;
      }
      case "slow" -> sleep(Long.parseLong(rule[1]));
      default -> { }
    }
    String key = q.getOrDefault("type", "") + "/" + q.getOrDefault("action", "");
    if (key.equals("stb/handshake")) {
      String token = UUID.randomUUID().toString().replace("-", "").toUpperCase();
      tokens.put(token, mac);
      reply(exchange, obj("token", token, "random", Integer.toHexString(token.hashCode())));
      return;
    }
    String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
    String token = auth.replaceFirst("(?i)^Bearer\\s+", "").trim();
    if (mac.isEmpty() || !mac.equals(tokens.get(token))) {
      StandIn.send(exchange, 401, "text/plain", "Authorization failed.".getBytes(StandardCharsets.UTF_8));
      return;
    }
    reply(exchange, answer(key, q, mac, rule, "http://" + exchange.getRequestHeaders().getFirst("Host")));
  }

  private Object answer(String key, Map<String, String> q, String mac, String[] rule, String base) throws IOException {
    Properties props = props();
    int size = Integer.parseInt(rule[0].equals("page") ? rule[1] : props.getProperty("max_page_items"));
    int page = Math.max(1, parseInt(q.get("p")));
    return switch (key) {
      case "stb/get_profile" -> rule[0].equals("blocked")
          ? obj("id", null, "status", 1, "blocked", "1", "msg", "This MAC address is not allowed")
          : obj("id", Math.abs(mac.hashCode() % 100000), "name", "Stand-in", "mac", mac, "status", 0, "blocked", "0",
              "parent_password", props.getProperty("parent_password"), "stb_type", q.getOrDefault("stb_type", ""));
      case "itv/get_genres" -> categories("genres.txt");
      case "itv/get_all_channels" -> {
        List<Map<String, Object>> all = channels(base, "*");
        yield page(all, 1, Math.max(1, all.size()));
      }
      case "itv/get_ordered_list" -> page(channels(base, q.getOrDefault("genre", "*")), page, size);
      case "itv/get_fav_ids" -> favourites.getOrDefault(mac, List.of());
      case "itv/set_fav" -> {
        favourites.put(mac, Arrays.stream(q.getOrDefault("fav_ch", "").split(",")).filter(s -> !s.isBlank()).toList());
        yield true;
      }
      case "epg/get_simple_data_table" -> page(epg(q.getOrDefault("ch_id", ""), q.get("date")), page, size);
      case "radio/get_ordered_list" -> page(rows("radio.txt", 4).stream()
          .sorted(Comparator.comparingInt(r -> parseInt(r[1])))
          .map(r -> obj("id", r[0], "number", r[1], "name", r[2], "cmd", r[3].replace("{base}", base)))
          .toList(), page, size);
      case "vod/get_categories" -> categories("vod_categories.txt");
      case "vod/get_ordered_list" -> page(q.getOrDefault("movie_id", "").isEmpty() ? movies(q, base) : nested(q, rule), page, size);
      case "itv/create_link", "vod/create_link", "radio/create_link", "tv_archive/create_link" -> createLink(q, base);
      case "watchdog/get_events" -> obj("data", obj("msgs", 0, "id", 0, "event", "", "need_confirm", 0));
      default -> false;
    };
  }

  private List<Map<String, Object>> categories(String file) throws IOException {
    List<Map<String, Object>> out = new ArrayList<>();
    out.add(obj("id", "*", "title", "All", "censored", 0));
    for (String[] r : rows(file, 3)) out.add(obj("id", r[0], "title", r[2], "censored", parseInt(r[1])));
    return out;
  }

  private List<Map<String, Object>> channels(String base, String genre) throws IOException {
    Set<String> censored = censored("genres.txt");
    return rows("channels.txt", 5).stream()
        .filter(r -> genre.equals("*") || genre.equals(r[3]))
        .sorted(Comparator.comparingInt(r -> parseInt(r[1])))
        .map(r -> obj("id", r[0], "number", r[1], "name", r[2], "tv_genre_id", r[3],
            "cmd", r[4].replace("{base}", base), "censored", censored.contains(r[3]) ? 1 : 0))
        .toList();
  }

  /** The day's schedule for the date asked (today when none), with that day's timestamps. */
  private List<Map<String, Object>> epg(String channel, String date) throws IOException {
    LocalDate day = date == null || date.isBlank() ? LocalDate.now() : LocalDate.parse(date);
    ZoneId zone = ZoneId.systemDefault();
    List<Map<String, Object>> out = new ArrayList<>();
    if (Arrays.asList(props().getProperty("no_epg_channels", "").split(",")).contains(channel)) return out;
    for (String[] r : rows("epg.txt", 4)) {
      long start = day.atTime(LocalTime.parse(r[0])).atZone(zone).toEpochSecond();
      long stop = r[1].equals("24:00") ? day.plusDays(1).atStartOfDay(zone).toEpochSecond()
          : day.atTime(LocalTime.parse(r[1])).atZone(zone).toEpochSecond();
      out.add(obj("id", channel + "-" + day.toString().replace("-", "") + "-" + (out.size() + 1), "ch_id", channel,
          "name", r[2], "descr", r[3], "t_time", r[0], "t_time_to", r[1],
          "start_timestamp", start, "stop_timestamp", stop, "mark_archive", 1));
    }
    return out;
  }

  /** A category's movies (or all for "*"), filtered by first letter (abc) and search, sorted by sortby. */
  private List<Map<String, Object>> movies(Map<String, String> q, String base) throws IOException {
    String category = q.getOrDefault("category", "*");
    String letter = q.getOrDefault("abc", "*");
    String search = q.getOrDefault("search", "").toLowerCase();
    Comparator<String[]> order = switch (q.getOrDefault("sortby", "added")) {
      case "name" -> Comparator.comparing(r -> r[2].toLowerCase());
      case "rating" -> Comparator.comparingDouble((String[] r) -> Double.parseDouble(r[4])).reversed();
      default -> Comparator.comparing((String[] r) -> r[6]).reversed();
    };
    Set<String> censored = censored("vod_categories.txt");
    return rows("movies.txt", 10).stream()
        .filter(r -> category.equals("*") || category.equals(r[1]))
        .filter(r -> letter.equals("*") || r[2].regionMatches(true, 0, letter, 0, letter.length()))
        .filter(r -> search.isEmpty() || (r[2] + " " + r[9]).toLowerCase().contains(search))
        .sorted(order)
        .map(r -> obj("id", r[0], "category_id", r[1], "name", r[2], "year", r[3], "rating_imdb", r[4], "time", r[5],
            "added", r[6], "cmd", r[7].replace("{base}", base), "is_series", r[8].isEmpty() ? 0 : 1,
            "series", r[8].matches("[0-9,]+") ? Arrays.stream(r[8].split(",")).map(Integer::valueOf).toList() : List.of(),
            "description", r[9], "screenshot_uri", "/media/poster.png", "censored", censored.contains(r[1]) ? 1 : 0))
        .toList();
  }

  /** A series' seasons (season_id 0), a season's episodes (episode_id 0) or an episode's files. */
  private List<Map<String, Object>> nested(Map<String, String> q, String[] rule) throws IOException {
    if (rule[0].equals("rowzero") && !q.getOrDefault("row", "0").equals("0")) return List.of();
    String movie = q.get("movie_id");
    String season = q.getOrDefault("season_id", "0");
    String episode = q.getOrDefault("episode_id", "0");
    if (!episode.equals("0")) {
      return rows("files.txt", 5).stream().filter(r -> r[1].equals(episode))
          .map(r -> obj("id", r[0], "name", r[2], "cmd", r[3], "storage_id", r[4], "is_file", 1)).toList();
    }
    List<String[]> seasons = rows("seasons.txt", 4).stream().filter(r -> r[1].equals(movie))
        .sorted(Comparator.comparingInt(r -> parseInt(r[2]))).toList();
    List<String[]> episodes = rows("episodes.txt", 5);
    if (season.equals("0")) {
      return seasons.stream().map(s -> obj("id", s[0], "video_id", s[1], "season_number", parseInt(s[2]), "name", s[3],
          "is_season", 1, "episode_count", episodes.stream().filter(e -> e[1].equals(s[0])).count())).toList();
    }
    if (seasons.stream().noneMatch(s -> s[0].equals(season))) return List.of();
    return episodes.stream().filter(e -> e[1].equals(season)).sorted(Comparator.comparingInt(e -> parseInt(e[2])))
        .map(e -> obj("id", e[0], "season_id", e[1], "series_number", parseInt(e[2]), "name", e[3], "cmd", e[4],
            "is_episode", 1, "screenshot_uri", "/media/poster.png"))
        .toList();
  }

  /**
   * A fresh link for the command's last path segment ("http://localhost/ch/101_" -> 101,
   * "/media/file_201.mpg" -> file_201), with the series number and storage asked.
   */
  private Map<String, Object> createLink(Map<String, String> q, String base) {
    String cmd = q.getOrDefault("cmd", "").trim();
    String target = cmd.substring(cmd.lastIndexOf(' ') + 1).replaceFirst("\\?.*$", "");
    target = target.substring(target.lastIndexOf('/') + 1).replaceFirst("\\.[^.]*$", "").replaceFirst("_$", "");
    if (target.isEmpty()) return obj("id", "", "cmd", "", "error", "nothing_to_play");
    String series = q.getOrDefault("series", "");
    String storage = q.getOrDefault("forced_storage", "");
    String token = UUID.randomUUID().toString().replace("-", "");
    playTokens.add(token);
    String link = base + "/stalker_portal/stream/" + q.get("type") + "/" + target + (series.isEmpty() ? "" : "-s" + series)
        + ".m3u8?play_token=" + token + (storage.isEmpty() ? "" : "&storage=" + storage);
    return obj("id", target, "cmd", "ffmpeg " + link, "error", "");
  }

  private static Map<String, Object> page(List<?> rows, int page, int size) {
    int from = (int) Math.min(rows.size(), (long) (page - 1) * size);
    int to = (int) Math.min(rows.size(), (long) from + size);
    return obj("total_items", rows.size(), "max_page_items", size,
        "cur_page", page, "selected_item", 0, "data", rows.subList(from, to));
  }

  private String[] rule(String mac) throws IOException {
    return rows("macs.txt", 3).stream().filter(r -> r[0].equalsIgnoreCase(mac)).findFirst()
        .map(r -> new String[] {r[1], r[2]}).orElse(new String[] {"", ""});
  }

  private Set<String> censored(String file) throws IOException {
    return rows(file, 3).stream().filter(r -> r[1].equals("1")).map(r -> r[0]).collect(Collectors.toSet());
  }

  /** A data file's rows, '|'-separated into at most the given columns (the last may hold '|'). */
  private List<String[]> rows(String file, int columns) throws IOException {
    return Files.readAllLines(dir.resolve(file), StandardCharsets.UTF_8).stream()
        .filter(line -> !line.isBlank() && !line.startsWith("#"))
        .map(line -> line.split("\\|", columns))
        .toList();
  }

  private Properties props() throws IOException {
    Properties props = new Properties();
    try (Reader reader = Files.newBufferedReader(dir.resolve("portal.properties"), StandardCharsets.UTF_8)) {
      props.load(reader);
    }
    return props;
  }

  private static String cookie(HttpExchange exchange, String name) {
    String header = exchange.getRequestHeaders().getFirst("Cookie");
    if (header == null) return "";
    for (String part : header.split(";")) {
      String[] pair = part.trim().split("=", 2);
      if (pair.length == 2 && pair[0].equals(name)) return URLDecoder.decode(pair[1], StandardCharsets.UTF_8).toUpperCase();
    }
    return "";
  }

  private static void reply(HttpExchange exchange, Object js) throws IOException {
    StringBuilder out = new StringBuilder();
    write(out, obj("js", js));
    StandIn.sendJson(exchange, 200, out.toString());
  }

  private static void write(StringBuilder out, Object value) {
    if (value instanceof Map<?, ?> map) {
      out.append('{');
      String separator = "";
      for (Map.Entry<?, ?> entry : map.entrySet()) {
        out.append(separator);
        write(out, String.valueOf(entry.getKey()));
        out.append(':');
        write(out, entry.getValue());
        separator = ",";
      }
      out.append('}');
    } else if (value instanceof List<?> list) {
      out.append('[');
      for (int i = 0; i < list.size(); i++) {
        if (i > 0) out.append(',');
        write(out, list.get(i));
      }
      out.append(']');
    } else if (value instanceof String text) {
      out.append('"');
      for (char c : text.toCharArray()) {
        if (c == '"' || c == '\\') out.append('\\').append(c);
        else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
        else out.append(c);
      }
      out.append('"');
    } else {
      out.append(value);
    }
  }

  private static Map<String, Object> obj(Object... pairs) {
    Map<String, Object> map = new LinkedHashMap<>();
    for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
    return map;
  }

  private static int parseInt(String value) {
    try {
      return Integer.parseInt(value == null ? "" : value.trim());
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  private static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
