/*
 * Top-level state shared by the activity and its WebView clients across separate callbacks.
 */
@file:JvmName("WebViewBaseActivityKt")

package jp.co.calsazo.gamecom.webview

import android.app.Activity
import android.net.Uri
import android.webkit.ValueCallback

var webViewActivity: Activity? = null
const val FILECHOOSER_RESULTCODE = 1
var mFilePathCallback: ValueCallback<Array<Uri>>? = null
