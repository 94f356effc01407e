/*
 * Subclasses the SDK's WeChat event handler activity without adding behavior.
 */
package com.dalralor.ylxx.sy4399.wxapi;

import com.ssjjsy.sdk.wxapi.WXEventHandlerActivity;

public class WXEntryActivity extends WXEventHandlerActivity {

}
