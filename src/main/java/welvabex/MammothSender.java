/*
 * Sends every file the shared socket yields. SendRTS announces the relative path, length and
 * content hash, then turns the reply into a start chunk or SENDER_NOSEND; SendChunks streams
 * chunks from that index. Each chunk goes out as a CHUNK telegram line followed by the raw bytes
 * on the socket's output stream, and the sender waits for one reply line before moving on,
 * resending on a hash mismatch. Digest, chunk size and retry count come from the socket, and Run
 * cancels the socket once the file list ends or an I/O error is logged.
 */
package welvabex;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.SocketException;
import java.util.Arrays;

/**
 * The sending agent for Mammoth.
 */
public class MammothSender implements MammothRole {
  MammothSocket socket;

  /**
   *
   * @param file MammothFile to read in
   * @return int holding the chunk to start sending from, or SENDER_NOSEND
   * if the file should not be sent.
   * @throws IOException
   */
  private int SendRTS( MammothFile file ) throws IOException {

    // Any reply other than new file or partial keeps NOSEND, including done, mismatch, disk full
    // and unknown replies.
    int    r      = SENDER_NOSEND;
    String relpath= socket.getRelativePath( file );
    String tel    = "RTS:200:"
                    + relpath + ":"
                        + file.length() + ":" + file.hash();

    socket.out.println( tel );

    String                 line   = socket.in.readLine();
    MammothTelegram result = new MammothTelegram( line );

    switch( result.status ) {
      case MammothTelegram.PROT_RTS_FILENEW :   // New file to target:
        WelvaBexView.Log(
        relpath + ": File is new on target.", 40 );
        // SENDER_SEND is 0, so a new file starts at chunk 0.
        r = SENDER_SEND;
        break;

      case MammothTelegram.PROT_RTS_PARTDONE :   // Resume on target
        // A last good chunk of -1, sent for an empty partial, restarts at chunk 0.
        r = Integer.parseInt( result.data[1] ) + 1;   // data[1] is last good chunk

        WelvaBexView.Log( relpath + ": File is partially done. Starting from chunk #" + r, 40 );
        break;

      case MammothTelegram.PROT_RTS_FILEDONE :   // File is already there
        WelvaBexView.Log( relpath + ": File is done on target.", 40 );
        break;

      case MammothTelegram.PROT_RTS_NOMATCH :   // Already there, but different
        WelvaBexView.Log(
        relpath + ": File on target exists and is done, but is no match.", 40 );
        break;

      case MammothTelegram.PROT_RTS_DISKFULL :   // No room on target
        WelvaBexView.Log( relpath + ": No room for file on target.", 40 );
        break;

      default :
        WelvaBexView.Log( relpath + ": Unknown status received: " + result, 30 );
        break;
    }

    return ( r );
  }
  final static       int SENDER_NOSEND       = -1,
                SENDER_STOPTRANSFER    = -2;
  final static int SENDER_SEND = 0;

  private void SendChunks( MammothFile file, int startchunk ) throws IOException {

    RandomAccessFile str            = new RandomAccessFile( file, "r" );
    int                      chunk_to_send  = startchunk;
    int                      tries          = socket.chunktries;
    byte[]                   chunk;
    // Used only for percentages; an empty file yields no chunk from GetChunk, so the division
    // below never sees zero.
    int                      totalchunks = (int) Math.ceil( (double) file.length() / socket.chunksize );

    boolean all_ok                 = true;

    // The loop ends when GetChunk returns null (past the end or on a read error), or after giving
    // up on this file.
    while ((( chunk = GetChunk( str, chunk_to_send )) != null ) && all_ok ) {

      String hash = Generic.toHash( chunk, socket.md );
      String tel  = "CHUNK:300:"
                    + socket.getRelativePath( file ) + ":" + chunk_to_send
                        + ":" + hash;

      WelvaBexView.Log( "[telegram] " + tel, 50 );
      socket.out.println( tel );
      WelvaBexView.Log(
      "[data] Going to send chunk #" + chunk_to_send + ", retries " + tries + ": " + chunk.length + " bytes.", 50 );
      // The raw bytes follow the telegram line directly on the socket stream; the receiver derives
      // their count from the chunk number and the file length sent in the RTS.
      socket.sock.getOutputStream().write( chunk, 0, chunk.length );
      WelvaBexView.Log( "[data] Chunk #" + chunk_to_send + " sent, waiting for reply.", 50 );

      String                 line   = socket.in.readLine();
      MammothTelegram result = new MammothTelegram( line );

      WelvaBexView.Log( "[telegram] " + line, 50 );

      switch( result.status ) {
        case MammothTelegram.PROT_CHUNK_DONE :
           // Example: chunk 1 of 3 gives (2*100)/3 = 66%.
           int percentage = ((chunk_to_send + 1) * 100) / totalchunks;
                  String s = "Chunk " + (chunk_to_send + 1) + "/" + totalchunks + " (" + percentage + "%)";
                  WelvaBexView.SetSubProgressBar(s, percentage);           
          WelvaBexView.Log( "Chunk #" + chunk_to_send + " sent successfully.", 40 );
          chunk_to_send++;
          tries = socket.chunktries;  // Reset to full.
          break;

        case MammothTelegram.PROT_CHUNK_NOMATCH :
          // With chunktries 3, a chunk is sent up to four times: three mismatches count tries down
          // to 0, and the fourth mismatch gives up.
          if ( tries == 0 ) {
            WelvaBexView.Log(
            "Tried " + socket.chunktries + " time(s) to send chunk #" + chunk_to_send + ". We are done for this file.", 40 );
            all_ok = false;  // Ends the while loop.
          } else {
            tries--;
            WelvaBexView.Log( "Chunk #" + chunk_to_send + " had a hash mismatch. Retries " + tries, 40 );
          }
          break;

        case MammothTelegram.PROT_CHUNK_DISKFULL :
          WelvaBexView.Log( "Target disk is full. We are done for this file: " + file.getName(), 40 );
          all_ok = false;
          break;

       // Any other reply neither advances nor spends a retry, so the same chunk is sent again.
       default :
          WelvaBexView.Log( "Got a strange response: " + line, 20 );       
      }  // switch 
    }
    str.close();

  }

