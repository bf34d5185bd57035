package com.tuyasmart.stencil.bean;

/**
 * Stand-in for the SDK's FileUrlBean reply (only named by CloudBusiness calls that no rebuilt screen makes).
 */
public class FileUrlBean {
}
