/*
 * Robolectric tests that drive ImageEditor through its public calls and synthetic touch events,
 * then read its private state by reflection (the images list, each layer's position, size, scale
 * and rotation, and currentLayer) and check drawn pixels against exact colours. The helpers build
 * on one another: field() backs the layer accessors, handle() turns a layer's geometry into a
 * screen point, and drag() and tap() build gestures from down() and send(). example() builds
 * MainActivity and lets its posted Runnable add three layers, so most tests start from that scene
 * while the attribute tests build the view by hand and lay it out themselves.
 */
package com.bravevia.editor;

import static android.os.Looper.getMainLooper;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.bravevia.catmaker.MainActivity;
import com.bravevia.catmaker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

// instrumenting the view's package puts its double-tap clock on Robolectric's fake clock
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "com.bravevia.editor")
public class ImageEditorTest {
    /**
     * Pixels are compared with ==, so only fully covered pixels of these exact ARGB values count,
     * and blended edge pixels never do; the tests expect blue at the rotate handle, red at the
     * close handle, green at the scale handle and black in the selection frame.
     */
    private static final int RED = 0xFFFF0000, GREEN = 0xFF00A000, BLUE = 0xFF0000FF, BLACK = 0xFF000000;
    private static final int ORANGE = 0xFFFF8C00, TEAL = 0xFF008080, PURPLE = 0xFF8000A0;

    /**
     * getDeclaredField looks only at the runtime class itself, so a field inherited from a
     * superclass would throw NoSuchFieldException; setAccessible lets the private fields be read.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * The list order is the draw order, so index 0 is the bottom layer and the last index is on
     * top.
     */
    private static List<?> layers(ImageEditor view) throws Exception {
        return (List<?>) field(view, "images");
    }

    private static Object layer(ImageEditor view, int i) throws Exception {
        return layers(view).get(i);
    }

    private static PointF position(ImageEditor view, int i) throws Exception {
        return (PointF) field(layer(view, i), "position");
    }

    private static float scale(ImageEditor view, int i) throws Exception {
        // Only the x component is read, so the tests treat a layer's scale as one factor.
        return ((PointF) field(layer(view, i), "scale")).x;
    }

    private static float rotation(ImageEditor view, int i) throws Exception {
        return (float) field(layer(view, i), "rotation");
    }

    /**
     * The tests expect -1 here once no layer is selected.
     */
    private static int selected(ImageEditor view) throws Exception {
        return (int) field(view, "currentLayer");
    }

    /** A handle sits half the scaled diagonal from the centre, at its angle plus the rotation. */
    private static PointF handle(ImageEditor view, int i, double angle) throws Exception {
        // Example: a 30 by 40 layer at scale 1 has a half diagonal of 25; unrotated, the angle -45
        // gives cos 0.707 and sin -0.707, so the handle sits about 17.7 right of and 17.7 above
        // the centre, since y grows downwards.
        PointF size = (PointF) field(layer(view, i), "size");
        PointF position = position(view, i);
        double halfDiagonal = Math.hypot(size.x * scale(view, i), size.y * scale(view, i)) / 2;
        double a = Math.toRadians(angle + rotation(view, i));
        return new PointF((float) (position.x + Math.cos(a) * halfDiagonal), (float) (position.y + Math.sin(a) * halfDiagonal));
    }

    private static Bitmap render(View view) {
        // Bitmap.createBitmap throws for a zero width or height, so the view must be laid out
        // before it is rendered.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static int pixel(Bitmap bitmap, PointF at) {
        return bitmap.getPixel((int) at.x, (int) at.y);
    }

    /** Counts the pixels of the given exact colours in one drawing of the view. */
    private static int pixels(View view, int... colors) {
        Bitmap bitmap = render(view);
        int count = 0;
        for (int x = 0; x < bitmap.getWidth(); ++x)
            for (int y = 0; y < bitmap.getHeight(); ++y)
                for (int color : colors)
                    if (bitmap.getPixel(x, y) == color) ++count;
        return count;
    }

    private static void send(View view, int action, float x, float y) {
        // Both event times are 0 and the event is recycled right after dispatch, so timing comes
        // from the clock advanced in down(), not from the events.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A down well after any earlier one, so it is no double tap. */
    private static void down(View view, float x, float y) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        send(view, ACTION_DOWN, x, y);
    }

