/*
 * Wires NumberLoginFragment to its layout: it inflates fragment_number_login, looks up the display
 * and the twelve buttons once the view exists, binds each button's clicks to the matching method
 * of the parent class, and then runs afterViews. Registration happens in onCreate on a notifier
 * owned by this instance, and onViewCreated fires that notifier, so the binding and afterViews run
 * again every time the view is recreated. View references are dropped in onDestroyView, and a
 * builder creates instances with their arguments attached.
 */
package com.zennotec.home.fragment.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennotec.yhy.ts.R;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class NumberLoginFragment_
    extends NumberLoginFragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static notifier is swapped for this instance's own while init_ runs, so
        // registerOnViewChangedListener attaches this fragment to onViewChangedNotifier_ rather
        // than to whatever notifier was current; the previous one is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, which is why every lookup in
        // onViewChanged is null-checked.
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // The parent's view is kept if it made one; otherwise the layout is inflated without
        // attaching, since the fragment manager adds the returned view to the container itself.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_number_login, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping both references lets the old view hierarchy go while the fragment itself lives
        // on, for example on the back stack; conferenceNumber stays null until the next
        // onViewChanged sets it.
        contentView_ = null;
        conferenceNumber = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires only after the view exists, so the lookups in onViewChanged find their views.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static NumberLoginFragment_.FragmentBuilder_ builder() {
        return new NumberLoginFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        conferenceNumber = ((TextView) hasViews.internalFindViewById(R.id.conferenceNumber));
        View view_joinConferenceBtn = hasViews.internalFindViewById(R.id.joinConferenceBtn);
        View view_conferenceNumDel = hasViews.internalFindViewById(R.id.conferenceNumDel);
        View view_numberZero = hasViews.internalFindViewById(R.id.numberZero);
        View view_numberOne = hasViews.internalFindViewById(R.id.numberOne);
        View view_numberTwo = hasViews.internalFindViewById(R.id.numberTwo);
        View view_numberThree = hasViews.internalFindViewById(R.id.numberThree);
        View view_numberFour = hasViews.internalFindViewById(R.id.numberFour);
        View view_numberFive = hasViews.internalFindViewById(R.id.numberFive);
        View view_numberSix = hasViews.internalFindViewById(R.id.numberSix);
        View view_numberSeven = hasViews.internalFindViewById(R.id.numberSeven);
        View view_numberEight = hasViews.internalFindViewById(R.id.numberEight);
        View view_numberNine = hasViews.internalFindViewById(R.id.numberNine);
        // A button absent from the layout is left without a listener instead of failing.
        if (view_joinConferenceBtn!= null) {
            view_joinConferenceBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    NumberLoginFragment_.this.clickJoinConferenceBtn();
                }
            });
        }
        if (view_conferenceNumDel!= null) {
            view_conferenceNumDel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    NumberLoginFragment_.this.clickConferenceNumDel();
                }
            });
        }

        if (null != view_numberZero){
            view_numberZero.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    NumberLoginFragment_.this.clickZero();
                }
            });
        }

        if (null != view_numberOne){
            view_numberOne.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    NumberLoginFragment_.this.clickOne();
                }
            });
        }

        if (null != view_numberTwo){
            view_numberTwo.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    NumberLoginFragment_.this.clickTwo();
                }
            });
        }

        if (null != view_numberThree){
            view_numberThree.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    NumberLoginFragment_.this.clickThree();
                }
            });
        }

        if (null != view_numberFour){
            view_numberFour.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    NumberLoginFragment_.this.clickFour();
                }
            });
        }

        if (null != view_numberFive){
            view_numberFive.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    NumberLoginFragment_.this.clickFive();
                }
            });
        }

        if (null != view_numberSix){
            view_numberSix.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    NumberLoginFragment_.this.clickSix();
                }
            });
        }

        if (null != view_numberSeven){
            view_numberSeven.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    NumberLoginFragment_.this.clickSeven();
                }
            });
        }

        if (null != view_numberEight){
            view_numberEight.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    NumberLoginFragment_.this.clickEight();
                }
            });
        }

        if (null != view_numberNine){
            view_numberNine.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    NumberLoginFragment_.this.clickNine();
                }
            });
        }
        // Runs last, after the display and buttons are bound, and on every view creation, so the
        // permission checks and the getToken call repeat each time the view is rebuilt.
        afterViews();
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<NumberLoginFragment_.FragmentBuilder_, NumberLoginFragment>
    {


        @Override
        public NumberLoginFragment build() {
            NumberLoginFragment_ fragment_ = new NumberLoginFragment_();
            // args is the bundle gathered by FragmentBuilder, attached before the instance is
            // returned as a NumberLoginFragment.
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
