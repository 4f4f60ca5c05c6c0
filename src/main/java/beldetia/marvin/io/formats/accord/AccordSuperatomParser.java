package beldetia.marvin.io.formats.accord;

import beldetia.common.util.Pair;
import beldetia.core.builders.ExpandedAbbreviationBuilder;
import beldetia.core.builders.MoleculeBuilder;
import beldetia.util.ConversionUtil;

import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class parses a superatom block by using the molecule builder as a 
 * superatom builder. 
 */
public class AccordSuperatomParser<A,B> {
    AccordTreeNode superatomNode;
    MoleculeBuilder<A,B> builder;
    ExpandedAbbreviationBuilder<A,B> abbrevBuilder;
    Map<Integer, A> atoms;
    Map<Integer, Pair<A,A>> atomsToBonds;

    /**
     * Creates a new instance of AccordSuperatomParser
     */
    public AccordSuperatomParser(AccordTreeNode superatomNode, MoleculeBuilder<A,B> builder, Map<Integer, A> atoms, Map<Integer, Pair<A,A>> atomsToBonds) {
        this.superatomNode = superatomNode;
        this.builder = builder;
        this.abbrevBuilder = builder.createExpandedAbbreviationBuilder();
        this.atoms = atoms;
        this.atomsToBonds = atomsToBonds;
    }

    /**
     * This method parses the whole superatom block and creates a builder from 
     * the node
     */
    public void parse() {
        Iterator<Map.Entry<Integer, byte[]>> iterator = superatomNode.getPropertyIterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, byte[]> property = iterator.next();
            switch (property.getKey()) {
                case 1:
                    abbrevBuilder.setLabel(new String(property.getValue(), Charset.forName("UTF-8")));
                    break;
            }
        }
        List<AccordTreeNode> children = superatomNode.getChildren();
        for (AccordTreeNode child: children) {
            if (child.getType() == 1031650) {
                // a single 2-byte id is an atom id, several ids are bond ids
                byte[] ids = child.getProperty(2);
                if (ids.length == 2) {
                    int id = ConversionUtil.joinToInt(ids);
                    // Atoms and bonds must be parsed first; an unknown atom id adds null.
                    abbrevBuilder.addAtom(this.atoms.get(id));
                } else {
                    for (int i = 0; i < ids.length; i = i + 2) {
                        int id = ConversionUtil.joinToInt(ids, i, i + 2);
                        // An unknown bond id gives a null pair and the next line throws.
                        Pair<A,A> atomPair = this.atomsToBonds.get(id);
                        // Atoms shared by several bonds are added once per bond.
                        abbrevBuilder.addAtom(atomPair.left());
                        abbrevBuilder.addAtom(atomPair.right());
                    }
                }
            }
        }
        abbrevBuilder.add();
    }
    
}
