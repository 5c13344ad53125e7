package dev.samat.mess_client

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.RemoteInput
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodChannel

/**
 * Foreground-сервис контура связи: держит постоянное уведомление (или текущий звонок),
 * показывает уведомления о звонках и сообщениях, принимает действия из них и поднимает
 * фоновые FlutterEngine (wake / reply), когда главного нет.
 */
class ConnectionService : Service() {
    companion object {
        private const val TAG = "mess-conn"

        private const val ACTION_SCREEN_SHARE = "example.mess.SCREEN_SHARE"
        private const val ACTION_REPLY = "example.mess.REPLY"
        private const val ACTION_DECLINE = "example.mess.DECLINE"
        private const val ACTION_HANGUP = "example.mess.HANGUP"
        private const val KEY_REPLY = "reply_text"

        const val CH_SERVICE = "mess_service"
        const val CH_CALLS = "mess_calls"
        const val CH_MISSED = "mess_missed"
        const val CH_MSG_SILENT = "mess_msg_silent"

        // Id уведомлений вне диапазона малых chatId (сообщения: chatId.toInt(), 0 — вход).
        const val ID_SERVICE = 2_000_000_001
        const val ID_CALL = 2_000_000_002
        const val ID_TEST = 2_000_000_003
        private const val MISSED_ID_OFFSET = 1_000_000_000L
        private const val REQ_ACCEPT = 2_000_000_011
        private const val REQ_FULL_SCREEN = 2_000_000_012

        /** Канал Dart: основной engine, если жив, иначе фоновый (ставит BackgroundBridgePlugin). */
        @Volatile var backgroundChannel: MethodChannel? = null
        @Volatile var instance: ConnectionService? = null
            private set
        /** Сервис в foreground с типом media projection (ждёт setScreenShare). */
        @Volatile var screenShareArmed = false
            private set
        /** Чат, открытый тапом по уведомлению; -1 — нет. Ставит MainActivity. */
        @Volatile var pendingOpenChatId: Long = -1L

        private data class CallState(
            val callId: Long, val phase: String, val isVideo: Boolean, val cameraOn: Boolean, val peer: String,
        )
        @Volatile private var callState: CallState? = null

        // Строки уведомления каждого чата.
        private val chatLines = HashMap<Long, MutableList<String>>()
        // hidePreview, respectDnd из mess_notify.
        @Volatile private var prefsCache: Pair<Boolean, Boolean>? = null
        private var proximityLock: PowerManager.WakeLock? = null

        private val handler by lazy { Handler(Looper.getMainLooper()) }
        private val wakeDeadline = Runnable { destroyWakeEngine() }
        private val replyDeadline = Runnable { destroyReplyEngine() }

        fun msgChannel(sound: Boolean, vibrate: Boolean) =
            "mess_msg" + (if (sound) "_s" else "") + (if (vibrate) "_v" else "")

        // --- Звонки ---

        /** Рингует: full-screen уведомление звонка с «Принять» / «Отклонить». chatId не нужен уведомлению. */
        fun pushIncoming(ctx: Context, callId: Long, chatId: Long, isVideo: Boolean, caller: String) {
            MessAppState.ringingCallId = callId
            val fullScreen = activityIntent(ctx, REQ_FULL_SCREEN) {
                putExtra("fullScreenCall", true).putExtra("callId", callId)
            }
            val accept = activityIntent(ctx, REQ_ACCEPT) {
                putExtra("callAction", "accept").putExtra("callId", callId)
            }
            val n = builder(ctx, CH_CALLS)
                .setContentTitle(ctx.getString(R.string.notif_incoming_call))
                .setContentText(caller)
                .setSubText(ctx.getString(if (isVideo) R.string.notif_video_call else R.string.notif_audio_call))
                .setCategory(Notification.CATEGORY_CALL)
                .setOngoing(true)
                .setContentIntent(fullScreen)
                .setFullScreenIntent(fullScreen, true)
                .addAction(action(ctx, R.string.notif_accept, accept))
                .addAction(action(ctx, R.string.notif_decline, serviceIntent(ctx, ACTION_DECLINE, "callId", callId)))
                .build()
            n.flags = n.flags or Notification.FLAG_INSISTENT // звонит, пока не снимут
            post(ctx, ID_CALL, n)
        }

        /** Снимает звонок, только если рингует именно [callId] (-1 — ничего). */
        fun pushCallStop(ctx: Context, callId: Long) {
            if (callId == -1L || callId != MessAppState.ringingCallId) return
            MessAppState.ringingCallId = -1L
            nm(ctx).cancel(ID_CALL)
        }

        fun showMissedCall(ctx: Context, chatId: Long, caller: String, isVideo: Boolean) {
            val id = (chatId + MISSED_ID_OFFSET).toInt()
            val n = builder(ctx, CH_MISSED)
                .setContentTitle(ctx.getString(if (isVideo) R.string.notif_missed_video_call else R.string.notif_missed_audio_call))
                .setContentText(caller)
                .setCategory(Notification.CATEGORY_MISSED_CALL)
                .setAutoCancel(true)
                .setContentIntent(chatIntent(ctx, chatId, id))
                .build()
            post(ctx, id, n)
        }

        /** Состояние звонка; если сервиса нет — применится в его onCreate. */
        fun rememberCallState(callId: Long, phase: String, isVideo: Boolean, cameraOn: Boolean, peer: String) {
            callState = CallState(callId, phase, isVideo, cameraOn, peer)
        }

        /** Wake lock датчика приближения: экран гаснет у уха. */
        fun setProximity(on: Boolean, ctx: Context) {
            if (on) {
                if (proximityLock == null) {
                    val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
                    proximityLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "mess:proximity")
                        .apply { acquire() }
                }
            } else {
                proximityLock?.let { if (it.isHeld) it.release() }
                proximityLock = null
            }
        }

