/*
 * Pairs one console message with its type, which ConsoleAdapter maps to a text colour.
 */
package com.veltafen.beaconmanager.Console;

class consoleObject {

    enum Type{ERROR,INFO,WARNING};
    public String msg;
    public Type type;

    public consoleObject(String msg,Type type){

        this.type = type;
        this.msg = msg;
    }
}
