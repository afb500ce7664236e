/*
 * Receives files for one connection. Run reads the handshake telegram into the shared socket
 * (digest name, chunk size, file count), answers HS:101 or HS:104, then loops while connected. For
 * each file, ReceiveRTS reads an RTS telegram, picks a reply code and, when a transfer is needed,
 * opens a .mammoth work file. ReceiveChunks then reads each chunk header plus its raw bytes,
 * checks the hash, writes the bytes at their offset and answers. The target_* fields and lastchunk
 * carry one file's state from ReceiveRTS into ReceiveChunks, so the two must run in that order.
 */
package welvabex;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Path;
import java.security.MessageDigest;

/**
 * The receiving agent for Mammoth
 * <p>
 * This object receives a socket to communicate with and a decoded handshake
 * telegram, and then handles the reception of the files.
 */
public class MammothReceiver implements MammothRole {
   MammothSocket socket;
   String        filename;
   /**
    * Index of the last chunk already on disk for the current file; -1 means none, and
    * ReceiveChunks treats chunks up to this one as present.
    */
   private int   lastchunk = 0;
   File        target_file = null;
   String      target_file_name = "";
   String      target_file_hash = "";
   RandomAccessFile target_file_out = null;
   String      target_relpath = null;
   long        target_size = 0;
   long        target_numberofchunks = 0;

   /**
    *
    * @param _s A configured MammothSocket object
    * @param tel A configured MammothTelegram object
    */
   public void Run(MammothSocket _s, MammothTelegram tel) {
      socket = _s;

      try {

         socket.md = MessageDigest.getInstance(tel.data[0]);
         socket.chunksize = Integer.parseInt(tel.data[1]);
         socket.numberoffiles = Integer.parseInt(tel.data[2]);

         File t = new File(socket.target);

         // Checked before the ACK, so that a target which cannot store files leads to the HS:104
         // reply in the catch below.
         if (!t.isDirectory() || !t.canWrite()) {
            throw new Exception("Target is not a directory, or not writable.");
         }

         // A trailing separator lets later code build file paths by plain string concatenation
         // with the relative name.
         if (!socket.target.endsWith(File.separator)) {
            socket.target += File.separator;
         }
         socket.out.println("HS:101");

         WelvaBexView.Log("Sent ACK on handshake. Ready to receive " + socket.numberoffiles + " file(s). Hash: " + tel.data[0]
                             + ", chunksize: " + tel.data[1], 50);
      } catch (Exception e) {
         WelvaBexView.Log("Could not ACK the handshake: " + e, 30);
         socket.out.println("HS:104");    // -- Nack
         socket.Cancel();
      }

      // Handshake done; receive files until the connection is closed.
      try {
         int currentfile = 1;
         while (socket.connected) {
            // The guard also keeps a file count of zero from reaching the division below; for
            // example, file 2 of 4 gives 50%.
            if (currentfile <= socket.numberoffiles) {   // past the last file only the disconnect comes
               int percentage = (currentfile * 100) / socket.numberoffiles;
               String progress = "File " + currentfile + " of " + socket.numberoffiles + " (" + percentage + "%)";
               WelvaBexView.SetProgressBar(progress, percentage);
            }
            currentfile++;

            // A false result means no chunks follow for this file (done, mismatched, disk full,
            // refused path, disconnect or an unexpected telegram), so the loop goes on to the next
            // RTS.
            if (ReceiveRTS()) {
               WelvaBexView.Log("RTS received, starting chunks.", 50);
               ReceiveChunks();
               WelvaBexView.Log("Chunks done.", 50);
            } else {
               WelvaBexView.SetSubProgressBar("file done", 100);
            }
         }
      } catch (Exception e) {
         WelvaBexView.Log("Trouble in receiving the file: " + e, 20);
         socket.Cancel();
      }
   }

