/*
 * Displays the meeting list and routes user actions between the list, the presenter and the
 * hosting activity. onCreateView inflates the binding, wires the adapter and pull-to-refresh list
 * in initList, shows loading and asks the presenter for meetings. Row taps go from the adapter's
 * listener to the presenter. Results come back through the public methods updateMeets, showNumber,
 * showSeriesCases and showToast. Most helpers cast activity to HomeActivity, so the fragment must
 * be hosted there.
 */
package com.zennotec.meet

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import c.h.None
import c.h.Some
import c.h.ifNone

import c.h.f.f.SessionManager
import c.h.g.f.c.BaseFragment
import c.h.g.j.ToastUtil
import c.h.m.MeetPresenter
import c.h.t.a.a.MeetBinding

import com.zennotec.HomeActivity
import com.zennotec.basiclibrary.view.list.PullListView
import com.zennotec.meet.adapter.MeetAdapter
import com.zennotec.moudle.meet.MeetItem
import com.zennotec.moudle.meet.SeriesCases
import com.zennotec.yhy.ts.R

import java.text.SimpleDateFormat
import java.util.Date

class MeetFragment : BaseFragment<MeetPresenter>() {
    /**
     * Null until onCreateView, so every use goes through a safe call.
     */
    var binding: MeetBinding? = null
    var adapter: MeetAdapter? = null
    var basePath = "/#/mobile"
    /**
     * Clears the meet-showing flag and the SessionManager state, then shows the login fragment;
     * the back button also calls this.
     */
    override fun onShow() {
        HomeActivity.setMeetShowing(false)
        SessionManager.clear()
        (activity as HomeActivity).showLoginFragment(true)
    }

    /**
     * Pull-down reloads the whole list through the presenter; onLoadMore stays empty because
     * initList disables pull-to-load.
     */
    inner class RefreshListener : PullListView.RefreshListener {
        override fun onRefresh() {
            presenter.loadMeets()
        }

        override fun onLoadMore() {
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The binding must exist before initList, whose binding?.run would otherwise skip all of
        // the list and button wiring.
        binding = MeetBinding.inflate(inflater, container, false)
        initList()
        showLoading()
        presenter.loadMeets()
        return binding?.root
    }

    override fun createPresenter(): MeetPresenter {
        return MeetPresenter()
    }

    fun hideLoading() {
        (activity as HomeActivity).hideLoading()
    }

    /**
     * Enter taps pass only the reserveId to the presenter, while state taps pass the whole item.
     */
    fun createItemListener(): MeetAdapter.ItemActionListener {
        return object : MeetAdapter.ItemActionListener {
            override fun onEnterClick(meetItem: MeetItem) {
                presenter.enterMeet(meetItem.reserveId)
            }

            override fun onStateClick(meetItem: MeetItem) {
                presenter.handleState(meetItem)
            }
        }
    }

    fun initList() {
        this.adapter = MeetAdapter(requireContext())
        adapter?.itemActionListener(createItemListener())
        binding?.run {
            if (emptyState?.emptyText != null) emptyState?.emptyText?.text = getString(R.string.meets_none)
            meetList.setPullLoadEnable(false)
            meetList.setAdapter(this@MeetFragment.adapter)
            meetList.setXListViewListener(RefreshListener())
            // Seeds the refresh label with the current time, for example "14:05:09"; updateMeets
            // rewrites it after each load.
            meetList.setRefreshTime(SimpleDateFormat("HH:mm:ss").format(Date()))
            backButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    onShow()
                }
            })
            liveButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The presenter supplies the live URL, and the ACTION_VIEW intent leaves the
                    // choice of app to the system.
                    val webAddress: Uri = Uri.parse(presenter.obtaintLiveUrl())
                    val liveIntent = Intent(Intent.ACTION_VIEW, webAddress)
                    startActivity(liveIntent)
                }
            })
        }
    }

    /**
     * Dismisses the series dialog first, so the connect view is not left under it.
     */
    fun showNumber(number: String) {
        (activity as HomeActivity).dismissSeriesDialog()
        (activity as HomeActivity).showConnect(number)
    }

    fun showToast(msg: String) {
        ToastUtil.show(activity, msg)
    }

    fun showSeriesCases(series: List<SeriesCases>) {
        (activity as HomeActivity).showSeriesDialog(series)
    }

    fun showLoading() {
        (activity as HomeActivity).setStatusBar(false)
    }

    /**
     * The default empty list lets a failed load be reported by calling this with no argument,
     * which still stops the refresh spinner and clears the rows.
     */
    fun updateMeets(items: List<MeetItem> = ArrayList()) {
        hideLoading()
        binding?.meetList?.stopRefresh()
        binding?.meetList?.setRefreshTime(SimpleDateFormat("HH:mm:ss").format(Date()))
        // The adapter always gets the new items; an empty list clears the background, otherwise
        // the item background is set
        adapter?.replaceItems(items)
        val option = when (items.size == 0) {
            // The transparent colour is applied while the Some is built, so ifNone below runs only
            // when items exist.
            true -> Some(binding?.meetList?.setBackgroundColor(resources.getColor(R.color.transparent)))
            false -> None
        }
        option.ifNone {
            binding?.meetList?.setBackgroundColor(resources.getColor(R.color.meet_item_bg))
        }
    }
}
