package kd.fi.ar.mservice;

public class SettleServiceFactory {
}
