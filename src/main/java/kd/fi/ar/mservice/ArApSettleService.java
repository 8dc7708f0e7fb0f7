package kd.fi.ar.mservice;

public class ArApSettleService extends AbstractArSettleService {
}
