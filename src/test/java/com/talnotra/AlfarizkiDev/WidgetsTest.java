/*
 * Checks three widgets in a plain activity: ColumnGridLayoutManager's span count after layout on
 * large and normal screens, DetachingRecyclerView dropping its adapter when it leaves the window,
 * and CustomCheckboxPreference letting a bound title wrap. layOutGrid builds the list inside a
 * frame and forces a measured layout and a global-layout pass so the grid can react to its size.
 */
package com.talnotra.AlfarizkiDev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * JUnit makes a new instance per test, so each test gets its own activity.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /**
     * An adapter with no items, needed only to be set on the list and then dropped.
     */
    private static final RecyclerView.Adapter<RecyclerView.ViewHolder> EMPTY = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return 0;
        }
    };

    /** A 1600 px wide list in the activity, laid out by a 3-column grid. */
    private ColumnGridLayoutManager layOutGrid() {
        FrameLayout frame = new FrameLayout(activity);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        // The grid starts with 3 columns.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        list.setLayoutManager(manager);
        frame.addView(list, new FrameLayout.LayoutParams(1600, 500));
        activity.setContentView(frame);
        // The frame is measured and laid out at exactly 1200 by 800 px, then a global-layout pass
        // runs the tree's listeners as a real layout would.
        frame.measure(View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        frame.layout(0, 0, 1200, 800);
        frame.getViewTreeObserver().dispatchOnGlobalLayout();
        return manager;
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-large-mdpi")
    public void onALargeScreenTheSpanCountFollowsTheListWidth() {
        ColumnGridLayoutManager manager = layOutGrid();
        assertEquals(4, manager.getSpanCount());
        View frame = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Swapping the frame out and back in detaches and reattaches the list, and the span count
        // must stay at 4.
        activity.setContentView(new FrameLayout(activity));
        activity.setContentView(frame);
        assertEquals(4, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-normal-mdpi")
    public void elsewhereTheColumnCountStays() {
        assertEquals(3, layOutGrid().getSpanCount());
    }

    @Test
    public void theAdapterIsDroppedWhenTheListLeavesTheWindow() {
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setAdapter(EMPTY);
        activity.setContentView(list);
        assertNotNull(list.getAdapter());

        // Replacing the content view takes the list out of the window, which must clear its
        // adapter.
        activity.setContentView(new FrameLayout(activity));
        assertNull(list.getAdapter());
    }

    @Test
    public void aBoundTitleWraps() {
        LinearLayout row = new LinearLayout(activity);
        TextView title = new TextView(activity);
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        row.addView(title);

        // Binding finds the title by android.R.id.title in the wrapped row and must turn
        // single-line mode off.
        new CustomCheckboxPreference(activity).onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
        assertFalse(title.isSingleLine());
    }
}
