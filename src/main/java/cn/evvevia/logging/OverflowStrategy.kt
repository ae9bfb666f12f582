/*
 * Which log entry a full write queue throws away.
 */
package cn.evvevia.logging

/** 写入队列满时丢弃新日志还是最旧的日志。 */
enum class OverflowStrategy {
    DROP_NEWEST,
    DROP_OLDEST,
}
