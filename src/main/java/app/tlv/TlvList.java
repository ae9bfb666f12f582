/*
 * Holds TlvEntry objects in the order they were added, built either from (type, bytes) pairs or
 * from raw bytes, and can drop every entry of a given type. The add and remove methods return the
 * list itself, so calls can be chained.
 */
package app.tlv;

import errors.ParseException;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**List of TLV entries.
 */
public class TlvList {
    public final List entries;

    /**Constructor.
     */
    public TlvList() {
        entries = new ArrayList(4);
    }

    public TlvList addPairs(List list) throws ParseException {
        for(Pair pair : (List<Pair>)list) {
            // If one pair fails to parse, the entries added before it stay in the list.
            entries.add(new TlvEntry((Integer)pair.first, (byte[])pair.second));
        }
        return this;
    }

    public TlvList addBytes(byte[] bytes) throws ParseException {
        // An entry built from raw bytes gets type 0, so removeType(0) removes it.
        entries.add(new TlvEntry(bytes));
        return this;
    }

    public List getEntries() { return entries; }

    public TlvList removeType(int type) {
        for(int i = 0; i < entries.size(); ++i) {
            TlvEntry e = (TlvEntry)entries.get(i);
            if(e.type == type) {
                entries.remove(i);
                // Step back so the entry shifted into index i is checked too; with adjacent type-5
                // entries at 2 and 3, both are removed.
                --i;
            }
        }
        return this;
    }
}
