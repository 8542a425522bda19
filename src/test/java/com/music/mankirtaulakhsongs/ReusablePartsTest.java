/*
 * Checks reusable UI and app pieces one at a time under Robolectric: list layouts and their
 * decorations, the aspect-ratio image view's measuring, the sliding panel's fade and saved state,
 * the preferences fragment, the soundboard receiver and the application's foreground listener.
 * Most tests build a real activity or view and drive it through the framework with layout passes,
 * looper time, fragment transactions or lifecycle calls. They then read back sizes, positions or
 * recorded calls. The foreground listener is a static field, so the @After hook clears it after
 * every test.
 */
package com.music.mankirtaulakhsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ShapeDrawable;
import android.os.Parcel;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.AbsSavedState;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ReusablePartsTest {
    /**
     * Runs after every test so that a listener set by one test is not called by activities started
     * in the next.
     */
    @After
    public void clearListener() {
        AndromoApplication.foregroundListener = null;
    }

    /**
     * Starts a ListScreen with the layout mode, decoration choice and fit flag carried in its
     * intent and runs it through setup(). It returns the RecyclerView after layOut() has given it
     * a size, so child positions can be read directly.
     */
    private static RecyclerView list(int mode, int decoration, boolean fit) {
        return Robolectric.buildActivity(PartsExample.ListScreen.class,
                PartsExample.ListScreen.intent(mode, decoration, fit)).setup().get().layOut();
    }

    @Test
    public void eachLayoutModeGetsItsManagerAndDecoration() {
        // Mode 0 must give exactly LinearLayoutManager: the class is compared with equals, so a
        // subclass would fail.
        RecyclerView linear = list(0, 2, true);
        assertEquals(LinearLayoutManager.class, linear.getLayoutManager().getClass());
        assertTrue(linear.getItemDecorationAt(0) instanceof DividerItemDecoration);
        assertEquals(101, linear.getChildAt(1).getTop());

        // Two columns of 240 px with 8 dp spacing: 4 px around every item.
        RecyclerView columns = list(1, 1, true);
        assertEquals(2, ((ColumnGridLayoutManager) columns.getLayoutManager()).getSpanCount());
        assertTrue(columns.getItemDecorationAt(0) instanceof SpacingItemDecoration);
        View second = columns.getChildAt(1);
        // 244 is the first column's 240 px plus the 4 px left inset of the second item.
        assertEquals(244, second.getLeft());
        assertEquals(4, second.getTop());
        // The third item starts the second row, which confirms the two-column span.
        assertEquals(112, columns.getChildAt(2).getTop());

        // 180 dp items with 10 dp between them: 480 px holds 2.5 columns. Only whole ones fit; the
        // items sit 8 px in (padding) plus half of each spacing.
        RecyclerView adaptive = list(2, 2, true);
        assertEquals(2, ((AdaptiveGridLayoutManager) adaptive.getLayoutManager()).getSpanCount());
        assertTrue(adaptive.getItemDecorationAt(0) instanceof PaddingItemDecoration);
        View first = adaptive.getChildAt(0);
        assertEquals(13, first.getLeft());
        assertEquals(18, first.getTop());
        assertEquals(214, first.getWidth());
        // The third item opening a new row confirms that only two whole columns were laid out.
        assertEquals(154, adaptive.getChildAt(2).getTop());
    }

    @Test
    public void adaptiveGridWithoutFitTakesTheNearestColumnCount() {
        // Without fit, the count is the nearest whole number of columns, here 3 from the 2.5 that
        // fit in 480 px, so the first and third items share a row.
        RecyclerView adaptive = list(2, 0, false);
        assertEquals(3, ((GridLayoutManager) adaptive.getLayoutManager()).getSpanCount());
        assertEquals(adaptive.getChildAt(0).getTop(), adaptive.getChildAt(2).getTop());
    }

    /**
     * Gives the view a ShapeDrawable whose intrinsic size is width by height, so the view's ratio
     * comes from those two numbers alone.
     */
    private static AspectRatioImageView image(android.util.AttributeSet attrs, int width, int height) {
        AspectRatioImageView image = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(width);
        drawable.setIntrinsicHeight(height);
        image.setImageDrawable(drawable);
        return image;
    }

    @Test
    public void aspectRatioImageViewMeasuresAsItsCommentsSay() {
        // Height follows width: a 200x100 drawable at width 300 gives 150.
        AspectRatioImageView tall = image(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "height").build(), 200, 100);
        // Width is fixed at 300 and height is left unspecified, so only the adjust rule can pick
        // the height: 300 × 100 / 200 = 150.
        tall.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(300, tall.getMeasuredWidth());
        assertEquals(150, tall.getMeasuredHeight());

        // Both sides adjust inside a bounding parent 400 wide at ratio 0.5 with padding 20: the
        // content is capped at 180, so a 100x100 drawable scales to 180x180 plus padding.
        AspectRatioImageView bounded = image(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "height|width")
                .addAttribute(R.attr.limitingParent, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5").build(), 100, 100);
        // 10 px on each side makes 20 across. The parent's 400 at ratio 0.5 bounds the view at
        // 200, which leaves 180 for content.
        bounded.setPadding(10, 10, 10, 10);
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // The view is bound to the parent whose id matches limitingParent, so the FrameLayout gets
        // R.id.recycler and a 400 px width before the view is added.
        parent.setId(R.id.recycler);
        parent.setLayoutParams(new ViewGroup.LayoutParams(400, 1000));
        parent.addView(bounded);
        bounded.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        // Both specs are EXACTLY 400, yet the result is 200 by 200, so the bound from the parent
        // wins over the specs.
        assertEquals(200, bounded.getMeasuredWidth());
        assertEquals(200, bounded.getMeasuredHeight());
    }

    @Test
    public void slidingPanelIsGoneAfterItsFadeAndItsStateRoundTrips() {
        // A real activity attaches the panel to a window so that its animation runs on the main
        // looper.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SlidingPanel panel = new SlidingPanel(activity, null);
        activity.setContentView(panel);
        Animation fade = AnimationUtils.loadAnimation(activity, R.anim.fade);
        // The panel's own listener is attached to the fade. Nothing else in this test changes the
        // visibility, so the GONE below comes from that listener.
        fade.setAnimationListener(panel.animationListener);
        panel.startAnimation(fade);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Thirty 16 ms steps advance the main looper 480 ms one frame at a time, so the animation
        // is stepped through to its end callback.
        for (int frame = 0; frame < 30; frame++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        }
        assertEquals(View.GONE, panel.getVisibility());

        // The parcel a SavedState writes: the base state, then the visibility.
        Parcel in = Parcel.obtain();
        new View.BaseSavedState(AbsSavedState.EMPTY_STATE).writeToParcel(in, 0);
        in.writeInt(View.GONE);
        // Rewinds so that the reader starts at the base state written first.
        in.setDataPosition(0);
        Parcel out = Parcel.obtain();
        // Reading, writing and reading again checks that writeToParcel emits exactly what
        // createFromParcel consumes.
        SlidingPanel.SavedState.CREATOR.createFromParcel(in).writeToParcel(out, 0);
        out.setDataPosition(0);
        assertEquals(View.GONE, SlidingPanel.SavedState.CREATOR.createFromParcel(out).visibility);
        in.recycle();
        out.recycle();
    }

    @Test
    public void preferencesFragmentAttachesInsideAnActivity() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AndromoPreferencesFragment fragment = new AndromoPreferencesFragment();
        // commitNow runs the transaction at once, so the fragment is added and its view built
        // before the asserts.
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        assertTrue(fragment.isAdded());
        // The list view having a parent shows that the fragment's layout was inflated into the
        // activity.
        assertNotNull(fragment.getListView().getParent());
        assertNull(fragment.getPreferenceScreen());
    }

    @Test
    public void soundboardReceiverIsRegisteredAndIgnoresABroadcast() {
        Application app = RuntimeEnvironment.getApplication();
        // The explicit component makes the query ask about this receiver class. The action is
        // arbitrary.
        Intent intent = new Intent("com.music.mankirtaulakhsongs.ANY")
                .setComponent(new ComponentName(app, SoundboardIntentReceiver.class));
        // A non-empty result means the manifest declares the receiver.
        assertFalse(app.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty());
        new SoundboardIntentReceiver().onReceive(app, intent);
        // Lets any work posted by onReceive run before checking that nothing was started or sent.
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    @Test
    public void foregroundListenerHearsTheFirstStartAndTheLastStop() {
        List<Boolean> heard = new ArrayList<>();
        // Records each foreground change, expected as true on the first start and false on the
        // last stop.
        AndromoApplication.foregroundListener = heard::add;
        ActivityController<AppCompatActivity> first = Robolectric.buildActivity(AppCompatActivity.class).setup();
        assertEquals(Arrays.asList(true), heard);
        // Switching screens starts the next one before the first stops: no change is heard.
        ActivityController<AppCompatActivity> second = Robolectric.buildActivity(AppCompatActivity.class).setup();
        first.pause().stop();
        assertEquals(Arrays.asList(true), heard);
        // Only when the last running activity stops does the listener hear false.
        second.pause().stop();
        assertEquals(Arrays.asList(true, false), heard);
    }
}
