/*
 * Carries one parsed scale reading: raw and formatted message, weight, decimal count, stability
 * flag, optional sequence number, and any parse error. WeighingScale fills it field by field
 * before handing it to the listener.
 */
package com.jalrovik.event;

import com.jalrovik.exceptions.WeightFormatException;

public class WeighingScaleEvent extends DeviceEvent {
	private double weight = 0;
	private int numberOfDecimals = 0;
	/**
	 * Defaults to true; WeighingScale sets it false only when the verify string check fails.
	 */
	private boolean stable = true;
	/**
	 * Stays null when no sequence range is configured or the message is too short for it.
	 */
	private String sequenceNumber = null;
	/**
	 * Non-null only when parsing failed, in which case weight and numberOfDecimals are left at 0.
	 */
	private WeightFormatException weightFormatException;

	public WeighingScaleEvent(Object source) {
		super(source);
	}

    @SuppressWarnings("unused")
	public double getWeight() {
        return weight;
    }

    public void setWeight(double newWeight) {
        weight = newWeight;
    }

    @SuppressWarnings("unused")
	public int getNumberOfDecimals() {
        return numberOfDecimals;
    }

    public void setNumberOfDecimals(int numberOfDecimals) {
        this.numberOfDecimals = numberOfDecimals;
    }

	@SuppressWarnings("unused")
	public String getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(String newSequenceNumber) {
        sequenceNumber = newSequenceNumber;
    }

    @SuppressWarnings("unused")
	public WeightFormatException getWeightFormatException() {
        return weightFormatException;
    }

    public void setWeightFormatException(WeightFormatException weightFormatException) {
        this.weightFormatException = weightFormatException;
    }

	@SuppressWarnings("unused")
	public boolean isStable() {
        return stable;
    }

    public void setStable(boolean stable) {
        this.stable = stable;
    }
}
