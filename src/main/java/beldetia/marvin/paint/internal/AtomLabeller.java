/*
 * Builds the marked-up text that is painted for an atom, and decides whether and where it is
 * shown. getLabelVisibility returns bit flags that createTheActuallyPaintedLabel uses to pick the
 * main symbol. The symbol comes from the first of three sources that is not null, and a chirality
 * suffix is added after it. getExtraLabels joins the pieces written by an ordered list of
 * AtomLabelProp helpers into one braced label. reset builds that list from the painter options of
 * the moment, so setMol must follow it to hand the new helpers a molecule. The helper list is
 * shared by the synchronized methods.
 */
package beldetia.marvin.paint.internal;

import beldetia.common.util.tex.AbstractTeXDocument;
import beldetia.common.util.tex.shorttex.ShortTeXDocument;
import beldetia.common.util.tex.simpletex.SimpleTeXTokenExchanger;
import beldetia.marvin.modules.AtomGrinvLabeller;
import beldetia.marvin.modules.AtomIndexLabeller;
import beldetia.marvin.modules.ChargePainter;
import beldetia.marvin.paint.NonVisiblePropertyKey;
import beldetia.marvin.paint.constants.RenderingStyle;
import beldetia.marvin.paint.internal.texgraphics.LabelPosition;
import beldetia.struc.AtomProperty;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MDocumentUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.graphics.MFont;
import beldetia.struc.sgroup.AminoAcidSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.util.atomutil.AtomLabelDirection;
import beldetia.struc.util.atomutil.AtomSymbol;

import java.util.LinkedList;
import java.util.List;

public class AtomLabeller {
   /**
    * Bit flags combined with OR in getLabelVisibility; for example 1|4 = 5 means the symbol is
    * shown together with its hydrogens.
    */
   public static final int SYMBOL_VISIBLE = 1;
   public static final int LABEL_VISIBLE = 2;
   public static final int H_VISIBLE = 4;
   /**
    * The list order fixes the order of the pieces in the extra label; reset replaces the whole
    * list.
    */
   private List<AtomLabelProp> atomLabellers;
   private final MolPainterCommon painterCommon;
   
   /**
    * The one-letter form, in bold italic markup, is used only for an SgroupAtom whose sgroup is an
    * AminoAcidSgroup, and only when one-letter peptide display is on; any other atom keeps its
    * symbol.
    */
   static String fixPeptideSymbol(String atomSymbol, MolAtom atom, MolPainterCommon common) {
      if (atom instanceof SgroupAtom && isAminoAcidSgrooup((SgroupAtom) atom) && common.isOneLetterPeptideDisplay()) {
         return "\\bold{\\italic{" + common.getOneLetterFormatOfPeptide(atomSymbol) + "}}";
      }
      return atomSymbol;
   }
   
   /**
    * SGROUP atoms skip the replacement here because getAtomSymbol runs it on them in its own
    * branch, so every atom passes through replaceTokens once.
    */
   protected static String convertToSimpleTextIfNotSgroup(MolAtom atom, String s) {
      String text = s;
      if (atom.getAtno() != MolAtom.SGROUP) {
         text = ShortTeXDocument.replaceTokens(new SimpleTeXTokenExchanger(), text);
      }
      return text;
   }
   
   /**
    * Sources are tried in priority order: a stored formatted label, then a side name for sgroup
    * atoms, then a generated symbol. Each later source is consulted only when the earlier one
    * returned null.
    */
   protected static String findBestPaintableAtomSymbol(MolAtom atom, CTransform3D pretrf, int opts) {
      String s = getFormattedLabel(atom, pretrf);
      if (s == null) {
         s = getSgroupAtomLabel(atom, pretrf);
      }
      if (s == null) {
         s = generateNormalLabel(atom, pretrf, opts);
      }
      return s;
   }
   
