/*
 * Shows a non-cancelable dialog that loads a list of rules from DisciplineService and lists each
 * entry's text, then keeps its confirm button disabled during a ten-step countdown. show() sizes
 * the window and starts the request unless the requesting flag is set. dataObserver fills the list
 * or shows the error view, and on completion or error it starts runCountdown, whose final step
 * enables the button. The confirm button closes the dialog through closeDialog, which records the
 * dismissal that isDismissed reports.
 */
package com.zennotec.videolibrary.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import app.common.BooleanExt
import app.common.Otherwise
import app.common.WithData
import app.common.otherwise
import app.common.basic.net.RequestObserver
import app.common.basic.net.RetrofitClient
import app.common.basic.util.ScreenUtil
import app.common.video.R
import app.common.video.api.DisciplineService
import app.common.video.databinding.DialogDisciplineBinding
import app.common.video.databinding.DialogDisciplineItemBinding
import com.alibaba.fastjson.JSONObject
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class DisciplineDialog(context: Context, theme: Int) : Dialog(context, theme) {


    private var binding: DialogDisciplineBinding? = null
    private var countingDown = false
    /**
     * Set when a request starts and cleared only on error, so after a successful load later show()
     * calls keep the loaded content instead of requesting again.
     */
    private var requesting = false
    /**
     * Set only by closeDialog, so a dismiss() from elsewhere leaves it false.
     */
    private var dismissed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DialogDisciplineBinding.inflate(layoutInflater)
        binding?.confirmButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                closeDialog()
            }
        })
        setContentView(binding?.root!!)
        // Back presses and outside touches do not close it; the confirm button, enabled by the
        // countdown, is the way out.
        setCancelable(false)
    }

    fun closeDialog() {
        dismissed = true
        dismiss()
    }

    override fun show() {
        super.show()
        // Sizing after super.show() applies the new attributes to the window that is already
        // showing.
        adjustWindowSize()
        val requestResult: BooleanExt<Unit> = when (requesting) {
            true -> WithData(Unit)
            false -> Otherwise
        }
        requestResult.otherwise {
            loadDiscipline()
        }
    }

    // Counts down from 10 seconds before the confirm button can be used
    private fun runCountdown() {
        // interval emits 0, 1, 2, ... each second and flatMap maps t to 10 - t, so the label reads
        // 10, 9, ... 1. At t = 10 the value 0 fails takeWhile, which enables the button and ends
        // the sequence.
        Observable.interval(0, 1, TimeUnit.SECONDS)
            .flatMap(object : Function<Long, Observable<Long>> {
                override fun apply(t: Long): Observable<Long> {
                    return Observable.just(10 - t)
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .observeOn(AndroidSchedulers.mainThread())
                }
            })
            .doOnSubscribe(object : Consumer<Disposable> {
                override fun accept(t: Disposable) {
                    // The button starts disabled and shows the full count before the first tick
                    // arrives.
                    binding?.confirmButton?.isClickable = false
                    binding?.confirmButton?.setBackgroundResource(R.drawable.discipline_unread)
                    binding?.confirmButton?.text = "我已阅读并关闭（"
                        .plus(10)
                        .plus("）")
                }
            })
            .takeWhile(object : Predicate<Long> {
                override fun test(t: Long): Boolean {
                    // Reaching zero switches the button to its readable state; returning false
                    // completes the stream without passing 0 to subscribe.
                    if (t <= 0) {
                        countingDown = false
                        binding?.confirmButton?.isClickable = true
                        binding?.confirmButton?.text = "我已阅读并关闭"
                        binding?.confirmButton?.setBackgroundResource(R.drawable.discipline_read)
                        return false
                    } else {
                        return true
                    }
                }
            })
            .subscribeOn(AndroidSchedulers.mainThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Consumer<Long> {
                override fun accept(t: Long) {
                    binding?.confirmButton?.text = "我已阅读并关闭（".plus(t).plus("）")
                }
            })
    }

    // Sizes the dialog to 80% of the screen
    private fun adjustWindowSize() {
        // Example: a 1080 x 1920 screen gives an 864 x 1536 dialog.
        val width = ScreenUtil.getScreenSize(context).x
        val height = ScreenUtil.getScreenSize(context).y
        val lp = window!!.attributes
        // Zero decor padding lets the content fill the computed size.
        window!!.decorView.setPadding(0, 0, 0, 0)
        lp.width = (width * 0.8).toInt()
        lp.height = (height * 0.8).toInt()
        window!!.attributes = lp
    }

    /**
     * Each data entry becomes one inflated item row showing its text.
     */
    private fun createItemView(title: String): View {
        val itemBinding = DialogDisciplineItemBinding.inflate(layoutInflater)
        itemBinding.content.text = title
        return itemBinding.root
    }


    /**
     * Swaps the content view for the error view.
     */
    private fun showError() {
        binding?.errorView?.visibility = View.VISIBLE
        binding?.contentView?.visibility = View.GONE
    }

    private fun loadDiscipline() {
        requesting = true
        // The request runs on the io scheduler, and results reach dataObserver on the main thread.
        val api: DisciplineService = RetrofitClient.getInstance().create(DisciplineService::class.java)
        api.getDiscipline()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(dataObserver)
    }

    private val dataObserver: RequestObserver<JSONObject> = object : RequestObserver<JSONObject>() {
        override fun onSubscribe(d: Disposable) {
            super.onSubscribe(d)
            // The confirm button stays disabled and a progress indicator shows while the request
            // is pending.
            binding?.confirmButton?.isClickable = false
            binding?.progress?.visibility = View.VISIBLE

        }

        override fun onNext(json: JSONObject) {
            super.onNext(json)
            // Only a response whose code is 200 is listed; any other code shows the error view.
            // Example: {code:200, data:[{text:A},{text:B}]} yields two rows.
            if (json.containsKey("code") && json.getIntValue("code") == 200) {
                val data = json.getJSONArray("data");
                // Old rows are removed first so that a repeated load does not duplicate entries.
                binding?.container?.removeAllViews()
                for (i in 0 until data.size) {
                    val title = data.getJSONObject(i).getString("text")
                    binding?.container?.addView(createItemView(title))
                }
                countingDown = true
            } else {
                showError()
            }
        }

        override fun onComplete() {
            super.onComplete()
            // Runs after onNext for both 200 and non-200 responses, so the countdown starts either
            // way.
            binding?.progress?.visibility = View.GONE
            runCountdown()
        }

        override fun onError(e: Throwable) {
            super.onError(e)
            // onComplete does not follow an error, so the progress is hidden and the countdown
            // started here; the next show() loads again.
            requesting = false
            binding?.progress?.visibility = View.GONE
            showError()
            runCountdown()
        }
    }

    fun getBinding(): DialogDisciplineBinding? {
        return binding
    }

    fun isDismissed(): Boolean {
        return dismissed
    }


}
