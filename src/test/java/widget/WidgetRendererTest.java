/*
 * Calls WidgetRenderer's static helpers directly. These load a card image with downscaling, a
 * centre crop and rounded corners, frame a card to a widget's size, read a widget's size options
 * by orientation, and parse card JSON into CardEntry objects and their links. Widgets are placed
 * through the shadow manager only to give the size helpers an id whose options are stored.
 */
package widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import app.pocablanket.PocaWidgetProvider;
import app.pocablanket.R;
import model.CardEntry;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import tuples.WidgetSize;

/** The rules that the widget's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetRendererTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);

    /** A placed widget with these size options. */
    private int placeWithOptions(Bundle options) {
        int id = shadowOf(manager).createWidget(PocaWidgetProvider.class, R.layout.poca_widget);
        // The helpers under test read the size back from these stored options by id.
        manager.updateAppWidgetOptions(id, options);
        return id;
    }

    /** A square image, red in its outer sixths and blue in the middle. */
    private File writeStriped(int size) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        new Canvas(bitmap).drawRect(size / 6f, 0, size - size / 6f, size, blue);
        File file = new File(app.getFilesDir(), "striped.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void loadCardBitmapDownsizesCropsAndRounds() throws IOException {
        File file = writeStriped(1200);
        Bitmap card = WidgetRenderer.loadCardBitmap(file, false);
        // 1200 px becomes 600, cropped from the centre to 388x600.
        assertEquals(388, card.getWidth());
        assertEquals(600, card.getHeight());
        // The crop keeps 388 of 600 columns, trimming 106 on each side. So column 2 maps to source
        // column 108 and column 385 to 491, both inside the blue band from 100 to 500; a crop
        // reaching the red sixths would fail.
        assertEquals(Color.BLUE, card.getPixel(2, 300));
        assertEquals(Color.BLUE, card.getPixel(385, 300));
        // A 21 px corner radius leaves (2, 2) transparent; a sharp card's 4 px one does not.
        assertEquals(0, Color.alpha(card.getPixel(2, 2)));
        // Passes when that pixel is more than half opaque.
        assertTrue(Color.alpha(WidgetRenderer.loadCardBitmap(file, true).getPixel(2, 2)) > 128);
        // A missing file yields null instead of throwing.
        assertNull(WidgetRenderer.loadCardBitmap(new File(app.getFilesDir(), "none.png"), false));
    }

    @Test
    public void frameForWidgetAddsAMarginAndTakesTheWidgetAspect() {
        Bitmap card = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        card.eraseColor(Color.BLUE);
        Bitmap natural = WidgetRenderer.frameForWidget(app, manager, placeWithOptions(new Bundle()), card);
        // With no size options the card keeps its shape: 100 + 18 by 200 + 18, a 9 px margin on
        // each side. So (9, 9) is the card's corner and (8, 8) is margin.
        assertEquals(118, natural.getWidth());
        assertEquals(218, natural.getHeight());
        assertEquals(Color.BLUE, natural.getPixel(9, 9));
        assertEquals(0, Color.alpha(natural.getPixel(8, 8)));

        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 400);
        // Min width and max height are the pair read in portrait, as the next test shows.
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 200);
        int id = placeWithOptions(options);
        // Less a 10 dp radius on each side, 380x180: the height stays, the width follows.
        Bitmap framed = WidgetRenderer.frameForWidget(app, manager, id, card);
        assertEquals(218, framed.getHeight());
        // 380 / 180 × 218 is about 460 px, checked within 1.
        assertEquals(380 / 180f * 218, framed.getWidth(), 1);
        assertEquals(Color.BLUE, framed.getPixel(framed.getWidth() / 2, 109));
    }

    @Test
    public void widgetSizeReadsItsKeysByOrientation() {
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 100);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 200);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 300);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 400);
        int id = placeWithOptions(options);
        // Portrait pairs min width with max height.
        WidgetSize portrait = WidgetRenderer.getWidgetSize(app, manager, id);
        assertEquals(100, portrait.first);
        assertEquals(400, portrait.second);
        // +land adds the landscape qualifier, so max width and min height are read instead.
        RuntimeEnvironment.setQualifiers("+land");
        WidgetSize landscape = WidgetRenderer.getWidgetSize(app, manager, id);
        assertEquals(200, landscape.first);
        assertEquals(300, landscape.second);
    }

    @Test
    public void parseCardsSkipsBadEntriesAndNullsEmptyFields() throws Exception {
        List<CardEntry> cards = WidgetRenderer.parseCards(new JSONArray("[1, {\"back\":\"b\"}, {\"img\":\"\"},"
                + "{\"img\":\"a\",\"back\":\"\",\"card\":\"\",\"poca\":null},"
                + "{\"img\":\"c\",\"back\":\"d\",\"sharp\":true,\"poca\":5,\"binder\":6,\"card\":\"x y\"}]"));
        // The number 1, the entry without img and the one with an empty img are dropped, leaving a
        // and c.
        assertEquals(2, cards.size());
        CardEntry plain = cards.get(0), full = cards.get(1);
        assertEquals("a", plain.image);
        // Empty strings and JSON null both become Java null, so getLink falls through to
        // widget-binder.
        assertNull(plain.back);
        assertNull(plain.card);
        assertNull(plain.poca);
        assertNull(plain.binder);
        assertEquals("pocablanket://open/widget-binder", plain.getLink());
        assertEquals("d", full.back);
        assertTrue(full.sharp);
        assertEquals("pocablanket://open/poca/5", full.getLink());
        // Built directly to reach the card and binder branches, which a parsed entry with a poca
        // never gets to; Uri.encode turns the space into %20.
        assertEquals("pocablanket://open/card/x%20y",
                new CardEntry("c", null, false, null, 6L, "x y").getLink());
        assertEquals("pocablanket://open/binder/6",
                new CardEntry("c", null, false, null, 6L, null).getLink());
        // A null array gives an empty list.
        assertTrue(WidgetRenderer.parseCards(null).isEmpty());
    }
}