   /**
    * When the symbol flag is off, only the chirality suffix is produced, so the result may be "".
    */
   public String createTheActuallyPaintedLabel(MolAtom atom, CTransform3D transformations) {
      StringBuilder sb = new StringBuilder();
      if (isVisible(atom)) {
         int aamap = atom.getAtomMap(); 
         int atno = atom.getAtno();
         // Atom numbers 209 and 210 show their map instead of a symbol: map 0 gives "Unmap" and
         // map 5 gives "Map:5".
         if (isIncrementalAtomMap(atno)) {
            sb.append(aamap == 0 ? "Unmap" : "Map:" + AbstractTeXDocument.escape(Integer.toString(aamap)));
         } else {
            boolean isHydrit = isHydrit(atom);

            String atomSymbol = getAtomSymbol(atom, isHydrit ,transformations);
            atomSymbol = AtomLabeller.fixPeptideSymbol(atomSymbol, atom, painterCommon);
            // Symbols of atoms with a query or valence property are escaped so their characters
            // print literally; all other symbols keep their markup.
            if (isQueryOrValenceProperty(atom)) {
               sb.append(AbstractTeXDocument.escape(atomSymbol));
            } else {
               sb.append(atomSymbol);
            }
            // In ball-and-stick and spacefill styles an unselected hydrogen loses its symbol, but
            // the chirality suffix below is still added.
            if (renderingStyleIsBallAndStickOrSpacefill() && atomSymbol.equals("H") && !atom.isSelected()) {
               sb.setLength(0);            	
            }
         }
      }
      
      sb.append(AtomLabeller.appendFormattedChiralityLabelBasedOnOption(atom, this.painterCommon.getChiralitySupport()));
      
      return sb.toString();
   }
   
   private boolean isQueryOrValenceProperty(MolAtom atom) {
      return atom.isQProp() || atom.getValenceProp() != -1;
   }
   
   private boolean renderingStyleIsBallAndStickOrSpacefill() {
      RenderingStyle renderingStyle = RenderingStyle.get(this.painterCommon.getDispopts());
      return RenderingStyle.BALLSTICK.equals(renderingStyle) || RenderingStyle.SPACEFILL.equals(renderingStyle);
   }
   
   private boolean isIncrementalAtomMap(int atno) {
      return atno == 209 || atno == 210;
   }
   
   /**
    * isVisible and isHydrit each call getLabelVisibility, so the flags are computed once per call.
    */
   private boolean isVisible(MolAtom atom) {
      int labelit = getLabelVisibility(atom);
      return (labelit & SYMBOL_VISIBLE) != 0;
   }
   
   private boolean isHydrit(MolAtom atom) {
      int labelit = getLabelVisibility(atom);
      return (labelit & H_VISIBLE) != 0;
   }

   private static boolean isAminoAcidSgrooup(SgroupAtom atom) {
      return atom.getSgroup() instanceof AminoAcidSgroup;
   }
   
   /**
    * A stored alignment property wins and is parsed with valueOf, so its text must match a
    * LabelPosition constant name. Otherwise directions 0 and 2 give RIGHT and 1 and 3 give LEFT.
    * Sgroup atoms with more than one bond, and any other direction, give CENTER.
    */
   public LabelPosition getLabelPosition(MolAtom atom, CTransform3D transformations) {
      Object align = atom.getProperty(NonVisiblePropertyKey.GRAPHICAL_PROPERTY_LABEL_ALIGNMENT.toString());
      if (align != null) {
         return LabelPosition.valueOf(align.toString());
      }
      if (!sgroupAtomWithMoreThanOneBond(atom)) {
         int dir = AtomLabelDirection.calculate(atom, transformations, atom.getNonQueryImplicitHcount());
         if (dir == 2 || dir == 0) {
            return LabelPosition.RIGHT;
         }
         if (dir == 3 || dir == 1) {
            return LabelPosition.LEFT;
         }
      }
      return LabelPosition.CENTER;
   }

   private boolean sgroupAtomWithMoreThanOneBond(MolAtom atom) {
      return atom.getBondCount() > 1 && atom instanceof SgroupAtom;
   }

   public AtomLabeller(MolPainterCommon common) {
      painterCommon = common;
      reset();
   }
   
