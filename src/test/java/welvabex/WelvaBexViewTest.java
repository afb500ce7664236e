/*
 * Starts the application through WelvaBexApp.main and drives the window only through its fields
 * and buttons, on the event thread via invokeAndWait. Part (a) starts the window's server, checks
 * that a second connection gets "Already connected." and is closed, and receives a folder from a
 * peer. Part (b) uses Connect and Send to push one file to a listener the test accepts. Part (c)
 * starts a server on a busy port and then presses Stop. Progress bars are read only after an
 * invokeAndWait, so updates queued earlier with invokeLater have run.
 */
package welvabex;

import static org.junit.jupiter.api.Assertions.*;
import static welvabex.TransferTest.random;
import static welvabex.TransferTest.write;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the program as main does (under Xvfb where there is no screen) and
 * works through the window's own controls.
 */
class WelvaBexViewTest {
  @TempDir Path tmp;

  static void onEdt(Runnable r) throws Exception {
    SwingUtilities.invokeAndWait(r);
  }

  @Test
  void receivesAndSendsThroughTheWindow() throws Exception {
    WelvaBexApp.main(new String[0]);
    // Polls up to 500 times at 20 ms, about 10 seconds, for the constructor to set view.
    for (int i = 0; WelvaBexView.view == null && i < 500; i++) Thread.sleep(20);
    WelvaBexView v = WelvaBexView.view;
    assertNotNull(v, "the window did not open");
    String loopback = InetAddress.getLoopbackAddress().getHostAddress();
    int port;
    // Takes a free port from the system and closes the socket so the window's server can bind to
    // it.
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }

    // (a) the window's server receives a folder from a peer
    Path top = tmp.resolve("src/top");
    Path a = write(top.resolve("a.txt"), "a small file\n".getBytes());
    Path b = write(top.resolve("sub/b.bin"), random(10000, 1));
    Path into = Files.createDirectories(tmp.resolve("into"));
    onEdt(() -> {
      v.ipField.setText(loopback);
      v.portField.setText("" + port);
      v.trgtField.setText(into.toString());
      v.startButton.doClick();
    });
    MammothSocket peer = new MammothSocket(new Socket(loopback, port));
    peer.start();
    while (peer.out == null || !WelvaBexView.IsConnected()) Thread.sleep(10);

    try (Socket second = new Socket(loopback, port)) {
      // The 10-second timeout makes a hanging read throw instead of blocking the test.
      second.setSoTimeout(10000);
      BufferedReader r = new BufferedReader(new InputStreamReader(second.getInputStream()));
      assertEquals("Already connected.", r.readLine());
      while (r.readLine() != null) { }   // closed, or the timeout fails the test
    }

    peer.SetFileToSend(top.toString());
    peer.Go("MD5", 4096);
    peer.join(30000);
    WelvaBexView.socket.join(30000);
    assertArrayEquals(Files.readAllBytes(a), Files.readAllBytes(into.resolve("top/a.txt")));
    assertArrayEquals(Files.readAllBytes(b), Files.readAllBytes(into.resolve("top/sub/b.bin")));
    // An empty invokeAndWait runs after the invokeLater updates already queued, so the bar below
    // shows their final value.
    onEdt(() -> { });
    assertEquals(100, v.fileBar.getValue(), v.fileBar.getString());

    // (b) the window connects to a receiving peer and sends a file; the peer
    // receives into WelvaBexView.trgt, which follows the window's field.
    Path c = write(tmp.resolve("src/c.bin"), random(3 * 4096, 2));
    Path into2 = Files.createDirectories(tmp.resolve("into2"));
    try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      onEdt(() -> {
        v.hostField.setText(loopback);
        // Connect reads its port from the Port field, so the listener's port goes there.
        v.portField.setText("" + listener.getLocalPort());
        v.trgtField.setText(into2.toString());
        v.connectButton.doClick();
      });
      MammothSocket receiver = new MammothSocket(listener.accept());
      receiver.start();
      // doClick ran inside invokeAndWait, so Connected has already stored the window's sending
      // socket.
      MammothSocket sender = WelvaBexView.socket;
      while (sender.out == null) Thread.sleep(10);
      onEdt(() -> {
        v.pathField.setText(c.toString());
        v.chunkField.setText("4096");
        v.sendButton.doClick();
      });
      sender.join(30000);
      receiver.join(30000);
    }
    assertArrayEquals(Files.readAllBytes(c), Files.readAllBytes(into2.resolve("c.bin")));
    // The stop click also flushes the queued progress updates before the bars are read.
    onEdt(() -> v.stopButton.doClick());
    assertEquals(100, v.fileBar.getValue(), v.fileBar.getString());
    assertEquals(100, v.chunkBar.getValue(), v.chunkBar.getString());

    // (c) a server on a port in use does not start, and Stop still works
    try (ServerSocket busy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      onEdt(() -> {
        v.portField.setText("" + busy.getLocalPort());
        v.startButton.doClick();
        v.stopButton.doClick();
      });
    }
  }
}
