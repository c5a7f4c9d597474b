/*
 * Backs a list of materials and runs their uploads: addOrReUpload posts a material with a
 * FileUpload handler, whose onStart puts the material in the list and in fileUploadList, whose
 * progress callbacks copy sizes into it, and whose onFinish drops the handler. On failure the row
 * is marked uploadFail, a toast is shown, and delItem removes the row 10 s later unless it has
 * been uploaded again by then. updateData loads one ascription's materials and appends in-flight
 * uploads of that ascription. Refreshes go through notifyDataSetChanged, which sorts unless
 * ascription is 3 and does nothing while getView is binding a row.
 */
package com.zennotec.conference.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.alibaba.fastjson.JSONObject;
import com.library.android.widget.forward.http.asynchttp.AsyncHttpHelper;
import com.library.android.widget.forward.http.asynchttp.AsyncHttpResponseJsonHandler;
import com.loopj.android.http.RequestParams;
import com.zennotec.basic.MyToast;
import com.zennotec.basic.log.LogUtils;
import com.zennotec.conference.activity.Conference;
import com.zennotec.moudle.material.Material;
import com.zennotec.conference.model.material.MaterialSort;
import com.zennotec.conference.views.material.MaterialItemView;
import com.zennotec.conference.views.material.MaterialItemView_;
import com.zennotec.yhy.ts.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.UiThread;
import org.apache.http.Header;

@EBean
public class MaterialUploadAdapter extends BaseAdapter {
	@RootContext
	protected Context context;
	/**
	 * Rows shown by the adapter: loaded materials plus in-flight uploads, which each handler's
	 * onStart adds.
	 */
	private ArrayList<Material> list = new ArrayList<Material>();
	/**
	 * Handlers between onStart and onFinish. Adds, removes and the merge in updateData hold
	 * lockObj.
	 */
	private List<FileUpload> fileUploadList = new ArrayList<FileUpload>();
	/**
	 * The ascription currently shown. A value of 3 turns off sorting, and delItemSeconds compares
	 * against it to pick the toast text.
	 */
	private int ascription;// 文档所属类型
	private Object lockObj = new Object();// 防止fileUploadList迭代时，发生正在变化问题
	/**
	 * True only while getView binds a row, so a notifyDataSetChanged fired from bind is dropped.
	 */
	private boolean isFresh = false;

	@Override
	public int getCount() {
		return null != list && list.size() > 0 ? list.size() : 0;
	}

	@Override
	public Material getItem(int position) {
		return null != list && list.size() > 0 ? list.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		isFresh = true;
		MaterialItemView view = null;
		Material material = getItem(position);

		// A row whose material is uploading always gets a freshly built view instead of a recycled
		// convertView.
		if ((null == convertView) || (material.getStatus().equals("uploading"))) {
			view = MaterialItemView_.build(context);
		} else {
			view = (MaterialItemView) convertView;
		}
		view.bind(material, position);
		isFresh = false;
		return view;
	}

	/**
	 * 刷新数据。getView执行期间不刷新；ascription不为3时先排序
	 */
	@Override
	public void notifyDataSetChanged() {
		if (!isFresh) {
			if (ascription != 3) {
				Collections.sort(list, new MaterialSort());
			}
			super.notifyDataSetChanged();
		}
	}

