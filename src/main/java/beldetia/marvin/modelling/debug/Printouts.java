/*
 * Debug visualisation helpers that write structure files under DEBUG/ and add HTML fragments to
 * the tracer's debug output. Every entry point except storeStructure, narrowMol and the
 * array-based placeApplet pair first checks CleanArgs.cltracer and its visualisation state, and
 * returns silently when either check fails. JPEG tables use level 3; applet popups use level 2.
 * The placeJpeg overloads wrap single strings into arrays for placeJpegs, which renders each cell
 * as a 300x300 JPEG. The place3DApplet overloads narrow the molecule, store one SDF per coordinate
 * set through storeStructure and hand the file names to placeApplet, which writes a popup page and
 * places a button that opens it.
 */
package beldetia.marvin.modelling.debug;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.TextUtils;
import beldetia.marvin.modelling.util.U;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Vector;

public class Printouts {
    /**
     *      calls placeJpeg(m,null)
     */
    public static void placeJpeg(Molecule m) {
        placeJpeg(m,null);
    }

    /**
     *      calls placeJpegs(m,sel)
     */
    public static void placeJpeg(Molecule m, String sel) {
        // A null sel stays null, so placeJpegs draws a single cell with no atoms selected.
        String[] sel2=null;
        if(sel!=null) {
            sel2=new String[1];
            sel2[0]=sel;
        }
        placeJpegs(m,sel2);
    }

    /**
     *      calls placeJpegs(m,sel,desc)
     */
    public static void placeJpeg(Molecule m, String sel,String desc) {
        // A null desc stays null, so the cell gets no caption.
        String[] sel2=null;
        String[] desc2=null;
        if(sel!=null) {
            sel2=new String[1];
            sel2[0]=sel;
        }
        if(desc!=null) {
            desc2=new String[1];
            desc2[0]=desc;
        }
        placeJpegs(m,sel2,desc2);
    }


    public static void placeJpegs(Molecule m, String[] sel) {
        placeJpegs(m,sel,null);
    }

    public static void placeJpegs(CallbackIface m, String[] sel, String[] desc) {
        if(CleanArgs.cltracer==null) return;
        if(!CleanArgs.cltracer.getVisualisationStateWithNotification(3)) return;
        // The molecule is fetched from the callback only after both checks pass, so the callback
        // is not invoked while visualisation is off.
        placeJpegs((Molecule)m.callback(null,null),sel,desc);
    }


    public static void placeJpegs(Molecule m, String[] sel, String[] desc) {
        if(CleanArgs.cltracer==null) return;
        if(!CleanArgs.cltracer.getVisualisationStateWithNotification(3)) return;

        debugPrintout debug=CleanArgs.getDebug();
        try{

            // One cell per selection string. desc is used only for the indices it covers; for
            // example, 4 selections with 2 descriptions give captions only under the first two
            // images.
            int cells=1;
            if(sel!=null) {
                cells=sel.length;
            }

            debug.Tstart();
            for(int cellCount=0;cellCount<cells;cellCount++){
                // A new table row starts at cells 0, 3, 6 and so on, so 5 selections give a row of
                // 3 and a row of 2.
                if(cellCount%3==0) debug.Trow();

                String fname=Tracer.getNewID()+".jpeg";

            
                // Selection flags on every atom are cleared first so one cell's selection does not
                // carry into the next. The flags set for the last cell remain on m after the call.
                for(int i=0;i<m.getAtomCount();i++){
                    MolAtom a=m.getAtom(i);
                    a.setSelected(false);
                }
                if(sel!=null&&sel[cellCount]!=null) {
                    // Each token of the split string is parsed as an atom index. A non-numeric
                    // token or an out-of-range index throws, and the catch below reports it into
                    // the debug output.
                    String sels[]=TextUtils.split(sel[cellCount]);
                    for(int i=0;i<sels.length;i++){
                        MolAtom a=m.getAtom(Integer.parseInt(sels[i]));
                        a.setSelected(true);
                    }
                }
                byte[] d=m.toBinFormat("jpeg:w300,h300");
                // The DEBUG/struc directory must already exist; otherwise opening the stream
                // throws and the catch below reports it.
                FileOutputStream fos=new FileOutputStream("DEBUG/struc/"+fname);
                fos.write(d);
                fos.close();
                
                // The relative ../struc path resolves to DEBUG/struc when the debug page lives in
                // a sibling DEBUG subdirectory.
                String tstring="<IMG src=\"../struc/"+fname+"\" width=300 height=300 border=1>";
                if(desc!=null&&desc.length>cellCount)
                    tstring+="<BR>"+desc[cellCount];

                debug.Tprint(tstring);
            }

            debug.Tstop();
        }catch(Exception e) {
            debug.println("Exception: "+e.getMessage());
            debug.print("<PRE>");
            e.printStackTrace(debug.getPrintWriter());
            debug.print("</PRE>");
        }
    }