    /** Down at the first point, a move to each next one, up at the last. */
    private static void drag(View view, float... xy) {
        // xy holds x,y pairs and needs at least one; a single pair gives a down and an up at the
        // same point, which is how tap() works.
        down(view, xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2)
            send(view, ACTION_MOVE, xy[i], xy[i + 1]);
        send(view, ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
    }

    private static void tap(View view, PointF at) {
        drag(view, at.x, at.y);
    }

    private static ImageEditor fromAttributes(String closeIcon) {
        // With a 12px sizerSize, configuresFromLayoutAttributes expects every icon bitmap to be 24
        // px square.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.rotateIcon, "@drawable/icon_rotate")
                .addAttribute(R.attr.closeIcon, closeIcon)
                .addAttribute(R.attr.scaleIcon, "@drawable/icon_scale")
                .addAttribute(R.attr.sizerSize, "12px")
                .addAttribute(R.attr.minScale, "0.25")
                .addAttribute(R.attr.mode, "0")
                .build();
        // The view built here has no parent and no size, so callers lay it out before adding
        // layers.
        return new ImageEditor(RuntimeEnvironment.getApplication(), attrs);
    }

    /** The example activity's view, with its three layers; the purple one on top is selected. */
    private static ImageEditor example() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The activity posts its layer additions to the view, and they run only when the main
        // looper is idled.
        shadowOf(getMainLooper()).idle();
        return activity.findViewById(R.id.editor);
    }

    @Test
    public void configuresFromLayoutAttributes() throws Exception {
        ImageEditor view = fromAttributes("@drawable/icon_close");
        for (String icon : new String[]{"rotateIcon", "closeIcon", "scaleIcon"}) {
            Bitmap bitmap = (Bitmap) field(view, icon);
            assertEquals(icon, 24, bitmap.getWidth());
            assertEquals(icon, 24, bitmap.getHeight());
        }
        assertEquals(0.25f, (float) field(view, "minScale"), 0);
        assertEquals(0, field(view, "EditorMode"));
    }

    @Test
    public void iconThatIsNoBitmapLeavesItsHandleOut() throws Exception {
        // A colour resource is not a bitmap, so the close icon stays null while the rotate and
        // scale handles are still drawn.
        ImageEditor view = fromAttributes("@android:color/black");
        assertNull(field(view, "closeIcon"));

        view.layout(0, 0, 200, 200);
        view.addImageResource(R.drawable.layer_orange);
        assertTrue(pixels(view, BLUE) > 0);
        assertTrue(pixels(view, GREEN) > 0);
        assertEquals(0, pixels(view, RED));
    }

    @Test
    public void addsLayersFittedPlacedOnTopAndSelected() throws Exception {
        ImageEditor view = example();
        float w = view.getWidth(), h = view.getHeight();
        // addImageResource(res): centred, fitted to half the view
        assertEquals(w / 2, position(view, 0).x, 1e-3);
        assertEquals(h / 2, position(view, 0).y, 1e-3);
        // Example: a 480 by 800 view gives min(480 / 120, 800 / 80) = min(4, 10) = 4, so the width
        // limits the fit.
        assertEquals(Math.min(w / 120, h / 80), scale(view, 0), 1e-4);
        // the positioned form: 0.2 of the width, rotated 30
        assertEquals(0.2f * w, position(view, 1).x, 1e-3);
        assertEquals(Math.min(0.2f * w / 30, h / 100), scale(view, 1), 1e-4);
        assertEquals(30, rotation(view, 1), 0);
        // the anchored form: the bottom edge at 0.8 of the height
        float purple = 0.15f * w / 40;
        assertEquals(purple, scale(view, 2), 1e-4);
        // With the bottom anchor, the centre sits half the scaled height, 20 image units times the
        // scale, above the line at 0.8 of the height.
        assertEquals(0.8f * h - purple * 20, position(view, 2).y, 1e-3);
        assertEquals(2, selected(view));

        view.addImageResource(R.drawable.layer_teal);
        assertEquals(3, selected(view));
        // The new teal layer is centred and drawn on top, so it covers the orange layer's centre.
        assertEquals(TEAL, pixel(render(view), position(view, 0)));
    }

    @Test
    public void resourceThatCannotBeDecodedAddsNothing() throws Exception {
        ImageEditor view = example();
        // A layout resource cannot be decoded as a bitmap, so both the list and the selection stay
        // as they were.
        view.addImageResource(R.layout.activity_main);
        assertEquals(3, layers(view).size());
        assertEquals(2, selected(view));
    }

