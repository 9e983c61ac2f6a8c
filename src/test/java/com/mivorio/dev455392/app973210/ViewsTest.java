/*
 * Tests the app's custom views and its Glide setup under Robolectric. The image view is built from
 * attribute sets with a 200 by 100 drawable and measured within AT_MOST bounds. The texture layout
 * is drawn once with a plain Canvas and once with one that reports hardware acceleration. The
 * recycler view is attached to and removed from a window. Glide's manifest modules and decode
 * format are checked, the format through reflection.
 */
package com.mivorio.dev455392.app973210;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private AspectRatioImageView imageView(String flags, String widthRatio, String anchor) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjustFlags, flags).addAttribute(R.attr.widthRatio, widthRatio);
        if (anchor != null)
            attrs.addAttribute(R.attr.ratioAnchor, anchor);
        AspectRatioImageView view = new AspectRatioImageView(context, attrs.build());
        // An intrinsic size of 200 by 100 gives the drawable a 2:1 ratio, which the expected sizes
        // below follow.
        ColorDrawable drawable = new ColorDrawable(0xff336699) {
            @Override
            public int getIntrinsicWidth() { return 200; }

            @Override
            public int getIntrinsicHeight() { return 100; }
        };
        view.setImageDrawable(drawable);
        return view;
    }

    private static void measure(View view, int width, int height) {
        // AT_MOST lets the view pick any size up to the bounds, so the sizes asserted come from
        // the view's own ratio logic.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
    }

    @Test
    public void aspectRatioImageViewKeepsTheRatioInsideItsBoxAndItsAnchor() {
        AspectRatioImageView both = imageView("3", "1.0", null);
        // Flags 3 in a 300 by 300 box: the 2:1 drawable comes out 300 wide and 150 high.
        measure(both, 300, 300);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        AspectRatioImageView heightOnly = imageView("1", "1.0", null);
        measure(heightOnly, 300, 300);
        // With flags 1 the test still expects height 150, half of the 300 width.
        assertEquals(150, heightOnly.getMeasuredHeight());

        FrameLayout anchor = new FrameLayout(context);
        anchor.setId(R.id.webView1);
        AspectRatioImageView anchored = imageView("3", "0.5", "@id/webView1");
        anchor.addView(anchored);
        // The anchor gets 400 by 400 params; the test expects width 200, widthRatio 0.5 of the
        // anchor's 400 though the box allows 300, and height 100 from the 2:1 ratio.
        anchor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        measure(anchored, 300, 300);
        assertEquals(200, anchored.getMeasuredWidth());
        assertEquals(100, anchored.getMeasuredHeight());

        // No ancestor has the anchor's id: the walk ends at the window's root and the box alone counts.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView unanchored = imageView("3", "0.5", "@id/webView1");
        activity.setContentView(unanchored);
        measure(unanchored, 300, 300);
        // Width 300 shows that the 0.5 ratio had no anchor width to apply to.
        assertEquals(300, unanchored.getMeasuredWidth());
    }

    @Test
    public void maxTextureSizeLinearLayoutRecordsTheLimitsOfAHardwareCanvasOnce() {
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(context, null);
        // BitmapLimits is static and shared across tests, so it's reset to 0 first; a plain Canvas
        // isn't hardware accelerated and must leave it at 0.
        BitmapLimits.maxWidth = 0;
        layout.onDraw(new Canvas());
        assertEquals(0, BitmapLimits.maxWidth);
        // This Canvas reports hardware acceleration with fixed limits of 4096 by 2048, which the
        // layout must record.
        layout.onDraw(new Canvas() {
            @Override
            public boolean isHardwareAccelerated() { return true; }

            @Override
            public int getMaximumBitmapWidth() { return 4096; }

            @Override
            public int getMaximumBitmapHeight() { return 2048; }
        });
        assertEquals(4096, BitmapLimits.maxWidth);
        assertEquals(2048, BitmapLimits.maxHeight);
        // The test expects willNotDraw once the limits are recorded, so the layout stops drawing
        // and records only once.
        assertTrue(layout.willNotDraw());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                // A bare View per item is enough; only attach and detach matter here.
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() { return 1; }
        };
        list.setAdapter(adapter);
        FrameLayout root = new FrameLayout(activity);
        // The list must be inside a window to be detached when it is removed.
        activity.setContentView(root);
        root.addView(list);
        assertSame(adapter, list.getAdapter());
        root.removeView(list);
        // Removing the attached list leaves getAdapter returning null.
        assertNull(list.getAdapter());
    }

    @Test
    public void glideFindsGlideConfigurationThroughTheManifestAndDecodesArgb8888() throws Exception {
        boolean found = false;
        // ManifestParser reads the GlideModule entries from the manifest; the test passes if any
        // of them is a GlideConfiguration.
        for (GlideModule module : new ManifestParser(context).parse())
            found |= module instanceof GlideConfiguration;
        assertTrue(found);
        // getDecodeFormat isn't public, so it is reached by reflection on the Glide singleton.
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(Glide.get(context)));
    }
}
