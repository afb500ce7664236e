/*
 * Builds the Swing window whose buttons start and stop a MammothServer, open a connection and
 * start or cancel a send on the current MammothSocket. Its static methods let socket threads log,
 * move the file and chunk progress bars and set the status line. Each static method reads view
 * once into a local and does nothing when it is null. Otherwise it queues the change with
 * SwingUtilities.invokeLater, so components change only on the event thread. The window writes
 * shared static state: trgt from the "Receive into" field, loglevel from the level box, and socket
 * whenever Connected runs.
 */
package welvabex;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.io.File;
import java.net.InetAddress;
import java.net.Socket;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jdesktop.application.FrameView;
import org.jdesktop.application.SingleFrameApplication;

/**
 * The main window: server, connection and transfer controls, the log, the
 * file and chunk progress bars and the status line.
 * <p>
 * The static members are called from the socket threads; with no window open
 * they keep trgt and the current socket, and show nothing.
 */
public class WelvaBexView extends FrameView {
  // The folder that received files go into; follows the "Receive into" field.
  static String trgt;

  static WelvaBexView view;      // the open window, or null
  static MammothSocket socket;   // the current peer
  /**
   * Threshold that Log compares against. It starts at 40 to match the "info" entry the constructor
   * selects, and the level box rewrites it.
   */
  static int loglevel = 40;

  /**
   * Null until Start succeeds. Each successful Start replaces it, so Stop acts only on the most
   * recently created server.
   */
  MammothServer server;

  JTextField ipField = new JTextField("127.0.0.1", 10);
  JTextField portField = new JTextField("7000", 5);
  JButton startButton = new JButton("Start server");
  JButton stopButton = new JButton("Stop server");
  JTextField hostField = new JTextField("127.0.0.1", 10);
  JButton connectButton = new JButton("Connect");
  JTextField pathField = new JTextField(30);
  JComboBox<String> hashBox = new JComboBox<String>(new String[] { "MD5", "SHA-1", "SHA-256" });
  JTextField chunkField = new JTextField("65536", 6);
  JButton sendButton = new JButton("Send");
  JTextField trgtField = new JTextField(30);
  JButton cancelButton = new JButton("Cancel");
  JComboBox<String> levelBox = new JComboBox<String>(new String[] { "error", "warning", "info", "debug" });
  JTextArea logArea = new JTextArea(15, 70);
  JProgressBar fileBar = new JProgressBar();
  JProgressBar chunkBar = new JProgressBar();
  JLabel statusLabel = new JLabel("Idle");