    /**
     *      creates a new Molecule with selected atoms of orig Molecule
     */
    public static Molecule narrowMol(Molecule orig, int[] sels) {
        return narrowMol(orig,sels,null);
    }

    /**
     * Builds a new molecule holding only the atoms listed in sels, in sels order. Atoms listed in
     * substToH are replaced by hydrogen, and bonds are kept only when both ends are selected, with
     * their flags copied. A null sels gives a full clone instead.
     */
    public static Molecule narrowMol(Molecule orig, int[] sels, int[] substToH) {
        Molecule ret=new Molecule();
        if(sels==null) {
            orig.clonecopy(ret);
            return ret;
        }

        int selInv[]=U.genInverse(sels,orig.getAtomCount());
        
        int substInv[]=null;
        if(substToH!=null)
            substInv=U.genInverse(substToH,orig.getAtomCount());

        for(int i=0;i<sels.length;i++){
            int atndx=sels[i];
            // The atomic number becomes 1 when the atom's substInv entry is not -1; otherwise the
            // original element is kept.
            int atno=(substInv!=null&&substInv[atndx]!=-1)?1:orig.getAtom(atndx).getAtno();
            ret.add(new MolAtom(atno));
        }
        for(int i=0;i<orig.getBondCount();i++){
            MolBond b=orig.getBond(i);
            int ba1=orig.indexOf(b.getAtom1()), ba2=orig.indexOf(b.getAtom2());
            // A -1 entry in selInv for either end drops the bond. Other entries are used as atom
            // positions in ret.
            if(selInv[ba1]==-1||selInv[ba2]==-1)
                continue;
            int na1=selInv[ba1], na2=selInv[ba2];
            MolBond nb=new MolBond(ret.getAtom(na1), ret.getAtom(na2), b.getFlags());
            ret.add(nb);
        }
        return(ret);
    }

    public static void place3DApplet(String btnlabel, Molecule m, int[] selAtoms, double[][][] coordinates) {
        place3DApplet(btnlabel, m, selAtoms, null, coordinates, null);
    }

    public static void place3DApplet(String btnlabel, Molecule m, double[][][] coordinates) {
        place3DApplet(btnlabel, m, null, null, coordinates, null);
    }

    public static void place3DApplet(String btnlabel, Molecule m, int[] selAtoms, int[] selects,
                                     double[][][] coordinates) {
        place3DApplet(btnlabel, m, selAtoms, selects, null, coordinates, null);
    }

    /**
     *      creates a new Molecule with selected atoms of orig Molecule
     *      places them to a 3D JavaApplet (Marvin View) with optional coordinates
     */
    public static void place3DApplet(String btnlabel, Molecule m, int[] selAtoms, double[][][] coordinates,
                                     int[] substH) {
        place3DApplet(btnlabel, m, selAtoms, null, coordinates, substH);
    }

    /**
     *      creates a new Molecule with selected atoms of orig Molecule
     *      places them to a 3D JavaApplet (Marvin View) with optional coordinates
     */
    public static void place3DApplet(String btnlabel, Molecule m, int[] selAtoms, int[] selects, double[][][] coordinates,
                                     int[] substH) {
        place3DApplet(btnlabel, m, selAtoms, selects, null, coordinates, substH);
    }

    public static void place3DApplet(String btnlabel, Molecule m) {
        place3DApplet(btnlabel, m, (double[][][]) null);
    }

    public static void place3DApplet(String btnlabel, Molecule m, int[] selAtoms,
                                     int[] selects, int[] selects2,
                                     double[][][] coordinates, int[] substH) {
        place3DApplet(btnlabel, m, selAtoms, selects, selects2, coordinates, substH, null);
    }

    public static void place3DApplet(String btnlabel, Molecule m, Vector<double[][]> coords, Vector<String> desc) {
        // The vectors are copied into arrays so the general overload can be used without atom
        // narrowing, selections or hydrogen substitution.
        double[][][] c=new double[coords.size()][][];
        for(int i=0;i<c.length;i++) c[i]=coords.get(i);
        String[] d=new String[desc.size()];
        for(int i=0;i<d.length;i++) d[i]=desc.get(i);

        place3DApplet(btnlabel, m, null, null, null, c, null, d);
    }

