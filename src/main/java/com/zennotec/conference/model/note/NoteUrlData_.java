/*
 * Subclass used to create NoteUrlData beans: each getInstance_ call builds a new object that holds
 * the given Context, so no instance is shared between callers.
 */
package com.zennotec.conference.model.note;

import android.content.Context;

public final class NoteUrlData_ extends NoteUrlData {

	private Context context_;

	private NoteUrlData_(Context context) {
		context_ = context;
		init_();
	}

	public static NoteUrlData_ getInstance_(Context context) {
		return new NoteUrlData_(context);
	}

	/**
	 * The form AndroidAnnotations 4.8 calls from a fragment's @Bean field.
	 */
	public static NoteUrlData_ getInstance_(Context context, Object rootFragment) {
		// The fragment argument is ignored; the result matches the one-argument form.
		return getInstance_(context);
	}

	private void init_() {
	}

	/**
	 * Swaps in a new Context and reruns init_, which has no steps.
	 */
	public void rebind(Context context) {
		context_ = context;
		init_();
	}

}
