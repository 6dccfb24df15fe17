// Stand-in, not product code: replaces Amazon S3 for AppUpdate's signed GETs. An HTTP server on
// loopback serves <folder>/<bucket>/<key> for GET /<bucket>/<key> when the "AWS access:signature"
// Authorization header carries the Base64 HMAC-SHA1, under its secret, of
// "GET\n\n\n<Date header>\n/<bucket>/<key>"; a bad or missing signature, or a Date header that is not
// an RFC 1123 date (English day and month names), answers 403, a missing file 404.
// start() sets the system property standin.s3.endpoint to the server's address and installs (once
// per JVM) an https URL stream handler: while that property is set, https://<bucket>.s3.amazonaws.com/<key>
// opens <endpoint>/<bucket>/<key>; every other https URL opens as before.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class S3Server {
  public static final String ENDPOINT = "standin.s3.endpoint";
  private static final String S3_HOST = ".s3.amazonaws.com";
  private static HttpServer sServer;
  private static boolean sHandlerInstalled;

  /** Serves the buckets in folder to requests signed with secret; returns the server's address. */
  public static synchronized String start(String folder, String secret) throws IOException {
    stop();
    final File root = new File(folder).getCanonicalFile();
    InetAddress loopback = InetAddress.getLoopbackAddress();
    HttpServer server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
    server.createContext("/", exchange -> handle(exchange, root, secret));
    server.start();
    sServer = server;
    String endpoint = "http://" + loopback.getHostAddress() + ":" + server.getAddress().getPort();
    System.setProperty(ENDPOINT, endpoint);
    installHandler();
    return endpoint;
  }

  public static synchronized void stop() {
    if (sServer != null) {
      sServer.stop(0);
      sServer = null;
    }
    System.clearProperty(ENDPOINT);
  }

  private static void handle(HttpExchange exchange, File root, String secret) throws IOException {
    try {
      String path = exchange.getRequestURI().getPath();
      String date = exchange.getRequestHeaders().getFirst("Date");
      String auth = exchange.getRequestHeaders().getFirst("Authorization");
      String given = auth != null && auth.startsWith("AWS ") && auth.indexOf(':') > 0
          ? auth.substring(auth.indexOf(':') + 1) : "";
      String expected = date == null || !isHttpDate(date) ? null : sign("GET\n\n\n" + date + "\n" + path, secret);
      File file = new File(root, path).getCanonicalFile();
      if (!"GET".equals(exchange.getRequestMethod()) || expected == null
          || !MessageDigest.isEqual(given.getBytes(StandardCharsets.UTF_8), expected.getBytes(StandardCharsets.UTF_8))) {
        answer(exchange, 403, "<Error><Code>SignatureDoesNotMatch</Code></Error>".getBytes(StandardCharsets.UTF_8));
      } else if (!file.toPath().startsWith(root.toPath()) || !file.isFile()) {
        answer(exchange, 404, "<Error><Code>NoSuchKey</Code></Error>".getBytes(StandardCharsets.UTF_8));
      } else {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        answer(exchange, 200, Files.readAllBytes(file.toPath()));
      }
    } catch (Exception e) {
      answer(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
    } finally {
      exchange.close();
    }
  }

  private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  private static boolean isHttpDate(String date) {
    try {
      DateTimeFormatter.RFC_1123_DATE_TIME.parse(date);
      return true;
    } catch (DateTimeParseException e) {
      return false;
    }
  }

  private static String sign(String value, String secret) throws Exception {
    Mac mac = Mac.getInstance("HmacSHA1");
    mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
    return Base64.getEncoder().encodeToString(mac.doFinal(value.getBytes(StandardCharsets.UTF_8)));
  }

  private static void installHandler() throws IOException {
    if (sHandlerInstalled) {
      return;
    }
    // Made before the factory exists, so it keeps the JDK's own https handler for other hosts.
    final URL plainHttps = new URL("https://localhost/");
    try {
      URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new URLStreamHandler() {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
          String endpoint = System.getProperty(ENDPOINT);
          String host = url.getHost();
          if (endpoint != null && host.endsWith(S3_HOST)) {
            String bucket = host.substring(0, host.length() - S3_HOST.length());
            return new URL(endpoint + "/" + bucket + url.getFile()).openConnection();
          }
          return new URL(plainHttps, url.toExternalForm()).openConnection();
        }
      } : null);
    } catch (Error alreadySet) {
      // A class loader before this one installed it: it reads the same property.
    }
    sHandlerInstalled = true;
  }
}
