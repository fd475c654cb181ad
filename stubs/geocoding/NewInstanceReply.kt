// Stand-in for the geocoding plugin's pigeon_newInstance reply (com.baseflow.geocoding): keeps the
// callback that learns whether the Dart side made its proxy instance.
package geocoding

class NewInstanceReply(val callback: (Result<Unit>) -> Unit)
