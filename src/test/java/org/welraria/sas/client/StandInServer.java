/*
 * Launches stubs/SasServer.java as a single-file source program in a child JVM, on a port found
 * free. It waits until the child's output reports that it is listening. All of that output is kept
 * as a log that tests search for request lines. trust() and settings() give clients what they need
 * to reach this process.
 */
package org.welraria.sas.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The stand-in SAS server of stubs/, started as the README starts it, on a free localhost port.
 */
final class StandInServer {

  final int port;
  final Path keyStore;
  private final Process process;
  /**
   * A StringBuffer, because the reader thread appends while test threads read.
   */
  private final StringBuffer log = new StringBuffer();

  StandInServer(Path data) throws Exception {
    // Binding port 0 lets the system pick a free port; the socket is closed so that the server can
    // bind the port itself.
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    // SasServer keeps its key store at the data folder's path plus ".p12"; clients use the same
    // file as their trust store.
    keyStore = Path.of(data + ".p12");
    // The source path is relative, so it resolves against the working directory, which must be the
    // project root.
    process = new ProcessBuilder(ClientProcess.JAVA, "stubs/SasServer.java", Integer.toString(port), data.toString())
        .redirectErrorStream(true).start();
    CountDownLatch listening = new CountDownLatch(1);
    // The thread keeps draining the merged output so the server cannot block on a full pipe, and
    // it releases the latch at the listening line.
    Thread reader = new Thread(() -> {
      try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
        for (String line = in.readLine(); line != null; line = in.readLine()) {
          log.append(line).append('\n');
          if (line.startsWith("SAS stand-in listening")) {
            listening.countDown();
          }
        }
      } catch (IOException e) {
        // the stand-in stopped
      }
    });
    // A daemon thread does not keep the test JVM alive.
    reader.setDaemon(true);
    reader.start();
    // The wait covers compiling the source and, on the first start, making the key store.
    if (!listening.await(60, TimeUnit.SECONDS)) {
      process.destroyForcibly();
      throw new IllegalStateException("the stand-in did not start: " + log);
    }
  }

  String log() {
    return log.toString();
  }

  /** The JVM options that make a client trust the stand-in, then the options given. */
  List<String> trust(String... options) {
    List<String> all = new ArrayList<>(List.of("-Djavax.net.ssl.trustStore=" + keyStore,
        "-Djavax.net.ssl.trustStorePassword=changeit"));
    all.addAll(List.of(options));
    return all;
  }

  /** Settings pointing every server key at this stand-in, with the extra lines given. */
  String[] settings(String... extra) {
    // Every prefix, host and port setting points here; the extra lines come after these, so a key
    // given again, such as port=1, is the later line in the file.
    String[] lines = {"version=1.0.0", "prefix=https://", "host=localhost", "port=" + port, "enablehost=localhost",
        "enableport=" + port, "slprefix=https://", "slhost=localhost", "slport=" + port, "my.ip.address=127.0.0.1"};
    String[] all = Arrays.copyOf(lines, lines.length + extra.length);
    System.arraycopy(extra, 0, all, lines.length, extra.length);
    return all;
  }

  void stop() throws InterruptedException {
    process.destroy();
    process.waitFor(10, TimeUnit.SECONDS);
  }
}
