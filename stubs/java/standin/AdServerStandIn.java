package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * STAND-IN, not part of the SDK: a small replacement for the ad server at adslist.example, which
 * can't be had here. It runs on this machine, on 127.0.0.1, and does the server's work for real:
 *
 * <ul>
 *   <li>POST /network/v2/init: the init config of stubs/data/init.json, with itself as the
 *       download proxy;
 *   <li>POST /network/v2/app/list and /network/v2/banner/list: decrypts the request's "data" with
 *       the app's secret and answers the page [startNum, startNum + count) of the apps in
 *       stubs/data/apps.json, of the request's appCategory where the data gives that category;
 *   <li>POST /network/v2/ads: the same pages for the placement-based API, whose params come plain
 *       and whose answer is {"ads": [...]}, with an app's creatives as its "banner";
 *   <li>GET /impression and POST /network/v2/log: records impression pings and log batches;
 *   <li>GET /apk/PACKAGE.apk, also as a proxy: serves the app's apk, a real one that aapt builds at
 *       start for a manifest with the app's package and version name; the app lists carry its MD5;
 *   <li>GET /img/NAME: the placeholder images of stubs/img.
 * </ul>
 *
 * The same on HTTPS, port 443, with the certificate for adslist.example that the build makes in
 * target/standin.p12 (-Dstandin.keystore); the tests trust it through -Djavax.net.ssl.trustStore.
 * Runs and tests map the SDK's host names to 127.0.0.1 with -Djdk.net.hosts.file=stubs/hosts.
 */
public class AdServerStandIn {

  public static final String HOST = "adslist.example";

  private final String secret;
  private final int port;
  private final File stubsDir;
  private final File workDir;
  private final JsonArray apps;
  private final Map<String, String> apkMd5s = new HashMap<>();
  private HttpServer server;
  private HttpsServer httpsServer;
  private int httpsPort = 443;

  private final List<Map<String, String>> listRequests = Collections.synchronizedList(new ArrayList<>());
  private final List<String> impressions = Collections.synchronizedList(new ArrayList<>());
  private final List<JsonObject> logBatches = Collections.synchronizedList(new ArrayList<>());
  private final List<String> downloads = Collections.synchronizedList(new ArrayList<>());
  private boolean printRecords;

  public AdServerStandIn(String secret, int port, File stubsDir, File workDir) throws IOException {
    this.secret = secret;
    this.port = port;
    this.stubsDir = stubsDir;
    this.workDir = workDir;
    this.apps = JsonParser.parseString(read(new File(stubsDir, "data/apps.json"))).getAsJsonArray();
  }

  public void start() throws Exception {
    if (apkMd5s.isEmpty()) {
      buildApks();
    }
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    serve(server);
    httpsServer = HttpsServer.create(
        new InetSocketAddress(InetAddress.getLoopbackAddress(), httpsPort), 0);
    httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
    serve(httpsServer);
  }

  private void serve(HttpServer server) {
    server.createContext("/network/v2/init", this::handleInit);
    server.createContext("/network/v2/app/list", this::handleList);
    server.createContext("/network/v2/banner/list", this::handleList);
    server.createContext("/network/v2/ads", this::handleAds);
    server.createContext("/network/v2/log", this::handleLog);
    server.createContext("/impression", this::handleImpression);
    server.createContext("/apk/", this::handleApk);
    server.createContext("/img/", this::handleImage);
    server.start();
  }

  public void stop() {
    server.stop(0);
    httpsServer.stop(0);
  }

