/* Stand-in for an obfuscated AndroidX ArraySet that R/LocaleInitTask.java iterates (androidx.collection.ArraySet is final). */
package collection;

import java.util.HashSet;

public class CompactSet extends HashSet<Object> {
}