    public static void place3DApplet(String btnlabel, Molecule m, int[] selAtoms,
                                     int[] selects, int[] selects2,
                                     double[][][] coordinates, int[] substH, String[] desc) {

        if(CleanArgs.cltracer==null) return;
        if(!CleanArgs.cltracer.getVisualisationStateWithNotification(2)) return;
        debugPrintout debug=CleanArgs.cltracer.getDebug();
        if(debug==null) return;

        Molecule nm=narrowMol(m,selAtoms,substH);
        // Forces 3D so the SDF written below carries the coordinates set on the atoms.
        nm.setDim(3);
        // One frame when no coordinate sets are given, otherwise one frame per set; count also
        // becomes the number of applet cells.
        int count=coordinates==null?1:coordinates.length;
        String[] mnames=new String[count];
        
        String[] sels=null;
        String[] sels2=null;
        if(selects!=null) {
            sels=new String[count];
            String s=U.sel(U.genInverse(selAtoms,selects));
            // The same selection string is applied to every frame.
            for(int i=0;i<count;i++) sels[i]=s;
        }
        if(selects2!=null) {
            sels2=new String[count];
            String s=U.sel(U.genInverse(selAtoms,selects2));
            for(int i=0;i<count;i++) sels2[i]=s;
        }

        for(int i=0;i<count;i++) {
            if(coordinates!=null) {
                // coordinates[i][j] goes to atom j of the narrowed molecule, so each set must
                // follow sels order and have no more rows than nm has atoms.
                for(int j=0;j<coordinates[i].length;j++) {
                    MolAtom a=nm.getAtom(j);
                    a.setXYZ(coordinates[i][j][0],coordinates[i][j][1],coordinates[i][j][2]);
                }
            }
            // nm is reused for every frame, so each frame is written to its own SDF file before
            // the next set of coordinates overwrites the atoms.
            mnames[i]=storeStructure(nm.toFormat("sdf"), null, ".sdf");
        }
        
        placeApplet(mnames, null, desc, sels, sels2, count, btnlabel, debug);

    }

    /**
     * The file name is prefix + fresh tracer ID + suffix, written under DEBUG/struc. On failure
     * the error goes to stderr, but the name is still returned.
     */
    public static String storeStructure(String structure, String prefix, String suffix) {
        StringBuffer ret=new StringBuffer(50);
        if(prefix!=null) ret.append(prefix);
        ret.append(Tracer.getNewID());
        if(suffix!=null) ret.append(suffix);
        
        try{
            PrintStream ps=new PrintStream(new FileOutputStream("DEBUG/struc/"+ret.toString()));
            ps.print(structure);
            ps.flush();
            ps.close();
        }catch(Exception e) {
            System.err.println("Exception");
            e.printStackTrace();
        }

        return ret.toString();
    }

    public static void placeApplet(CallbackIface mfcb, String msg, String[] desc, String[] sel, int fields, String btnlabel) {
        if(CleanArgs.cltracer==null) return;
        if(!CleanArgs.cltracer.getVisualisationStateWithNotification(2)) return;
        debugPrintout debug=CleanArgs.cltracer.getDebug();
        if(debug==null) return;

        // The callback must return a single file name String; placeApplets below expects a
        // String[] instead.
        String mfname=(String)mfcb.callback(null,null);
        
        placeApplet(new String[]{mfname}, msg, desc, sel, fields, btnlabel, debug);

    }

    public static void placeApplets(CallbackIface mfcb, String msg, String[] desc, String[] sel, int fields, String btnlabel) {
        if(CleanArgs.cltracer==null) return;
        if(!CleanArgs.cltracer.getVisualisationStateWithNotification(2)) return;
        debugPrintout debug=CleanArgs.cltracer.getDebug();
        if(debug==null) return;

        String[] mfnames=(String[])mfcb.callback(null,null);
        
        placeApplet(mfnames, msg, desc, sel, fields, btnlabel, debug);

    }

    /**
     *      creates a popup HTML page from mfiles
     *      desc can be null or when its length=cells, its contains the description for the cells
     *      sel can be null or when its length=cells, it contains the coloured atom set for the cells
     *      fields= number of cells in the view
     *      btnlabel= the label of the button
     */
    public static void placeApplet(String[] mfnames, String msg, String[] desc, String[] sel, int fields, String btnlabel, debugPrintout debug) {
        placeApplet(mfnames, msg, desc, sel, null, fields, btnlabel, debug);
    }