        /** Отдаёт Dart отложенное действие звонка, если есть канал. */
        fun flushPendingCallAction() {
            val ch = backgroundChannel ?: return
            val a = MessAppState.takeCallAction() ?: return
            ch.invokeMethod("callAction", mapOf("callId" to a.callId, "action" to a.action))
        }

        /** openChat один раз — только в живой главный engine, иначе ждёт его `ready`. */
        fun flushPendingChat() {
            val ch = backgroundChannel ?: return
            val chatId = pendingOpenChatId
            if (!MessAppState.mainEngineActive || chatId < 0) return
            pendingOpenChatId = -1L
            ch.invokeMethod("openChat", mapOf("chatId" to chatId))
        }

        // --- Сообщения ---

        fun showMessageDirect(
            ctx: Context, chatId: Long, title: String, sender: String, body: String,
            silent: Boolean = false, sound: Boolean = true, vibrate: Boolean = true,
        ) {
            val (hidePreview, respectDnd) = notifyPrefs(ctx)
            val dnd = nm(ctx).currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL
            val quiet = silent || (respectDnd && dnd)
            val line = when {
                hidePreview -> ctx.getString(R.string.notif_preview_message)
                sender.isEmpty() -> body
                else -> "$sender: $body"
            }
            val lines = synchronized(chatLines) { chatLines.getOrPut(chatId) { mutableListOf() }.apply { add(line) }.toList() }
            val id = chatId.toInt()
            val tap = chatIntent(ctx, chatId, id)
            val style = Notification.InboxStyle()
                .setSummaryText(ctx.resources.getQuantityString(R.plurals.notif_new_messages, lines.size, lines.size))
            lines.forEach { style.addLine(it) }
            @Suppress("DEPRECATION")
            val b = builder(ctx, if (quiet) CH_MSG_SILENT else msgChannel(sound, vibrate))
                .setContentTitle(title)
                .setContentText(line)
                .setStyle(style)
                .setNumber(lines.size)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setAutoCancel(true)
                .setContentIntent(tap)
                // до Android 8 каналов нет: звук/вибрация/приоритет задаются самим уведомлением
                .setDefaults(if (quiet) 0 else (if (sound) Notification.DEFAULT_SOUND else 0) or (if (vibrate) Notification.DEFAULT_VIBRATE else 0))
                .setPriority(if (quiet) Notification.PRIORITY_LOW else Notification.PRIORITY_HIGH)
            if (chatId > 0) {
                val reply = PendingIntent.getService(
                    ctx, id,
                    Intent(ctx, ConnectionService::class.java).setAction(ACTION_REPLY).putExtra("chatId", chatId),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
                )
                val input = RemoteInput.Builder(KEY_REPLY).setLabel(ctx.getString(R.string.notif_reply)).build()
                @Suppress("DEPRECATION")
                b.addAction(Notification.Action.Builder(0, ctx.getString(R.string.notif_reply), reply).addRemoteInput(input).build())
                b.addAction(action(ctx, R.string.notif_open, tap))
            }
            post(ctx, id, b.build())
        }

        /** Убирает уведомление чата и его накопленные строки. */
        fun cancelMessageNotif(ctx: Context, chatId: Long) {
            synchronized(chatLines) { chatLines.remove(chatId) }
            nm(ctx).cancel(chatId.toInt())
        }

        /** Ответ из уведомления отправлен: уведомление чата больше не нужно. */
        fun notifyReplyDone(ctx: Context, chatId: Long) = cancelMessageNotif(ctx, chatId)

