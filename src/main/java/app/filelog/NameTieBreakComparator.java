/*
 * Orders files by the wrapped modification-time comparator and breaks ties by file name. For
 * example, b.log and a.log with equal timestamps sort as a.log, then b.log.
 */
package app.filelog;

import java.io.File;
import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class NameTieBreakComparator implements Comparator<File> {
    public final LastModifiedComparator primaryComparator;

    public NameTieBreakComparator(final LastModifiedComparator comparator) {
        this.primaryComparator = comparator;
    }

    @Override
    public int compare(final File a , final File b) {
        final int compare = primaryComparator.compare(a, b);
        return compare != 0 ? compare : ComparisonsKt.compareValues(a.getName(), b.getName());
    }

}
