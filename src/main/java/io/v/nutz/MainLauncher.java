package io.v.nutz;

import org.nutz.boot.NbApp;

/**
 * Starts the member module: NutzBoot scans io.v.nutz for its beans and actions.
 */
public class MainLauncher {

	public static void main(String[] args) throws Exception {
		new NbApp().setArgs(args).setPrintProcDoc(false).run();
	}
}
