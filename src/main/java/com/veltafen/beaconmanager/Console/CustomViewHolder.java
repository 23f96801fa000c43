/*
 * Declares an empty package-private class with no members.
 */
package com.veltafen.beaconmanager.Console;

class CustomViewHolder {

}
