package org.hw.sml.support.json;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.hw.sml.queryplugin.ArrayJsonMapper;
import org.hw.sml.tools.MapUtils;
import org.junit.Test;

public class JsonMapperFactoryTest {
	public static class Item {
		private String name;
		private int count;
		private Date time;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public int getCount() {
			return count;
		}

		public void setCount(int count) {
			this.count = count;
		}

		public Date getTime() {
			return time;
		}

		public void setTime(Date time) {
			this.time = time;
		}
	}

	@Test
	public void beanListAndMapRoundTrip() {
		ArrayJsonMapper mapper = JsonMapperFactory.createJsonMapper();
		Item item = new Item();
		item.setName("a");
		item.setCount(3);
		item.setTime(new Date(1700000000000L));
		Item back = mapper.toObj(mapper.toJson(item), Item.class);
		assertEquals("a", back.getName());
		assertEquals(3, back.getCount());
		assertEquals(item.getTime(), back.getTime());

		List<Item> list = mapper.toArray(mapper.toJson(Arrays.asList(item, item)), Item.class);
		assertEquals(2, list.size());
		assertEquals("a", list.get(1).getName());

		Map<String, Object> map = MapUtils.newLinkedHashMap();
		map.put("k", "v");
		map.put("n", 1);
		Map<?, ?> mapBack = mapper.toObj(mapper.toJson(map), Map.class);
		assertEquals("v", mapBack.get("k"));
		assertEquals(1, ((Number) mapBack.get("n")).intValue());
	}
}
