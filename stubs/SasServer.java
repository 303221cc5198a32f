// Stand-in for the Secure Attribute Server (SAS), for runs and tests of sas-client on this
// machine only; it is not the real server. It answers from its data folder and the keys it has
// handed out, over HTTPS on localhost.
//
//   java stubs/SasServer.java [port] [data folder] [-test]
//
// Port 8443 and stubs/data by default. Beside the data folder it keeps <folder>.p12, its key
// store (made with keytool when missing; also the client's trust store, password "changeit"),
// and <folder>.keys, the keys handed out by sasenable. With -test, architecture 2 requests are
// checked with the client's test-mode key.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SasServer {

  private static final char[] STORE_PASSWORD = "changeit".toCharArray();
  /** The key the client uses when test.mode=on. */
  private static final byte[] TEST_MODE_KEY = "SAS uses keys!!!".getBytes(StandardCharsets.UTF_8);
  private static final long FIVE_MINUTES = 5L * 60L * 1000L;

  private final File dataFolder;
  private final File keysFile;
  private final boolean testMode;
  private final Properties keys = new Properties();

  SasServer(File dataFolder, boolean testMode) throws IOException {
    this.dataFolder = dataFolder;
    this.keysFile = new File(dataFolder.getPath() + ".keys");
    this.testMode = testMode;
    if (keysFile.exists()) {
      try (InputStream in = new FileInputStream(keysFile)) {
        keys.load(in);
      }
    }
  }

  public static void main(String[] args) throws Exception {
    List<String> rest = new ArrayList<>(List.of(args));
    boolean testMode = rest.remove("-test");
    int port = rest.size() > 0 ? Integer.parseInt(rest.get(0)) : 8443;
    File data = new File(rest.size() > 1 ? rest.get(1) : "stubs/data").getAbsoluteFile();
    SasServer sas = new SasServer(data, testMode);

    HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(sslContext(new File(data.getPath() + ".p12"))));
    server.createContext("/sas-api/sasenable", exchange -> sas.handle(exchange, true));
    server.createContext("/sas-api/getsecureobject", exchange -> sas.handle(exchange, false));
    server.start();
    System.out.println("SAS stand-in listening on https://localhost:" + port + " with data from " + data
        + (testMode ? " (test mode)" : ""));
  }

  private static SSLContext sslContext(File store) throws Exception {
    if (!store.exists()) {
      String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
      Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "localhost", "-keyalg", "RSA",
          "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
          "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", new String(STORE_PASSWORD))
          .inheritIO().start();
      if (process.waitFor() != 0) {
        throw new IOException("keytool failed to make " + store);
      }
    }
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(store)) {
      keyStore.load(in, STORE_PASSWORD);
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keyStore, STORE_PASSWORD);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(kmf.getKeyManagers(), null, null);
    return context;
  }

  private void handle(HttpExchange exchange, boolean enable) throws IOException {
    Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
    int status;
    String body;
    try {
      body = enable ? enable(exchange.getRequestHeaders().getFirst("x-forwarded-for")) : secureObject(query);
      status = 200;
    } catch (Refused e) {
      status = e.status;
      body = e.getMessage();
    } catch (Exception e) {
      status = 500;
      body = e.toString();
    }
    System.out.println(exchange.getRequestURI().getPath() + " " + query + " -> " + status);
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", status == 200 && !enable ? "application/xml" : "text/plain");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  /** Hands out a new key to the machine whose address comes first in x-forwarded-for. */
  private synchronized String enable(String forwardedFor) throws IOException {
    if (forwardedFor == null) {
      throw new Refused(400, "x-forwarded-for missing");
    }
    String id = forwardedFor.split(",")[0].trim().replace('.', '-');
    byte[] key = new byte[16];
    new SecureRandom().nextBytes(key);
    String encoded = Base64.getEncoder().encodeToString(key);
    keys.setProperty(id, encoded);
    try (OutputStream out = new FileOutputStream(keysFile)) {
      keys.store(out, "keys handed out by the SAS stand-in, by host id");
    }
    return encoded;
  }

  private String secureObject(Map<String, String> query) throws Exception {
    String hostId = query.get("host_id");
    String sasId = query.get("sas_id");
    if (sasId == null) {
      throw new Refused(400, "sas_id missing");
    }
    if (hostId != null) {
      checkTime(hostId, sasId);
    } else {
      checkCallback(Base64.getDecoder().decode(sasId), query.get("text"));
    }
    String object = query.get("object");
    File file = new File(dataFolder, object == null ? "" : object);
    if (object == null || !file.isFile()) {
      throw new Refused(404, "Object [" + object + "] not found.");
    }
    return toXml(readObject(file));
  }

  /** Architecture 2: sas_id is the current time, encrypted with the host's key. */
  private void checkTime(String hostId, String sasId) throws Refused {
    String stored = keys.getProperty(hostId);
    if (stored == null) {
      throw new Refused(403, "Unknown host " + hostId);
    }
    byte[] key = testMode ? TEST_MODE_KEY : Base64.getDecoder().decode(stored);
    long time;
    try {
      time = Long.parseLong(decrypt(key, Base64.getDecoder().decode(sasId)));
    } catch (Exception e) {
      throw new Refused(403, "sas_id does not decrypt with the key of " + hostId);
    }
    if (Math.abs(System.currentTimeMillis() - time) > FIVE_MINUTES) {
      throw new Refused(403, "sas_id time is too far from now");
    }
  }

  /** Older protocol: the client's listener at text (ip:port) must answer text encrypted with key. */
  private void checkCallback(byte[] key, String text) throws Exception {
    int colon = text == null ? -1 : text.lastIndexOf(':');
    InetAddress address = colon < 0 ? null : InetAddress.getByName(text.substring(0, colon));
    if (address == null || !address.isLoopbackAddress()) {
      throw new Refused(403, "Callback address must be on this machine: " + text);
    }
    ByteArrayOutputStream answer = new ByteArrayOutputStream();
    try (Socket socket = new Socket(address, Integer.parseInt(text.substring(colon + 1)))) {
      socket.getOutputStream().write("validate\n".getBytes(StandardCharsets.UTF_8));
      socket.getOutputStream().flush();
      socket.getInputStream().transferTo(answer);
    }
    String decrypted;
    try {
      decrypted = decrypt(key, Base64.getDecoder().decode(answer.toString(StandardCharsets.UTF_8).trim()));
    } catch (Exception e) {
      throw new Refused(403, "Callback answer does not decrypt with the given key");
    }
    if (!decrypted.equals(text)) {
      throw new Refused(403, "Callback answer does not match " + text);
    }
  }

  private static String decrypt(byte[] key, byte[] encrypted) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
    return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
  }

  /** Lines "name: text" and "name:: Base64"; a name given again adds a value. */
  private static Map<String, List<byte[]>> readObject(File file) throws IOException {
    Map<String, List<byte[]>> attributes = new LinkedHashMap<>();
    for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
      int colon = line.indexOf(':');
      if (colon < 1) {
        continue;
      }
      boolean binary = line.startsWith("::", colon);
      String value = line.substring(colon + (binary ? 2 : 1)).trim();
      attributes.computeIfAbsent(line.substring(0, colon).trim(), name -> new ArrayList<>())
          .add(binary ? Base64.getDecoder().decode(value) : value.getBytes(StandardCharsets.UTF_8));
    }
    return attributes;
  }

  private static String toXml(Map<String, List<byte[]>> attributes) {
    StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    xml.append("<sas xmlns=\"http://www.welraria.org/sas\"><attributes>\n");
    for (Map.Entry<String, List<byte[]>> attribute : attributes.entrySet()) {
      xml.append("<attribute name=\"").append(attribute.getKey()).append("\"><values>");
      for (byte[] value : attribute.getValue()) {
        xml.append("<value>").append(Base64.getEncoder().encodeToString(value)).append("</value>");
      }
      xml.append("</values></attribute>\n");
    }
    return xml.append("</attributes></sas>\n").toString();
  }

  private static Map<String, String> parseQuery(String rawQuery) {
    Map<String, String> query = new HashMap<>();
    if (rawQuery != null) {
      for (String pair : rawQuery.split("&")) {
        int equals = pair.indexOf('=');
        if (equals > 0) {
          query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
      }
    }
    return query;
  }

  private static final class Refused extends IOException {
    private final int status;

    Refused(int status, String message) {
      super(message);
      this.status = status;
    }
  }
}
