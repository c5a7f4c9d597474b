/*
 * Keeps the context passed to getInstance_, copies it into the inherited context field and
 * registers for view-change notices. Each notice calls init, which swaps in a new empty list, so
 * items added earlier are dropped. rebind swaps the context and registers again.
 */
package com.zennotec.home.adapter;

import android.content.Context;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MeetAdapter_ extends MeetAdapter implements OnViewChangedListener {

	private Context context_;

	private MeetAdapter_(Context context) {
		context_ = context;
		init_();
	}

	public static MeetAdapter_ getInstance_(Context context) {
		return new MeetAdapter_(context);
	}

	/**
	 * The form AndroidAnnotations 4.8 calls from a fragment's @Bean field (MeetFragment_).
	 */
	public static MeetAdapter_ getInstance_(Context context, Object rootFragment) {
		// The fragment argument is ignored, giving the same adapter as the one-argument form.
		return getInstance_(context);
	}

	private void init_() {
		context = context_;
		OnViewChangedNotifier.registerOnViewChangedListener(this);
	}

	public void rebind(Context context) {
		context_ = context;
		init_();
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		init();
	}

}
