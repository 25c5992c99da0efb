/*
 * Checks one-to-one calls between Alice's activity and a second NativeCallCoordinator acting as
 * Bob's phone on the same test server. ring places the call and waits until Bob's side holds an
 * incoming state. Each test then accepts, rejects or toggles and waits until both coordinators'
 * state agrees.
 */
package net.selnotra.android

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.webrtc.SurfaceViewRenderer

class CallTest : Ui() {
    /** Alice calls Bob from their chat; Bob's phone runs its own call coordinator. */
    private fun ring(app: MainActivity): NativeCallCoordinator {
        // Bob's coordinator gets its own bare activity and an empty callback, so only its state is
        // observed.
        val bob = friends(app)
        val bobCalls = NativeCallCoordinator(Robolectric.buildActivity(Activity::class.java).setup().get(), bob) {}
        click(app, "Позвонить")
        waitFor(app, "Вызов доставлен…")
        idle(app) { bobCalls.state != null }
        assertTrue(bobCalls.state!!.incoming)
        return bobCalls
    }

    @Test
    fun bobAcceptsBothAreConnectedAndAliceHangsUp() {
        val app = launch()
        val bobCalls = ring(app)
        // Robolectric only records a started service, so the test builds CallService from that
        // intent and runs startCommand itself to read its foreground notification, "Идёт звонок"
        // (Call in progress).
        val service = shadowOf(app.application).nextStartedService
        assertEquals(CallService::class.java.name, service.component!!.className)
        val running = Robolectric.buildService(CallService::class.java, service).create().startCommand(0, 1).get()
        assertEquals("Идёт звонок", shadowOf(shadowOf(running).lastForegroundNotification).contentText)
        bobCalls.accept()
        waitFor(app, "На связи")
        idle(app) { bobCalls.state?.statusText == "На связи" }
        click(app, "Завершить")
        // Ending must clear both states, remove "На связи" (Connected) and stop CallService.
        idle(app) { app.calls.state == null && bobCalls.state == null && !shows(app, "На связи") }
        assertEquals(CallService::class.java.name, shadowOf(app.application).nextStoppedService.component!!.className)
    }

    @Test
    fun bobRejectingEndsAlicesCall() {
        val app = launch()
        val bobCalls = ring(app)
        bobCalls.reject()
        idle(app) { app.calls.state == null && !shows(app, "Завершить") }
    }

    @Test
    fun muteAndCameraTogglesChangeTheCall() {
        val app = launch()
        val bobCalls = ring(app)
        bobCalls.accept()
        waitFor(app, "На связи")
        click(app, "Выключить микрофон")
        idle(app) { app.calls.state?.muted == true && shows(app, "Включить микрофон") }
        click(app, "Включить камеру")
        idle(app) { app.calls.state?.camera == true && shows(app, "Выключить камеру") }
        // Turning the camera on adds a local SurfaceViewRenderer described as "Ваше видео" (Your
        // video); Bob must stay connected through every toggle.
        assertTrue(views(app).any { it is SurfaceViewRenderer && it.contentDescription == "Ваше видео" })
        click(app, "Выключить камеру")
        idle(app) { app.calls.state?.camera == false && shows(app, "Включить камеру") }
        assertTrue(bobCalls.state!!.connected)
    }
}
