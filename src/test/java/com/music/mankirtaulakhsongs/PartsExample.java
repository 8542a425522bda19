/*
 * Drives the reusable UI pieces under Robolectric and prints what they produce rather than
 * asserting it. The run test first sets a static foreground listener on AndromoApplication and
 * resets it in the finally block, so nothing set here outlives the test. It builds ListScreen
 * three times, once for each layout mode 0 to 2, lays each list out at a fixed 480x800, and prints
 * the layout manager, its span count for a grid, the first item decoration and every attached
 * row's bounds. A plain AppCompatActivity then hosts three more checks: an AspectRatioImageView
 * measure, a SlidingPanel fade driven by stepping the main looper, and the preferences fragment
 * being attached.
 */
package com.music.mankirtaulakhsongs;

import android.content.Intent;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Example of the reusable parts, not shipped in the app: a list screen in each layout mode, an
 * AspectRatioImageView, a SlidingPanel's fade, the preferences fragment and the foreground
 * listener. Run: mvn -q test -Dtest=PartsExample
 */
@RunWith(RobolectricTestRunner.class)
public class PartsExample {

    /** A list screen whose layout mode and decoration come from its intent; its layout is built in code. */
    public static class ListScreen extends AndromoRecyclerActivity {
        /**
         * Five fixed row labels; the adapter's item count and every bound row's text both come
         * from this array, so a bound position is always within it.
         */
        static final String[] ROWS = {"One", "Two", "Three", "Four", "Five"};

        /**
         * Packs the three settings that the overrides below read back; for example, intent(2, 2,
         * true) gives a screen in mode 2 with decoration 2 and adaptive fit on.
         */
        static Intent intent(int mode, int decoration, boolean fit) {
            return new Intent().putExtra("mode", mode).putExtra("decoration", decoration).putExtra("fit", fit);
        }

        /**
         * Mode, decoration type and fit come from the launch intent, defaulting to 0, 0 and true
         * when an extra is absent; every other setting is fixed, so only these three differ
         * between runs.
         */
        @Override protected int getLayoutMode() { return getIntent().getIntExtra("mode", 0); }
        @Override protected int getColumnCount() { return 2; }
        /**
         * These adaptive values reach the base class when fit is on; the printed span count shows
         * what it made of them at the 480 px width used by layOut.
         */
        @Override protected int getAdaptiveItemWidth() { return 180; }
        @Override protected int getAdaptiveMinColumns() { return 1; }
        @Override protected int getAdaptiveMaxColumns() { return 4; }
        @Override protected float getHorizontalSpacing() { return 10; }
        @Override protected float getVerticalSpacing() { return 20; }
        @Override protected boolean usesAdaptiveFit() { return getIntent().getBooleanExtra("fit", true); }
        @Override protected int getDecorationType() { return getIntent().getIntExtra("decoration", 0); }
        @Override protected float getDecorationSpacing() { return 8; }
        @Override public String[] getActivityClassNames() { return new String[0]; }
        @Override protected String getActivityType() { return "List"; }
        @Override protected String getActivityTitle() { return "Parts"; }
        @Override protected boolean isPushEnabled() { return false; }

        /**
         * Builds the view tree in code: one FrameLayout holding one RecyclerView with id
         * R.id.recycler, so no other views from the app's layouts exist on this screen.
         */
        @Override
        protected void setContentLayout() {
            FrameLayout root = new FrameLayout(this);
            RecyclerView recycler = new RecyclerView(this);
            recycler.setId(R.id.recycler);
            root.addView(recycler);
            setContentView(root);
        }

        @Override
        protected RecyclerView.Adapter<?> createAdapter() {
            return new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    TextView row = new TextView(parent.getContext());
                    // Each row is a full-width TextView 100 px tall, so the 800 px list has room
                    // to attach the short list of rows in the linear mode.
                    row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
                    // An anonymous subclass is needed because RecyclerView.ViewHolder is abstract.
                    return new RecyclerView.ViewHolder(row) { };
                }

                @Override
                public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                    ((TextView) holder.itemView).setText(ROWS[position]);
                }

