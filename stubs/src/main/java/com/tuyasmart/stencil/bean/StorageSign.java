package com.tuyasmart.stencil.bean;

/**
 * Stand-in for the SDK's StorageSign reply (only named by CloudBusiness calls that no rebuilt screen makes).
 */
public class StorageSign {
}
