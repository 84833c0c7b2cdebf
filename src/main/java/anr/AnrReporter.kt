/*
 * Turns stored ANR report files into reports, keeps the valid ones in compareWith order and
 * uploads at most five as a JSON array. Those reports are marked sent only after a successful
 * response. start() acts only on its first call, and sendReports() can also be called directly.
 */
package anr

import core.ApiResponse
import settings.AppSettings
import features.FeatureFlags
import org.json.JSONArray
import org.json.JSONException
import storage.AnrReport
import storage.AnrStorage
import java.util.concurrent.atomic.AtomicBoolean

object AnrReporter {

    private val reportsSent = AtomicBoolean(false)

    @JvmStatic
    @Synchronized
    fun start() {
        // Because of getAndSet, every later call returns at once, so MessengerType.init() also
        // runs only once.
        if (reportsSent.getAndSet(true)) {
            return
        }
        if (AppSettings.isAnrEnabled()) {
            sendReports()
        }
        MessengerType.init()
    }

    @JvmStatic
    fun sendReports() {
        if (FeatureFlags.isDisabled()) {
            return
        }
        val reports = AnrStorage.reportFiles().map(AnrReport.AnrReportFactory::create)
        val validReports = reports.filter { it.isValid() }.sortedWith { a, b -> a.compareWith(b) }
        val reportsJson = JSONArray().apply {
            // No more than five reports go out in one upload
            for (index in 0 until minOf(validReports.size, 5)) {
                put(validReports[index])
            }
        }
        // With seven valid reports, five go into the upload, and the same first five reach
        // onSendResponse.
        AnrStorage.upload("anr_reports", reportsJson) { response ->
            onSendResponse(validReports.take(5), response)
        }
    }

    private fun onSendResponse(validReports: List<AnrReport>, response: ApiResponse) {
        try {
            if (response.errors() == null) {
                // A null json counts as failure. A missing or non-boolean success key throws
                // JSONException, and then nothing is marked sent.
                val success = response.json()?.getBoolean("success") == true
                if (success) {
                    validReports.forEach(AnrReport::send)
                }
            }
        } catch (e: JSONException) {
        }
    }

}
