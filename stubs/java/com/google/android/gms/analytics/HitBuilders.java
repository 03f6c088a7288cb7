// Stand-in for the Google Analytics hit builders (not served by a reachable registry): each
// builds the parameter map of one hit.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    protected static class HitBuilder<T extends HitBuilder> {

        private final Map<String, String> mMap = new HashMap<>();

        /**
         * Keys lack the library's leading & (its hit type key is &t), and set is package-private
         * here but public there.
         */
        @SuppressWarnings("unchecked")
        T set(String key, String value) {
            mMap.put(key, value);
            return (T) this;
        }

        public T setNewSession() {
            return set("sc", "start");
        }

        public Map<String, String> build() {
            return new HashMap<>(mMap);
        }
    }

    public static class AppViewBuilder extends HitBuilder<AppViewBuilder> {
        public AppViewBuilder() {
            set("t", "screenview");
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            set("t", "event");
        }

        public EventBuilder setCategory(String category) {
            return set("ec", category);
        }

        public EventBuilder setAction(String action) {
            return set("ea", action);
        }

        public EventBuilder setLabel(String label) {
            return set("el", label);
        }
    }
}
