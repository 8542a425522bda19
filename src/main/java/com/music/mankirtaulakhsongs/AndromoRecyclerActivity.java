/*
 * Base activity that builds a RecyclerView screen from values its subclass supplies. onCreate
 * finds the view with id recycler, picks a layout manager from getLayoutMode, adds an item
 * decoration, then installs the adapter from createAdapter and shows content unless it must be
 * deferred. The rest of the class keeps the list in step with the activity: it holds back the
 * shared-element re-entry transition until the list next draws, and it stops any scroll before
 * back navigation.
 */
package com.music.mankirtaulakhsongs;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

public abstract class AndromoRecyclerActivity extends AndromoActivity {
    private RecyclerView.Adapter<?> mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    protected RecyclerView mRecyclerView;

    /**
     * Type 1 adds a spacing decoration that uses decorationSpacing, type 2 adds a padding
     * decoration that ignores it, and any other type adds nothing.
     */
    private static void applyItemDecoration(RecyclerView recycler, int decorationType, float decorationSpacing) {
        if (decorationType == 1) {
            recycler.addItemDecoration(new SpacingItemDecoration(recycler.getContext(), decorationSpacing));
        } else if (decorationType == 2) {
            recycler.addItemDecoration(new PaddingItemDecoration(recycler.getContext()));
        }
    }

    /** 0 = linear list, 1 = fixed column grid, 2 = adaptive grid. */
    protected abstract int getLayoutMode();

    protected abstract int getColumnCount();

    protected abstract int getAdaptiveItemWidth();

    protected abstract int getAdaptiveMinColumns();

    protected abstract int getAdaptiveMaxColumns();

    protected abstract float getHorizontalSpacing();

    protected abstract float getVerticalSpacing();

    protected abstract boolean usesAdaptiveFit();

    protected abstract int getDecorationType();

    protected abstract float getDecorationSpacing();

    protected abstract RecyclerView.Adapter<?> createAdapter();

    @Override
    public void onActivityReenter(int resultCode, Intent data) {
        super.onActivityReenter(resultCode, data);
        // Postpones the returning transition until the list is about to draw, so that
        // shared-element targets are laid out when it runs.
        if (postponeTransitionOnReenter) {
            supportPostponeEnterTransition();
            this.mRecyclerView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public final boolean onPreDraw() {
                    // Removed first so the transition is started only once, on the first frame
                    // after re-entry.
                    mRecyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
                    supportStartPostponedEnterTransition();
                    return true;
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // The list is null only before onCreate has assigned it; back is then handled without
        // stopping a scroll.
        if (this.mRecyclerView == null) {
            super.onBackPressed();
            return;
        }
        // Halts any ongoing scroll before the activity handles back.
        this.mRecyclerView.stopScroll();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        mRecyclerView.setHasFixedSize(true);
        // Any mode other than 0, 1 or 2 leaves the list without a layout manager and without a
        // decoration.
        if (getLayoutMode() == 1) {
            mLayoutManager = new ColumnGridLayoutManager(this, getColumnCount());
            mRecyclerView.setLayoutManager(mLayoutManager);
            applyItemDecoration(mRecyclerView, getDecorationType(), getDecorationSpacing());
        } else if (getLayoutMode() == 2) {
            mLayoutManager = new AdaptiveGridLayoutManager(this, getAdaptiveItemWidth(), getAdaptiveMinColumns(), getAdaptiveMaxColumns(), getHorizontalSpacing(), getVerticalSpacing(), usesAdaptiveFit());
            mRecyclerView.setLayoutManager(mLayoutManager);
            applyItemDecoration(mRecyclerView, getDecorationType(), getDecorationSpacing());
        } else if (getLayoutMode() == 0) {
            mLayoutManager = new LinearLayoutManager(this);
            mRecyclerView.setLayoutManager(mLayoutManager);
            RecyclerView recycler = mRecyclerView;
            LinearLayoutManager layoutManager = (LinearLayoutManager) mLayoutManager;
            // Linear mode ignores decoration type 1 and the spacing value: only type 2 adds a
            // divider, oriented to match the layout manager, which is vertical by default.
            if (getDecorationType() == 2) {
                recycler.addItemDecoration(new DividerItemDecoration(recycler.getContext(), layoutManager.getOrientation()));
            }
        }
        mAdapter = createAdapter();
        mRecyclerView.setAdapter(mAdapter);
        // forceContent overrides a deferral and shows the content right away.
        if (!shouldDeferContent(this) || forceContent) {
            showContent();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
