/*
 * Computes a preliminary order cost synchronously. The request object is serialized to JSON,
 * extended with requirement values, and sent through ApiClient. A successful reply is parsed into
 * OrderPreliminaryInfo, stored in OrderManager and returned. Server codes that ApiErrorCheck
 * recognizes are rethrown as ApiErrorCheck, and every other failure ends in
 * CostCalculationException.
 */
package ru.zenrenix.taxophone.provider.order_provider.internal;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.lang.reflect.Modifier;

import retrofit2.Response;

import app.order.OrderManager;
import app.order2.PreliminaryOrder;

import logging.ErrorReporter;

import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryCostRequest;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;

import settings.AppSettings;

import api.ApiClient;

import errors.ApiErrorCheck;

public class PreliminaryCostCalculator {

  //исключения расчета предварительной стоимости
  public static class CostCalculationServerException extends IOException {}
  public static class CostCalculationException extends IOException {}

  //предварительный расчет стоимости заказа, выполняется синхронно
  public static OrderPreliminaryInfo calculatePreliminaryCost(OrderPreliminaryCostRequest orderPreliminaryRequest, PreliminaryOrder order) throws IOException {
    final String accessToken = AppSettings.getInstance().getToken();

    //в запросе на расчет стоимости заказа надо добавить признак, надо ли считать время подачи или нет
    boolean needEstimatedSourceTime = order == null && orderPreliminaryRequest.isDepartureExists();
    orderPreliminaryRequest.setNeedEstimatedSourceTime(needEstimatedSourceTime);

    JsonObject orderInJson = null;
    try {
      Gson gson = new Gson();
      // Serializing with a plain Gson and parsing the text back yields a JSON tree that
      // requirements can be added to. A parse failure is logged and leaves orderInJson null, which
      // leads to CostCalculationException below.
      JsonElement element = JsonParser.parseString(gson.toJson(orderPreliminaryRequest));
      if(null != element) {
        orderInJson = (JsonObject) element;
        // Requirements come from the given order, or from the current crew requirements when order
        // is null, and are placed under "attribute_values".
        orderInJson = OrderRemoteHelper.addRequirementsToJson(orderInJson,
                order != null ? OrderRemoteHelper.buildOrderRequirements(order) : OrderRemoteHelper.getCurrentCrewRequirements(),
                "attribute_values", null, false, false);
      }
    }catch (JsonParseException | IllegalStateException e){
      // ошибка парсинга
      ErrorReporter.getInstance().logException(e);
    }

    if (orderInJson == null) {
      ErrorReporter.getInstance().logError(PreliminaryCostCalculator.class, "расчет предварительной стоимости", "невозможно произвести расчет стоимости, нет необходимых параметров");
      throw new CostCalculationException();
    }

    //вызов метода для расчета стоимости синхронно API
    Response<JsonObject> response = ApiClient.getInstance()
            .calculateCost(accessToken, orderInJson);

    // A code of 0 returns the parsed info. An ApiErrorCheck code escapes through its own catch,
    // which sits before the generic catch so it is not logged and swallowed. A null response, a
    // null body, any other nonzero code or any other exception falls through to the final throw,
    // and exceptions are logged first.
    if (response != null) {
      try {
        JsonObject responseBody = response.body();
        if (responseBody != null) {
          int serverResponseCode = responseBody.get("code").getAsInt();

          if (serverResponseCode == 0) {
            JsonObject jsonObject = responseBody.get("data").getAsJsonObject();

            //преобразуем json в объект спомощью GSON
            final Gson preliminaryCostResultGson = new GsonBuilder().excludeFieldsWithModifiers(
                    Modifier.STATIC,
                    Modifier.FINAL,
                    Modifier.TRANSIENT
            )
                    .create();
            // Uses the same exclusion setup as the order-state parsing, so final fields of
            // OrderPreliminaryInfo are skipped along with static and transient ones.
            final OrderPreliminaryInfo result = preliminaryCostResultGson.fromJson(jsonObject, OrderPreliminaryInfo.class);
            // The result is stored in OrderManager before it is returned, so both see the same
            // object.
            OrderManager.getInstance().setPreliminaryInfo(result);
            return result;
          } else if (ApiErrorCheck.isApiError(serverResponseCode)){
            throw new ApiErrorCheck();
          }
        } else {
          throw new CostCalculationException();
        }
      } catch (ApiErrorCheck e) {
        throw e;
      } catch (Exception e) {
        ErrorReporter.getInstance().logException(e);
      }
    }

    // Reached by every path that neither returned a result nor rethrew ApiErrorCheck.
    throw new CostCalculationException();
  }
}
