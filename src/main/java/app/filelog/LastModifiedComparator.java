/*
 * Orders files by modification time, oldest first. A missing file reports 0, so it sorts first.
 */
package app.filelog;

import java.io.File;
import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class LastModifiedComparator implements Comparator<File> {
    @Override
    public int compare(File a , File b) {
        return ComparisonsKt.compareValues(a.lastModified(), b.lastModified());
    }
}
