package com.veltafen.beaconmanager.APIs.ResponseModels;

/**
 * One entry of GetUserUUIDSResponse's "UUID" list; nothing reads its fields.
 */
public class GetUserUUIDModel {
}