   /**
    * Helpers are added in a fixed order: map, index, 0x200 option bit, extra label, stereo group,
    * query, link node, properties. The conditional ones depend on the options read here, so a
    * later option change takes effect only after another reset.
    */
   public synchronized void reset() {
      int dispopts = painterCommon.getDispopts();
      atomLabellers = new LinkedList<AtomLabelProp>();
      if (painterCommon.isAtomMappingVisible()) {
         atomLabellers.add(new AtomMapLabeller());
      }
      if (painterCommon.getAtomNumberingType() > 0) {
         AtomIndexLabeller indexLabeller = new AtomIndexLabeller();
         // With zero-based indexing turned on, the index offset is set to 0; otherwise the
         // labeller keeps its default offset.
         if (painterCommon.isZeroBasedAtomIndexingEnabled()) {
            indexLabeller.setIndexOffset(0);
         }
         indexLabeller.setNumberingType(painterCommon.getAtomNumberingType());
         atomLabellers.add(indexLabeller);
      }
      if ((dispopts & 0x200) != 0) {
         atomLabellers.add(new AtomGrinvLabeller());
      }
      atomLabellers.add(new AtomExtraLabelLabeller());
      atomLabellers.add(new AtomStereoGroupLabeller());
      AtomQueryLabeller queryLabeller = new AtomQueryLabeller();
      queryLabeller.setCommon(painterCommon);
      atomLabellers.add(queryLabeller);
      atomLabellers.add(new AtomLinkNodeLabeller());
      if (painterCommon.isAtomPropertiesVisible()) {
         atomLabellers.add(new AtomPropertyLabeller());
      }
   }
   
   public synchronized void setMol(MoleculeGraph mol) {
      for (AtomLabelProp atomLabelProp : atomLabellers) {
         atomLabelProp.setMol(mol);
      }
   }
   
   /**
    * Each visible helper appends its piece, ending it with ';' or ','. Only the last trailing
    * separator is removed. For example, map 3 and property "x" give "3;x;", which becomes
    * "\{3;x}". When nothing is appended the result is "".
    */
   public synchronized String getExtraLabels(MolAtom atom, int atomIndex) {
      StringBuilder labBuf = new StringBuilder();
      for (AtomLabelProp atomLabelProp : atomLabellers) {
         if (atomLabelProp.isVisible(atom)) {
            atomLabelProp.appendLabel(labBuf, atom, atomIndex);
         }
      }
      int length;
      if (((length = labBuf.length()) > 0) && (labBuf.charAt(length - 1) == ',' || labBuf.charAt(length - 1) == ';')) {
         labBuf.deleteCharAt(length - 1);
      }
      return labBuf.length() > 0 ? "\\{" + labBuf.toString() + "}" : "";
   }
   
   /**
    * The base flags are computed first, then the wireframe bend rule, then the carbon and R-group
    * overrides, which come last so they win.
    */
   public int getLabelVisibility(MolAtom atom) {
      MoleculeGraph mol = getParentMolecule(atom);

      int ret = getLabelVisibility(atom, atom.getBondCount(), mol.getDim());
      RenderingStyle style = RenderingStyle.get(painterCommon.getDispopts());
      // This applies only in 2D wireframe, to an atom whose symbol is hidden and which has exactly
      // two bonds of the same type.
      if (style.equals(RenderingStyle.WIREFRAME) && (ret & SYMBOL_VISIBLE) == 0 &&
            atom.getBondCount() == 2 && atom.getBond(0).getType() == atom.getBond(1).getType() &&
            mol.getDim() == 2) {
         // get those kinks visible
         MolBond b1, b2;
         MolAtom a, a1, a2;
         int i1, i2;
         DPoint3 p, p1, p2;
         b1 = atom.getBond(0);
         b2 = atom.getBond(1);
         a = atom;
         a1 = b1.getOtherAtom(a);
         a2 = b2.getOtherAtom(a);
         i1 = mol.indexOf(a1);
         i2 = mol.indexOf(a2);
         p = new DPoint3(a.getLocation());
         // Both neighbours must be found in the molecule; otherwise the flags stay unchanged.
         if (i1 >= 0 && i2 >= 0) {
            p1 = new DPoint3(a1.getLocation());
            p2 = new DPoint3(a2.getLocation());
            double dx1 = p1.x - p.x;
            double dy1 = p1.y - p.y;
            double dx2 = p2.x - p.x;
            double dy2 = p2.y - p.y;
            // c is the dot product of the two bond vectors and is negative when the angle exceeds
            // 90 degrees. Squaring it and dividing by both squared lengths gives the squared
            // cosine. Above .98, about |cos| > 0.99, the bonds are nearly collinear. Example:
            // neighbours at (1,0) and (-1,0.1) give 1/1/1.01 = 0.990, so the symbol is shown.
            double c = dx1 * dx2 + dy1 * dy2;
            if (c < 0.0) {
               c *= c;
               c /= dx1 * dx1 + dy1 * dy1;
               c /= dx2 * dx2 + dy2 * dy2;
               if (c > .98) {
                  ret |= SYMBOL_VISIBLE;
                  int h = a.getImplicitHcount() + a.getExplicitHcount();
                  int dispopts = painterCommon.getDispopts();
                  // The hydrogen flag is added only when the atom has hydrogens and the two lowest
                  // option bits are not both zero.
                  if (h != 0 && (dispopts & 3) != 0) {
                     ret |= H_VISIBLE;
                  }
               }
            }
         }
      }
      
      // For a bonded carbon the explicit options override the base flags, and "not visible" is
      // checked first. A bonded R-group attachment is always hidden, which matches the empty
      // symbol that getAtomSymbol returns for it.
      if (atom.getAtno() == 6 && atom.getBondCount() != 0) {
        if (painterCommon.isCarbonNotVisible()) {
          ret &= ~SYMBOL_VISIBLE;
        } else if (painterCommon.isCarbonVisible()) {
          ret |= SYMBOL_VISIBLE;
        }
      } else if (atom.getAtno() == MolAtom.RGROUP_ATTACHMENT && atom.getBondCount() > 0) {
        ret &= ~SYMBOL_VISIBLE;
      }
      
      return ret;
   }
   
