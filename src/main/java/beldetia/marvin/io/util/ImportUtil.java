/*
 * Resolves abbreviation group names into their left-side and right-side spellings using the
 * bundled default.abbrevgroup resource. It also fills in missing names on superatom S-groups of a
 * molecule. Both maps are built together on the first lookup: leftNames maps a right-form name to
 * its left form, and rightNames maps a left form back to the right form.
 */
package beldetia.marvin.io.util;

import beldetia.marvin.logger.MarvinLogger;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.util.abbrevgroup.AbbrevGroupStorage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ImportUtil {
    static Map<String, String> leftNames = null;
    static Map<String, String> rightNames = null;
    
    /**
     * Each line is split on whitespace, and only lines with at least four tokens whose fourth
     * token contains "=" are used. Example: "AB x y leftName=BA" stores AB->BA in leftMap and
     * BA->AB in rightMap; "rightName=" entries are stored the other way round.
     */
    private static void initMaps() {
        Map<String, String> leftMap = new HashMap<String, String>();
        Map<String, String> rightMap = new HashMap<String, String>();
        
        InputStream input = AbbrevGroupStorage.class.getResourceAsStream("/beldetia/util/abbrevgroup/default.abbrevgroup");
        BufferedReader br = new BufferedReader(new InputStreamReader(input));
        
        try {
            String line = br.readLine();
            while(line != null) {
                String lineArray[] = line.split("\\s+");
                if(lineArray.length > 3) {
                    String name1 = lineArray[0];
                    if(lineArray[3].contains("=")) {
                        String direction = lineArray[3].split("=")[0];
                        String name2 = lineArray[3].split("=")[1];
                        if(direction.equals("leftName")) {
                            leftMap.put(name1, name2);
                            rightMap.put(name2, name1);
                        }
                        else if(direction.equals("rightName")) {
                            leftMap.put(name2, name1);
                            rightMap.put(name1, name2);
                        }
                    }
                }
                line = br.readLine();
            }
        } catch (IOException e) {
            // On a read error, the entries gathered so far are kept.
            MarvinLogger.getMarvinLogger().throwing(ImportUtil.class.getName(), "initMaps()",e);
        }
        
        leftNames = Collections.unmodifiableMap(leftMap);
        rightNames = Collections.unmodifiableMap(rightMap);
    }
    
    public static String getAbbrevGroupName(String abbrevGroup, boolean left) {
        
        if(leftNames == null) {
            initMaps();
        }

        String leftName = null;
        String rightName = null;
        
        // The argument is first treated as a right form, then as a left form. A name found in
        // neither map yields null for both sides. Example: with the entry above, "BA" gives left
        // "BA" and right "AB".
        if(leftNames.containsKey(abbrevGroup)) {
            leftName = leftNames.get(abbrevGroup);
            rightName = abbrevGroup;
        } else if(rightNames.containsKey(abbrevGroup)) {
            leftName = abbrevGroup;
            rightName = rightNames.get(abbrevGroup);
        }
        return left?leftName:rightName;
    }

    public static void fixAbbreviation(Molecule mol) {
        for (Sgroup sg : mol.getSgroupArray()) {
            if (sg instanceof SuperatomSgroup) {
                SuperatomSgroup sasg = (SuperatomSgroup) sg;
                // Names are filled only when the left name is null, or when both names are empty
                // or the right name is null. A superatom with an empty left name and a non-empty
                // right name is left unchanged. Unknown subscripts set both names to null.
                if (sasg.getSuperAtom().getLeftName() == null || (sasg.getSuperAtom().getLeftName().isEmpty() && (sasg.getSuperAtom().getRightName() == null || sasg.getSuperAtom().getRightName().isEmpty()))) {
                    sasg.getSuperAtom().setLeftName(
                            getAbbrevGroupName(sasg.getSubscript(), true));
                    sasg.getSuperAtom().setRightName(
                            getAbbrevGroupName(sasg.getSubscript(), false));
                }
            }
        }
    }
}
