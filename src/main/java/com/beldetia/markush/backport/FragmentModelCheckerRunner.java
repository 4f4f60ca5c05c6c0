package com.beldetia.markush.backport;

import beldetia.checkers.runner.BasicCheckerRunner;
import beldetia.checkers.runner.configuration.reader.ConfigurationReader;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

/**
 * Checker runner for running the search for errors in a Markush molecule based 
 * on the given checker settings (XML configuration file).
 * 
 */
class FragmentModelCheckerRunner extends BasicCheckerRunner {

    /**
     * Constructs a runner based on the given checker settings.
     * 
     * @param configurationReader the given checker settings.
     */
    public FragmentModelCheckerRunner(
            final ConfigurationReader configurationReader) {
        super(configurationReader);
        // Problems in the XML configuration are ignored instead of stopping the runner.
        setIgnoreConfigurationErrors(true);
    }

    /**
     * Sets the {@link FragmentModel} whose {@link #getMolecule()}
     * method returns the molecule to be checked.
     * @param fragModel the fragment model to set
     */
    public void setFragmentModel(FragmentModel fragModel) {
    	// This calls the superclass setter directly, because the override below always throws.
    	// This is the only path that stores the molecule.
    	super.setMolecule(fragModel.getMarkushMolecule());
    }
    
    /**
     * Not supported; the molecule must be set through
     * {@link #setFragmentModel(FragmentModel)} so that it is always an
     * instance of {@link RgMolecule}.
     * @throws UnsupportedOperationException always
     * @see FragmentModel#getMarkushMolecule()
     * @see #setFragmentModel(FragmentModel)
     */
   @Override
    public void setMolecule(Molecule molecule) {
	   throw new UnsupportedOperationException("This method is not supported in "
			   + getClass().getName() + ".");
    }
   
   @Override
   public RgMolecule getMolecule() {
	   // The cast holds because the molecule can only be set via setFragmentModel, which stores an
	   // RgMolecule.
	   return (RgMolecule) molecule;
   }
    
}
