package kd.fi.ar.mservice;

public class RecSelfSettleService extends AbstractArSettleService {
}
