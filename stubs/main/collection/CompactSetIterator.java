/* Stand-in for an obfuscated AndroidX ArraySet iterator that R/LocaleInitTask.java uses. */
package collection;

import java.util.Iterator;

public final class CompactSetIterator {
    private final Iterator<Object> iterator;

    public CompactSetIterator(CompactSet set) {
        iterator = set.iterator();
    }

    public boolean hasNext() {
        return iterator.hasNext();
    }

    public Object next() {
        return iterator.next();
    }
}
