/*
 * Gives an editor's fragment model, target R-group id and context key.
 */
package com.beldetia.markush.backport;

interface FragmentEditor {

    GuiFragmentModel getFragmentModel();

    int getTargetRGroupId();

    String getContextKey();
}
