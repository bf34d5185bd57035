/*
 * Interface with no methods; implementing it adds no behaviour.
 */
package com.tuya.feitpanel.model;

public interface IStatusChangeListener {
}
