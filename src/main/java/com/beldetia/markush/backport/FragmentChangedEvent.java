/*
 * A fragment-model event that also reports the affected R-group id.
 */
package com.beldetia.markush.backport;

interface FragmentChangedEvent extends FragmentModelEvent {
    public int getRGroupId();
}
