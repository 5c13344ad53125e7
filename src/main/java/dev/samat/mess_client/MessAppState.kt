package dev.samat.mess_client

import io.flutter.embedding.engine.FlutterEngine

/**
 * Общее состояние процесса: отложенные действия, живые FlutterEngine и флаги.
 */
object MessAppState {
    @Volatile var pendingReply: Reply? = null
    @Volatile var pendingCallAction: CallAction? = null

    var pendingInviteToken: String? = null
    var pendingLoginToken: String? = null
    var pendingEmojiSetToken: String? = null
    var pendingProfileUsername: String? = null

    // Защита от дублей попапа входящего сообщения.
    @Volatile var messagePopupShown: Boolean = false

    // Ссылка на живой MainActivity
    @Volatile var mainActivity: MainActivity? = null

    // Главный FlutterEngine (MainActivity) создан и обрабатывает события.
    @Volatile var mainEngineActive: Boolean = false

    // Фоновый (wake) FlutterEngine — здесь только хранение.
    @Volatile var wakeEngine: FlutterEngine? = null

    // Реплай-engine — отдельный от главного.
    @Volatile var replyEngine: FlutterEngine? = null

    // Главный engine сейчас поднимается.
    @Volatile var mainEngineStarting: Boolean = false

    // Дедлайн прогрева wake-engine.
    const val WAKE_ENGINE_DEADLINE_MS = 90_000L
    // Дедлайн реплай-engine.
    const val REPLY_ENGINE_DEADLINE_MS = 150_000L

    // id звонка, который сейчас рингует. -1 = ничего не рингуем.
    @Volatile var ringingCallId: Long = -1L

    data class Reply(val chatId: Long, val text: String)
    data class CallAction(val callId: Long, val action: String)

    /**
     * Hands out the deferred reply once. It is cleared after reading, so a second call returns
     * null until deferReply runs again.
     */
    @Synchronized
    fun takeReply(): Reply? {
        val r = pendingReply
        pendingReply = null
        return r
    }

    /**
     * Same read-once rule as takeReply, applied to the pending call action.
     */
    @Synchronized
    fun takeCallAction(): CallAction? {
        val a = pendingCallAction
        pendingCallAction = null
        return a
    }

    /**
     * Only one reply is held. A second call before takeReply replaces the first.
     */
    @Synchronized
    fun deferReply(chatId: Long, text: String) {
        pendingReply = Reply(chatId, text)
    }

    /**
     * Single slot as well: the latest call action overwrites any earlier one.
     */
    @Synchronized
    fun deferCallAction(callId: Long, action: String) {
        pendingCallAction = CallAction(callId, action)
    }
}
