// Stand-in for the Expo modules host's Promise (the host needs Gradle, the NDK and React Native's
// native runtime, none of which runs here): it keeps the first value or error it is settled with.
package expo.modules.kotlin

class Promise {
  var isSettled = false
    private set
  var value: Any? = null
    private set
  var error: Throwable? = null
    private set

  fun resolve(value: Any?) {
    if (!isSettled) { isSettled = true; this.value = value }
  }

  fun reject(error: Throwable) {
    if (!isSettled) { isSettled = true; this.error = error }
  }
}
