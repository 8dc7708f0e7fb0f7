/*
 * Stand-in for the platform's ArInitializer.
 */
package kd.sdk.fi.ar;

public class ArInitializer {
}
