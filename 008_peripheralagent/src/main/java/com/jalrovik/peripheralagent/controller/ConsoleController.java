/*
 * Serves the agent's browser console. GET /console fills a Spring MVC model with the debug flag,
 * the devices in use split by adapter type, a log date range and the build version, then returns
 * the console view. POST /console runs at most one action chosen by request parameters (reconnect
 * a UHF reader, toggle debug logging, shut down or restart) and then redirects back to GET. With
 * no recognized parameter, POST just renders the page. A separate POST streams a zipped log
 * archive for a requested date. Both the devices shown and the devices acted on come from the
 * shared map held by PeripheralDevicesManager.
 */
package com.jalrovik.peripheralagent.controller;

import com.jalrovik.peripheralagent.ApplicationPowerService;
import com.jalrovik.peripheralagent.PeripheralAgentApplication;
import com.jalrovik.peripheralagent.device.PeripheralDevice;
import com.jalrovik.peripheralagent.device.scanning.TCPDeviceAdapter;
import com.jalrovik.peripheralagent.device.scanning.UHFReaderAdapter;
import com.jalrovik.peripheralagent.device.serialdevice.BarcodeReaderAdapter;
import com.jalrovik.peripheralagent.device.serialdevice.ChipcodeReaderAdapter;
import com.jalrovik.peripheralagent.device.serialdevice.WeighingScaleAdapter;
import com.jalrovik.peripheralagent.dto.ClientConnectionDetails;
import com.jalrovik.peripheralagent.log.LogConfiguration;
import com.jalrovik.peripheralagent.service.LogDownloaderService;
import com.jalrovik.peripheralagent.service.PeripheralDevicesManager;
import com.jalrovik.peripheralagent.util.Constants;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.InputStreamResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;

@Controller
public class ConsoleController {

	@Autowired
	private ApplicationPowerService applicationPowerService;
	@Autowired
	private LogConfiguration logConfiguration;
	@Autowired
	private PeripheralDevicesManager peripheralDevicesManager;
	@Autowired
	private LogDownloaderService logDownloaderService;

	@GetMapping(path = "/console")
	public String doGet(Model model, HttpServletRequest request) {
		createResponse(model);
		return Constants.CONSOLE;
	}

	/**
	 * The root path only redirects, so every page render goes through doGet and its fresh model.
	 */
	@GetMapping(path = "/")
	public String getEmpty() {
		return Constants.REDIRECT + Constants.CONSOLE;
	}

	@PostMapping(path = "/console")
	public String doPost(final Model model, final HttpServletRequest request, final HttpServletResponse response)
			throws IOException {
		// When no action parameter is present, the page is rendered directly and no redirect is
		// sent.
		if (!doActionsBasedOnParameters(model, request)) {
			return doGet(model, request);
		}
		// Redirecting to GET /console after an action means a browser refresh reloads the page
		// instead of resubmitting the action.
		response.sendRedirect(request.getContextPath() + "/console");
		createResponse(model);
		return Constants.CONSOLE;
	}

	@PostMapping(path = Constants.DOWNLOAD_LOGS)
	public ResponseEntity<Resource> downloadLogs(final Model model, final HttpServletRequest request)
			throws IOException {
		// The date string is passed to the downloader unparsed. Checking its format and range is
		// left to LogDownloaderService.
		final String logsDate = request.getParameter(Constants.PARAMETER_REQUEST_LOGS_DATE);
		final File zipArchive = logDownloaderService.downloadLogsArchive(logsDate);
		// The archive's file name becomes the download name, and its current length becomes
		// Content-Length. The body streams straight from the file.
		return ResponseEntity.ok().header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=" + zipArchive.getName())
				.contentLength(zipArchive.length())
				.contentType(MediaType.APPLICATION_OCTET_STREAM)
				.body(new InputStreamResource(new FileInputStream(zipArchive)));
	}

	/**
	 * Reloading is just a redirect to the console, whose GET reads the device map again.
	 */
	@PostMapping(path = Constants.RELOAD_CONNECTED_DEVICES)
	public String reloadConnectedDevices(Model model, HttpServletRequest request) {
		return getEmpty();
	}