   private boolean ReceiveRTS() throws IOException {
      boolean                r = false;

      lastchunk = -1;   // a new file starts at chunk 0

      String                 line   = socket.in.readLine();
      MammothTelegram result = new MammothTelegram(line);

      String                 reply  = "RTS:";
      String                 log    = "";

      switch (result.status) {
      case MammothTelegram.PROT_EMPTY :
         WelvaBexView.Log("Other side disconnected.", 40);
         socket.Cancel();
         break;

      case MammothTelegram.PROT_RTS_RTS :
         // RTS:200

         MammothFile newfile;

         log = "Received RTS for file: " + socket.target + result.data[0];
         newfile = new MammothFile(socket.target + result.data[0], socket.md);
         target_relpath = result.data[0];
         target_size = Long.parseLong(result.data[1]);
         // Ceiling division: 10000 bytes at a chunk size of 4096 gives 3 chunks; an empty file
         // gives 0.
         target_numberofchunks = (long) Math.ceil((double) target_size / socket.chunksize);
         target_file_hash = result.data[2];
         
         long freespace = new File(socket.target ).getUsableSpace();
         if (freespace < target_size) {
            reply += "203:" + result.data[0];
            log += "; disk full: needed " + Generic.toHumanReadable(target_size) + "B, have " + Generic.toHumanReadable(freespace) + "B.";
         } else
         if (!newfile.toPath().toAbsolutePath().normalize().startsWith(Path.of(socket.target).toAbsolutePath().normalize())) {
            reply += "208:" + result.data[0];
            log += "; path lies outside the target folder.";
         } else 
         if (!newfile.exists()) {
            target_file_name = socket.target + result.data[0];

            target_file = new File(target_file_name + ".mammoth");

            // Determine whether the transfer has not taken place yet
            // or is already underway.
            if (target_file.exists()) {

               // Resume: partials get a .mammoth extension.
               lastchunk                 = GetLastChunk(target_file);
               // Reply 207 carries the last complete chunk index, so the sender resumes right
               // after it.
               reply                     += "207:" + result.data[0] + ":" + lastchunk;
               log                       += "; file is partly done. Last chunk: " + lastchunk;
               // Mode rw keeps the existing bytes; chunks are placed by seek, so the partial is
               // never truncated.
               target_file_out = new RandomAccessFile(target_file, "rw");
               r                         = true;
            } else {

               // Create
               log                       += "; file is new.";
               boolean dir_ok = Generic.FixRelativeDirectory(target_file);

               if (dir_ok) {

                  // All OK. Create working file.
                  reply += "205:" + result.data[0];
                  target_file_out = new RandomAccessFile(target_file, "rw");
                  r = true;
               } else {
                  // 208 is also sent when the folder cannot be created, so the sender gets the
                  // same refusal as for a path outside the target.
                  reply += "208:" + result.data[0];
               }
            }
         } else {

            // The file exists, so it is either done or a different file
            // with the same name.
            if (result.data[2].equals(newfile.hash())) {
       
               // Reply 206 is sent when the existing file's content hash equals the sent hash, and
               // 201 when it differs; in neither case is a finished file overwritten.
               reply += "206:" + result.data[0];
               log   += "; file is done, hash matches.";
            } else {
               reply += "201:" + result.data[0];
               log   += "; file is done, but no hash match.";
            }
         }

         WelvaBexView.Log(log, 40);
         socket.out.println(reply);
         break;

      // End RTS case

      default :
         WelvaBexView.Log("Received " + result + ", while waiting for RTS.", 30);
      }

      // True only when a work file was opened for writing, which is what ReceiveChunks needs.
      return (r);
   }



   /**
    * Counts only complete chunks in the partial: 8192 bytes at 4096 gives 1, 5000 bytes gives 0,
    * and an empty partial gives -1.
    */
   private int GetLastChunk(File f) {
      return ((int) (f.length() / socket.chunksize)) - 1;
   }

   private int GetChunkLength(long chunknumber) {
      int l = 0;

      // Chunk n is full when the file holds at least (n+1) chunk sizes. With 10000 bytes and a
      // chunk size of 4096, chunks 0 and 1 are 4096 and chunk 2 is 10000 % 4096 = 1808; for 8192
      // bytes, chunk 2 would be 0.
      if (((target_size / ((chunknumber + 1) * socket.chunksize))) >= 1) {
         l = (socket.chunksize);
      } else {
          l = (int) (target_size % socket.chunksize);
      }
      return (l);
   }

