package cn.welrolio.lingsi.feature.detail

/**
 * The dialog the detail screen shows; its row items set it.
 */
internal enum class DetailDialog {
    QR,
    MOVE,
    REMARK,
    EXPIRE,
    DOMAIN,
    TEXT,
    ENCRYPTED,
    PERMANENT,
    AI_EDIT
}
