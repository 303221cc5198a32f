/*
 * Starts the client's main class in a second JVM that uses the test class path and the same Java
 * runtime as the tests, then collects its exit code, its standard output as raw bytes and its
 * error output as text. Tests call settings first to put the properties file into the temporary
 * home. Each run waits at most 60 seconds and fails the test if the client has not exited by then.
 */
package org.welraria.sas.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs the client as a user does, in a child JVM with its own user.home, so that the exit code,
 * the output and the environment are real.
 */
final class ClientProcess {

  /**
   * The java launcher of the JVM that runs the tests, so the client runs on that same Java
   * version.
   */
  static final String JAVA = System.getProperty("java.home") + "/bin/java";

  final int exitCode;
  /**
   * Kept as bytes so that binary attribute output can be compared exactly; out() decodes it as
   * UTF-8.
   */
  final byte[] out;
  final String err;

  private ClientProcess(int exitCode, byte[] out, String err) {
    this.exitCode = exitCode;
    this.out = out;
    this.err = err;
  }

  String out() {
    return new String(out, StandardCharsets.UTF_8);
  }

  /** Writes the lines as home/.sas/sas-client.properties. */
  static Path settings(Path home, String... lines) throws IOException {
    Path folder = Files.createDirectories(home.resolve(".sas"));
    return Files.write(folder.resolve("sas-client.properties"), List.of(lines));
  }

  static ClientProcess run(Path home, Map<String, String> env, List<String> jvmOptions, String... args)
      throws Exception {
    // The jvmOptions come after this, so a -cp among them is the one the launcher uses.
    List<String> command = new ArrayList<>(List.of(JAVA, "-cp", System.getProperty("java.class.path"),
        "-Duser.home=" + home));
    command.addAll(jvmOptions);
    command.add(Client.class.getName());
    command.addAll(List.of(args));
    ProcessBuilder builder = new ProcessBuilder(command);
    // Inherited variables that change the client's answers are dropped, so the developer's own
    // environment cannot affect a run; only the FS_ prefix is matched without regard to case.
    builder.environment().keySet().removeIf(name -> name.toUpperCase().startsWith("FS_")
        || name.equals("VMC_APP_NAME") || name.startsWith("SAS_"));
    builder.environment().putAll(env);
    Process process = builder.start();
    // Both pipes are drained on other threads before waiting, because a child that fills a pipe
    // buffer would block and never exit.
    CompletableFuture<byte[]> out = readAll(process.getInputStream());
    CompletableFuture<byte[]> err = readAll(process.getErrorStream());
    if (!process.waitFor(60, TimeUnit.SECONDS)) {
      process.destroyForcibly();
      // getNow gives the empty array when the reader has not finished.
      throw new AssertionError("the client did not exit: " + new String(out.getNow(new byte[0])));
    }
    return new ClientProcess(process.exitValue(), out.get(), new String(err.get(), StandardCharsets.UTF_8));
  }

  static CompletableFuture<byte[]> readAll(InputStream in) {
    return CompletableFuture.supplyAsync(() -> {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try {
        in.transferTo(bytes);
      } catch (IOException e) {
        // the process ended; keep what was read
      }
      return bytes.toByteArray();
    });
  }
}
