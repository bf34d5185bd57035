/*
 * Holds one scalar query result as a one-element string list, and keeps a reference to the
 * listener that produced it.
 */
package com.dalvinix.homebrite.bll.helpers;

import java.util.ArrayList;

class ScalarResultList extends ArrayList<String> {
    final ScalarQueryListener owner;
    final String result;

    ScalarResultList(ScalarQueryListener owner, String s) {
        this.owner = owner;
        this.result = s;
        // The value is added even when null, so the list always has size one.
        add(result);
    }
}
