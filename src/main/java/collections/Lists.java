/*
 * Holds a shared, raw-typed empty list taken from Collections.
 */
package collections;

import java.util.Collections;
import java.util.List;

public abstract class Lists {
    @SuppressWarnings("rawtypes")
    public static final List EMPTY = Collections.EMPTY_LIST;
}
