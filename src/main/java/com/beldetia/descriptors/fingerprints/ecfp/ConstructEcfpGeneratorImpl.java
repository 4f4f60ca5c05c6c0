/*
 * Builds circular fingerprint generators from EcfpParameters by adapting them to the legacy
 * ECFPParameters and ECFP classes. constructEcfpGenerator wires one guard object into
 * GenerateEcfp, a big-endian serializer and a comparison context factory, then assembles them with
 * Reflect.createSweetenedGenerator. For each molecule, GenerateEcfp converts the parameters into
 * an ECFPParameters built from one of three XML configurations chosen by the atom typizer. It then
 * overrides the length and diameter, generates the fingerprint and wraps the returned int array as
 * a binary vector. The two static helpers are package-visible so that the thread-localized variant
 * can reuse them.
 */
package com.beldetia.descriptors.fingerprints.ecfp;

import beldetia.descriptors.ECFP;
import beldetia.descriptors.ECFPParameters;
import beldetia.descriptors.FPRetriever;
import beldetia.descriptors.MDGeneratorException;
import beldetia.struc.Molecule;

import com.beldetia.descriptors.common.BinaryVectorDescriptor;
import com.beldetia.descriptors.common.BinaryVectors;
import com.beldetia.descriptors.common.Guarded;
import com.beldetia.descriptors.common.binary.BinaryVectorDescriptorImpl;
import com.beldetia.descriptors.common.binary.BinaryVectorDescriptorSerializer;
import com.beldetia.descriptors.common.comparison.impl.BinaryLongComparisonContextFactory;
import com.beldetia.descriptors.common.reflect.Reflect;
import com.google.common.base.Function;

import java.io.Serializable;

