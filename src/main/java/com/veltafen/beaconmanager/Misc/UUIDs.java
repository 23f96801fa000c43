/*
 * Holds a fixed lookup table from UUID strings to a pair of a label and an integer, filled once by
 * the constructor through load. getMap hands back the same HashMap object, not a copy. A caller
 * that edits the returned map therefore changes what later getMap calls on that instance return.
 * Each instance builds its own map, and iterating it follows HashMap order, not the order of the
 * put calls.
 */
package com.veltafen.beaconmanager.Misc;

import android.util.Pair;

import java.util.HashMap;
import java.util.Map;

public class UUIDs {
    /**
     * Keys are lowercase hyphenated UUID strings, and String keys match exactly, so a lookup with
     * uppercase or unhyphenated text finds nothing.
     */
    Map<String, Pair<String, Integer>> uuids = new HashMap<>();

    public UUIDs() {
        load();
    }

    public Map<String, Pair<String, Integer>> getMap() {
        return uuids;
    }

    /**
     * Each put adds one entry, and a repeated key would silently replace the earlier pair because
     * HashMap keeps one value per key. The integer half of each pair is stored as given and is
     * never read inside this class.
     */
    private void load() {
        uuids.put("bb1ea592-270e-48f4-89d1-8f8aa97684f6", new Pair<>("Luggage Tracking", 267258));
        uuids.put("dfa57aa2-7077-4f50-b2f1-663ab0da9a8f", new Pair<>("Lost& Found", 283767));
        uuids.put("569cfd1b-d0b4-46b3-9e28-8282bb345240", new Pair<>("NaviBees 1", 628423));
        uuids.put("c5271aee-425b-4244-871e-f77cf03c4ba5", new Pair<>("NaviBees 2", 447842));
        uuids.put("2d066288-d613-4ff3-bd7c-d5856c2c6d19", new Pair<>("NaviBees 3", 236837));
        uuids.put("f8bc9724-9808-42fc-98a6-2cfe54095e8a", new Pair<>("NaviBees 4", 625524));
        uuids.put("28c7a9ab-731d-4329-b405-e722109bf329", new Pair<>("NaviBees 5", 832466));
        uuids.put("79875312-9490-4d48-b051-aafb8fdae3df", new Pair<>("NaviBees 6", 825539));
        uuids.put("9360792d-bc01-49fb-96a9-2409ad6e1d19", new Pair<>("NaviBees 7", 522781));
        uuids.put("ceb5836c-fa64-41e0-b20a-867f8c0ab86b", new Pair<>("NaviBees 8", 728345));
        uuids.put("34d87416-1c4e-4344-87e6-1517ac4eee46", new Pair<>("NaviBees 9", 272242));
        uuids.put("4b242cbc-8c4c-4575-bd67-f5e59481bdb3", new Pair<>("NaviBees 10", 106284));
        uuids.put("d3accfe2-e95d-433c-bcf4-643becc5d217", new Pair<>("NaviBees 11", 232266));
        uuids.put("075cdb40-5128-45e9-b680-4b3324fc4520", new Pair<>("Red Sea Mall 12", 628424));
        uuids.put("56ef1f00-d8a8-4d5c-8b37-1e20375f2ae7", new Pair<>("Haram", 447843));
        uuids.put("fd258cbd-8aec-44cd-95de-6019fd3794d0", new Pair<>("Imam", 236838));
        uuids.put("cbff4359-1887-4faf-9a68-36f58414639f", new Pair<>("1500 order", 625525));
        uuids.put("32e2d4f4-65eb-4777-8111-0c73f650654e", new Pair<>("MTVC", 123123));
        uuids.put("2bdbce41-3877-4537-b7b9-b1d0f53d29de", new Pair<>("Reserve#1", 115644));
        uuids.put("3d8a4fad-1bfb-49c6-bdd5-46323e2bc0c1", new Pair<>("Reserve#2", 584904));
        uuids.put("4010a1a7-b695-4197-845c-be0b1374dc79", new Pair<>("Reserve#3", 129163));
        uuids.put("f7912c7f-44c3-4a67-8423-71a50fea092a", new Pair<>("Reserve#4", 434405));
        uuids.put("283ae53b-7f2e-4989-a2c4-e594f785afcd", new Pair<>("Reserve#5", 266060));
        uuids.put("3e793fbe-2f9c-4479-9bc1-19a361a7a7d6", new Pair<>("Reserve#6", 500612));
        uuids.put("5751ef0a-1fb6-4ed0-9a2e-80bd22c497da", new Pair<>("Reserve#7", 659321));
        uuids.put("290c60c7-19de-41bb-acdc-c6dc0b6bacf1", new Pair<>("Reserve#8", 596313));
        uuids.put("006cf22b-c25e-4048-ab9b-883b88f7c98c", new Pair<>("Reserve#9", 368683));
        uuids.put("12947968-7441-4752-919c-333bd7463181", new Pair<>("Reserve#10", 779502));
    }
}