  public WelvaBexView(SingleFrameApplication app) {
    super(app);

    // Index 2 gives 20 + 10 * 2 = 40 under the level box's mapping, which matches the initial
    // loglevel.
    levelBox.setSelectedIndex(2);   // info, 40
    logArea.setEditable(false);
    fileBar.setStringPainted(true);
    chunkBar.setStringPainted(true);

    JPanel rows = new JPanel(new GridLayout(0, 1));
    rows.add(row(new JLabel("Local IP"), ipField, new JLabel("Port"), portField, startButton, stopButton));
    rows.add(row(new JLabel("Remote host"), hostField, connectButton));
    rows.add(row(new JLabel("Path"), pathField, hashBox, new JLabel("Chunk size"), chunkField, sendButton, cancelButton));
    rows.add(row(new JLabel("Receive into"), trgtField));
    rows.add(row(new JLabel("Log level"), levelBox));
    rows.add(fileBar);
    rows.add(chunkBar);

    JPanel main = new JPanel(new BorderLayout());
    main.add(rows, BorderLayout.NORTH);
    main.add(new JScrollPane(logArea), BorderLayout.CENTER);
    main.add(statusLabel, BorderLayout.SOUTH);
    setComponent(main);

    startButton.addActionListener(e -> {
      try {
        // If parseInt, getByName or the constructor throws, server keeps its previous value. The
        // error is logged at 20, which passes every threshold because loglevel never drops below
        // 20.
        server = new MammothServer(Integer.parseInt(portField.getText().trim()), InetAddress.getByName(ipField.getText().trim()));
        server.start();
      } catch (Exception ex) {
        Log("Could not start server: " + ex, 20);
      }
    });
    stopButton.addActionListener(e -> {
      if (server != null) server.Stop();
    });
    connectButton.addActionListener(e -> {
      try {
        // Connect reads the remote port from the same Port field the server uses. A failed connect
        // leaves socket as it was.
        Connected(new Socket(hostField.getText().trim(), Integer.parseInt(portField.getText().trim())));
      } catch (Exception ex) {
        Log("Could not connect: " + ex, 20);
      }
    });
    sendButton.addActionListener(e -> {
      // IsConnected needs both a current socket and its connected flag, so clicking before any
      // connection only logs a warning.
      if (!IsConnected()) {
        Log("Not connected, nothing sent.", 30);
        return;
      }
      // The socket takes the relative paths from the parent of an absolute path.
      socket.SetFileToSend(new File(pathField.getText().trim()).getAbsolutePath());
      // The hash name is sent exactly as listed in the combo box, and the chunk size is read in
      // bytes from the text field.
      socket.Go((String) hashBox.getSelectedItem(), Integer.parseInt(chunkField.getText().trim()));
    });
    cancelButton.addActionListener(e -> {
      if (socket != null) socket.Cancel();
    });
    // Indexes 0 to 3 map to 20, 30, 40 and 50. For example, "debug" gives 50, so every level is
    // shown, while "error" gives 20 and shows only errors.
    levelBox.addActionListener(e -> loglevel = 20 + 10 * levelBox.getSelectedIndex());
    // All three callbacks copy the whole text, so any insert, removal or attribute change leaves
    // trgt equal to the field. A setText fires a removal and then an insertion.
    trgtField.getDocument().addDocumentListener(new DocumentListener() {
      public void insertUpdate(DocumentEvent e) { trgt = trgtField.getText(); }
      public void removeUpdate(DocumentEvent e) { trgt = trgtField.getText(); }
      public void changedUpdate(DocumentEvent e) { trgt = trgtField.getText(); }
    });

    // Set last, after every listener is attached. Static calls made before this point show
    // nothing.
    view = this;
  }

  /**
   * Lays the parts out left to right in argument order inside one FlowLayout row of the grid.
   */
  private static JPanel row(JComponent... parts) {
    JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
    for (JComponent part : parts) {
      row.add(part);
    }
    return row;
  }

  /**
   * @param level 20 error, 30 warning, 40 info, 50 debug; shown when at or
   * below the level chosen in the window.
   */
  static void Log(String message, int level) {
    // The local copy keeps the null check and the queued lambda on the same window even if view
    // changes meanwhile. With loglevel 40, a warning at 30 is appended and a debug message at 50
    // is dropped.
    final WelvaBexView v = view;
    if (v != null && level <= loglevel) {
      SwingUtilities.invokeLater(() -> v.logArea.append(message + "\n"));
    }
  }

  static void SetProgressBar(String text, int percent) {
    final WelvaBexView v = view;
    if (v != null) {
      // Text and value change in one queued task, so they always appear together. percent uses the
      // bar's default range of 0 to 100.
      SwingUtilities.invokeLater(() -> { v.fileBar.setString(text); v.fileBar.setValue(percent); });
    }
  }

  static void SetSubProgressBar(String text, int percent) {
    final WelvaBexView v = view;
    if (v != null) {
      // Same pattern as SetProgressBar, but on the per-chunk bar.
      SwingUtilities.invokeLater(() -> { v.chunkBar.setString(text); v.chunkBar.setValue(percent); });
    }
  }

  static void setMyStatus(String status) {
    final WelvaBexView v = view;
    if (v != null) {
      SwingUtilities.invokeLater(() -> v.statusLabel.setText(status));
    }
  }

  static boolean IsConnected() {
    // Reading socket once keeps the null check and the connected read on the same object while
    // another thread replaces it.
    final MammothSocket s = socket;
    return s != null && s.connected;
  }

  /**
   * Wraps an accepted or connected socket, starts it and keeps it as the
   * current peer.
   */
  static void Connected(Socket s) {
    MammothSocket ms = new MammothSocket(s);
    // Assigned before start, so IsConnected, Send and Cancel reach the new peer as soon as its
    // thread runs. The previous socket is no longer reachable from here.
    socket = ms;
    ms.start();
  }
}
