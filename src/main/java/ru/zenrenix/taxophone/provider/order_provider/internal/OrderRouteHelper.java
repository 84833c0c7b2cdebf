package ru.zenrenix.taxophone.provider.order_provider.internal;

import app.order.OrderManager;
import app.order2.Order;

import config.AppConfig;

import java.util.Date;
import java.util.List;
import java.util.Queue;

import route.AnimationStep;
import crew.Crew;
import route.Destination;

import app.util.DateParser;

import time.TimeProvider;

public class OrderRouteHelper {

    /**
     * Returns the input unchanged unless it is more than 60 000 ms behind now. Then it returns now
     * minus one minute. Example: input 10:00:00 at 10:05:00 gives 10:04:00. The input is converted
     * to local time before the comparison, and the replacement is formatted from the device clock.
     */
    public static String clampToOneMinuteAgo(String lastTimeStr) {
        Date lastTime = DateParser.parse(lastTimeStr);
        lastTime = TimeProvider.getInstance().toLocalTime(lastTime);
        Date currentTime = new Date();
        if (currentTime.getTime() - lastTime.getTime() > 1000 * 60) {
            currentTime.setTime(currentTime.getTime() - 1000 * 60);
            lastTimeStr = DateParser.format(currentTime);
        }
        return lastTimeStr;
    }

    /**
     * Null steps are skipped when summing the route time. Between routeTime and 1.25 times
     * remainingDistance, durations stay as they are and carStopTime is not added.
     */
    public static void scaleRouteSegments(Queue<AnimationStep> routeQueue, float remainingDistance, long lastStopTime) {
        if (routeQueue == null) {
            return;
        }
        long routeTime = 0;
        for (AnimationStep status : routeQueue) {
            if (status != null) {
                routeTime += status.getDuration();
            }
        }
        // Увеличение времени движения по каждому сегменту на отставание от пути
        long carStopTime = lastStopTime / (routeQueue.size() > 2 ? routeQueue.size() - 1 : 1);
        // Масштабирование маршрута (если значение routeTime меньше remainingDistance или больше его в 1.25 раза)
        if (routeTime > 0 && routeTime < remainingDistance) {
            // Example: routeTime 4000 with remainingDistance 10000 gives a factor of 3.75, so a
            // 1000 step becomes 3750 before carStopTime is added.
            float routeFactor = remainingDistance / routeTime * 1.5f;
            for (AnimationStep status : routeQueue) {
                if (status == null) {
                    continue;
                }
                status.setDuration((long) (status.getDuration() * routeFactor));
                status.setDuration(status.getDuration() + carStopTime);
            }
        } else if (routeTime > 0 && routeTime > remainingDistance * 1.25 && routeQueue.size() > 2) {
            // Example: routeTime 20000 with remainingDistance 10000 gives 0.5, halving each step.
            // This branch needs more than two steps.
            float routeFactor = remainingDistance / routeTime;
            for (AnimationStep status : routeQueue) {
                if (status == null) {
                    continue;
                }
                status.setDuration((long) (status.getDuration() * routeFactor));
                status.setDuration(status.getDuration() + carStopTime);
            }
        }
    }

    /**
     * Appends the new steps to the old crew's queue. The same queue is then scaled and handed to
     * the new crew state.
     */
    public static void mergeRouteQueues(Order currentOrder, Order newOrderInformation) {
        // Подготовим источник из которого будем извлекать данные о скорости анимации
        // Нет смысла продолжать без источника данных
        if (currentOrder == null) {
            return;
        }
        // Нет смысла продолжать без акутальных данных
        if (newOrderInformation == null) {
            return;
        }
        // Нет смысла продолжать без источника состояния автомобиля
        Crew oldCarState = currentOrder.getSourcePoint();
        if (oldCarState == null || !oldCarState.isValid()) {
            return;
        }
        // Нет смысла продолжать без приемника состояния автомобиля
        Crew newCarState = newOrderInformation.getSourcePoint();
        if (newCarState == null || !newCarState.isValid()) {
            return;
        }

        // Приемник данных маршрута
        Destination dest = newOrderInformation.getDestinationPoint();
        // Текущая очередь маршрута
        Queue<AnimationStep> routeQueue = oldCarState.getRouteQueue();
        if (dest != null) {
            List<AnimationStep> animationSteps = dest.getAnimationSteps();
            if (animationSteps != null) {
                // Добавим новые шаги маршрута в текущую очередь
                for (AnimationStep status : animationSteps) {
                    // Steps already queued are not added again, as matched by AppConfig and
                    // AnimationStep equality.
                    if (!routeQueue.contains(status)) {
                        routeQueue.offer(status);
                    }
                }
                // Зададим новому состоянию автомобиля координаты последней точки маршрута
                if (!animationSteps.isEmpty()) {
                    AnimationStep finalPoint = animationSteps.get(animationSteps.size() - 1);
                    if (finalPoint != null) {
                        // A final point with zero latitude or zero longitude is treated as having
                        // no coordinates. The car keeps its position.
                        if (finalPoint.getLatitude() != 0.0 && finalPoint.getLongitude() != 0.0) {
                            newCarState.setLatitude(finalPoint.getLatitude());
                            newCarState.setLongitude(finalPoint.getLongitude());
                        }
                    }
                }
            }
        }
        // Обновим данные маршрута в сервисе
        AppConfig.getInstance().setRouteQueue(routeQueue);
        // Масштабируем время сегментов маршрута
        scaleRouteSegments(routeQueue, 10000.0f, OrderManager.getInstance().getLastUpdateTime());
        // Запишем перемещения в состояние автомобиля
        newCarState.setRouteQueue(routeQueue);
    }
}
