/*
 * Checks the first screen: the brand mark, username and password fields found by hint, and the
 * Войти (Sign in) and Регистрация (Registration) buttons.
 */
package net.selnotra.android

import android.widget.EditText
import org.junit.Assert.assertTrue
import org.junit.Test

class LaunchTest : Ui() {
    @Test
    fun launchShowsTheSignInScreen() {
        val activity = launch()
        assertTrue(views(activity).any { it is BrandMarkView })
        val hints = views(activity).filterIsInstance<EditText>().map { it.hint.toString() }
        assertTrue(hints.containsAll(listOf("Имя пользователя", "Пароль")))
        assertTrue(shows(activity, "Войти") && shows(activity, "Регистрация"))
    }
}