  private static SSLContext sslContext() throws Exception {
    char[] password = "standin".toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(
        System.getProperty("standin.keystore", "target/standin.p12"))) {
      keys.load(in, password);
    }
    KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    factory.init(keys, password);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(factory.getKeyManagers(), null, null);
    return context;
  }

  /** The decrypted params of each list request, in order. */
  public List<Map<String, String>> listRequests() {
    return new ArrayList<>(listRequests);
  }

  /** The path and query of each impression ping, in order. */
  public List<String> impressions() {
    return new ArrayList<>(impressions);
  }

  /** Each log batch as the sender posted it. */
  public List<JsonObject> logBatches() {
    return new ArrayList<>(logBatches);
  }

  /** The path of each apk download, in order. */
  public List<String> downloads() {
    return new ArrayList<>(downloads);
  }

  /** The MD5 of the apk served for the package. */
  public String apkMd5(String packageName) {
    return apkMd5s.get(packageName);
  }

  public void clearRecords() {
    listRequests.clear();
    impressions.clear();
    logBatches.clear();
    downloads.clear();
  }

  private void buildApks() throws Exception {
    String frameworkRes = System.getProperty("framework.res",
        "/usr/share/android-framework-res/framework-res.apk");
    for (JsonElement element : apps) {
      JsonObject app = element.getAsJsonObject();
      String packageName = app.get("packageName").getAsString();
      File dir = new File(workDir, packageName);
      dir.mkdirs();
      File manifest = new File(dir, "AndroidManifest.xml");
      Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\"\n"
          + "    package=\"" + packageName + "\" android:versionCode=\"1\"\n"
          + "    android:versionName=\"" + app.get("versionName").getAsString() + "\">\n"
          + "  <application android:label=\"" + app.get("title").getAsString() + "\" />\n"
          + "</manifest>\n").getBytes(StandardCharsets.UTF_8));
      File apk = apkFile(packageName);
      Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(),
          "-I", frameworkRes, "-F", apk.getPath()).inheritIO().start();
      if (aapt.waitFor() != 0) {
        throw new IOException("aapt failed for " + packageName);
      }
      apkMd5s.put(packageName, md5(Files.readAllBytes(apk.toPath())));
    }
  }

  private File apkFile(String packageName) {
    return new File(workDir, packageName + ".apk");
  }

  private void handleInit(HttpExchange exchange) throws IOException {
    JsonObject config = JsonParser.parseString(read(new File(stubsDir, "data/init.json")))
        .getAsJsonObject();
    JsonObject proxy = new JsonObject();
    proxy.addProperty("host", HOST);
    proxy.addProperty("port", port);
    config.add("proxy", proxy);
    respond(exchange, 200, "application/json; charset=utf-8", config.toString().getBytes(StandardCharsets.UTF_8));
  }

  private void handleList(HttpExchange exchange) throws IOException {
    Map<String, String> form = parseQuery(new String(readAll(exchange.getRequestBody()),
        StandardCharsets.UTF_8));
    Map<String, String> params;
    try {
      params = new Gson().fromJson(decrypt(form.get("IV"), form.get("data")),
          new TypeToken<Map<String, String>>() {}.getType());
    } catch (Exception e) {
      respond(exchange, 400, "text/plain", ("Cannot decrypt data: " + e).getBytes(StandardCharsets.UTF_8));
      return;
    }
    respond(exchange, 200, "application/json; charset=utf-8",
        page(exchange, params).toString().getBytes(StandardCharsets.UTF_8));
  }

  private void handleAds(HttpExchange exchange) throws IOException {
    Map<String, String> params = parseQuery(new String(readAll(exchange.getRequestBody()),
        StandardCharsets.UTF_8));
    JsonArray page = page(exchange, params);
    for (JsonElement app : page) {
      if (app.getAsJsonObject().has("creatives")) {
        app.getAsJsonObject().add("banner", app.getAsJsonObject().get("creatives"));
      }
    }
    JsonObject answer = new JsonObject();
    answer.add("ads", page);
    respond(exchange, 200, "application/json; charset=utf-8",
        answer.toString().getBytes(StandardCharsets.UTF_8));
  }

  /** Records the request and answers its page of apps. */
  private JsonArray page(HttpExchange exchange, Map<String, String> params) {
    params.put("path", exchange.getRequestURI().getPath());
    params.put("secure", String.valueOf(exchange instanceof HttpsExchange));
    listRequests.add(params);
    record("list request " + params);

    int start = Integer.parseInt(params.get("startNum"));
    int count = Integer.parseInt(params.get("count"));
    String category = params.get("appCategory");
    boolean known = false;
    for (JsonElement element : apps) {
      JsonObject app = element.getAsJsonObject();
      known |= app.has("category") && app.get("category").getAsString().equals(category);
    }
    String adFormat = params.containsKey("adformat") ? params.get("adformat") : "list";
    JsonArray page = new JsonArray();
    int index = 0;
    for (JsonElement element : apps) {
      JsonObject app = element.getAsJsonObject();
      if (known && app.has("category") && !category.equals(app.get("category").getAsString())) {
        continue;
      }
      if (index >= start && index < start + count) {
        page.add(answerApp(app, adFormat));
      }
      index++;
    }
    return page;
  }

  private JsonObject answerApp(JsonObject data, String adFormat) {
    JsonObject app = data.deepCopy();
    app.remove("category");
    String packageName = app.get("packageName").getAsString();
    app.addProperty("md5", apkMd5s.get(packageName));
    app.addProperty("downloadUrl", "http://" + HOST + "/apk/" + packageName + ".apk?adformat=" + adFormat);
    app.addProperty("imprUrl", "http://" + HOST + "/impression?bidId=" + app.get("bidId").getAsInt()
        + "&adformat=" + adFormat);
    return app;
  }

  private void handleLog(HttpExchange exchange) throws IOException {
    JsonObject batch = JsonParser.parseString(new String(readAll(exchange.getRequestBody()),
        StandardCharsets.UTF_8)).getAsJsonObject();
    logBatches.add(batch);
    for (JsonElement event : batch.getAsJsonArray("events")) {
      record("log " + event);
    }
    respond(exchange, 200, "text/plain", new byte[0]);
  }

  private void handleImpression(HttpExchange exchange) throws IOException {
    URI uri = exchange.getRequestURI();
    impressions.add(uri.getPath() + "?" + uri.getRawQuery());
    record("impression " + uri.getRawQuery());
    respond(exchange, 200, "text/plain", new byte[0]);
  }

  private void handleApk(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    String packageName = path.substring("/apk/".length(), path.length() - ".apk".length());
    if (!apkMd5s.containsKey(packageName)) {
      respond(exchange, 404, "text/plain", new byte[0]);
      return;
    }
    downloads.add(path);
    record("download " + path);
    respond(exchange, 200, "application/vnd.android.package-archive",
        Files.readAllBytes(apkFile(packageName).toPath()));
  }

  private void handleImage(HttpExchange exchange) throws IOException {
    File image = new File(stubsDir, "img/" + new File(exchange.getRequestURI().getPath()).getName());
    if (!image.isFile()) {
      respond(exchange, 404, "text/plain", new byte[0]);
      return;
    }
    respond(exchange, 200, "image/png", Files.readAllBytes(image.toPath()));
  }

  /** The SDK's AESUtil in reverse: AES/CBC/PKCS5Padding, key MD5(secret), Base64 data. */
  private String decrypt(String iv, String data) throws Exception {
    byte[] key = MessageDigest.getInstance("MD5").digest(secret.getBytes(StandardCharsets.UTF_8));
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
        new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
    return new String(cipher.doFinal(Base64.getDecoder().decode(data)), StandardCharsets.UTF_8);
  }

  private void record(String line) {
    if (printRecords) {
      System.out.println("[stand-in] " + line);
    }
  }

  private static Map<String, String> parseQuery(String query) throws IOException {
    Map<String, String> map = new HashMap<>();
    for (String pair : query.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
      }
    }
    return map;
  }

  private static void respond(HttpExchange exchange, int code, String type, byte[] body)
      throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    int len;
    while ((len = in.read(buf)) != -1) {
      out.write(buf, 0, len);
    }
    return out.toByteArray();
  }

  private static String read(File file) throws IOException {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  private static String md5(byte[] bytes) throws Exception {
    StringBuilder hex = new StringBuilder();
    for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
      hex.append(String.format("%02x", b & 0xff));
    }
    return hex.toString();
  }

  /**
   * Starts the stand-in alone: --secret SECRET (the app's secret key), --port PORT (80),
   * --https-port PORT (443).
   */
  public static void main(String[] args) throws Exception {
    String secret = null;
    int port = 80;
    int httpsPort = 443;
    for (int i = 0; i + 1 < args.length; i += 2) {
      if ("--secret".equals(args[i])) {
        secret = args[i + 1];
      } else if ("--port".equals(args[i])) {
        port = Integer.parseInt(args[i + 1]);
      } else if ("--https-port".equals(args[i])) {
        httpsPort = Integer.parseInt(args[i + 1]);
      }
    }
    if (secret == null) {
      System.err.println("usage: AdServerStandIn --secret SECRET [--port PORT]");
      System.exit(2);
    }
    File work = Files.createTempDirectory("standin").toFile();
    AdServerStandIn standIn = new AdServerStandIn(secret, port, new File("stubs"), work);
    standIn.printRecords = true;
    standIn.httpsPort = httpsPort;
    standIn.start();
    System.out.println("Ad server stand-in on 127.0.0.1:" + port + " and " + httpsPort + " (" + HOST
        + ")");
  }
}
