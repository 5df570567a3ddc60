package listeners

/**
 * Told once BaseActivity's ad setup has completed.
 */
interface CompletionListener {
    fun onComplete()
}
