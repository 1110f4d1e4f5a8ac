/*
 * Turns attribute maps into registration records for bind fields, one kind keyed by a capability
 * name and the other by a key/value pair, each paired with a widget factory name and a
 * suitability. Both factory methods look up the string constants below as map keys and cast the
 * values they find. A missing entry becomes a null field. An entry of the wrong type fails with
 * ClassCastException.
 */
package com.im.ijc.core.api.views;

import java.util.Map;

/**
 * Helper methods related to bind fields functionality.
 */
public final class BindFieldsSupport {
    public static final String BF_LOOKUP_PATH = "Services/BindFieldsSupport";
    public static final String CAPABILITY = "capability"; //NOI18N
    public static final String WIDGET_FACTORY = "widgetFactory"; //NOI18N
    public static final String SUITABILITY = "suitability"; //NOI18N
    public static final String KEY = "key"; //NOI18N
    public static final String VALUE = "value"; //NOI18N

    private BindFieldsSupport() { }

    /**
     * The map is raw and untyped: suitability must be stored as an Integer, since a String or Long
     * there throws ClassCastException rather than being converted.
     */
    public static BindCapabilityRegistration createBindCapabilityRegistration(Map attrs) {
        String cap = (String) attrs.get(CAPABILITY);
        String fact = (String) attrs.get(WIDGET_FACTORY);
        Integer suit = (Integer) attrs.get(SUITABILITY);
        return new BindCapabilityRegistration(cap, suit, fact);
    }

    public static BindXAttributeRegistration createBindXAttributeRegistration(Map attrs) {
        String key = (String) attrs.get(KEY);
        String value = (String) attrs.get(VALUE);
        String widgetFactory = (String) attrs.get(WIDGET_FACTORY);
        Integer suit = (Integer) attrs.get(SUITABILITY);
        return new BindXAttributeRegistration(key, value, widgetFactory, suit);
    }

    public static class BindCapabilityRegistration {
        public final String capability;
        public final String widgetFactory;
        public final Integer suitability;
        public BindCapabilityRegistration(String capability, Integer suitability, String widgetFactory) {
            this.capability = capability;
            this.widgetFactory = widgetFactory;
            this.suitability = suitability;
        }
    }

    public static class BindXAttributeRegistration {
        public final String key;
        public final String value;
        public final String widgetFactory;
        public final Integer suitability;
        public BindXAttributeRegistration(String key, String value, String widgetFactory, Integer suitability) {
            this.key = key;
            this.value = value;
            this.widgetFactory = widgetFactory;
            this.suitability = suitability;
        }
        /**
         * Joins key and value with '@'; for example, key "type" and value "text" give "type@text".
         * A null key or value appears as the text null, so two registrations with null parts can
         * share an id.
         */
        public String id() {
            return key + '@' + value;
        }
    }
}
