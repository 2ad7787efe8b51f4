/*
 * Stand-in for SmartLocation's LocationAccuracy (io.nlopez.smartlocation), which no registry serves:
 * how exact the fixes are asked to be. The stand-in carries it in LocationParams; its provider is
 * picked by what is enabled.
 */
package io.nlopez.smartlocation.location.config;

public enum LocationAccuracy {
    MEDIUM
}
