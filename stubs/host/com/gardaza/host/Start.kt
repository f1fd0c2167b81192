// The host's part (Robolectric standing in for the glasses): the README's start command, MainActivity against the Mac stand-in, step by step.
package com.gardaza.host

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import com.gardaza.app.BootReceiver
import com.gardaza.app.MainActivity
import com.gardaza.app.PairingScreen
import com.gardaza.app.Projects
import com.gardaza.app.WhatsNew
import com.gardaza.keystore.AndroidKeyStoreStandIn
import com.gardaza.mac.MacStandIn
import com.gardaza.mac.MicStandIn
import java.io.File
import java.net.InetAddress
import java.time.Duration
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowUsageStatsManager

/**
 * Launches the real MainActivity (1280x480 px, the two eyes side by side) against the Mac stand-in, or with no
 * Mac at all under `-Dmac=off`, then plays the steps of `-Dsteps`, separated by ';':
 * a gesture (see [Touches]), `mac:{json}` (the stand-in sends it), `wait:MS`, `boot` (the boot broadcast),
 * `drop` (the Mac closes the line), `move` (the Mac comes back on another port), `pairing` (RayNeo's pairing screen
 * comes over SeeLI). A ';' inside mac JSON is kept when what follows it is not a step word.
 * `-DmacBuild=N`: the Mac offers build N; `-Dupdated=BUILD`: the glasses were just updated from BUILD;
 * `-DotherMac=on`: a second Mac, "Studio", with a project of its own, is named in the launch intent.
 * After the launch and each step it prints the lens, what the Macs got meanwhile and the bytes the speaker played,
 * and saves target/lens/step-NN.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    /** Real time each step is given afterwards for the app's threads and timers. */
    private val settleMs = 300L
    private val lensDir = File(System.getProperty("basedir") ?: ".", "target/lens")
    private val app = RuntimeEnvironment.getApplication()
    /** The Macs by name, and how many of each one's received messages are printed. */
    private val macs = linkedMapOf<String, MacStandIn>()
    private val printed = mutableMapOf<String, Int>()
    /** Bytes the glasses' speaker (Robolectric's AudioTrack) played. */
    private val played = AtomicLong()

    @Test fun start() {
        AndroidKeyStoreStandIn.install()
        // The features the Mac stand-in serves and the app reads.
        val mac = if (System.getProperty("mac") == "off") null else MacStandIn(features = listOf("home_address.v1",
            "lens_controls.v1", "project_short.v1", "modules.v1", "module_voice.v1", "module_ask.v1")).also {
            // Its builds are named 1.0.(build − 63), as 142 is 1.0.79.
            System.getProperty("macBuild")?.toInt()?.let { n -> it.appVersionCode = n; it.appVersionName = "1.0.${n - 63}" }
            it.paceMs = 600
            it.start(); it.trustOnHost()
            System.getProperty(MainActivity.MDNS_GROUP)?.let { group -> it.announce(InetAddress.getByName(group)) }
            macs["mac"] = it
        }
        val studio = if (System.getProperty("otherMac") != "on") null else MacStandIn().also {
            it.projects = JSONArray().put(JSONObject().put("id", "studio-1").put("name", "Site").put("source", "claude")
                .put("state", "working").put("line", "Building pages").put("at", System.currentTimeMillis()).put("tapped", false))
            it.start()
            macs["studio"] = it
        }
        // Like "Set up my glasses", the start lets SeeLI install packages.
        (shadowOf(app.packageManager) as ShadowApplicationPackageManager).setCanRequestPackageInstalls(true)
        System.getProperty("updated")?.toInt()?.let { build ->
            app.getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE).edit().putInt(WhatsNew.SEEN, build).commit()
            shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).lastUpdateTime = System.currentTimeMillis()
        }
        // The glasses' battery, as the system's sticky broadcast tells it.
        @Suppress("DEPRECATION")
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100))
        ShadowAudioTrack.addAudioDataListener { _, audio, _ -> played.addAndGet(audio.size.toLong()) }
        // The wearer's voice: a tone the Mac stand-in writes down as its length.
        MicStandIn.hear(440)
        lensDir.listFiles { f -> f.name.matches(Regex("step-\\d+\\.png")) }?.forEach(File::delete)
        try {
            val intent = Intent(app, MainActivity::class.java)
            mac?.let {
                intent.putExtra(MainActivity.EXTRA_SERVER, it.wsUrl).putExtra(MainActivity.EXTRA_PIN, it.pin)
                    .putExtra(MainActivity.EXTRA_TOKEN, it.token)
            }
            studio?.let {
                intent.putExtra(Projects.EXTRA_OTHER_MAC, JSONObject().put("name", "Studio").put("url", it.wsUrl)
                    .put("token", it.token).put("pin", it.pin).toString())
            }
            var controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
            settle(settleMs)
            show(0, if (mac == null) "start (no Mac set up)" else "start (Mac at ${mac.wsUrl})", controller.get())
            steps(System.getProperty("steps").orEmpty()).forEachIndexed { i, step ->
                when {
                    Touches.isGesture(step) -> Touches.play(controller.get(), step)
                    step.startsWith("mac:") -> if (mac?.send(JSONObject(step.removePrefix("mac:"))) != true)
                        println("(the Mac stand-in has no glasses connected: not sent)")
                    step.startsWith("wait:") -> settle(step.removePrefix("wait:").toLong())
                    step == "boot" -> boot()?.let { controller.close(); controller = it }
                    mac == null -> println("(no Mac: $step does nothing)")
                    step == "drop" -> mac.closeLine(1011)  // an error on the Mac: the glasses redial after their backoff
                    step == "move" -> println("(move: the Mac is now at ${mac.move()}; the old port names it, then is gone)")
                    step == "pairing" -> pairing(controller)
                }
                settle(settleMs)
                show(i + 1, step, controller.get())
            }
            controller.close()
        } finally {
            mac?.shutdown()
            studio?.shutdown()
        }
    }

    /** Splits on ';', joining back a piece that does not begin a step (a ';' inside mac JSON). */
    private fun steps(text: String): List<String> = text.split(';').fold(mutableListOf<String>()) { steps, piece ->
        if (isStep(piece.trim()) || steps.isEmpty()) steps += piece.trim() else steps[steps.size - 1] += ";$piece"
        steps
    }.filter { it.isNotEmpty() }.onEach { require(isStep(it)) { "unknown step: $it" } }

    private fun isStep(step: String) =
        Touches.isGesture(step) || step.startsWith("mac:{") || step.matches(Regex("wait:\\d+")) ||
            step in listOf("boot", "drop", "move", "pairing")

    /** Sends BOOT_COMPLETED to BootReceiver through the app context; starts the activity it asked for, if any. */
    private fun boot(): ActivityController<MainActivity>? {
        val app = RuntimeEnvironment.getApplication()
        val started = shadowOf(app)
        while (started.nextStartedActivity != null) Unit
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, BootReceiver::class.java))
        shadowOf(Looper.getMainLooper()).idle()
        val intent = started.nextStartedActivity
        if (intent == null) { println("(boot: nothing was started)"); return null }
        println("(boot: started ${intent.component?.className})")
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /**
     * RayNeo's pairing screen comes over SeeLI: its resume is a usage event, and SeeLI's activity stops. When SeeLI
     * starts itself again, it is brought back to the front.
     */
    private fun pairing(controller: ActivityController<MainActivity>) {
        val started = shadowOf(app)
        started.clearNextStartedActivities()
        shadowOf(app.getSystemService(UsageStatsManager::class.java)).addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent()
            .setEventType(UsageEvents.Event.ACTIVITY_RESUMED).setPackage(PairingScreen.SCREEN.substringBefore(".connectivity"))
            .setClass(PairingScreen.SCREEN).setTimeStamp(System.currentTimeMillis()).build())
        controller.pause().stop()
        println("(pairing: ${PairingScreen.SCREEN} is in front; SeeLI stopped)")
        val end = System.currentTimeMillis() + PairingScreen.LAST_LOOK_MS + 500
        var again: Intent? = null
        while (again == null && System.currentTimeMillis() < end) { settle(50); again = started.nextStartedActivity }
        if (again?.component?.className != MainActivity::class.java.name) { println("(pairing: SeeLI stays behind it)"); return }
        println("(pairing: SeeLI started itself again, flags 0x%x: back in front)".format(again!!.flags))
        controller.restart().resume()
    }

    /** Lets [ms] of real time pass in small slices, moving Robolectric's clock and running the main looper. */
    private fun settle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun show(n: Int, step: String, activity: MainActivity) {
        val png = File(lensDir, "step-%02d.png".format(n))
        Lens.png(activity, png)
        println("── step %02d: %s ──".format(n, cut(step, 200)))
        print(Lens.text(activity))
        macs.forEach { (name, mac) ->
            val got = synchronized(mac.received) { mac.received.drop(printed[name] ?: 0) }
            printed[name] = (printed[name] ?: 0) + got.size
            got.forEach { println("$name got".padEnd(9) + " " + cut(cut(framed(it)).toString(), 600)) }
        }
        println("speaker   ${played.get()} bytes played")
        println("png       ${png.path}")
        println()
    }

    /** A lens frame without what the lens above already shows (its lines, views, overlay rows, layout, style) and its controls. */
    private fun framed(json: JSONObject): JSONObject = if (json.optString("type") != "lens_frame") json else JSONObject(json.toString()).apply {
        remove("controls")
        listOf("lines", "terminal", "status", "mic", "hints", "logo", "keyboard", "layout", "style", "version", "projects", "top")
            .forEach { getJSONObject("frame").remove(it) }
        getJSONObject("frame").optJSONObject("overlay")?.remove("rows")
    }

    /** [json] with its long strings cut to [most] characters. */
    private fun cut(json: Any?, most: Int = 60): Any? = when (json) {
        is JSONObject -> JSONObject().also { out -> json.keys().forEach { out.put(it, cut(json.get(it))) } }
        is JSONArray -> JSONArray((0 until json.length()).map { cut(json.get(it)) })
        is String -> if (json.length > most) json.take(most) + "…" else json
        else -> json
    }
}
