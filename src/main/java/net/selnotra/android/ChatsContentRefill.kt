/*
 * Captures a list, search field and activity so calling it later reruns MainActivity.refillChats
 * with them.
 */
package net.selnotra.android

import android.widget.EditText
import android.widget.LinearLayout

internal class ChatsContentRefill(
    private val list: LinearLayout,
    private val search: EditText,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        MainActivity.refillChats(list, search, activity)
    }
}
