package welvabex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.security.MessageDigest;

/**
 * A special file for sending over the wire containing a hash
 * <p>
 * This extension of java.io.File holds a hash member of the file's content.
 * The constructor uses a java.io.FileInputStream to read in the file, using
 * the MessageDigest passed in the constructor.
 *
 * @see File, MessageDigest, FileInputStream
 */
public class MammothFile extends File {
   private String hash;
   static final int HASH_BUFFER = 4096;

   /**
    * The digest is reset before reading, so earlier use of md does not matter. The hash stays null
    * if the file does not exist or reading fails.
    */
   MammothFile(String _f, MessageDigest md) {
      super(_f);

      try {
         FileInputStream s = new FileInputStream(this);
         byte[]          buffer = new byte[HASH_BUFFER];

         md.reset();

         int readbytes = 0;

         // A read may fill less than the buffer, so only readbytes bytes go into the digest.
         while ((readbytes = s.read(buffer)) != -1) {
            md.update(buffer, 0, readbytes);
         }

         s.close();

         hash = Generic.toHex(md.digest());
      } catch (FileNotFoundException e) {
         WelvaBexView.Log("File is new: " + _f, 40);
      } catch (Exception e) {
         WelvaBexView.Log("Could not instantiate MammothFile: " + e.toString(), 20);
      }
   }

   public String hash() {
      return hash;
   }
}
