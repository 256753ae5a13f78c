package cn.welrolio.lingsi.feature.detail

/**
 * Private to this file, so no other file can name these dialog kinds.
 */
private enum class DetailDialog {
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
