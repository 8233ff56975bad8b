package io.v.nutz.base.utils;

import org.nutz.ioc.impl.PropertiesProxy;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Files;
import org.nutz.lang.Strings;

@IocBean
public class OfficeTemplateUtil {

	@Inject
	private PropertiesProxy conf;

	/** the file of a Word template: in the office.template.path folder, else the one shipped under office/ */
	public String getPath(String name) {
		String folder = conf.get("office.template.path");
		if (Strings.isNotBlank(folder)) {
			return folder + "/" + name + ".docx";
		}
		return Files.findFile("office/" + name + ".docx").getAbsolutePath();
	}
}