        fun notifyTest(ctx: Context) {
            val n = builder(ctx, msgChannel(sound = true, vibrate = true))
                .setContentTitle(ctx.getString(R.string.notif_test_delivered))
                .setContentText(ctx.getString(R.string.notif_test_delivered_body))
                .setAutoCancel(true)
                .setContentIntent(activityIntent(ctx, ID_TEST) {})
                .build()
            post(ctx, ID_TEST, n)
        }

        fun invalidatePrefsCache() {
            prefsCache = null
        }

        private fun notifyPrefs(ctx: Context): Pair<Boolean, Boolean> = prefsCache
            ?: ctx.getSharedPreferences("mess_notify", Context.MODE_PRIVATE)
                .let { it.getBoolean("hidePreview", false) to it.getBoolean("respectDnd", false) }
                .also { prefsCache = it }

        // --- Фоновые engine ---

        /** Wake-engine для синхронизации по пушу; живёт до wakeEngineDone или дедлайна. */
        fun startWakeEngine(ctx: Context) {
            if (Looper.myLooper() != Looper.getMainLooper()) { handler.post { startWakeEngine(ctx) }; return }
            if (MessAppState.wakeEngine != null) return
            MessAppState.wakeEngine = newEngine(ctx, "--wake")
            handler.postDelayed(wakeDeadline, MessAppState.WAKE_ENGINE_DEADLINE_MS)
        }

        fun destroyWakeEngine() {
            handler.removeCallbacks(wakeDeadline)
            MessAppState.wakeEngine?.destroy()
            MessAppState.wakeEngine = null
        }

        private fun startReplyEngine(ctx: Context) {
            if (MessAppState.replyEngine != null) return
            MessAppState.replyEngine = newEngine(ctx, "--reply")
            handler.postDelayed(replyDeadline, MessAppState.REPLY_ENGINE_DEADLINE_MS)
        }

        fun destroyReplyEngine() {
            handler.removeCallbacks(replyDeadline)
            MessAppState.replyEngine?.destroy()
            MessAppState.replyEngine = null
        }

