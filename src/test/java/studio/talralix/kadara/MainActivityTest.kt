/*
 * Holds the launch and bridge lookup helpers shared by the print tests. It also checks that
 * starting the activity registers the bridge and draws behind a transparent status bar.
 */
package studio.talralix.kadara

import android.graphics.Color
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts the activity that the manifest gives Android's launcher, as the launcher does. */
fun launch(): ActivityController<MainActivity> {
  val intent = RuntimeEnvironment.getApplication().packageManager.getLaunchIntentForPackage("studio.talralix.kadara")!!
  // setup() runs the activity through creation to a resumed, visible state, so the web view
  // already exists when callers look for it.
  return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}

/** The bridge as the web front end sees it: on the web view that the launched activity shows. */
fun bridgeOf(activity: MainActivity): Any? {
  val webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as RustWebView
  // This gives null when nothing is registered under that name; the result is untyped so tests
  // check its class themselves.
  return shadowOf(webView).getJavascriptInterface("KadaraAndroidPrint")
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test
  fun startRegistersPrintBridgeOnWebViewEdgeToEdge() {
    val activity = launch().get()
    assertTrue(bridgeOf(activity) is MainActivity.KadaraPrintBridge)
    assertEquals(Color.TRANSPARENT, activity.window.statusBarColor)
  }
}
