/*
 * Drives the AliyunKyc module through the host: which network install picks, the meta info, how
 * verify merges its stored configs with the call's extra params, and what it resolves with when
 * there is no activity or no response.
 */
package expo.modules.aliyunkyc

import com.alipay.face.api.ZIMFacade
import expo.modules.HostTest
import expo.modules.kotlin.Promise
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AliyunKycTest : HostTest() {
  @Test
  fun installUsesIpv6OnlyForExplicitTrue() {
    call("AliyunKyc", "install", true)
    assertEquals("ipv6", ZIMFacade.installedWay)
    // Only true selects ipv6; null, like false, gives ipv4.
    call("AliyunKyc", "install", null)
    assertEquals("ipv4", ZIMFacade.installedWay)
  }

  @Test
  fun getMetaInfoDescribesThisApp() {
    val info = JSONObject(resolve("AliyunKyc", "getMetaInfo") as String)
    assertEquals(activity.packageName, info.getString("appName"))
  }

  @Test
  fun verifyHandsOnStoredConfigsAndMode() {
    call("AliyunKyc", "install", false)
    call("AliyunKyc", "setCustomUIConfig", mapOf("color" to "#FF0000"))
    call("AliyunKyc", "setCustomTxtConfig", mapOf("title" to "Hi"))
    // The expected text drops the null entry, prints 3.0 as 3 and carries the stored UI and text
    // configs as JSON strings.
    val result = resolve("AliyunKyc", "verify", "cert-1", mapOf("a" to 3.0, "c" to 0.5, "b" to null)) as Map<*, *>
    assertEquals(2006, result["code"])
    assertTrue(result["reason"].toString().contains("cert-1"))
    assertEquals("extParams: {a=3, c=0.5, customUIConfig={\"color\":\"#FF0000\"}, customTxtConfig={\"title\":\"Hi\"}}", result["subMsg"])
  }

  @Test
  fun verifyWithoutActivityResolves1001() {
    // With no current activity, verify resolves rather than rejects, with code 1001.
    host.currentActivity = null
    assertEquals(mapOf("code" to 1001, "reason" to "No activity available"), resolve("AliyunKyc", "verify", "cert-1", null))
  }

  @Test
  fun callbackMapsNullResponseAndLeavesOutAbsentKeys() {
    val promise = Promise()
    // response(null) returns true and resolves code 1001 with a null reason.
    assertTrue(VerifyCallback(promise).response(null))
    assertEquals(mapOf("code" to 1001, "reason" to null), promise.value)
    // A result with no video path lacks the key altogether rather than holding a null entry.
    assertFalse((resolve("AliyunKyc", "verify", "cert-2", null) as Map<*, *>).containsKey("videoFilePath"))
  }
}
