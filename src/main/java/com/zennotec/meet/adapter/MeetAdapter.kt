/*
 * Adapts a list of MeetItem objects to rows of a BaseAdapter-backed list view. getView inflates a
 * new row or rebinds a recycled one, then bindItem fills it. bindItem picks the background and
 * enter button by series, the badge and text colour by status, and the judge line from
 * participants. Clicks are forwarded to the ItemActionListener set by the host. replaceItems swaps
 * the contents and notifies the list.
 */
package com.zennotec.meet.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

import c.h.None
import c.h.Some
import c.h.ifNone

import c.h.f.SearchTextUtil
import c.h.t.a.a.ItemMeetBinding

import com.zennotec.moudle.meet.MeetItem
import com.zennotec.yhy.ts.R

import java.text.SimpleDateFormat

class MeetAdapter(private val context: Context) : BaseAdapter() {
    interface ItemActionListener {
        fun onEnterClick(meetItem: MeetItem)
        fun onStateClick(meetItem: MeetItem)
    }

    /**
     * Owned by the adapter; only replaceItems changes it.
     */
    private val items = ArrayList<MeetItem>()
    var listener: ItemActionListener? = null

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): MeetItem {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        // Positions serve as IDs, so an ID is not tied to a meeting across replaceItems calls.
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A recycled convertView is bound again rather than inflated, so bindItem must overwrite
        // every field it uses.
        val binding = if (convertView == null) {
            val inflater = LayoutInflater.from(context)
            ItemMeetBinding.inflate(inflater)
        } else {
            ItemMeetBinding.bind(convertView)
        }
        bindItem(binding, getItem(position))
        return binding.root
    }

    fun bindItem(dataBinding: ItemMeetBinding, meetItem: MeetItem) {
        // Series 1 gets the half background and a visible enter button; any other value gets the
        // full background with enter hidden.
        val option = when (meetItem.series == 1) {
            true -> {
                dataBinding.itemBackground.setBackgroundResource(R.drawable.meet_item_half)
                dataBinding.enter.visibility = View.VISIBLE
                Some(Unit)
            }

            false -> None
        }
        option.ifNone {
            dataBinding.itemBackground.setBackgroundResource(R.drawable.meet_item_bg)
            dataBinding.enter.visibility = View.GONE
        }
        // Listeners are reassigned on every bind, so a recycled row reports its current item and
        // not the one it showed before.
        dataBinding.enter.setOnClickListener {
            listener?.onEnterClick(meetItem)
        }
        dataBinding.itemBackground.setOnClickListener {
            listener?.onStateClick(meetItem)
        }
        dataBinding.name.text = meetItem.name
        dataBinding.content.text = meetItem.content
        // Dates render as, for example, "2021-03-04", and times as a range such as "09:00-10:30".
        dataBinding.ymd.text = SimpleDateFormat("yyyy-MM-dd").format(meetItem.startTime)
        dataBinding.hms.text =
            SimpleDateFormat("HH:mm").format(meetItem.startTime) + "-" + SimpleDateFormat("HH:mm").format(meetItem.endTime)
        // Only the first participant with titleGroup 1 is shown; without one the text is cleared.
        val participant = meetItem.participants.find { it.titleGroup == 1 }
        // Cleared first so a recycled row keeps no judge from its previous item.
        dataBinding.judge.text = ""
        participant?.let {
            val title = participant.title
            dataBinding.judge.text = "${title}:${SearchTextUtil.formatName(participant.name)}"
        }
        // Status 1 and 6 show not begun, 2 and 5 show in progress, and every other value, for
        // example 3, shows finished in gray.
        when (meetItem.status) {
            1 -> {
                dataBinding.conferenceState.text = context.getString(R.string.not_begin)
                dataBinding.conferenceState.setBackgroundResource(R.mipmap.icon_not_begin_state)
                dataBinding.content.setTextColor(context.getColor(R.color.item_normal_blue))
            }

            2, 5 -> {
                dataBinding.conferenceState.text = context.getString(R.string.hava_in_hand)
                dataBinding.conferenceState.setBackgroundResource(R.mipmap.icon_meet_begining_state)
                dataBinding.content.setTextColor(context.getColor(R.color.item_normal_blue))
            }

            6 -> {
                dataBinding.conferenceState.text = context.getString(R.string.not_begin)
                dataBinding.conferenceState.setBackgroundResource(R.mipmap.icon_not_begin_state)
                dataBinding.content.setTextColor(context.getColor(R.color.item_normal_blue))
            }

            else -> {
                dataBinding.conferenceState.text = context.getString(R.string.finished)
                dataBinding.conferenceState.setBackgroundResource(R.mipmap.icon_not_begin_state)
                dataBinding.content.setTextColor(context.getColor(R.color.item_out_time_gray))
            }
        }
    }

    /**
     * Clears before adding, so duplicates in the new list stay but nothing from the old list
     * remains.
     */
    fun replaceItems(meets: List<MeetItem>) {
        items.clear()
        this.items.addAll(meets)
        notifyDataSetChanged()
    }

    fun itemActionListener(listener: ItemActionListener) {
        this.listener = listener
    }
}
