package com.dalvotro.pdfrpt.report;

/**
 * The running page number, starting at 1. Report.newPage advances it when a page with content is
 * finished.
 */
public class PageCount {

    private int page = 1;

    public int getPage() {
        return page;
    }

    void increment() {
        page++;
    }
}
