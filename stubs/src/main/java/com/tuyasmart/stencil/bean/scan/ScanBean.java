package com.tuyasmart.stencil.bean.scan;

/**
 * Stand-in for the SDK's QR code reply (only named by a CloudBusiness call that no rebuilt screen makes).
 */
public class ScanBean {
}
