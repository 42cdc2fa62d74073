/*
 * Pairs two untyped values, which the tests read as widget width and height.
 */
package tuples;

public class WidgetSize {
    public final Object first;
    public final Object second;

    public WidgetSize(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