  private byte[] GetChunk( RandomAccessFile file, int chunkno ) {

    byte[] tmpchunk = new byte[socket.chunksize];
    byte[] chunk    = null;

    try {

      // The long cast keeps the offset from overflowing int for large files.
      long start = (long) chunkno * socket.chunksize;
      WelvaBexView.Log( "Chunk #" + chunkno + " starts at " + start + ", file length=" + file.length(), 50 );

      if ( start < file.length() ) {

        file.seek( start );

        int bytesread = file.read( tmpchunk, 0, socket.chunksize );
        // The last chunk is trimmed to the bytes actually read: with 10000 bytes at a chunk size
        // of 4096, chunk 2 is 1808 bytes.
        chunk = Arrays.copyOf( tmpchunk, bytesread );
        WelvaBexView.Log( "Chunk #" + chunkno + " starts at " + start + " and is " + bytesread + " long", 50 );
      } else {
        WelvaBexView.Log( "Chunk #" + chunkno + " is beyond last chunk.", 50 );
        chunk = null;
      }
    } catch( Exception e ) {
      WelvaBexView.Log( "Couldn't fetch chunk #" + chunkno + ": " + e, 20 );
      chunk = null;
    }

    return ( chunk );
  }

  /**
   * The main Run method. Here, we traverse the files to send and send each
   * of them, then disconnect.
   * @param _s the MammothSocket object holding all info for this socket
   * @param tel the MammothTelegram object in its default state.
   */
  public void Run( MammothSocket _s, MammothTelegram tel ) {

    int        startchunk;

    socket      = _s;

    try {
       int filetosend =1;
       int totalfiles = socket.getNumberOfFiles();
      MammothFile file;

      while (( file = socket.getNextFile()) != null ) {
        int percentage = (filetosend * 100) / totalfiles;
        String s = "File " + filetosend  + " of " + totalfiles + " (" + percentage + "%)";
        WelvaBexView.SetProgressBar(s, percentage);
        WelvaBexView.Log( "Sending RTS for file " + filetosend + " of " + totalfiles + ": " + file.getAbsolutePath(), 40 );
        filetosend++;
        
        if(( startchunk = SendRTS( file )) != SENDER_NOSEND)
        { 
        WelvaBexView.Log( "RTS sent. Sending chunks.", 40 );
        SendChunks( file, startchunk );
       WelvaBexView.Log( "File done: " + file.getAbsolutePath(), 50 );
      }
        else {
          WelvaBexView.SetSubProgressBar("file done", 100);
        }
      }
    } catch( SocketException e ) {
      // SocketException is a subclass of IOException, so it must be caught first to get its own
      // message.
      WelvaBexView.Log( "Disconnected while sending file(s): " + e, 30 );
    } catch( IOException e ) {
      WelvaBexView.Log( "IOEXception in sending files: " + e, 20 );
    }

    WelvaBexView.Log( "Sending done. Disconnect.", 40 );
    // Reached after the loop or a logged I/O error, so the connection is closed once sending
    // stops.
    socket.Cancel();
  }
}
