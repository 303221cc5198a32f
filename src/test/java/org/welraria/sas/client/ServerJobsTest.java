/*
 * One StandInServer process serves all tests from a temporary data folder holding object db. It is
 * started before the first test and stopped after the last one. Each test writes settings pointing
 * at that server into its own temporary home. It then runs the client either in a child JVM with
 * server.trust() options, or in this JVM through an ObjectRequester after switching user.home. The
 * server's log shows which request the client sent. Key files in the shared key folder are removed
 * around the class so that enrolment starts fresh.
 */
package org.welraria.sas.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.welraria.sas.schema.Sas;

/**
 * The client's jobs against the stand-in SAS server: the older protocol, architecture 2,
 * Beanstalk, service location and the cache.
 */
class ServerJobsTest {

  /**
   * The client keeps its architecture 2 id and symmetric key here, outside the temporary homes, so
   * files from one run are seen by the next.
   */
  private static final Path KEY_FOLDER = Path.of("/tmp/.sas");

  /**
   * Static, so one folder is shared by every test in the class.
   */
  @TempDir
  static Path folder;
  static Path data;
  static StandInServer server;
  static String userHome;

  @TempDir
  Path home;

  @BeforeAll
  static void startStandIn() throws Exception {
    data = Files.createDirectories(folder.resolve("data"));
    // The server's object format: "name: value" lines, where a repeated name adds another value.
    Files.write(data.resolve("db"), List.of("user: dbuser", "password: s3cret", "objectClass: top",
        "objectClass: database", "replica: db1", "replica: db2"));
    server = new StandInServer(data);
    // Key files of another server would not be known to this one.
    removeKeyFiles();
    // These cover requesters created in this JVM; child JVMs get the same settings through
    // server.trust().
    System.setProperty("javax.net.ssl.trustStore", server.keyStore.toString());
    System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    // Saved so that the user.home changes made by requesterAt are undone after all tests.
    userHome = System.getProperty("user.home");
  }

  @AfterAll
  static void stopStandIn() throws Exception {
    System.setProperty("user.home", userHome);
    server.stop();
    // Keys of this stand-in are no use to any other: the next client run enrols afresh.
    removeKeyFiles();
  }

  private static void removeKeyFiles() throws IOException {
    File[] files = KEY_FOLDER.toFile().listFiles();
    // listFiles gives null when the folder does not exist yet.
    for (File file : files == null ? new File[0] : files) {
      Files.delete(file.toPath());
    }
    Files.deleteIfExists(KEY_FOLDER);
  }

  /** A requester in this JVM that reads its settings from home. */
  private ObjectRequester requesterAt(Path home) {
    // user.home is global to the JVM and stays changed until stopStandIn restores it.
    System.setProperty("user.home", home.toString());
    return new ObjectRequester();
  }

  @Test
  void olderProtocolWholeObject() throws Exception {
    ClientProcess.settings(home, server.settings());
    ClientProcess run = ClientProcess.run(home, Map.of(), server.trust(), "db");
    assertEquals(0, run.exitCode, run.err);
    // Sorted so the check does not depend on the order in which the client prints; objectClass is
    // absent from the expected list, and replica appears once per value.
    List<String> lines = run.out().lines().sorted().toList();
    assertEquals(List.of("password: s3cret", "replica: db1", "replica: db2", "user: dbuser"), lines);
    assertTrue(server.log().matches("(?s).*getsecureobject \\{[^}]*text=127.0.0.1:22(1\\d\\d)[,}].*"), server.log());
  }

  @Test
  void olderProtocolTestModeUsesOnePortAndExits() throws Exception {
    ClientProcess.settings(home, server.settings("test.mode=on"));
    ClientProcess run = ClientProcess.run(home, Map.of(), server.trust(), "db", "user");
    assertEquals("user: dbuser\n", run.out(), run.err);
    // In test mode the callback port is always 22182.
    assertTrue(server.log().contains("text=127.0.0.1:22182"), server.log());
  }

