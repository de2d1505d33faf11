/*
 * Turns serial device configurations from connect requests into PeripheralDevice adapters that
 * wrap BarcodeReader, ChipcodeReader or WeighingScale objects. convert handles one multi-read
 * device using the workstation's tag validation settings, while convertForSingleRead maps every
 * serial configuration of a single-read request with both settings at -1. Both paths go through
 * convertSerialDeviceConfiguration, which sets the operating mode on the configuration and picks a
 * builder by device type. Each builder copies port settings into a new SerialDevice, creates the
 * device, wraps it in an adapter and sets the adapter id from the configuration.
 */
package com.jalrovik.peripheralagent.service;

import com.jalrovik.device.BarcodeReader;
import com.jalrovik.device.ChipcodeReader;
import com.jalrovik.device.ChipcodeReaderFactory;
import com.jalrovik.device.OperatingMode;
import com.jalrovik.device.SerialDevice;
import com.jalrovik.device.WeighingScale;
import com.jalrovik.peripheralagent.device.PeripheralDevice;
import com.jalrovik.peripheralagent.device.serialdevice.AbstractSerialDeviceAdapter;
import com.jalrovik.peripheralagent.device.serialdevice.BarcodeReaderAdapter;
import com.jalrovik.peripheralagent.device.serialdevice.ChipcodeReaderAdapter;
import com.jalrovik.peripheralagent.device.serialdevice.WeighingScaleAdapter;
import com.jalrovik.peripheralagent.dto.SingleReadDevicesRequest;
import com.jalrovik.peripheralagent.dto.serialdevice.SerialDeviceConfiguration;
import com.jalrovik.peripheralagent.dto.serialdevice.SerialDeviceConnectRequest;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class SerialDeviceToPeripheralDeviceMapper {

    /**
     * Takes the tag validation interval and maximum batch size from the request's workstation
     * configuration, and always uses OperatingMode.MULTI.
     */
    public PeripheralDevice convert(SerialDeviceConnectRequest serialDeviceConnectRequest) {
        SerialDeviceConfiguration serialDeviceConfiguration = serialDeviceConnectRequest.getSerialDeviceConfiguration();
        long tagValidationInterval = serialDeviceConnectRequest.getWorkstationConfiguration().getTagValidationInterval();
        long tagValidationMaxBatchSize = serialDeviceConnectRequest.getWorkstationConfiguration().getTagValidationMaxBatchSize();
        return convertSerialDeviceConfiguration(serialDeviceConfiguration, OperatingMode.MULTI, tagValidationInterval,
                tagValidationMaxBatchSize);
    }

    /**
     * Passes -1 for both validation values for every device. A null serial device list throws
     * NullPointerException here, so callers must check it first, as
     * SingleReadDevicesToPeripheralDevicesMapper does.
     */
    public List<PeripheralDevice> convertForSingleRead(SingleReadDevicesRequest singleReadDevicesRequest) {
        return singleReadDevicesRequest.getSerialDevices().stream()
                .map(serialDeviceConfiguration -> convertSerialDeviceConfiguration(serialDeviceConfiguration, OperatingMode.SINGLE,
                        -1L, -1L))
                .collect(Collectors.toList());
    }

    private PeripheralDevice convertSerialDeviceConfiguration(SerialDeviceConfiguration serialDeviceConfiguration,
                                                              OperatingMode operatingMode, long tagValidationInterval,
                                                              long tagValidationMaxBatchSize) {
        // This changes the configuration object the caller passed in. The barcode and chipcode
        // builders read the mode back through getOperatingMode, so it must be set before the
        // switch.
        serialDeviceConfiguration.setOperatingMode(operatingMode);
        AbstractSerialDeviceAdapter adapter;
        // A null device type throws NullPointerException from the enum switch.
        switch (serialDeviceConfiguration.getDeviceType()) {
            case BAR:
                adapter = buildPeripheralDeviceForBarcodeReader(serialDeviceConfiguration, tagValidationInterval, tagValidationMaxBatchSize);
                break;
            case CHP:
                adapter = buildPeripheralDeviceForChipcodeReader(serialDeviceConfiguration, tagValidationInterval, tagValidationMaxBatchSize);
                break;
            case WEI:
                adapter = buildPeripheralDeviceForWeighingScale(serialDeviceConfiguration);
                break;
            default:
                // Any other device type value is rejected here.
                throw new IllegalArgumentException("Device type not implemented yet");
        }
        return adapter;
    }

    private BarcodeReaderAdapter buildPeripheralDeviceForBarcodeReader(SerialDeviceConfiguration barcodeReader,
                                                                       long tagValidationInterval,
                                                                       long tagValidationMaxBatchSize) {
        // Readers get only brand, name, line settings and the two end characters. The init, verify
        // and weight fields stay unset.
        SerialDevice serialDevice = new SerialDevice();
        serialDevice.setBrandtype(barcodeReader.getBrand());
        serialDevice.setName(barcodeReader.getName());
        serialDevice.setBaudrate(barcodeReader.getBaudRate());
        serialDevice.setParity(barcodeReader.getParity());
        serialDevice.setDatabits(barcodeReader.getDataBits());
        serialDevice.setStopbits(barcodeReader.getStopBits());
        serialDevice.setEndchar1(barcodeReader.getEndChar1());
        serialDevice.setEndchar2(barcodeReader.getEndChar2());

        // The COM port and operating mode go to the reader constructor rather than into
        // SerialDevice.
        BarcodeReader newBarcodeReader = new BarcodeReader(barcodeReader.getComPort(), serialDevice, barcodeReader.getOperatingMode());
        // The adapter receives the validation interval and batch size, which are -1 on the
        // single-read path.
        BarcodeReaderAdapter barcodeReaderAdapter = new BarcodeReaderAdapter(newBarcodeReader, tagValidationInterval, tagValidationMaxBatchSize);
        barcodeReaderAdapter.setId(barcodeReader.getPeripheralDeviceID());
        return barcodeReaderAdapter;
    }

    private ChipcodeReaderAdapter buildPeripheralDeviceForChipcodeReader(SerialDeviceConfiguration chipcodeReader,
                                                                         long tagValidationInterval,
                                                                         long tagValidationMaxBatchSize) {
        var serialDevice = new SerialDevice();
        serialDevice.setBrandtype(chipcodeReader.getBrand());
        serialDevice.setName(chipcodeReader.getName());
        serialDevice.setBaudrate(chipcodeReader.getBaudRate());
        serialDevice.setParity(chipcodeReader.getParity());
        serialDevice.setDatabits(chipcodeReader.getDataBits());
        serialDevice.setStopbits(chipcodeReader.getStopBits());
        serialDevice.setEndchar1(chipcodeReader.getEndChar1());
        serialDevice.setEndchar2(chipcodeReader.getEndChar2());

        // The chipcode reader comes from ChipcodeReaderFactory.create, unlike the barcode reader,
        // which is constructed directly.
        ChipcodeReader newChipcodeReader = ChipcodeReaderFactory.create(chipcodeReader.getComPort(), serialDevice, chipcodeReader.getOperatingMode());
        ChipcodeReaderAdapter chipcodeReaderAdapter = new ChipcodeReaderAdapter(newChipcodeReader, tagValidationInterval, tagValidationMaxBatchSize);
        chipcodeReaderAdapter.setId(chipcodeReader.getPeripheralDeviceID());
        return chipcodeReaderAdapter;
    }

    private WeighingScaleAdapter buildPeripheralDeviceForWeighingScale(SerialDeviceConfiguration weighingScale) {
        var serialDevice = new SerialDevice();
        serialDevice.setBrandtype(weighingScale.getBrand());
        serialDevice.setName(weighingScale.getName());
        serialDevice.setBaudrate(weighingScale.getBaudRate());
        serialDevice.setParity(weighingScale.getParity());
        serialDevice.setDatabits(weighingScale.getDataBits());
        serialDevice.setStopbits(weighingScale.getStopBits());
        // Scales also get the init string and characters, the verify string and position, and the
        // weight parsing fields, none of which the reader builders set.
        serialDevice.setInitstring(weighingScale.getInitString());
        serialDevice.setInitchar1(weighingScale.getInitChar1());
        serialDevice.setInitchar2(weighingScale.getInitChar2());
        serialDevice.setInitchar3(weighingScale.getInitChar3());
        serialDevice.setVerifystring(weighingScale.getVerifyString());
        serialDevice.setVerifyposition(weighingScale.getVerifyPosition());
        serialDevice.setEndchar1(weighingScale.getEndChar1());
        serialDevice.setEndchar2(weighingScale.getEndChar2());
        serialDevice.setWeightposition(weighingScale.getWeightPosition());
        serialDevice.setWeightstringsize(weighingScale.getWeightStringSize());
        serialDevice.setWeightdecimals(weighingScale.getWeightDecimals());

        // Neither the operating mode nor any tag validation value is passed on, so for scales
        // those inputs have no effect.
        var newWeighingScale = new WeighingScale(weighingScale.getComPort(), serialDevice);
        var weighingScaleAdapter = new WeighingScaleAdapter(newWeighingScale);
        weighingScaleAdapter.setId(weighingScale.getPeripheralDeviceID());
        return weighingScaleAdapter;
    }
}
