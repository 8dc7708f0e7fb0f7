/*
 * Stand-in for the platform SDK's SdkDeprecated marker: flags SDK members kept for old callers.
 */
package kd.sdk.annotation;

public @interface SdkDeprecated {
}
