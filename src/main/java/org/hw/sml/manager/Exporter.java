package org.hw.sml.manager;

public class Exporter {

	/**
	 * Header description "pn1:hn1,pn2:hn2": data keys and their header texts; an entry without
	 * ":" uses the key as its header.
	 */
	public static class HeaderTitle {
		public String[] pns;
		public String[] hns;

		public HeaderTitle(String headerTitle) {
			// Example: "id:No.,name" gives pns [id, name] and hns [No., name].
			String[] items = headerTitle.split(",");
			pns = new String[items.length];
			hns = new String[items.length];
			for (int i = 0; i < items.length; i++) {
				// Limit 2 keeps later colons in the header text; only the key is trimmed.
				String[] ph = items[i].split(":", 2);
				pns[i] = ph[0].trim();
				hns[i] = ph.length > 1 ? ph[1] : pns[i];
			}
		}

		public static String toHeaderTitleStr(String[] pns, String[] hns) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < pns.length; i++) {
				if (i > 0) {
					sb.append(",");
				}
				// Commas in header texts become spaces so the string splits back into the same
				// entries; colons are kept.
				sb.append(pns[i]).append(":").append(hns[i].replace(",", " "));
			}
			return sb.toString();
		}
	}
}
