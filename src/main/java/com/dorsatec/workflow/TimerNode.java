/*
 * A time-based node that holds a period string. Starting it does nothing, it never counts as a
 * target, and it always audits on "end". The trigger methods turn the period into
 * pseudo-milliseconds or into a timestamp relative to now.
 */
package com.dorsatec.workflow;

import com.dorsatec.DocumentModel;
import com.dorsatec.utils.DateUtils;
import com.dorsatec.utils.TimePeriod;

public class TimerNode extends WorkflowNode {
    private String time;

    public TimerNode(String id, String time) {
        setId(id);
        this.time = time;
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    @Override
    public String getAuditOn() {
        return "end";
    }

    @Override
    public void start(DocumentModel doc) {
        // pass thru
    }

    @Override
    public boolean isTarget() {
        return false;
    }


    public long getTrigger() {
        return new TimePeriod(time).getPsuedoMillis();
    }

    public long getTriggerTimestamp() {
        // Prefixing a minus sign negates the period, so the result is the current time moved back
        // by it.
        return new TimePeriod("-" + time).addTo(DateUtils.now()).getTime();
    }

    public boolean isDurationBased() {
        // The node is duration-based when the string parses as a TimePeriod, and any exception
        // from parsing yields false.
        try {
            new TimePeriod(time);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "Timer[" + getId().substring(0, 8) + "," + time + "]";
    }
}
