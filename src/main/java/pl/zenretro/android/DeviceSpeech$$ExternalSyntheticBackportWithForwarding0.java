/*
 * Declares an empty public final class with no fields or methods.
 */
package pl.zenretro.android;

public final class DeviceSpeech$$ExternalSyntheticBackportWithForwarding0 {
}
