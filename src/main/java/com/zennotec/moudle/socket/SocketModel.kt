/*
 * Builds an outgoing socket notification: the constructor stores recipients and payload, then
 * stamps a fresh UUID, a random number and, when the application has an account, a sender taken
 * from SearchTextUtil.idsHead.
 */
package com.zennotec.moudle.socket

import app.common.util.SearchTextUtil
import com.zennotec.application.YhyApplication
import java.util.UUID

/**
 * desc   : Socket消息通知bean
 */
class SocketModel public constructor(toAccounts: Set<String>, content: Any) {
    var toAccounts: Set<String>
    var fromAccount: String = ""
    var content: Any
    var msgRandom: Int = 0
    var msgId: String = ""

    init {
        this.toAccounts = toAccounts
        this.content = content
        msgId = UUID.randomUUID().toString()
        // Math.random() is in [0,1), so this spans 100000000 to 999999999, always nine digits.
        msgRandom =
            (((Math.random() * 9 + 1) * 100000000).toInt())
        val account: String? = YhyApplication.getAccount()
        if (account != null) {
            this.fromAccount =
                SearchTextUtil.idsHead(account)
        }
    }

}
