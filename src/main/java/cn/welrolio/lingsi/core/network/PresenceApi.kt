/*
 * Two presence calls on ApiClient, each tagged with the client's uid: heartbeat posts a JSON body
 * and ignores the reply, while onlineDevices sends uid as a query parameter and parses the
 * returned data.
 */
package cn.welrolio.lingsi.core.network

import cn.welrolio.lingsi.core.model.OnlineDeviceList
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** 云端图床在线状态心跳（/img/monitor）；[offline] 为 true 时上报离线。 */
suspend fun ApiClient.heartbeat(offline: Boolean = false) {
    raw(
        Endpoint(
            "/img/monitor", "POST",
            body = Endpoint.Body.Json(buildJsonObject {
                put("uid", uid)
                // The offline key is left out entirely on a normal heartbeat, so the body is just
                // the uid.
                if (offline) put("offline", true)
            }),
        ),
        "心跳失败",
    )
}

/** 当前账号在线设备快照（/img/online-devices）。 */
suspend fun ApiClient.onlineDevices(): OnlineDeviceList {
    val data = data(
        Endpoint(path = "/img/online-devices", query = listOf("uid" to uid)),
        "获取在线设备失败",
    )
    // A payload that is not an object, including null, raises InvalidResponse before reaching the
    // parser.
    return OnlineDeviceList.fromJson(data as? JsonObject ?: throw ApiException.InvalidResponse())
}
