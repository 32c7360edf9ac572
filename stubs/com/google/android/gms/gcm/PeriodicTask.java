/* Stand-in for Play services' PeriodicTask: a task the GcmNetworkManager runs every period. */
package com.google.android.gms.gcm;

public class PeriodicTask {

    private final String tag;
    private final String serviceName;
    private final long periodSeconds;

    private PeriodicTask(Builder b) {
        tag = b.tag;
        serviceName = b.service.getName();
        periodSeconds = b.period;
    }

    public String getTag() {
        return tag;
    }

    public String getServiceName() {
        return serviceName;
    }

    public long getPeriod() {
        return periodSeconds;
    }

    public static class Builder {
        private String tag;
        private Class<? extends GcmTaskService> service;
        private long period;

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setService(Class<? extends GcmTaskService> service) {
            this.service = service;
            return this;
        }

        public Builder setPeriod(long seconds) {
            this.period = seconds;
            return this;
        }

        public PeriodicTask build() {
            return new PeriodicTask(this);
        }
    }
}
