/*
 * Single-method callback for GPI changes, so a method reference such as gpiEvents::add fits it.
 */
package com.jalrovik.listener.gpio;

@FunctionalInterface
public interface ABSGPIChangeListener {

    public void stateGPIChanged(ABSGPIChangeEvent event);
}
