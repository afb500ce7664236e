/*
 * Runs whole transfers over loopback between a receiver started through MammothServer and a sender
 * MammothSocket, then compares the files on disk. connect sets the static receive folder, resets
 * the current socket, waits for the server's accepted connection and stops the server. send then
 * drives the sender and waits for both threads to end. Some tests bypass the sender and write
 * protocol lines on a raw socket, checking the receiver's replies and what it leaves on disk:
 * partial ".mammoth" files, ".hasherr" files or nothing. The tests share the static fields of
 * WelvaBexView, so they rely on one transfer at a time.
 */
package welvabex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Sends over loopback as the program joins the parts: a MammothServer whose
 * accept hands the socket to WelvaBexView.Connected, which receives into
 * WelvaBexView.trgt, and a sender MammothSocket.
 */
class TransferTest {
  /**
   * File sizes below are multiples of this, plus remainders: 0 bytes, exactly 2 chunks, and 45
   * chunks + 17 bytes.
   */
  static final int CHUNK = 65536;

  @TempDir Path tmp;

  /**
   * A fixed seed gives the same bytes on every run, and different seeds give different contents
   * for the mismatch tests.
   */
  static byte[] random(int size, long seed) {
    byte[] b = new byte[size];
    new Random(seed).nextBytes(b);
    return b;
  }

  static Path write(Path p, byte[] content) throws Exception {
    Files.createDirectories(p.getParent());
    return Files.write(p, content);
  }

  /** A server receiving into the folder into; its first connection is returned. */
  static Socket connect(Path into) throws Exception {
    // trgt must be set before the receiver starts. socket is cleared so the wait below sees this
    // test's connection, not one left by an earlier test.
    WelvaBexView.trgt = into.toString();
    WelvaBexView.socket = null;
    // Port 0 lets the system pick a free port, which is read back from theServer.
    MammothServer server = new MammothServer(0, InetAddress.getLoopbackAddress());
    server.start();
    Socket s = new Socket(InetAddress.getLoopbackAddress(), server.theServer.getLocalPort());
    while (WelvaBexView.socket == null) Thread.sleep(10);
    // Stopping the server after the first accept leaves the accepted connection running.
    server.Stop();
    return s;
  }

  static void receiverEnds() throws Exception {
    // Waits up to 30 seconds. A receiver still alive afterwards fails the test instead of hanging
    // it.
    WelvaBexView.socket.join(30000);
    assertFalse(WelvaBexView.socket.isAlive(), "receiver did not end");
  }

  /** Sends what into the folder into and waits until both sides have ended. */
  static MammothSocket send(Path what, Path into) throws Exception {
    MammothSocket sender = new MammothSocket(connect(into));
    sender.start();
    while (sender.out == null) Thread.sleep(10);
    sender.SetFileToSend(what.toString());
    sender.Go("MD5", CHUNK);
    sender.join(30000);
    assertFalse(sender.isAlive(), "sender did not end");
    receiverEnds();
    return sender;
  }

  static void assertSame(Path expected, Path actual) throws Exception {
    assertArrayEquals(Files.readAllBytes(expected), Files.readAllBytes(actual), actual.toString());
  }

  @Test
  void sendsFolderTree() throws Exception {
    Path top = tmp.resolve("src/top");
    Path[] files = {
      write(top.resolve("empty.txt"), new byte[0]),
      write(top.resolve("two.bin"), random(2 * CHUNK, 1)),
      write(top.resolve("sub/many.bin"), random(45 * CHUNK + 17, 2)),
      write(top.resolve("sub/small.txt"), "fifty bytes or so of text, in a sub-folder.\n".getBytes()),
    };
    Path into = Files.createDirectories(tmp.resolve("into"));

    send(top, into);

    for (Path f : files) {
      // Paths are taken relative to src, so the sent folder keeps its own name. For example,
      // src/top/sub/many.bin is expected at into/top/sub/many.bin.
      assertSame(f, into.resolve(tmp.resolve("src").relativize(f)));
    }
    try (Stream<Path> all = Files.walk(into)) {
      // After a complete transfer, no partial file with the ".mammoth" suffix may remain.
      assertEquals(0, all.filter(p -> p.toString().endsWith(".mammoth")).count());
    }
    // Each entry under /proc/self/fd links to a file this process has open, so any target under
    // into would mean a received file was left open. This only works where /proc exists.
    for (File fd : new File("/proc/self/fd").listFiles()) {   // the received files are closed
      assertFalse(fd.getCanonicalPath().startsWith(into.toString()), "still open: " + fd.getCanonicalPath());
    }
  }

  @Test
  void sendingAgainRewritesNothing() throws Exception {
    Path a = write(tmp.resolve("src/a.bin"), random(3 * CHUNK + 5, 3));
    Path into = Files.createDirectories(tmp.resolve("into"));
    send(a, into);
    File copy = into.resolve("a.bin").toFile();
    // A fixed timestamp. A second send that rewrote the file would change it.
    copy.setLastModified(1000000000000L);

    send(a, into);

    assertEquals(1000000000000L, copy.lastModified());
    assertSame(a, copy.toPath());
  }

  @Test
  void fileChangedAtSourceIsLeftAtTarget() throws Exception {
    Path a = write(tmp.resolve("src/a.bin"), random(3 * CHUNK, 4));
    Path into = Files.createDirectories(tmp.resolve("into"));
    send(a, into);
    byte[] first = Files.readAllBytes(a);
    // A different seed changes the source after the first send, and the second send must leave the
    // first copy in place.
    write(a, random(3 * CHUNK, 5));

    send(a, into);

    assertArrayEquals(first, Files.readAllBytes(into.resolve("a.bin")));
  }

