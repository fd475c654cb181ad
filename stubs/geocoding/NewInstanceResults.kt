// Stand-in for the geocoding plugin's pigeon codec callback of pigeon_newInstance
// (com.baseflow.geocoding): passes the outcome on to the waiting callback and logs a failure
// under the name of the ProxyApi whose Dart instance could not be made.
package geocoding

import android.util.Log

object NewInstanceResults {
    @JvmStatic
    fun deliver(apiName: String, callback: (Result<Unit>) -> Unit, result: Result<Unit>) {
        result.exceptionOrNull()?.let {
            Log.w("PigeonProxyApiBaseCodec", "The Dart side made no $apiName instance: $it")
        }
        callback(result)
    }
}
