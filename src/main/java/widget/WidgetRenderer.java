/*
 * Renders a home-screen card widget: updateWidget reads the card list from widget/data.json, picks
 * and remembers one card per widget id in the "poca_widget" preferences, and loads its front and
 * optional back images through loadCardBitmap. It then chooses a layout mode (plain flip, side by
 * side, or stacked) from the per-widget side setting and the widget size, and builds the bitmaps
 * for that mode with scaleToMatch, composeOffset and frameForWidget. Finally it toggles the
 * layout's child views, wires the tap action and pushes the RemoteViews to AppWidgetManager. The
 * preference getters and getWidgetSize are read again during each render, so changing a setting
 * takes effect on the next update.
 */
package widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import app.pocablanket.MainActivity;
import app.pocablanket.PocaWidgetOpenActivity;
import app.pocablanket.PocaWidgetProvider;
import app.pocablanket.R;

import collections.ListUtils;
import collections.Lists;
import model.CardEntry;
import random.RandomSource;
import text.PrefKeys;
import tuples.WidgetSize;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class WidgetRenderer {
    /**
     * Shared by both stack paths: composeOffset grows its box by dividing by it, and the API 31+
     * stack layout shrinks each card by multiplying by it.
     */
    private static final float STACK_BACK_WIDTH_RATIO = 0.8f;

    /**
     * Loads a card image from disk, downsampling it, cropping it to the card aspect ratio
     * and rounding its corners.
     *
     * Sharp cards use a 1% radius instead of the default 5.5%.
     */
    public static Bitmap loadCardBitmap(File file, boolean sharp) {
        // A missing file yields null, which updateWidget treats as no front or no back image.
        if (!file.exists()) return null;
        int inSample = 1;
        BitmapFactory.Options check = new BitmapFactory.Options();
        check.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), check);
        int maxDim = 600;
        while (Math.max(check.outWidth, check.outHeight) / (inSample * 2) >= maxDim) inSample *= 2;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = inSample;
        Bitmap raw = BitmapFactory.decodeFile(file.getPath(), opts);
        if (raw == null) return null;
        int rawMax = Math.max(raw.getWidth(), raw.getHeight());
        // Catches images the power-of-two sampling left too large; for example, 1100 px wide keeps
        // inSample 1 (1100/2 = 550 < 600) and is rescaled here to 600 px.
        if (rawMax > maxDim) {
            float scale = maxDim / (float) rawMax;
            int newW = Math.max(1, (int) (raw.getWidth() * scale));
            int newH = Math.max(1, (int) (raw.getHeight() * scale));
            raw = Bitmap.createScaledBitmap(raw, newW, newH, true);
        }
        final float CARD_RATIO = 0.64705884f;
        int srcW = raw.getWidth(), srcH = raw.getHeight();
        int cropW, cropH;
        // Wider than the card ratio crops the sides, otherwise the top and bottom; for example,
        // 600x400 gives cropH 400 and cropW (int)(400 * 0.647...) = 258.
        if ((float) srcW / srcH > CARD_RATIO) {
            cropH = srcH;
            cropW = (int) (srcH * CARD_RATIO);
        } else {
            cropW = srcW;
            cropH = (int) (srcW / CARD_RATIO);
        }
        // Centres the crop; for the 600x400 example cropLeft is (600 - 258) / 2 = 171.
        float cropLeft = (raw.getWidth() - cropW) / 2.0f;
        float cropTop = (raw.getHeight() - cropH) / 2.0f;
        Bitmap output = Bitmap.createBitmap(cropW, cropH, Bitmap.Config.ARGB_8888);
        BitmapShader shader = new BitmapShader(raw, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix shaderMatrix = new Matrix();
        // Shifting the shader by the crop offset maps the centred crop region onto the output's
        // origin, so drawing the rounded rect both crops and clips the corners in one pass.
        shaderMatrix.setTranslate(-cropLeft, -cropTop);
        shader.setLocalMatrix(shaderMatrix);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setShader(shader);
        float radiusFraction = sharp ? (1.0f / 100) : (5.5f / 100);
        // The radius scales with the cropped width, so a 258 px card gets about 14 px normally and
        // about 2.6 px when sharp.
        float radius = radiusFraction * cropW;
        new Canvas(output).drawRoundRect(new RectF(0, 0, cropW, cropH), radius, radius, paint);
        return output;
    }

    public static void updateAllWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, PocaWidgetProvider.class));
        for (int id : ids) {
            updateWidget(context, manager, id);
        }
    }

    public static void updateWidget(Context context, AppWidgetManager manager, int widgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.poca_widget);
        float cornerRadiusPx = getCornerRadius(context) * context.getResources().getDisplayMetrics().density;
        // getCornerRadius is in dp, so it is converted to pixels before padding the root on all
        // four sides.
        views.setViewPadding(R.id.root, (int) cornerRadiusPx, (int) cornerRadiusPx, (int) cornerRadiusPx, (int) cornerRadiusPx);
        File filesDir = context.getFilesDir();
        File widgetDir = new File(filesDir, "widget");
        //noinspection ResultOfMethodCallIgnored
        widgetDir.mkdirs();
        File dataFile = new File(widgetDir, "data.json");
        // Stays empty when the file is absent, unreadable, or yields no cards, which leads to the
        // empty-state branch below.
        List<CardEntry> cards = Lists.EMPTY;
        if (dataFile.exists()) {
            JSONObject root = null;
            try {
                root = new JSONObject(FileIo.read(dataFile, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // Unreadable or malformed data leaves the card list empty.
            }
            if (root != null) {
                // A non-empty "attached" list takes priority over every binder.
                List<CardEntry> attached = parseCards(root.optJSONArray("attached"));
                if (!attached.isEmpty()) {
                    cards = attached;
                } else {
                    JSONArray binders = root.optJSONArray("binders");
                    if (binders != null) {
                        // isNull is also true when the key is absent, so a missing default id
                        // behaves like an explicit null.
                        Long defaultBinderId = root.isNull("defaultBinderId") ? null : root.optLong("defaultBinderId");
                        List<CardEntry> all = new ArrayList<>();
                        // Without a matching default binder, every binder's items are concatenated
                        // in array order.
                        cards = all;
                        for (int bi = 0, bl = binders.length(); bi < bl; bi++) {
                            JSONObject binder = binders.optJSONObject(bi);
                            if (binder == null) continue;
                            List<CardEntry> items = parseCards(binder.optJSONArray("items"));
                            // The default binder's items replace the collected list only when
                            // non-empty; an empty default binder is skipped and collection
                            // continues.
                            if (defaultBinderId != null && binder.optLong("id") == defaultBinderId && !items.isEmpty()) {
                                cards = items;
                                break;
                            }
                            ListUtils.addAll(all, items);
                        }
                    }
                }
            }
        }
        SharedPreferences prefs = context.getSharedPreferences("poca_widget", Context.MODE_PRIVATE);
        File imgDir = new File(context.getFilesDir(), "widget");
        //noinspection ResultOfMethodCallIgnored
        imgDir.mkdirs();
        // Restore the previously shown card by image name; pick a random card
        // when none is saved or the saved one no longer exists.
        String pickedImg = prefs.getString("card_" + widgetId, null);
        CardEntry picked = null;
        for (CardEntry candidate : cards) {
            // Matching is by image file name; a null saved name never equals a card image, so it
            // always falls through to a random pick.
            if (candidate.image.equals(pickedImg)) {
                picked = candidate;
                break;
            }
        }
        if (picked == null && !cards.isEmpty()) {
            picked = cards.get(RandomSource.INSTANCE.nextInt(cards.size()));
            // A new random pick also resets the back-shown flag so the new card starts on its
            // front.
            prefs.edit()
                    .putString(PrefKeys.key(widgetId, "card_"), picked.image)
                    .putBoolean("back_" + widgetId, false)
                    .apply();
        }
        String visibleSide = getCardSide(context, widgetId);
        String tapSetting = getTapAction(context, widgetId);
        // Only the plain layout honours this flag, and only when the card has a back.
        boolean backSelected = picked != null && picked.back != null && prefs.getBoolean("back_" + widgetId, false);
        Bitmap frontBitmap = null, backBitmap = null;
        if (picked != null) {
            frontBitmap = loadCardBitmap(new File(imgDir, picked.image), picked.sharp);
        }
        if (picked != null && picked.back != null) {
            backBitmap = loadCardBitmap(new File(imgDir, picked.back), picked.sharp);
        }
        WidgetSize widgetSize = getWidgetSize(context, manager, widgetId);
        int widgetWidth = ((Number) widgetSize.first).intValue();
        int widgetHeight = ((Number) widgetSize.second).intValue();
        // Side by side needs a back image and a widget at least 0.9 times as wide as tall; a
        // 200x250 widget needs width 225, so it falls back to the plain layout.
        boolean showSideBySide = visibleSide.equals("side") && backBitmap != null && widgetWidth >= widgetHeight * 0.9f;
        boolean showStack = visibleSide.equals("stack") && backBitmap != null;
        // WidgetSize is reused here as a pair of bitmaps: the first and second faces to frame.
        WidgetSize faces;
        if (frontBitmap == null) {
            faces = new WidgetSize(null, null);
        } else if (showSideBySide) {
            // Back card, scaled to the front's size, placed right of the front with a 6% gap.
            Bitmap scaledBack = scaleToMatch(backBitmap, frontBitmap);
            int gap = (int) (frontBitmap.getWidth() * 0.06f);
            int backLeft = frontBitmap.getWidth() + gap;
            Bitmap sideBySide = Bitmap.createBitmap(scaledBack.getWidth() + backLeft,
                    Math.max(frontBitmap.getHeight(), scaledBack.getHeight()), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(sideBySide);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            canvas.drawBitmap(frontBitmap, 0.0f, 0.0f, paint);
            canvas.drawBitmap(scaledBack, frontBitmap.getWidth() + gap, 0.0f, paint);
            // The composite is the only face, so there is no back rendering and tapping cannot
            // flip.
            faces = new WidgetSize(sideBySide, null);
        } else if (showStack) {
            // Builds both stacking orders: front bottom-left with back behind, and the reverse, so
            // a flip swaps which card lies on top.
            faces = new WidgetSize(composeOffset(frontBitmap, backBitmap), composeOffset(backBitmap, frontBitmap));
        } else {
            faces = new WidgetSize(frontBitmap, backBitmap);
        }
        Bitmap frontRendered = null;
        // Each face is framed separately to the widget's aspect ratio.
        if (faces.first != null) {
            frontRendered = frameForWidget(context, manager, widgetId, (Bitmap) faces.first);
        }
        Bitmap backRendered = null;
        if (faces.second != null) {
            backRendered = frameForWidget(context, manager, widgetId, (Bitmap) faces.second);
        }
        if (frontRendered == null) {
            views.setViewVisibility(R.id.card, View.GONE);
            views.setViewVisibility(R.id.card_swap, View.GONE);
            views.setViewVisibility(R.id.stack_box, View.GONE);
            views.setViewVisibility(R.id.empty, View.VISIBLE);
            views.setOnClickPendingIntent(R.id.root, createLinkPendingIntent(widgetId, context, "pocablanket://open/widget-binder"));
        } else if (showStack) {
            views.setViewVisibility(R.id.empty, View.GONE);
            views.setViewVisibility(R.id.card, View.GONE);
            // The per-view size and margin setters used for the live stack need API 31, and a zero
            // or tiny size reported by getWidgetSize cannot place them, so these cases show the
            // pre-composed stack bitmaps in the swap flipper instead.
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.S) || (widgetWidth <= 8) || (widgetHeight <= 8)) {
                views.setViewVisibility(R.id.stack_box, View.GONE);
                views.setViewVisibility(R.id.card_swap, View.VISIBLE);
                views.setImageViewBitmap(R.id.swap_normal, frontRendered);
                if (backRendered != null)
                    views.setImageViewBitmap(R.id.swap_swapped, backRendered);
                views.setDisplayedChild(R.id.card_swap, 0);
            } else {
                views.setViewVisibility(R.id.card_swap, View.GONE);
                views.setViewVisibility(R.id.stack_box, View.VISIBLE);
                Bitmap outerCard = scaleToMatch(backBitmap, frontBitmap);
                // Works in dp, the unit of getWidgetSize; for example, 200x300 dp with radius 6
                // leaves 188x288.
                float availW = widgetWidth - getCornerRadius(context) * 2;
                float availH = widgetHeight - getCornerRadius(context) * 2;
                float aspect = 0.64705884f;
                // Fits the card ratio into the available area; in the 188x288 example cardWidth =
                // min(188, 186.35) = 186.35 and cardHeight = 288.
                float cardWidth = Math.min(availW, availH * aspect);
                float cardHeight = cardWidth / aspect;
                float topW = cardWidth * STACK_BACK_WIDTH_RATIO;
                float topH = cardHeight * STACK_BACK_WIDTH_RATIO;
                // Centring offsets of the fitted card; in the example frontX is about 0.82 and
                // frontY is 0.
                float frontX = (availW - cardWidth) / 2.0f;
                float frontY = (availH - cardHeight) / 2.0f;
                // Two reduced cards inside the card area: the top one anchored
                // bottom-left, the under one top-right.
                views.setViewLayoutWidth(R.id.stack_top, topW, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutHeight(R.id.stack_top, topH, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutMargin(R.id.stack_top, RemoteViews.MARGIN_LEFT, frontX, TypedValue.COMPLEX_UNIT_DIP);
                // Anchors the top card's bottom edge to the card's bottom: 288 + 0 - 230.4 = 57.6
                // dp in the example.
                views.setViewLayoutMargin(R.id.stack_top, RemoteViews.MARGIN_TOP, cardHeight + frontY - topH, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutWidth(R.id.stack_under, topW, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutHeight(R.id.stack_under, topH, TypedValue.COMPLEX_UNIT_DIP);
                // Anchors the under card's right edge to the card's right: 0.82 + 186.35 - 149.08
                // is about 38.1 dp in the example.
                views.setViewLayoutMargin(R.id.stack_under, RemoteViews.MARGIN_LEFT, frontX + cardWidth - topW, TypedValue.COMPLEX_UNIT_DIP);
                views.setViewLayoutMargin(R.id.stack_under, RemoteViews.MARGIN_TOP, frontY, TypedValue.COMPLEX_UNIT_DIP);
                // The live stack uses the unframed bitmaps, since its views are already sized and
                // placed in dp above.
                views.setImageViewBitmap(R.id.stack_top_front, frontBitmap);
                views.setImageViewBitmap(R.id.stack_top_back, outerCard);
                views.setImageViewBitmap(R.id.stack_under_back, outerCard);
                views.setImageViewBitmap(R.id.stack_under_front, frontBitmap);
                views.setDisplayedChild(R.id.stack_top, 0);
                views.setDisplayedChild(R.id.stack_under, 0);
            }
            PendingIntent clickIntent = null;
            // In stack mode backRendered is never null here, since showStack requires a back and
            // composeOffset always returns a bitmap.
            if (tapSetting.equals("open") && picked != null) {
                String link = picked.getLink();
                clickIntent = createLinkPendingIntent(widgetId, context, link);
            } else if (tapSetting.equals("flip") && backRendered != null) {
                Intent flipIntent = new Intent(context, PocaWidgetProvider.class);
                flipIntent.setAction("app.pocablanket.widget.FLIP");
                flipIntent.putExtra("appWidgetId", widgetId);
                // Using the widget id as request code keeps one flip PendingIntent per widget;
                // FLAG_UPDATE_CURRENT refreshes its extras on each render.
                int requestCode = widgetId;
                clickIntent = PendingIntent.getBroadcast(context, requestCode, flipIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            }
            // A null intent leaves the root with no tap action, as for "nothing" or a flip without
            // a back.
            views.setOnClickPendingIntent(R.id.root, clickIntent);
        } else {
            views.setViewVisibility(R.id.empty, View.GONE);
            views.setViewVisibility(R.id.card_swap, View.GONE);
            views.setViewVisibility(R.id.stack_box, View.GONE);
            views.setViewVisibility(R.id.card, View.VISIBLE);
            views.setImageViewBitmap(R.id.card_front, frontRendered);
            if (backRendered != null) {
                views.setImageViewBitmap(R.id.card_back, backRendered);
            }
            // Child 1 is the back view, shown only when the saved flag is set and a back was
            // rendered.
            int displayedChild = (backSelected && backRendered != null) ? 1 : 0;
            views.setDisplayedChild(R.id.card, displayedChild);
            PendingIntent clickIntent = null;
            if (tapSetting.equals("open") && picked != null) {
                String link = picked.getLink();
                clickIntent = createLinkPendingIntent(widgetId, context, link);
            } else if (tapSetting.equals("flip") && backRendered != null) {
                Intent flipIntent = new Intent(context, PocaWidgetProvider.class);
                flipIntent.setAction("app.pocablanket.widget.FLIP");
                flipIntent.putExtra("appWidgetId", widgetId);
                int requestCode = widgetId;
                clickIntent = PendingIntent.getBroadcast(context, requestCode, flipIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            }
            views.setOnClickPendingIntent(R.id.root, clickIntent);
        }
        manager.updateAppWidget(widgetId, views);
    }

    /**
     * Builds the tap PendingIntent that opens a card's link, keyed by widget id so each widget
     * keeps its own.
     */
    public static final PendingIntent createLinkPendingIntent(int widgetId, Context context, String link) {
        SharedPreferences prefs = context.getSharedPreferences("poca_widget", Context.MODE_PRIVATE);
        // Defaults to asking; with the per-widget "ask_" flag off, the link is sent straight to
        // the main activity as an ACTION_VIEW URI.
        boolean askEachTime = prefs.getBoolean("ask_" + widgetId, true);
        Intent intent = askEachTime
                ? new Intent(context, PocaWidgetOpenActivity.class).putExtra("link", link)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link), context, MainActivity.class);
        // NEW_TASK is needed because the activity is started from outside any activity context.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                widgetId,
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        return pendingIntent;
    }

    /**
     * Fraction of the card width added as a transparent border on every side by frameForWidget.
     */
    private static final float CARD_FRAME_MARGIN_RATIO = 0.09f;

    /**
     * Surrounds the card with a transparent margin of 9% of its width on each side,
     * then, when the widget size is known, centers the result on a larger transparent
     * canvas that matches the widget's aspect ratio. The card itself is never scaled.
     */
    public static Bitmap frameForWidget(Context context, AppWidgetManager manager, int widgetId, Bitmap card) {
        // For a 258x398 card the margin is (int)(258 * 0.09) = 23, giving a 304x444 framed bitmap.
        int margin = (int) (card.getWidth() * CARD_FRAME_MARGIN_RATIO);
        int naturalW = card.getWidth() + margin * 2;
        int naturalH = card.getHeight() + margin * 2;
        Bitmap framed = Bitmap.createBitmap(naturalW, naturalH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(framed);
        canvas.drawBitmap(card, margin, margin, null);
        WidgetSize widgetSize = getWidgetSize(context, manager, widgetId);
        int widgetWidth = ((Number) widgetSize.first).intValue();
        int widgetHeight = ((Number) widgetSize.second).intValue();
        // getWidgetSize yields 0 for missing options, so an unknown size returns the framed card
        // as is.
        if ((widgetWidth <= 0) || (widgetHeight <= 0)) return framed;
        int availW = widgetWidth - getCornerRadius(context) * 2;
        int availH = widgetHeight - getCornerRadius(context) * 2;
        if ((availW <= 0) || (availH <= 0)) return framed;
        // The scale that would fit the framed card in the widget's dp area; dividing the area by
        // it gives a canvas with the area's aspect ratio that still holds the card at full size.
        float naturalScale = Math.min(availW / (float) framed.getWidth(), availH / (float) framed.getHeight());
        // With avail 188x288 and the 304x444 example, scale is min(0.618, 0.649) = 0.618, so outW
        // is about 304 and outH is about 465.
        int outW = (int) (availW / naturalScale), outH = (int) (availH / naturalScale);
        // Float rounding can land one pixel under the framed size, so each dimension is clamped up
        // and the card is never cut.
        if (outW < framed.getWidth()) outW = framed.getWidth();
        if (outH < framed.getHeight()) outH = framed.getHeight();
        if ((outW == framed.getWidth()) && (outH == framed.getHeight())) return framed;
        Bitmap centered = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888);
        Canvas centerCanvas = new Canvas(centered);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // In the example the card is drawn at (0, 10.5) on the 304x465 canvas.
        centerCanvas.drawBitmap(framed, (outW - framed.getWidth()) / 2.0f, (outH - framed.getHeight()) / 2.0f, paint);
        return centered;
    }

    // Outside landscape the widget is measured by its min width and max height,
    // in landscape by its max width and min height.
    public static WidgetSize getWidgetSize(Context context, AppWidgetManager manager, int widgetId) {
        BaseBundle opts = manager.getAppWidgetOptions(widgetId);
        boolean notLandscape = context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
        String key_width = notLandscape ? AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH : AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH;
        Integer width = opts.getInt(key_width);
        String key_height = notLandscape ? AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT : AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT;
        Integer height = opts.getInt(key_height);
        return new WidgetSize(width, height);
    }

    /**
     * Returns the per-widget side setting, "front" when unset; updateWidget checks it for "side"
     * and "stack".
     */
    public static String getCardSide(Context context, int widgetId) {
        SharedPreferences prefs = context.getSharedPreferences("poca_widget", Context.MODE_PRIVATE);
        String stored = prefs.getString("backs_" + widgetId, "front");
        return stored == null ? "front" : stored;
    }

    /**
     * Per-widget tap action, "flip" by default.
     *
     * "flip" resolves to "nothing" when the card is shown side by side.
     */
    public static String getTapAction(Context context, int widgetId) {
        SharedPreferences prefs = context.getSharedPreferences("poca_widget", Context.MODE_PRIVATE);
        String saved = prefs.getString("tap_" + widgetId, "flip");
        String raw = saved == null ? "flip" : saved;
        // Side by side shows both faces in one bitmap, so flipping would have nothing to switch
        // to.
        return (raw.equals("flip") && getCardSide(context, widgetId).equals("side")) ? "nothing" : raw;
    }

    /**
     * Returns a dp inset of 30% of the system widget corner radius plus 2, at least 6; for
     * example, a 28 dp system radius gives (int)10.4 = 10, and before API 31 it is always 6.
     */
    public static int getCornerRadius(Context context) {
        float radiusDp = 0.0f;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                radiusDp = context.getResources().getDimension(android.R.dimen.system_app_widget_background_radius)
                        / context.getResources().getDisplayMetrics().density;
            } catch (Throwable ignored) {
                // Keep the default radius.
            }
        }
        return (int) Math.max(6.0f, radiusDp * 0.3f + 2.0f);
    }

    /**
     * Converts a JSON array into card entries, skipping non-object entries and entries without an
     * "img" name, and returns an empty list for a null array.
     */
    public static List<CardEntry> parseCards(JSONArray array) {
        if (array == null) return Lists.EMPTY;
        List<CardEntry> list = new ArrayList<>();
        int count = array.length();
        for (int i = 0; i < count; i++) {
            JSONObject obj = array.optJSONObject(i);
            if (obj == null) continue;
            String image = obj.optString("img");
            if (image == null || image.length() == 0) continue;
            // optString returns "" for a missing key, so an absent back becomes null.
            String back = obj.optString("back");
            if (back.length() == 0) back = null;
            boolean sharp = obj.optBoolean("sharp", false);
            // The poca and binder ids stay null when absent or JSON null rather than defaulting to
            // 0.
            Long poca = obj.has("poca") && !obj.isNull("poca") ? obj.optLong("poca") : null;
            Long binder = obj.has("binder") && !obj.isNull("binder") ? obj.optLong("binder") : null;
            String card = obj.optString("card");
            if (card == null || card.length() == 0) card = null;
            list.add(new CardEntry(image, back, sharp, poca, binder, card));
        }
        return list;
    }

    /**
     * Scales source to target's dimensions unless they already match.
     */
    public static Bitmap scaleToMatch(Bitmap source, Bitmap target) {
        // May return the source instance itself, so callers must not recycle it separately from
        // the original.
        if (source.getWidth() == target.getWidth() && source.getHeight() == target.getHeight()) return source;
        Bitmap scaled = Bitmap.createScaledBitmap(source, target.getWidth(), target.getHeight(), true);
        return scaled;
    }

    /**
     * Draws back, scaled to front's size, at the top-right and front at the bottom-left
     * of a box whose sides are front's divided by {@link #STACK_BACK_WIDTH_RATIO}.
     */
    public static Bitmap composeOffset(Bitmap front, Bitmap back) {
        Bitmap scaledBack = scaleToMatch(back, front);
        // For a 258x398 front the box is (int)(258 / 0.8) = 322 by (int)(398 / 0.8) = 497.
        int boxW = (int) (front.getWidth() / STACK_BACK_WIDTH_RATIO);
        int boxH = (int) (front.getHeight() / STACK_BACK_WIDTH_RATIO);
        Bitmap composite = Bitmap.createBitmap(boxW, boxH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(composite);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // The back is pinned top-right (x 64 in the example) and drawn first so the front, pinned
        // bottom-left at y 99, covers their overlap.
        canvas.drawBitmap(scaledBack, boxW - scaledBack.getWidth(), 0, paint);
        canvas.drawBitmap(front, 0, boxH - front.getHeight(), paint);
        return composite;
    }
}
