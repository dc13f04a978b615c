/*
 * Checks that the bridge prints an HTML receipt through Android's print service, with two
 * Robolectric shadows standing in for the web renderer and the print manager. The web view shadow
 * keeps only weak references to the views it is given pages for. The print manager shadow records
 * each job name and its attributes without printing anything. Together they let the test see
 * whether the bridge keeps its view alive while the page loads, and how many print jobs it asks
 * for.
 */
package studio.talralix.kadara

import android.os.Looper
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import android.webkit.WebView
import java.lang.ref.WeakReference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HtmlPrintTest.LoadingWebView::class, HtmlPrintTest.RecordingPrintManager::class])
class HtmlPrintTest {
  /** Plays the host's renderer: records, without holding it, each WebView given a page to load. */
  @Implements(WebView::class)
  class LoadingWebView : ShadowWebView() {
    @Implementation
    override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
      super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
      // The reference is weak, so this list cannot keep a view reachable; only the bridge's own
      // reference can.
      loaded += WeakReference(realView as WebView)
    }

    companion object { val loaded = mutableListOf<WeakReference<WebView>>() }
  }

  /** Plays the host's print service: records each print request. */
  @Implements(PrintManager::class)
  class RecordingPrintManager {
    @Implementation
    fun print(printJobName: String, documentAdapter: PrintDocumentAdapter?, attributes: PrintAttributes): PrintJob? {
      requests += printJobName to attributes
      // No print job is returned and the document adapter is ignored, so nothing is laid out.
      return null
    }

    companion object { val requests = mutableListOf<Pair<String, PrintAttributes>>() }
  }

  @Test
  fun printHtmlPrintsTheLoadedPageOnceOnA58mmReceipt() {
    val bridge = bridgeOf(launch().get()) as MainActivity.KadaraPrintBridge
    bridge.printHtml(" ", "Kosong")
    // Blank HTML is skipped before any web view is given a page.
    assertTrue(LoadingWebView.loaded.isEmpty())

    val html = "<h3>Kadara</h3><p>Total Rp 25.000</p>"
    bridge.printHtml(html, "Struk 1")
    System.gc() // the page is still loading, so its WebView must outlive a collection
    val webView = LoadingWebView.loaded.single().get()!!
    val shadow = Shadow.extract<LoadingWebView>(webView)
    assertEquals(html, shadow.lastLoadDataWithBaseURL.data)
    assertTrue(webView.settings.javaScriptEnabled)
    assertEquals(16, webView.settings.defaultFontSize)
    assertEquals(100, webView.settings.textZoom)

    shadow.performSuccessfulPageLoadClientCallbacks()
    // This runs any tasks the callbacks posted to the main thread before the print requests are
    // checked.
    shadowOf(Looper.getMainLooper()).idle()
    shadow.webViewClient.onPageFinished(webView, null) // the page-finished callback fires again
    val (jobName, attributes) = RecordingPrintManager.requests.single()
    assertEquals("Struk 1", jobName)
    val media = attributes.mediaSize!!
    // Mils are thousandths of an inch: 58 mm is 2.283 in, giving 2283, and 200 mm is 7.874 in,
    // giving 7874.
    assertEquals(listOf(2283, 7874, true), listOf(media.widthMils, media.heightMils, media.isPortrait))
    assertEquals(PrintAttributes.COLOR_MODE_MONOCHROME, attributes.colorMode)
    assertEquals(PrintAttributes.Margins.NO_MARGINS, attributes.minMargins)
  }
}
