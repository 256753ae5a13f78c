// Stand-in replacement for the image-hosting server, for local runs and tries of the app:
// the in-memory state (accounts, sign-in sessions, login codes, uploaded records, online devices).
package cn.welrolio.lingsi.stub

import java.io.File
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class Account(val email: String, val createdAt: Long) {
    /** Upload settings (POST /admin/config/update), returned in /login/info detail.config. */
    var host: String? = null
    var lifecycleDays: Int = DEFAULT_LIFECYCLE_DAYS
    var enableUploadPrewarm: Boolean = false
    /** Personal API token (members only); null until generated. */
    var apiToken: String? = null
    /** When the account deletion request was filed; null while there is none. */
    var deletionRequestedAt: Long? = null
    /** Member until this time (ms); never set here: the billing stand-in takes no payment and no card key. */
    var vipUntil: Long? = null

    fun isVip(now: Long = System.currentTimeMillis()) = vipUntil?.let { it > now } == true

    companion object {
        const val DEFAULT_LIFECYCLE_DAYS = 180
    }
}

class LoginCode(val code: String, val sentAt: Long, val expiresAt: Long, var wrongTries: Int = 0)

/** One uploaded file. [owner] is "acct:<email>" for an account or "uid:<uid>" for a guest device. */
class Record(
    val id: Int,
    val owner: String,
    val fileName: String,
    /** Decoded URL path the file is served at, e.g. "/f/20260709/Ab3dE9/640X480/cat.png". */
    val urlPath: String,
    val file: File,
    var contentType: String,
    var sizeBytes: Long,
    var dir: String,
    val storageType: String,
    val createdAt: Long,
    var expireTime: Long?,
    var remark: String = "",
    /** Address the upload came from (shown in the upload samples). */
    val clientIp: String = "",
) {
    /** Host the link is served from after a domain switch; null keeps the public base. */
    var customDomain: String? = null
    /** The permanent-save request filed for this file, if any. */
    var permanentSave: SaveRequest? = null

    fun expired(now: Long = System.currentTimeMillis()) = expireTime.let { it != null && it <= now }
}

class Device(val uid: String, var lastSeen: Long, var userAgent: String?)

/** One GET of a served file, for recent accesses and traffic. [owner] is the file's owner. */
class FileAccess(val owner: String, val fileName: String, val clientIp: String, val time: Long, val bytes: Long)

class State(val settings: Settings) {
    private val random = SecureRandom()
    private val nextId = AtomicInteger(1)

    val accounts = ConcurrentHashMap<String, Account>()
    /** id_info credential → account email. */
    private val sessions = ConcurrentHashMap<String, String>()
    val codes = ConcurrentHashMap<String, LoginCode>()

    private val records = ArrayList<Record>()
    /** Every upload ever added, kept when files are deleted, for the daily upload count. */
    private val uploadLog = ArrayList<Record>()
    private val accessLog = ArrayList<FileAccess>()
    private val recordsByPath = HashMap<String, Record>()
    /** owner → directory names created by uploads (default directory is ""). */
    private val directories = HashMap<String, MutableSet<String>>()
    /** device pool ("acct:<email>" or "guest:<ip>") → uid → device. */
    private val devices = HashMap<String, MutableMap<String, Device>>()

    fun randomDigits(n: Int) = buildString { repeat(n) { append(random.nextInt(10)) } }
    fun randomToken(n: Int): String {
        val alphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
        return buildString { repeat(n) { append(alphabet[random.nextInt(alphabet.length)]) } }
    }
    fun newId(): Int = nextId.getAndIncrement()

    // ── accounts and sign-in sessions ──

    /** Creates the account on first sign-in and returns a fresh `id_info` credential "<email>_<token>". */
    fun signIn(email: String): String {
        accounts.computeIfAbsent(email) {
            println("[stub] new account registered: $email")
            Account(email, System.currentTimeMillis())
        }
        val credential = "${email}_${randomToken(32)}"
        sessions[credential] = email
        return credential
    }

    fun accountFor(credential: String): Account? = sessions[credential]?.let(accounts::get)

    fun signOut(credential: String) = sessions.remove(credential) != null

    // ── records ──

    @Synchronized fun pathTaken(urlPath: String) = recordsByPath.containsKey(urlPath)

    @Synchronized fun addRecord(record: Record) {
        records += record
        uploadLog += record
        recordsByPath[record.urlPath] = record
        if (record.dir.isNotEmpty()) directories.getOrPut(record.owner) { sortedSetOf() } += record.dir
    }

