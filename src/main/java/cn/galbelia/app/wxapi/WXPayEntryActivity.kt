/*
 * Receives WeChat SDK payment callbacks: each incoming intent goes to PayPlugin's API, and the
 * activity closes once a request or response arrives, or right away when no API is set or the
 * intent goes unhandled.
 */
package cn.galbelia.app.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import app.device.PayPlugin
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

class WXPayEntryActivity : Activity(), IWXAPIEventHandler {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    handleWxIntent(intent)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Keeps getIntent in step with the intent being handled.
    setIntent(intent)
    handleWxIntent(intent)
  }

  override fun onReq(req: BaseReq) {
    finish()
  }

  override fun onResp(resp: BaseResp) {
    finish()
  }

  private fun handleWxIntent(intent: Intent) {
    val api = PayPlugin.wxApi
    if (api == null || !api.handleIntent(intent, this)) {
      finish()
    }
  }
}
