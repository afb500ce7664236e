/*
 * Static helpers for the transfer code: lowercase hex encoding of bytes, hashing bytes or a string
 * with a caller-supplied MessageDigest, shortening counts with decimal T/G/M/k suffixes, and
 * creating a missing parent folder.
 */
package welvabex;

import java.io.File;
import java.security.MessageDigest;

/**
 * Collection of static utility functions.
 */
public class Generic {
   static final long TERA = 1000L * 1000 * 1000 * 1000;
   static final long GIGA = 1000 * 1000 * 1000;
   static final long MEGA = 1000 * 1000;
   static final long KILO = 1000;

   static String toHex(String s) {
      return toHex(s.getBytes());
   }

   static String toHex(byte[] s) {
      StringBuilder str = new StringBuilder();

      for (byte b : s) {
         // Integer.toHexString drops leading zeros, so a byte below 0x10 gets a pad: 0x0A becomes
         // "0a", keeping two digits per byte.
         if ((b & 0xF0) == 0) {
            str.append("0");
         }

         str.append(Integer.toHexString(0xFF & b));
      }

      return (str.toString());
   }

   static String toHash(byte[] in, MessageDigest md) {
      String r = null;

      try {
         // Reset clears any data left in the shared digest by an earlier caller.
         md.reset();
         md.update(in);
         r = Generic.toHex(md.digest());
      } catch (Exception e) {
         WelvaBexView.Log("Exception in hashing a string: " + e, 20);
      }

      return r;
   }

   static String toHash(String in, MessageDigest md) {
      return (toHash(in.getBytes(), md));
   }

   static String toHumanReadable(long number) {
      String r = "";

      // Strict comparisons and integer division: 1000 stays "1000", 1500 becomes "1k", 2500000
      // becomes "2M".
      if (number > TERA) {
         r = (number / TERA) + "T";
      } else if (number > GIGA) {
         r = (number / GIGA) + "G";
      } else if (number > MEGA) {
         r = (number / MEGA) + "M";
      } else if (number > KILO) {
         r = (number / KILO) + "k";
      } else {
         r = "" + number;
      }

      return r;
   }

   static boolean FixRelativeDirectory(File f) {
      boolean result = false;

      File parent = f.getParentFile();

      if (!parent.isDirectory()) {
         WelvaBexView.Log("Parent is not a directory, creating: " + parent.getAbsolutePath(), 40);
         // The result is whatever mkdirs reports; false means the folder tree could not be
         // created.
         result = parent.mkdirs();
      } else {
         result = true;
      }
      return result;
   }
}
