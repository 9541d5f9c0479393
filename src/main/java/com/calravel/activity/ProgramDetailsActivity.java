/*
 * Opens with a Program passed as a serializable extra, records when it was viewed, and loads its
 * segments on a background AsyncTask for the window rangeStart derives from the grouping style and
 * the current time. The loaded segments are added to mSegments, the same list the adapter was
 * built over, so notifyDataSetChanged shows them. A tap hands that list and the tapped position to
 * SegmentDetailsActivity.
 */
package com.calravel.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calravel.App;
import com.calravel.R;
import com.calravel.app.BaseActivity;
import com.calravel.component.SingleSegmentAdapter;
import com.calravel.model.rbm.data.Program;
import com.calravel.model.rbm.data.Segment;
import com.calravel.refactoring.persistence.mem.MemoryStorage;
import com.calravel.utils.LogUtils;

import org.joda.time.DateTime;

import java.util.ArrayList;
import java.util.Date;

/**
 * A program's title and its segments over the range its grouping style implies; a tap opens the
 * segment within the whole list.
 */
public class ProgramDetailsActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private static final String TAG = "ProgramDetailsActivity";
    private static final String EXTRA_PROGRAM = App.keys.extra("PROGRAM");

    private Program mProgram;
    private final ArrayList<Segment> mSegments = new ArrayList<>();
    private SingleSegmentAdapter mAdapter;
    private ListView mListView;

    /**
     * Starting an activity from a context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK, so
     * it is added only then.
     */
    public static void start(Context ctx, Program program) {
        final Intent intent = new Intent(ctx, ProgramDetailsActivity.class).putExtra(EXTRA_PROGRAM, program);
        if (!(ctx instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ctx.startActivity(intent);
    }

    /**
     * The range ends at {@code end} and spans one day, week or year for those styles, else a month.
     */
    static Date rangeStart(Program.ProgramGroupingStyle style, DateTime end) {
        // For WEEK and an end of Friday noon the start is the previous Friday noon; MONTH and any
        // style not listed go one month back.
        switch (style) {
            case DAY:
                return end.minusDays(1).toDate();
            case WEEK:
                return end.minusWeeks(1).toDate();
            case YEAR:
                return end.minusYears(1).toDate();
            default:
                return end.minusMonths(1).toDate();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the activity is already finishing once super.onCreate returns, the layout and the
        // load are skipped.
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.layout_program_details);
        // The extra must be present, as start() puts it; the title lines below use it directly.
        mProgram = (Program) getIntent().getSerializableExtra(EXTRA_PROGRAM);

        getSupportActionBar().setTitle(mProgram.getTitle());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        findAndSetText(R.id.program_title, mProgram.getTitle());

        // The adapter holds mSegments itself, so segments added later show after
        // notifyDataSetChanged.
        mAdapter = new SingleSegmentAdapter(this, R.layout.segment_item, mSegments);
        mListView = findView(R.id.list);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        // Feeds the "Recent" sort of the on-demand list.
        MemoryStorage.Daos.programViewDate.put(mProgram.getId(), new Date());
        new LoadSegmentsTask().execute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SegmentDetailsActivity.startSegmentWithinAll(this, mSegments, position);
    }

    private class LoadSegmentsTask extends AsyncTask<Void, Void, Program> {
        @Override
        protected Program doInBackground(Void... params) {
            // End is taken once so the start and end of the range come from the same instant.
            final DateTime end = DateTime.now();
            try {
                // Any failure is logged and turned into null, which onPostExecute treats as not
                // loaded.
                return getStationsService().getOnDemandProgramSegments(mProgram.getId(), rangeStart(mProgram.getGroupingStyle(), end), end.toDate());
            } catch (Exception e) {
                LogUtils.d(TAG, "Program segments not loaded: " + e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Program loaded) {
            // The screen may have closed while loading; its views are then left alone.
            if (isFinishing()) {
                return;
            }
            findView(R.id.progress_bar).setVisibility(View.GONE);
            // A program that failed to load shows the segments it was handed.
            for (Segment segment : (loaded != null ? loaded : mProgram).getSegments()) {
                // Segments from the feed without a program get the shown one, so a segment opened
                // from this list carries its program.
                if (segment.getProgram() == null) {
                    segment.setProgram(mProgram);
                }
                mSegments.add(segment);
            }
            mAdapter.notifyDataSetChanged();
            // The empty view is set only after the load, so the empty message does not appear
            // while the progress bar is still up.
            mListView.setEmptyView(findView(R.id.empty));
        }
    }
}
