/*
 * Builds the judge and clerk name lists for CloseCourtFragment and pushes them to it through
 * showParticipants. When reservePattern is 3, participants come straight from
 * YhyApplication.meetData. Otherwise they come from a WebSocket query by reserveId, and the JSON
 * reply is parsed into Participant objects. Both paths apply the same filters: judges are
 * titleGroup 0 or 2 and clerks are 1 or 5. Each list is sorted by titleGroup and rendered as the
 * formatted name followed by the title in parentheses.
 */
package com.zennotec.closeCourt

import com.alibaba.fastjson.JSONObject
import com.zennotec.application.YhyApplication
import com.zennotec.moudle.meet.Participant
import core.common.frame.mvp.base.BasePresenter
import core.common.frame.rx.BaseObserver
import core.common.util.SearchTextUtil
import core.common.util.service.WebSocketManagerService
import io.reactivex.disposables.Disposable

class CloseCourtPresenter : BasePresenter<CloseCourtFragment>() {
    /**
     * sortedWith is stable, so group 1 clerks come before group 5 and ties keep their input order.
     */
    fun getClerkNames(participantList: List<Participant>): List<String> {
        return participantList
            .filter { it.titleGroup == 1 || it.titleGroup == 5 }
            .sortedWith(ClerkOrderComparator<Participant>())
            .map {
                SearchTextUtil.formatName(it.name) +
                        "(${it.title})"
            }
    }

    fun getJudgeNames(participantList: List<Participant>): List<String> {
        val jurorList = participantList.filter { it.titleGroup == 0 || it.titleGroup == 2 }
        val persons = mutableListOf<Participant>()
        for (participant in jurorList) {
            // Participants whose titleNumber is the string "100" are left out of the judge list.
            if (participant.titleNumber != "100")
                persons.add(participant)
        }
        return persons.sortedWith(JudgeOrderComparator<Participant>())
            .map {
                SearchTextUtil.formatName(it.name) +
                        "(${it.title})"
            }
    }

    fun loadParticipants() {
        // This branch calls the view synchronously, which is why the fragment inflates its binding
        // before calling loadParticipants.
        if(YhyApplication.meetData!!.reservePattern == 3){
            with(getMvpView()){
                showParticipants(
                    getJudgeNames(YhyApplication.meetData!!.participants),
                    getClerkNames(YhyApplication.meetData!!.participants)
                )
            }
        }else{
            WebSocketManagerService.queryParticipants(YhyApplication.meetData!!.reserveId)
                .subscribe(object : BaseObserver<JSONObject>() {
                    override fun onSubscribe(d: Disposable?) {
                        super.onSubscribe(d)
                        // The status-bar change runs at subscription, before any reply arrives.
                        getMvpView().showErrorState()
                    }

                    override fun onNext(responseJson: JSONObject) {
                        super.onNext(responseJson)
                        // A reply lacking code 200 is ignored and leaves the view's lists
                        // unchanged.
                        if (!responseJson.containsKey("code") || responseJson.getIntValue("code") != 200
                        ) {
                            return
                        }
                        // The participantList array is turned back into text and parsed into
                        // Participant objects.
                        val list =
                            JSONObject.parseArray(
                                responseJson.getJSONObject("data")
                                    .getJSONArray("participantList").toString(), Participant::class.java
                            )
                        with(getMvpView()) {
                            showParticipants(
                                getJudgeNames(list),
                                getClerkNames(list)
                            )
                        }

                    }

                    override fun onComplete() {
                        super.onComplete()
                        // Completion only hides the host's loading indicator.
                        getMvpView().navigateHome()
                    }


                }
                )
        }
    }
}
