package app.pocablanket;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.RemoteViews;

import widget.WidgetRenderer;

/**
 * The widget's start: renders each placed widget and flips its card on tap.
 */
public class PocaWidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] widgetIds) {
        for (int id : widgetIds) {
            WidgetRenderer.updateWidget(context, manager, id);
        }
    }

    /** The size decides the framing, side by side and the stack, so the widget is rendered again. */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int widgetId, Bundle newOptions) {
        WidgetRenderer.updateWidget(context, manager, widgetId);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"app.pocablanket.widget.FLIP".equals(intent.getAction())) {
            super.onReceive(context, intent);
            return;
        }
        int widgetId = intent.getIntExtra("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
        SharedPreferences prefs = context.getSharedPreferences("poca_widget", Context.MODE_PRIVATE);
        String key = "back_" + widgetId;
        prefs.edit().putBoolean(key, !prefs.getBoolean(key, false)).apply();
        // A partial update turns the flippers in place; a full one would restart the stack on its
        // front.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.poca_widget);
        views.showNext(R.id.card);
        views.showNext(R.id.card_swap);
        views.showNext(R.id.stack_top);
        views.showNext(R.id.stack_under);
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(widgetId, views);
    }
}
