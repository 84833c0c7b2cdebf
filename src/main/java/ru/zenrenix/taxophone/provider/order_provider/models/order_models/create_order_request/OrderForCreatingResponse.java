package ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request;

import com.google.gson.annotations.SerializedName;

import response.BaseResponse;

/**
 * The order server's answer to a new order: code 0 with the order's id, or a refusal whose data
 * tells what was wrong and whether the order may be sent again once it is fixed.
 */
public class OrderForCreatingResponse extends BaseResponse {

    public enum ErrorSource {
        @SerializedName("attributes") ATTRIBUTES,
        @SerializedName("client") CLIENT,
        @SerializedName("crew_group") CREW_GROUP,
        @SerializedName("destination_address") DESTINATION_ADDRESS,
        @SerializedName("source_address") SOURCE_ADDRESS,
        @SerializedName("source_time") SOURCE_TIME
    }

    public static class Data {
        @SerializedName("order_id")
        Long orderId;
        public String message;
        @SerializedName("can_create_order")
        public boolean canCreateOrder;
        @SerializedName("error_source")
        public ErrorSource errorSource;
    }

    public Data data;

    public Long getOrderId() {
        return data == null ? null : data.orderId;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
