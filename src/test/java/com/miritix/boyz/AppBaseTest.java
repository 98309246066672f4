/*
 * Robolectric tests for the launcher and small shared classes. The launcher test walks every entry
 * of MainActivity's screen list, starts each screen from the recorded intent and checks that Up
 * returns to MainActivity. Other tests measure AspectRatioImageView against a 200×100 drawable,
 * detach a DetachingRecyclerView, read Glide's configured decode format by reflection and attach
 * the preferences fragment.
 */
package com.miritix.boyz;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start (launcher, Up navigation) and the small view and configuration classes.
 */
@RunWith(RobolectricTestRunner.class)
public class AppBaseTest {

    @Test
    public void launcherOpensEachListedScreenAndUpReturns() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) main.findViewById(R.id.screen_list);
        assertEquals(MainActivity.SCREENS.length, list.getAdapter().getCount());
        // SCREENS and TITLES are parallel arrays: at position i the list text must be TITLES[i],
        // and a click must start SCREENS[i].
        for (int position = 0; position < MainActivity.SCREENS.length; position++) {
            assertEquals(main.getString(MainActivity.TITLES[position]), list.getAdapter().getItem(position));
            // The shadow only records the start, so the test reads the next started activity
            // instead of running it.
            list.performItemClick(null, position, position);
            Intent opened = shadowOf(main).getNextStartedActivity();
            assertEquals(MainActivity.SCREENS[position].getName(), opened.getComponent().getClassName());

            // Each screen is built from the intent the launcher sent, so any extras the launcher
            // adds reach it.
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                    MainActivity.SCREENS[position].asSubclass(Activity.class), opened).setup();
            assertTrue(((AndromoActivity) screen.get()).isParentReachable());
            // Clicking home must both start MainActivity and finish the screen.
            shadowOf(screen.get()).clickMenuItem(android.R.id.home);
            Intent up = shadowOf(screen.get()).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
            assertTrue(screen.get().isFinishing());
        }
    }

    @Test
    public void launcherHasNoParent() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The negated assertTrue requires the helper, given "material", to report no reachable
        // parent for MainActivity.
        assertTrue(!new AndromoActivity.NavigationHelper().isParentReachable(main, "material"));
    }

    /**
     * Builds a view whose drawable reports 200×100, a 2:1 ratio. Attributes are set only when
     * given, and widthRatio only together with parentId.
     */
    private AspectRatioImageView imageView(String constrain, String parentId, String widthRatio) {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        if (constrain != null) {
            builder.addAttribute(R.attr.constrain, constrain);
        }
        if (parentId != null) {
            builder.addAttribute(R.attr.parentId, parentId);
            builder.addAttribute(R.attr.widthRatio, widthRatio);
        }
        AttributeSet attrs = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        ColorDrawable drawable = new ColorDrawable(0xff000000) {
            @Override
            public int getIntrinsicWidth() {
                return 200;
            }

            @Override
            public int getIntrinsicHeight() {
                return 100;
            }
        };
        view.setImageDrawable(drawable);
        return view;
    }

    private static void measure(View view, int width, int height) {
        // AT_MOST specs give each dimension an upper bound the view may fill.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
    }

    @Test
    public void aspectRatioImageViewScalesToItsDrawable() {
        // With a 300×300 bound, width 300 needs height 150, which fits.
        AspectRatioImageView both = imageView("width|height", null, null);
        measure(both, 300, 300);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        AspectRatioImageView widthOnly = imageView("width", null, null);
        // Padding counts against the width: 300 - 10 - 10 = 280 of content, so the height is 280 /
        // 2 = 140.
        widthOnly.setPadding(10, 0, 10, 0);
        measure(widthOnly, 300, 1000);
        assertEquals(140, widthOnly.getMeasuredHeight());

        AspectRatioImageView heightOnly = imageView("height", null, null);
        // Height 50 is the limit, so the width is 50 × 2 = 100.
        measure(heightOnly, 1000, 50);
        assertEquals(100, heightOnly.getMeasuredWidth());

        // In a vertical scroller the height is unspecified: the width alone limits the image.
        AspectRatioImageView scrolled = imageView("width|height", null, null);
        scrolled.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(300, scrolled.getMeasuredWidth());
        assertEquals(150, scrolled.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewIsLimitedByTheNamedAncestor() {
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(R.id.toolbar);
        // Ancestor width 600 × widthRatio 0.25 = 150 caps the view despite the 1000 bound, which
        // gives height 75.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(600, 600));
        AspectRatioImageView view = imageView("width|height", "@id/toolbar", "0.25");
        ancestor.addView(view);
        measure(view, 1000, 1000);
        assertEquals(150, view.getMeasuredWidth());
        assertEquals(75, view.getMeasuredHeight());

        // In a window with no such ancestor the search ends at the root and the specs alone limit.
        AspectRatioImageView unnamed = imageView("width|height", "@id/toolbar", "0.25");
        // Placed straight in an activity's content, the view has no ancestor with the toolbar id.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(unnamed);
        measure(unnamed, 1000, 1000);
        // Width 1000 comes from the spec and height is 1000 / 2 = 500.
        assertEquals(1000, unnamed.getMeasuredWidth());
        assertEquals(500, unnamed.getMeasuredHeight());
    }

    /**
     * Removing the view from its parent must clear its adapter. The main looper is idled first so
     * work posted on detach has run.
     */
    @Test
    public void detachingRecyclerViewDropsItsAdapter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        root.addView(recycler);
        assertNotNull(recycler.getAdapter());
        root.removeView(recycler);
        ShadowLooper.idleMainLooper();
        assertNull(recycler.getAdapter());
    }

    @Test
    public void glideReadsTheConfigurationFromTheManifest() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // decodeFormat is a private Glide field, so this depends on its name; PREFER_ARGB_8888 is
        // what the manifest's configuration must produce.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertSame(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
    }

    @Test
    public void preferencesFragmentAttaches() {
        android.support.v7.app.AppCompatActivity activity =
                Robolectric.buildActivity(android.support.v7.app.AppCompatActivity.class).setup().get();
        AndromoPreferencesFragment fragment = new AndromoPreferencesFragment();
        // commitNow attaches synchronously, so isAdded can be checked at once.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        assertTrue(fragment.isAdded());
        assertNotNull(fragment.getPreferenceManager());
    }
}
