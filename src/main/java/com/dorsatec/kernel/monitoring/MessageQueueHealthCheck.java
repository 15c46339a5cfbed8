/*
 * Grades a message-bus queue by its dead and persisted counts, taken as percentages of processed
 * messages. The queue is looked up by id on each check until found, then cached, and UNKNOWN is
 * reported meanwhile.
 */
package com.dorsatec.kernel.monitoring;

import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.messaging.MessageBus;
import com.dorsatec.kernel.messaging.MessageQueue;
import com.dorsatec.utils.Utils;

public class MessageQueueHealthCheck extends HealthCheck {

    private String queueId;
    private MessageQueue queue;

    public MessageQueueHealthCheck(String service, String queueId, int badThreshold, int degradedThreshold) {
        super(service, badThreshold, degradedThreshold);
        this.queueId = queueId;
    }

    @Override
    public Health check() {
        try {
            if (queue == null)
                queue = Kernel.get(MessageBus.class).getQueue(queueId);

            if (queue == null)
                return Health.unknown(service);

            // Dividing by a double keeps fractions: 5 dead out of 200 processed is 2.5%, which is
            // BAD when badThreshold is 2. With nothing processed, any dead message gives an
            // infinite ratio and so BAD. With no dead or persisted messages, 0/0 is NaN, which
            // fails both comparisons and yields GOOD.
            double processed = queue.getProcessed();

            if (queue.getDead() / processed * 100 >= badThreshold)
                return Health.bad(service, queue.toString());

            // The BAD test uses >= while this test uses >, so a value exactly at degradedThreshold
            // stays GOOD.
            if ((queue.getPersisted() + queue.getDead()) / processed * 100 > degradedThreshold)
                return Health.degraded(service, queue.toString());

            return Health.good(service, queue.toString());
        } catch (Exception e) {
            return Health.bad(service, Utils.def(queue, "").toString() + " " + e.getMessage());
        }
    }
}