    /** Removes the [owner]'s records with these [ids] and their files; returns how many went. */
    @Synchronized fun removeRecords(owner: String, ids: Collection<Int>): Int {
        val gone = records.filter { it.owner == owner && it.id in ids }
        gone.forEach { records.remove(it); recordsByPath.remove(it.urlPath); it.file.delete() }
        return gone.size
    }

    /** Moves the [owner]'s records with these [ids] into [dir] (their links stay); returns how many moved. */
    @Synchronized fun moveRecords(owner: String, ids: Collection<Int>, dir: String): Int {
        val moved = records.filter { it.owner == owner && it.id in ids }
        moved.forEach { it.dir = dir }
        if (moved.isNotEmpty() && dir.isNotEmpty()) directories.getOrPut(owner) { sortedSetOf() } += dir
        return moved.size
    }

    @Synchronized fun recordAt(urlPath: String): Record? = recordsByPath[urlPath]?.takeIf { !it.expired() }

    /** The owner's live records, newest first. */
    @Synchronized fun recordsOf(owner: String): List<Record> =
        records.filter { it.owner == owner && !it.expired() }.sortedByDescending { it.id }

    @Synchronized fun directoriesOf(owner: String): Set<String> = directories[owner].orEmpty().toSortedSet()

    /** Adds an (empty) directory; false when the owner already has it. */
    @Synchronized fun addDirectory(owner: String, name: String): Boolean = directories.getOrPut(owner) { sortedSetOf() }.add(name)

    @Synchronized fun removeDirectory(owner: String, name: String): Boolean = directories[owner]?.remove(name) == true
    /** Deletes all of the owner's files (and their stored bytes); returns how many were still live. */
    @Synchronized fun clearRecords(owner: String): Int {
        val gone = records.filter { it.owner == owner }
        records.removeAll(gone.toSet())
        gone.forEach { recordsByPath.remove(it.urlPath); it.file.delete() }
        return gone.count { !it.expired() }
    }

    /** The owner's uploads since [since] (ms), deleted ones included. */
    @Synchronized fun uploadsOf(owner: String, since: Long): List<Record> =
        uploadLog.filter { it.owner == owner && it.createdAt >= since }

    @Synchronized fun recordAccess(record: Record, clientIp: String, bytes: Long) {
        accessLog += FileAccess(record.owner, record.fileName, clientIp, System.currentTimeMillis(), bytes)
    }

    /** GETs of the owner's files since [since] (ms), oldest first. */
    @Synchronized fun accessesOf(owner: String, since: Long = 0): List<FileAccess> =
        accessLog.filter { it.owner == owner && it.time >= since }

    // ── online devices ──

    /**
     * Records a heartbeat of [uid] in [pool]. A device that is not yet online is refused once
     * [Settings.deviceLimit] others in the pool beat within [ONLINE_WINDOW_MS].
     */
    @Synchronized fun beat(pool: String, uid: String, userAgent: String?, now: Long = System.currentTimeMillis()) {
        val pooled = devices.getOrPut(pool) { LinkedHashMap() }
        pooled.values.removeIf { now - it.lastSeen > ONLINE_WINDOW_MS }
        val known = pooled[uid]
        if (known == null && settings.deviceLimit > 0 && pooled.size >= settings.deviceLimit) {
            throw StubError(
                429, DEVICE_LIMIT_CODE,
                "同时在线的设备已达上限（${settings.deviceLimit} 台），请关闭其他设备上的图床后再试",
            )
        }
        if (known == null) pooled[uid] = Device(uid, now, userAgent)
        else { known.lastSeen = now; known.userAgent = userAgent ?: known.userAgent }
    }

    @Synchronized fun goOffline(pool: String, uid: String) = devices[pool]?.remove(uid) != null

    @Synchronized fun onlineCount(pool: String, now: Long = System.currentTimeMillis()): Int =
        devices[pool]?.values?.count { now - it.lastSeen <= ONLINE_WINDOW_MS } ?: 0

    @Synchronized fun onlineDevices(pool: String, now: Long = System.currentTimeMillis()): List<Device> =
        devices[pool]?.values?.filter { now - it.lastSeen <= ONLINE_WINDOW_MS }.orEmpty()

    companion object {
        /** The app beats every 30 s; a device is online while its last beat is this recent. */
        const val ONLINE_WINDOW_MS = 75_000L
    }
}
