/*
 * Concrete subclass of SimpleVideoView used by AndroidAnnotations, which adds two build factories.
 * Each factory constructs the view and at once calls onFinishInflate, so views built in code get
 * the same one-time view-changed notification as views inflated from XML. init_ installs this
 * instance's notifier and then restores the previous one, with nothing registered in between.
 */
package com.zennotec.conference.views.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SimpleVideoView_
    extends SimpleVideoView
    implements HasViews
{

    /**
     * Keeps the notification to a single run even when onFinishInflate is called again, for
     * example by build and then by inflation.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public SimpleVideoView_(Context context) {
        super(context);
        init_();
    }

    public SimpleVideoView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public static SimpleVideoView build(Context context) {
        SimpleVideoView_ instance = new SimpleVideoView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Typed lookup for the HasViews contract; the cast is unchecked, so a wrong type fails
        // only where the result is used.
        return ((T) findViewById(id));
    }

    public static SimpleVideoView build(Context context, AttributeSet attrs) {
        SimpleVideoView_ instance = new SimpleVideoView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

}
