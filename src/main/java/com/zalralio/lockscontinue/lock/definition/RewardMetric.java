/*
 * Names the two measures a reward rule can grade on, each with a string id used in JSON and NBT;
 * fromId throws on any id it does not know.
 */
package com.zalralio.lockscontinue.lock.definition;

public enum RewardMetric {
    MISTAKES_USED("mistakes_used"), TIME_TICKS("time_ticks");
    private final String id;
    RewardMetric(String id) { this.id = id; }
    public String id() { return id; }
    public static RewardMetric fromId(String id) {
        for (RewardMetric metric : values()) if (metric.id.equals(id)) return metric;
        throw new IllegalArgumentException("unknown reward metric " + id);
    }
}
