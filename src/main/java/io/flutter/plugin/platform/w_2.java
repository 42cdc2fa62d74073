package io.flutter.plugin.platform;

import android.util.TypedValue;
import android.widget.RemoteViews;

/**
 * Layout setters for widget views, values in dp (API 31).
 */
public abstract class w_2 {
    /** Layout width. */
    public static void s(RemoteViews views, int viewId, float value) {
        views.setViewLayoutWidth(viewId, value, TypedValue.COMPLEX_UNIT_DIP);
    }

    /** Layout height. */
    public static void y(RemoteViews views, int viewId, float value) {
        views.setViewLayoutHeight(viewId, value, TypedValue.COMPLEX_UNIT_DIP);
    }

    /** Left margin. */
    public static void A(RemoteViews views, int viewId, float value) {
        views.setViewLayoutMargin(viewId, RemoteViews.MARGIN_LEFT, value, TypedValue.COMPLEX_UNIT_DIP);
    }

    /** Top margin. */
    public static void C(RemoteViews views, int viewId, float value) {
        views.setViewLayoutMargin(viewId, RemoteViews.MARGIN_TOP, value, TypedValue.COMPLEX_UNIT_DIP);
    }
}