   /**
    * By Java precedence, the implicit-hydrogen test is ANDed with isCarbonVisible, and
    * isNotRadical sits outside the dimension check. A radical atom therefore gets its symbol even
    * in 3D with symbols off.
    */
   private int getLabelVisibility(MolAtom atom, int numOfBounds, int dimension) {
      int ret = 0;

      if (isWireFrameOrSticksMode() && hasAnyHAndVisible(atom)) {
         ret |= H_VISIBLE;
      }
     
      if (isDimensionAllowsVisibility(dimension) &&
          (hasAtomicNumberAndNotCarbon(atom)   ||
           numOfBounds == 0                    ||
           hasChargeAndVisible(atom)           ||
           hasImplicitHAndVisible(atom) && isCarbonVisible() ||
           hasValenceErrorAndVisible(atom)     ||
           atom.getAliasstr() != null          ||
           isElement(atom))                    ||
           isNotRadical(atom)
          ) {
          ret |= SYMBOL_VISIBLE;
      }
   
      if (isLabelVisible(atom)) {
          ret |= LABEL_VISIBLE;
      }
      return ret;
   }
   
   /**
    * Covers STICKS and every style ordered before it in RenderingStyle.
    */
   private boolean isWireFrameOrSticksMode() {
      RenderingStyle style = RenderingStyle.get(painterCommon.getDispopts());
      return style.lessOrEquals(RenderingStyle.STICKS);
   }
   
   private boolean hasAnyHAndVisible(MolAtom atom) {
      int hCount = atom.getImplicitHcount() + atom.getExplicitHcount();
      return hCount != 0 && isHvisible(atom);
   }
   
   /**
    * 3D structures show symbols only when the 3D symbol option is on; any other dimension always
    * allows them.
    */
   private boolean isDimensionAllowsVisibility(int dimension) {
      return dimension != 3 || painterCommon.isAtomSymbolsVisible3D();
   }
   
   private boolean hasAtomicNumberAndNotCarbon(MolAtom atom) {
      int atomicNumber = atom.getAtno();
      return (atomicNumber != 6) && (atomicNumber != 0);
   }
   
   private boolean hasChargeAndVisible(MolAtom atom) {
      return atom.hasCharge() && ChargePainter.isChargeVisible(atom);
   }
   
   private boolean hasImplicitHAndVisible(MolAtom atom) {
      return atom.getImplicitHcount() != 0 && isHvisible(atom);
   }

   private boolean isCarbonVisible() {
      return painterCommon.isCarbonVisible() || painterCommon.isCarbonConditionallyVisible();
   }
   
   private boolean hasValenceErrorAndVisible(MolAtom atom) {
      return atom.hasValenceError()
             && (painterCommon.isValenceErrorVisible()
                 && painterCommon.isErrorVisible()
                 || painterCommon.isValenceErrorVisibleInView());
   }
   
   /**
    * True whenever a non-zero mass number is set.
    */
   private boolean isElement(MolAtom atom) {
      return atom.getMassno() != 0;
   }
   
   private boolean isNotRadical(MolAtom atom) {
      return !AtomProperty.Radical.NO_RADICAL.equals(atom.getRadicalValue());
   }
   
   /**
    * True if any helper would show something, or the atom has a non-empty query label, an extra
    * label, or a maximum repetition count other than 1.
    */
   private synchronized boolean isLabelVisible(MolAtom atom) {
      for (AtomLabelProp atomLabelProp : atomLabellers) {
         if (atomLabelProp.isVisible(atom)) {
            return true;
         }
      }
      return !atom.getQueryLabel().equals("") || atom.getExtraLabel() != null || atom.getMaxRepetitions() != 1;
   }
   
