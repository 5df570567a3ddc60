package utils

/**
 * The id of the app's foreground notification; every rebuild replaces it.
 */
object IdGenerator {
    private const val NOTIFICATION_ID = 1001

    fun getNotificationId(): Int = NOTIFICATION_ID
}