   private void ReceiveChunks() throws IOException {

      boolean done = lastchunk + 1 >= target_numberofchunks;   // no chunk comes for an empty or complete file

      while (!done && socket.connected) {
         String line = socket.in.readLine();
         MammothTelegram result = new MammothTelegram(line);

         switch (result.status) {

         case MammothTelegram.PROT_EMPTY:
         case MammothTelegram.PROT_ERROR:
            WelvaBexView.Log("Other side disconnected.", 40);
            socket.Cancel();
            break;

         case MammothTelegram.PROT_CHUNK_CHUNK : {
            /*
             * 300  chunk data (incl. hash)
             * 308  hash mismatch
             * 309  chunk ACK
             */
            long chunkno = Long.parseLong(result.data[1]);
            int chunklength = GetChunkLength(chunkno);

            WelvaBexView.Log("[telegram] Received CHUNK: " + line, 50);

            if (chunklength > 0) {
               byte[] theChunk = new byte[chunklength];
               int bytesleft = chunklength;
               int bytesread = 0;
               WelvaBexView.Log("[telegram] Receiving a chunk of " + chunklength + " bytes long.", 50);
               int offset = 0;
               // A socket read may return fewer bytes than asked, so reading repeats until the
               // chunk is filled or the stream reports its end.
               while (bytesleft > 0 && bytesread > -1) {
                  bytesread = socket.in.read(theChunk, offset, bytesleft);
                  offset += bytesread;
                  bytesleft -= bytesread;
               } 

               String received_hash = Generic.toHash(theChunk, socket.md);
               String reply = "";
               String log = "";
               
               if (received_hash.equals(result.data[2])) {
                  reply = "CHUNK:309:" + target_relpath + ":" + result.data[1];
                  log = "[data] Chunk #" + chunkno + " received OK: " + received_hash;
                  
                  // Chunk numbers are 0-based.
                  int percentage = (int)(((chunkno + 1) * 100) / target_numberofchunks);
                  // The percentage uses chunkno + 1: chunk number 1 of 3 gives (2*100)/3 = 66%.
                  String s = "Chunk " + (chunkno + 1) + "/" + target_numberofchunks + " (" + percentage + "%)";
                  WelvaBexView.SetSubProgressBar(s, percentage);
               } else {
                  reply = "CHUNK:308:" + target_relpath + ":" + result.data[1];
                  log = "Chunk #" + chunkno + " NOT received OK. Got " + received_hash + ", needed " + result.data[2];
               }

               // Bytes are written at their chunk offset even on a hash mismatch; a resent chunk
               // with the same number overwrites the same range.
               target_file_out.seek(chunkno * socket.chunksize);
               target_file_out.write(theChunk);
               
               socket.out.println(reply);
               WelvaBexView.Log(log, 50);

               // Only a verified last chunk ends the loop; after a mismatch on it, the loop waits
               // for the resend.
               if (chunkno + 1 >= target_numberofchunks && received_hash.equals(result.data[2]))
                  done = true;
            } else {
               // Length 0 arises for a chunk number at the file's end when the size is an exact
               // multiple of the chunk size; no data is read and the file counts as finished.
               if (chunklength == 0) {
                  done = true;
               }
            }

            break;

         } // End CHUNK case.
         default :
            WelvaBexView.Log("Got some nonsense, ignored: " + line, 20);
            break;
         }
      }

      target_file_out.close();
      if (!done) return;   // disconnected: the .mammoth partial stays to be resumed

      // File done here!
      target_file.renameTo(new File(target_file_name));
                  
      // Now we can check whether the file was created OK
      MammothFile h = new MammothFile(target_file_name, socket.md);
      // The whole file is reread and hashed. On a mismatch it is renamed to a .hasherr name, so a
      // later RTS for this name finds neither the file nor a partial and starts over.
      if (target_file_hash.equals(h.hash())) {
            WelvaBexView.Log("File done, hash match: " + target_relpath, 40);
         } else {
            WelvaBexView.Log("File done, no hash match: " + target_relpath, 30);
             h.renameTo(new File(target_file_name + ".hasherr"));
         }
   }
   // ReceiveChunks()
}
