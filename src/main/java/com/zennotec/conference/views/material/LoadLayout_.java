/*
 * Concrete LoadLayout class: each constructor runs init_, and each static build method constructs
 * an instance and calls onFinishInflate at once, as inflation from XML would. onFinishInflate
 * notifies the view-changed notifier only on its first call, guarded by alreadyInflated_, and then
 * defers to the parent. It inflates no layout, so children come only from XML or addView. Because
 * LoadLayout declares no injected views or click handlers, init_ registers no listener and only
 * swaps the global notifier in and back out.
 */
package com.zennotec.conference.views.material;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LoadLayout_
    extends LoadLayout
    implements HasViews
{

    /**
     * Makes repeated onFinishInflate calls notify only once.
     */
    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public LoadLayout_(Context context) {
        super(context);
        init_();
    }

    public LoadLayout_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public LoadLayout_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    public LoadLayout_(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init_();
    }

    public static LoadLayout build(Context context) {
        LoadLayout_ instance = new LoadLayout_(context);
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
        // replaceNotifier returns the notifier it displaced; restoring it on the next line leaves
        // the global notifier as it was before this view was built.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: a T that does not match the found view fails with ClassCastException
        // where the result is used.
        return ((T) findViewById(id));
    }

    public static LoadLayout build(Context context, AttributeSet attrs) {
        LoadLayout_ instance = new LoadLayout_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static LoadLayout build(Context context, AttributeSet attrs, int defStyle) {
        LoadLayout_ instance = new LoadLayout_(context, attrs, defStyle);
        instance.onFinishInflate();
        return instance;
    }

    public static LoadLayout build(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        LoadLayout_ instance = new LoadLayout_(context, attrs, defStyleAttr, defStyleRes);
        instance.onFinishInflate();
        return instance;
    }

}
