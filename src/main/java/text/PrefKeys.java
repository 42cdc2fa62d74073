package text;

public abstract class PrefKeys {
    /** The per-widget preference key, such as "card_" + widgetId. */
    public static String key(int widgetId, String prefix) {
        return prefix + widgetId;
    }
}
