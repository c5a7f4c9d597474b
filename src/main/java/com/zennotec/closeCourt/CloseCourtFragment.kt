/*
 * Shows the close-court summary screen. It reads the time and cost-time strings from its arguments
 * and wires an exit button that ends the process. It then renders the meeting name, content and
 * the name lists that CloseCourtPresenter hands back. onCreateView inflates the binding, then runs
 * initData, then asks the presenter to load participants, so both later steps can rely on the
 * binding existing. Meeting details come from the shared YhyApplication.meetData, which must be
 * non-null whenever showParticipants runs.
 */
package com.zennotec.closeCourt

import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zennotec.HomeActivity
import com.zennotec.application.YhyApplication
import com.zennotec.yhy.ts.R
import core.common.frame.mvp.base.BaseFragment
import core.common.ui.page.databinding.CloseCourtBinding
import core.common.util.SearchTextUtil
import java.text.SimpleDateFormat
import java.util.Date

class CloseCourtFragment : BaseFragment<CloseCourtPresenter>() {

    private var binding: CloseCourtBinding? = null
    private var time: String? = null
    private var costTime: String? = null

    override fun createPresenter(): CloseCourtPresenter {
        return CloseCourtPresenter()
    }


    /**
     * Called by the presenter when the participant query completes; it casts the host to
     * HomeActivity and hides its loading indicator.
     */
    fun navigateHome(){
        (activity as HomeActivity).hideLoading()
    }


    fun getTime(): String? {
        return time
    }

    fun initData() {
        // Without arguments both fields stay null; with arguments, the defaults apply only to
        // missing keys.
        arguments?.let {
            time = it.getString("time", "0小时0分钟")
            // The fallback is today's date formatted with this pattern.
            costTime = it.getString("costTime", SimpleDateFormat("yyyy年MM月dd日").format(Date()))
        }
        binding?.btnExit?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                activity?.finish()
                // Kills this process right after finishing the activity, so no other part of the
                // app keeps running.
                android.os.Process.killProcess(android.os.Process.myPid())
            }
        })

    }

    /**
     * The presenter passes judge names as participants and clerk names as jurys, so tvJurys shows
     * clerks joined by semicolons and tvParticipants shows judges one per line.
     */
    fun showParticipants(participants: List<String>, jurys: List<String>) {
        binding?.apply {
            tvJurys.text = SearchTextUtil.join(jurys, ";")
            tvParticipants.text = SearchTextUtil.join(participants, "\n")
            if (YhyApplication.meetData!!.series == 1) {
                // The name is escaped so that it cannot inject markup into the HTML below, and its
                // percent signs are doubled so that String.format keeps them as text
                var serieName = "${TextUtils.htmlEncode(YhyApplication.meetData!!.name.toString()).replace("%", "%%")} <img src='%1\$s'>"
                this.tvMeetName.text =
                    Html.fromHtml(
                        String.format(serieName, R.mipmap.icon_series),
                        DrawableImageGetter(this, this@CloseCourtFragment, jurys, participants),
                        null
                    )

            } else {
                this.tvMeetName.text = YhyApplication.meetData!!.name
            }
            tvContent.text = YhyApplication.meetData!!.content
            // A null or empty time shows the zero-minute text instead.
            if (TextUtils.isEmpty(time)) {
                tvTime.setText("0分钟")
            } else {
                tvTime.setText(getTime())
            }
            tvCostTime.text = costTime
        }
    }

    fun showErrorState() {
        (activity as HomeActivity).translucentStatusBar(false)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = CloseCourtBinding.inflate(inflater, container, false)
        initData()
        getPresenter().loadParticipants()
        return binding?.root
    }

}
