package io.v.nutz.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

public class ViTool {

	/** headers that make the response a download of that file name */
	public static void excelResponse(HttpServletResponse response, String fileName) {
		String name = URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20");
		response.setContentType("application/octet-stream");
		response.setHeader("Content-Disposition", "attachment;filename=" + name + ";filename*=UTF-8''" + name);
	}
}
