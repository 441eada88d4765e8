package org.hw.sml.net;

import java.util.List;
import java.util.Map;

import org.hw.forward.SimpleForward;
import org.hw.sml.tools.MapUtils;

public class Forwards {
	private static Map<String, SimpleForward> contains = MapUtils.newConcurrentHashMap();
	private List<String> ss = MapUtils.newArrayList();

	public void init() {
		for (String forward : ss) {
			start(forward);
		}
	}

	public static void start(String url) {
		if (url!=null&&url.startsWith("forward://")){
			SimpleForward simpleForward = new SimpleForward(url);
			if(contains.containsKey(simpleForward.getUrls().getPath())){
				contains.get(simpleForward.getUrls().getPath()).stop();
			}
			Thread t = new Thread(simpleForward);
			t.setName("local:"+simpleForward.getUrls().getPath());
			t.start();
			contains.put(simpleForward.getUrls().getPath(), simpleForward);
		}
	}

	public static Map<String, SimpleForward> getForwards() {
		return contains;
	}

}
