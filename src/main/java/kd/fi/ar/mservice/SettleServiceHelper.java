package kd.fi.ar.mservice;

public class SettleServiceHelper {
}
