package com.mivorio.dev130378.app158040;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {

    private static final int SCRIM = Color.RED;

    private static Bitmap render(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static AttributeSet scrimAttrs() {
        return Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ffff0000").build();
    }

    @Test
    public void scrimInsetsLayoutDrawsItsScrimOverTheInsetsOnly() {
        Context context = RuntimeEnvironment.getApplication();
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(context, scrimAttrs());
        assertTrue(layout.willNotDraw());
        assertTrue(layout.fitSystemWindows(new Rect(10, 50, 20, 100)));
        assertFalse(layout.willNotDraw());

        Bitmap bitmap = render(layout, 200, 1000);
        assertEquals(SCRIM, bitmap.getPixel(100, 25));   // top
        assertEquals(SCRIM, bitmap.getPixel(100, 950));  // bottom
        assertEquals(SCRIM, bitmap.getPixel(5, 500));    // left
        assertEquals(SCRIM, bitmap.getPixel(190, 500));  // right
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(100, 500));
    }

    @Test
    public void scrimInsetsLayoutsDrawNothingWithoutScrimOrInsets() {
        Context context = RuntimeEnvironment.getApplication();
        ScrimInsetsLinearLayout noInsets = new ScrimInsetsLinearLayout(context, scrimAttrs());
        assertEquals(Color.TRANSPARENT, render(noInsets, 100, 100).getPixel(50, 5));

        ScrimInsetsRelativeLayout noScrim = new ScrimInsetsRelativeLayout(context, Robolectric.buildAttributeSet().build());
        assertTrue(noScrim.fitSystemWindows(new Rect(0, 50, 0, 0)));
        assertTrue(noScrim.willNotDraw());
        assertEquals(Color.TRANSPARENT, render(noScrim, 100, 100).getPixel(50, 5));
    }

    @Test
    public void scrollingTextViewKeepsItsMarqueeFocus() {
        ScrollingTextView title = new ScrollingTextView(RuntimeEnvironment.getApplication());
        assertTrue(title.isFocused());
        title.onWindowFocusChanged(false);
        title.onFocusChanged(false, View.FOCUS_DOWN, null);
        assertTrue(title.isFocused());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        root.addView(list);
        assertNotNull(list.getAdapter());
        root.removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideReadsTheModuleFromTheManifest() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
    }
}
