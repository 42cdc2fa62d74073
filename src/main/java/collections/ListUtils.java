/*
 * Static helper that appends every item of one collection to another.
 */
package collections;

import java.util.Collection;

public abstract class ListUtils {
    public static <T> void addAll(Collection<T> list, Collection<? extends T> items) {
        list.addAll(items);
    }
}