	/**
	 * 新加上传任务。如果已有该资料的上传任务，重新上传
	 * 
	 * @param material
	 */
	public void addOrReUpload(Material material) {
		// Reusing the handler already registered for this uploadFileId lets the retry go through
		// the same FileUpload, so onStart's contains checks add no second row or entry.
		FileUpload item = findFileUploadById(material);
		if (item == null) {
			item = new FileUpload(material);
		}
		// A material whose upload failed is uploading again, so its pending delItem leaves it.
		material.setStatus("uploading");
		try {
			RequestParams params = new RequestParams();
			params.put("groupId", material.getGroupId());
			// context must be a Conference activity. Otherwise the cast fails and the catch below shows
			// the toast.
			params.put("memberId", ((Conference) context).participant.getId());
			params.put("uploadFileId", material.getUploadFileId());
			params.put("name", material.getName());
			params.put("suffix", material.getSuffix());
			params.put("ascription", material.getAscription());
			params.put("fileName", material.getFile());
			AsyncHttpHelper.remvoeHeader("Content-Type");
			// item is the response handler, so its callbacks drive the list from here on.
			AsyncHttpHelper.post("/ots/api/v1/files", params, item);
		} catch (Exception e) {
			MyToast.showToast(context, "程序异常，文件上传失败");
			LogUtils.getInstance().recordErr(e);
		}
	}

	/**
	 * 更新列表数据
	 * 
	 * @param items
	 */
	private void updateData(List<Material> items) {
		list.clear();
		list.addAll(items);
		notifyDataSetChanged();
	}

	/**
	 * 更新列表数据。加载数据后，同时查询出正在上传的数据，显示要显示的资料
	 * 
	 * @param ascription
	 * @param items
	 */
	public void updateData(int ascription, List<Material> items) {
		// Appends to the caller's items list, so the argument itself is changed. Example: an
		// upload with ascription 2 is in flight; updateData(2, items) adds it, and updateData(1,
		// items) does not.
		synchronized (lockObj) {
			this.ascription = ascription;
			for (FileUpload fu : fileUploadList) {
				if (fu.material.getAscription() == ascription) {
					items.add(fu.material);
				}
			}
		}
		updateData(items);
	}

	public void addItem(Material material) {
		list.add(material);
	}

	/**
	 * Replaces the row with the same uploadFileId, or appends the material when none matches, then
	 * refreshes once.
	 */
	public void addOrUpdataItem(Material material) {
		if (!updateItem(material)) {
			addItem(material);
		}
		notifyDataSetChanged();
	}

	/**
	 * 按uploadFileId替换列表中的资料
	 * 
	 * @param item
	 * @return 是否找到并替换
	 */
	private boolean updateItem(Material item) {
		boolean isfind = false;
		for (Material f : list) {
			// Rows with an empty uploadFileId never match. Replacing at the same index keeps the
			// row's place, and the break right after changing the list stops the for-each before
			// it touches the changed list.
			if (!TextUtils.isEmpty(f.getUploadFileId()) && f.getUploadFileId().equals(item.getUploadFileId())) {
				isfind = true;
				int idx = list.indexOf(f);
				list.remove(f);
				list.add(idx, item);
				break;
			}
		}
		return isfind;
	}

	public void clearData() {
		list.clear();
		notifyDataSetChanged();
	}

	/**
	 * 取消所有上传操作
	 */
	public void cancleUpload() {
		for (FileUpload fu : fileUploadList) {
			fu.cancelRequest(true);
		}
	}

	/**
	 * 取消上传
	 */
	public boolean cancleUpload(Material material) {
		// Returns false when no in-flight handler has this uploadFileId, and nothing is cancelled.
		boolean ret = true;
		FileUpload item = findFileUploadById(material);
		if (item == null) {
			ret = false;
		} else {
			item.cancelRequest(true);
		}

		return ret;
	}

	/**
	 * 删除某资料
	 */
	public boolean removeFileUplaod(Material material) {
		// The row is removed only when a handler was found; otherwise the list is unchanged and
		// false is returned.
		boolean ret = true;
		FileUpload item = findFileUploadById(material);
		if (item == null) {
			ret = false;
		} else {
			synchronized (lockObj) {
				fileUploadList.remove(item);
			}
			list.remove(material);
			notifyDataSetChanged();
		}

		return ret;
	}

	/**
	 * 查找上传资料
	 * 
	 * @param material
	 * @return
	 */
	private FileUpload findFileUploadById(Material material) {
		FileUpload item = null;
		for (FileUpload fu : fileUploadList) {
			// The first handler whose material has an equal uploadFileId wins.
			if (fu.material.getUploadFileId().equals(material.getUploadFileId())) {
				item = fu;
				break;
			}
		}
		return item;
	}