                @Override
                public int getItemCount() { return ROWS.length; }
            };
        }

        /** Lays the list out at 480x800 px and returns it. */
        RecyclerView layOut() {
            // Measuring with two EXACTLY specs and then calling layout makes the layout manager
            // place children without a real window, so getChildAt and the child bounds are valid
            // afterwards.
            mRecyclerView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            mRecyclerView.layout(0, 0, 480, 800);
            return mRecyclerView;
        }
    }

    @Test
    public void run() {
        // The lambda prints each foreground change caused by the activity lifecycles below.
        AndromoApplication.foregroundListener = inForeground -> System.out.println("foreground: " + inForeground);
        try {
            // Runs modes 0, 1 and 2; mode 1 gets decoration 1 and the others decoration 2, so mode
            // 0 runs with decoration 2 and two decoration types are seen across the three screens.
            for (int mode = 0; mode <= 2; mode++) {
                ActivityController<ListScreen> screen = Robolectric.buildActivity(ListScreen.class,
                        ListScreen.intent(mode, mode == 1 ? 1 : 2, true)).setup();
                RecyclerView list = screen.get().layOut();
                RecyclerView.LayoutManager manager = list.getLayoutManager();
                // The span count is printed only when the manager is a GridLayoutManager;
                // getItemDecorationAt(0) needs at least one decoration to have been added for the
                // decoration type passed.
                StringBuilder line = new StringBuilder("mode " + mode + ": " + manager.getClass().getSimpleName()
                        + (manager instanceof GridLayoutManager ? " " + ((GridLayoutManager) manager).getSpanCount() + " columns" : "")
                        + ", decoration " + list.getItemDecorationAt(0).getClass().getSimpleName() + ":");
                // Only rows that layOut actually attached are listed, each with its left and top
                // offset and its width and height.
                for (int i = 0; i < list.getChildCount(); i++) {
                    View row = list.getChildAt(i);
                    line.append(String.format(" %s(%d,%d %dx%d)", ((TextView) row).getText(), row.getLeft(), row.getTop(),
                            row.getWidth(), row.getHeight()));
                }
                System.out.println(line);
                // Each screen is fully torn down before the next mode is built, so the three
                // screens are never alive together.
                screen.pause().stop().destroy();
            }

            // A bare AppCompatActivity gives the context and the window for the remaining parts.
            ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class).setup();
            AppCompatActivity activity = host.get();
            // The adjust attribute is set to height, and the height spec below is UNSPECIFIED, so
            // the measured height is left to the view while the width is fixed at 300.
            AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "height").build();
            AspectRatioImageView image = new AspectRatioImageView(activity, attrs);
            ShapeDrawable drawable = new ShapeDrawable();
            drawable.setIntrinsicWidth(100);
            drawable.setIntrinsicHeight(50);
            image.setImageDrawable(drawable);
            image.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            System.out.println("AspectRatioImageView, 100x50 drawable at width 300: "
                    + image.getMeasuredWidth() + "x" + image.getMeasuredHeight());

            SlidingPanel panel = new SlidingPanel(activity,
                    Robolectric.buildAttributeSet().addAttribute(R.attr.panelDuration, "300").build());
            activity.setContentView(panel);
            Animation fade = AnimationUtils.loadAnimation(activity, R.anim.fade);
            // The panel's own listener is attached to the fade; nothing else in this test hides
            // the panel, so the later GONE check reflects what that listener does when the
            // animation ends.
            fade.setAnimationListener(panel.animationListener);
            panel.startAnimation(fade);
            System.out.println("SlidingPanel fading, visible: " + (panel.getVisibility() == View.VISIBLE));
            // Thirty 16 ms steps advance 480 ms of main-looper time in frame-sized pieces, so the
            // fade gets its frames and can finish.
            for (int frame = 0; frame < 30; frame++) {
                ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            }
            System.out.println("SlidingPanel after its fade, gone: " + (panel.getVisibility() == View.GONE));

            AndromoPreferencesFragment fragment = new AndromoPreferencesFragment();
            // commitNow attaches the fragment synchronously into the activity's content root, so
            // isAdded and getListView can be read straight after.
            activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
            System.out.println("AndromoPreferencesFragment added: " + fragment.isAdded()
                    + ", list shown: " + (fragment.getListView().getParent() != null));
            host.pause().stop();
        } finally {
            AndromoApplication.foregroundListener = null;
        }
    }
}
