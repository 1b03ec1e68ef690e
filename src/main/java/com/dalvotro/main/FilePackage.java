/*
 * Writes and reads a zip archive of files, plus an optional properties entry named "manifest". For
 * writing, create opens the archive, each addFile call appends an entry, and close stores the
 * manifest as the last entry before closing the streams. For reading, open scans the archive once
 * to load the manifest and then reopens it. getFileNames, getFile and extractAll each call reset
 * first and set needsReset afterwards, so every read starts again from the first entry. The copy
 * loops of one instance all share the data buffer, so calls on one instance must not overlap.
 */
package com.dalvotro.main;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class FilePackage {

    private static final int BUFSIZE = 10240;

    private FileInputStream inputstream = null;
    private FileOutputStream outstream = null;
    protected ZipOutputStream output = null;
    private ZipInputStream input = null;
    /**
     * Scratch buffer reused by every instance copy loop; the static extractAll allocates its own
     * because it has no instance to borrow from.
     */
    byte data[] = new byte[BUFSIZE];
    /**
     * True once the input stream has been read past its start; reset reopens the file only in that
     * case.
     */
    boolean needsReset = false;
    /**
     * Null after the no-argument constructor until setProperty or open creates it; getProperty
     * needs it non-null, and close writes it only when present.
     */
    Properties manifest;
    String path;

    public FilePackage() {
    }

    /**
     * Seeds the manifest with a package_version of "1" plus the given name and version, so close
     * will write a manifest entry for this package.
     */
    public FilePackage(String name, String version) {
        manifest = new Properties();
        manifest.setProperty("package_version", "1");
        manifest.setProperty("name", name);
        manifest.setProperty("version", version);
    }

    public void setProperty(String key, String value) {
        if (manifest == null) {
            manifest = new Properties();
        }
        manifest.setProperty(key, value);
    }

    public String getProperty(String key) {
        return manifest.getProperty(key);
    }

    /**
     * Starts a new archive at path, replacing any existing file; add entries with addFile and
     * finish with close, which writes the manifest.
     */
    public void create(String path) throws IOException {
        this.path = path;
        output = new ZipOutputStream(new BufferedOutputStream(outstream = new FileOutputStream(path), BUFSIZE));
    }

    /**
     * A ZipInputStream cannot rewind, so getting back to the first entry means closing it and
     * opening the file at path again; open must have been called first.
     */
    public void reset() throws IOException {
        if (needsReset) {
            input.close();
            input = new ZipInputStream(new BufferedInputStream(inputstream = new FileInputStream(path), BUFSIZE));
            needsReset = false;
        }
    }

    public void open(String path) throws FileNotFoundException, IOException {
        manifest = new Properties();
        this.path = path;
        input = new ZipInputStream(new BufferedInputStream(inputstream = new FileInputStream(path), BUFSIZE));
        ZipEntry entry;
        // Reads every entry to find the manifest, matched by name regardless of case; a later
        // entry with the same name loads on top of the earlier values.
        while ((entry = getInput().getNextEntry()) != null) {
            if (entry.getName().equalsIgnoreCase("manifest")) {
                manifest.load(getInput());
            }
        }
        // The scan left the stream at its end, so forcing reset reopens it at the first entry.
        needsReset = true;
        reset();
    }

    /**
     * Lists entry names in archive order, leaving out the manifest; on an IOException the names
     * gathered so far are returned.
     */
    public String[] getFileNames() {
        ArrayList<String> names = new ArrayList<String>();
        ZipEntry entry;
        try {
            reset();
            while ((entry = getInput().getNextEntry()) != null) {
                if (!entry.getName().equalsIgnoreCase("manifest")) {
                    names.add(entry.getName());
                }
            }
        } catch (IOException ex) {
            Exceptions.printStackTrace(ex);
        }
        needsReset = true;
        return names.toArray(new String[names.size()]);
    }

    public String addFile(File file) throws IOException {
        return addFile(file.getAbsolutePath());
    }

    public String addFile(String path) throws FileNotFoundException, IOException {
        FileInputStream fi = new FileInputStream(path);
        BufferedInputStream origin = new BufferedInputStream(fi, BUFSIZE);
        // The entry is named by the file name alone, so adding /a/x.txt and then /b/x.txt makes
        // ZipOutputStream reject the second as a duplicate entry.
        ZipEntry entry = new ZipEntry(new File(path).getName());
        getOutput().putNextEntry(entry);
        int count;
        while ((count = origin.read(data, 0,
                BUFSIZE)) != -1) {
            getOutput().write(data, 0, count);
        }
        origin.close();
        getOutput().flush();
        return entry.getName();
    }

    /**
     * Stores the stream under the given entry name and closes the caller's stream when done.
     */
    public String addFile(String filename, InputStream fi) throws FileNotFoundException, IOException {
        BufferedInputStream origin = new BufferedInputStream(fi, BUFSIZE);
        ZipEntry entry = new ZipEntry(filename);
        getOutput().putNextEntry(entry);
        int count;
        while ((count = origin.read(data, 0, BUFSIZE)) != -1) {
            getOutput().write(data, 0, count);
        }
        origin.close();
        getOutput().flush();
        return entry.getName();
    }

    public File getFile(String label, String outputFolder) throws IOException {
        reset();
        ZipEntry entry;
        while ((entry = getInput().getNextEntry()) != null) {
            // A null label picks the first non-manifest entry because equalsIgnoreCase(null) is
            // false; otherwise names match regardless of case. The entry is written into
            // outputFolder under its own name, and null is returned if nothing matched.
            if ((label == null && !entry.getName().equalsIgnoreCase("manifest")) || entry.getName().equalsIgnoreCase(label)) {
                File target = entryFile(outputFolder, entry.getName());
                FileOutputStream fos = new FileOutputStream(target);
                BufferedOutputStream dest = new BufferedOutputStream(fos, BUFSIZE);
                int count;
                while ((count = getInput().read(data, 0, BUFSIZE)) != -1) {
                    dest.write(data, 0, count);
                }
                dest.flush();
                dest.close();
                needsReset = true;
                return target;
            }
        }
        needsReset = true;
        return null;
    }

    /**
     * Same matching as the folder variant, but copies into the caller's stream and closes it;
     * false means no entry matched and the stream was left untouched.
     */
    public boolean getFile(String label, OutputStream fos) throws IOException {
        reset();
        ZipEntry entry;
        while ((entry = getInput().getNextEntry()) != null) {
            if ((label == null && !entry.getName().equalsIgnoreCase("manifest")) || entry.getName().equalsIgnoreCase(label)) {
                BufferedOutputStream dest = new BufferedOutputStream(fos, BUFSIZE);
                int count;
                while ((count = getInput().read(data, 0, BUFSIZE)) != -1) {
                    dest.write(data, 0, count);
                }
                dest.flush();
                dest.close();
                needsReset = true;
                return true;
            }
        }
        needsReset = true;
        return false;
    }

    /**
     * Writes every non-manifest entry into path; entry names that include folders need those
     * folders to exist already, since no directories are created here.
     */
    public void extractAll(String path) throws IOException {
        reset();
        ZipEntry entry;
        while ((entry = getInput().getNextEntry()) != null) {
            if (!entry.getName().equalsIgnoreCase("manifest")) {
                FileOutputStream fos = new FileOutputStream(entryFile(path, entry.getName()));
                BufferedOutputStream dest = new BufferedOutputStream(fos, BUFSIZE);
                int count;
                while ((count = getInput().read(data, 0, BUFSIZE)) != -1) {
                    dest.write(data, 0, count);
                }
                dest.flush();
                dest.close();
            }
        }
        needsReset = true;
    }

    /**
     * Reads the zip straight from the given stream in a single pass, with no file to reopen, and
     * leaves closing the stream to the caller.
     */
    public static void extractAll(InputStream stream, String output_path) throws IOException {
        byte data[] = new byte[BUFSIZE];
        ZipEntry entry;
        ZipInputStream input = new ZipInputStream(stream);
        while ((entry = input.getNextEntry()) != null) {
            if (!entry.getName().equalsIgnoreCase("manifest")) {
                FileOutputStream fos = new FileOutputStream(entryFile(output_path, entry.getName()));
                BufferedOutputStream dest = new BufferedOutputStream(fos, BUFSIZE);
                int count;
                while ((count = input.read(data, 0, BUFSIZE)) != -1) {
                    dest.write(data, 0, count);
                }
                dest.flush();
                dest.close();
            }
        }
    }

    /**
     * Resolves name under folder and throws if its canonical path leaves the folder: for folder
     * /out and name ../x the target resolves to /x, which does not start with /out/, so an
     * IOException is thrown.
     */
    private static File entryFile(String folder, String name) throws IOException {
        String basePath = new File(folder + File.separator).getCanonicalPath();
        // The trailing separator keeps a sibling such as /outside from passing as lying inside
        // /out.
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        File target = new File(folder + File.separator + name);
        if (!target.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Entry is outside of the target folder: " + name);
        }
        return target;
    }

    public void close() throws IOException {
        if (getOutput() != null) {
            // The manifest is written after all added files; open finds it wherever it lies in the
            // archive.
            if (manifest != null) {
                ZipEntry entry = new ZipEntry("manifest");
                getOutput().putNextEntry(entry);
                manifest.store(getOutput(), "DalvoTro FilePackage Manifest");
            }
            output.flush();
            output.close();
            outstream.close();
        }
        if (getInput() != null) {
            getInput().close();
            inputstream.close();
        }
    }

    public ZipOutputStream getOutput() {
        return output;
    }

    public ZipInputStream getInput() {
        return input;
    }

    public String getPath() {
        return path;
    }
}
