/*
 * Row view for one conference material in a list. bind stores the material and its list position,
 * then initItem fills in the type icon, size, numbered title, state text and upload progress bar.
 * The @ViewById fields are set by the subclass after inflation, so bind must run only after the
 * row is built. A tap on the row passes the material to the Conference activity's material
 * fragment. A tap on the state text cancels the upload while the material is uploading and
 * otherwise acts like a row tap. Both handlers do nothing when the context is not a Conference.
 */
package com.zennotec.conference.views.material;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennotec.basic.FileUtils;
import com.zennotec.conference.activity.Conference;
import com.zennotec.moudle.material.Material;
import com.zennotec.yhy.ts.R;

import java.text.NumberFormat;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.item_meterial)
public class MaterialItemView extends RelativeLayout {

	/**
	 * Public and read by both click handlers; null until bind runs.
	 */
	public Material material;
	/**
	 * Zero-based list position; the title shows it plus one.
	 */
	private int index = 1;

	public MaterialItemView(Context context) {
		super(context);
	}

	public void bind(Material material, int index) {
		this.material = material;
		this.index = index;
		// initItem reads the injected views, so a row created without inflation fails here.
		initItem();
	}

	@ViewById
	protected TextView materialTitle, materialSize;
	@ViewById
	protected LoadLayout loadLay;
	@ViewById
	protected TextView materialState;
	@ViewById
	protected ImageView materialPic;

	@Click(R.id.materialLay)
	public void clickMaterialLay() {
		if (getContext() instanceof Conference) {
			((Conference) getContext()).materialFragment.clickMaterialItem(material);
		}
	}

	@Click(R.id.materialState)
	public void clickMaterialState() {
		if (getContext() instanceof Conference) {
			// Calling equals on the constant means a null status falls through to the row-tap case
			// instead of throwing.
			if ("uploading".equals(material.getStatus())) {// 取消上传
				((Conference) getContext()).materialFragment.cancelUpload(material);
			} else {
				clickMaterialLay();
			}
		}
	}

	private void initItem() {
		materialPic.setBackgroundResource(getPicId(material.getSuffix()));
		// A size of 0 shows a placeholder string rather than a formatted zero size.
		if (material.getSize() == 0) {
			materialSize.setText(getResources().getString(R.string.material_no_size));
		} else {
			materialSize.setText(FileUtils.formatFileSize(material.getSize()));
		}
		// For example, index 0 gives getIntForm(1), so the title reads 0001-name.
		materialTitle.setText(getIntForm(index + 1) + "-" + material.getName());
		// With no status, the state text is cleared, so a reused row keeps no earlier text.
		if (TextUtils.isEmpty(material.getStatus())) {
			materialState.setText("");
			materialState.setTextColor(getResources().getColor(R.color.material_upload_cancel));
			loadLay.updateProgress(material.getSize(), material.getUploadedSize());
		} else if (material.getStatus().equals("uploading")) {// 上传中
			materialState.setText(getContext().getString(R.string.cannel_upload));
			materialState.setTextColor(getResources().getColor(R.color.material_upload_cancel));
			loadLay.updateProgress(material.getSize(), material.getUploadedSize());
		} else if (material.getStatus().equals("approving")) { // 转化中
			// The process field selects among in-progress, failed and success text; an empty or
			// unknown process counts as success.
			if (!TextUtils.isEmpty(material.getProcess()) && material.getProcess().equals("underway")) {
				materialState.setText(getContext().getString(R.string.upload_underway));
			} else if (!TextUtils.isEmpty(material.getProcess()) && material.getProcess().equals("failed")) {
				materialState.setText(getContext().getString(R.string.upload_underway_fail));
			} else {
				materialState.setText(getContext().getString(R.string.upload_success));
			}

			materialState.setTextColor(getResources().getColor(R.color.material_upload_cancel));
			// Passing (1, 1) draws a full bar, since done equals total.
			loadLay.updateProgress(1, 1);
		} else if (material.getStatus().equals("uploadFail")) { // 上传失败
			materialState.setText(getContext().getString(R.string.upload_err));
			materialState.setTextColor(getResources().getColor(R.color.darkRed));
			loadLay.updateProgress(1, 1);
		}
	}

	/***
	 * 获取资料相应的图片ID
	 * 
	 * @return int 图片id
	 */
	private int getPicId(String type) {
		// The list checks use contains, so their case handling depends on the list contents, while
		// the literal extensions ignore case; pdf shares the picture icon.
		if (FileUtils.picList.contains(type) || type.equalsIgnoreCase("pdf")) {
			return R.mipmap.material_picture;
		} else if (FileUtils.audioList.contains(type)) {
			return R.mipmap.material_voice;
		} else if (FileUtils.videoList.contains(type)) {
			return R.mipmap.material_video;
		} else if (type.equalsIgnoreCase("txt")) {
			return R.mipmap.material_txt;
		} else if (type.equalsIgnoreCase("doc") || type.equalsIgnoreCase("docx") || type.equalsIgnoreCase("wps")) {
			return R.mipmap.material_doc;
		} else if (type.equalsIgnoreCase("xls") || type.equalsIgnoreCase("xlsx")) {
			return R.mipmap.material_excel;
		} else if (type.equalsIgnoreCase("pptx") || type.equalsIgnoreCase("ppt")) {
			return R.mipmap.material_ppt;
		} else if (type.equalsIgnoreCase("rar")) {
			return R.mipmap.material_rar;
		} else if (type.equalsIgnoreCase("zip")) {
			return R.mipmap.material_zip;
		} else {
			// Fallback icon for any type not matched above.
			return R.mipmap.material_pic;
		}
	}

	private String getIntForm(int i) {
		NumberFormat nf = NumberFormat.getInstance();
		nf.setGroupingUsed(false);
		// Setting the minimum above this maximum raises the maximum to 4, so results always have
		// exactly four digits: 7 becomes 0007, and 12345 loses its high digit to become 2345.
		nf.setMaximumIntegerDigits(0);
		nf.setMinimumIntegerDigits(4);
		return nf.format(i);
	}
}
