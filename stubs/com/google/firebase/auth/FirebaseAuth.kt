// Stand-in for Firebase Authentication: signed in as the uid that the system property
// firebase.uid names, else signed out.
package com.google.firebase.auth

class FirebaseUser(val uid: String)

class FirebaseAuth private constructor() {
    val currentUser: FirebaseUser?
        get() = System.getProperty("firebase.uid")?.let(::FirebaseUser)

    companion object {
        @JvmStatic
        fun getInstance() = FirebaseAuth()
    }
}
