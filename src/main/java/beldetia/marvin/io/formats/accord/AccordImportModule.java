package beldetia.marvin.io.formats.accord;

import beldetia.core.builders.MoleculeBuilder;
import beldetia.core.builders.StructureBuilderFactory;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.CTransform3D;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.builders.DefaultStructureBuilderFactory;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The Accord import module. It has two basic function. One handles the
 * preparations, sets up the environment constructs needed AccordNodes, and the
 * other creates a Molecule and reads it from that AccordNode.
 */
public class AccordImportModule extends MolImportModule {
    
    private MolInputStream inputStream;

    /**
     * {@inheritDoc }
     * <p>
     * In this method we initialize an AccordParser then compile the Molecule in
     * one swallow.
     */
    @Override
    public boolean readMol(Molecule m) throws IOException {
        AccordTreeNode node = AccordParser.read(inputStream);
        StructureBuilderFactory<Integer, Integer> factory = new DefaultStructureBuilderFactory();
        MoleculeBuilder<Integer, Integer> builder = factory.createMoleculeBuilder();

        // The chemistry content is taken from the first child of the document root.
        AccordChemistryParser<Integer, Integer> parser = new AccordChemistryParser<Integer, Integer>(node.getChild(0), builder);
        parser.parse();
        Molecule impMol = (Molecule) builder.construct();
        // Scaling happens before fusing so only the imported structure is resized.
        scaleStructure(impMol);
        m.fuse(impMol);
        // Superatom names are cleared after contraction, leaving the label as the only displayed
        // name.
        m.contractSgroups();
        for(Sgroup sg:m.getSgroupArray()){
            if(sg instanceof SuperatomSgroup){
                SuperatomSgroup ssg = (SuperatomSgroup) sg;
                ssg.getSuperAtom().setLeftName("");
                ssg.getSuperAtom().setRightName("");
            }
        }
        m.setInputFormat("accord");
        m.setName(impMol.getName());
        // Always reports success; read failures surface only as exceptions.
        return true;
    }
    
    // scales the structure so that the average bond length becomes 1.54
    private void scaleStructure(Molecule impMol) {
        // Guards against dividing by zero when there are no bonds.
        if(impMol.getBondCount() == 0){
            return;
        }
        double bondLengthSum = 0;
        for(MolBond bond:impMol.getBondArray()){
            bondLengthSum+=bond.getLength();
        }
        double averageBondLength = bondLengthSum/impMol.getBondCount();
        // For example, an average length of 0.77 gives scale 2.0, doubling all coordinates.
        double scale = 1.54/averageBondLength;
        CTransform3D scaleTransform = new CTransform3D();
        scaleTransform.setScale(scale);
        impMol.transform(scaleTransform);
    }

    /**
     * Creates an empty Molecule object.
     *
     * @return created Molecule
     */
    @Override
    public Molecule createMol() {
        return new Molecule();
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public void initMolImport(MRecord record, String fname) throws IOException {
        String enc = record.getEncoding();
        String molstr = record.getMolString();
        // Without an encoding the platform default charset is used.
        byte[] molData = enc != null ? molstr.getBytes(record.getEncoding()) : molstr.getBytes();
        InputStream bais = new ByteArrayInputStream(molData);
        MolInputStream mis = new MolInputStream(bais, record.getFormat(), enc, fname);
        initMolImport(mis);
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public void initMolImport(MolInputStream mis) throws IOException {
        inputStream = mis;
    }

}
