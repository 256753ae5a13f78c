/*
 * Speed levels and display labels, matched by exact constant name.
 */
package cn.welrolio.lingsi.core.model

enum class HostSpeedLevel(val text: String) {
    VERY_FAST("非常快"),
    FAST("快"),
    NORMAL("普通"),
    SLOW("慢"),
}
