/*
 * Concrete MaterialItemView class, created through build. The constructor registers this object as
 * a view-changed listener while its own notifier is the current one. onFinishInflate then inflates
 * item_meterial into the row once and notifies, which runs onViewChanged. onViewChanged looks up
 * the five view fields by id and attaches click listeners that call clickMaterialLay and
 * clickMaterialState. MaterialItemView.bind can only work after this sequence, because initItem
 * uses those fields.
 */
package com.zennotec.conference.views.material;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennotec.yhy.ts.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MaterialItemView_
    extends MaterialItemView
    implements HasViews, OnViewChangedListener
{

    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public MaterialItemView_(Context context) {
        super(context);
        init_();
    }

    public static MaterialItemView build(Context context) {
        MaterialItemView_ instance = new MaterialItemView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // Inflation must come before the notify call so that the id lookups in onViewChanged
            // find the row's children.
            inflate(getContext(), R.layout.item_meterial, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Temporarily making this view's notifier current ensures the registration on the next
        // line lands on it; the previous notifier is then restored.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        materialTitle = ((TextView) hasViews.internalFindViewById(R.id.materialTitle));
        materialSize = ((TextView) hasViews.internalFindViewById(R.id.materialSize));
        loadLay = ((LoadLayout) hasViews.internalFindViewById(R.id.loadLay));
        materialState = ((TextView) hasViews.internalFindViewById(R.id.materialState));
        materialPic = ((ImageView) hasViews.internalFindViewById(R.id.materialPic));
        View view_materialLay = hasViews.internalFindViewById(R.id.materialLay);
        // If the layout has no materialLay view, no row-tap listener is attached and taps do
        // nothing.
        if (view_materialLay!= null) {
            view_materialLay.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    MaterialItemView_.this.clickMaterialLay();
                }

            }
            );
        }
        // Without this listener, taps on the state text could not cancel an upload.
        if (materialState!= null) {
            materialState.setOnClickListener(new OnClickListener() {


                @Override
                public void onClick(View view) {
                    MaterialItemView_.this.clickMaterialState();
                }

            }
            );
        }
    }

}