  @Test
  void architecture2EnrolsOnceThenReusesTheKey() throws Exception {
    // Without key files the first run has to enrol.
    removeKeyFiles();
    ClientProcess.settings(home, server.settings("arch.version=2"));
    ClientProcess first = ClientProcess.run(home, Map.of(), server.trust(), "db", "password", "user");
    assertEquals("password: s3cret\nuser: dbuser\n", first.out(), first.err);
    // The id is my.ip.address with its dots turned into dashes, with no line end.
    assertEquals("127-0-0-1", Files.readString(KEY_FOLDER.resolve("id")));
    byte[] key = Files.readAllBytes(KEY_FOLDER.resolve("symmetric"));

    ClientProcess second = ClientProcess.run(home, Map.of(), server.trust(), "db", "user");
    assertEquals("user: dbuser\n", second.out(), second.err);
    // The server makes a new random key on every enrolment, so unchanged bytes show that the
    // second run reused the stored key.
    assertArrayEquals(key, Files.readAllBytes(KEY_FOLDER.resolve("symmetric")));
  }

  @Test
  void beanstalkKeyAndIdFromSettings() throws Exception {
    ClientProcess.settings(home, server.settings("arch.version=2"));
    ObjectRequester requester = requesterAt(home);
    requester.getProperties();
    // The server files the key under the dashed form of the address, which is the id the child
    // then passes as SAS_ID.
    String key = Base64.encode(requester.getKeyFromSasServer("10.1.2.3"));

    // Here the id and key are given as system properties, not environment variables.
    ClientProcess run = ClientProcess.run(home, Map.of(), server.trust("-DSAS_ID=10-1-2-3", "-DSAS_KEY=" + key),
        "db", "user");
    assertEquals("user: dbuser\n", run.out(), run.err);
    // host_id in the query shows that the architecture 2 form of the request was used.
    assertTrue(server.log().contains("host_id=10-1-2-3"), server.log());

    // ClientProcess removes inherited SAS_ variables, so this SAS_ID is the only one, and no key
    // is given.
    ClientProcess noKey = ClientProcess.run(home, Map.of("SAS_ID", "10-1-2-3"), server.trust(), "db", "user");
    assertEquals(1, noKey.exitCode);
    assertTrue(noKey.err.contains("Beanstalk Instance Not SAS enabled"), noKey.err);
  }

  @Test
  void serviceLocationUsesItsOwnServerKeys() throws Exception {
    // The object server's port is wrong: only slprefix, slhost and slport may be used.
    ClientProcess.settings(home, server.settings("port=1"));
    ClientProcess run = ClientProcess.run(home, Map.of(), server.trust(), "db", "-s", "user");
    assertEquals("user: dbuser\n", run.out(), run.err);
    // [^\n]* keeps the match to one log line, so both entries belong to the same request.
    assertTrue(server.log().matches("(?s).*service_request=true[^\n]*object=db.*"), server.log());
  }

  @Test
  void cacheAnswersUntilCleared() throws Exception {
    // It shares the data folder and therefore the same .p12 file, so the trust store set in
    // startStandIn also covers it; it has its own process, so stopping it leaves the shared server
    // running.
    StandInServer second = new StandInServer(data);
    ClientProcess.settings(home, second.settings());
    ObjectRequester requester = requesterAt(home);
    // Cleared first so that the first call must reach the server.
    requester.clearSasCache();
    Sas sas = requester.getSecureObject("db");
    assertNotNull(sas);
    second.stop();

    // The server is gone, so the same instance can only have come from the cache.
    assertSame(sas, requester.getSecureObject("db"));
    requester.clearSasCache();
    // With the cache empty, the request goes to the stopped server and fails.
    assertThrows(IOException.class, () -> requester.getSecureObject("db"));
  }
}
