/*
 * Orders participants by title group, highest first: groups 3 and 1 give 1-3 = -2, so 3 sorts
 * first.
 */
package com.zennotec.conference.model;

import com.zennotec.moudle.meet.Participant;

import java.util.Comparator;

public class ParticipantSort implements Comparator<Participant> {

	@Override
	public int compare(Participant p1, Participant p2) {
		return p2.getTitleGroup()-p1.getTitleGroup();
	}

}
