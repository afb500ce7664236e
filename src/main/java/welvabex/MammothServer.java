package welvabex;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * An extension of Thread. Starting the server would run this.
 * <p>
 * Listen on the socket specified in the constructor.
 * On an allowed accept, it will contact WelvaBexView in order
 * to update its relevant GUI elements.
 */
public class MammothServer extends Thread {

  int           port;
  InetAddress   address;
  ServerSocket  theServer;
  String        status;
  /**
   * Written by Stop from another thread and read by the accept loop, hence volatile.
   */
  public volatile boolean ServerRunning ;

  /**
   * @param p The port number to listen on.
   * @param addr ip of a local interface to bind to
   */
  MammothServer(int p, InetAddress addr) {

    WelvaBexView.Log("port: " + p + ", ip: " + addr.toString(), 40);
    try {
    
      // A backlog of 1 queues at most one pending connection. On failure theServer stays null, and
      // run refuses to start.
      theServer   = new ServerSocket( p, 1, addr );
   
      WelvaBexView.setMyStatus( "Idle" );
    } catch( IOException e ) {
      WelvaBexView.Log( "Exception in ServerSocket " + e.toString(), 20);
      WelvaBexView.setMyStatus( "Error: " + e.toString() );
      theServer = null;
    } catch( Exception b ) {
      WelvaBexView.Log( "Exception in ServerSocket " + b.toString(), 20);
      WelvaBexView.setMyStatus( "Error: " + b.toString() );
      theServer = null;
    }
  }
  /**
   * Stop the server. No confirmation is expected.
   *
   */
  public void Stop() {

    // The flag is cleared before closing, so the accept failure caused by the close ends the loop
    // instead of re-entering accept.
    ServerRunning   = false;

    try {
      if (theServer != null) theServer.close();
     
      WelvaBexView.Log( "Server stopped.", 40 );
      WelvaBexView.setMyStatus( "Idle");
    } catch( IOException e ) {
      WelvaBexView.Log( "Error on closing server socket: " + e.toString(), 20 );
      WelvaBexView.setMyStatus( "Error: " + e.toString() );
    }
  }
  public String getStatus() {
      return status;
  }

  @Override
  public void run() {
    if(theServer == null)  { WelvaBexView.Log("Server not started: Server object was never correctly instantiated.", 20); return; }
    int i = 0;
  
    WelvaBexView.setMyStatus( "Server started on IP " +
    theServer.getInetAddress().getHostAddress() + ", port " + theServer.getLocalPort());
    WelvaBexView.Log("Server started on IP " +
    theServer.getInetAddress().getHostAddress() + ", port " + theServer.getLocalPort(), 40);
    ServerRunning = true;
    
    while(ServerRunning) {
        Socket client = null;

        try {
            client = theServer.accept();
            
            // Only one connection at a time: a second client gets a text line and is closed.
            if( WelvaBexView.IsConnected() ) {
              PrintWriter out = new PrintWriter( client.getOutputStream(), true );

              out.println("Already connected.\n");
              client.close();
            } else {
              // Go to GUI
              WelvaBexView.Connected(client);
            }

         } catch( IOException e ) {
            // Accept failures (e.g. after Stop() closed the socket) are ignored.
        } 
    }
  }
}
