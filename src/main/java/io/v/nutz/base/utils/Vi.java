package io.v.nutz.base.utils;

import io.v.nutz.sys.models.Sys_menu;
import io.v.nutz.util.ShiroUtil;

import java.util.Base64;

import com.deepoove.poi.data.PictureRenderData;
import com.deepoove.poi.data.PictureType;
import com.deepoove.poi.data.Pictures;

import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;

@IocBean
public class Vi {

	@Inject
	private Dao dao;

	/** the icon of the menu with that href */
	public String getIconByPath(String href) {
		Sys_menu menu = dao.fetch(Sys_menu.class, Cnd.where("href", "=", href));
		return menu == null ? null : menu.getIcon();
	}

	/** the union of the logged-in user */
	public static String getUnionId() {
		return (String) ShiroUtil.getPrincipalProperty("unionid");
	}

	/** a Word picture of a base64 image (a data: URL or the bare code), or null */
	public static PictureRenderData getImg(String base64) {
		if (Strings.isBlank(base64)) {
			return null;
		}
		byte[] bytes = Base64.getMimeDecoder().decode(base64.substring(base64.indexOf(',') + 1));
		return Pictures.ofBytes(bytes, PictureType.suggestFileType(bytes)).size(120, 50).create();
	}
}
