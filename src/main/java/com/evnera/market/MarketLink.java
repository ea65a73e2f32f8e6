package com.evnera.market;

import android.content.Context;

import com.evnera.util.app.CustomApplication;

/**
 * マーケットへのリンクを生成する
 *
 */
public class MarketLink {
	/**
	 * マーケットリンクのURIを取得
	 */
	public static String getUrl() {
		// Needs CustomApplication.appContext to be set before the first call.
		Context ctx = CustomApplication.appContext;
		// The URI uses the market scheme followed by this app's package name.
		return "market://details?id=" + ctx.getPackageName();
	}
}
