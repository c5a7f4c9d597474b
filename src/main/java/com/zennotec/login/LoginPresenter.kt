/*
 * Drives the login screen through three server flows: a virtual number login, an account and
 * password login, and a request for a web login URL. Each flow first checks that AppEnv is ready,
 * then puts a Basic auth header on the shared AuthRepository singleton before calling it, and
 * reports back only through the view. Both login flows keep the token reply only if it holds
 * token_type and access_token, and a mapper then swaps the header for that token and fetches user
 * info. The user info is stored through YhyApplication setters, and the view then navigates. Call
 * order matters because every request uses whichever header the singleton holds at that moment.
 */
package com.zennotec.login

import android.text.TextUtils
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.zennotec.HomeActivity
import com.zennotec.application.YhyApplication
import com.zennotec.yhy.ts.R
import common.app.AppEnv
import common.app.Pending
import common.app.Skip
import common.app.StateRunner
import common.app.base.mvp.presenter.BasePresenter
import common.app.base.observer.ResponseObserver
import common.app.data.SearchTextUtil
import common.app.data.remote.AuthRepository
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function
import retrofit2.HttpException

class LoginPresenter : BasePresenter<LoginFragment>() {

    /**
     * Rejects numbers shorter than 8 characters, so "1234567" stops here and "12345678" goes on.
     */
    fun virtualNumberLogin(number: String) {
        if (!AppEnv.instance.isReady()) {
            view().showToast(
                YhyApplication.instance.getString(R.string.get_config_err_reload)
            )
            return
        }
        if (number.length < 8) {
            view().showToast("请输入正确的庭审号")
            return
        }

        val repository = AuthRepository.instance
        // The Basic header has to be set before login because the login request is sent with the
        // repository's current header, which TokenLoginMapper later overwrites.
        repository.setHeader(
            repository.headerKey(),
            "Basic ${SearchTextUtil.instance.encodeBase64(repository.basicSecret())}"
        )
        // The same encrypted number fills both of the first two arguments, and the last argument
        // names the login type.
        repository.login(
            SearchTextUtil.instance.encrypt(number),
            SearchTextUtil.instance.encrypt(number),
            HomeActivity.deviceId,
            "virtualNumberLogin"
        ).takeWhile {
            // If either key is missing, the view shows a toast, returns home and the predicate is
            // false. takeWhile then completes the stream without emitting, so the mapper and
            // onNext never run.
            if (!it.containsKey("token_type") || !it.containsKey("access_token")) {
                view().showToast("数据请求失败")
                view().returnToHome()
            }
            it.containsKey("token_type") && it.containsKey("access_token")
        }.flatMap(TokenLoginMapper(number)).subscribe(object : ResponseObserver<JSONObject>() {
            override fun onError(e: Throwable?) {
                super.onError(e)
                // The view returns home on every error, before the message is chosen.
                view().returnToHome()

                // A 401 error body carries the message to show
                (e as? HttpException)?.response()?.errorBody()?.let { body ->
                    val errMsg = JSON.parse(body.string()) as JSONObject
                    // Only an HTTP error whose body has code 401 shows the server's msg and
                    // returns early. Non-HTTP errors, a missing body or any other code fall
                    // through to the generic toast.
                    if (errMsg.containsKey("code") && errMsg.getIntValue("code") == 401) {
                        view().showToast(errMsg.getString("msg"))
                        return
                    }
                }

                view().showToast("数据请求失败，网络错误")
            }

            override fun onSubscribe(d: Disposable) {
                super.onSubscribe(d)
                // The dialog is dismissed at subscription time, not when the result arrives.
                view().dismissDialog()
            }

            override fun onNext(responseJson: JSONObject) {
                super.onNext(responseJson)
                // The view returns home before the code is checked, so this happens on both
                // success and failure.
                view().returnToHome()

                if (responseJson.getIntValue("code") == 200) {
                    YhyApplication.setMark(
                        responseJson.getJSONObject("data").getString("mark")
                    )
                    // setIdCard is skipped when idCard is null, so it is never called with null in
                    // this flow.
                    if (responseJson.getJSONObject("data").getString("idCard") != null) {
                        YhyApplication.setIdCard(
                            responseJson.getJSONObject("data").getString("idCard")
                        )
                    }
                    // The number auth screen starts only after mark and idCard have been stored.
                    view().startNumberAuth()
                } else {
                    view().showToast(responseJson.getString("msg"))
                }
            }
        })
    }

    /** Disables the login button while the current mode's inputs are empty, enables it otherwise. */
    fun pageChangeState(account: String, user: String, pwd: String) {
        // Mode 0 checks only account, mode 1 checks user and pwd, and any other mode leaves the
        // button as it is.
        when (view().getLoginMode()) {
            0 -> {
                StateRunner.runState(
                    if (TextUtils.isEmpty(account)) {
                        // The button is disabled right away, while the argument to runState is
                        // being evaluated, before runState gets Pending.
                        view().disableLoginButton()
                        Pending(Unit)
                    } else {
                        Skip.instance
                    }
                ) { view().enableLoginButton() }
            }
            1 -> {
                StateRunner.runState(
                    if (TextUtils.isEmpty(user) || TextUtils.isEmpty(pwd)) {
                        view().disableLoginButton()
                        Pending(Unit)
                    } else {
                        Skip.instance
                    }
                ) { view().enableLoginButton() }
            }
            else -> {}
        }
    }

    /**
     * TextUtils.isEmpty is true for both null and "", so once the check below passes, the !! calls
     * further down cannot throw.
     */
    fun accountLogin(userName: String?, password: String?) {
        if (!AppEnv.instance.isReady()) {
            view().showToast(
                YhyApplication.instance.getString(R.string.get_config_err_reload)
            )
            return
        }
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) {
            view().showToast(
                YhyApplication.instance.getString(R.string.user_pwd_not_null)
            )
            return
        }

