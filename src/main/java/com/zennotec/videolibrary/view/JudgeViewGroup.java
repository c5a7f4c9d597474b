/*
 * Lays out meeting views with one large main view and smaller tiles, or with one maximized view
 * filling the whole group. The local view goes at position 1, right after the first remote view,
 * or alone at position 0 when there are no remote views. The main view's frame comes from
 * setFullPosition, and each tile's frame comes from the four compute methods; all five key on the
 * remote view count, not on the total. Placement runs under layoutLock, between two calls to the
 * superclass layout.
 */
package com.zennotec.videolibrary.view;

import android.content.Context;
import android.util.AttributeSet;

import video.meeting.sdk.view.ParticipantLayout;
import video.meeting.sdk.view.ParticipantView;
import video.meeting.sdk.view.ParticipantViewGroup;

import com.ainemo.sdk.otf.NemoSDK;

import java.util.ArrayList;
import java.util.List;

public class JudgeViewGroup extends ParticipantViewGroup {

    public JudgeViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        synchronized (layoutLock) {
            // A copy is built so that inserting the local view leaves participantViews unchanged;
            // the copy holds one more view than participantViews.size(), the count that the
            // compute methods switch on.
            List<ParticipantView> allParticipantViews = new ArrayList<>();
            allParticipantViews.addAll(participantViews);
            if(allParticipantViews.size()>0){
                allParticipantViews.add(1,localView);
            }else{
                allParticipantViews.add(localView);
            }
            ParticipantView maxView = getMaxView();
            if (maxView == null) {
                for (int index = 0; index < allParticipantViews.size(); index++) {
                    ParticipantView view = allParticipantViews.get(index);
                    view.setTextSize(ParticipantView.normalTextSize);
                    NemoSDK.getInstance().forceLayout(0);
                    if (index == 0) {
                        // Tiles get a Z of 2 and the main view a Z of 1, so tiles are drawn above
                        // the main view wherever they overlap.
                        view.setZ(1);
                        setFullPosition(view);
                    } else {
                        view.setZ(2);
                        view.layout(computeLeft(index), computeTop(index), computeRight(index), computeBottom(index));
                    }
                }
            } else {
                NemoSDK.getInstance().forceLayout(maxView.getParticipantId());
                maxView.layout(0, 0, viewWidth, viewHeight);
                maxView.setTextSize(ParticipantView.largeTextSize);
                maxView.setZ(4);
                // Other views stay attached but are laid out at one pixel; the test compares each
                // view with the static ParticipantLayout.maxParticipantId rather than with
                // maxView's own id.
                for (int i = 0; i < allParticipantViews.size(); i++) {
                    ParticipantView view = allParticipantViews.get(i);
                    if (view.getParticipantId() != ParticipantLayout.maxParticipantId) {
                        view.setZ(2);
                        view.setTextSize(ParticipantView.normalTextSize);
                        view.layout(0, 0, 1, 1);
                    }
                }
            }
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * With 0 or 1 remote views the main view fills the group; with 2 it takes the left two thirds,
     * from a sixth to five sixths of the height; with 3 it takes the top-left quarter of a 2x2
     * grid; with 4 or more it takes the top-left 2x2 block of a 3x3 grid. The code divides before
     * it multiplies, so with a width of 1000, viewWidth / 3 * 2 is 666.
     */
    private void setFullPosition(ParticipantView view) {
        if (participantViews.size() <= 1) {
            view.layout(0, 0, viewWidth, viewHeight);
        } else if (participantViews.size() == 2) {
            view.layout(0, viewHeight / 6, viewWidth / 3 * 2, viewHeight / 6 * 5);
        } else if (participantViews.size() == 3) {
            view.layout(0, 0, viewWidth / 2, viewHeight / 2);
        } else {
            view.layout(0, 0, viewWidth / 3 * 2, viewHeight / 3 * 2);
        }
    }

    //小窗口的下边界
    public final int computeBottom(int index) {
        // In cases 4 and 5 only index 1, and index 2 when there are five remote views, return
        // early; every other index, and any count outside 2 to 5, leaves the switch and gets the
        // full height.
        switch (participantViews.size()) {
            case 2:
                if (index == 1) {
                    return viewHeight / 2;
                }
                return viewHeight / 6 * 5;
            case 3:
                if (index == 1) {
                    return viewHeight / 2;
                }
                return viewHeight;
            case 4:
            case 5:
                if (index == 1) {
                    if (participantViews.size() == 4) {
                        return viewHeight / 3 * 2;
                    }
                    return viewHeight / 3;
                } else if (index == 2 && participantViews.size() == 5) {
                    return viewHeight / 3 * 2;
                }
        }

        return viewHeight;
    }

    //小窗口的左边界
    public final int computeLeft(int index) {
        // Worked case with three remote views: indexes 1 and 3 start at the middle and index 2 at
        // 0, which gives a 2x2 grid together with the main view.
        if (participantViews.size() < 3) {
            return viewWidth / 3 * 2;
        }
        if (participantViews.size() == 3) {
            if (index == 1 || index == 3) {
                return viewWidth / 2;
            } else if (index == 2) {
                return 0;
            }
        }

        if (participantViews.size() == 4) {//如果是四个人
            if (index == 1 || index == 4) {//第一个人和第四个人都在最右边
                return viewWidth / 3 * 2;
            } else if (index == 3) {
                return viewWidth / 3;
            }

        }

        if (participantViews.size() == 5) {//如果是五个人的布局
            if (index == 1 || index == 2 || index == 5) {
                return viewWidth / 3 * 2;
            } else if (index == 4) {
                return viewWidth / 3;
            }
        }

        return 0;
    }


    //小窗口的右边界
    public final int computeRight(int index) {
        // With four remote views, index 2 matches no branch and gets a third of the width, so it
        // sits in the bottom-left cell. Index 3 is in the middle and index 4 on the right.
        if (participantViews.size() < 3) {
            return viewWidth;
        }

        if (participantViews.size() == 3) {

            if (index == 1 || index == 3) {
                return viewWidth;
            }
            return viewWidth / 2;
        }

        if (participantViews.size() == 4) {
            if (index == 1 || index == 4) {
                return viewWidth;
            }
            if (index == 3) {
                return viewWidth / 3 * 2;
            }
        }

        if (participantViews.size() == 5) {
            if (index == 1 || index == 2 || index == 5) {
                return viewWidth;
            }
            if (index == 4) {
                return viewWidth / 3 * 2;
            }
        }
        return viewWidth / 3;
    }

    //小窗口的上边界
    public final int computeTop(int index) {
        // Cases 4 and 5 have no break after the inner if. Any index other than 1 or 2 falls
        // through to default and starts at two thirds of the height, on the bottom row.
        switch (participantViews.size()) {
            case 2:
                if (index == 1) {
                    return viewHeight / 6;
                }
                return viewHeight / 2;
            case 3:
                if (index == 1) {
                    return 0;
                }
                return viewHeight / 2;
            case 4:
            case 5:
                if (index == 1) {
                    if (participantViews.size() == 5) {
                        return 0;
                    }
                    return viewHeight / 3;
                } else if (index == 2) {
                    if (participantViews.size() == 4) {
                        return viewHeight / 3 * 2;
                    }
                    return viewHeight / 3;
                }
            default:
                return viewHeight / 3 * 2;
        }

    }
}
