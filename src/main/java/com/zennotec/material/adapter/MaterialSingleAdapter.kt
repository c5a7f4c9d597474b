/*
 * Shows a list of Material records as RecyclerView rows, each with a type icon, a zero-padded
 * index and name, the uploader, an optional disprove tag and an optional certify icon. setItems
 * replaces the shared items list and rebinds every row, and onBindViewHolder passes each row's
 * record to bindItem. Each ViewHolder sets up its click, long-press and certify-tap handlers once.
 * At event time they look up the record by the holder's current position and report it to the
 * optional ItemActionListener.
 */
package com.zennotec.material.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import common.ext.Otherwise
import common.ext.WithData
import common.ext.otherwise
import common.ext.util.log.Logger
import com.zennotec.yhy.ts.databinding.ItemMaterialSeriesChildBinding

import com.zennotec.application.YhyApplication
import com.zennotec.base.FileUtils
import com.zennotec.moudle.material.Material
import com.zennotec.yhy.ts.R

import java.text.NumberFormat

class MaterialSingleAdapter : RecyclerView.Adapter<MaterialSingleAdapter.ViewHolder>() {

    /**
     * Both binding and the row handlers read this list, so any direct change to it skips the
     * notify call in setItems.
     */
    val items: ArrayList<Material> = arrayListOf()

    var listener: ItemActionListener? = null

    /**
     * Copies the entries, so later changes to the caller's list are not seen. An empty list clears
     * every row.
     */
    fun setItems(items: List<Material>) {
        this.items.clear()
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    // 序号补零为四位
    fun formatIndex(index: Int): String {
        // Grouping is off, and the minimum of four integer digits lifts the zero maximum to four,
        // so an index of 7 formats as 0007.
        val format = NumberFormat.getInstance().apply {
            isGroupingUsed = false
            maximumIntegerDigits = 0
            minimumIntegerDigits = 4
        }
        return format.format(index.toLong())
    }

    /**
     * 根据后缀名匹配图标
     */
    fun getFileIcon(suffix: String): Int {
        // Only the pdf check ignores case. The audio, video and document sets are checked in that
        // order against the exact suffix, and any other suffix gets the picture icon.
        return if (suffix.equals("pdf", true)) {
            R.mipmap.child_pdf
        } else if (FileUtils.audioSuffixes.contains(suffix)) {
            R.mipmap.child_music
        } else if (FileUtils.videoSuffixes.contains(suffix)) {
            R.mipmap.child_video
        } else if (FileUtils.docSuffixes.contains(suffix)) {
            R.mipmap.child_word
        } else {
            R.mipmap.child_pic
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val rowBinding =
            ItemMaterialSeriesChildBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(rowBinding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        with(holder.binding) {
            bindItem(this, items[position])
        }
    }

    /**
     * Both branches of each visibility check set a state, so a recycled row never keeps the
     * previous record's state.
     */
    fun bindItem(binding: ItemMaterialSeriesChildBinding, model: Material) {
        binding.itemLayout.setBackgroundResource(R.color.white)

        binding.fileIcon
            .setBackgroundResource(getFileIcon(model.suffix))

        if (model.disprove.equals("1")) {
            binding.disproveTag.visibility = View.VISIBLE
        } else {
            binding.disproveTag.visibility = View.GONE
        }

        binding.nameText.text = "${formatIndex(model.index)}-${model.name}"
        // Each space becomes " | ", so "A B" shows as "A | B".
        binding.uploaderText.text = model.uploader.replace(" ", " | ")

        if (YhyApplication.getAppConfig().canCertify()) {
            binding.certifyPic.visibility = View.VISIBLE
        } else {
            // INVISIBLE keeps the icon's space, so rows line up whether or not certifying is
            // allowed.
            binding.certifyPic.visibility = View.INVISIBLE
        }
    }


    inner class ViewHolder(dataBinding: ItemMaterialSeriesChildBinding) :
        RecyclerView.ViewHolder(dataBinding.root) {

        val binding: ItemMaterialSeriesChildBinding = dataBinding

        init {
            dataBinding.itemLayout.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // adapterPosition is read at click time, so a reused holder reports the record
                    // it shows now.
                    listener?.onItemClick(items[adapterPosition])
                }
            })
            dataBinding.itemLayout.setOnLongClickListener(object : View.OnLongClickListener {
                override fun onLongClick(v: View): Boolean {
                    // The meeting item and the participant are both asserted non-null, so a
                    // missing one throws here.
                    val meet = YhyApplication.getMeetItem()!!
                    // Deletion is reported only when the status is 1 and the record's
                    // participantId matches the current participant. Any other case is only
                    // logged.
                    if (meet.status == 1) {
                        val participantId = YhyApplication.getParticipant()!!.id
                        when (participantId == items[adapterPosition].participantId) {
                            true -> {
                                //只可以删除自己上传的
                                WithData(listener?.onDelete(items[adapterPosition]))
                            }
                            false -> {
                                Otherwise
                            }
                        }.otherwise {
                            Logger.getInstance().info("检测到证据长摁事件，不是自己上传的证据，阻止删除证据")
                        }
                    } else {
                        Logger.getInstance().info("检测到证据长摁事件，已开庭，阻止删除证据")
                    }

                    // Returning true consumes the long press in every branch, so no plain click
                    // follows it.
                    return true
                }
            })
            dataBinding.certifyPic.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // This check ensures the certify callback only fires while the icon is shown.
                    if (binding.certifyPic.visibility == View.VISIBLE) {
                        listener?.onCertifyClick(items[adapterPosition])
                    }
                }
            })
        }
    }

    interface ItemActionListener {
        fun onItemClick(material: Material)
        fun onDelete(material: Material)
        fun onCertifyClick(material: Material)
    }
}
