/*
 * Immutable holder of the company's group options: the outer object only wraps one Options, whose
 * single flag is set at construction and read through isUseYandexMetric.
 */
package ru.zenrenix.taxophone.provider.vtm_group_provider.models;

/**
 * The current company's group options, as the server settings give them.
 */
public class VtmGroupInfo {
    private final Options options;

    public VtmGroupInfo(Options options) {
        this.options = options;
    }

    public Options getOptions() {
        return options;
    }

    public static class Options {
        private final boolean useYandexMetric;

        public Options(boolean useYandexMetric) {
            this.useYandexMetric = useYandexMetric;
        }

        public boolean isUseYandexMetric() {
            return useYandexMetric;
        }
    }
}
