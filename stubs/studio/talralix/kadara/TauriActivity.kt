// Stand-in for the host framework's generated activity, which its native runtime backs and no
// reachable registry serves: it creates the web view, hands it on and shows it.
package studio.talralix.kadara

import android.os.Bundle
import androidx.activity.ComponentActivity

abstract class TauriActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val webView = RustWebView(this)
    onWebViewCreate(webView)
    setContentView(webView)
  }

  open fun onWebViewCreate(webView: RustWebView) {}
}
