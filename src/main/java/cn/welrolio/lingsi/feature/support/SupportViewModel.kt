/*
 * Runs the support chat screen: it loads the support config, keeps one conversation's messages in
 * a single state flow, streams each answer into a placeholder message, and sends ratings for
 * answers. accountChanged resets the conversation and reloads config. send launches one reply job
 * at a time, and stop or newConversation cancel it. activeReply is shared by the job and these
 * methods. A job may only write its error or clear the sending flag while activeReply still names
 * its own reply.
 */
package cn.welrolio.lingsi.feature.support

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.welrolio.lingsi.AppContainer
import cn.welrolio.lingsi.core.AppConfig
import cn.welrolio.lingsi.core.json.parseObject
import cn.welrolio.lingsi.core.json.str
import cn.welrolio.lingsi.core.model.SupportAction
import cn.welrolio.lingsi.core.model.SupportMessage
import cn.welrolio.lingsi.core.network.Endpoint
import cn.welrolio.lingsi.core.network.rateSupport
import cn.welrolio.lingsi.core.network.supportChat
import cn.welrolio.lingsi.core.network.supportConfig
import cn.welrolio.lingsi.feature.upload.UploadQueue
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.util.UUID
import java.util.concurrent.CancellationException

class SupportViewModel(private val c: AppContainer) : ViewModel() {
    private val _state = MutableStateFlow(SupportState())
    val state: StateFlow<SupportState> = _state.asStateFlow()
    /**
     * Sent with every chat and rating request. Replaced on each new conversation, so late results
     * from an older conversation can be spotted by comparing ids.
     */
    private var conversationId = UUID.randomUUID().toString()
    /**
     * Id of the reply message now being streamed, or null when none is in progress.
     */
    private var activeReply: String? = null
    private var replyJob: Job? = null
    private var configJob: Job? = null
    /**
     * Starts null, so the first accountChanged call always resets the conversation and loads
     * config.
     */
    private var generation: Int? = null

    fun accountChanged(value: Int) {
        if (generation != value) {
            generation = value
            newConversation()
            loadConfig()
        }
    }