	public ArrayList<Material> getList() {
		return list;
	}

	/**
	 * 上传错误，10秒后删除此条目
	 * 
	 * @param material
	 */
	@UiThread(delay = 10000, id = "deleteing")
	protected void delItem(Material material) {
		// Reached only through the generated subclass, on the UI thread 10 s after the call. A
		// material uploading again by then stays.
		if ("uploadFail".equals(material.getStatus())) {
			list.remove(material);
			notifyDataSetChanged();
		}
	}

	/**
	 * 上传文档操作类
	 */
	public class FileUpload extends AsyncHttpResponseJsonHandler {
		public Material material;// 上传文档
		private int percent = 0;// 上传进度

		public FileUpload(Material material) {
			this.material = material;
		}

		@Override
		public void onStart() {
			super.onStart();
			LogUtils.getInstance().write("开始上传证据", getRequestURI().toString());
			// The row and the handler entry are each added only once.
			if (!list.contains(material)) {
				list.add(material);
			}
			synchronized (lockObj) {
				if (!fileUploadList.contains(this)) {
					fileUploadList.add(this);
				}
			}
			notifyDataSetChanged();
		}

		@Override
		public void onAsyncFailure(int statusCode, Header[] headers, JSONObject errorResponse, Throwable throwable) {
			if (null != errorResponse) {
				LogUtils.getInstance().write("上传证据失败,网络错误", JSONObject.toJSONString(errorResponse));
			} else if (null != throwable) {
				LogUtils.getInstance().write("上传证据失败,网络错误", throwable.getMessage());
			} else {
				LogUtils.getInstance().write("上传证据失败,网络错误", Integer.toString(statusCode));
			}
			delItemSeconds();
		}

		@Override
		public void onAsyncSuccess(int statusCode, Header[] headers, JSONObject response) {
			// A successful HTTP reply still counts as a failure unless the body's code field is
			// 200.
			if (response.getIntValue("code") == 200) {
				LogUtils.getInstance().write("上传证据成功");
			} else {
				LogUtils.getInstance().write("上传证据失败", response.toString());
				delItemSeconds();
			}
		}

		@Override
		public void onFinish() {
			super.onFinish();
			// Runs after success or failure, so updateData stops merging this material once the
			// request ends.
			synchronized (lockObj) {
				fileUploadList.remove(this);
			}
			notifyDataSetChanged();
		}

		/**
		 * 更新大小和已上传大小
		 */
		@Override
		public void onAsyncProgress(final int written, final int totalSize) {
			if (totalSize >= written) {
				// Example: 400 of 1000 bytes gives 40, a multiple of 20, so sizes update once; 300
				// gives 30 and is skipped. The percent check stops 40 from refreshing twice.
				int tmpPercent = (int) ((float) written / totalSize * 100);
				// 每20%更新一次
				if (tmpPercent % 20 == 0 && percent != tmpPercent) {
					if (list.contains(material)) {
						material.setSize(totalSize);
						material.setUploadedSize(written);
					}
					percent = tmpPercent;
					notifyDataSetChanged();
				}
			}
		}

		/**
		 * 设置上传失败状态，10秒后删除此条目
		 */
		private void delItemSeconds() {
			// The status is set before delItem is scheduled, so the delayed check removes the row
			// unless addOrReUpload has set it back to uploading.
			material.setStatus("uploadFail");
			notifyDataSetChanged();
			delItem(material);
			// The toast that says the row will be deleted is shown only when the failed material
			// belongs to the ascription on screen.
			if (ascription == material.getAscription())
				MyToast.showToast(
						context,
						context.getString(R.string.upload_err) + "," + 10
								+ context.getString(R.string.s_del));
			else {
				MyToast.showToast(
						context,
						context.getString(R.string.upload_err));
			}
		}
	}

}
