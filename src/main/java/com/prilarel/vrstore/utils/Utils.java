package com.prilarel.vrstore.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {

    /**
     * Formats a byte count for a person, such as "999 B" or "1.5 MB"; si counts in steps of 1000,
     * otherwise of 1024 ("1.5 MiB").
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        // Counts below one unit, negative ones included, stay in plain bytes.
        if (bytes < unit) {
            return bytes + " B";
        }
        // The largest power of unit not above bytes: 1536 with si false gives log(1536)/log(1024)
        // ≈ 1.06, so exp 1 and "1.5 KiB".
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        // exp - 1 indexes the prefix letters; a long reaches at most exp 6, the "E" prefix.
        String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), prefix);
    }

    /**
     * True when the file's MD5 in hex equals md5, case aside; false when the file is missing or
     * unreadable.
     */
    public static boolean checkFileMd5(File file, String md5) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            // BigInteger drops leading zero bytes; %032x pads back to 32 hex digits so such
            // digests still compare equal.
            String fileMd5 = String.format("%032x", new BigInteger(1, digest.digest()));
            return fileMd5.equalsIgnoreCase(md5);
        } catch (IOException | NoSuchAlgorithmException e) {
            return false;
        }
    }
}
