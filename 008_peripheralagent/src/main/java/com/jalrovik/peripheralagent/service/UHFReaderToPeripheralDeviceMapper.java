/*
 * Builds UHFReaderAdapter objects by filling a new UHFReader with a reader configuration and a
 * list of tag filters and then wrapping it. convert takes all three inputs from a connect request,
 * including the tag validation interval and batch size. convertForSingleRead takes the
 * configuration and filters directly, passes -1 for both validation settings and sets the adapter
 * ID from the configuration.
 */
package com.jalrovik.peripheralagent.service;

import com.jalrovik.UHFReader;
import com.jalrovik.dtos.UHFReaderConfiguration;
import com.jalrovik.dtos.UHFTagFilter;
import com.jalrovik.peripheralagent.device.scanning.UHFReaderAdapter;
import com.jalrovik.peripheralagent.dto.uhfreader.UHFReaderConnectRequest;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class UHFReaderToPeripheralDeviceMapper {

    public UHFReaderAdapter convert(UHFReaderConnectRequest uhfReaderConnectRequest) {
        UHFReader uhfReader = new UHFReader();
        uhfReader.setUHFReaderConfiguration(uhfReaderConnectRequest.getUhfReaderConfiguration());
        // The filter list goes to the reader as the request holds it, including when it is null or
        // empty.
        uhfReader.setUHFTagFilters(uhfReaderConnectRequest.getUhfTagFilters());
        return new UHFReaderAdapter(uhfReader,
                uhfReaderConnectRequest.getWorkstationConfiguration().getTagValidationInterval(),
                uhfReaderConnectRequest.getWorkstationConfiguration().getTagValidationMaxBatchSize());
    }

    public UHFReaderAdapter convertForSingleRead(UHFReaderConfiguration uhfReaderConfiguration, List<UHFTagFilter> uhfTagFilters) {
        UHFReader uhfReader = new UHFReader();
        uhfReader.setUHFReaderConfiguration(uhfReaderConfiguration);
        uhfReader.setUHFTagFilters(uhfTagFilters);
        UHFReaderAdapter uhfReaderAdapter = new UHFReaderAdapter(uhfReader, -1, -1);
        // The configuration must be non-null here, because its peripheral device ID becomes the
        // adapter ID.
        uhfReaderAdapter.setId(uhfReaderConfiguration.getPeripheralDeviceID());
        return uhfReaderAdapter;
    }
}
