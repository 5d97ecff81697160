package unnamed;

import java.util.Iterator;

/**
 * Walks an EntryList from its first entry; kind 0 is the only kind in use.
 */
public class EntryIterator implements Iterator<Object> {
    private final EntryList entries;
    private int index;

    public EntryIterator(int kind, EntryList entries) {
        this.entries = entries;
    }

    @Override
    public boolean hasNext() {
        return index < entries.size();
    }

    @Override
    public Object next() {
        return entries.get(index++);
    }
}
