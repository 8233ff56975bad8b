/*
 * Copies every key of the default Nutz Boot configuration into the static MyConfig map once, when
 * the class is first loaded.
 */
package io.v.nutz.web.commons.base;

import org.nutz.boot.AppContext;
import org.nutz.ioc.impl.PropertiesProxy;
import org.nutz.lang.util.NutMap;

public class Globals {

	/** the settings of application.properties */
	public static final NutMap MyConfig = new NutMap();

	static {
		PropertiesProxy conf = AppContext.getDefault().getConf();
		for (String key : conf.keys()) {
			MyConfig.put(key, conf.get(key));
		}
	}
}
