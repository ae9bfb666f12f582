package app.device

import cn.galbelia.app.R

/** The app's own resources that code outside an Activity needs. */
object AppResources {
    val notificationIcon: Int = R.drawable.ic_notification
}
