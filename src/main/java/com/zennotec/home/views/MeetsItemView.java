/*
 * Fills one row of the hearing list from a MeetItem and turns a tap into a join request. bind
 * stores the item, writes its name, content, start date and start-to-end times, then picks the
 * state label and colour through MeetSort.rank, so the label always matches the group the list
 * sorted the row into. clickEnter posts the stored item on the default EventBus.
 */
package com.zennotec.home.views;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennotec.basic.BusMsg;
import com.zennotec.basic.Constants;
import com.zennotec.home.model.MeetSort;
import com.zennotec.moudle.meet.MeetItem;
import com.zennotec.yhy.ts.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.EventBus;

/**
 * One row of the hearing list: case name, case number, date, time span and state. Tapping the row
 * or its enter button asks MeetFragment to join the hearing (BusMsg 12292 with the MeetItem).
 */
@EViewGroup(R.layout.item_meet)
public class MeetsItemView extends LinearLayout {

	@ViewById
	protected TextView name;
	@ViewById
	protected TextView content;
	@ViewById
	protected TextView ymd;
	@ViewById
	protected TextView hms;
	@ViewById
	protected TextView conferenceState;

	/**
	 * Set by bind, null included, and read only by clickEnter; while it is null, taps on the row
	 * do nothing.
	 */
	private MeetItem meetItem;

	public MeetsItemView(Context context) {
		super(context);
	}

	public void bind(MeetItem item) {
		meetItem = item;
		// A null item leaves the text views as they were, but the field above is already null, so
		// the row ignores taps.
		if (item == null) {
			return;
		}
		name.setText(item.getName());
		content.setText(item.getContent());
		ymd.setText(format("yyyy-MM-dd", item.getStartTime()));
		hms.setText(format("HH:mm", item.getStartTime()) + "-" + format("HH:mm", item.getEndTime()));
		// rank folds statuses 2 and 5 into 0, 1 and 6 into 1, and any other status into 2; for
		// example, status 5 shows the in-progress label on green.
		switch (MeetSort.rank(item.getStatus())) {
			case 0:
				conferenceState.setText(R.string.meet_in_progress);
				conferenceState.setBackgroundColor(getResources().getColor(R.color.home_state_green));
				break;
			case 1:
				conferenceState.setText(R.string.meet_not_begin);
				conferenceState.setBackgroundColor(getResources().getColor(R.color.home_blue));
				break;
			default:
				conferenceState.setText(R.string.meet_finished);
				conferenceState.setBackgroundColor(getResources().getColor(R.color.home_gray));
				break;
		}
	}

	/**
	 * Both the whole row background and the enter button lead to the same join request.
	 */
	@Click({R.id.itemBackground, R.id.enter})
	protected void clickEnter() {
		if (meetItem == null) {
			return;
		}
		BusMsg busMsg = new BusMsg();
		busMsg.setMsgType(Constants.MSG_JOIN_MEET);
		busMsg.setData(meetItem);
		EventBus.getDefault().post(busMsg);
	}

	/**
	 * A missing date gives an empty string, so a row with a start time but no end time reads like
	 * "09:30-".
	 */
	private static String format(String pattern, Date date) {
		return date == null ? "" : new SimpleDateFormat(pattern).format(date);
	}
}