    fun loadConfig() {
        // Cancelling the previous load means only the newest request can write config into state.
        configJob?.cancel()
        _state.update { it.copy(loading = true, configError = null) }
        configJob = viewModelScope.launch {
            try {
                val config = c.api.supportConfig()
                // If the job was cancelled while the fetch was finishing, this stops the stale
                // result from overwriting newer state.
                ensureActive()
                _state.update { state ->
                    state.copy(
                        loading = false,
                        config = config,
                        messages = state.messages.mapIndexed { index, message ->
                            if (index == 0) message.copy(suggestions = config.questions) else message
                        },
                    )
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so it is not reported as a config error.
                throw error
            } catch (error: Exception) {
                _state.update {
                    it.copy(
                        loading = false,
                        config = null,
                        configError = error.message ?: "客服配置加载失败",
                    )
                }
            }
        }
    }

    fun newConversation() {
        // The reply in progress must stop before the id changes, or its stream would keep writing
        // into the new message list.
        stop()
        conversationId = UUID.randomUUID().toString()
        _state.update {
            it.copy(messages = listOf(SupportMessage.welcome(it.config?.questions ?: SupportAction.defaults)))
        }
    }

    fun stop() {
        val target = activeReply
        // activeReply is cleared before cancelling, so the job's catch and finally guards fail.
        // That keeps the stop error below and prevents the job from touching the sending flag.
        activeReply = null
        replyJob?.cancel()
        replyJob = null
        if (target != null) updateMessage(target) { it.copy(error = "已停止回答") }
        _state.update { it.copy(sending = false, step = "") }
    }

    /** Leaving the screen stops a reply in progress, as [stop] does. */
    fun cancelActiveWork() = stop()

    fun send(text: String) {
        val question = text.trim()
        // A question is ignored if it is blank after trimming, longer than 1000 characters, or
        // sent while another reply is still running.
        if (question.isEmpty() || question.length > 1000 || _state.value.sending) return
        val config = _state.value.config
        if (config == null || !config.enabled) return
        // An empty placeholder for the answer. Stream events fill it in by its id.
        val reply = SupportMessage(question = question)
        val currentConversation = conversationId
        activeReply = reply.id
        _state.update {
            it.copy(
                messages = it.messages + SupportMessage(user = true, content = question) + reply,
                sending = true,
                step = "正在连接客服助手...",
            )
        }
        // Account and last failed upload are read now, so the context describes the moment of
        // sending.
        val account = c.session.current
        val lastFailure = c.uploads.items.value.lastOrNull { it.status is UploadQueue.Status.Failed }
        replyJob = viewModelScope.launch {
            try {
                // Storage stats are optional context; give up on them after two seconds.
                val storage = withTimeoutOrNull(2_000) {
                    try {
                        // Any failure or the timeout leaves storage null, and the request then
                        // goes without storage context.
                        c.api.obj(Endpoint("/img/stat"))
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        null
                    }
                }
                ensureActive()
                val context = buildJsonObject {
                    put("source", "android-app")
                    put("uid", c.session.uid)
                    put("route", "/account/support")
                    put("path", "/account/support")
                    put("userAgent", AppConfig.USER_AGENT)
                    put("user", buildJsonObject {
                        put("uid", c.session.uid)
                        put("loggedIn", account.isLoggedIn)
                        put("vip", account.isVip)
                        // Only the first character and the part after the '@' are sent; an address
                        // without '@' is left out.
                        if (account.email.contains('@')) put("emailMasked", account.email.take(1) + "***@" + account.email.substringAfter('@'))
                        account.profile?.vipEndTime?.let { put("vipEndTime", it) }
                    })
                    storage?.let {
                        put("storage", buildJsonObject {
                            it["totalSize"]?.let { value -> put("totalSize", value) }
                            (it["count"] ?: it["fileCount"])?.let { value -> put("fileCount", value) }
                        })
                    }
                    lastFailure?.let {
                        put("lastUploadError", buildJsonObject {
                            put("fileName", it.fileName)
                            put("errorMessage", (it.status as UploadQueue.Status.Failed).message)
                            put("traceId", it.traceId)
                        })
                    }
                }
                var done = false
                // The stream ends at the [DONE] sentinel. done records whether that sentinel was
                // actually seen.
                c.api.supportChat(currentConversation, question, context).takeWhile { event ->
                    if (event.data.trim() == "[DONE]") { done = true; false } else true
                }.collect { event ->
                    if (activeReply != reply.id) return@collect
                    // Data that does not parse as a JSON object is skipped.
                    val payload = parseObject(event.data) ?: return@collect
                    if (payload.str("type") == "workflow_step") _state.update { it.copy(step = payload.str("label") ?: payload.str("step") ?: "处理中...") }
                    updateMessage(reply.id) { it.applying(payload) }
                }
                ensureActive()
                // A stream that closes without the sentinel counts as an interrupted connection.
                if (!done) throw IllegalStateException("连接已中断，可以重新提问")
                val final = _state.value.messages.firstOrNull { it.id == reply.id }
                // A reply with no text and no cards is treated as a failure, even though the
                // stream ended normally.
                if (final?.content.isNullOrBlank() && final?.cards.isNullOrEmpty()) throw IllegalStateException("客服未返回回答，请重试")
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (activeReply == reply.id) updateMessage(reply.id) { it.copy(error = error.message ?: "客服暂时不可用，请重试") }
            } finally {
                // Only the job that still owns the active reply clears sending. Otherwise stop or
                // a newer send already handled it.
                if (activeReply == reply.id) {
                    activeReply = null
                    _state.update { it.copy(sending = false, step = "") }
                }
            }
        }
    }

    fun rate(message: SupportMessage, rating: Int) {
        // Answers without a server message id cannot be rated. Answers already rated or with a
        // rating in flight are skipped.
        val reference = message.messageId ?: return
        if (message.rating != null || message.ratingPending) return
        val currentConversation = conversationId
        updateMessage(message.id) { it.copy(ratingPending = true) }
        viewModelScope.launch {
            try {
                c.api.rateSupport(currentConversation, reference, rating)
                // The rating and the failure toast are applied only if the conversation has not
                // changed since the request started.
                if (conversationId == currentConversation) {
                    updateMessage(message.id) { it.copy(rating = rating) }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (conversationId == currentConversation) {
                    c.toast.show(error.message ?: "评价提交失败，请重试")
                }
            } finally {
                // Clears the pending flag in every outcome. If the message is gone, updateMessage
                // matches nothing.
                updateMessage(message.id) { it.copy(ratingPending = false) }
            }
        }
    }

    /**
     * Replaces every message with a matching id in one atomic state update. An unknown id leaves
     * the list as it was.
     */
    private fun updateMessage(id: String, transform: (SupportMessage) -> SupportMessage) {
        _state.update { state ->
            state.copy(messages = state.messages.map { if (it.id == id) transform(it) else it })
        }
    }
}
