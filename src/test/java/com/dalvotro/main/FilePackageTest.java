/*
 * Tests FilePackage and FileUtils. A package is written to a temporary .jet file with a name and
 * version, then read back through a second and a third FilePackage instance, and its entries are
 * extracted to a folder. The first test follows one order of calls: create before addFile, close
 * before the zip is opened again, and open before getProperty, getFileNames, extractAll or
 * getFile. The TemporaryFolder rule gives each test its own root, so names such as default.jet and
 * out cannot clash between tests. The last test builds a zip by hand to check that extraction
 * refuses an entry whose name climbs above the target folder.
 */
package com.dalvotro.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FilePackageTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void packageKeepsFilesAndManifest() throws IOException {
        // The name holds several dots, and the assertion on addFile's return value shows that the
        // whole file name is kept as the entry name.
        File source = tmp.newFile("report.rpt2.h2.db");
        FileOutputStream out = new FileOutputStream(source);
        out.write("report data".getBytes(StandardCharsets.UTF_8));
        // The stream is closed before addFile reads the file, so the bytes are already on disk.
        out.close();
        String zip = new File(tmp.getRoot(), "default.jet").getPath();

        // The two constructor arguments come back as the name and version properties once the
        // package is opened.
        FilePackage created = new FilePackage("Default", "2");
        created.create(zip);
        assertEquals("report.rpt2.h2.db", created.addFile(source));
        // Entries can also come from a stream under a chosen name; here the entry holds the bytes
        // of "info".
        created.addFile("default.info", new ByteArrayInputStream("info".getBytes(StandardCharsets.UTF_8)));
        created.close();

        FilePackage opened = new FilePackage();
        opened.open(zip);
        assertEquals("Default", opened.getProperty("name"));
        assertEquals("2", opened.getProperty("version"));
        // Names come back in the order they were added, and the name and version properties are
        // not listed among the files.
        assertArrayEquals(new String[] {"report.rpt2.h2.db", "default.info"}, opened.getFileNames());
        File folder = tmp.newFolder("out");
        opened.extractAll(folder.getPath());
        opened.close();
        assertEquals("report data", read(new File(folder, "report.rpt2.h2.db")));
        assertEquals("info", read(new File(folder, "default.info")));
        assertEquals(false, new File(folder, "manifest").exists());

        // A fresh instance on the same zip reads entries out of order: first the later entry, then
        // the earlier one, then the name list.
        FilePackage reopened = new FilePackage();
        reopened.open(zip);
        ByteArrayOutputStream info = new ByteArrayOutputStream();
        // The stream form of getFile returns true when the named entry exists and writes that
        // entry's bytes into the given stream.
        assertEquals(true, reopened.getFile("default.info", info));
        assertEquals("info", info.toString("UTF-8"));
        // an entry stored before the one just read, then the names, are still found
        assertEquals("report data", read(reopened.getFile("report.rpt2.h2.db", folder.getPath())));
        assertArrayEquals(new String[] {"report.rpt2.h2.db", "default.info"}, reopened.getFileNames());
        reopened.close();
    }

    @Test
    public void fileUtilsKeepPlainNamesAndWholeStreams() throws IOException {
        // A name without a dot comes back unchanged, and a name without a separator has an empty
        // path.
        assertEquals("report", FileUtils.removeExtension("report"));
        assertEquals("", FileUtils.path("report.rpt"));
        final ByteArrayInputStream data = new ByteArrayInputStream("all of it".getBytes(StandardCharsets.UTF_8));
        InputStream slow = new InputStream() { // like a network stream, it tells of no bytes ready
            public int read() {
                return data.read();
            }
        };
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // Only the single-byte read is overridden, so available() keeps InputStream's default of
        // 0. The whole text must still arrive, so copyStream has to keep reading until read
        // returns -1.
        FileUtils.copyStream(slow, copy);
        assertEquals("all of it", copy.toString("UTF-8"));
    }

    @Test
    public void extractRefusesEntriesOutsideTheFolder() throws IOException {
        File zip = tmp.newFile("evil.jet");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        // The entry name climbs one level out of the target folder, so a plain join with that
        // folder would land the file in the temporary root.
        out.putNextEntry(new ZipEntry("../escaped.txt"));
        out.write(1);
        out.close();
        File folder = tmp.newFolder("target");
        try {
            FilePackage.extractAll(new FileInputStream(zip), folder.getPath());
            fail("an entry outside the folder was written");
        } catch (IOException expected) {
            // An IOException alone is not enough; the file must also be absent from the parent
            // folder, which shows nothing was written before the refusal.
            assertEquals(false, new File(tmp.getRoot(), "escaped.txt").exists());
        }
    }

    /**
     * Reads the whole file as a string, for comparing extracted contents with the text that was
     * stored.
     */
    private static String read(File f) throws IOException {
        return StringIO.readFully(f);
    }
}
