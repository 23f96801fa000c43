package com.veltafen.beaconmanager.APIs.ResponseModels;

import com.veltafen.beaconmanager.APIs.ResponseErrorHandler;

/**
 * The answer to configSuccess; its caller reads nothing of it.
 */
public class ConfigSuccessResponce extends ResponseErrorHandler {
}
