/*
 * Selectable list entry for an Ascription. bind shows its content text, styles it as selected or
 * not, shows or hides the unread flag, and keeps the item for click handling. A tap on an entry
 * that is already selected does nothing. Otherwise the kept Ascription goes to the Conference
 * activity's material fragment, which decides the new selection. The selection state is read from
 * the marker's visibility rather than from a field. The views are injected after inflation, so
 * bind must follow it.
 */
package com.zennotec.conference.views.material;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennotec.conference.activity.Conference;
import com.zennotec.conference.model.material.Ascription;
import com.zennotec.yhy.ts.R;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.material_person)
public class MaterialPerson extends RelativeLayout {
	@ViewById
	protected TextView materialPersonName;
	@ViewById
	protected ImageView materialFlag;
	@ViewById
	protected RelativeLayout materialPersonSelected;

	/**
	 * When selected is true, the text is black and the selection marker is visible. Otherwise the text
	 * is grey and the marker is INVISIBLE, so it keeps its space. Read items hide the flag with
	 * GONE. Returns the item it was given.
	 */
	public Ascription bind(Ascription item, boolean selected, boolean isRead) {
		ascription = item;
		materialPersonName.setText(ascription.getContent());
		if (selected) {
			materialPersonName.setTextColor(getContext().getResources().getColor(R.color.black));
			materialPersonSelected.setVisibility(View.VISIBLE);
		} else {
			materialPersonName.setTextColor(getContext().getResources().getColor(R.color.item_out_time_gray));
			materialPersonSelected.setVisibility(View.INVISIBLE);
		}
		if (isRead) {
			materialFlag.setVisibility(GONE);
		} else {
			materialFlag.setVisibility(VISIBLE);
		}
		return ascription;
	}

	/**
	 * Set only by bind; a tap before bind passes null to the fragment.
	 */
	private Ascription ascription;

	@Click(R.id.materialPerson)
	public void clickMaterialPerson() {
		// bind makes the marker VISIBLE only when the entry is selected, so this check ignores
		// taps on the current selection.
		if (materialPersonSelected.getVisibility() == View.VISIBLE) {
			return;
		}
		// In any other host context the tap is ignored.
		if (getContext() instanceof Conference) {
			((Conference) getContext()).materialFragment.clickMaterialPerson(ascription);
		}
	}

	public MaterialPerson(Context context) {
		super(context);
	}

	public MaterialPerson(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MaterialPerson(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MaterialPerson(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

}
