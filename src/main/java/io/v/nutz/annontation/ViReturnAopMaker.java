/*
 * For each @ViReturn method, builds one interceptor that first checks the @ViRequired arguments
 * and then runs the action. It turns the action's outcome, or its exception, into a Result.
 */
package io.v.nutz.annontation;

import cn.wizzer.framework.base.Result;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.List;

import org.nutz.aop.MethodInterceptor;
import org.nutz.ioc.Ioc;
import org.nutz.ioc.aop.SimpleAopMaker;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;
import org.nutz.log.Log;
import org.nutz.log.Logs;

/**
 * Makes @ViReturn and @ViRequired work on every action that carries them.
 */
@IocBean(name = "$aop_viReturn")
public class ViReturnAopMaker extends SimpleAopMaker<ViReturn> {

	private static final Log log = Logs.get();

	@Override
	public List<? extends MethodInterceptor> makeIt(ViReturn viReturn, Method method, Ioc ioc) {
		// This is read once, when the interceptor is built. Row i holds the annotations of the
		// parameter whose value is args[i].
		Annotation[][] annotations = method.getParameterAnnotations();
		return List.of(chain -> {
			Object[] args = chain.getArgs();
			for (int i = 0; i < args.length; i++) {
				for (Annotation annotation : annotations[i]) {
					// A null argument is missing, and so is one whose toString is blank, such as "
					// ". Values such as 0 or false pass.
					if (annotation instanceof ViRequired && (args[i] == null || Strings.isBlank(args[i].toString()))) {
						chain.setReturnValue(Result.error("参数" + method.getParameters()[i].getName() + "不能为空"));
						// This returns before doChain, so the action never runs.
						return;
					}
				}
			}
			try {
				chain.doChain();
				Object value = chain.getReturn();
				// A Result is passed through so it is not wrapped twice. A null return becomes
				// Result.success(null).
				chain.setReturnValue(value instanceof Result ? value : Result.success(value));
			} catch (Throwable e) {
				log.warn(method.getName() + " failed", e);
				// When the exception's message is blank, its toString is used instead.
				chain.setReturnValue(Result.error(Strings.sBlank(e.getMessage(), e.toString())));
			}
		});
	}
}
