/*
 * Describes a file change: either a record was updated or an id was deleted.
 */
package cn.welrolio.lingsi

import cn.welrolio.lingsi.core.model.UploadRecord

/** 文件变更事件。 */
sealed interface FileChange {
    data class Updated(val record: UploadRecord) : FileChange
    data class Deleted(val id: Int) : FileChange
}