   /**
    * The cases run as follows. With option value 3, hydrogens are always shown. With 1 or 2, they
    * are shown on non-carbons and on charged or radical atoms. With 2 they are also shown when n,
    * the bond count minus the explicit H count, is at most 1. Example: a carbon with one bond and
    * no explicit H has n = 1, so with value 2 its hydrogens are shown.
    */
   private boolean isHvisible(MolAtom atom) {
      int atno = atom.getAtno();
      int n = atom.getBondCount() - atom.getExplicitHcount();
      // lowest two bits of the display options control hydrogen display
      int h = painterCommon.getDispopts() & 3;

      return h == 3 ||
            h >= 1 && (atno != 6 || atom.hasCharge() || !AtomProperty.Radical.NO_RADICAL.equals(atom.getRadicalValue())) ||
            h == 2 && n <= 1;
   }
   
   public static String getAtomSymbol(MolAtom atom, boolean hydrit, CTransform3D pretrf) {
      // Bit 2 is set when hydrogens are shown and bit 8 is always set. These options reach
      // AtomSymbol.generate only on the fallback path.
      int opts = 0;
      if(hydrit) opts |= 2;
      opts |= 8;
      String s1 = findBestPaintableAtomSymbol(atom, pretrf, opts);
      String s = s1;
      s = convertToSimpleTextIfNotSgroup(atom, s);
      // Asterisks are replaced by U+2217; pseudo atoms are italicised; an unbonded, uncharged
      // MULTICENTER atom gets a trailing U+2217; a bonded R-group attachment is blanked. Tabs are
      // stripped last.
      if(atom.getAtno() == MolAtom.STAR) {
         s = s.replaceAll("\\*", "\u2217");
      }
      int atno = atom.getAtno();
      if (atno == MolAtom.PSEUDO) {
         s = "\\italic{" + s + "}";
      } else if(atno == MolAtom.SGROUP) {
         s = ShortTeXDocument.replaceTokens(new SimpleTeXTokenExchanger(), s);
      } else if (atno == MolAtom.MULTICENTER && atom.getBondCount() == 0 && !atom.hasCharge()) {
         s = s.concat("\u2217");
      } else if (atno == MolAtom.RGROUP_ATTACHMENT && atom.getBondCount() > 0) {
        s = "";
      }
      s = s.replaceAll("\t", "");
      return s;
   }
   
   /**
    * Directions 0 and 2 take the right name and 1 and 3 the left name. Any other direction, and
    * any non-sgroup atom, returns null so the caller falls through.
    */
   private static String getSgroupAtomLabel(MolAtom atom, CTransform3D pretrf) {
      if (atom instanceof SgroupAtom) {
         int labelDirecton = AtomLabelDirection.calculate(atom, pretrf, 0);
         switch (labelDirecton) {
         case 0:
         case 2:
            return ((SgroupAtom) atom).getRightName();
         case 1:
         case 3:
            return ((SgroupAtom) atom).getLeftName();
         default:
            break;
         }
      }
      return null;
   }
   
   private static String generateNormalLabel(MolAtom atom, CTransform3D pretrf, int opts) {
      String s;
      s = AtomSymbol.generate(atom, opts, atom.getFlags(), pretrf);
      s = appendAtomSetFormatting(atom, s);
      return s;
   }

   /**
    * The font is looked up by the atom's set sequence and is applied only when the atom belongs to
    * a document.
    */
   private static String appendAtomSetFormatting(MolAtom atom, String symbol) {
      String s = symbol;
      MDocument doc = MDocumentUtil.getDocumentOfAtom(atom);
      if (doc != null) {
         MFont font = doc.getAtomSetFont(atom.getSetSeq());
         s = appendFormattingFromFont(s, font);
      }
      return s;
   }

   /**
    * Italic is wrapped first and bold outside it, so a bold italic "C" becomes "\b{\i{C}}".
    */
   private static String appendFormattingFromFont(String symbol, MFont font) {
      String s = symbol;
      if (font != null) {
         if (font.isItalic()) {
            s = "\\i{" + s + "}";
         }
         if (font.isBold()) {
            s = "\\b{" + s + "}";
         }
      }
      return s;
   }
   
