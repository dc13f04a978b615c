// Stand-in for the host framework's web view, which its native runtime backs and no reachable
// registry serves: a plain WebView.
package studio.talralix.kadara

import android.content.Context
import android.webkit.WebView

class RustWebView(context: Context) : WebView(context)
