/*
 * Starts one system print job for an offscreen WebView once its page has loaded. The job uses a
 * portrait receipt-sized page, monochrome, with no margins. Afterwards the WebView is removed from
 * the activity's printWebViews set.
 */
package studio.talralix.kadara

import android.content.Context
import android.print.PrintAttributes
import android.print.PrintManager
import android.webkit.WebView
import android.webkit.WebViewClient

class PrintWebViewClient(
  private val activity: MainActivity,
  private val jobName: String
): WebViewClient() {
  // Only one print job is started per client.
  private var printed = false

  override fun onPageFinished(view: WebView, url: String?) {
    super.onPageFinished(view, url)
    // onPageFinished can fire more than once for a load, so the flag keeps later calls from
    // printing again.
    if (printed) return
    printed = true
    val manager = activity.getSystemService(Context.PRINT_SERVICE) as PrintManager
    // MediaSize takes thousandths of an inch, so 2283 by 7874 is about 58 mm wide and 200 mm tall.
    val mediaSize = PrintAttributes.MediaSize("KADARA_RECEIPT_58MM", "58 mm receipt", 2283, 7874).asPortrait()
    val attributes = PrintAttributes.Builder()
      .setMediaSize(mediaSize)
      .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
      .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
      .build()
    manager.print(jobName, view.createPrintDocumentAdapter(jobName), attributes)
    // Drops the activity's reference once the job is queued.
    activity.printWebViews -= view
  }
}
