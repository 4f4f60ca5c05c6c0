package com.beldetia.markush.backport;

 /**
 * Structure checker listener interface.
 * 
 */
interface FragmentModelCheckListener extends FragmentModelListener {

    /**
     * Triggered when a {@link GuiFragmentModel#checkCompleted()}
     * method is called.
     */
    public void modelValidated(GuiFragmentModel model);
}