public final class ConstructEcfpGeneratorImpl
implements EcfpParameters.ConstructEcfpGenerator {

    /**
     * Package-visible so that the thread-localized constructor writes and reads descriptors in the
     * same byte order.
     */
    static final BinaryVectors.Endianness DEFAULT_ENDIANNESS
            = BinaryVectors.Endianness.BIG_ENDIAN;

    
    /**
     * Configuration for the ECFP typizer: explicit hydrogens are removed, and the identifier
     * properties listed with Value 1 are atomic number, heavy neighbour count, H count, formal
     * charge and ring membership. The Length and Diameter written here are replaced by
     * createLegacyDescriptorParameters.
     */
    private static final String ECFP_XML_CONFIG = 
          "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<ECFPConfiguration Version=\"0.1\" schemaLocation=\"\">\n"
        + "    <Parameters Length=\"1024\" Diameter=\"4\" Counts=\"no\"/>\n"
        + "    <StandardizerConfiguration Version=\"0.1\">\n"
        + "        <Actions>\n"
        + "            <RemoveExplicitH ID=\"RemoveExplicitH\" Groups=\"target\"/>\n"
        + "        </Actions>\n" 
        + "    </StandardizerConfiguration>"
        + "    <IdentifierConfiguration>\n"
        + "        <Property Name=\"AtomicNumber\" Value=\"1\"></Property>\n"
        + "        <Property Name=\"ConnectionCount\" Value=\"0\"></Property>\n"
        + "        <Property Name=\"HeavyNeighborCount\" Value=\"1\"></Property>\n"
        + "        <Property Name=\"HCount\" Value=\"1\"></Property>\n"
        + "        <Property Name=\"Valence\" Value=\"0\"></Property>\n"
        + "        <Property Name=\"FormalCharge\" Value=\"1\"></Property>\n"
        + "        <Property Name=\"Mass\" Value=\"0\"></Property>\n"
        + "        <Property Name=\"MassNumber\" Value=\"0\"></Property>\n"
        + "        <Property Name=\"HasAromaticBond\" Value=\"0\"></Property>\n"
        + "        <Property Name=\"IsTerminalAtom\" Value=\"0\"></Property>\n"
        + "        <Property Name=\"IsRingAtom\" Value=\"1\"></Property>\n"
        + "        <Property Name=\"IsStereoAtom\" Value=\"0\"></Property>\n"
        + "    </IdentifierConfiguration>\n"
        + "    <ScreeningConfiguration>\n"
        + "        <ParametrizedMetrics>\n"
        + "            <ParametrizedMetric Name=\"Tanimoto\" ActiveFamily=\"Generic\"\n"
        + "                 Metric=\"Tanimoto\" Threshold=\"0.5\"/>\n"
        + "            <ParametrizedMetric Name=\"Euclidean\" ActiveFamily=\"Generic\"\n"
        + "                 Metric=\"Euclidean\" Threshold=\"10\"/>\n"
        + "       </ParametrizedMetrics>\n"
        + "    </ScreeningConfiguration>\n"
        + "</ECFPConfiguration>\n";
    
    /**
     * Configuration for the FCFP typizer: the structure is aromatized before explicit hydrogens
     * are removed. Identifiers come from expressions for acceptor, donor, aromaticity and ten
     * times the charge. Length and Diameter are likewise overridden after parsing.
     */
    private static final String FCFP_XML_CONFIG =
          "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<ECFPConfiguration Version=\"0.1\" schemaLocation=\"\">\n"
        + "    <Parameters Length=\"1024\" Diameter=\"4\" Counts=\"no\"/>\n"
        + "    <StandardizerConfiguration Version=\"0.1\">\n"
        + "        <Actions>\n"
        + "            <Action ID=\"aromatize\" Act=\"aromatize\"/>\n"
        + "            <RemoveExplicitH ID=\"RemoveExplicitH\" Groups=\"target\"/>\n"
        + "        </Actions>\n" 
        + "    </StandardizerConfiguration>"
        + "    <IdentifierConfiguration>\n"
        + "        <Property Name=\"HydrogenBondAcceptor\" Value=\"1\">acceptor()</Property>\n"
        + "        <Property Name=\"HydrogenBondDonor\" Value=\"1\">donor()</Property>\n"
        + "        <Property Name=\"Aromatic\" Value=\"1\">arom()</Property>\n"
        + "        <Property Name=\"Charge\" Value=\"1\"><![CDATA[ charge() * 10 ]]></Property>\n"
        + "    </IdentifierConfiguration>\n"
        + "    <ScreeningConfiguration>\n"
        + "       <ParametrizedMetrics>\n"
        + "            <ParametrizedMetric Name=\"Tanimoto\" ActiveFamily=\"Generic\"\n"
        + "                 Metric=\"Tanimoto\" Threshold=\"0.5\"/>\n"
        + "            <ParametrizedMetric Name=\"Euclidean\" ActiveFamily=\"Generic\"\n"
        + "                 Metric=\"Euclidean\" Threshold=\"10\"/>\n"
        + "       </ParametrizedMetrics>\n"
        + "    </ScreeningConfiguration>\n"
        + "</ECFPConfiguration>\n";
    
    
    
    @Override
    public EcfpGenerator constructEcfpGenerator(EcfpParameters parameters) {
        
        // One guard is created per generator and shared by every descriptor it produces and by the
        // serializer.
        final Object guardObject = Guarded.New.guardObject();
                       
        GenerateEcfp generator = new GenerateEcfp(parameters, guardObject);
                
        BinaryVectorDescriptorSerializer serializer
                = new BinaryVectorDescriptorSerializer(
                        guardObject,
                        parameters.getLength(),
                        DEFAULT_ENDIANNESS);
        
        // Takes the serializer, so comparisons use the same length, guard and byte order as the
        // generated descriptors.
        BinaryLongComparisonContextFactory comparisonContextFactory = new BinaryLongComparisonContextFactory(
                parameters.getLength(),
                serializer);
        
        return Reflect.<EcfpGenerator>createSweetenedGenerator(
                guardObject,
                EcfpGenerator.class,
                EcfpComparator.class,
                generator,
                "ECFP " + parameters.toString(),
                Reflect.getBaseWhenProxied(),
                serializer,
                comparisonContextFactory,
                parameters);
    }
    
    /**
     * Maps the atom typizer to an XML configuration and builds the legacy parameters from it.
     * GenerateEcfp calls this for every molecule, while the thread-localized generator calls it
     * once per thread.
     */
    static ECFPParameters createLegacyDescriptorParameters(EcfpParameters parameters) {        
        final ECFPParameters ret;        
        switch (parameters.getAtomTypizer()) {
            case ECFP:
                ret = new ECFPParameters(ECFP_XML_CONFIG);
                break;
            case FCFP:
                ret = new ECFPParameters(FCFP_XML_CONFIG);                
                break;
            // CUSTOMXML splices the caller's identifier configuration between an empty
            // standardizer block and the usual screening block, so no standardizer actions are
            // configured for this case.
            case CUSTOMXML:
                String cfg = new StringBuilder()
                        .append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                        .append("<ECFPConfiguration Version=\"0.1\" schemaLocation=\"\">\n")
                        .append("    <Parameters Length=\"1024\" Diameter=\"4\" Counts=\"no\"/>\n")
                        .append("    <StandardizerConfiguration Version=\"0.1\">\n")
                        .append("        <Actions>\n")
                        .append("        </Actions>\n")
                        .append("    </StandardizerConfiguration>")
                        .append(parameters.getIdentifierConfigurationXml().get())
                        .append("    <ScreeningConfiguration>\n")
                        .append("        <ParametrizedMetrics>\n")
                        .append("            <ParametrizedMetric Name=\"Tanimoto\" ActiveFamily=\"Generic\"\n")
                        .append("                 Metric=\"Tanimoto\" Threshold=\"0.5\"/>\n")
                        .append("            <ParametrizedMetric Name=\"Euclidean\" ActiveFamily=\"Generic\"\n")
                        .append("                 Metric=\"Euclidean\" Threshold=\"10\"/>\n")
                        .append("       </ParametrizedMetrics>\n")
                        .append("    </ScreeningConfiguration>\n")
                        .append("</ECFPConfiguration>\n").toString();                        
                ret = new ECFPParameters(cfg);
                break;
            // Reached only for a typizer value not listed above.
            default:
                throw new AssertionError("Unknown typizer " + parameters.getAtomTypizer());
        }
        
        // Applied after parsing, so the configured length and diameter replace the 1024 and 4
        // written in every template. For example, a length of 2048 is set here even though the XML
        // says 1024.
        ret.setLength(parameters.getLength());
        ret.setDiameter(parameters.getDiameter());
        return ret;
    }
    
    /**
     * Creates a new ECFP on each call, generates it for the molecule, and wraps FPRetriever's int
     * array with the given bit length and big-endian order. Generator failures are rethrown as
     * IllegalArgumentException, with the original exception as the cause.
     */
    static Ecfp generateDescriptor(
            Molecule mol,
            ECFPParameters parameters,
            Object guardObject,
            int length) {
        
        try {
            ECFP fp = new ECFP(parameters);
            fp.generate(mol);
            int[] fprint = FPRetriever.getECFPFP(fp);
            BinaryVectorDescriptor desc = new BinaryVectorDescriptorImpl(
                    fprint, 
                    guardObject, 
                    length, 
                    DEFAULT_ENDIANNESS);
            return Reflect.asInstanceOf(Ecfp.class, desc);        
        } catch (MDGeneratorException e) {
            throw new IllegalArgumentException(e);
        }        
    }
    
    
    /**
     * Rebuilds the legacy parameters on every apply call, so no parsed configuration is shared
     * between calls or between threads.
     */
    static class GenerateEcfp
    implements Function<Molecule, Ecfp>, Serializable {
        
        private final EcfpParameters parameters;
        private final Object guard;

        public GenerateEcfp(EcfpParameters parameters, Object guard) {
            this.parameters = parameters;
            this.guard = guard;
        }
        
        @Override
        public Ecfp apply(final Molecule mol) {
            ECFPParameters ecfpParameters = createLegacyDescriptorParameters(parameters);
            return generateDescriptor(mol, ecfpParameters, guard, parameters.getLength());
        }
    }
}