   /**
    * Starts from the general formatted label, which may be null. Direction 0 with a right label
    * replaces it, and direction 1 with a left label replaces it. The direction is computed
    * separately for each test.
    */
   private static String getFormattedLabel(MolAtom atom, CTransform3D pretrf) {
      String s = (String) atom.getProperty(NonVisiblePropertyKey.GRAPHICAL_PROPERTY_FORMATTED_LABEL.toString()); 
      if (AtomLabelDirection.calculate(atom, pretrf, 0) == 0 &&
            atom.getProperty(NonVisiblePropertyKey.GRAPHICAL_PROPERTY_FORMATTED_RIGHT_LABEL.toString()) != null) {
         s = (String) atom.getProperty(NonVisiblePropertyKey.GRAPHICAL_PROPERTY_FORMATTED_RIGHT_LABEL.toString());
      }
      if (AtomLabelDirection.calculate(atom, pretrf, 0) == 1  &&
            atom.getProperty(NonVisiblePropertyKey.GRAPHICAL_PROPERTY_FORMATTED_LEFT_LABEL.toString()) != null) {
         s = (String) atom.getProperty(NonVisiblePropertyKey.GRAPHICAL_PROPERTY_FORMATTED_LEFT_LABEL.toString());
      }
      return s;
   }
   
   /**
    * A non-empty string such as "R" becomes "\italic{(R)}".
    */
   static String appendFormattedChiralityLabelBasedOnOption(MolAtom atom, int chiralitySupport) {
      String s = generateChiralityStringBasedOnOption(atom, chiralitySupport);
      if(s.isEmpty()) {
         return "";
      }
      
      return "\\italic{(" + s + ")}";
   }
   
   /**
    * The bits of rs are tested in order and the first match wins; bit 4 adds "?" as the
    * unspecified marker. Example: rs = 0x18|4 gives "R?/S". An atom not found in the molecule
    * falls back to index 0.
    */
   static String generateChiralityStringBasedOnOption(MolAtom atom, int chiralitySupport) {
      MoleculeGraph mg = getParentMolecule(atom);
      
      String s = "";
      if(showStereo(atom, chiralitySupport)) {
        int indexOf = mg.indexOf(atom);
               
        if(indexOf < 0) {
            indexOf = 0;
        }
               
        int rs = mg.getChirality(indexOf);
        String unspec = (rs & 4) == 4 ? "?" : "";
        if ((rs & 0x18) == 24)  {
            s = "R" + unspec + "/S";
        } else if ((rs & 8) == 8) {
            s = "R" + unspec;
        } else if ((rs & 0x10) == 16) {
            s = "S" + unspec;
        } else if ((rs & 0x20) == 32) {
            s = "r" + unspec;
        } else if ((rs & 0x40) == 64) {
            s = "s" + unspec;
        } else if ((rs & 0x100) == 256) {
            s = "M" + unspec;
        } else if ((rs & 0x80) == 128) {
            s = "P" + unspec;
        } else if ((rs & 0x18) == 24) {
            s = "R" + unspec + "\\S";
        } else if ((rs & 3) == 3 && chiralitySupport == 3) {
            s = "?";
        } else {
            s = "";
        }
      }
      
      return s;
   }
   
   /**
    * An SgroupAtom with no parent uses its sgroup's parent molecule; any other parentless atom
    * yields null.
    */
   private static MoleculeGraph getParentMolecule(MolAtom atom) {
      MoleculeGraph mg = atom.getParent();
      if(mg == null && atom instanceof SgroupAtom) {
          mg = ((SgroupAtom)atom).getSgroup().getParentMolecule();
      }
      return mg;
   }
      
   /**
    * Sgroup atoms never show chirality. Otherwise the stereo level must be below chiralitySupport,
    * so support 1 shows only level-0 atoms and support 2 or more shows all atoms.
    */
   private static boolean showStereo(MolAtom atom, int chiralitySupport) {
      return !(atom instanceof SgroupAtom) && getAtomStereoLevel(atom) < chiralitySupport;
   }
   
   // 0 for absolute stereo, 1 otherwise
   private static int getAtomStereoLevel(MolAtom atom) {
      MoleculeGraph mg = getParentMolecule(atom);
      // Level 0 applies when the whole molecule is absolute stereo or the atom's stereo group type
      // is 1.
      if (mg.isAbsStereo()
          || atom.getStereoGroupType() == 1) {
         return 0;
      }
      return 1;
   }
}
