package beldetia.formats;

import beldetia.marvin.io.formats.cdx.CdxExporter;
import beldetia.marvin.io.formats.cml.CmlExporter;
import beldetia.marvin.io.formats.cml.MrvExporter;
import beldetia.marvin.io.formats.inchi.InchiExporter;
import beldetia.marvin.io.formats.inchi.InchiKeyExporter;
import beldetia.marvin.io.formats.mdl.MdlExporter;
import beldetia.marvin.io.formats.mdl.MdlV2Exporter;
import beldetia.marvin.io.formats.mdl.MdlV3Exporter;
import beldetia.marvin.io.formats.pdb.PdbExporter;
import beldetia.marvin.io.formats.peptide.PeptideExporter;
import beldetia.marvin.io.formats.skc.SkcExporter;
import beldetia.marvin.io.formats.smiles.CxsmartsExporter;
import beldetia.marvin.io.formats.smiles.CxsmilesExporter;
import beldetia.marvin.io.formats.smiles.SmartsExporter;
import beldetia.marvin.io.formats.smiles.SmilesExporter;

/**
 * <p>
 * Helper factories for standard exporter instances. It uses default options on the exporters.<br/>
 * </p>
 *
 */
public class Exporters {
    
    /**
     * Static factory holder only; the private constructor keeps callers from creating instances.
     */
    private Exporters() {
        
    }
    
    /**
     * Smiles exporter ready to use.
     */
    public static SmilesExporter smilesExporter() {
        // Every call builds a new exporter, so callers never share one instance or its options.
        return SmilesExporter.builder().build();
    }
    
    /**
     * Smiles exporter builder, for custom settings.
     */
    public static SmilesExporter.Builder<?> smilesExporterBuilder() {
        // Returns a fresh builder each call; settings put on it do not change what
        // smilesExporter() builds.
        return SmilesExporter.builder();
    }
    
    /**
     * Smarts exporter ready to use.
     */
    public static SmartsExporter smartsExporter() {
        return SmartsExporter.builder().build();
    }
    
    /**
     * Smarts exporter builder, for custom settings.
     */
    public static SmartsExporter.Builder<?> smartsExporterBuilder() {
        return SmartsExporter.builder();
    }
    /**
     * Cxsmiles exporter ready to use.
     */
    public static CxsmilesExporter cxsmilesExporter() {
        // CXSMILES output goes through its own exporter type, separate from the plain SMILES
        // exporter above.
        return CxsmilesExporter.builder().build();
    }
    
    /**
     * Cxsmiles exporter builder, for custom settings.
     */
    public static CxsmilesExporter.Builder<?> cxsmilesExporterBuilder() {
        return CxsmilesExporter.builder();
    }
    
    /**
     * Cxsmarts exporter ready to use.
     */
    public static CxsmartsExporter cxsmartsExporter() {
        return CxsmartsExporter.builder().build();
    }
    
    /**
     * Cxsmarts exporter builder, for custom settings.
     */
    public static CxsmartsExporter.Builder<?> cxsmartsExporterBuilder() {
        return CxsmartsExporter.builder();
    }
    
    /**
     * Smiles with keywords exporter ready to use.
     */
    public static SkcExporter skcExporter() {
        return SkcExporter.builder().build();
    }
    
    /**
     * Smiles with keywords exporter builder, for custom settings.
     */
    public static SkcExporter.Builder<?> skcExporterBuilder() {
        return SkcExporter.builder();
    }
    
    /**
     * Cdx exporter ready to use.
     */
    public static CdxExporter cdxExporter() {
        // Each call builds a new CDX exporter with default options.
        return CdxExporter.builder().build();
    }
    
    /**
     * Cdx exporter builder, for custom settings.
     */
    public static CdxExporter.Builder<?> cdxExporterBuilder() {
        return CdxExporter.builder();
    }
    
    /**
     * Inchi exporter ready to use.
     * @see InchiExporter
     */
    public static InchiExporter inchiExporter() {
        return InchiExporter.builder().build();
    }
    
    /**
     * Inchi exporter builder, for custom settings.
     * @see InchiExporter
     */
    public static InchiExporter.Builder<?> inchiExporterBuilder() {
        return InchiExporter.builder();
    }
    
    /**
     * InchiKey exporter ready to use.
     * @see InchiKeyExporter
     */
    public static InchiKeyExporter inchiKeyExporter() {
        return InchiKeyExporter.builder().build();
    }
    
    /**
     * InchiKey exporter builder, for custom settings.
     * @see InchiKeyExporter
     */
    public static InchiKeyExporter.Builder<?> inchiKeyExporterBuilder() {
        return InchiKeyExporter.builder();
    }
    
    /**
     * Mdl exporter ready to use.
     */
    public static MdlExporter mdlExporter() {
        // The generic MDL exporter; the V2 and V3 variants below have their own factories.
        return MdlExporter.builder().build();
    }
    
    /**
     * Mdl exporter builder, for custom settings.
     */
    public static MdlExporter.Builder<?> mdlExporterBuilder() {
        return MdlExporter.builder();
    }
    
    /**
     * Mdl v2 exporter ready to use.
     */
    public static MdlV2Exporter mdlV2Exporter() {
        return MdlV2Exporter.builder().build();
    }
    
    /**
     * Mdl v2 exporter builder, for custom settings.
     */
    public static MdlV2Exporter.Builder<?> mdlV2ExporterBuilder() {
        return MdlV2Exporter.builder();
    }
    
    /**
     * Mdl v3 exporter ready to use.
     */
    public static MdlV3Exporter mdlV3Exporter() {
        return MdlV3Exporter.builder().build();
    }
    /**
     * Mdl v3 exporter builder, for custom settings.
     */
    public static MdlV3Exporter.Builder<?> mdlV3ExporterBuilder() {
        return MdlV3Exporter.builder();
    }
    
    /**
     * Cml exporter ready to use.
     */
    public static CmlExporter cmlExporter() {
        // Each call builds a new CML exporter with default options.
        return CmlExporter.builder().build();
    }
    
    /**
     * Cml exporter builder, for custom settings.
     */
    public static GeneralExportOptions.Builder<?> cmlExporterBuilder() {
        // The declared return type is the general options builder rather than a CML-specific one,
        // so callers see only general export settings unless they cast.
        return CmlExporter.builder();
    }
    
    /**
     * Mrv exporter ready to use.
     */
    public static MrvExporter mrvExporter() {
        // Each call builds a new MRV exporter with default options.
        return MrvExporter.builder().build();
    }
    
    /**
     * Mrv builder, for custom settings.
     */
    public static GeneralExportOptions.Builder<?> mrvExporterBuilder() {
        // Like cmlExporterBuilder, typed as the general options builder, so MRV-specific settings
        // are not visible through this signature.
        return MrvExporter.builder();
    }
    
    /**
     * Pdb exporter ready to use.
     * @see PdbExporter
     */
    public static PdbExporter pdbExporter() {
        return PdbExporter.builder().build();
    }
    
    /**
     * Pdb builder, for custom settings.
     * @see PdbExporter
     */
    public static PdbExporter.Builder<?> pdbExporterBuilder() {
        return PdbExporter.builder();
    }
    
    /**
     * Peptide exporter ready to use.
     * @see PeptideExporter
     */
    public static PeptideExporter peptideExporter() {
        // Each call builds a new peptide exporter with default options.
        return PeptideExporter.builder().build();
    }
    
    /**
     * Peptide builder, for custom settings.
     * @see PeptideExporter
     */
    public static PeptideExporter.Builder<?> peptideExporterBuilder() {
        return PeptideExporter.builder();
    }

}
