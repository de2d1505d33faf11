/*
 * Pairs the inherited ConnectRequest data with a UHF reader configuration and a list of tag
 * filters. Only the implicit no-argument constructor exists, so both stay null until set.
 */
package com.jalrovik.peripheralagent.dto.uhfreader;

import com.jalrovik.dtos.UHFReaderConfiguration;
import com.jalrovik.dtos.UHFTagFilter;
import com.jalrovik.peripheralagent.dto.ConnectRequest;

import java.util.List;

public class UHFReaderConnectRequest extends ConnectRequest {

    private UHFReaderConfiguration uhfReaderConfiguration;

    private List<UHFTagFilter> uhfTagFilters;

    public UHFReaderConfiguration getUhfReaderConfiguration() {
        return uhfReaderConfiguration;
    }

    public void setUhfReaderConfiguration(UHFReaderConfiguration uhfReaderConfiguration) {
        this.uhfReaderConfiguration = uhfReaderConfiguration;
    }

    public List<UHFTagFilter> getUhfTagFilters() {
        return uhfTagFilters;
    }

    /**
     * Keeps the caller's list itself, so later changes to that list show through the getter.
     */
    public void setUhfTagFilters(List<UHFTagFilter> uhfTagFilters) {
        this.uhfTagFilters = uhfTagFilters;
    }
}
