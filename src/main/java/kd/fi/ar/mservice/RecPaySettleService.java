package kd.fi.ar.mservice;

public class RecPaySettleService extends AbstractArSettleService {
}
