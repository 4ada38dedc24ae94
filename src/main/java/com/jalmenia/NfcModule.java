/*
 * Exposes the NFC delegate to script: each jsmethod_ method fetches the shared NfcDelegate and
 * turns its ResultListener calls into moduleContext success or error replies. Methods ending in
 * _sync return a ModuleResult at once; the rest answer through the callback later, from a worker
 * thread in the case of writeTag and transceive. All methods except showNfcSetting need
 * NfcDelegate.sharedInstance() to be set already.
 */
package com.jalmenia;

import android.content.Intent;
import android.provider.Settings;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.ModuleResult;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NfcModule extends UZModule {
	public NfcModule(UZWebView webView) {
		super(webView);
	}

	/**
	 * 获取 NFC 连接状态
	 */
	public ModuleResult jsmethod_getNfcStatus_sync(UZModuleContext moduleContext) {
		// One of NO_NFC, NFC_DISABLED or NFC_OK.
		String status = NfcDelegate.sharedInstance().getNfcStatus();
		return new ModuleResult(status);
	}

	/**
	 * 打开 NFC 系统设置
	 */
	public ModuleResult jsmethod_showNfcSetting_sync(UZModuleContext moduleContext) {
		// Returns true as soon as the settings screen is started, not after the user changes
		// anything.
		activity().startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
		return new ModuleResult(true);
	}

	/**
	 * 设置读标签过滤器
	 */
	public void jsmethod_setFilter(final UZModuleContext moduleContext) {
		// A null or empty list leaves that kind of filter out in the delegate.
		List<String> mimeTypes = moduleContext.optArray("mimeTypes");
		List<String> techList = moduleContext.optArray("techList");

		NfcDelegate.sharedInstance().setDispatchFilter(mimeTypes, techList, new NfcDelegate.ResultListener() {
			@Override
			public void success(JSONObject object) {
				// The delegate passes null here, so script gets the generic success object.
				moduleContext.success(ModuleUtils.successObject());
			}

			@Override
			public void error(int errorCode, String errorDes) {
				moduleContext.error(ModuleUtils.errorObject(errorCode, errorDes));
			}
		});
	}

	/**
	 * 注册 NFC 监听。
	 * PS：目前只能在 onResume 的情况下触发，不支持后台。
	 */
	public void jsmethod_registerListener(final UZModuleContext moduleContext) {
		NfcDelegate.sharedInstance().setListener(new NfcDelegate.ResultListener() {
			@Override
			public void success(JSONObject object) {
				// Called once for each tag that reaches the delegate with an action.
				moduleContext.success(object, false);
			}

			// The delegate only calls success on this listener.
			@Override
			public void error(int errorCode, String errorDes) {
				// Do nothing
			}
		});
	}

	/**
	 * 移除 NFC 监听
	 */
	public void jsmethod_removeListener(UZModuleContext moduleContext) {
		// Tags are still stored while no listener is set, so readTag keeps working.
		NfcDelegate.sharedInstance().setListener(null);
	}

	/**
	 * 读取标签
	 */
	public ModuleResult jsmethod_readTag_sync(UZModuleContext moduleContext) {
		JSONObject tag = NfcDelegate.sharedInstance().readTag();
		if (tag != null) {
			return new ModuleResult(tag);
		}
		// false tells script that no tag has been seen yet.
		return new ModuleResult(false);
	}

	/**
	 * 写入标签，支持 NDEF 格式标签，和可格式化的 NDEF 空卡。
	 */
	public void jsmethod_writeTag(final UZModuleContext moduleContext) {
		// A null array is written by the delegate as one empty record.
		JSONArray msgJson = moduleContext.optJSONArray("message");

		NfcDelegate.sharedInstance().writeTag(msgJson, new NfcDelegate.ResultListener() {
			@Override
			public void success(JSONObject object) {
				moduleContext.success(ModuleUtils.successObject());
			}

			@Override
			public void error(int errorCode, String errorDes) {
				moduleContext.error(ModuleUtils.errorObject(errorCode, errorDes));
			}
		});
	}

	/**
	 * 向标签发送原始命令
	 */
	public void jsmethod_transceive(final UZModuleContext moduleContext) {
		String tech = moduleContext.optString("tech");
		JSONArray commands = moduleContext.optJSONArray("commands");

		NfcDelegate.sharedInstance().transceive(tech, commands, new NfcDelegate.ResultListener() {
			@Override
			public void success(JSONObject object) {
				// Passes the delegate's responses object through unchanged, unlike setFilter and
				// writeTag.
				moduleContext.success(object);
			}

			@Override
			public void error(int errorCode, String errorDes) {
				moduleContext.error(ModuleUtils.errorObject(errorCode, errorDes));
			}
		});
	}
}
