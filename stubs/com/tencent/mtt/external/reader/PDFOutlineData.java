package com.tencent.mtt.external.reader;

/**
 * Stand-in for the host program's outline entry: a title, its zero-based page, its nesting level
 * and whether it is the entry of the page being read. The real one ships with the host.
 */
public class PDFOutlineData {
    private final String title;
    private final int page;
    private final int level;
    private boolean currOutline = false;

    public PDFOutlineData(String title, int page, int level) {
        this.title = title;
        this.page = page;
        this.level = level;
    }

    public String getTitle() {
        return title;
    }

    public int getPage() {
        return page;
    }

    public int getLevel() {
        return level;
    }

    public boolean isCurrOutline() {
        return currOutline;
    }

    public void setCurrOutline(boolean curr) {
        currOutline = curr;
    }
}