    @Test
    public void drawsLayersRotatedAndTheSelectedFrame() throws Exception {
        ImageEditor view = example();
        Bitmap bitmap = render(view);
        assertEquals(ORANGE, pixel(bitmap, position(view, 0)));
        assertEquals(PURPLE, pixel(bitmap, position(view, 2)));
        // the teal layer's long axis leans 30 degrees clockwise
        PointF teal = position(view, 1);
        // d is 0.45 of 50 image units, scaled, so the first point lies just inside the end of the
        // 50-unit axis once that axis is turned 30 degrees; the mirrored point at the other side
        // of the vertical is off the layer.
        float d = 0.45f * 50 * scale(view, 1);
        assertEquals(TEAL, pixel(bitmap, new PointF(teal.x - d / 2, teal.y + d * 0.866f)));
        assertNotEquals(TEAL, pixel(bitmap, new PointF(teal.x + d / 2, teal.y + d * 0.866f)));

        assertEquals(BLUE, pixel(bitmap, handle(view, 2, 225)));
        assertEquals(RED, pixel(bitmap, handle(view, 2, -45)));
        assertEquals(GREEN, pixel(bitmap, handle(view, 2, 45)));
        assertTrue(pixels(view, BLACK) > 0);
    }

    @Test
    public void dragMovesTheLayer() throws Exception {
        ImageEditor view = example();
        PointF start = new PointF(position(view, 2).x, position(view, 2).y);
        // The shift is taken between touch points, so rounding the grip does not change the
        // expected 30 by 20 move.
        float x = Math.round(start.x), y = Math.round(start.y);
        drag(view, x, y, x - 30, y - 20);
        assertEquals(start.x - 30, position(view, 2).x, 1e-3);
        assertEquals(start.y - 20, position(view, 2).y, 1e-3);
        assertEquals(PURPLE, pixel(render(view), position(view, 2)));
    }

    @Test
    public void rotateHandleRotatesTheLayer() throws Exception {
        ImageEditor view = example();
        PointF centre = position(view, 2), grip = handle(view, 2, 225);
        // The grip starts at 225 degrees from the centre and ends straight above it, at 270, so
        // the layer turns by 45.
        drag(view, grip.x, grip.y, centre.x, centre.y - 40);
        assertEquals(45, rotation(view, 2), 1e-3);
        assertEquals(BLUE, pixel(render(view), handle(view, 2, 225)));
    }

    @Test
    public void scaleHandleScalesTheLayer() throws Exception {
        ImageEditor view = example();
        float before = scale(view, 2);
        PointF centre = position(view, 2), grip = handle(view, 2, 45);
        // The grip is dragged to twice its distance from the centre along the same ray, so the
        // scale doubles.
        drag(view, grip.x, grip.y, 2 * grip.x - centre.x, 2 * grip.y - centre.y);
        assertEquals(2 * before, scale(view, 2), 1e-3);
        assertEquals(GREEN, pixel(render(view), handle(view, 2, 45)));

        // Rotated by 45°, the scale handle lies straight below the centre; a sideways jitter
        // keeps the finger on the handle's side and must not collapse the scale.
        PointF top = handle(view, 2, 225);
        drag(view, top.x, top.y, centre.x, centre.y - 40);
        grip = handle(view, 2, 45);
        // The finger ends 1.5 times the handle's offset below the centre, so the scale becomes 2 ×
        // 1.5 = 3 times the original.
        drag(view, grip.x, grip.y, grip.x + 2, centre.y + 1.5f * (grip.y - centre.y));
        assertEquals(3 * before, scale(view, 2), 1e-3);
    }

    @Test
    public void scaleBelowTheMinimumOrAcrossTheCentreGivesMinScale() throws Exception {
        ImageEditor view = example();
        PointF c = position(view, 2), g = handle(view, 2, 45);
        float dx = g.x - c.x, dy = g.y - c.y;
        // No up is sent, so both moves belong to one drag from the scale handle.
        down(view, g.x, g.y);
        // A tenth of the grip's distance would give a tenth of the scale, below the minimum, which
        // these assertions show as 0.5 for the example view.
        send(view, ACTION_MOVE, c.x + dx / 10, c.y + dy / 10);
        assertEquals(0.5f, scale(view, 2), 0);
        send(view, ACTION_MOVE, c.x - 2 * dx, c.y - 2 * dy);
        assertEquals(0.5f, scale(view, 2), 0);
    }

