/*
 * Each test runs the client through ClientProcess in a fresh temporary home, so no test sees
 * another's settings or files. It checks the -version output, the usage text with exit code 1,
 * objects read from a folder named by test.override.location, and objects built from FS_
 * environment variables. Only the process's output and exit code are checked.
 */
package org.welraria.sas.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The client's jobs that need no server: version, usage, the override folder and Cloud Foundry.
 */
class ClientTest {

  /**
   * Arbitrary bytes for a binary attribute; they are compared with the raw output bytes rather
   * than with decoded text.
   */
  private static final byte[] KEYSTORE = {0, 1, 2, (byte) 0xfe, (byte) 0xff};

  @TempDir
  Path home;

  @Test
  void versionComesFromTheInternalSettingsOrOnesInAJar() throws Exception {
    ClientProcess run = ClientProcess.run(home, Map.of(), List.of(), "-version");
    assertEquals(0, run.exitCode);
    // With only the built-in settings, the version must start with a digit and end with one line
    // terminator.
    assertTrue(run.out().matches("SAS Client - Version [0-9][^$]*\\R"), run.out());

    Path jar = home.resolve("settings.jar");
    try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
      out.putNextEntry(new JarEntry("sas-client.properties"));
      out.write("version=9.9-jar\n".getBytes());
    }
    // The jar is added after the test class path; the exact match below shows that the client
    // prints the jar's version= line.
    String classPath = System.getProperty("java.class.path") + File.pathSeparator + jar;
    ClientProcess packed = ClientProcess.run(home, Map.of(), List.of("-cp", classPath), "-version");
    assertEquals("SAS Client - Version 9.9-jar\n", packed.out(), packed.err);
  }

  @Test
  void usageWithoutObjectOrWithoutBinaryAttribute() throws Exception {
    // Two cases: no arguments at all, and -b given with an object but no attribute name.
    for (String[] args : new String[][] {{}, {"db", "-b"}}) {
      ClientProcess run = ClientProcess.run(home, Map.of(), List.of(), args);
      assertEquals(1, run.exitCode);
      assertTrue(run.out().startsWith("Usage: sas-client -version"), run.out());
    }
  }

  @Test
  void overrideFolderRelativeToTheSettings() throws Exception {
    // A relative location is resolved against home/.sas, the settings folder, which is why the
    // objects go into .sas/objects.
    ClientProcess.settings(home, "test.override.location=objects");
    Path objects = Files.createDirectories(home.resolve(".sas/objects"));
    // Override files hold name=value lines, unlike the server's "name: value" lines.
    Files.write(objects.resolve("db"), List.of("user=bob", "password=s3cret",
        "fchKeystoreData=" + Base64.encode(KEYSTORE)));

    ClientProcess whole = ClientProcess.run(home, Map.of(), List.of(), "db");
    assertEquals(0, whole.exitCode, whole.err);
    assertTrue(whole.out().contains("user: bob\n") && whole.out().contains("password: s3cret\n"), whole.out());

    // Named attributes are printed in argument order, here password before user, each as "name:
    // value".
    assertEquals("password: s3cret\nuser: bob\n",
        ClientProcess.run(home, Map.of(), List.of(), "db", "password", "user").out());
    // With -b the client writes only the value's bytes, with no name or newline, equal to the
    // Base64-decoded text.
    assertArrayEquals(KEYSTORE, ClientProcess.run(home, Map.of(), List.of(), "db", "-b", "fchKeystoreData").out);

    ClientProcess missing = ClientProcess.run(home, Map.of(), List.of(), "db", "user", "nothere");
    assertEquals(1, missing.exitCode);
    // The attribute that was found is still printed before the error; the error goes to standard
    // output and the exit code is 1.
    assertEquals("user: bob\nAttribute [nothere] not found.\n", missing.out(), missing.err);
  }

  @Test
  void overrideFolderMissingObjectFails() throws Exception {
    Path objects = Files.createDirectories(home.resolve("absolute"));
    // An absolute location is used as given; the error names the full path of the missing file.
    ClientProcess.settings(home, "test.override.location=" + objects);
    ClientProcess run = ClientProcess.run(home, Map.of(), List.of(), "nothere");
    assertEquals(1, run.exitCode);
    assertTrue(run.err.contains("IOException: Sas Client failed to find test override file: "
        + objects.resolve("nothere")), run.err);
  }

  @Test
  void cloudFoundryVariablesMakeTheObject() throws Exception {
    // FS_DB_user and FS_db_user_name both belong to object db, so the object name matches without
    // regard to case, while the rest, user_name, keeps its case and underscore; FS_dbx_user names
    // object dbx and must not appear.
    Map<String, String> env = Map.of("VMC_APP_NAME", "app", "FS_DB_user", "alice", "FS_db_user_name", "Alice A",
        "FS_dbx_user", "other");
    assertEquals("user: alice\nuser_name: Alice A\n",
        ClientProcess.run(home, env, List.of(), "db", "user", "user_name").out());

    ClientProcess missing = ClientProcess.run(home, env, List.of(), "nothere");
    assertEquals(1, missing.exitCode);
    // An unknown object is reported on standard error, not standard output.
    assertTrue(missing.err.contains("Object [nothere] not found."), missing.err);
  }
}
