/*
 * Checks that a TemplateInfo saved to a file and loaded into a fresh instance gives back the same
 * name, category, short description and version.
 */
package com.dalvotro.reporter.report;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TemplateInfoTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void infoFileReadsBackAsWritten() throws Exception {
        TemplateInfo info = new TemplateInfo();
        // The accented name checks that non-ASCII text survives the save and load round trip.
        info.setName("Maison Château");
        info.setCategory("Home");
        info.setShortDescription("Yearly check");
        info.setTemplateVersion(2.5f);
        File file = tmp.newFile("default.info");
        info.save(file);

        TemplateInfo read = new TemplateInfo();
        read.load(file);
        assertEquals("Maison Château", read.getName());
        assertEquals("Home", read.getCategory());
        assertEquals("Yearly check", read.getShortDescription());
        // A delta of 0f demands the exact float back.
        assertEquals(2.5f, read.getTemplateVersion(), 0f);
    }
}
