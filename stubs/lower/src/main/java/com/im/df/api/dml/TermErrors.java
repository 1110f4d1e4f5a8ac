/* Stand-in for the absent data framework (com.im.df): only the members the IJC core module calls. */
package com.im.df.api.dml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The problems found by {@link DFTermExpression#validate}. */
public final class TermErrors {

    public static final TermErrors NONE = new TermErrors(Collections.<String>emptyList());

    private final List<String> messages;

    public TermErrors(List<String> messages) {
        this.messages = Collections.unmodifiableList(new ArrayList<>(messages));
    }

    public boolean hasErrors() {
        return !messages.isEmpty();
    }

    public List<String> getMessages() {
        return messages;
    }

    @Override
    public String toString() {
        return String.join("; ", messages);
    }
}
