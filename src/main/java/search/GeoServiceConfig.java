package search;

/**
 * Which address services the company searches with, and how they combine.
 */
public class GeoServiceConfig {

    public enum ProviderType {
        TAXI_MASTER,
        TAXI_MASTER_AND_YANDEX,
        TAXI_MASTER_THEN_YANDEX,
        TAXI_MASTER_AND_GOOGLE,
        TAXI_MASTER_THEN_DOUBLE_GIS,
        TM_GEO_SERVICE_AND_TAXI_MASTER,
        TAXI_MASTER_AND_DOUBLE_GIS_BY_TM,
        GOOGLE,
        YANDEX,
        DOUBLE_GIS,
        LOCAL,
        TM_GEO_SERVICE
    }
}
