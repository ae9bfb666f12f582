/*
 * Serves the payment MethodChannel for Flutter. "alipay" calls run the blocking PayTask on one
 * background thread and post the result map back to the main thread. "wechat" calls check the
 * order fields, reuse or rebuild the cached IWXAPI for the given appId and send a PayReq. Any
 * other method gets notImplemented.
 */
package app.device

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.alipay.sdk.app.PayTask
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 微信 / 支付宝 App 内支付的 MethodChannel 处理。
 *
 * 微信的 AppId 随每次 `wechat` 调用一起传入（`appId` 字段）；首次调用时创建 `IWXAPI` 实例并缓存，
 * AppId 变化时重建。
 */
object PayPlugin {
    // 当前缓存的 IWXAPI 及其对应的 AppId，在 [handleWechatPay] 中写入。
    @Volatile var wxApi: IWXAPI? = null
        /**
         * This is readable from outside but only assigned inside handleWechatPay while this
         * object's lock is held.
         */
        private set
    @Volatile private var wxAppId: String? = null

    // 支付宝 PayTask.payV2 是阻塞调用，放到单线程 executor 中顺序执行，结果切回主线程回调。
    private val executor: ExecutorService by lazy { Executors.newSingleThreadExecutor() }
    /**
     * Replies are posted here because Flutter expects MethodChannel results on the main thread.
     */
    private val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * 在 [messenger] 上注册支付通道；注销见 [unregisterChannel]。
     */
    fun registerChannel(activity: Activity, messenger: BinaryMessenger) {
        MethodChannel(messenger, CHANNEL).setMethodCallHandler { call, result ->
            handleMethodCall(activity, call, result)
        }
    }

    fun unregisterChannel(messenger: BinaryMessenger) {
        // A new MethodChannel with the same name and messenger replaces the registered handler
        // with null.
        MethodChannel(messenger, CHANNEL).setMethodCallHandler(null)
    }

    private fun handleMethodCall(
        activity: Activity,
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        when (call.method) {
            "alipay" -> handleAlipay(activity, call.arguments, result)
            "wechat" -> handleWechatPay(activity.applicationContext, call.arguments, result)
            else -> result.notImplemented()
        }
    }

    private fun handleAlipay(
        activity: Activity,
        arguments: Any?,
        result: MethodChannel.Result,
    ) {
        val args = arguments as? Map<*, *>
        val orderString = args?.get("orderString") as? String
        if (orderString.isNullOrEmpty()) {
            result.error("invalid_args", "orderString is required", null)
            return
        }
        // Orders queue on the single executor thread, so concurrent alipay calls run one after
        // another without blocking the caller.
        executor.execute {
            runAlipayPay(activity, orderString, result)
        }
    }

    private fun runAlipayPay(
        activity: Activity,
        orderString: String,
        result: MethodChannel.Result,
    ) {
        try {
            // The second argument asks PayTask to show its loading UI; the returned map goes to
            // Flutter unchanged.
            val payResult = PayTask(activity).payV2(orderString, true)
            mainHandler.post { deliverAlipaySuccess(result, payResult) }
        } catch (e: Exception) {
            mainHandler.post { deliverAlipayError(result, e) }
        }
    }

    private fun deliverAlipaySuccess(result: MethodChannel.Result, payResult: Map<String, String>) {
        result.success(payResult)
    }

    private fun deliverAlipayError(result: MethodChannel.Result, e: Exception) {
        // Only the exception's class name reaches Flutter, not its message.
        result.error("alipay_launch_failed", e.javaClass.simpleName, null)
    }

    /**
     * 微信支付：校验参数后按 appId 取得（或新建）IWXAPI 并发起 PayReq，返回是否成功拉起。
     */
    private fun handleWechatPay(
        context: Context,
        arguments: Any?,
        result: MethodChannel.Result,
    ) {
        val args = arguments as? Map<*, *>
        val appId = args?.get("appId") as? String
        if (appId.isNullOrEmpty()) {
            result.error("invalid_args", "appId is required", null)
            return
        }
        val partnerId = args?.get("partnerId") as? String
        val prepayId = args?.get("prepayId") as? String
        val nonceStr = args?.get("nonceStr") as? String
        val timeStamp = args?.get("timeStamp") as? String
        val sign = args?.get("sign") as? String
        // A missing, non-string or empty field returns invalid_args before any IWXAPI is created.
        if (partnerId.isNullOrEmpty() || prepayId.isNullOrEmpty() ||
            nonceStr.isNullOrEmpty() || timeStamp.isNullOrEmpty() || sign.isNullOrEmpty()
        ) {
            result.error("invalid_args", "wechat pay fields are required", null)
            return
        }

        val api =
            synchronized(this) {
                // The cached instance is reused only if it was built for the same appId. Otherwise
                // a new one is created, registered and cached in its place, and the lock stops
                // concurrent calls from leaving wxApi and wxAppId mismatched.
                wxApi?.takeIf { wxAppId == appId } ?: WXAPIFactory.createWXAPI(context, appId, true).also {
                    it.registerApp(appId)
                    wxApi = it
                    wxAppId = appId
                }
            }

        val req = PayReq()
        req.appId = appId
        req.partnerId = partnerId
        req.prepayId = prepayId
        // An absent or empty package field falls back to "Sign=WXPay".
        req.packageValue = (args?.get("package") as? String)?.takeIf { it.isNotEmpty() } ?: "Sign=WXPay"
        req.nonceStr = nonceStr
        req.timeStamp = timeStamp
        req.sign = sign
        // launched reports whether sendReq accepted the request, not whether the payment
        // succeeded.
        val launched = api.sendReq(req)
        result.success(mapOf("launched" to launched))
    }

    private const val CHANNEL = "cn.galbelia.app/app_pay"
}