  @Test
  void partialIsResumed() throws Exception {
    byte[] content = random(5 * CHUNK + 100, 6);
    Path a = write(tmp.resolve("src/top/a.bin"), content);
    Path b = write(tmp.resolve("src/top/b.bin"), random(2 * CHUNK, 13));
    Path into = Files.createDirectories(tmp.resolve("into"));
    // A partial holding the first 3 of 5 chunks plus 100 bytes, all correct, must be completed
    // into a.bin.
    write(into.resolve("top/a.bin.mammoth"), Arrays.copyOf(content, 3 * CHUNK));
    // A partial already holding all of b must still end as b.bin.
    write(into.resolve("top/b.bin.mammoth"), Files.readAllBytes(b));   // holds every chunk already

    send(a.getParent(), into);

    assertSame(a, into.resolve("top/a.bin"));
    assertSame(b, into.resolve("top/b.bin"));
    assertFalse(Files.exists(into.resolve("top/a.bin.mammoth")));
  }

  @Test
  void interruptedTransferKeepsPartial() throws Exception {
    byte[] content = random(3 * CHUNK, 12);
    Path into = Files.createDirectories(tmp.resolve("into"));
    MessageDigest md = MessageDigest.getInstance("MD5");

    try (Socket peer = connect(into)) {
      PrintWriter out = new PrintWriter(peer.getOutputStream(), true);
      BufferedReader in = new BufferedReader(new InputStreamReader(peer.getInputStream()));
      // The handshake carries the hash name and chunk size. The replies expected below are 101,
      // then 205 for the announced file, then 309 after one chunk.
      out.println("HS:100:MD5:" + CHUNK + ":1");
      assertEquals("HS:101", in.readLine());
      out.println("RTS:200:a.bin:" + content.length + ":" + Generic.toHash(content, md));
      assertEquals("RTS:205:a.bin", in.readLine());
      out.println("CHUNK:300:a.bin:0:" + Generic.toHash(Arrays.copyOf(content, CHUNK), md));
      // The chunk's raw bytes follow its CHUNK line on the same stream.
      peer.getOutputStream().write(content, 0, CHUNK);
      assertEquals("CHUNK:309:a.bin:0", in.readLine());
    }
    receiverEnds();

    // Only the one acknowledged chunk is kept, and no final or ".hasherr" file is made.
    assertEquals(CHUNK, Files.size(into.resolve("a.bin.mammoth")));
    assertFalse(Files.exists(into.resolve("a.bin")) || Files.exists(into.resolve("a.bin.hasherr")));
  }

  @Test
  void folderInPlaceOfFileIsNoMatch() throws Exception {
    // Creates into/a.bin as a folder and returns into, so a folder sits where the file would go.
    // The expected reply is 201.
    Path into = Files.createDirectories(tmp.resolve("into/a.bin")).getParent();

    try (Socket peer = connect(into)) {
      PrintWriter out = new PrintWriter(peer.getOutputStream(), true);
      BufferedReader in = new BufferedReader(new InputStreamReader(peer.getInputStream()));
      out.println("HS:100:MD5:" + CHUNK + ":1");
      assertEquals("HS:101", in.readLine());
      out.println("RTS:200:a.bin:3:" + Generic.toHash("abc", MessageDigest.getInstance("MD5")));
      assertEquals("RTS:201:a.bin", in.readLine());
    }
    receiverEnds();
  }

  @Test
  void partialWithWrongBytesEndsAsHashError() throws Exception {
    Path a = write(tmp.resolve("src/a.bin"), random(5 * CHUNK + 100, 7));
    Path into = Files.createDirectories(tmp.resolve("into"));
    // Seed 8 differs from the source's seed 7, so the partial's bytes do not match the hashes.
    write(into.resolve("a.bin.mammoth"), random(3 * CHUNK, 8));

    send(a, into);

    assertTrue(Files.exists(into.resolve("a.bin.hasherr")));
    assertFalse(Files.exists(into.resolve("a.bin")));
  }

  @Test
  void missingReceiveFolderIsRefusedAlone() throws Exception {
    Path a = write(tmp.resolve("src/a.bin"), random(CHUNK, 9));
    // This folder is never created, and the receiver must not create it.
    Path into = tmp.resolve("missing");

    MammothSocket sender = send(a, into);

    // The sender must end in ROLE_ABORT after the receiver refuses the missing folder.
    assertEquals(MammothRole.ROLE_ABORT, sender.role, "sender did not stop on the NAK");
    assertFalse(Files.exists(into));
  }

  @Test
  void fileUnderBlockedFolderIsSkipped() throws Exception {
    Path top = tmp.resolve("src/top");
    write(top.resolve("dir/a.bin"), random(2 * CHUNK, 10));
    Path b = write(top.resolve("z.bin"), random(2 * CHUNK + 3, 11));
    Path into = Files.createDirectories(tmp.resolve("into"));
    // An empty plain file named dir blocks the folder a.bin would need. z.bin must still arrive,
    // and the plain file must stay.
    write(into.resolve("top/dir"), new byte[0]);   // a plain file where the folder should be

    send(top, into);

    assertSame(b, into.resolve("top/z.bin"));
    assertTrue(Files.isRegularFile(into.resolve("top/dir")));
  }
}