        private fun newEngine(ctx: Context, arg: String) = FlutterEngine(ctx.applicationContext).apply {
            plugins.add(BackgroundBridgePlugin())
            dartExecutor.executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault(), listOf(arg))
        }

        // --- Общее ---

        private fun nm(ctx: Context) = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        private fun post(ctx: Context, id: Int, n: Notification) {
            ensureNotificationChannels(ctx)
            nm(ctx).notify(id, n)
        }

        private fun builder(ctx: Context, channel: String): Notification.Builder =
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(ctx, channel)
            else @Suppress("DEPRECATION") Notification.Builder(ctx))
                .setSmallIcon(R.mipmap.ic_launcher)

        @Suppress("DEPRECATION")
        private fun action(ctx: Context, title: Int, pi: PendingIntent) =
            Notification.Action.Builder(0, ctx.getString(title), pi).build()

        private fun activityIntent(ctx: Context, requestCode: Int, extras: Intent.() -> Unit): PendingIntent =
            PendingIntent.getActivity(
                ctx, requestCode,
                Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).apply(extras),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )

        /** Тап: MainActivity с chatId (без него для уведомления входа, chatId 0). */
        private fun chatIntent(ctx: Context, chatId: Long, requestCode: Int) =
            activityIntent(ctx, requestCode) { if (chatId > 0) putExtra("chatId", chatId) }

        private fun serviceIntent(ctx: Context, action: String, key: String, id: Long): PendingIntent =
            PendingIntent.getService(
                ctx, 0,
                Intent(ctx, ConnectionService::class.java).setAction(action).putExtra(key, id),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
    }

    // Запущен ли сервис сам по себе (start, звонок, демонстрация), а не только ради действия из уведомления.
    private var running = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
        ensureNotificationChannels(this)
        applyCallState()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_SCREEN_SHARE -> applyScreenShareIntent(intent.getBooleanExtra("screen_share", false))
            ACTION_REPLY -> {
                val chatId = intent.getLongExtra("chatId", -1L)
                val text = RemoteInput.getResultsFromIntent(intent)?.getCharSequence(KEY_REPLY)?.toString()
                if (chatId > 0 && !text.isNullOrBlank()) reply(chatId, text)
            }
            ACTION_DECLINE -> {
                val callId = intent.getLongExtra("callId", -1L)
                pushCallStop(this, callId)
                callAction(callId, "decline")
            }
            ACTION_HANGUP -> callAction(intent.getLongExtra("callId", -1L), "hangup")
        }
        // Поднят только ради действия из уведомления — не висим в foreground.
        val forAction = intent?.action == ACTION_REPLY || intent?.action == ACTION_DECLINE || intent?.action == ACTION_HANGUP
        if (!forAction) running = true else if (!running) stopSelf(startId)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        instance = null
        screenShareArmed = false
        setProximity(false, this)
        super.onDestroy()
    }

    fun showMessage(chatId: Long, title: String, sender: String, body: String, silent: Boolean, sound: Boolean, vibrate: Boolean) =
        showMessageDirect(this, chatId, title, sender, body, silent, sound, vibrate)

    fun updateCallState(callId: Long, phase: String, isVideo: Boolean, cameraOn: Boolean, peer: String) {
        rememberCallState(callId, phase, isVideo, cameraOn, peer)
        if (phase == "incoming") pushIncoming(this, callId, -1L, isVideo, peer)
        applyCallState()
    }

    /** Демонстрация экрана: foreground заново с media projection, затем screenShareArmed. */
    fun applyScreenShareIntent(on: Boolean) {
        try {
            enterForeground(on)
            screenShareArmed = on
        } catch (e: Exception) {
            // screenShareArmed не меняется — плагин ответит Dart false по таймауту.
            Log.e(TAG, "screen share $on: $e")
        }
    }

    /** Звонок, ушедший из incoming, больше не рингует; foreground показывает его или сервис. */
    private fun applyCallState() {
        callState?.let { if (it.phase != "incoming") pushCallStop(this, it.callId) }
        enterForeground(screenShareArmed)
    }

    private fun enterForeground(screenShare: Boolean) {
        val n = foregroundNotification()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val type = ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC or
                (if (screenShare) ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION else 0)
            startForeground(ID_SERVICE, n, type)
        } else {
            startForeground(ID_SERVICE, n)
        }
    }

    private fun foregroundNotification(): Notification {
        val call = callState?.takeIf { it.phase == "active" || it.phase == "outgoing" }
        val b = builder(this, CH_SERVICE).setOngoing(true).setContentIntent(activityIntent(this, ID_SERVICE) {})
        if (call == null) {
            return b.setContentTitle(getString(R.string.notif_service_title))
                .setContentText(getString(R.string.notif_service_text))
                .build()
        }
        return b.setContentTitle(getString(R.string.notif_call_ongoing))
            .setContentText(call.peer)
            .setCategory(Notification.CATEGORY_CALL)
            .addAction(action(this, R.string.notif_hangup, serviceIntent(this, ACTION_HANGUP, "callId", call.callId)))
            .build()
    }

    /** Ответ из уведомления: в живой главный engine, иначе через reply-engine. */
    private fun reply(chatId: Long, text: String) {
        val ch = backgroundChannel
        if (MessAppState.mainEngineActive && ch != null) {
            ch.invokeMethod("replyAction", mapOf("chatId" to chatId, "text" to text))
        } else {
            MessAppState.deferReply(chatId, text)
            startReplyEngine(this)
        }
    }

    /** Принятое действие звонка: сразу в главный engine, иначе wake-engine заберёт его в `ready`. */
    private fun callAction(callId: Long, action: String) {
        MessAppState.deferCallAction(callId, action)
        if (MessAppState.mainEngineActive && backgroundChannel != null) flushPendingCallAction()
        else startWakeEngine(this)
    }
}

/** Все каналы уведомлений приложения (Android 8+); повторный вызов ничего не меняет. */
fun ensureNotificationChannels(ctx: Context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val notifSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
    fun channel(id: String, name: String, importance: Int, sound: Uri?, vibrate: Boolean, usage: Int = AudioAttributes.USAGE_NOTIFICATION) =
        NotificationChannel(id, name, importance).apply {
            setSound(sound, sound?.let { AudioAttributes.Builder().setUsage(usage).build() })
            enableVibration(vibrate)
        }
    val msg = { sound: Boolean, vibrate: Boolean, name: String ->
        channel(ConnectionService.msgChannel(sound, vibrate), name, NotificationManager.IMPORTANCE_HIGH, notifSound.takeIf { sound }, vibrate)
    }
    (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannels(listOf(
        channel(ConnectionService.CH_SERVICE, "Связь", NotificationManager.IMPORTANCE_LOW, null, false),
        channel(
            ConnectionService.CH_CALLS, "Входящие звонки", NotificationManager.IMPORTANCE_HIGH,
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), true, AudioAttributes.USAGE_NOTIFICATION_RINGTONE,
        ),
        channel(ConnectionService.CH_MISSED, "Пропущенные звонки", NotificationManager.IMPORTANCE_HIGH, notifSound, true),
        channel(ConnectionService.CH_MSG_SILENT, "Тихие сообщения", NotificationManager.IMPORTANCE_LOW, null, false),
        msg(true, true, "Сообщения"),
        msg(true, false, "Сообщения без вибрации"),
        msg(false, true, "Сообщения без звука"),
        msg(false, false, "Сообщения без звука и вибрации"),
    ))
}