	/**
	 * The parameters are checked in a fixed order: reader ID, debug mode, shutdown, then restart.
	 * Only the first one present is acted on, and the method returns true. If none is present, it
	 * returns false. Only the presence of debug, shutdown and restart matters, not their values.
	 */
	private boolean doActionsBasedOnParameters(Model model, HttpServletRequest request) {
		final String reconnectReaderActionParameter = request.getParameter(Constants.PARAMETER_REQUEST_READER_ID);
		if (reconnectReaderActionParameter != null) {
			reconnectReader(request);
			return true;
		}
		final String changeDebugModeActionParameter = request.getParameter(Constants.PARAMETER_REQUEST_DEBUG_MODE);
		if (changeDebugModeActionParameter != null) {
			toggleDebugMode(model);
			return true;
		}
		if (request.getParameter(Constants.PARAMETER_REQUEST_SHUTDOWN) != null) {
			applicationPowerService.initializeShutdown(Constants.SHUTDOWN_NORMAL);
			return true;
		}
		if (request.getParameter(Constants.PARAMETER_REQUEST_RESTART) != null) {
			applicationPowerService.initializeRestart();
			return true;
		}

		return false;
	}

	private void reconnectReader(HttpServletRequest request) {
		// A missing or non-numeric reader ID makes Long.parseLong throw NumberFormatException.
		final long uhfReaderConfigurationID = Long.parseLong(request.getParameter(Constants.PARAMETER_REQUEST_READER_ID));
		// Only the first UHF reader adapter whose configuration ID matches is marked for
		// reconnect. If none matches, nothing happens. The reconnect itself is left to the
		// reader's connection monitoring task.
		peripheralDevicesManager.getPeripheralDevicesInUse().entrySet().stream().map(Map.Entry::getKey)
				.filter(UHFReaderAdapter.class::isInstance)
				.map(UHFReaderAdapter.class::cast)
				.filter(uhfReader -> uhfReader.getUhfReader().getUHFReaderConfiguration().getUhfReaderConfigurationID()
						== uhfReaderConfigurationID)
				.findFirst().ifPresent(uhfReaderAdapterToRestart -> uhfReaderAdapterToRestart.getUhfReader().getConnectionMonitoringTask().markForReconnect());
	}

	private void toggleDebugMode(Model model) {
		// Each call flips the current value, so two toggle posts restore the original setting.
		logConfiguration.setDebugFromUIConsoleChecked(!logConfiguration.isDebugFromUIConsoleChecked());
		model.addAttribute("debugChecked", logConfiguration.isDebugFromUIConsoleChecked());
	}

	/**
	 * Copies into a new map the entries whose device is an instance of the given class, subclasses
	 * included. The result is a snapshot, so later changes to the live map do not show in it.
	 */
	private Map<PeripheralDevice, ClientConnectionDetails> filterDevicesByType(
			ConcurrentMap<PeripheralDevice, ClientConnectionDetails> allPeriphDevices, Class<?> peripheralDeviceClazz) {
		return allPeriphDevices.entrySet().stream().filter(e -> peripheralDeviceClazz.isInstance(e.getKey()))
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
	}

	private void createResponse(Model model) {
		model.addAttribute("debugChecked", logConfiguration.isDebugFromUIConsoleChecked());

		// The full live map and five filtered copies of it are all put in the model. A device that
		// is none of the listed adapter types appears only in peripheralDevicesInUse.
		ConcurrentMap<PeripheralDevice, ClientConnectionDetails> peripheralDevicesInUse = peripheralDevicesManager.getPeripheralDevicesInUse();
		model.addAttribute("peripheralDevicesInUse", peripheralDevicesInUse);
		model.addAttribute("barcodeReaders", filterDevicesByType(peripheralDevicesInUse, BarcodeReaderAdapter.class));
		model.addAttribute("chipcodeReaders", filterDevicesByType(peripheralDevicesInUse, ChipcodeReaderAdapter.class));
		model.addAttribute("weighingScales", filterDevicesByType(peripheralDevicesInUse, WeighingScaleAdapter.class));
		model.addAttribute("uhfReaders", filterDevicesByType(peripheralDevicesInUse, UHFReaderAdapter.class));
		model.addAttribute("tcpDevices", filterDevicesByType(peripheralDevicesInUse, TCPDeviceAdapter.class));

		// Offers the log picker a range from one month before today up to today.
		model.addAttribute("logsMinDate", LocalDate.now().minusMonths(1));
		model.addAttribute("logsMaxDate", LocalDate.now());

		// Reads Implementation-Version from the package manifest. The value is null when the
		// classes are not loaded from a jar that declares it.
		model.addAttribute("version", PeripheralAgentApplication.class
				.getPackage()
				.getImplementationVersion());
	}

}
