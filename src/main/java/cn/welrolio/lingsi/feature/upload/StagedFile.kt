package cn.welrolio.lingsi.feature.upload

import java.io.File
import java.io.Serializable

/** 暂存的本地文件 + 原始文件名。 */
data class StagedFile(val file: File, val fileName: String) : Serializable
