/*
 * Subclass of VideoFragment that binds its views and click handlers. onCreate registers the
 * fragment with its own notifier, and onCreateView inflates fragment_video when the parent
 * supplies no view. onViewCreated fires the notifier, whose onViewChanged looks up each view by id
 * into the parent's fields, attaches click listeners and finally calls afterViews. onDestroyView
 * clears every view field after the parent's teardown, and builder creates instances that carry
 * arguments.
 */
package com.zennotec.conference.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennotec.conference.views.video.SimpleVideoView;
import com.zennotec.yhy.ts.R;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class VideoFragment_ extends VideoFragment implements HasViews, OnViewChangedListener {

    private View contentView_;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static current notifier is swapped for this instance's own while init_ runs, so the
        // listener is recorded there. The previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Null before onCreateView or after onDestroyView; onViewChanged then treats every view as
        // absent.
        return (contentView_ == null) ? null : (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // android.app.Fragment returns null here unless a subclass overrides it, so the layout is
        // inflated with attachToRoot false and the framework adds it to container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_video, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Parent first, because VideoFragment.onDestroyView still calls remoteVideoView.destroy();
        // the fields can be cleared only afterwards.
        super.onDestroyView();
        contentView_ = null;
        remoteVideoView = null;
        topLay = null;
        micState = null;
        materialUpload = null;
        materialFlag = null;
        morelFlag = null;
        noteSign = null;
        anTv = null;
        switchCamera = null;
        conferenceMore = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The parent's EventBus registration comes first; the notify then binds the views and runs
        // afterViews in the same call.
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Every id is looked up; a listener below is attached only when its view was found, so a
        // layout lacking an id just loses that click.
        remoteVideoView = (SimpleVideoView) hasViews.internalFindViewById(R.id.remoteVideoView);
        topLay = (RelativeLayout) hasViews.internalFindViewById(R.id.topLay);
        micState = (ImageView) hasViews.internalFindViewById(R.id.micState);
        materialUpload = (RelativeLayout) hasViews.internalFindViewById(R.id.materialUpload);
        materialFlag = (ImageView) hasViews.internalFindViewById(R.id.materialFlag);
        morelFlag = (ImageView) hasViews.internalFindViewById(R.id.morelFlag);
        noteSign = (Button) hasViews.internalFindViewById(R.id.noteSign);
        anTv = (TextView) hasViews.internalFindViewById(R.id.anTv);
        switchCamera = (Button) hasViews.internalFindViewById(R.id.switchCamera);
        conferenceMore = (RelativeLayout) hasViews.internalFindViewById(R.id.conferenceMore);
        View view_drop_call = hasViews.internalFindViewById(R.id.drop_call);
        View view_conferenceFatherView = hasViews.internalFindViewById(R.id.conferenceFatherView);
        if (switchCamera != null) {
            switchCamera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    VideoFragment_.this.clickSwitchCamera();
                }
            });
        }
        if (conferenceMore != null) {
            conferenceMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    VideoFragment_.this.clickConferenceMore();
                }
            });
        }
        if (materialUpload != null) {
            materialUpload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    VideoFragment_.this.clickMaterialUpload();
                }
            });
        }
        if (noteSign != null) {
            noteSign.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    VideoFragment_.this.clickNoteSign();
                }
            });
        }
        if (view_drop_call != null) {
            view_drop_call.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    VideoFragment_.this.clickDropCall();
                }
            });
        }
        if (view_conferenceFatherView != null) {
            view_conferenceFatherView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    VideoFragment_.this.clickConferenceFatherView();
                }
            });
        }
        // Called last because afterViews uses remoteVideoView and anTv, bound above.
        afterViews();
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, VideoFragment> {

        @Override
        public VideoFragment build() {
            // build returns this subclass, so the bindings above take effect, with the builder's
            // arguments attached.
            VideoFragment_ fragment_ = new VideoFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }
}
