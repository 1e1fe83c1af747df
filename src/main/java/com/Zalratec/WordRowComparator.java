/*
 * Orders word rows by the top coordinate of each row's first word, smallest first, so sorted page
 * text reads from top to bottom.
 */
package com.Zalratec;

import com.artifex.mupdf.TextWord;

import java.util.Comparator;

class WordRowComparator implements Comparator {

    final TextExporter exporter;

    WordRowComparator(TextExporter exporter) {
        this.exporter = exporter;
    }

    public int compareByTop(TextWord[] tword1, TextWord[] tword2) {
        Float top1 = Float.valueOf(tword1[0].top);
        Float top2 = Float.valueOf(tword2[0].top);
        return top1.compareTo(top2);
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareByTop((TextWord[]) lhs, (TextWord[]) rhs);
    }
}
