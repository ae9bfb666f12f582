package app.calendar

/** Access states as Dart reads them. Ordered from best to worst: across permissions the worst wins. */
enum class PermissionStatus(val wireValue: String) {
  GRANTED("granted"),
  NOT_DETERMINED("notDetermined"),
  DENIED("denied"),
  BLOCKED("blocked"),
  UNAVAILABLE("unavailable"),
}
