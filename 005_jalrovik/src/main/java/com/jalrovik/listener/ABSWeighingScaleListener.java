/*
 * Callback that WeighingScale calls synchronously with each parsed weight event.
 */
package com.jalrovik.listener;

import com.jalrovik.event.WeighingScaleEvent;

import java.util.EventListener;

public interface ABSWeighingScaleListener extends EventListener {
    void receiveWeight(WeighingScaleEvent weighingScaleEvent);
}
