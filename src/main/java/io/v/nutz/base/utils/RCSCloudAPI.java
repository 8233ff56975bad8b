package io.v.nutz.base.utils;

import io.v.nutz.web.commons.base.Globals;

import cn.hutool.http.HttpUtil;

import org.nutz.lang.util.NutMap;

/**
 * Sends template text messages through the SMS service named by the sms.url setting.
 */
public class RCSCloudAPI {

	public static String sendTplSms(String tplId, String mobile, String content, String extno) {
		return HttpUtil.post(Globals.MyConfig.getString("sms.url"), new NutMap("tplId", tplId)
				.setv("mobile", mobile).setv("content", content).setv("extno", extno));
	}
}
