package com.zennotec.home.model;

import com.zennotec.moudle.meet.MeetItem;

import java.util.Comparator;
import java.util.Date;

/**
 * Orders the hearing list: hearings in progress (status 2 and 5) first, then those not begun
 * (1 and 6), then the finished ones (any other status); within each group by start time, earliest
 * first, with a missing start time last.
 */
public class MeetSort implements Comparator<MeetItem> {

	@Override
	public int compare(MeetItem m1, MeetItem m2) {
		int byState = rank(m1.getStatus()) - rank(m2.getStatus());
		if (byState != 0) {
			return byState;
		}
		Date s1 = m1.getStartTime();
		Date s2 = m2.getStartTime();
		if (s1 == null || s2 == null) {
			return s1 == s2 ? 0 : (s1 == null ? 1 : -1);
		}
		return s1.compareTo(s2);
	}

	/** 0 in progress, 1 not begun, 2 finished: the list's groups and the row's state label. */
	public static int rank(int status) {
		switch (status) {
			case 2:
			case 5:
				return 0;
			case 1:
			case 6:
				return 1;
			default:
				return 2;
		}
	}
}
