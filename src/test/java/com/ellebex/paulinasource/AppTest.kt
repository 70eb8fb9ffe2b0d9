/*
 * Base for the app's Robolectric tests. Each test starts Backend, drives MainActivity and its
 * navigation through these helpers, and afterwards destroys every activity it started and closes
 * the socket. The helpers wait in two ways: idle and click only run what is already queued on the
 * main looper, while waitFor and answer poll in real time. Polling is needed because network
 * answers come from other threads and only then post work to the main looper.
 */
package com.ellebex.paulinasource

import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import android.view.View
import androidx.navigation.findNavController
import backend.Backend
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.time.Duration
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast

/** Starts the app at MainActivity, as its launcher does, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var activity: MainActivity
    /**
     * Activity controllers in start order. The last one is the activity on top, which pressBack
     * destroys when Back finishes it.
     */
    private val started = mutableListOf<ActivityController<MainActivity>>()
    val app get() = RuntimeEnvironment.getApplication()
    val prefs: SharedPreferences get() = app.getSharedPreferences("SMSGatewayPrefs", Context.MODE_PRIVATE)

    @Before
    fun startBackend() {
        // Clears a latch an earlier test left, so answers flow at once unless a test sets its own
        // gate before its request.
        Backend.gate = null
        Backend.start()
    }

    /** Closes what a test opened, so that no receiver or socket of it outlives the test. */
    @After
    fun closeApp() {
        started.forEach { it.pause().stop().destroy() }
        SocketClient.close()
    }

    /** Starts MainActivity and lets the splash's 2 s pass. */
    fun startApp() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().also { started.add(it) }.get()
        // The splash's delay runs on the looper's shadow clock, so no real time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    /** Starts the app and runs the GatewayService it started as the system would. */
    fun startGateway(): ServiceController<GatewayService> {
        startApp()
        // Robolectric does not run started services itself, so the intent MainActivity passed to
        // startService is used to build the service and run onCreate, then onStartCommand with
        // startId 1.
        return Robolectric.buildService(GatewayService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    /** Presses Back as the user does; an activity that this finishes is destroyed, as the system does. */
    fun pressBack() {
        activity.onBackPressedDispatcher.onBackPressed()
        if (activity.isFinishing) started.removeLast().pause().stop().destroy()
        idle()
    }

    fun destination() = activity.findNavController(R.id.nav_host_fragment).currentDestination?.id

    fun navigate(id: Int) = activity.findNavController(R.id.nav_host_fragment).navigate(id).also { idle() }

    /** Opens a destination from the bottom nav, as the user does. */
    fun selectTab(id: Int) {
        view<BottomNavigationView>(R.id.nav_view).selectedItemId = id
        idle()
    }

    fun <T : View> view(id: Int): T = activity.findViewById(id)

    fun click(id: Int) = view<View>(id).performClick().also { idle() }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets the answers that Backend.gate holds through, and runs the first that reaches the main looper. */
    fun answer() {
        Backend.gate!!.countDown()
        // Waits until an answer released on a network thread has posted work to the main looper,
        // then runs it.
        poll { !shadowOf(Looper.getMainLooper()).isIdle }
        idle()
    }

    /** Idles the main looper until the condition holds, for answers that come from other threads. */
    fun waitFor(condition: () -> Boolean) = poll { idle(); condition() }

    /** Tries the step every 10 ms until it returns true, for up to 5 s. */
    private fun poll(step: () -> Boolean) {
        repeat(500) {
            if (step()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }
}
