/*
 * Wraps another handler and passes a message on only when its headers satisfy a filter. The filter
 * comes from the event string: in the form name(expression), the name becomes the event, and the
 * expression is interpolated with system properties and then looked up in Message.FILTERS. Without
 * parentheses no filter is set and every message passes, while an expression with no registered
 * filter rejects every message. stop destroys the delegate through the kernel.
 */
package com.dorsatec.kernel.messaging.handlers;

import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.messaging.Message;
import com.dorsatec.kernel.messaging.MessageHandler;
import com.dorsatec.kernel.service.Stop;
import com.dorsatec.utils.Utils;

import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MatchingMessageHandler implements MessageHandler {

    private static final Logger log = LoggerFactory.getLogger(MatchingMessageHandler.class);
    protected Predicate<Map<String,Object>> expression;
    /**
     * Both groups are greedy, so for a(b)(c) the event is a(b) and the expression is c.
     */
    private Pattern pattern = Pattern.compile("(.*)\\((.*)\\)");
    private MessageHandler delegate;
    private String expr;
    private String event;


    public MatchingMessageHandler(String event,MessageHandler delegate) {

        Matcher m = pattern.matcher(event);

        // For order.created( region = eu ), the event is order.created and the expression is
        // region = eu after trimming.
        if (m.matches()) {
            this.event = m.group(1).trim();
            String expr = m.group(2).trim();
            this.expr = Utils.interpolate(expr,System.getProperties());
            expression = Message.FILTERS.get(this.expr);
            if (expression == null) {
                expression = h -> false;
            }
        } else {
            this.event = event;
        }

        this.delegate = delegate;
    }

    public String getEvent() {
        return event;
    }

    public boolean matches(Message message) {

        if (expression == null)
            return true;
        // The filter sees only the message headers, not the rest of the message.
        boolean val = expression.test(message.getHeaders());
        if (log.isTraceEnabled())
            log.trace("{} matches {}  = {}", this, message.getHeaders(), val);
        return val;
    }

    @Override
    public void handle(Message msg) {
        if (matches(msg)) {
            delegate.handle(msg);
        }
    }

    public MessageHandler getDelegate() {
        return delegate;
    }

    @Stop
    public void stop() {
        Kernel.destroy(delegate);
    }

    @Override
    public String toString() {
        // expr is null when the event had no parentheses.
        return "Filter["+expr+","+delegate+"]";
    }

}
