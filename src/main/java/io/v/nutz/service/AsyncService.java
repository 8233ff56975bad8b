package io.v.nutz.service;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import org.nutz.ioc.loader.annotation.IocBean;

@IocBean(depose = "depose")
public class AsyncService {

	private final ExecutorService pool = Executors.newFixedThreadPool(4);

	/** runs the consumer on every item on the pool and returns when all are done */
	public void exe2(List<?> list, Consumer<Object> consumer) throws Exception {
		List<Future<?>> futures = new ArrayList<>();
		for (Object item : list) {
			futures.add(pool.submit(() -> consumer.accept(item)));
		}
		for (Future<?> future : futures) {
			future.get();
		}
	}

	public void depose() {
		pool.shutdown();
	}
}
