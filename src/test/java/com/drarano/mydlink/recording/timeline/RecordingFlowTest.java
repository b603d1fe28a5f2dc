package com.drarano.mydlink.recording.timeline;

import static org.junit.Assert.assertTrue;

import android.view.View;

import com.drarano.framework.openapi.OpenApiHelper;
import com.drarano.mydlink.cameranvr.CloudRecordingFixture;
import com.drarano.mydlink.recording.trimmode.MyClipFragment;
import com.drarano.mydlink.recording.trimmode.SaveFileFragment;
import com.drarano.mydlink.recording.trimmode.TrimModeFragment;
import com.drarano.mydlink.recording.trimmode.TrimPlayerFragment;
import com.drarano.mydlinkbaby.R;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Cloud recording's timeline and clips, against the cloud stand-in and the app's event service: a
 * camera's timeline with its events, a trimmed range saved as a clip (and one over the quota
 * refused), the clip renamed and deleted from My clips; trim mode's play button and its start-time picker.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingFlowTest extends CloudRecordingFixture {

    /**
     * Signs in and binds the camera, stores what the app keeps of the account, then opens cloud
     * recording from the account menu.
     */
    private void openCloudRecording() throws Exception {
        OpenApiHelper api = signIn();
        store(api);
        api.removeListener(null);
        // the device list's menu button opens the account menu; its Cloud Recording item
        cloudRecordingItem("TabLocal").performClick();
        host.getFragmentManager().executePendingTransactions();
    }

    /** The clip names My clips shows, in order, joined by commas. */
    private static String clipNames(android.widget.GridView clips) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; clips.getAdapter() != null && i < clips.getAdapter().getCount(); i++) {
            View row = clips.getAdapter().getView(i, null, clips);
            names.append(i > 0 ? "," : "").append(((TextView) row.findViewById(R.id.file_name)).getText());
        }
        return names.toString();
    }

    /** A user's tap on a view once it is shown with a size. */
    private void tap(View view) throws InterruptedException {
        waitFor(() -> view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
        view.performClick();
    }

    private void tap(View view, float x, float y) {
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Opens cloud recording on a camera with one event an hour ago (early in the day, halfway back to
     * midnight: the timeline opens on today), taps the event's mark on the timeline and opens trim mode there.
     */
    private TrimModeFragment trimAtTheEvent() throws Exception {
        final long now = System.currentTimeMillis() / 1000 * 1000;
        final java.util.Calendar midnight = java.util.Calendar.getInstance();
        midnight.set(java.util.Calendar.HOUR_OF_DAY, 0);
        midnight.set(java.util.Calendar.MINUTE, 0);
        midnight.set(java.util.Calendar.SECOND, 0);
        final long eventTime = now - Math.min(3600000L, (now - midnight.getTimeInMillis()) / 2000 * 1000);
        cloud.addEvent(camera, eventTime, 1);
        openCloudRecording();
        waitFor(() -> tabContent() instanceof TimelineFragment);
        final TimelineFragment timeline = (TimelineFragment) tabContent();
        // the camera's timeline: its recorded span and its event
        waitFor(() -> timeline.timelineView.records != null && !timeline.timelineView.records.isEmpty()
                && timeline.timelineView.events != null && !timeline.timelineView.events.isEmpty());
        // a tap on the event's mark moves the play point onto it
        final TimelineView marks = timeline.timelineView.timelineCanvas;
        waitFor(() -> marks.spots != null && !marks.spots.isEmpty());
        android.graphics.RectF mark = marks.spots.get(0).bounds;
        tap(marks, mark.centerX(), mark.centerY());
        waitFor(() -> timeline.timelineView.playPointTime == eventTime);
        timeline.getView().findViewById(R.id.trim).performClick();
        waitFor(() -> host.getCurrentFragment() instanceof TrimModeFragment);
        return (TrimModeFragment) host.getCurrentFragment();
    }

    @Test
    public void aRangeOverTheQuotaCannotBeSaved() throws Exception {
        // unpaid: no clip time at all
        final TrimModeFragment trim = trimAtTheEvent();
        waitFor(() -> cloud.requests().toString().contains("/me/clip/quota")
                && trim.getView().findViewById(R.id.capacityLayout).getVisibility() == View.VISIBLE);
        assertTrue(!trim.getView().findViewById(R.id.save).isEnabled());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w320dp-h470dp")
    public void aTimelineRangeIsSavedAsAClipThenRenamedAndDeleted() throws Exception {
        cloud.setPlan(camera, "cnvr_event_7_days_monthly");
        final TrimModeFragment trim = trimAtTheEvent();
        // the two markers open around the play point; a range within the quota can be saved
        final android.widget.Button save = (android.widget.Button) trim.getView().findViewById(R.id.save);
        waitFor(() -> save.isEnabled());
        save.performClick();
        waitFor(() -> host.getCurrentFragment() instanceof SaveFileFragment);
        SaveFileFragment name = (SaveFileFragment) host.getCurrentFragment();
        ((android.widget.EditText) name.getView().findViewById(R.id.editText)).setText("Nap time");
        name.getView().findViewById(R.id.done).performClick();
        waitFor(() -> cloud.requests().toString().contains("/me/clip/save"));
        // saved, the tabs come back
        waitFor(() -> host.getCurrentFragment() == tabs());

        // My clips lists it by its name; open it, rename it, delete it
        tabs().setTabIndex(2);
        waitFor(() -> tabContent() instanceof MyClipFragment);
        final android.widget.GridView clips = (android.widget.GridView) tabContent().getView().findViewById(R.id.clip_list);
        waitFor(() -> clipNames(clips).equals("Nap time"));
        results.remove(1);
        clips.getAdapter().getView(0, null, clips).findViewById(R.id.video_pic).performClick();
        waitFor(() -> host.getCurrentFragment() instanceof TrimPlayerFragment);
        // the player marks the clip watched with an update (request code 1); the rename page takes
        // any update's reply for its own, so it opens once that reply is in
        waitFor(() -> results.containsKey(1));
        host.getCurrentFragment().getView().findViewById(R.id.btnEdit).performClick();
        waitFor(() -> host.getCurrentFragment() instanceof SaveFileFragment);
        SaveFileFragment rename = (SaveFileFragment) host.getCurrentFragment();
        ((android.widget.EditText) rename.getView().findViewById(R.id.editText)).setText("Bath time");
        rename.getView().findViewById(R.id.done).performClick();
        waitFor(() -> cloud.requests().toString().contains("/me/clip/update"));
        waitFor(() -> host.getCurrentFragment() == tabs());
        waitFor(() -> tabContent() instanceof MyClipFragment);
        final android.widget.GridView renamed = (android.widget.GridView) tabContent().getView().findViewById(R.id.clip_list);
        waitFor(() -> clipNames(renamed).equals("Bath time"));

        renamed.getAdapter().getView(0, null, renamed).findViewById(R.id.video_pic).performClick();
        waitFor(() -> host.getCurrentFragment() instanceof TrimPlayerFragment);
        // on a 320x470dp phone the player's Delete, below its 220dp video, is shown with a size
        tap(host.getCurrentFragment().getView().findViewById(R.id.btnDelete));
        tap(org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.buttonR));
        waitFor(() -> cloud.clips(camera).equals("[]"));
        waitFor(() -> tabContent() instanceof MyClipFragment && host.getCurrentFragment() == tabs());
        final android.widget.GridView emptied = (android.widget.GridView) tabContent().getView().findViewById(R.id.clip_list);
        waitFor(() -> clipNames(emptied).isEmpty());
    }

    /** The dialog that is showing, or null. */
    private static android.app.Dialog shownDialog() {
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs())
            if (dialog.isShowing())
                return dialog;
        return null;
    }

    /** Trim mode at the event, once the user has tapped away the first-run intros. */
    private TrimModeFragment trimPage() throws Exception {
        final TrimModeFragment trim = trimAtTheEvent();
        for (android.app.Dialog intro; (intro = shownDialog()) != null && intro.findViewById(R.id.introImg) != null; )
            tap(intro.findViewById(R.id.introImg));
        waitFor(() -> shownDialog() == null);
        return trim;
    }

    @Test
    public void theTrimPagesPlayButtonPlaysTheRange() throws Exception {
        final TrimModeFragment trim = trimPage();
        tap(trim.getView().findViewById(R.id.default_pic_play));
        waitFor(() -> cloud.requests().toString().contains("/me/nvr/playlist"));
        assertTrue(cloud.requests().toString().contains("/me/nvr/session"));
    }

    @Test
    public void aStartTimePickedInItsDialogMovesTheTrimRange() throws Exception {
        final TrimModeFragment trim = trimPage();
        final TextView start = (TextView) trim.getView().findViewById(R.id.start_time_text);
        tap(start);
        final android.app.Dialog picker = shownDialog();
        assertTrue(picker != null && picker.findViewById(R.id.numberPickerSec) != null);
        android.widget.NumberPicker second = (android.widget.NumberPicker) picker.findViewById(R.id.numberPickerSec);
        for (int id : new int[] {R.id.numberPickerHr, R.id.numberPickerMin, R.id.numberPickerSec}) {
            View column = picker.findViewById(id);
            waitFor(() -> column.isShown() && column.getWidth() > 0 && column.getHeight() > 0);
        }
        // a second other than the one the start reads now
        int picked = start.getText().toString().endsWith(String.format(":%02d", second.getMinValue())) ? second.getMinValue() + 1 : second.getMinValue();
        second.setValue(picked);
        tap(picker.findViewById(R.id.buttonR));
        waitFor(() -> !picker.isShowing());
        assertTrue(start.getText().toString().endsWith(String.format(":%02d", picked)));
    }
}