        val repository = AuthRepository.instance
        repository.setHeader(
            repository.headerKey(),
            "Basic ${SearchTextUtil.instance.encodeBase64(repository.basicSecret())}"
        )
        repository.login(
            SearchTextUtil.instance.encrypt(userName!!),
            SearchTextUtil.instance.encrypt(password!!),
            HomeActivity.deviceId,
            "accountLogin"
        ).takeWhile {
            if (!it.containsKey("token_type") || !it.containsKey("access_token")) {
                view().showToast("数据请求失败")
                view().returnToHome()
            }
            it.containsKey("token_type") && it.containsKey("access_token")
        }.flatMap(AccountLoginMapper(userName, password)).subscribe(object : ResponseObserver<JSONObject>() {
            override fun onError(throwable: Throwable) {
                super.onError(throwable)
                view().returnToHome()

                // A 401 error body carries the message to show
                (throwable as? HttpException)?.response()?.errorBody()?.let { body ->
                    val errMsg = JSON.parse(body.string()) as JSONObject
                    // As in the number flow, only a 401 body returns early. Any other error clears
                    // the mark and shows the network error toast.
                    if (errMsg.containsKey("code") && errMsg.getIntValue("code") == 401) {
                        view().showToast(errMsg.getString("msg"))
                        return
                    }
                }

                YhyApplication.setMark("")
                view().showToast(
                    YhyApplication.instance.getString(R.string.get_user_info_net_err)
                )
            }

            override fun onSubscribe(d: Disposable) {
                super.onSubscribe(d)
                view().dismissDialog()
            }

            override fun onNext(responseJson: JSONObject) {
                super.onNext(responseJson)
                view().returnToHome()

                // A response without a code key goes to the else branch together with non-200
                // codes.
                if (responseJson.containsKey("code") && responseJson.getIntValue("code") == 200) {
                    // The mark here is the encrypted phone, while the phone itself is stored
                    // unencrypted. The id card key is idcard, not the idCard used in the number
                    // flow.
                    YhyApplication.setMark(
                        SearchTextUtil.instance.encrypt(
                            responseJson.getJSONObject("data").getString("phone")
                        )
                    )
                    YhyApplication.setIdCard(responseJson.getJSONObject("data").getString("idcard"))
                    YhyApplication.setPhone(responseJson.getJSONObject("data").getString("phone"))
                    YhyApplication.setName(responseJson.getJSONObject("data").getString("name"))
                    view().exitToLogin()
                } else {
                    // On a failed user info reply the mark is cleared to an empty string.
                    YhyApplication.setMark("")
                    view().showToast(
                        YhyApplication.instance.getString(R.string.get_user_info_err)
                    )
                }
            }
        })
    }

    /**
     * This flow sends only the Basic header: it has no token check and no header swap. The uuid
     * goes to the request and, on success, to openWebPage together with the URL.
     */
    fun fetchLoginUrl(uuid: String) {
        if (!AppEnv.instance.isReady()) {
            view().showToast(
                YhyApplication.instance.getString(R.string.get_config_err_reload)
            )
            return
        }

        val repository = AuthRepository.instance
        repository.setHeader(
            repository.headerKey(),
            "Basic ${SearchTextUtil.instance.encodeBase64(repository.basicSecret())}"
        )
        repository.requestLoginUrl(uuid).subscribe(object : ResponseObserver<JSONObject>() {
            override fun onError(e: Throwable) {
                super.onError(e)
                // Every error shows the same network toast. The error body is not parsed here,
                // unlike in the login flows.
                view().returnToHome()
                view().showToast("数据请求失败，网络错误")
            }

            override fun onSubscribe(d: Disposable) {
                super.onSubscribe(d)
                view().dismissDialog()
            }

            override fun onNext(responseJson: JSONObject) {
                super.onNext(responseJson)
                view().returnToHome()
                // On code 200 the URL is read from data.loginUrl. Any other code shows the
                // server's msg.
                if (responseJson.getIntValue("code") == 200) {
                    view().openWebPage(responseJson.getJSONObject("data").getString("loginUrl"), uuid)
                } else {
                    view().showToast(responseJson.getString("msg"))
                }
            }
        })
    }

    /** Replaces the basic auth header with the issued token, then loads the account's user info. */
    private class AccountLoginMapper(private val userName: String,
                                     private val password: String) :
        Function<JSONObject, Observable<JSONObject>> {
        override fun apply(t: JSONObject): Observable<JSONObject> {
            val repository = AuthRepository.instance
            // The header value is token_type, a space, then access_token; for example "Bearer" and
            // "abc" give "Bearer abc". The token stays on the singleton until a later call to one
            // of the methods above sets Basic again.
            repository.setHeader(
                repository.headerKey(),
                "${t.getString("token_type")} ${t.getString("access_token")}"
            )
            // The stored userName and password are forwarded unencrypted to accountUserInfo.
            return repository.accountUserInfo(userName, password)
        }
    }

    /** Replaces the basic auth header with the issued token, then loads the number's user info. */
    private class TokenLoginMapper(private val number: String) : Function<JSONObject, Observable<JSONObject>> {
        /**
         * Does the same header swap as AccountLoginMapper, but with the reply from the number
         * login.
         */
        override fun apply(t: JSONObject): Observable<JSONObject> {
            val repository = AuthRepository.instance
            repository.setHeader(
                repository.headerKey(),
                "${t.getString("token_type")} ${t.getString("access_token")}"
            )
            // The raw number, not its encrypted form, is what the user info request receives.
            return repository.numberUserInfo(number)
        }
    }
}
