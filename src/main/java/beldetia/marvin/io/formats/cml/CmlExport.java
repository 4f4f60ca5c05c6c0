package beldetia.marvin.io.formats.cml;

/**
 * Export module of the CML format: the molecules of {@link MrvExport} without the Marvin
 * document wrapper, each a {@code molecule} (or {@code reaction}) child of the {@code cml} root.
 */
public class CmlExport extends MrvExport {

    public CmlExport() {
        // "cml" makes MrvExport leave out the MDocument and MChemicalStruct wrapper.
        super("cml");
    }
}
