/*
 * Static helpers that split path strings on the platform separator, test whether a file can be
 * written, copy files, folder trees and streams, and read a stream into a string. The name helpers
 * treat the first dot after the last separator as the start of the extension, so they agree with
 * each other on names like a.tar.gz.
 */
package com.dalvotro.main;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    private static final int BUFSIZE = 10240;

    public static String extension(File file) {
        return FileUtils.extension(file.getName());
    }

    public static String filename(File file) {
        return filename(file.getName());
    }

    public static String path(File file) {
        return path(file.getAbsolutePath());
    }

    /**
     * For "/docs/a.tar.gz" the last separator is at index 5 and the first dot after it gives
     * "tar.gz"; with no separator, indexOf from -1 searches the whole string. Null or empty input
     * gives an empty string.
     */
    public static String extension(String path) {
        String res;
        if (path == null || path.length() == 0) {
            res = "";
        } else {
            int sep = path.lastIndexOf(File.separatorChar);
            int dot = path.indexOf('.', sep);
            if (-1 != dot) {
                res = path.substring(dot + 1);
            } else {
                res = "";
            }
        }
        return res;
    }

    /**
     * Cuts at the same dot as extension, so "/docs/a.tar.gz" becomes "/docs/a"; a path with no dot
     * after the last separator comes back unchanged.
     */
    public static String removeExtension(String path) {
        String res;
        if (path == null || path.length() == 0) {
            res = "";
        } else {
            int sep = path.lastIndexOf(File.separatorChar);
            int dot = path.indexOf('.', sep);
            if (-1 != dot) {
                res = path.substring(0, dot);
            } else {
                res = path;
            }
        }
        return res;
    }

    /**
     * Returns the text between the last separator and the first dot after it: "/docs/a.tar.gz"
     * gives "a", and ".profile" gives an empty string.
     */
    public static String filename(String path) {
        String res;
        if (path == null || path.length() == 0) {
            res = "";
        } else {
            int sep = path.lastIndexOf(File.separatorChar);
            int dot = path.indexOf('.', sep);
            if (-1 != dot) {
                res = path.substring(sep + 1, dot);
            } else {
                res = path.substring(sep + 1);
            }
        }
        return res;
    }

    /**
     * Keeps everything after the last separator, extension included; with no separator the whole
     * string is returned, since sep + 1 is 0.
     */
    public static String fullfilename(String path) {
        String res;
        if (path == null || path.length() == 0) {
            res = "";
        } else {
            int sep = path.lastIndexOf(File.separatorChar);
            res = path.substring(sep + 1);
        }
        return res;
    }

    /**
     * Returns the folder part without its trailing separator, or an empty string when there is no
     * separator: "/docs/a.txt" gives "/docs".
     */
    public static String path(String path) {
        String res;
        if (path == null || path.length() == 0) {
            res = "";
        } else {
            int sep = path.lastIndexOf(File.separatorChar);
            res = sep == -1 ? "" : path.substring(0, sep);
        }
        return res;
    }

    /**
     * Gives true when the test create succeeds, or when createNewFile returns false without
     * throwing, as it does for an existing directory or writable file. A missing file is created
     * and removed again to prove the folder accepts it. Any IOException from the test gives false.
     */
    public static boolean canWrite(File file) {
        boolean canwrite = false;
        if (file.isDirectory() || !file.exists() || file.canWrite()) {
            try {
                // only remove what this check created itself
                if (file.createNewFile()) {
                    file.delete();
                }
                canwrite = true;
            } catch (IOException ignore) {
            }
        }
        return canwrite;
    }

    /**
     * Recurses through folders, creating each missing destination folder along with its parents,
     * and copies plain files byte for byte, overwriting existing destination files.
     */
    public static void copyFiles(File src, File dest) throws IOException {
        // copy all files and subfolders from a directory to a new destination directory
        if (!src.exists()) {
            throw new IOException("copyFiles: Can not find source: " + src.getAbsolutePath() + ".");
        } else if (!src.canRead()) { //check to ensure we have rights to the source...
            throw new IOException("copyFiles: No right to source: " + src.getAbsolutePath() + ".");
        }
        if (src.isDirectory()) {
            if (!dest.exists()) { //does the destination already exist?
                //if not we need to make it exist if possible (note this is mkdirs not mkdir)
                if (!dest.mkdirs()) {
                    throw new IOException("copyFiles: Could not create direcotry: " + dest.getAbsolutePath() + ".");
                }
            }
            String list[] = src.list();
            for (int i = 0; i < list.length; i++) {
                File dest2 = new File(dest, list[i]);
                File src2 = new File(src, list[i]);
                copyFiles(src2, dest2);
            }
        } else {
            //its a lowly file:object, get the streams!
            FileInputStream in = null;
            FileOutputStream out = null;
            try {
                byte buffer[] = new byte[BUFSIZE]; //set up a byte buffer
                int bytesRead;
                in = new FileInputStream(src);
                out = new FileOutputStream(dest);
                while (true) {
                    bytesRead = in.read(buffer); //read through the in stream
                    if (bytesRead < 0) { //check end of stream
                        break; //escape if so
                    }
                    out.write(buffer, 0, bytesRead); //write the bytes read to the out stream
                }
            } catch (IOException ioe) { //catch any io errors
                // The wrapper keeps the original exception as its cause and reuses its stack
                // trace, adding both paths to the message.
                IOException ioe2 = new IOException("copyFiles: Unable to copy file: " + src.getAbsolutePath() + "to" + dest.getAbsolutePath() + ".");
                ioe2.initCause(ioe);
                ioe2.setStackTrace(ioe.getStackTrace());
                throw ioe2;
            } finally {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            }
        }
    }

    /**
     * Copies until end of stream and closes neither stream, so the caller owns both.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[BUFSIZE]; //set up a byte buffer
        int bytesRead;
        while (true) {
            bytesRead = input.read(buffer); //read through the in stream
            if (bytesRead == -1) {
                break; //escape if so
            }
            output.write(buffer, 0, bytesRead); //write the bytes read to the out stream
        }
    }

     /**
      * Reads to end of stream and decodes the bytes with the platform default charset; the stream
      * is not closed.
      */
     public static String readString(InputStream inputStream) throws IOException {
        ByteArrayOutputStream  byteArrayOutputStream = new  ByteArrayOutputStream ();
        byte[]  buffer = new byte[1024]; 
        int length; 
        while ((length = inputStream.read(buffer)) != -1) { 
            byteArrayOutputStream.write(buffer, 0, length); 
        }
        return new String( byteArrayOutputStream.toByteArray());
    }
    
}