    /**
     *      creates a popup HTML page from mfiles
     *      desc can be null or when its length=cells, its contains the description for the cells
     *      sel can be null or when its length=cells, it contains the coloured atom set for the cells
     *      sel2 can be null or when its length=cells, it contains the coloured atom set for the cells
     *      fields= number of cells in the view
     *      btnlabel= the label of the button
     */
    public static void placeApplet(String[] mfnames, String msg, String[] desc, String[] sel, String[] sel2, int fields, String btnlabel, debugPrintout debug) {
        String prefix=Tracer.getNewID();
        String hfname=prefix+".html";
        int rows=(int)Math.ceil(((double)fields)/3.0);
        int vrows=rows;
        if(rows>2) vrows=2;
        int cols=(fields<3)?fields:3;
        
        debugPrintHTML ap=new debugPrintHTML("DEBUG/popup/"+hfname);
        ap.print("<CENTER>"+(msg==null?"":msg)+"</CENTER><BR>\n");

        int w=300*cols+22;
        int h=300*vrows+42;

        ap.print("<!-- fields="+fields+" rows="+rows+" cols="+cols+" vrows="+vrows+"-->\n");

        ap.print("<CENTER>");
        ap.print("<script LANGUAGE=\"JavaScript1.1\" SRC=\"marvin/marvin.js\"></script>");
        ap.print("<script LANGUAGE=\"JavaScript1.1\">");
        ap.print("mview_name = \"MView\";");
        ap.print("mview_begin(\"marvin\", "+w+", "+h+"); ");
        ap.print("mview_param(\"preload\",\"SmilesExport,MolExport,Clean2D,Clean3D,Parity\");");
        ap.print("mview_param(\"rows\",\""+rows+"\")\n");
        ap.print("mview_param(\"border\",\"1\")\n");
        ap.print("mview_param(\"molbg\",\"#000000\")\n");
        ap.print("mview_param(\"cols\",\""+cols+"\")\n");
        ap.print("mview_param(\"visibleRows\",\""+vrows+"\")\n");
        ap.print("mview_param(\"implicitH\",\"off\")\n");
        ap.print("mview_param(\"navmode\",\"rot3d\")\n");
        ap.print("mview_param(\"atomNumbersVisible\",\"true\")\n");
        ap.print("mview_param(\"atomSize\",\"0.2\")\n");
        ap.print("mview_param(\"layout\",\":2:1:M:1:0:1:1:L:0:0\")\n");
        ap.print("mview_param(\"param\",\":M:300:300:L:10\")\n");
        ap.print("mview_param(\"colorScheme\",\"mono\")\n");
        ap.print("mview_param(\"rendering\",\"wireframe\")\n");
        ap.print("mview_param(\"editable\",2)\n");
        // The colour parameters are emitted only when the matching selection array exists.
        if(sel!=null) ap.print("mview_param(\"atomSetColor1\",\"#00FF00\")\n");
        if(sel2!=null) ap.print("mview_param(\"atomSetColor2\",\"#A0FFA0\")\n");
        
        for(int i=0;i<fields;i++){
            String descs="";
            if(desc!=null&&i<desc.length) descs=desc[i];
            // When there are fewer files than cells, the last file fills the remaining cells; for
            // example, 1 file and 3 fields show the same structure three times.
            String mfname=mfnames.length>i?mfnames[i]:mfnames[mfnames.length-1];
            ap.print("mview_param(\"cell"+i+"\",\"|../struc/"+mfname+"|"+descs+"\")\n");
            if(sel!=null&&i<sel.length&&sel[i]!=null)
                ap.print("mview_param(\"atomSet"+i+".1\",\""+sel[i]+"\")\n");
            if(sel2!=null&&i<sel2.length&&sel2[i]!=null)
                ap.print("mview_param(\"atomSet"+i+".2\",\""+sel2[i]+"\")\n");
        }
        ap.print("mview_end();");
        ap.print("</script>");
        ap.print("</CENTER>");
        String links="Structures: ";
        // Null entries get no link, but the shown index still matches their position in mfnames.
        for(int i=0;i<mfnames.length;i++){
            if(mfnames[i]!=null) links+="<A HREF=\"../struc/"+mfnames[i]+"\">["+i+"]</a> ";
        }
        links+="<BR>";
        ap.print(links);

        ap.print("<CENTER><A HREF=\"javascript:self.close()\">Close this window</A></CENTER>");
        ap.close();

        // The button opens the page just written under DEBUG/popup. It uses another fresh ID as
        // the window name and sizes the window from the cols and vrows computed above.
        String htmlcontent=
            "<FORM><input type=\"button\" value=\""+btnlabel+"\" OnClick=window.open(\"../popup/"+
            prefix+".html\",\""+Tracer.getNewID()+"\",\"directories=no,location=no,menubar=no,resizable=yes,status=no,toolbar=no,scrollbars=yes,width="+
            ((300*cols)+50)+",height="+((300*vrows)+160)+"\")></FORM>";
        // The button goes into the tracer's level-2 content when a tracer exists; otherwise it is
        // printed straight to the given debug output.
        if(CleanArgs.cltracer!=null)
            CleanArgs.cltracer.placeVisualisationContent(2,htmlcontent);
        else
            debug.print(htmlcontent);

    }


}
