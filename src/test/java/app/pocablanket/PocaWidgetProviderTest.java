/*
 * Drives the widget end to end under Robolectric. Widgets are placed through the shadow
 * AppWidgetManager, broadcasts are sent to PocaWidgetProvider with the main looper idled after
 * each, and the host views the shadow holds are then inspected. Test data is written as PNGs and a
 * data.json under files/widget. Per-widget state is set or read in the poca_widget preferences,
 * under a prefix such as card_, back_, backs_, tap_ or ask_ followed by the widget id.
 * PartialUpdates makes the provider's in-place flips observable, while the @Before hook makes each
 * full update inflate fresh views.
 */
package app.pocablanket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.ViewFlipper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

import widget.WidgetRenderer;

/** Places widgets through AppWidgetManager, which calls PocaWidgetProvider: one test a job. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PocaWidgetProviderTest.PartialUpdates.class)
public class PocaWidgetProviderTest {
    /** The host's side of a partial update, which ShadowAppWidgetManager lacks. */
    @Implements(AppWidgetManager.class)
    public static class PartialUpdates extends ShadowAppWidgetManager {
        @Implementation
        protected void partiallyUpdateAppWidget(int widgetId, RemoteViews views) {
            // reapply runs the recorded actions, such as a flip's four showNext calls, on the view
            // already held for this widget, so the flipper positions change there and not in a
            // fresh inflation.
            views.reapply(RuntimeEnvironment.getApplication(), getViewFor(widgetId));
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
    /**
     * The same file the provider writes back_ to, so tests can preset state and read what
     * rendering and flipping stored.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("poca_widget", Context.MODE_PRIVATE);

    @Before
    public void recreateViewsOnUpdate() {
        // Fresh views on each update stop leftovers of an earlier render, such as a click listener
        // or a visible swap view, from making a later assertion pass.
        shadowOf(manager).setAlwaysRecreateViewsDuringUpdate(true);
    }

    /** A 200x300 image in files/widget, as the app writes it. */
    private void writeImage(String name) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(new File(widgetDir(), name))) {
            // PNG is lossless, so the quality of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private void writeData(String json) throws IOException {
        Files.write(new File(widgetDir(), "data.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    private File widgetDir() {
        File dir = new File(app.getFilesDir(), "widget");
        dir.mkdirs();
        return dir;
    }

    /** The single card a.png, with the back a-back.png when withBack is set. */
    private void writeOneCard(boolean withBack, String more) throws IOException {
        writeImage("a.png");
        writeImage("a-back.png");
        // more goes just before the card object's closing brace, so it must start with a comma, as
        // in ,"poca":7.
        writeData("{\"attached\":[{\"img\":\"a.png\"" + (withBack ? ",\"back\":\"a-back.png\"" : "") + more + "}]}");
    }

    private int place() {
        // The returned id is already rendered, as the first test checks right after this call with
        // no update.
        return shadowOf(manager).createWidget(PocaWidgetProvider.class, R.layout.poca_widget);
    }

    private void deliver(Intent intent) {
        // setClass makes the broadcast explicit to the provider, and idling the main looper runs
        // its onReceive before this method returns.
        app.sendBroadcast(intent.setClass(app, PocaWidgetProvider.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void update(int widgetId) {
        deliver(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId}));
    }

    /** The host's resize: stores the new size options and tells the provider. */
    private void resize(int widgetId, int width, int height) {
        Bundle options = new Bundle();
        // Min and max are set equal, so the size is the same whichever pair the renderer reads;
        // WidgetRendererTest shows that portrait reads min width with max height.
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, width);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, height);
        // Stored before the broadcast because the renderer's getWidgetSize reads the options back
        // from the manager by widget id.
        manager.updateAppWidgetOptions(widgetId, options);
        deliver(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
    }

    private View view(int widgetId, int viewId) {
        return shadowOf(manager).getViewFor(widgetId).findViewById(viewId);
    }

    private Bitmap image(int widgetId, int viewId) {
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) view(widgetId, viewId)).getDrawable();
        // Null when the ImageView holds no drawable, as the side display's back does at 180x200.
        return drawable == null ? null : drawable.getBitmap();
    }

    private int shown(int widgetId, int flipperId) {
        return ((ViewFlipper) view(widgetId, flipperId)).getDisplayedChild();
    }

    private Intent tap(int widgetId) {
        // performClick returns true only when a click listener is set, so this also asserts that
        // the tap is wired.
        assertTrue(view(widgetId, R.id.root).performClick());
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the tap started no activity; that is how a flip, done by broadcast, shows
        // here.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void placedWidgetShowsACardAndStoresIt() throws IOException {
        writeOneCard(false, "");
        int id = place();
        assertEquals(View.VISIBLE, view(id, R.id.card).getVisibility());
        assertNotNull(image(id, R.id.card_front));
        assertEquals(View.GONE, view(id, R.id.empty).getVisibility());
        assertEquals("a.png", prefs.getString("card_" + id, null));
    }

    @Test
    public void updateAllWidgetsRendersEveryPlacedWidget() throws IOException {
        int first = place(), second = place();
        // Placed before data.json exists, both start empty. updateAllWidgets gets no ids, so it
        // must find each placed widget itself.
        assertEquals(View.VISIBLE, view(first, R.id.empty).getVisibility());
        writeOneCard(false, "");
        WidgetRenderer.updateAllWidgets(app);
        for (int id : new int[] {first, second}) {
            assertEquals(View.VISIBLE, view(id, R.id.card).getVisibility());
            assertEquals(View.GONE, view(id, R.id.empty).getVisibility());
        }
    }

    @Test
    public void cardSourceFollowsItsPriority() throws IOException {
        // Binder 1 holds b, binder 2 holds c, and defaultBinderId picks binder 2.
        String binders = "\"binders\":[{\"id\":1,\"items\":[{\"img\":\"b\"}]},{\"id\":2,\"items\":[{\"img\":\"c\"}]}]";
        writeData("{\"attached\":[{\"img\":\"a\"}]," + binders + ",\"defaultBinderId\":2}");
        int id = place();
        // Attached cards win over binders, so a is picked.
        assertEquals("a", prefs.getString("card_" + id, null));
        writeData("{\"attached\":[]," + binders + ",\"defaultBinderId\":2}");
        update(id);
        // With attached empty, c, the default binder's only card, is picked.
        assertEquals("c", prefs.getString("card_" + id, null));
        // The default binder is empty here, so all binders' items count: only "b".
        writeData("{\"binders\":[{\"id\":1,\"items\":[{\"img\":\"b\"}]},{\"id\":2,\"items\":[]}],\"defaultBinderId\":2}");
        update(id);
        assertEquals("b", prefs.getString("card_" + id, null));
        // Truncated JSON leaves no cards, so the widget shows its empty view.
        writeData("{\"binders\":[");
        update(id);
        assertEquals(View.VISIBLE, view(id, R.id.empty).getVisibility());
    }

    @Test
    public void savedCardIsKeptAndAGoneOneRepicked() throws IOException {
        writeData("{\"attached\":[{\"img\":\"a\"},{\"img\":\"b\"},{\"img\":\"c\"}]}");
        int id = place();
        // commit writes synchronously, so the next update already reads card b with its back side
        // up.
        prefs.edit().putString("card_" + id, "b").putBoolean("back_" + id, true).commit();
        update(id);
        assertEquals("b", prefs.getString("card_" + id, null));
        assertTrue(prefs.getBoolean("back_" + id, false));
        // With b gone, a new card must be picked.
        writeData("{\"attached\":[{\"img\":\"a\"},{\"img\":\"c\"}]}");
        update(id);
        String picked = prefs.getString("card_" + id, null);
        assertTrue(picked.equals("a") || picked.equals("c"));
        // A default of true lets this pass only when back_ is stored as false, so a repick must
        // store the front side.
        assertFalse(prefs.getBoolean("back_" + id, true));
    }

    @Test
    public void frontDisplayShowsTheStoredSide() throws IOException {
        writeOneCard(true, "");
        int id = place();
        // The back image is set while child 0 shows, so a flip only has to move the flipper.
        assertEquals(0, shown(id, R.id.card));
        assertNotNull(image(id, R.id.card_back));
        prefs.edit().putBoolean("back_" + id, true).commit();
        update(id);
        assertEquals(1, shown(id, R.id.card));
    }

    @Test
    public void sideDisplayNeedsAWideEnoughWidget() throws IOException {
        writeOneCard(true, "");
        int id = place();
        prefs.edit().putString("backs_" + id, "side").commit();
        resize(id, 180, 200);
        // At 180x200 no back image is set, while at 100x200 one is. At both sizes the root takes
        // no taps.
        assertNull(image(id, R.id.card_back));
        assertFalse(view(id, R.id.root).hasOnClickListeners());
        resize(id, 100, 200);
        assertNotNull(image(id, R.id.card_back));
        assertFalse(view(id, R.id.root).hasOnClickListeners());
    }

    @Test
    public void stackDisplayPlacesTwoCardsOrFallsBackToTheSwap() throws IOException {
        writeOneCard(true, "");
        int id = place();
        prefs.edit().putString("backs_" + id, "stack").commit();
        update(id);
        // At the default size the swap view shows in place of the stack, with both its normal and
        // swapped images.
        assertEquals(View.VISIBLE, view(id, R.id.card_swap).getVisibility());
        assertNotNull(image(id, R.id.swap_normal));
        assertNotNull(image(id, R.id.swap_swapped));
        // 200x300 dp less a 10 dp radius each side: a 180 dp wide card, its reduced copies 144 dp.
        resize(id, 200, 300);
        assertEquals(View.VISIBLE, view(id, R.id.stack_box).getVisibility());
        assertEquals(View.GONE, view(id, R.id.card_swap).getVisibility());
        ViewGroup.MarginLayoutParams top = (ViewGroup.MarginLayoutParams) view(id, R.id.stack_top).getLayoutParams();
        ViewGroup.MarginLayoutParams under = (ViewGroup.MarginLayoutParams) view(id, R.id.stack_under).getLayoutParams();
        assertEquals(144, top.width);
        // With a third argument these become double comparisons that allow a difference of 1.
        assertEquals(222, top.height, 1);
        assertEquals(0, top.leftMargin);
        assertEquals(57, top.topMargin, 1);
        // 36 is 180 − 144: the under copy sits at the right edge of the 180 dp card width and the
        // top copy at the left.
        assertEquals(36, under.leftMargin);
        // With the under copy near the top and the top copy 57 lower, the two overlap diagonally.
        assertEquals(1, under.topMargin, 1);
    }

    @Test
    public void emptyWidgetOpensTheBinderChoice() {
        int id = place();
        assertEquals(View.VISIBLE, view(id, R.id.empty).getVisibility());
        assertEquals(View.GONE, view(id, R.id.card).getVisibility());
        Intent started = tap(id);
        assertEquals(PocaWidgetOpenActivity.class.getName(), started.getComponent().getClassName());
        // The empty widget's link is getLink's last fallback, widget-binder, passed through the
        // asking activity.
        assertEquals("pocablanket://open/widget-binder", started.getStringExtra("link"));
    }

    @Test
    public void openTapAsksBeforeOpeningTheCardLink() throws IOException {
        writeOneCard(false, ",\"poca\":7");
        int id = place();
        // tap_ open turns the tap from a flip into opening the link.
        prefs.edit().putString("tap_" + id, "open").commit();
        update(id);
        Intent ask = tap(id);
        assertEquals(PocaWidgetOpenActivity.class.getName(), ask.getComponent().getClassName());

        // setup runs onCreate through onResume, so the dialog is shown and getLatestDialog returns
        // it.
        Activity asking = Robolectric.buildActivity(PocaWidgetOpenActivity.class, ask).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(asking).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("pocablanket://open/poca/7", opened.getDataString());
        // The button dismisses the dialog, and the dismiss listener finishes the activity.
        assertTrue(asking.isFinishing());

        // A second instance from the same intent checks Cancel: nothing starts, yet it still
        // finishes.
        Activity cancelled = Robolectric.buildActivity(PocaWidgetOpenActivity.class, ask).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(cancelled).getNextStartedActivity());
        assertTrue(cancelled.isFinishing());

        // ask_ false drops the dialog, so the tap starts MainActivity with the same view intent
        // directly.
        prefs.edit().putBoolean("ask_" + id, false).commit();
        update(id);
        Intent direct = tap(id);
        assertEquals(MainActivity.class.getName(), direct.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, direct.getAction());
        assertEquals("pocablanket://open/poca/7", direct.getDataString());
    }

    @Test
    public void flipTapShowsTheOtherSide() throws IOException {
        writeOneCard(true, "");
        int id = place();
        // A flip tap sends a broadcast and starts no activity. onReceive toggles back_ and
        // advances the flippers by a partial update.
        assertNull(tap(id));
        assertEquals(1, shown(id, R.id.card));
        assertTrue(prefs.getBoolean("back_" + id, false));
        // A full update reads the stored back_ and keeps the back side showing.
        update(id);
        assertEquals(1, shown(id, R.id.card));

        prefs.edit().putString("backs_" + id, "stack").commit();
        resize(id, 200, 300);
        // In the stack display both stack flippers advance on the same tap, so each shows child 1.
        tap(id);
        assertEquals(1, shown(id, R.id.stack_top));
        assertEquals(1, shown(id, R.id.stack_under));

        // tap_ nothing leaves the root without a click listener after the next update.
        prefs.edit().putString("tap_" + id, "nothing").commit();
        update(id);
        assertFalse(view(id, R.id.root).hasOnClickListeners());
    }

    @Test
    public void resizeRendersToTheNewSize() throws IOException {
        writeOneCard(false, "");
        int id = place();
        // Less the 10 dp radius on each side: 280x180, then 80x180.
        resize(id, 300, 200);
        Bitmap wide = image(id, R.id.card_front);
        // Only the shape is compared, within 0.01: 280/180 ≈ 1.56 here and 80/180 ≈ 0.44 below.
        assertEquals(280 / 180f, wide.getWidth() / (float) wide.getHeight(), 0.01f);
        resize(id, 100, 200);
        Bitmap tall = image(id, R.id.card_front);
        assertEquals(80 / 180f, tall.getWidth() / (float) tall.getHeight(), 0.01f);
    }
}
