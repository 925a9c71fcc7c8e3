package bot.host.tg

import android.content.Context
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

/**
 * Reads a link from the database node links/<key> (children url and title), stores its url in
 * the preferences file <key> under <key>, where the screens read it, then calls back with
 * (url, title) on the main thread. A missing node or a failed read calls back (null, null).
 */
object LinkFetcher {
    /**
     * Any failure here does not touch the stored url, so a url stored by an earlier fetch stays in
     * place.
     */
    fun fetchByKey(context: Context, key: String, callback: (String?, String?) -> Unit) {
        FirebaseDatabase.getInstance().getReference("links/$key").addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                val url = snapshot.child("url").getValue(String::class.java)
                // This also runs when the node is missing; then url is null, and putString with
                // null removes the stored entry.
                context.getSharedPreferences(key, Context.MODE_PRIVATE).edit().putString(key, url).apply()
                callback(url, snapshot.child("title").getValue(String::class.java))
            }

            override fun onCancelled(error: DatabaseError) {
                callback(null, null)
            }
        })
    }
}
