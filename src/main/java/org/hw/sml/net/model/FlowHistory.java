/*
 * Accumulates up and down amounts in an LRU cache whose key is the current time formatted with
 * format, so everything added during one time bucket sums into a single entry.
 */
package org.hw.sml.net.model;

import org.hw.sml.manager.support.queue.LRUCache;
import org.hw.sml.tools.DateTools;

public class FlowHistory extends LRUCache<Long> {

    private String format;

    public FlowHistory() {
    }


    public FlowHistory(int maxHeath) {
        super(maxHeath);
    }

    public void addUp(int up) {
        String key = DateTools.getFormatTime(DateTools.date(), format);
        // A key not yet present starts from 0, and up and down add into the same bucket total.
        Long l = super.get(key);
        if (l == null)
            l = 0L;
        l += up;
        put(key, l);
    }

    public void addDown(int down) {
        String key = DateTools.getFormatTime(DateTools.date(), format);
        Long l = super.get(key);
        if (l == null)
            l = 0L;
        l += down;
        put(key, l);
    }

}
