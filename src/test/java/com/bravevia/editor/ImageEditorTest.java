package com.bravevia.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.bravevia.catmaker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageEditorTest {
    private static final int RED = 0xFFFF0000, GREEN = 0xFF00A000, BLUE = 0xFF0000FF;

    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** Counts the pixels of one exact colour in what the view draws. */
    private static int pixels(View view, int color) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int count = 0;
        for (int x = 0; x < bitmap.getWidth(); ++x)
            for (int y = 0; y < bitmap.getHeight(); ++y)
                if (bitmap.getPixel(x, y) == color) ++count;
        return count;
    }

    private static ImageEditor fromAttributes(String closeIcon) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.rotateIcon, "@drawable/icon_rotate")
                .addAttribute(R.attr.closeIcon, closeIcon)
                .addAttribute(R.attr.scaleIcon, "@drawable/icon_scale")
                .addAttribute(R.attr.sizerSize, "12px")
                .addAttribute(R.attr.minScale, "0.25")
                .addAttribute(R.attr.mode, "0")
                .build();
        return new ImageEditor(RuntimeEnvironment.getApplication(), attrs);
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
        ImageEditor view = fromAttributes("@android:color/black");
        assertNull(field(view, "closeIcon"));

        view.layout(0, 0, 200, 200);
        view.addImageResource(R.drawable.layer_orange);
        assertTrue(pixels(view, BLUE) > 0);
        assertTrue(pixels(view, GREEN) > 0);
        assertEquals(0, pixels(view, RED));
    }
}
