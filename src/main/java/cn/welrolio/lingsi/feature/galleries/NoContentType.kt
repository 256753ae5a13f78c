package cn.welrolio.lingsi.feature.galleries

/** 列表项的默认 contentType：恒为 null。 */
internal val NoContentType: (Any?) -> Nothing? = { null }
