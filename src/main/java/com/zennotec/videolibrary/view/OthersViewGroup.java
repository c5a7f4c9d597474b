/*
 * Places the remote views in a grid of two rows and three columns, centered vertically, or fills
 * the group with the maximized view and shrinks the others to one pixel. The layout runs after the
 * superclass layout and under layoutLock. Text sizes are fixed at 15 for tiles and 30 for the
 * maximized view.
 */
package com.zennotec.videolibrary.view;

import android.content.Context;
import android.util.AttributeSet;

import video.meeting.sdk.view.ParticipantLayout;
import video.meeting.sdk.view.ParticipantView;
import video.meeting.sdk.view.ParticipantViewGroup;

import com.ainemo.sdk.otf.NemoSDK;

public class OthersViewGroup extends ParticipantViewGroup {
    public OthersViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        synchronized (layoutLock) {
            ParticipantView maxView = getMaxView();
            if (maxView == null) {
                for (int index = 0; index < participantViews.size(); index++) {
                    ParticipantView view = participantViews.get(index);
                    view.setZ(1);
                    view.setTextSize(15);
                    view.layout(computeLeft(index), computeTop(index), computeRight(index), computeBottom(index));

                }
            } else {
                NemoSDK.getInstance().forceLayout(maxView.getParticipantId());
                maxView.layout(0, 0, viewWidth, viewHeight);
                maxView.setTextSize(30);
                maxView.setZ(4);
                for (int i = 0; i < participantViews.size(); i++) {
                    ParticipantView view = participantViews.get(i);
                    if (view.getParticipantId() != ParticipantLayout.maxParticipantId) {
                        view.setZ(1);
                        view.setTextSize(15);
                        view.layout(0, 0, 1, 1);
                    }
                }
            }
        }
    }


    /**
     * Each row is a third of the height and the grid starts half a row down. With a height of 600,
     * indexes 0 to 2 span 100 to 300 and the rest span 300 to 500.
     */
    public final int computeTop(int index) {
        int height = viewHeight / 3;
        int top=height/2;
        if (index < 3) {
            return top;
        }
        return top+height;
    }

    public final int computeBottom(int index) {
        int height = viewHeight / 3;
        int bottom=height/2;
        if (index < 3) {
            return bottom+height;
        }
        return bottom+height*2;
    }

    /**
     * Indexes 3 to 5 wrap to columns 0 to 2 of the second row. With a width of 900, index 4
     * becomes column 1 and spans 300 to 600 once computeRight adds one column.
     */
    public final int computeLeft(int index) {
        if (index > 2) {
            index = index - 3;
        }
        return (viewWidth / 3 * index);
    }

    public final int computeRight(int index) {
        if (index > 2) {
            index = index - 3;
        }
        index = index + 1;
        return (viewWidth / 3) * index;
    }
}
