// Stand-in for Firebase Realtime Database (not served): the app only turns disk persistence on.
package com.google.firebase.database

class FirebaseDatabase private constructor() {
    private var persistenceEnabled = false

    fun setPersistenceEnabled(enabled: Boolean) {
        persistenceEnabled = enabled
    }

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance(): FirebaseDatabase = instance
    }
}