    @Test
    public void closeHandleRemovesTheLayer() throws Exception {
        ImageEditor view = example();
        // Closing the top layer moves the selection to the layer below it.
        tap(view, handle(view, 2, -45));
        assertEquals(2, layers(view).size());
        assertEquals(1, selected(view));
        assertEquals(0, pixels(view, PURPLE));
    }

    @Test
    public void touchesAreIgnoredOnceTheLastLayerIsClosedUntilOneIsAdded() throws Exception {
        ImageEditor view = example();
        for (int i = 2; i >= 0; --i)
            tap(view, handle(view, selected(view), -45));
        assertEquals(0, layers(view).size());
        // With no layers left, this drag must leave the view unchanged and throw nothing.
        drag(view, 100, 100, 120, 120);

        view.addImageResource(R.drawable.layer_orange);
        PointF start = new PointF(position(view, 0).x, position(view, 0).y);
        float x = Math.round(start.x), y = Math.round(start.y);
        drag(view, x, y, x + 10, y);
        assertEquals(start.x + 10, position(view, 0).x, 1e-3);
    }

    @Test
    public void touchSelectsTheNearestLayerAndTheSelectionHidesAfter3s() throws Exception {
        ImageEditor view = example();
        tap(view, position(view, 0));
        assertEquals(0, selected(view));
        assertEquals(BLUE, pixel(render(view), handle(view, 0, 225)));

        // 2.9 s keeps the selection, and the further 0.1 s reaches the 3 s timeout, which sets
        // currentLayer to -1 and drops the frame.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(0, selected(view));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(-1, selected(view));
        assertEquals(0, pixels(view, BLUE));

        tap(view, position(view, 1));
        assertEquals(1, selected(view));
    }

    @Test
    public void doubleTapSelectsInAnyMode() throws Exception {
        ImageEditor view = fromAttributes("@drawable/icon_close"); // mode 0
        view.layout(0, 0, 320, 400);
        view.addImageResource(R.drawable.layer_orange, 0.25f, 0.5f, 0.2f, 0, 0);
        view.addImageResource(R.drawable.layer_purple, 0.75f, 0.5f, 0.2f, 0, 0);
        PointF orange = position(view, 0);
        // In mode 0 a single tap leaves the selection on the last added layer.
        tap(view, orange);
        assertEquals(1, selected(view));
        // This down is sent without advancing the clock, so it falls inside the double-tap window
        // and selects the orange layer under it.
        send(view, ACTION_DOWN, orange.x, orange.y);
        assertEquals(0, selected(view));
    }

    @Test
    public void resetRemovesEveryLayerAndReturnsToEditing() throws Exception {
        ImageEditor view = example();
        view.finalize();
        // reset() both clears the layers and leaves the finalized state, so layers can be added
        // again.
        view.reset();
        assertFalse(view.isFinalized());
        assertEquals(0, pixels(view, ORANGE, TEAL, PURPLE));
        view.addImageResource(R.drawable.layer_orange);
        assertEquals(1, layers(view).size());
    }

    @Test
    public void finalizeDrawsWithoutFrameAndDefinalizeBringsItBack() throws Exception {
        ImageEditor view = example();
        view.finalize();
        assertTrue(view.isFinalized());
        assertTrue(pixels(view, ORANGE) > 0);
        // Finalized drawing shows the layers but no handles or frame.
        assertEquals(0, pixels(view, BLUE, RED, GREEN, BLACK));

        view.definalize();
        assertFalse(view.isFinalized());
        assertTrue(pixels(view, BLUE) > 0);
    }

    @Test
    public void finalizedViewIgnoresTouchesAndAdditions() throws Exception {
        ImageEditor view = example();
        view.finalize();
        PointF start = new PointF(position(view, 2).x, position(view, 2).y);
        drag(view, start.x, start.y, start.x - 30, start.y - 20);
        // PointF.equals compares x and y, so the layer has not moved at all.
        assertEquals(start, position(view, 2));
        view.addImageResource(R.drawable.layer_teal, 0.5f, 0.5f, 0, 0, 0);
        // Adding while finalized leaves the list at three layers.
        assertEquals(3, layers(view).size());
    }
}
