/*
 * Orders Participant items by ascending titleGroup, casting both arguments to Participant.
 */
package com.zennotec.closeCourt

import com.zennotec.moudle.meet.Participant

class ClerkOrderComparator<T> : Comparator<T> {
    override fun compare(o1: T?, o2: T?): Int {
        return compareValues((o1 as Participant).titleGroup, (o2 as Participant).titleGroup)
    }
}
